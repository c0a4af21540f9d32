/*
 * Builds and runs the simulator's main console window: a frame whose left side stacks a network
 * view over a tree view of devices and whose right side shows device properties, with menus that
 * act on the selected device through a discovery-service proxy. The constructor lays out and shows
 * the frame first, then runs a splash sequence that checks the license and VM version, starts an
 * RMI registry and a local discovery service, connects to it, and only then creates the host, run
 * and event-filter dialogs. The Manager follows the discovery service for device events, which
 * enable Shutdown All and may open log windows, and the views for selection changes, which record
 * selectedDevice and enable the per-device items. main builds the Manager and then applies a
 * configuration directory from the command line or a system property.
 */
package com.soltaren.impronto.simulator.ui;

import com.soltaren.impronto.configuration.Configuration;
import com.soltaren.impronto.simulator.daemon.DiscoveryServiceFactory;
import com.soltaren.impronto.simulator.daemon.DiscoveryServiceImpl;
import com.soltaren.impronto.simulator.daemon.DiscoveryServiceProxy;
import com.soltaren.impronto.simulator.event.AbstractEvent;
import com.soltaren.impronto.simulator.event.EventListener;
import com.soltaren.impronto.simulator.event.baseband.BasebandEvent;
import com.soltaren.impronto.simulator.event.bcc.BCCEvent;
import com.soltaren.impronto.simulator.event.hci.DeviceRegisteredEvent;
import com.soltaren.impronto.simulator.event.hci.DeviceUnregisteredEvent;
import com.soltaren.impronto.simulator.event.l2cap.L2CAPEvent;
import com.soltaren.impronto.simulator.event.rfcomm.RFCommEvent;
import com.soltaren.impronto.simulator.event.sdp.SDPEvent;
import com.soltaren.impronto.simulator.logger.EventDialog;
import com.soltaren.impronto.simulator.logger.GraphicalLoggingPanel;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.impronto.simulator.vstack.ShutdownCommand;
import com.soltaren.util.LVerifier;
import com.soltaren.util.ProductInfo;
import com.soltaren.util.VMLauncher;
import com.soltaren.util.rmi.RuntimeRemoteException;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

/**
 * The Manager class provides the main user interfaces for the
 * simulator
 */
