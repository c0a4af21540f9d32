/*
 * Base for a label that picks a mode from a pop-up menu. A popup trigger on the label opens the
 * menu, and choosing an item writes its name to the label and forwards a new event to the single
 * registered listener. Subclasses convert between the label text and an Editable.
 */
package com.soltaren.impronto.simulator.ui;

import com.soltaren.util.ui.Editable;
import com.soltaren.util.ui.Editor;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public abstract class ModePanel extends JPanel implements Editor {
    public ModePanel(String[] names, String title) {
        setLayout(new GridLayout(1, 1));
        mode = new JPopupMenu(title);
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            JMenuItem menuItem = new JMenuItem(name);
            menuItem.addActionListener(new MenuListener(name, this));
            mode.add(menuItem);
        }
        label = new JLabel(title, SwingConstants.CENTER);
        label.setForeground(Colours.labelText);
        add(label);
        // The panel is both the source of the label the listener checks and the component the menu
        // is shown on.
        addMouseListener(new PopupListener(this, this));
    }

    public abstract void setSelected(Editable editable);

    public abstract Editable getSelected();

    static class PopupListener extends MouseAdapter {
        public PopupListener(ModePanel panel, Component container) {
            this.panel = panel;
            this.container = container;
        }

        /**
         * Both press and release are checked because platforms differ on which one is the popup
         * trigger.
         */
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e) {
            // Only clicks inside the label's bounds open the menu, which is placed at the label's
            // top-left corner.
            if (e.isPopupTrigger() &&
                    panel.label.getBounds().contains(e.getX(), e.getY())) {
                panel.mode.show(container, panel.label.getX(), panel.label.getY());
            }
        }

        private final ModePanel panel;
        private Component container;
    }

    class MenuListener implements ActionListener {
        public MenuListener(String name, Component container) {
            this.name = name;
            this.container = container;
        }

        public void actionPerformed(ActionEvent e) {
            ModePanel.this.label.setText(name);
            // The forwarded event takes the panel as its source and keeps the menu item's id and
            // command. A listener must be set before any item is chosen.
            ModePanel.this.listener.actionPerformed(new ActionEvent(container, e.getID(), e.getActionCommand()));
        }

        private String name;
        private Component container;
    }

    /**
     * Only one listener is held, and each call replaces the last.
     */
    public void addActionListener(ActionListener listener) {
        this.listener = listener;
    }

    JLabel getLabel() {
        return label;
    }

    private ActionListener listener;
    private JPopupMenu mode;
    private JLabel label;
}
