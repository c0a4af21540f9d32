/*
 * Holds the process-wide local Bluetooth device singleton and the stack-independent logic around
 * it. Radio operations are left to abstract stack methods and component getters that a subclass
 * supplies through DeviceFactory. Creation and shutdown are serialized on a shared lock, and a
 * failed creation is remembered. Service records flow through updateRecord or removeRecord to the
 * L2CAP or RFCOMM connection manager, after which the device's advertised service classes are
 * recomputed from the open notifiers. getRecord and getRemoteDevice unwrap ProtocolLayer wrappers
 * down to an L2CAP, RFCOMM or ImprontoConnection object, with protected hooks for other classes.
 */
package com.soltaren.impronto;

import com.soltaren.impronto.baseband.LinkManager;
import com.soltaren.impronto.bcc.BTSecurityManager;
import com.soltaren.impronto.bcc.ServiceManager;
import com.soltaren.impronto.discovery.ImprontoDiscoveryAgent;
import com.soltaren.impronto.discovery.ImprontoServiceRecord;
import com.soltaren.impronto.discovery.LocalServiceRecord;
import com.soltaren.impronto.discovery.RemoteServiceRecord;
import com.soltaren.impronto.discovery.ServiceDatabase;
import com.soltaren.impronto.impl.DeviceFactory;
import com.soltaren.impronto.l2cap.ImprontoL2CAPConnectionNotifier;
import com.soltaren.impronto.l2cap.L2CAPConnectionManager;
import com.soltaren.impronto.rfcomm.ImprontoRFCommConnectionNotifier;
import com.soltaren.impronto.rfcomm.RFCommConnectionManager;
import com.soltaren.io.protocol.ProtocolLayer;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.ServiceRegistrationException;
import javax.microedition.io.Connection;

public abstract class ImprontoLocalDevice {

	protected ImprontoLocalDevice() {
		// Bluetooth URLs reach their plug-ins through Connector.open from now on
		com.ibm.oti.connection.PluginConnector.register();
	}

	/**
	 * Set once DeviceFactory fails. From then on every getImprontoLocalDevice(boolean) call
	 * rethrows this same exception, even after shutdown.
	 */
	private static BluetoothStateException deviceInitException = null;
	private static ImprontoLocalDevice device;

	/**
	 * Returns the current instance without creating one, so it is null before initialization and
	 * after shutdown.
	 */
	public static ImprontoLocalDevice getImprontoLocalDevice() {
		return device;
	}

	public static ImprontoLocalDevice getImprontoLocalDevice(boolean init)
			throws BluetoothStateException {

		if (deviceInitException != null)
			throw deviceInitException;

		synchronized (lock) {
			// With init false this only reports the existing instance. The lock keeps two callers
			// from both creating one.
			if (device == null && init) {
				try {
					device = DeviceFactory.getLocalDevice();
				} catch (BluetoothStateException ex) {
					deviceInitException = ex;
					throw ex;
				}
			}
			return device;
		}
	}

	public final static boolean shutdown(boolean force) {
		synchronized (lock) {
			if (device == null)
				return false;

			boolean done = device.stackShutdown(force);
			device = null;
			return done;
		}
	}

	/**
	 * Without force, any open L2CAP or RFCOMM connection vetoes the shutdown and nothing is
	 * stopped. Otherwise both connection managers stop before the link manager beneath them.
	 */
	protected boolean stackShutdown(boolean force) {

		L2CAPConnectionManager lcm = getL2CAPConnectionManager();
		RFCommConnectionManager rcm = getRFCommConnectionManager();

		if (!force && (lcm.getOpenConnections().size() != 0
							|| rcm.getOpenConnections().size() != 0)) {
			return false;
		}

		lcm.shutdown();
		rcm.shutdown();
		getLinkManager().shutdown();

		return true;
	}

	/**
	 * Silently ignored when no device exists, and the stack's int result is discarded.
	 */
	public final static void setFriendlyName(String name) {
		if (device != null)
			device.stackSetFriendlyName(name);
	}

	protected abstract int stackSetFriendlyName(String name);

	/**
	 * Precondition: the device singleton must already exist.
	 */
	public final static void checkIsConnectable() throws BluetoothStateException {
		if (!device.stackIsConnectable())
			throw new BluetoothStateException("the device is not connectable");
	}

	protected abstract boolean stackIsConnectable();

	public abstract ImprontoDiscoveryAgent getDiscoveryAgent();

	public abstract String getFriendlyName();

	public abstract DeviceClass getDeviceClass();

	private static Object lock = new Object();

	/**
	 * Restores a saved discoverable mode on its own thread after sleeping delay milliseconds. Any
	 * failure, including interruption, is dropped.
	 */
	private class DiscoveryModeTimer implements Runnable {
		private int mode;
		private long delay;
		DiscoveryModeTimer(int prev_mode, long delay) {
			this.mode = prev_mode;
			this.delay = delay;
		}

