/*
 * Shows a modal dialog in which the user picks a Bluetooth service and gets back its connection
 * URL. The constructor builds the tree, the security options and the buttons, sets a wait cursor
 * and starts run() on a new thread. run() collects the devices found by an inquiry into the
 * devices table, with one ServiceClient per device. It then starts every client, joins them all
 * and restores the cursor; each client fills its own tree node with service records. OK reads the
 * selected record together with the security and isMaster fields, which the option listeners set;
 * done() then cancels the clients and the inquiry and disposes the dialog.
 */
package com.soltaren.impronto.util.swing;

import com.soltaren.impronto.util.DiscoveryAdapter;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This dialog allows a user to select a service on a Bluetooth device.
 *
 */
public class ServiceBrowser extends JDialog implements Runnable {

	/**
	 * Creates the service browser.
	 *
	 * @param	frame		The parent frame.
	 * @param	title		The dialog title.
	 * @param	protocols	The protocols of the services to search for.
	 */
	public ServiceBrowser(JFrame frame, String title, UUID[] protocols)
	  throws BluetoothStateException {
		// The dialog is modal, so a caller that shows it waits until done() disposes it and can
		// then read getURL().
		super(frame, title, true);
		this.frame = frame;
		this.title = title;

		this.protocols = protocols;
		Container c = getContentPane();

		Box b = new Box(BoxLayout.Y_AXIS);

		JScrollPane sp = new JScrollPane(tree);
		sp.setPreferredSize(new Dimension(225,200));
		b.add(sp,BorderLayout.CENTER);

		Box secbox = new Box(BoxLayout.Y_AXIS);
		ButtonGroup bg;
		JCheckBox cb;
		JRadioButton jb;

		bg = new ButtonGroup();
		jb = new JRadioButton("No Authentication/No Encryption", true);
		jb.setMnemonic('N');
		jb.addActionListener(new ActionListener() {
		 public void actionPerformed(ActionEvent ae) {
			// The values 0, 1 and 2 are passed unchanged to getConnectionURL as its security
			// level.
			security = 0;
		 }
		});
		bg.add(jb);
		secbox.add(jb);

		jb = new JRadioButton("Authentication/No Encryption", false);
		jb.setMnemonic('A');
		jb.addActionListener(new ActionListener() {
		 public void actionPerformed(ActionEvent ae) {
			security = 1;
		 }
		});
		bg.add(jb);
		secbox.add(jb);

		jb = new JRadioButton("Authentication/Encryption", false);
		jb.setMnemonic('E');
		jb.addActionListener(new ActionListener() {
		 public void actionPerformed(ActionEvent ae) {
			security = 2;
		 }
		});
		bg.add(jb);
		secbox.add(jb);

		cb = new JCheckBox("Master", false);
		cb.setMnemonic('M');
		// A final copy lets the anonymous listener read the box's current state.
		final JCheckBox master = cb;
		cb.addActionListener(new ActionListener() {
		 public void actionPerformed(ActionEvent ae) {
			isMaster = master.isSelected();
		 }
		});
		secbox.add(cb);
		b.add(secbox);

		c.add(b, BorderLayout.CENTER);

		JPanel p = new JPanel();
		p.setLayout(new FlowLayout());
		final JButton ok = new JButton("OK");
		ok.setMnemonic('O');
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ServiceRecord record = tree.getRecord();
				// With no record selected, an error is shown and the dialog stays open.
				if (record == null)
					JOptionPane.showMessageDialog(ServiceBrowser.this.frame,
					  "Please select a service",
					  ServiceBrowser.this.title,
					  JOptionPane.ERROR_MESSAGE);
				else {
					// The URL uses the security and master choices in force when OK is pressed.
					url = record.getConnectionURL(security, isMaster);
					done();
				}
			}
		});
		p.add(ok);

		final JButton cancel = new JButton("Cancel");
		cancel.setMnemonic('C');
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				done();
			}
		});
		p.add(cancel);
		c.add(p,BorderLayout.SOUTH);

		c.validate();
		c.setVisible(true);
		pack();

		// The original cursor is saved so that run() and done() can restore it.
		cursor = c.getCursor();
		c.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		Font font = tree.getFont();
		// The fonts must exist before the thread starts, because each ServiceClient constructor
		// applies busyFont to its node.
		busyFont = new Font(font.getFontName(), Font.BOLD, font.getSize());
		trustedFont = new Font(font.getFontName(), Font.ITALIC, font.getSize());

		(new Thread(this)).start();
	}

	// Service client class
	static class ServiceClient extends Thread {

		// The Bluetooth device
		private RemoteDevice device;

		// The SDPTree node
		private DefaultMutableTreeNode node;

		// The search adapter
		private DiscoveryAdapter.ServiceSearchAdapter searchAdapter;

		// Completed flag
		private boolean completed;

		// The browser
		private final ServiceBrowser browser;

		// The attributes
		private int attrs[] = {0x0100};

		/**
		 * The constructor.
		 *
		 * @param	browser	The owning browser
		 * @param	device	The remote device
		 */
		ServiceClient(ServiceBrowser browser, RemoteDevice device) {
			this.browser = browser;
			completed = false;
			this.device = device;
			// The node is first labelled with the device address, and the busy font marks its
			// search as in progress.
			node = browser.tree.add(device.getBluetoothAddress());
			browser.tree.setFont(node, browser.busyFont);
		}

		/**
		 * Runs the client
		 */
		public void run() {
			try {
				browser.tree.setName(node, device.getFriendlyName(false));
			}
			catch (IOException e) {
				// The node keeps the device address as its name.
			}

			synchronized (this) {
				// If done() ran during the name lookup, no service search is started.
				if (completed) return;
			}

			try {
				searchAdapter = browser.adapter.searchServices(
				  attrs, browser.protocols, device);
			}
			catch (BluetoothStateException e) {
                e.printStackTrace();
				browser.tree.setFont(node, null); // non-busy
				return;
			}
			// setCompleted() may have run while searchAdapter was still null and so could not
			// cancel it; this recheck under the same lock passes the cancellation on.
			synchronized (this) {
				if (completed) searchAdapter.setCompleted();
			}

			// last holds how many records are already in the tree, so each pass adds only newer
			// entries; for example, 2 records then 5 adds indices 0–1 and then 2–4.
			int last = 0;
			do {
				ServiceRecord[] records = searchAdapter.getRecords(true);
				for (int i=last; i<records.length; i++) {
					browser.tree.add(node, records[i]);
				}
				last = records.length;
			} while (searchAdapter.isSearching());
			// Trusted devices end in italics; null drops the busy font.
			browser.tree.setFont(node, device.isTrustedDevice() ? // non-busy
			  browser.trustedFont : null);
		}

		/**
		 * Sets completed
		 */
		public synchronized void setCompleted() {
			// This is synchronized with run()'s checks, so a cancellation is either seen before
			// the search starts or forwarded to the adapter.
			completed = true;
			if (searchAdapter != null) searchAdapter.setCompleted();
		}
	}

	/**
	 * Runs the browser.
	 */
	public void run() {
		try {
			adapter.startInquiry(DiscoveryAgent.GIAC);
		}
		catch (BluetoothStateException e) {
			getContentPane().setCursor(cursor);
			JOptionPane.showMessageDialog(frame,
			  "Unable to start the device search: " + e.getMessage(),
			  title,
			  JOptionPane.ERROR_MESSAGE);
			return;
		}
		while (adapter.isInquiring()) {
			Vector devs = adapter.waitDevices();
			synchronized (devs) {
				Enumeration e = devs.elements();
				while (e.hasMoreElements()) {
					RemoteDevice d = (RemoteDevice) e.nextElement();
					// Checking the table first means a device reported in several batches gets
					// only one client.
					if (devices.get(d) == null) {
						ServiceClient c = new ServiceClient(this, d);
						devices.put(d, c);
					}
				}
			}
		}

		// Start the search
		Enumeration e = devices.elements();
		// Clients start only after the inquiry ends, so service searches never overlap it.
		while (e.hasMoreElements()) {
			ServiceClient c = (ServiceClient) e.nextElement();
			c.start();
		}

		// Wait for the completion
		e = devices.elements();
		while (e.hasMoreElements()) {
			ServiceClient c = (ServiceClient) e.nextElement();
			try {
				// An interrupted join is ignored and the next client is awaited.
				c.join();
			}
			catch (InterruptedException ie) {
			}
		}
		// The cursor returns only once every client thread has finished.
		getContentPane().setCursor(cursor);
	}

	/**
	 * Gets the URL of the selected service.
	 *
	 * @return	The URL or null
	 */
	public String getURL() {
		// Stays null unless OK was pressed with a record selected.
		return url;
	}

	/**
	 * Aborts all of the client threads.
	 */
	private void done() {
		Enumeration e = devices.elements();
		while (e.hasMoreElements()) {
			ServiceClient c = (ServiceClient) e.nextElement();
			// Each client stops before or during its search; records already added stay in the
			// tree.
			c.setCompleted();
		}
		adapter.cancelInquiry();
		getContentPane().setCursor(cursor);
		dispose();
	}

	// The Bluetooth adapter
	private DiscoveryAdapter adapter = new DiscoveryAdapter();

	// The tree
	private SDPTree tree = new SDPTree();

	// The URL
	private String url = null;

	// The protocols
	private UUID protocols[];

	// Security
	private int security = 0;

	// Master
	private boolean isMaster = false;

	// The cursor for the frame
	private Cursor cursor;

	// The parent frame
	private JFrame frame;

	// The title
	private String title;

	// The devices
	private Hashtable devices = new Hashtable();

	// The font for busy nodes
	private Font busyFont;

	// The font for trusted nodes
	private Font trustedFont;
}
