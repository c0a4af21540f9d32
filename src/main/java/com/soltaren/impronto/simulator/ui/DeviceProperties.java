/*
 * Tabbed editor for simulated device configurations, one tab per device, with Save, Apply,
 * Pre-known and Peers buttons below. Passive tabs hold beans created empty or read from XML, while
 * active tabs wrap stacks reported by the discovery service and are reconciled by run. Tab
 * selection sets the button state and the selection name shared through DeviceView.
 * onSelectionChange turns that shared name back into a tab selection.
 */
package com.soltaren.impronto.simulator.ui;

import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.impronto.simulator.vstack.VStackBean;
import com.soltaren.util.reflect.BeanReader;
import com.soltaren.util.reflect.BeanWriter;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class DeviceProperties extends DeviceView implements ChangeListener {
	/**
	 * The tab listener is attached before newDevice, so the first tab's selection already passes
	 * through stateChanged, and the pane starts with one empty passive tab.
	 */
	public DeviceProperties(JFrame frame, ActionListener viewer) {
		Box all = new Box(BoxLayout.Y_AXIS);
		this.frame = frame;
		this.viewer = viewer;
		all.add(tabs);
		JPanel buttons = new JPanel();
		buttons.setLayout(new FlowLayout());
		saveButton.addActionListener(new SaveListener());
		saveButton.setMnemonic(KeyEvent.VK_S);
		buttons.add(saveButton);
		applyButton.addActionListener(new ApplyListener(viewer));
		applyButton.setMnemonic(KeyEvent.VK_A);
		buttons.add(applyButton);
		preKnownButton.addActionListener(new PreKnownListener());
		preKnownButton.setMnemonic(KeyEvent.VK_K);
		buttons.add(preKnownButton);
		peerButton.addActionListener(new PeerListener());
		peerButton.setMnemonic(KeyEvent.VK_P);
		buttons.add(peerButton);
		all.add(buttons);
		tabs.addChangeListener(this);
		newDevice();
		add(all);
		fileChooser.addChoosableFileFilter(new ExtensionFilter());
	}

	class SaveListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			save();
		}
	}

	class ApplyListener implements ActionListener {
		ApplyListener(ActionListener viewer) {
			this.viewer = viewer;
		}

		final ActionListener viewer;

		/**
		 * stateChanged enables Apply only on active tabs, so the cast holds. Apply is turned off
		 * once the edits are pushed to the device, and then the viewer receives the same event.
		 */
		public void actionPerformed(ActionEvent e) {
			ActiveDevice device = (ActiveDevice) getCurrentDevice();
			device.update();
			applyButton.setEnabled(false);
			viewer.actionPerformed(e);
		}
	}

	class PreKnownListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			editPreKnown();
		}
	}

	class PeerListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			editPeers();
		}
	}

	static class ExtensionFilter extends FileFilter {
		public boolean accept(File f) {
			String n = f.getName();
			return f.isDirectory() || n.endsWith(".xml") || n.endsWith(".XML");
		}

		public String getDescription() {
			return "XML Files";
		}
	}

	/**
	 * An active tab publishes its friendly name as the shared selection and enables Peers, with
	 * Apply following its modified flag. A passive tab, or no tab, clears the selection. Save
	 * needs a modified tab.
	 */
	public void stateChanged(ChangeEvent e) {
		Device device = getCurrentDevice();
		if (device instanceof ActiveDevice) {
			VStackBean bean = (VStackBean) device.getEditor().getBean();
			setSelected(bean.getFriendlyName());
			applyButton.setEnabled(device.getIsModified());
			peerButton.setEnabled(true);
		} else {
			setSelected(null);
			applyButton.setEnabled(false);
			peerButton.setEnabled(false);
		}
		saveButton.setEnabled(device != null && device.getIsModified());
	}

	public boolean canSave() {
		Device device = getCurrentDevice();
		return device != null && device.getIsModified();
	}

	public void editPreKnown() {
		Device d = getCurrentDevice();
		if (d == null) {
			System.out.println(
					"DeviceProperties -111 Couldn't get device");
			return;
		}
		VStackBean bean = (VStackBean) d.getEditor().getBean();
		PreKnownDialog pre = new PreKnownDialog(frame,
				"Devices pre-known by " + bean.getFriendlyName(),
				bean.getPreKnown(), d instanceof PassiveDevice);
		pre.setLocationRelativeTo(frame);
		pre.show();
		// A change made in the dialog marks the device modified and enables Save, but an existing
		// modified flag is never cleared here.
		if (!d.getIsModified() && pre.getIsModified()) {
			d.setIsModified(true);
			saveButton.setEnabled(true);
		}
	}

	public void editPeers() {
		// Peers is enabled only on active tabs, so this cast holds when reached from the button.
		// The remote stack is then looked up by the bean's friendly name.
		ActiveDevice d = (ActiveDevice) getCurrentDevice();
		VStackBean bean = (VStackBean) d.getEditor().getBean();
		String name = bean.getFriendlyName();
		RemoteVStack stack = (RemoteVStack) ActiveDevice.getDeviceNames().get(name);
		PeerDialog peer = new PeerDialog(frame, "Peers of " + name, stack, getDiscoveryService());
		peer.setLocationRelativeTo(frame);
		peer.show();
	}

	private void addBean(VStackBean bean) {
		applyButton.setEnabled(false);
		peerButton.setEnabled(false);
		saveButton.setEnabled(false);
		PassiveDevice device = new PassiveDevice(this, bean, tabs);
		tabs.addTab(bean.getFriendlyName(), device);
		// Selecting the new tab lets stateChanged recompute the buttons cleared above.
		tabs.setSelectedIndex(tabs.indexOfComponent(device));
	}

	public void newDevice() {
		addBean(new VStackBean());
	}

	public void open() {
		// Both the reader and the writer are pointed at the chosen file. Read failures are only
		// logged and add no tab.
		if (fileChooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
			file = fileChooser.getSelectedFile();
			reader.setConfigFile(file);
			writer.setConfigFile(file);
			try {
				addBean((VStackBean) reader.readBeans());
			} catch (FileNotFoundException e) {
				log.error("readDevices: ", e);
			} catch (IOException e) {
				log.error("readDevices: ", e);
			} catch (SAXException e) {
				log.error("readDevices: ", e);
			}
		}
	}

	private Device getCurrentDevice() {
		return (Device) tabs.getSelectedComponent();
	}

	/**
	 * A missing or empty friendly name or address shows an error and leaves saved false. Otherwise
	 * a bean named "Phone" is written to Phone.xml in the chooser's current directory, retargeting
	 * the writer. saved becomes true only if writeBeans returns normally.
	 */
	void save(VStackBean bean) {
		saved = false;
		String name = bean.getFriendlyName();
		if (name == null || "".equals(name)) {
			JOptionPane.showMessageDialog(frame, "Please enter a Friendly Name", "Bluetooth Simulation Console",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		String address = bean.getBluetoothAddress();
		if (address == null || "".equals(address)) {
			JOptionPane.showMessageDialog(frame, "Please enter a Bluetooth Address", "Bluetooth Simulation Console",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		File file = new File(fileChooser.getCurrentDirectory(), name + ".xml");
		writer.setConfigFile(file);
		try {
			writer.writeBeans(bean);
			saved = true;
		} catch (IOException e) {
			log.error("writeDevices: ", e);
		}
	}

	public void save() {
		Device device = getCurrentDevice();
		save((VStackBean) device.getEditor().getBean());
		// The flag is cleared only once save(bean) has written a file.
		if (!saved)
			return;
		device.setIsModified(false);
		saveButton.setEnabled(false);
	}

	/**
	 * Offers to save only when modified. The tab is removed unless a requested save fails.
	 */
	private void close(Device device) {
		VStackBean bean = (VStackBean) device.getEditor().getBean();
		// Declining the prompt still removes the tab and drops the edits.
		if (device.getIsModified() && JOptionPane.showConfirmDialog(frame,
				"Save changes to " + bean.getFriendlyName(), null, JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
			save(bean);
			if (!saved)
				return;
			device.setIsModified(false);
		}
		tabs.remove(device);
	}

	/**
	 * Only passive tabs close here. When the last tab goes, an empty one replaces it.
	 */
	public void close() {
		Device device = getCurrentDevice();
		if (device instanceof PassiveDevice) {
			close(device);
			if (tabs.getTabCount() == 0)
				newDevice();
		}
	}

	public void closeAll() {
		int index = tabs.getTabCount();
		// Walking from the last index down keeps removals from shifting tabs not yet visited. A
		// passive tab whose requested save fails stays open.
		while (index-- > 0) {
			Device device = (Device) tabs.getComponentAt(index);
			if (device instanceof ActiveDevice) {
				((ActiveDevice) device).close();
				tabs.remove(index);
			} else {
				close(device);
			}
		}
	}

	public void setConfig(File dir) {
		fileChooser.setCurrentDirectory(dir);
	}

	// Brings the tabs in line with the devices currently known to the discovery service.
	public synchronized void run() {
		Map current = getDevices();
		// A copy is iterated, so the loop does not depend on whether removeByName changes the
		// shared name map.
		Map prev = new HashMap(ActiveDevice.getDeviceNames());
		{
			Iterator nameIterator = prev.keySet().iterator();
			while (nameIterator.hasNext()) {
				String name = (String) nameIterator.next();
				if (!current.containsKey(name)) {
					ActiveDevice device = ActiveDevice.removeByName(name);
					device.close();
					tabs.remove(device);
				}
			}
		}
		// Passive tabs are indexed by friendly name, so an arriving device can replace a passive
		// tab with the same name.
		Map passive = new HashMap();
		{
			int index = tabs.getTabCount();
			while (index-- > 0) {
				Device device = (Device) tabs.getComponentAt(index);
				if (device instanceof PassiveDevice) {
					VStackBean bean = (VStackBean) device.getEditor().getBean();
					passive.put(bean.getFriendlyName(), device);
				}
			}
		}
		prev = new HashMap(ActiveDevice.getDeviceNames());
		{
			// Example: with active A and B and reported B and C, the first pass removed A's tab.
			// Here C gets a new active tab, and any passive tab named C is closed, prompting a
			// save if it is modified.
			Iterator entryIterator = current.entrySet().iterator();
			while (entryIterator.hasNext()) {
				Map.Entry e = (Map.Entry) entryIterator.next();
				String name = (String) e.getKey();
				if (!prev.containsKey(name)) {
					ActiveDevice device = new ActiveDevice(this, (RemoteVStack) e.getValue());
					tabs.addTab(name, device);
					if (passive.containsKey(name)) {
						close((Device) passive.get(name));
					}
				}
			}
		}
		if (tabs.getTabCount() == 0)
			newDevice();
	}

	/**
	 * A null selection leaves the current tab as it is.
	 */
	public void onSelectionChange(String previous, String current) {
		if (current != null) {
			ActiveDevice device = ActiveDevice.getByName(current);
			tabs.setSelectedIndex(tabs.indexOfComponent(device));
		}
	}

	private JTabbedPane tabs = new JTabbedPane();
	private File file;
	private JFileChooser fileChooser = new JFileChooser();
	private JFrame frame;
	private BeanReader reader = VStackBean.getReader();
	private BeanWriter writer = VStackBean.getWriter();
	private JButton saveButton = new JButton("Save Changes");
	private JButton applyButton = new JButton("Apply Changes");
	private JButton preKnownButton = new JButton("Pre-known...");
	private JButton peerButton = new JButton("Peers...");
	private ActionListener viewer;
	/**
	 * Outcome of the last save(VStackBean), read by its callers straight after the call.
	 */
	private boolean saved;

	/**
	 * Logger named after this class.
	 */
	static Logger log = Logger.getLogger(DeviceProperties.class.getName());
}
