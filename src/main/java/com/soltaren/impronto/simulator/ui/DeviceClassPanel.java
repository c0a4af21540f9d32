/*
 * Edits a DeviceClassBean as two labels, major and minor, side by side in a one-row grid, and
 * holds the current choice only as the labels' text. A popup trigger over either label opens the
 * matching menu. Picking a major class rebuilds the minor menu from that class's minor names,
 * resets the minor label to the first of them and notifies the listener. Picking a minor class
 * only updates its label and notifies. setSelected and getSelected copy between a bean and the
 * label texts.
 */
package com.soltaren.impronto.simulator.ui;

import com.soltaren.impronto.simulator.DeviceClassBean;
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

/**
 * The Device class panel is state editor for the
 * DeviceClass bean descriptors.
 */
public class DeviceClassPanel extends JPanel implements Editor {

    public DeviceClassPanel() {
        setLayout(new GridLayout(1,2));

        // Major menu items are built once here. The minor menu starts empty and is filled only
        // when a major item is chosen, since setSelected changes the labels alone.
        major = new JPopupMenu("Major device");

        String[] majorNames = DeviceClassBean.getMajorNames();

        for (int i = 0; i < majorNames.length; ++i) {
            String label = majorNames[i];
            JMenuItem menuItem = new JMenuItem(label);
            menuItem.addActionListener( new MajorMenuListener(label, this) );
            major.add(menuItem);
        }

        minor = new JPopupMenu("Minor device");

        majorLabel = new JLabel("Major device", JLabel.CENTER);
        majorLabel.setForeground(Colours.labelText);
        add(majorLabel);

        minorLabel = new JLabel("Minor device", JLabel.CENTER);
        minorLabel.setForeground(Colours.labelText);
        add(minorLabel);
        addMouseListener(new PopupListener(this, this));
    }


    class MajorMenuListener implements ActionListener {
        private String label;
        private Component container;
       
        public MajorMenuListener(String label, Component container) {
            this.label = label;
            this.container = container;
        }

        public void actionPerformed(ActionEvent e) {

            // Removes items from the last index down, so each removal leaves the lower indices
            // valid.
            for (int i = minor.getComponents().length; i-- > 0; ) {
                minor.remove(i);
            }

            String[] minorNames = DeviceClassBean.getMinorNames(label);

            for (int i = 0; i < minorNames.length; ++i) {
                // This local shadows the field; after the loop, label again means the chosen major
                // name.
                String label = minorNames[i];
                JMenuItem menuItem = new JMenuItem(label);
                menuItem.addActionListener( new MinorMenuListener(label, container ) );
                minor.add(menuItem);
            }

            majorLabel.setText(label);
            // Assumes at least one minor name; an empty array throws
            // ArrayIndexOutOfBoundsException here.
            minorLabel.setText(minorNames[0]);

            // Re-sends the event with the panel as its source and keeps the original id and
            // command, so the listener sees this editor rather than the menu item.
            listener.actionPerformed(new ActionEvent(container, e.getID(), e.getActionCommand() ) );
        }
    }


    class MinorMenuListener implements ActionListener {
        private String label;
        private Component container;
        
        public MinorMenuListener(String label, Component container) {
            this.label = label;
            this.container = container;
        }

        public void actionPerformed(ActionEvent e) {
            minorLabel.setText(label);
            listener.actionPerformed(new ActionEvent(container, e.getID(), e.getActionCommand() ) );
        }
    }

    
    static class PopupListener extends MouseAdapter {

        private final DeviceClassPanel deviceClassPanel;
        private Component container;

        public PopupListener(DeviceClassPanel deviceClassPanel, Component container) {
            this.deviceClassPanel = deviceClassPanel;
            this.container = container;
        }

        /**
         * Both press and release are checked because platforms differ in which one reports the
         * popup trigger.
         */
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }


        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }


        private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                int x = e.getX();
                int y = e.getY();
                // Mouse coordinates are relative to the panel, and the labels are its direct
                // children, so their bounds share that coordinate space; the menu opens at the
                // label's top-left corner.
                if (deviceClassPanel.majorLabel.getBounds().contains(x, y)) {
                   deviceClassPanel.major.show(container, deviceClassPanel.majorLabel.getX(), deviceClassPanel.majorLabel.getY());
                }
                else if (deviceClassPanel.minorLabel.getBounds().contains(x, y)) {
                   deviceClassPanel.minor.show(container, deviceClassPanel.minorLabel.getX(), deviceClassPanel.minorLabel.getY());
                }
            }
        }
    }


    private JPopupMenu major;
    private JPopupMenu minor;
    private JLabel majorLabel;
    private JLabel minorLabel;
    private ActionListener listener;


    public void setSelected(Editable editable) {
        DeviceClassBean deviceClass = (DeviceClassBean) editable;
        majorLabel.setText(deviceClass.getMajor());
        minorLabel.setText(deviceClass.getMinor());
    }


    /**
     * Builds a new bean on every call from the label texts; before any selection, these are the
     * placeholder texts "Major device" and "Minor device".
     */
    public Editable getSelected() {
        DeviceClassBean deviceClass = new DeviceClassBean();
        deviceClass.setMajor(majorLabel.getText());
        deviceClass.setMinor(minorLabel.getText());
        return deviceClass;
    }

    /**
     * Keeps a single listener; a later call replaces the earlier one.
     */
    public void addActionListener(ActionListener listener) {
        this.listener = listener;
    }

}
