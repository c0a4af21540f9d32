/*
 * Table cell editor backed by a TextEditField. Each edit starts from the cell value, with null
 * shown as an empty field.
 */
package com.soltaren.impronto.simulator.ui;

import com.soltaren.util.ui.TextEditField;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;

class LabelEditor extends DefaultCellEditor {
    LabelEditor() {
        super(new TextEditField());
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col) {
        TextEditField t = (TextEditField) editorComponent;
        // Non-null values must be Strings for this cast.
        t.setText((value == null) ? "" : (String) value);
        return t;
    }
}
