/*
 * Fires this field's action listeners on every character inserted or removed, not only on Enter,
 * so listeners see each edit as it is typed.
 */
package com.soltaren.util.ui;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TextEditField extends JTextField implements DocumentListener {
    
    public TextEditField() {
        getDocument().addDocumentListener(this);
    }
    
    public void changedUpdate(DocumentEvent e) {}
    public void insertUpdate(DocumentEvent e) { fireActionPerformed(); }
    public void removeUpdate(DocumentEvent e) { fireActionPerformed(); }
    
}
