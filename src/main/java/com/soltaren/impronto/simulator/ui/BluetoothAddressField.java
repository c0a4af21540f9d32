package com.soltaren.impronto.simulator.ui;

import com.soltaren.util.CharTest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 *  A {@link javax.swing.JTextField JTextField} for entry of Bluetooth
 *  addresses.  Enforces a 12 character length limit, and only allows hex
 *  digits to be entered.
 */
public class BluetoothAddressField
    extends JTextField
{
    /**
     *  The maximum length of a Bluetooth address.
     */
    private static final int LENGTH = 12;



    /**
     *  {@link javax.swing.text.Document Document} used by {@link
     *  BluetoothAddressField BluetoothAddressField} which enforces a maximum of
     *  12 characters, and only allows hex digit characters.
     */
    protected static class HexNumberDocument
        extends PlainDocument
    {
        HexNumberDocument(final BluetoothAddressField owner,
                          final int max,
                          final JComponent component)
        {
            this.owner = owner;
            this.max = max;
            this.component = component;
        }


        public void insertString(int off, String s, AttributeSet a)
            throws BadLocationException
        {
            // Characters past the limit are dropped one by one rather than rejecting the whole
            // insert. For example, with 10 characters present and max 12, pasting "1g23" keeps
            // "12".
            int length = getLength();
            char[] source = s.toCharArray();
            char[] filtered = new char[source.length];
            int j = 0;

            for (int i = 0; i < source.length; i++)
            {
                if (CharTest.isHexDigit(source[i]))
                {
                    if (length < max)
                    {
                        filtered[j++] = source[i];
                        length++;
                    }
                }
            }

            // Non-hex characters never reach the document. An all-rejected string is inserted as
            // empty.
            super.insertString(off, new String(filtered, 0, j), a);

            // The listener is told only when at least one character was actually added.
            if (j > 0)
            {
                valueChanged();
            }
        }


        public void remove(int offs, int len)
            throws BadLocationException
        {
            super.remove(offs, len);
            // Every removal notifies the listener, even one of zero length.
            valueChanged();
        }


        private void valueChanged()
        {
            if (owner.listener != null)
            {
                // Document changes reach the listener as an ActionEvent with id 0 and a null
                // command, sourced from the field.
                owner.listener.actionPerformed(new ActionEvent(component, 0, null));
            }
        }

        private final BluetoothAddressField owner;
        private int max;
        private JComponent component;
    }




    /**
     *  Create a new 12 character {@link BluetoothAddressField
     *  BluetoothAddressField}.
     */
    public BluetoothAddressField()
    {
        super(LENGTH);
    }


    /**
     * The JTextField constructor calls this, so the document keeps only a reference to this field.
     * The listener is read later, on each change.
     */
    protected Document createDefaultModel()
    {
        return new HexNumberDocument(this, LENGTH, this);
    }


    public void addActionListener(ActionListener listener)
    {
        // Only the last listener added is kept for document-change notifications. All listeners
        // still receive the ordinary action events.
        this.listener = listener;
        super.addActionListener(listener);
    }


    private ActionListener listener;
}
