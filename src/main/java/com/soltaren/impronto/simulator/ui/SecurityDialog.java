/*
 * Answers security prompts for a remote stack by asking the user through Swing dialogs owned by
 * the simulator frame. isAuthorised shows a yes/no confirmation. getUserSecret builds a modal
 * Security dialog, fills its label and shows it on the event thread, then reads back the typed
 * text once OK has closed the dialog. Both methods are synchronized, so one instance shows at most
 * one prompt at a time.
 */
package com.soltaren.impronto.simulator.ui;

import com.soltaren.impronto.simulator.vstack.SecurityInput;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Part of the simulator UI; a simple popup dialog to tell the user about
 * security interaction.
 *
 */

public class SecurityDialog extends UnicastRemoteObject implements SecurityInput {

    /**
     * Owner of every prompt, so both the confirmation and the secret dialog are placed over the
     * simulator window.
     */
    private JFrame frame;

    /**
     * As a UnicastRemoteObject the instance is exported for RMI while it is built, which is why
     * this constructor can throw RemoteException.
     */
    public SecurityDialog(JFrame f) throws RemoteException {        
        frame = f;
    }

    public synchronized boolean isAuthorised(final String text) {
        int option = JOptionPane.showConfirmDialog(frame, text, "Authorisation Request", 
                                                    JOptionPane.YES_NO_OPTION,
                                                    JOptionPane.QUESTION_MESSAGE);
        // Only Yes grants the request; No, or closing the confirmation window, counts as a
        // refusal.
        return (option == JOptionPane.YES_OPTION); 
   }

    public synchronized String getUserSecret(String text) {
        // A new dialog per request, so no typed text carries over from an earlier prompt.
        Security s = new Security(this, frame);
        s.showText(text);
        // Returns null if showing the dialog failed, because userInput is then never set.
        return s.getUserInput();
    }  

    // Prompt the user for the some security information (for authentication).
    static class Security extends JDialog {
        
        private final SecurityDialog dialog;
        private JLabel textLabel;
        private String userInput;

        public Security(SecurityDialog d, JFrame frame) {
           
            // Modal, so show() blocks until the OK handler disposes the dialog.
            super(frame, "Enter Security Information", true);
            dialog = d;

            // Disable the default close box
            setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            // An empty handler together with DO_NOTHING_ON_CLOSE leaves OK as the only way out of
            // the dialog.
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) { 
                    // do nothing!
                }
            }); 

            Container content = getContentPane();
            Box mainPanel = new Box(BoxLayout.Y_AXIS);

            textLabel = new JLabel();
            mainPanel.add(textLabel);
            
            JPanel secretPanel = new JPanel();
            // Final so the OK listener can read it; 16 is a width in columns, not a length limit.
            final JTextField secret = new JTextField(16);
            // Let Enter reach the dialog's default button
            secret.getKeymap().removeKeyStrokeBinding(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
            secretPanel.add(secret);
            mainPanel.add(secretPanel);

            JPanel buttonPanel = new JPanel();
            JButton ok = new JButton("OK");
            ok.setMnemonic(KeyEvent.VK_O);

            ok.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                
                        // Captured before dispose, so the value is already set when the modal
                        // show() returns.
                        userInput = secret.getText();
                        dispose();
                }
            });
            buttonPanel.add(ok);
            mainPanel.add(buttonPanel);
            // With the field's own Enter binding removed, pressing Enter while typing triggers OK.
            getRootPane().setDefaultButton(ok);

            content.add(mainPanel);
            content.validate();

            this.setLocationRelativeTo(frame);
        }

        void showText(final String text) {
            try {
                // invokeAndWait blocks the caller until run finishes, and run does not finish
                // until the modal dialog is closed, so a getUserInput call made afterwards sees
                // the typed text.
                SwingUtilities.invokeAndWait(
                    new Runnable () {
                        public void run() {
                            textLabel.setText(text);
                            pack();
                            show(); 
                        }
                    }
                );
            } catch (InterruptedException e) {
        
            } catch (InvocationTargetException e) {
        
            } 
        }
        
        /**
         * Null until OK has been pressed.
         */
        String getUserInput() {
            return userInput;
        }
    }
}
