/*
 * Asks the user for a JAR file and a friendly name in a modal dialog and keeps both for the
 * caller. OK checks that a name was entered and that the path is non-empty and readable, then
 * stores both and closes. Cancel clears the name and closes. After show returns, the caller reads
 * getFriendlyName and getPath; the name is null after Cancel.
 */
package com.soltaren.impronto.simulator.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

public class RunDialog extends JDialog
{
    public RunDialog(final JFrame frame, final String title)
    {
        super(frame, title, true);

        // fileChooser comes from a field initializer, so it already exists when this constructor
        // body adds the JAR filter.
        fileChooser.addChoosableFileFilter(new JarFileFilter(this));

        // Enter is unbound from both text fields below so the key is left to the root pane, whose
        // default button is OK.
        final KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);

        final Container content = getContentPane();

        final JPanel jar = new JPanel();
        final JLabel jarLabel = new JLabel("JAR file:");
        jar.add(jarLabel, BorderLayout.WEST);
        final JTextField jarText = new JTextField(16);
        jarText.getKeymap().removeKeyStrokeBinding(enter);
        jar.add(jarText, BorderLayout.CENTER);
        final JButton jarBrowse = new JButton("Browse...");
        jarBrowse.setMnemonic('B');
        jarBrowse.addActionListener(new BrowseAction(frame, jarText));
        jar.add(jarBrowse, BorderLayout.EAST);
        content.add(jar, BorderLayout.NORTH);

        final JPanel name = new JPanel();
        final JLabel nameLabel = new JLabel("Friendly Name:", JLabel.CENTER);
        name.add(nameLabel, BorderLayout.WEST);
        final JTextField nameText = new JTextField(16);
        nameText.getKeymap().removeKeyStrokeBinding(enter);
        name.add(nameText, BorderLayout.CENTER);
        content.add(name, BorderLayout.CENTER);

        final JPanel buttons = new JPanel();
        buttons.setLayout(new FlowLayout());

        final JButton ok = new JButton("OK");
        ok.setMnemonic('O');
        ok.addActionListener(new OkAction(title, nameText, frame, jarText));

        buttons.add(ok);
        // Making OK the default button lets Enter trigger OkAction from anywhere in the dialog.
        getRootPane().setDefaultButton(ok);

        final JButton cancel = new JButton("Cancel");
        cancel.setMnemonic('C');
        cancel.addActionListener(new CancelAction());
        buttons.add(cancel);

        content.add(buttons, BorderLayout.SOUTH);

        content.validate();
        this.pack();
    }

    static class JarFileFilter extends FileFilter
    {
        public boolean accept(final File f)
        {
            final String name = f.getName();
            // Directories are accepted so the user can navigate into them. Files pass only with a
            // lowercase or uppercase ".jar" suffix, so "app.Jar" is hidden.
            return f.isDirectory() ||
                name.endsWith(".jar") ||
                name.endsWith(".JAR");
        }

        public String getDescription()
        {
            return "JAR Files";
        }

        JarFileFilter(final RunDialog runDialog)
        {
            this.runDialog = runDialog;
        }

        private final RunDialog runDialog;
    }

    class BrowseAction implements ActionListener
    {
        BrowseAction(final JFrame frame, final JTextField jarText)
        {
            this.frame = frame;
            this.jarText = jarText;
        }

        public void actionPerformed(final ActionEvent e)
        {
            // The field text is replaced only when the user approves; cancelling the chooser keeps
            // the old text.
            if (JFileChooser.APPROVE_OPTION == fileChooser.showOpenDialog(frame))
            {
                jarText.setText(fileChooser.getSelectedFile().getAbsolutePath());
            }
        }

        private final JFrame frame;
        private final JTextField jarText;
    }

    class OkAction implements ActionListener
    {
        OkAction(final String title, final JTextField nameText,
                 final JFrame frame, final JTextField jarText)
        {
            this.title = title;
            this.frame = frame;
            this.nameText = nameText;
            this.jarText = jarText;
        }

        public void actionPerformed(final ActionEvent e)
        {
            final String fn = nameText.getText();
            // An empty name stops here, with the dialog still open and nothing stored.
            if ("".equals(fn))
            {
                JOptionPane.showMessageDialog(frame,
                                              "Please enter the device's friendly name",
                                              title,
                                              JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The name is stored before the JAR check. A failed check therefore leaves
            // friendlyName set while path keeps its old value and the dialog stays open.
            friendlyName = fn;

            final String jp = jarText.getText();
            final File jf = new File(jp);
            // The path must be non-empty and readable. An empty field, or a path that File.canRead
            // rejects, shows the error and keeps the dialog open.
            if (!"".equals(jp) && jf.canRead())
            {
                // path is only assigned here, just before dispose ends the modal show.
                path = jp;
                RunDialog.this.dispose();
            }
            else
            {
                JOptionPane.showMessageDialog(frame,
                                              "Please enter a JAR file",
                                              title,
                                              JOptionPane.ERROR_MESSAGE);
            }
        }

        private final String title;
        private final JFrame frame;
        private final JTextField nameText;
        private final JTextField jarText;
    }

    class CancelAction implements ActionListener
    {
        public void actionPerformed(final ActionEvent e)
        {
            // A null name marks the cancelled case for the caller; path is left unchanged.
            friendlyName = null;
            RunDialog.this.dispose();
        }
    }

    public String getPath()
    {
        return path;
    }

    public String getFriendlyName()
    {
        return friendlyName;
    }

    private String path;
    private String friendlyName;
    /**
     * One chooser per dialog, so its current directory carries over between Browse clicks.
     */
    private JFileChooser fileChooser = new JFileChooser();
}