		public void run() {
			try {
				Thread.sleep(delay);
				setDiscoverable(mode);
			} catch (Exception ex) {
			}
		}
	}


	/**
	 * Requesting the current mode returns true without touching the stack. Otherwise the mode must
	 * be NOT_DISCOVERABLE or a valid access code.
	 */
	public boolean setDiscoverable(int mode) throws BluetoothStateException {

		int curr_mode = getDiscoverable();

		if(mode == curr_mode) return true;

		if (mode != DiscoveryAgent.NOT_DISCOVERABLE
				&& !ImprontoDiscoveryAgent.isValidAccessCode(mode)) {
			throw new IllegalArgumentException("access code");
		}

		boolean ret = stackSetDiscoverable(mode);

		// limited discovery reverts to the previous mode after a minute
		if(ret && mode == DiscoveryAgent.LIAC){
			// The timer passes the old mode back through setDiscoverable, so if that mode was
			// already restored in the meantime, the call returns true at once.
			new Thread(new DiscoveryModeTimer(curr_mode, 60000)).start();
		}	

		return ret;
	}

	protected abstract boolean stackSetDiscoverable(int mode);

	public abstract int getDiscoverable();

	public abstract String getBluetoothAddress();

	public abstract int getDefaultServiceClasses();

	/**
	 * Maps a JSR-82 property key to the matching device getter, converting numbers and booleans to
	 * strings. An unknown or null key, or a BluetoothStateException from
	 * LocalDevice.getLocalDevice, yields null.
	 */
	public static String getProperty(String key) {

		if (key == null)
			return null;

		try {
			LocalDevice.getLocalDevice();
		} catch (BluetoothStateException ex) {
			return null;
		}

		if (key.equals("bluetooth.api.version")) {
			return device.getBluetoothAPIVersion();
		} else if (key.equals("bluetooth.master.switch")) {
			return "" + device.getBluetoothMasterSwitch();
		} else if (key.equals("bluetooth.sd.attr.retrievable.max")) {
			return "" + device.getBluetoothSDAttrRetrievableMax();
		} else if (key.equals("bluetooth.connected.devices.max")) {
			return "" + device.getBluetoothConnectedDevicesMax();
		} else if (key.equals("bluetooth.l2cap.receiveMTU.max")) {
			return "" + device.getBluetoothL2CAPReceiveMTUMax();
		} else if (key.equals("bluetooth.sd.trans.max")) {
			return "" + device.getBluetoothSDTransMax();
		} else if (key.equals("bluetooth.connected.inquiry.scan")) {
			return "" + device.getBluetoothConnectedInquiryScan();
		} else if (key.equals("bluetooth.connected.page.scan")) {
			return "" + device.getBluetoothConnectedPageScan();
		} else if (key.equals("bluetooth.connected.inquiry")) {
			return "" + device.getBluetoothConnectedInquiry();
		} else if (key.equals("bluetooth.connected.page")) {
			return "" + device.getBluetoothConnectedPage();
		}

		return null;
	}

	public abstract ServiceManager getServiceManager();

	public abstract LinkManager getLinkManager();

	public abstract BTSecurityManager getBTSecurityManager();

	public abstract L2CAPConnectionManager getL2CAPConnectionManager();

	public abstract RFCommConnectionManager getRFCommConnectionManager();

	public abstract ServiceDatabase getServiceDatabase();

	public ServiceRecord getRecord(Connection notifier) {

		if (notifier == null)
			throw new NullPointerException();

		// Peels ProtocolLayer wrappers recursively until it reaches an L2CAP or RFCOMM notifier,
		// whose manager owns the record. A layer whose lower layer is unavailable is reported as
		// closed.
		if (notifier instanceof ImprontoL2CAPConnectionNotifier) {
			return getL2CAPConnectionManager().getRecord(
						(ImprontoL2CAPConnectionNotifier) notifier);
		} else if (notifier instanceof ImprontoRFCommConnectionNotifier) {
			return getRFCommConnectionManager().getRecord(
						(ImprontoRFCommConnectionNotifier) notifier);
		} else if (notifier instanceof ProtocolLayer) {
			try {
				return getRecord(((ProtocolLayer) notifier).getLowerLayer());
			} catch (IOException ex) {
				throw new IllegalArgumentException("notifier is closed");
			}
		} else {
			return getRecordByNotifier(notifier);
		}

	}

	/**
	 * Fallback for other notifier types. Subclasses may override it, and this version always
	 * throws.
	 */
	protected ServiceRecord getRecordByNotifier(Connection notifier) {
		throw new IllegalArgumentException("invalid notifier class: " +
				notifier.getClass().getName());
	}

