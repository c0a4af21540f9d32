/*
 * Shows a modal dialog listing the given elements for single selection and records which index the
 * user picked. OK starts disabled, and the mouse handler enables it only after a click leaves a
 * row selected. OK or a double click stores the index and disposes the dialog, while Cancel
 * disposes it without storing anything.
 */
package com.soltaren.util.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class ListSelectionDialog extends JDialog {

    public ListSelectionDialog(JFrame frame, String title, Object[] elements) {
    	super(frame, title, true);
		JPanel buttons=new JPanel();
    	JButton ok=new JButton("OK");
    	ok.setMnemonic(KeyEvent.VK_O);
    	ok.addActionListener(new OkListener());
    	// Stays disabled while nothing is selected, so OK cannot store -1 from an empty selection.
    	ok.setEnabled(false);
    	buttons.add(ok);
    	JButton cancel=new JButton("Cancel");
    	cancel.setMnemonic(KeyEvent.VK_C);
    	cancel.addActionListener(new CancelListener());
    	buttons.add(cancel);

    	list=new JList(elements);
    	list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    	// The handler is static, so it reaches the list and selected through the dialog passed in
    	// here.
    	list.addMouseListener(new ListMouseHandler(this, ok));

    	JScrollPane scroller=new JScrollPane(list);
	    Container content=getContentPane();
		content.add(scroller, BorderLayout.CENTER);
    	content.add(buttons, BorderLayout.SOUTH);
        content.validate();
        content.setVisible(true);
    	pack();
    }

    class OkListener implements ActionListener {
    	public void actionPerformed(ActionEvent e) {
			selected=list.getSelectedIndex();
			dispose();
    	} /* OkListener.actionPerformed */
    }

    class CancelListener implements ActionListener {
    	public void actionPerformed(ActionEvent e) {
			dispose();
    	} /* CancelListener.actionPerformed */
    }

    // Enables OK on selection; a double click selects and closes the dialog
    static class ListMouseHandler extends MouseAdapter {
    	public void mouseClicked(MouseEvent e) {
			int index=dialog.list.getSelectedIndex();
    	    // A click that deselects the row disables OK again.
    	    ok.setEnabled(index!=-1);
			if (index==-1) return;
			// A double click acts as OK: it stores the index and closes the dialog without the
			// button.
			if (e.getClickCount()==2) {
				dialog.selected=index;
				dialog.dispose();
			}
    	} /* ListMouseHandler.mouseClicked */
		private final ListSelectionDialog dialog;
		final JButton ok;
		ListMouseHandler(ListSelectionDialog dialog, JButton ok) {
			this.dialog=dialog;
			this.ok=ok;
		}
    }
	
	public int getSelectedIndex() { return selected; }
	/**
	 * Stays -1 when the dialog closes through Cancel or the window, so callers can tell that no
	 * choice was made.
	 */
	private int selected=-1;

    private JList list;
}
