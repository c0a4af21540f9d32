package com.soltaren.impronto.simulator.ui;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * A table cell editor that edits Bluetooth addresses in a right-aligned BluetoothAddressField.
 */
class BluetoothAddressEditor
    extends DefaultCellEditor
{
    BluetoothAddressEditor()
    {
        super(new BluetoothAddressField());
        BluetoothAddressField field = (BluetoothAddressField)editorComponent;
        field.setHorizontalAlignment(JTextField.RIGHT);
        // The field hands each text change to the last action listener added, here the one that
        // ends editing; adding none takes it off that hook, so only Enter ends editing.
        field.addActionListener(null);
    }

    public Component getTableCellEditorComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       int row,
                                                       int col)
    {
        BluetoothAddressField field = (BluetoothAddressField)editorComponent;
        // A null cell shows as empty. Any other value must be a String.
        field.setText(value == null ? "" : (String)value);
        return field;
    }
}