	public void updateRecord(ServiceRecord record)
			throws ServiceRegistrationException {

		if (record == null)
			throw new NullPointerException();

		// Only local records can be updated, and the cast below assumes every non-remote record is
		// a LocalServiceRecord.
		if (record instanceof RemoteServiceRecord)
			throw new IllegalArgumentException(
				"service record is from remote service database");

		LocalServiceRecord irecord = (LocalServiceRecord) record;

		// Unmodified records skip the push. The flag is cleared only after the manager update
		// succeeds, because an exception leaves it set.
		if (irecord.getIsModified()) {
			switch (irecord.getServerProtocol()) {
				case ImprontoServiceRecord.SERVER_PROTOCOL_L2CAP:
					L2CAPConnectionManager lm = getL2CAPConnectionManager();
					lm.updateRecord(irecord);
					break;
				case ImprontoServiceRecord.SERVER_PROTOCOL_SPP:
					RFCommConnectionManager rm = getRFCommConnectionManager();
					rm.updateRecord(irecord);
					break;
				// An OBEX record is routed to whichever manager holds a notifier for it, with
				// RFCOMM checked first.
				case ImprontoServiceRecord.SERVER_PROTOCOL_GOEP:
					rm = getRFCommConnectionManager();
					lm = getL2CAPConnectionManager();
					if (rm.getNotifier(irecord) != null) {
						rm.updateRecord(irecord);
					} else if (L2CAPConnectionManager.getNotifier(irecord) != null) {
						lm.updateRecord(irecord);
					} else {
						throw new IllegalArgumentException(
							"unknown OBEX server protocol");
					}
					break;
				default:
					throw new IllegalArgumentException(
						"unknown service record server protocol");
			}
			irecord.setIsModified(false);
		}

		// Service classes are recomputed even when the record was unmodified.
		updateDeviceServiceClasses();
	}

	public void removeRecord(LocalServiceRecord handle)
			throws ServiceRegistrationException {

		getServiceDatabase().removeRecord(handle);
		updateDeviceServiceClasses();
	}

	/**
	 * Combines the default service classes with those of every advertised open notifier by bitwise
	 * OR. For example, a default of 0x100000 plus an advertised record with 0x080000 gives
	 * 0x180000. Unadvertised notifiers are skipped.
	 */
	private synchronized void updateDeviceServiceClasses()
			throws ServiceRegistrationException {

		Vector rfcomm = RFCommConnectionManager.getOpenNotifiers();
		Vector l2cap = L2CAPConnectionManager.getOpenNotifiers();

		int currentDSC = this.getDeviceClass().getServiceClasses();
		int newDSC = this.getDefaultServiceClasses();

		// Each vector is locked while it is enumerated.
		synchronized (rfcomm) {
			for (Enumeration e = rfcomm.elements(); e.hasMoreElements();) {
				ImprontoRFCommConnectionNotifier n =
						(ImprontoRFCommConnectionNotifier) e.nextElement();

				if (!n.isAdvertised())
					continue;

				newDSC |= n.getServiceRecord().getDeviceServiceClasses();
			}
		}

		synchronized (l2cap) {
			for (Enumeration e = l2cap.elements(); e.hasMoreElements();) {
				ImprontoL2CAPConnectionNotifier n =
					(ImprontoL2CAPConnectionNotifier) e.nextElement();

				if (!n.isAdvertised())
					continue;

				newDSC |= n.getServiceRecord().getDeviceServiceClasses();
			}
		}

		// The device class is written only when the combined value differs from the current one.
		if (currentDSC != newDSC)
			setDeviceServiceClasses(newDSC);
	}

	protected abstract void setDeviceServiceClasses(int service_class)
							throws ServiceRegistrationException;

	public RemoteDevice getRemoteDevice(Connection conn) throws IOException {

		if (conn == null)
			throw new NullPointerException();

		// A closed ImprontoConnection fails here before any link access. ProtocolLayer wrappers
		// are unwrapped recursively to their lower layer.
		if (conn instanceof ImprontoConnection) {
			ImprontoConnection iconn = (ImprontoConnection)conn;
			if (iconn.isClosed()) {
				throw new IOException("connection closed");
			}
			
			return iconn.getRemoteDevice();
		} else if (conn instanceof ProtocolLayer) {
			ProtocolLayer layer = (ProtocolLayer) conn;
			return getRemoteDevice(layer.getLowerLayer());
		} else {
			return getRemoteDeviceByConnection(conn);
		}
	}

	/**
	 * Fallback for other connection types. Subclasses may override it, and this version always
	 * throws.
	 */
	protected RemoteDevice getRemoteDeviceByConnection(Connection conn)	throws IOException {
			throw new IllegalArgumentException("invalid connection class: " +
					conn.getClass().getName());
	}

	public abstract String getBluetoothAPIVersion();

	public abstract boolean getBluetoothMasterSwitch();

	public abstract int getBluetoothSDAttrRetrievableMax();

	public abstract int getBluetoothConnectedDevicesMax();

	public abstract int getBluetoothL2CAPReceiveMTUMax();

	public abstract int getBluetoothSDTransMax();

	public abstract boolean getBluetoothConnectedInquiryScan();

	public abstract boolean getBluetoothConnectedPageScan();

	public abstract boolean getBluetoothConnectedInquiry();

	public abstract boolean getBluetoothConnectedPage();

}