public class Manager
	implements ActionListener, SelectionListener,
			 EventListener
{

	private JFrame frame;
	/**
	 * Proxy for the discovery service currently followed; replaced by setDiscoveryService at
	 * startup and from the Discovery Service menu, and read by the device menu actions and by
	 * onEvent.
	 */
	private DiscoveryServiceProxy dsp;
	private HostDialog hostDialog;
	private RunDialog runDialog;
	private SecurityDialog securityDialog;
	private DeviceProperties deviceProperties;
	private DeviceView networkView;
	private DeviceView treeView;
	private JFileChooser dirChooser = new JFileChooser();
	private EventDialog eventDialog;
	/**
	 * Event classes that new log windows record; filled with the L2CAP, RFCOMM, SDP, baseband and
	 * BCC event classes near the end of construction, and replaced as a whole when the Event
	 * Filter dialog returns a list.
	 */
	private java.util.List events = new ArrayList();
	/**
	 * Handed by value to each GraphicalLoggingPanel when it opens, so a change through Buffer Size
	 * only affects log windows opened afterwards.
	 */
	private int bufSize = 100;
	/**
	 * Name of the device picked in either view, or null when none; set only by onSelectionChange
	 * and looked up on the discovery service at click time.
	 */
	private String selectedDevice = null;
	/**
	 * These items are fields rather than locals because onSelectionChange and onEvent enable and
	 * disable them after construction.
	 */
	private JMenuItem saveConfig = new JMenuItem("Save Device", KeyEvent.VK_S);
	private JMenuItem closeTab = new JMenuItem("Close Tab", KeyEvent.VK_C);
	private JMenuItem stopDevice = new JMenuItem("Shutdown", KeyEvent.VK_S);
	private JMenuItem stopAllDevices = new JMenuItem("Shutdown All", KeyEvent.VK_U);
	private JMenuItem showLog = new JMenuItem("Start", KeyEvent.VK_L);
	private JMenuItem peers = new JMenuItem("Peers...", KeyEvent.VK_P);
	private JCheckBoxMenuItem logNext = new JCheckBoxMenuItem("New Devices");

	static Logger log = Logger.getLogger(Manager.class);
	static final String appName = "Bluetooth Simulation Console";
	static final String nameProperty = "impronto.localdevice.friendlyname";
	static final String configProperty = "impronto.discovery.configdir";

	/**
	 * Loaded once when the class initialises, through the system class loader's resource lookup,
	 * and shared by the About box and the splash screen.
	 */
	static Icon logo =  new ImageIcon(ClassLoader.getSystemResource("logo.jpg"));

	/**
	 * Builds the whole console and runs startup; the frame is visible before the splash steps, and
	 * the connection, dialogs and event list are ready only once this returns.
	 */
	public Manager()
	{
		// use system L&F
		try
		{
			// Any failure to switch to the platform look and feel is ignored, and Swing keeps its
			// default one.
			UIManager.setLookAndFeel(
				UIManager.getSystemLookAndFeelClassName()
			);
		}
		catch (ClassNotFoundException e)
		{}
		catch (InstantiationException e)
		{}
		catch (IllegalAccessException e)
		{}
		catch (UnsupportedLookAndFeelException e)
		{}

        frame = new JFrame();
        frame.setTitle(appName + " -- localhost");
		// Closing the window does the same as the Quit item: device properties close every open
		// tab, then the VM ends.
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				deviceProperties.closeAll();
				System.exit(0);
			}
		});
		// Built before the views because TreeView takes it in its constructor.
		securityDialog = newSecurityDialog(frame);
		deviceProperties = new DeviceProperties(frame, this);
		networkView = new NetworkView();
		treeView = new TreeView(securityDialog);

		// register listener
		DeviceView.addSelectionListener(this);

		// layout screen
		final JSplitPane deviceViews =
			new JSplitPane(JSplitPane.VERTICAL_SPLIT,
				networkView.getPanel(),
				treeView.getPanel()
			);
		deviceViews.setDividerSize(3);

		// menus etc.
        JMenuBar menubar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);

		JMenuItem newConfig = new JMenuItem("New Device", KeyEvent.VK_N);
		newConfig.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				deviceProperties.newDevice();
			}
		});
		newConfig.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.CTRL_MASK));
		fileMenu.add(newConfig);

		JMenuItem editConfig = new JMenuItem("Edit Device...", KeyEvent.VK_E);
		editConfig.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				deviceProperties.open();
			}
		});
		editConfig.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK));
		fileMenu.add(editConfig);

		saveConfig.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				deviceProperties.save();
			}
		});
		saveConfig.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
		// Save starts disabled; onSelectionChange turns it on whenever deviceProperties reports
		// that it can save.
		saveConfig.setEnabled(false);
		fileMenu.add(saveConfig);

		closeTab.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				deviceProperties.close();
			}
		});
		closeTab.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, ActionEvent.CTRL_MASK));
		fileMenu.add(closeTab);

		fileMenu.addSeparator();

		JMenuItem quit = new JMenuItem("Quit", KeyEvent.VK_Q);
		quit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				deviceProperties.closeAll();
				System.exit(0);
			}
		});
		quit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.CTRL_MASK));
		fileMenu.add(quit);
		menubar.add(fileMenu);

		JMenu deviceMenu = new JMenu("Device");
		deviceMenu.setMnemonic(KeyEvent.VK_D);

		JMenu logMenu = new JMenu("Logging");
		logMenu.setMnemonic(KeyEvent.VK_L);

		JMenuItem buffer = new JMenuItem("Buffer Size...", KeyEvent.VK_B);
		logMenu.add(buffer);
		buffer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// The box is prefilled with the current size. A null result leaves bufSize alone,
				// and text that is not an integer shows an error and also leaves it unchanged; for
				// example "250" sets 250 while "2k" is rejected.
				String buf = (String)JOptionPane.showInputDialog(
					frame,
					"Enter buffer size",
					null,
					JOptionPane.PLAIN_MESSAGE,
					null,
					null,
					Integer.toString(bufSize)
				);

				if (buf != null)
				{
					try
					{
						bufSize = Integer.parseInt(buf);
					}
					catch (NumberFormatException e1)
					{
						JOptionPane.showMessageDialog(
							frame,
							"Invalid numeric value",
							appName,
							JOptionPane.ERROR_MESSAGE
						);
					}
				}
			}
		});

		JMenuItem filter = new JMenuItem("Event Filter...", KeyEvent.VK_F);
		logMenu.add(filter);
		filter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				eventDialog.setLocationRelativeTo(frame);
				eventDialog.show();
				// A null list from the dialog keeps the current filter; otherwise the events field
				// points at the returned list from now on.
				java.util.List ev = eventDialog.getEvents();
				if (ev != null) events = ev;
			}
		});

		showLog.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, ActionEvent.CTRL_MASK));
		logMenu.add(showLog);
		showLog.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// An IllegalArgumentException from the lookup or the panel shows the "Could
					// not locate" message; the panel gets the current filter list and buffer size.
					RemoteVStack stack = dsp.findDeviceByName(selectedDevice);
					new GraphicalLoggingPanel(selectedDevice, stack, events, bufSize);
				}
				catch (IllegalArgumentException e1)
				{
					JOptionPane.showMessageDialog(
						frame,
						"Could not locate " + selectedDevice,
						appName,
						JOptionPane.ERROR_MESSAGE
					);
				}
			}
		});
		// Like Shutdown and Peers, this item stays disabled until onSelectionChange reports a
		// selected device.
		showLog.setEnabled(false);

		logNext.setMnemonic(KeyEvent.VK_N);
		logMenu.add(logNext);
		// When checked, onEvent opens a log window for each device that registers afterwards; it
		// starts unchecked.
		logNext.setState(false);
		deviceMenu.add(logMenu);

		stopDevice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// The remote shutdown runs off the event thread so a slow or unreachable stack
					// does not freeze the UI. The device is looked up when the item is clicked.
					final RemoteVStack vs = dsp.findDeviceByName(selectedDevice);
					new Thread(new Runnable() {
						public void run()
						{
							try
							{
								// Each press sends one ShutdownCommand on its own new thread; a
								// RemoteException is rethrown unchecked on that thread, and other
								// failures are only printed.
								vs.execute(new ShutdownCommand());
							}
							catch (RemoteException ex)
							{
								throw new RuntimeRemoteException(ex);
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
					}).start();
				}
				catch (IllegalArgumentException e1)
				{
					JOptionPane.showMessageDialog(
						frame,
						"Could not locate " + selectedDevice,
						appName,
						JOptionPane.ERROR_MESSAGE
					);
				}
				catch (RuntimeRemoteException e1)
				{
				}
			}
		});
		stopDevice.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, ActionEvent.CTRL_MASK));
		stopDevice.setEnabled(false);
		deviceMenu.add(stopDevice);

		stopAllDevices.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev)
			{
				// The device list is copied on the event thread before the worker starts, so
				// devices that register later are not part of this press.
				final Vector devices = new Vector(dsp.getDevices().values());
				new Thread(new Runnable() {
					public void run()
					{
						for (Iterator it = devices.iterator();
								it.hasNext();)
						{
							// Each device is shut down inside its own try, so one failing or
							// unreachable stack does not stop the rest of the loop.
							try
							{
								RemoteVStack vs = (RemoteVStack)it.next();
								vs.execute(new ShutdownCommand());
							}
							catch (Throwable t)
							{
								t.printStackTrace();
							}
						}
					}
				}).start();
			}
		});
		stopAllDevices.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, ActionEvent.CTRL_MASK));
		// Stays disabled until onEvent sees the discovery service list at least one device.
		stopAllDevices.setEnabled(false);
		deviceMenu.add(stopAllDevices);

		JMenuItem startDevice = new JMenuItem("Run Program...", KeyEvent.VK_R);
		startDevice.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
		startDevice.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				runDialog.setLocationRelativeTo(frame);
				runDialog.show();
				// A null friendly name means the dialog gave no choice, and nothing is launched.
				String friendlyName = runDialog.getFriendlyName();
				if (friendlyName != null)
				{
					String jar = runDialog.getPath();
					// pass arguments separately so names and paths may contain spaces
					String[] commandLine = {
						"java",
						"-D" + Manager.nameProperty + "=" + friendlyName,
						"-jar",
						jar
					};
					try
					{
						// Starts a separate VM running the chosen jar, with the friendly name
						// passed in the impronto.localdevice.friendlyname system property.
						Process child = Runtime.getRuntime().exec(commandLine);
						// Both output streams of the child go to VMLauncher.drain; a child process
						// whose output pipes are never read can block once they fill.
						VMLauncher.drain(child.getInputStream());
						VMLauncher.drain(child.getErrorStream());
					}
					catch (IOException e1)
					{
						JOptionPane.showMessageDialog(
							frame,
							"Error executing " + jar,
							appName,
							JOptionPane.ERROR_MESSAGE
						);
					}
				}
			}
		});
		deviceMenu.add(startDevice);

		JMenuItem preKnown = new JMenuItem("Pre-known...", KeyEvent.VK_K);
		preKnown.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				deviceProperties.editPreKnown();
			}
		});
		deviceMenu.add(preKnown);

		peers.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				deviceProperties.editPeers();
			}
		});
		// Peers stays disabled until a device is selected.
		peers.setEnabled(false);
		deviceMenu.add(peers);
		menubar.add(deviceMenu);

		JMenu configMenu = new JMenu("Configure");
		configMenu.setMnemonic(KeyEvent.VK_C);

		final JMenuItem setConfig = new JMenuItem("Set Directory...", KeyEvent.VK_S);
		// The filter and the DIRECTORIES_ONLY mode together limit the chooser to directories.
		dirChooser.addChoosableFileFilter(new FileFilter() {
			public boolean accept(File f)
			{
				return f.isDirectory();
			}

			public String getDescription()
			{
				return "Directory";
			}
		});
		dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		setConfig.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				if (dirChooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
				{
					// The absolute path goes through setConfig, which checks that it exists before
					// using it.
					setConfig(dirChooser.getSelectedFile().getAbsolutePath());
				}
			}
		});
		configMenu.add(setConfig);

		configMenu.addSeparator();

		JMenuItem connect = new JMenuItem("Discovery Service...", KeyEvent.VK_D);
		connect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				hostDialog.setLocationRelativeTo(frame);
				hostDialog.show();
				// A null host name means the dialog gave no choice, and the current connection
				// stays.
				String addr = hostDialog.getHostName();
				if (addr != null)
				{
					log.info("connecting to DiscoveryService on " + addr +
								":" + hostDialog.getPort());
					DiscoveryServiceProxy proxy;
					try
					{
						// Connects with the host, port and RMI name from the dialog; on failure
						// the error is logged and the old proxy, views and title stay as they
						// were.
						proxy =
							DiscoveryServiceProxy.getProxyForService(
								DiscoveryServiceFactory.connect(
									addr,
									hostDialog.getPort(),
									hostDialog.getRMIName()
								)
							);
					}
					catch (RuntimeRemoteException e1)
					{
						log.error("Connecting to discovery service", e1);
						return;
					}
					// set up discovery service
					setDiscoveryService(proxy);
					// The views are given dsp after setDiscoveryService has replaced it, so they
					// share the Manager's new proxy.
					networkView.setDiscoveryService(dsp);
					treeView.setDiscoveryService(dsp);
					frame.setTitle(appName + " -- " + hostDialog.getHostName());
				}
			}
		});
		configMenu.add(connect);

		configMenu.addSeparator();

		final JCheckBoxMenuItem views = new JCheckBoxMenuItem("Views", true);
		views.setMnemonic(KeyEvent.VK_V);
		views.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK));
		views.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				if (views.isSelected())
				{
					// The content pane is the horizontal JSplitPane set below, so LEFT and RIGHT
					// put each panel back on its original side; pack then resizes the frame to the
					// new contents.
					frame.getContentPane().add(deviceViews, JSplitPane.LEFT);
				}
				else
				{
					frame.getContentPane().remove(deviceViews);
				}
				frame.pack();
			}
		});
		configMenu.add(views);

		final JCheckBoxMenuItem properties = new JCheckBoxMenuItem("Properties", true);
		properties.setMnemonic(KeyEvent.VK_P);
		properties.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, ActionEvent.CTRL_MASK));
		properties.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				if (properties.isSelected())
				{
					frame.getContentPane().add(deviceProperties, JSplitPane.RIGHT);
				}
				else
				{
					frame.getContentPane().remove(deviceProperties);
				}
				frame.pack();
			}
		});
		configMenu.add(properties);

		menubar.add(configMenu);

		JMenu helpMenu = new JMenu("Help");
		helpMenu.setMnemonic(KeyEvent.VK_H);

		JMenuItem about = new JMenuItem("About...", KeyEvent.VK_A);
		about.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				JPanel panel = new JPanel();
				panel.setBorder(BorderFactory.createRaisedBevelBorder());
				panel.setLayout(new BorderLayout());
				JPanel text = new JPanel();
				text.setLayout(new GridLayout(0, 1));
				text.add(new JLabel("version " + ProductInfo.getVersion(), JLabel.CENTER));
				text.add(new JLabel("Copyright (c)2001-2004", JLabel.CENTER));
				text.add(new JLabel("Example Vendor Inc.", JLabel.CENTER));
				text.add(new JLabel("All rights reserved.", JLabel.CENTER));
				// The logo fills the panel's centre area, and the text lines are stacked one per
				// row beneath it.
				panel.add(new JLabel(logo));
				panel.add(text, BorderLayout.SOUTH);
				JOptionPane.showMessageDialog(
					frame,
					panel,
					appName,
					JOptionPane.PLAIN_MESSAGE
				);
			}
		});
		helpMenu.add(about);
		menubar.add(helpMenu);
		frame.setJMenuBar(menubar);

		// set up content pane
		JSplitPane content =
			new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				deviceViews,
				deviceProperties
			);
		content.setDividerSize(3);
		// A resize weight of 0.3 gives the device views 30 percent of any extra width when the
		// frame grows and the properties panel the rest.
		content.setResizeWeight(0.3);
		frame.setContentPane(content);

		// The frame is packed and shown here, before any startup step, and the splash below is
		// centred on it.
		frame.pack();
        frame.setVisible(true);

		// ==================================
		// SPLASH SCREEN
		// ==================================

		final JDialog splash = new JDialog(frame, "Initialising...");
		Container splashPane = splash.getContentPane();
		splashPane.setLayout(new BorderLayout());
		splashPane.setBackground(Colours.splashBG);
		splashPane.add(new JLabel(logo));
		// The splash is packed while this long placeholder is in the field, so the preferred width
		// of the field and the dialog fit it and the shorter status messages set later.
		final JTextField message = new JTextField("A very very very long string indeed");
		message.setHorizontalAlignment(JTextField.CENTER);
		message.setBackground(Colours.statusBG);
		message.setForeground(Colours.statusText);
		message.setEditable(false);
		splashPane.add(message, BorderLayout.SOUTH);
		splash.pack();
		splash.setVisible(true);

		// start initialisation
		message.setText("Starting initialisation...");
		splash.setLocationRelativeTo(frame);
		splash.validate();

		// the quickstart flag skips the pauses between initialisation steps
		boolean quickstart = "true".equals(System.getProperty("impronto.manager.quickstart"));

		// verify license
		message.setText("Verifying License...");
		// A failed license check shows an error and ends the VM with status -1 before any registry
		// or service is started.
		if (!LVerifier.verifyLicense())
		{
			JOptionPane.showMessageDialog(frame,
				"License Verification failed!",
				"License Verification failure",
				JOptionPane.ERROR_MESSAGE
			);
			System.exit(-1);
		}

		// check version
		String vmVersion = 
			System.getProperty("java.vm.version").substring(0, 3).replaceFirst("[^0-9.].*", "");
		// Only the first three characters of java.vm.version are parsed, up to the first
		// character that is not a digit or dot. For example, "1.4.2_03" becomes "1.4", which
		// parses to 1.4.
		float version = Float.parseFloat(vmVersion);

		// Each half-second pause between startup steps is skipped when the
		// impronto.manager.quickstart property is exactly "true".
		if (!quickstart)
		{
			try { Thread.sleep(500); } catch (InterruptedException ex) {}
		}
		message.setText("Checking VM version...");
 		// Anything below 1.3 is rejected: "1.2" parses to 1.2 and exits with status -1, while
 		// "1.3" passes. The threshold is 1.299 because the float 1.3 widens to a double just under
 		// 1.3, and comparing it against 1.3 itself would fail.
 		if (version < 1.299)
		{
			JOptionPane.showMessageDialog(frame,
				"This Java VM is too old\nPlease download a newer one\n" +
					"from http://java.sun.com",
				"Incorrect Java VM version",
				JOptionPane.ERROR_MESSAGE
			);
			System.exit(-1);
		}
			
		// read configuration
		Configuration configuration = Configuration.getConfiguration();

		// start the registry
		int rmiPort = Integer.parseInt(
			configuration.getProperty("impronto.discovery.rmi.registry.port")
		);
		if (!quickstart)
		{
			try { Thread.sleep(500); } catch (InterruptedException ex) {}
		}
		message.setText("Starting RMI registry...");
		try
		{
			// A registry that cannot be created is logged and reported in a dialog, and startup
			// carries on to the discovery service steps.
			createRegistry(rmiPort);
		}
		catch (RuntimeRemoteException ex)
		{
			log.error("Starting RMI Registry", ex);
			JOptionPane.showMessageDialog(frame,
				"Failed to start the RMI Registry.\nIs it already running?",
				"Error",
				JOptionPane.ERROR_MESSAGE
			);
		}

		if (!quickstart)
		{
			try { Thread.sleep(500); } catch (InterruptedException ex) {}
		}
		message.setText("Starting discovery service...");
		try
		{
			// A local discovery service is created and started in this VM; if that fails, startup
			// still goes on to try connecting.
			DiscoveryServiceImpl ds = newDiscoveryService();
			ds.start();
		}
		catch (IOException ex)
		{
			log.error("Starting discovery service", ex);
			JOptionPane.showMessageDialog(frame,
				"Failed to start the Discovery Service",
				"Error",
				JOptionPane.ERROR_MESSAGE
			);
		}

		// connect to discovery service
		if (!quickstart)
		{
			try { Thread.sleep(500); } catch (InterruptedException ex) {}
		}
		message.setText("Connecting to discovery service...");
		try
		{
			// Unlike the earlier steps, a failed connection here ends the VM, because the views
			// and menus below are given dsp.
			setDiscoveryService(DiscoveryServiceProxy.getProxyForService(DiscoveryServiceFactory.connect()));
		}
		catch (RuntimeRemoteException ex)
		{
			log.error("Connecting to discovery service", ex);
			JOptionPane.showMessageDialog(frame,
				"Failed to connect to Discovery Service",
				"Error",
				JOptionPane.ERROR_MESSAGE
			);
			System.exit(-1);
		}

		networkView.setDiscoveryService(dsp);
		treeView.setDiscoveryService(dsp);

		// create dialogs
        hostDialog = new HostDialog(
							frame,
							"RMI Registry",
							configuration.getProperty("impronto.discovery.rmi.registry.host"),
							Integer.parseInt(configuration.getProperty("impronto.discovery.rmi.registry.port")),
							configuration.getProperty("impronto.discovery.rmi.name")
		);
		// runDialog and hostDialog are assigned only here, after the connection; the Run Program
		// and Discovery Service actions read them.
		runDialog = new RunDialog(frame, "Run Program");
		// The default event list is every class reported by these five event groups, in this
		// order, and the Event Filter dialog starts from it.
		events.addAll(L2CAPEvent.getClasses());
		events.addAll(RFCommEvent.getClasses());
		events.addAll(SDPEvent.getClasses());
		events.addAll(BasebandEvent.getClasses());
		events.addAll(BCCEvent.getClasses());
		eventDialog = new EventDialog(frame, events);

		// give them time to recognise the splash screen!		
		if (!quickstart)
		{
			try { Thread.sleep(500); } catch (InterruptedException ex) {}
		}

		message.setText("Initialisation complete");
		if (!quickstart)
		{
			try { Thread.sleep(500); } catch (InterruptedException ex) {}
		}
		// The splash is disposed after the last message, and the constructor returns with the
		// frame left open.
		splash.dispose();
	}

	/**
	 * Applies a configuration directory: when the path exists it becomes the
	 * impronto.discovery.configdir system property, the chooser's starting folder and the
	 * directory device properties use; otherwise an error box names the path and nothing changes.
	 */
	private void setConfig(String dir)
	{
		File confDir = new File(dir);
		if (confDir.exists())
		{
			System.setProperty(configProperty, dir);
			dirChooser.setCurrentDirectory(confDir);
			deviceProperties.setConfig(confDir);
		}
		else
		{
			JOptionPane.showMessageDialog(frame,
				dir + " does not exist!",
				appName,
				JOptionPane.ERROR_MESSAGE
			);
		}
	}

	/**
	 * Refreshes both device views by calling run on the network view and then on the tree view.
	 */
	public void actionPerformed(ActionEvent e)
	{
		networkView.run();
		treeView.run();
	}

	/**
	 * Only device registration and unregistration events are handled, and others are ignored;
	 * after each such event Shutdown All is enabled exactly when the service lists at least one
	 * device.
	 */
	public void onEvent(AbstractEvent event)
	{
		if (event instanceof DeviceRegisteredEvent ||
			event instanceof DeviceUnregisteredEvent)
		{
			stopAllDevices.setEnabled(dsp.getDevices().size() > 0);

			// open a log window for a newly registered device if requested
			if (event instanceof DeviceRegisteredEvent &&
				logNext.getState())
			{
				// For a registration, the first call parameter is the device's stack and the
				// second its name; the log window is opened on the Swing event thread with the
				// current filter and buffer size.
				final Object[] params = event.getCallParameters();
				final RemoteVStack stack = (RemoteVStack)params[0];
				final String name = (String)params[1];
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						new GraphicalLoggingPanel(name, stack, events, bufSize);
					}
				});
			}
		}
	}

	/**
	 * Leaves the service followed so far, then registers once with ds, which the Manager follows
	 * from now on.
	 */
	private void setDiscoveryService(DiscoveryServiceProxy ds)
	{
		if (dsp != null)
			dsp.unregisterEventListener(this);
		dsp = ds;
		dsp.registerEventListener(this);
	}

	/**
	 * A non-null current name counts as a running device: Shutdown, Start logging and Peers turn
	 * on and Close Tab turns off, and the reverse happens when the selection clears. Save follows
	 * deviceProperties.canSave in both cases.
	 */
	public void onSelectionChange(String prev, String curr)
	{
		selectedDevice = curr;
		boolean isRunning = selectedDevice != null;
		stopDevice.setEnabled(isRunning);
		showLog.setEnabled(isRunning);
		peers.setEnabled(isRunning);
		closeTab.setEnabled(!isRunning);
		saveConfig.setEnabled(deviceProperties.canSave());
	}

    /**
     * A single argument is taken as the configuration directory; any other number of arguments is
     * ignored.
     */
    public static void main(String[] args)
    {
		Manager manager = new Manager();

		if (args.length == 1)
		{
			manager.setConfig(args[0]);
		}

		// override with any System property if this is defined
		String conf = System.getProperty(configProperty);
		// setConfig writes a valid directory into this same property, so a valid argument replaces
		// any value set at launch and is simply applied a second time here; the launch value is
		// used only when there is no argument or the argument's path does not exist.
		if (conf != null)
		{
			manager.setConfig(conf);
		}
    }

	/**
	 * Each creation below is split in two: a method that declares RemoteException, and a wrapper
	 * that rethrows it as the unchecked RuntimeRemoteException, which callers can catch.
	 */
	private SecurityDialog createSecurityDialog(JFrame frame) throws RemoteException
	{
		return new SecurityDialog(frame);
	}

	private Registry createRegistryChecked(int port) throws RemoteException
	{
		// Creates and exports a registry in this VM on the given port; LocateRegistry throws
		// RemoteException when it cannot, for example when the port is already taken.
		return LocateRegistry.createRegistry(port);	
	}

	private DiscoveryServiceImpl createDiscoveryServiceChecked() throws IOException
	{
		return new DiscoveryServiceImpl();	
	}

	private SecurityDialog newSecurityDialog(JFrame frame)
		throws RuntimeRemoteException
	{
		try
		{
			return createSecurityDialog(frame);
		}
		catch (RemoteException ex)
		{
			throw new RuntimeRemoteException(ex);
		}
	}

	private Registry createRegistry(int port)
		throws RuntimeRemoteException
	{
		try
		{
			return createRegistryChecked(port);
		}
		catch (RemoteException ex)
		{
			throw new RuntimeRemoteException(ex);
		}
	}

	/**
	 * RemoteException is a subclass of IOException, so only that case is wrapped; any other
	 * IOException from the service's constructor passes through unchanged to the caller's
	 * IOException handler.
	 */
	private DiscoveryServiceImpl newDiscoveryService()
		throws IOException, RuntimeRemoteException
	{
		try
		{
			return createDiscoveryServiceChecked();
		}
		catch (RemoteException ex)
		{
			throw new RuntimeRemoteException(ex);
		}
	}
}
