/*
 * Edits an OrSet with one check box per flag name, taken from the prototype and stacked in a
 * single column. setSelected copies the flags into the boxes and keeps the OrSet. Ticking a box
 * writes that flag into the kept set, then passes an ActionEvent with this panel as its source to
 * the one registered listener. Both setSelected and addActionListener must have been called before
 * the user toggles a box.
 */
package com.soltaren.util.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class OrPanel extends JPanel implements ActionListener, Editor  {

    public OrPanel(OrSet prototype) {
        flagNames=prototype.getFlagNames();
        setLayout(new GridLayout(0,1));
        for (int i=0; i<flagNames.length; ++i) {
            JCheckBox checkBox=new JCheckBox(flagNames[i]);
            checkBox.addActionListener(this);
            add(checkBox);
            checkBoxes.put(flagNames[i], checkBox);
        }
    }

    public void setSelected(Editable e) {
        OrSet values=(OrSet)e;
        for (int i=0; i<flagNames.length; ++i) {
            JCheckBox checkBox=(JCheckBox)checkBoxes.get(flagNames[i]);
            checkBox.setSelected(values.isSet(flagNames[i]));
        }
        // The set is stored by reference, so toggles change the caller's object.
        this.values=values;
    }

    public Editable getSelected() {
        return values;
    }

    public void addActionListener(ActionListener listener) {
        this.listener=listener;
    }

    public void actionPerformed(ActionEvent e) {
        JCheckBox checkBox=(JCheckBox)e.getSource();
        values.set(checkBox.getText(), checkBox.isSelected());
        listener.actionPerformed(new ActionEvent(this, e.getID(), e.getActionCommand()));
    }
	
	// distribute the background across all check boxes
	public void setBackground(Color bg) {
		Component[] components=getComponents();
		for (int i=0; i<components.length; i++)
		  components[i].setBackground(bg);
		super.setBackground(bg);
	}

    private ActionListener listener;
    private String[] flagNames;
    private Map checkBoxes=new HashMap();
    private OrSet values;
}
