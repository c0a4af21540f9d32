/*
 * Opens a Swing window that shows one device's event log, wrapping a LoggingPanel in a frame with
 * File and Logging menus. The constructor copies the caller's event list, then gives that one copy
 * to the filter dialog, the filter listener and the panel's device registration. Menu actions
 * forward to the panel: save its text, set its line limit, toggle which parts of each event are
 * shown, or clear it. Choosing a new filter refills the shared list in place and registers the
 * panel again through the device's event manager proxy.
 */
package com.soltaren.impronto.simulator.logger;

import com.soltaren.impronto.simulator.event.EventManagerProxy;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.util.rmi.RuntimeRemoteException;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

public class GraphicalLoggingPanel {

    /**
     * A field initializer cannot throw the checked RemoteException that the LoggingPanel
     * constructor declares, so it is built through newLoggingPanel, which rethrows it as the
     * unchecked RuntimeRemoteException.
     */
    private LoggingPanel loggingPanel = newLoggingPanel();
    /**
     * Built once in the constructor and reused by EventFilterListener each time the filter menu
     * item is chosen.
     */
    private EventDialog eventDialog;

    /**
     * One chooser is kept for the whole window, so later saves start in the directory chosen last
     * time.
     */
    private JFileChooser fileChooser = new JFileChooser();

    private JFrame frame = new JFrame();

    /**
     * Used only to record failed log saves.
     */
    static Logger log = Logger.getLogger(GraphicalLoggingPanel.class.getName());

    private LoggingPanel newLoggingPanel() throws RuntimeRemoteException {
    	try { 
    	    return createLoggingPanel();
    	} catch(RemoteException ex) {
    	    throw new RuntimeRemoteException(ex);
    	}
    }

    private LoggingPanel createLoggingPanel() throws RemoteException {
    	return new LoggingPanel();
    }
    
    /** Construct logging panel */
    public GraphicalLoggingPanel(String deviceName, RemoteVStack device, List ev, int lineCount) {
        // Filtering clears and refills this list, so copying it keeps the caller's list unchanged
        // while the dialog, listener and panel all share the copy.
        List events = new ArrayList(ev);

        // create frame
        frame.setSize(640, 480);

        // Create menu
        JMenuBar menubar = new JMenuBar();

        // file menu
        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);

        // save item
        JMenuItem saveLog = new JMenuItem("Save Log...", KeyEvent.VK_S);
        saveLog.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,
                ActionEvent.CTRL_MASK));

        saveLog.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Cancelling the chooser returns a value other than APPROVE_OPTION, so nothing is
                // written.
                if (fileChooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    try {
                        loggingPanel.saveFile(fileChooser.getSelectedFile());
                    } catch (IOException e1) {
                        // A failed save is only logged; no message is shown in the window.
                        log.error("Saving log-file", e1);
                    }
                }
            }
        });
        fileMenu.add(saveLog);
        fileMenu.addSeparator();

        JMenuItem close = new JMenuItem("Close", KeyEvent.VK_C);
        close.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W,
                ActionEvent.CTRL_MASK));
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                frame.dispose();
            }
        });
        fileMenu.add(close);
        menubar.add(fileMenu);

        // Logging
        JMenu logMenu = new JMenu("Logging");
        logMenu.setMnemonic(KeyEvent.VK_L);

        JMenuItem buffer = new JMenuItem("Buffer Size...", KeyEvent.VK_B);
        buffer.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The input box starts with the panel's current limit, and it returns null when
                // cancelled, which leaves the limit unchanged.
                String buf = (String)JOptionPane.showInputDialog(frame,
                        "Enter buffer size", null, JOptionPane.PLAIN_MESSAGE,
                        null, null, Integer.toString(loggingPanel.getLineCount()));
                if (buf != null) {
                    try {
                        // Any integer is accepted, for example "0" makes the panel drop all
                        // earlier lines, so only the newest event stays shown, while "abc" shows
                        // the error box and keeps the old limit.
                        loggingPanel.setLineCount(Integer.parseInt(buf));
                    } catch (NumberFormatException e1) {
                        JOptionPane.showMessageDialog(frame, "Invalid numeric value",
                                "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        });
        logMenu.add(buffer);

        JMenuItem filter = new JMenuItem("Event Filter...", KeyEvent.VK_E);
        eventDialog = new EventDialog(frame, events);
        filter.addActionListener(new EventFilterListener(events, device));
        logMenu.add(filter);

        JMenu display = new JMenu("Display");
        display.setMnemonic(KeyEvent.VK_D);

        // Each box starts selected, which matches the panel's defaults of true for timestamp, name
        // and parameters.
        final JCheckBoxMenuItem timestamp = new JCheckBoxMenuItem("Timestamp", true);
        timestamp.setMnemonic(KeyEvent.VK_T);
        timestamp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The flag is read only when the next event arrives, so text already shown keeps
                // its old layout.
                loggingPanel.setDisplayTimestamp(timestamp.isSelected());
            }
        });
        display.add(timestamp);

        final JCheckBoxMenuItem eventName = new JCheckBoxMenuItem("Event name", true);
        eventName.setMnemonic(KeyEvent.VK_E);
        eventName.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                loggingPanel.setDisplayEventName(eventName.isSelected());
            }
        });
        display.add(eventName);

        final JCheckBoxMenuItem parameters = new JCheckBoxMenuItem("Parameters", true);
        parameters.setMnemonic(KeyEvent.VK_P);
        parameters.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                loggingPanel.setDisplayParameters(parameters.isSelected());
            }
        });
        display.add(parameters);
        logMenu.add(display);

        // clear item
        JMenuItem clear = new JMenuItem("Clear", KeyEvent.VK_C);
        clear.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L,
                ActionEvent.CTRL_MASK));
        clear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                loggingPanel.clear();
            }
        });
        logMenu.add(clear);
        menubar.add(logMenu);
        frame.setJMenuBar(menubar);

        // add scroll-pane
        Container contentPane = frame.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(loggingPanel.getScrollPane());
        // The limit is set before registration, so the first events are trimmed to the caller's
        // size and not the panel's default of 100.
        loggingPanel.setLineCount(lineCount);
        // Inherited from ActiveEventListener; it receives the same list object that the filter
        // listener later refills.
        loggingPanel.setDeviceEvents(device, events);

        // pack resizes the frame to the preferred size of its contents, the 24 by 48 text area and
        // the menu bar, which replaces the earlier 640 by 480 size.
        frame.pack();
        frame.setTitle("Logging " + deviceName);
        frame.setVisible(true);
    }

    /**
     * Keeps references to the shared event list and the device, so a new filter can be applied and
     * registered again for that device.
     */
    class EventFilterListener implements ActionListener {
        List events;
        RemoteVStack device;
        public void actionPerformed(ActionEvent e) {
            // getEvents is read as soon as show returns; a null result leaves the current filter
            // and registration as they were.
            eventDialog.show();
            List ev = eventDialog.getEvents();
            if (ev != null) {
                // The panel listens with this same list, so it is changed in place and registered
                // again so the device sends the classes now chosen.
                events.clear();
                events.addAll(ev);
                EventManagerProxy.getProxyForDevice(device).registerEventListener(loggingPanel, events);
            }
        }
        EventFilterListener(List events, RemoteVStack device) {
            this.events = events;
            this.device = device;
        }
    }
}
