/*
 * Converts between values and Swing widgets by checking the widget's runtime type, and picks a
 * widget for a value class by its class name. Text fields carry Strings, check boxes carry
 * Booleans, labels show any value through toString, and Editor components carry Editable values.
 * Anything else is logged, and reading it yields null.
 */
package com.soltaren.util.ui;

import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
  * Utilities for Swing
  */
public class SwingUtil {

    /**
      * Obtain the value a Swing GUI component represents
      */
    public static Object getValueOfComponent(JComponent component) {
        // A TextEditField matches here, since it is a JTextField.
        if (component instanceof JTextField)
          return new String( ((JTextField)component).getText() );
        if (component instanceof JCheckBox)
          return new Boolean( ((JCheckBox)component).isSelected() );
		if (component instanceof Editor)
		  return ((Editor)component).getSelected();
        log.warn("getValueOfComponent: no widget for "+component.getClass().getName());
        return null;
    }

    /**
      * Set the value of a Swing GUI component,
      * Can't use JComponent cast as no common superclass defines setText()
      */
    public static void setValueOfComponent(JComponent component, Object value) {
        // A null value shows as an empty field.
        if (component instanceof JTextField) {
            if (value==null) value="";
            ((JTextField)component).setText(value.toString());
            return;
        }
        if (component instanceof JCheckBox) {
            // Null reads as unchecked; a value that is not a Boolean throws ClassCastException on
            // the cast below.
            if (value==null) value=Boolean.FALSE;
            JCheckBox checkBox=(JCheckBox)component;
            checkBox.setSelected(((Boolean)value));
            return;
        }
        if (component instanceof JLabel) {
            if (value==null) value="";
            ((JLabel)component).setText(value.toString());
            return;
        }
		// An OrPanel matches here; the value must be Editable or null.
		if (component instanceof Editor) {
			Editor editor=(Editor)component;
			editor.setSelected((Editable)value);
			return;
		}
        log.warn("setValueOfComponent: no widget for "+component.getClass().getName());
    }

    /**
      * Obtain a UI edit component for a value class; registers
      * the ActionListener in the created component
      */
    public static JComponent getEditComponentForClass(Class clazz, ActionListener listener) {
        String name=clazz.getName();
        // Because matching is by name, only boxed Boolean gets a check box: a primitive boolean
        // property has the class name "boolean" and falls through.
        if (name.equals("java.lang.String")) {
            TextEditField textField=new TextEditField();
            textField.addActionListener(listener);
            return textField;
        }
        if (name.equals("java.lang.Boolean")) {
            JCheckBox checkBox=new JCheckBox();
            checkBox.addActionListener(listener);
            return checkBox;
        }
        try {
            // Any other class is instantiated with its no-argument constructor just to test for
            // OrSet, and that instance supplies the flag names. A class that cannot be
            // instantiated, such as an interface, is logged and yields null.
            Object inst=clazz.newInstance();
            if (inst instanceof OrSet) {
                OrPanel orPanel=new OrPanel((OrSet)inst);
                orPanel.addActionListener(listener);
                return orPanel;
            }
        }
        catch (Exception e) {
            log.warn("getEditComponentForClass", e);
            return null;
        }
        log.warn("getEditComponentForClass: no editor for "+name);
        return null;
    }

    /**
      * Obtain a UI view component for a value class
      */
    public static JComponent getViewComponentForClass(Class clazz) {
        String name=clazz.getName();
        if (name.equals("java.lang.String")) {
            return new JLabel();
        }
        if (name.equals("java.lang.Boolean")) {
            return new JCheckBox();
        }
        // Integers are shown as text, so 42 appears as "42" through setValueOfComponent; no edit
        // component exists for them.
        if (name.equals("java.lang.Integer")) {
            return new JLabel();
        }
        log.warn("getViewComponentForClass: no viewer for "+name);
        return null;
    }

    /**
      * Logger
      */
    static Logger log=Logger.getLogger(SwingUtil.class.getName());

}
