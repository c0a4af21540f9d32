package com.soltaren.impronto.simulator.logger;

import com.soltaren.impronto.simulator.daemon.DiscoveryService;
import com.soltaren.impronto.simulator.daemon.DiscoveryServiceFactory;
import com.soltaren.impronto.simulator.event.l2cap.L2CAPEvent;
import com.soltaren.impronto.simulator.event.rfcomm.RFCommEvent;
import com.soltaren.impronto.simulator.event.sdp.SDPEvent;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.util.rmi.RuntimeRemoteException;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

/**
 * Controls the logger for the server. The window contains a main menu with 
 * facilities for saving, clearing, buffering and filtering events, and a JPanel
 * for the actual log display and enquiry of the friendly name of a device
 * to probe for the events. Once the device is found by its friendly name,
 * the panel registers for the events and begins displaying them.
 * 
 */

public class GraphicalLogger {

  /**
   * Initialise the GraphicalLogger with a friendly name.
   * 
   * @param friendlyName Friendly name of the device.
   */
  GraphicalLogger (String friendlyName, DiscoveryService discovery) {
                
    this.discovery = discovery;
        
    final JFrame frame = new JFrame();
    frame.setTitle("Event Logger");
    frame.setSize(640, 480);
    // Closing the window ends the whole JVM.
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing (WindowEvent e) {
        System.exit(0);
      }
    });      

    JMenuBar menubar = new JMenuBar();

    JMenu fileMenu = new JMenu("File");
    fileMenu.setMnemonic(KeyEvent.VK_F);
                
    JMenuItem saveLog = 
        new JMenuItem("Save Log...", KeyEvent.VK_S);
    saveLog.setAccelerator(
        KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
    saveLog.addActionListener(new ActionListener() {
      public void actionPerformed (ActionEvent e) {
        if (fileChooser.showSaveDialog(frame) == 
            JFileChooser.APPROVE_OPTION) {  
          try {
            loggingPanel.saveFile(fileChooser.getSelectedFile());
          }
          catch (IOException e1) {
            log.error("Saving log-file", e1);
          }
        }
      }
    });
    fileMenu.add(saveLog);

    fileMenu.addSeparator();

    JMenuItem quit = new JMenuItem("Quit", KeyEvent.VK_Q);
    quit.setAccelerator(
        KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK));
    quit.addActionListener(new ActionListener() {
      public void actionPerformed (ActionEvent e) {
        System.exit(0);
      }
    });
    fileMenu.add(quit);

    menubar.add(fileMenu);

    JMenu logMenu = new JMenu("Logging");
    logMenu.setMnemonic(KeyEvent.VK_L);

    JMenuItem buffer =
        new JMenuItem("Buffer Size...", KeyEvent.VK_B);
    buffer.addActionListener(new ActionListener() {
      public void actionPerformed (ActionEvent e) {
        // Returns null when the user cancels; the current line count is offered as the default.
        String buf = (String) JOptionPane.showInputDialog(
            frame, "Enter buffer size", null, JOptionPane.PLAIN_MESSAGE,
            null, null, Integer.toString(loggingPanel.getLineCount()));
        if (buf != null) {
          try {
            // Text that is not a whole number shows an error and leaves the line count as it was.
            loggingPanel.setLineCount(Integer.parseInt(buf));
          } 
          catch (NumberFormatException e1) {
            JOptionPane.showMessageDialog(
                frame, "Invalid numeric value", "Error", 
                JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    });
    logMenu.add(buffer);
                
    JMenuItem filter =
        new JMenuItem("Filter...", KeyEvent.VK_F);
        
    // The default filter holds the L2CAP, RFComm and SDP event classes, so the Baseband and BCC
    // boxes start unticked.
    events.addAll(L2CAPEvent.getClasses());
    events.addAll(RFCommEvent.getClasses());
    events.addAll(SDPEvent.getClasses());
        
    // Built once and reused; it copies the list as it is now.
    eventDialog = new EventDialog(frame, events);

    filter.addActionListener(new ActionListener() {
      public void actionPerformed (ActionEvent e) {

        // Blocks until OK or Cancel, because the dialog is modal.
        eventDialog.show();
        List ev = eventDialog.getEvents();
                        
        if (ev != null) {
          // After OK this field keeps its own copy of the dialog's list. Nothing goes to the logging
          // panel until selectDevice passes the list again.
          events = new ArrayList(ev);
        }

      }
    });
    logMenu.add(filter);
                
    JMenuItem clear = new JMenuItem("Clear", KeyEvent.VK_C);
    clear.setAccelerator(KeyStroke.getKeyStroke(
        KeyEvent.VK_L, InputEvent.CTRL_MASK));
    clear.addActionListener(new ActionListener() {
      public void actionPerformed (ActionEvent e) { 
        loggingPanel.clear();
      }
    });
    logMenu.add(clear);

    menubar.add(logMenu);

    JMenu helpMenu = new JMenu("Help");
    helpMenu.setMnemonic(KeyEvent.VK_H);

    JMenuItem about = 
        new JMenuItem("About...", KeyEvent.VK_A);
    about.addActionListener(new ActionListener() {
      public void actionPerformed (ActionEvent e) {
        JOptionPane.showMessageDialog(
            frame, "Copyright (c) 2001,2002 Rococo Software Ltd.",
            "Event Logger", JOptionPane.INFORMATION_MESSAGE);
      }
    });
    helpMenu.add(about);

    menubar.add(helpMenu);
            
    frame.setJMenuBar(menubar);
                
    Container contentPane = frame.getContentPane();
    BorderLayout layout = new BorderLayout();
    contentPane.setLayout(layout);

    JPanel nameField = new JPanel();
    nameField.setLayout(new FlowLayout(FlowLayout.LEFT));
    nameField.add(new JLabel("Enter Friendly Name:"));

    final JTextField txtTarget = new JTextField(32);
    txtTarget.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Pressing Enter in the field starts the lookup.
        selectDevice(frame, txtTarget.getText());
      }
    });
    nameField.add(txtTarget);

    contentPane.add(nameField, BorderLayout.NORTH);

    // we add the panel to the frame after we have configured the required
    // events

    contentPane.add(loggingPanel.getScrollPane());
    frame.pack();

    // set device
    if (!"".equals(friendlyName)) {
      selectDevice(frame, friendlyName);
    }

    frame.setVisible(true);

  }
 
  /**
   * The title changes only after a successful lookup. An IllegalArgumentException shows an error
   * dialog; remote failures arrive as RuntimeRemoteException and are not caught here.
   */
  private void selectDevice(JFrame frame, String friendlyName) {
    try {
      loggingPanel.setDeviceEvents(findDeviceByNameCall(
          discovery, friendlyName), events);
      frame.setTitle("Logging " + friendlyName);
    }
    catch (IllegalArgumentException e) {
      JOptionPane.showMessageDialog(
          frame, "Could not locate " + friendlyName, "Error", 
          JOptionPane.ERROR_MESSAGE);
    }

  }

  /**
   * Field initialisers run before the constructor body, so the panel exists before any listener
   * uses it.
   */
  LoggingPanel loggingPanel = createLoggingPanel();
   
  EventDialog eventDialog;

  List events = new ArrayList();

  /**
   * Names the logger after the fully qualified class name.
   */
  static Logger log = Logger.getLogger(GraphicalLogger.class.getName());
   
  DiscoveryService discovery;

  JFileChooser fileChooser = new JFileChooser();

    /**
     * Launch the GraphicalLogger.
     * 
     * @param   args
     *              The friendly name of the device to connect to.
     */
    public static void startLogger(String[] args) throws RemoteException {

        // Only the first argument is used; any others are ignored.
        String friendlyName = (args.length >= 1) ? args[0] : "";
        DiscoveryService discovery = 
            DiscoveryServiceFactory.connect();

        new GraphicalLogger(friendlyName, discovery);
    }

    /**
     * Creates an instance of LoggingPanel, wrapping remote failures in a
     * {@link RuntimeRemoteException}.
     *
     * @return A new instance of {@link LoggingPanel LoggingPanel}.
     */
    private LoggingPanel createLoggingPanel() throws RuntimeRemoteException {
        // A remote failure during panel creation surfaces as an unchecked RuntimeRemoteException
        // from the constructor.
        try { return createLoggingPanelAround(); }
        catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
    }

    /**
     * Creates an instance of LoggingPanel.
     *
     * @return A new instance of {@link LoggingPanel LoggingPanel}.
     */
    private LoggingPanel createLoggingPanelAround()
        throws RemoteException {
          return new LoggingPanel();
    }

    private RemoteVStack findDeviceByNameCall(DiscoveryService target,
      String friendlyName) throws RuntimeRemoteException {
        // The wrapped call takes its arguments in the opposite order, name first.
        try { return findDeviceByNameCallAround(friendlyName,
            target); }
        catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
    }

    private RemoteVStack findDeviceByNameCallAround(
      String friendlyName, DiscoveryService target)
        throws RemoteException {
          return target.findDeviceByName(friendlyName);
    }

    private static void mainAround(String[] args) throws RemoteException {
        startLogger(args);
    }

  /**
   * Always returns null.
   */
  private static Object mainAroundVoid(String[] args) throws RemoteException {
    mainAround(args);
    return null;
}

  /**
   * Main entry point to the <code>GraphicalLogger</code>. If a 
   * command-line argument is passed, the logger connects up effectively 
   * immediately, otherwise the user needs to enter a friendly name.
   * 
   * @param args Accepts a zero-length array or one element will a string
   *             representing the friendly Bluetooth name.
   */
  public static void main(String[] args) throws RemoteException {
    try { mainAroundVoid(args); }
    catch (RemoteException ex) {
      throw new RuntimeRemoteException(ex);
        }
    }

}
