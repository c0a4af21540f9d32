/*
 * Shows a modal table over a collection of VStackPreKnown entries, either as an editor or as a
 * read-only view, chosen by isEditable. Editable mode adds Add and Remove buttons, a Label editor
 * and the "Label" header. Read-only mode names the same column "Friendly Name" and shows only
 * Done. Columns are found again by header text through TableColumnHelper, so the headers given to
 * the model and the names looked up must match. After show returns, the caller can read
 * getIsModified.
 */
package com.soltaren.impronto.simulator.ui;

import com.soltaren.impronto.simulator.vstack.VStackPreKnown;
import com.soltaren.util.ui.GenericTableModel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;

public class PreKnownDialog extends JDialog
{
    /**
     * Looks up a table column by its header text.
     */
    class TableColumnHelper
    {
        TableColumnHelper(final JTable table)
        {
            colModel = table.getColumnModel();
        }

        TableColumn getColumnForName(final String columnName)
        {
            // Linear scan over the column model. It returns null when no header equals the name,
            // so asking for a header the table lacks leaves the caller with null.
            for (Enumeration e = colModel.getColumns();
                 e.hasMoreElements(); )
            {
                final TableColumn tc = (TableColumn) e.nextElement();
                if (columnName.equals(tc.getHeaderValue()))
                {
                    return tc;
                }
            }
            return null;
        }

        private TableColumnModel colModel;
    }

    public PreKnownDialog(final JFrame frame, final String title,
                          final Collection preKnown,
                          final boolean isEditable)
    {
        super(frame, title, true);
        final Container content = getContentPane();

        model = new GenericTableModel(VStackPreKnown.class, preKnown);

        // Both columns follow isEditable. JTable only starts a cell editor on a cell the model
        // reports editable.
        model.put("bluetoothAddress", new GenericTableModel.ColumnInfo("Bluetooth Address", isEditable));
        final String labelHeader = isEditable ? "Label" : "Friendly Name";
        model.put("label", new GenericTableModel.ColumnInfo(labelHeader, isEditable));

        final JTable table = new JTable(model);
        table.setPreferredScrollableViewportSize(new Dimension(300, 70));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        final TableColumnHelper h = new TableColumnHelper(table);

        // Uses the same header string given to the model above; a different spelling would return
        // null and throw at setCellRenderer.
        TableColumn tc = h.getColumnForName("Bluetooth Address");
        DefaultTableCellRenderer r = new DefaultTableCellRenderer();
        r.setHorizontalAlignment(SwingConstants.RIGHT);

        tc.setCellRenderer(r);
        // Right-aligned renderer and address editor are set in both modes; the renderer applies
        // even when the column is read-only.
        tc.setCellEditor(new BluetoothAddressEditor());

        // The "Label" header exists only in editable mode, so this lookup is guarded by the same
        // flag.
        if (isEditable)
        {
            tc = h.getColumnForName("Label");
            tc.setCellEditor(new LabelEditor());
        }

        final JScrollPane scroller = new JScrollPane(table);
        content.add(scroller, BorderLayout.CENTER);

        final JPanel buttons = new JPanel();
        buttons.setLayout(new FlowLayout());

        if (isEditable)
        {
            final JButton add = new JButton("Add");
            add.addActionListener(new AddAction());
            add.setMnemonic('A');
            buttons.add(add);

            final JButton remove = new JButton("Remove");
            remove.addActionListener(new RemoveAction(table));
            remove.setEnabled(false);
            remove.setMnemonic('R');
            buttons.add(remove);

            // The listener is added only in editable mode, since the Remove button exists only
            // then.
            final ListSelectionModel selectionModel = table.getSelectionModel();
            selectionModel.addListSelectionListener(new SelectionListener(selectionModel,
                                                                          remove));
        }

        final JButton done = new JButton("Done");
        done.addActionListener(new DoneAction());
        done.setMnemonic('D');
        buttons.add(done);

        content.add(buttons, BorderLayout.SOUTH);

        content.validate();
        content.setVisible(true);
        this.pack();
    }

    class AddAction implements ActionListener
    {
        public void actionPerformed(final ActionEvent e)
        {
            // Adds a row through the model without arguments; its cells are then filled by
            // editing.
            model.addRow();
        }
    }

    class RemoveAction implements ActionListener
    {
        RemoveAction(final JTable table)
        {
            this.table = table;
        }

        public void actionPerformed(final ActionEvent e)
        {
            // Remove is enabled only while a row is selected, so getSelectedRow is not -1 here.
            model.removeRow(table.getSelectedRow());
        }

        private final JTable table;
    }

    /**
     * Keeps the Remove button enabled only while a row is selected.
     */
    class SelectionListener implements ListSelectionListener
    {
        SelectionListener(final ListSelectionModel selectionModel,
                          final JButton remove)
        {
            this.selectionModel = selectionModel;
            this.remove = remove;
        }

        public void valueChanged(final ListSelectionEvent e)
        {
            remove.setEnabled(!selectionModel.isSelectionEmpty());
        }

        final JButton remove;
        final ListSelectionModel selectionModel;
    }



    class DoneAction implements ActionListener
    {
        public void actionPerformed(final ActionEvent e)
        {
            // Disposing ends the modal show, returning control to the caller.
            PreKnownDialog.this.dispose();
        }
    }

    /**
     * Reads the model's modified flag, for use once the modal dialog has closed.
     */
    public boolean getIsModified()
    {
        return model.getIsModified();
    }

    private GenericTableModel model;

    static Logger log = Logger.getLogger(PreKnownDialog.class.getName());
}
