/*
 * Simulates the local Bluetooth device of one process as a singleton: createLocalVStack fetches
 * boot parameters over RMI from a discovery service, builds and exports the stack, registers it
 * with that service, and adds a shutdown hook that later unregisters it. The instance keeps name,
 * address, class bits and the discoverable and connectable modes, and creates its link, security
 * and device managers lazily from those values on first request. The L2CAP and RFCOMM connection
 * managers and the event manager are static, so every instance and the shutdown hook use the same
 * objects. Remote callers read state snapshots, connections, peers and service records through it,
 * and its RMI calls go through wrappers that rethrow RemoteException as the unchecked
 * RuntimeRemoteException.
 */
package com.soltaren.impronto.simulator.vstack;

import com.soltaren.impronto.ImprontoLocalDevice;
import com.soltaren.impronto.baseband.LinkManager;
import com.soltaren.impronto.bcc.BTSecurityManager;
import com.soltaren.impronto.bcc.ServiceManager;
import com.soltaren.impronto.configuration.Configuration;
import com.soltaren.impronto.discovery.ImprontoDiscoveryAgent;
import com.soltaren.impronto.discovery.ServiceDatabase;
import com.soltaren.impronto.l2cap.L2CAPConnectionManager;
import com.soltaren.impronto.rfcomm.RFCommConnectionManager;
import com.soltaren.impronto.simulator.daemon.DiscoveryService;
import com.soltaren.impronto.simulator.daemon.DiscoveryServiceFactory;
import com.soltaren.impronto.simulator.event.EventManagerImpl;
import com.soltaren.impronto.simulator.event.RemoteEventListener;
import com.soltaren.impronto.simulator.event.hci.DeviceRegisteredEvent;
import com.soltaren.impronto.simulator.event.rfcomm.ListenEvent;
import com.soltaren.impronto.simulator.event.sdp.DeviceServiceClassChangeEvent;
import com.soltaren.impronto.simulator.event.sdp.ServiceOfferedEvent;
import com.soltaren.impronto.simulator.vstack.baseband.RemoteLinkManager;
import com.soltaren.impronto.simulator.vstack.baseband.VStackLinkManager;
import com.soltaren.impronto.simulator.vstack.bcc.VStackDeviceManager;
import com.soltaren.impronto.simulator.vstack.bcc.VStackSecurityControlEntity;
import com.soltaren.impronto.simulator.vstack.bcc.VStackSecurityManager;
import com.soltaren.impronto.simulator.vstack.bcc.VStackServiceManager;
import com.soltaren.impronto.simulator.vstack.discovery.VStackDiscoveryAgent;
import com.soltaren.impronto.simulator.vstack.discovery.VStackLocalServiceRecord;
import com.soltaren.impronto.simulator.vstack.discovery.VStackRemoteDevice;
import com.soltaren.impronto.simulator.vstack.discovery.VStackServiceDatabase;
import com.soltaren.impronto.simulator.vstack.l2cap.RemoteL2CAPConnectionManager;
import com.soltaren.impronto.simulator.vstack.l2cap.VStackL2CAPConnectionManager;
import com.soltaren.impronto.simulator.vstack.rfcomm.RemoteRFCommConnectionManager;
import com.soltaren.impronto.simulator.vstack.rfcomm.VStackRFCommConnectionManager;
import com.soltaren.util.rmi.RuntimeRemoteException;

import java.io.File;
import java.io.IOException;
import java.rmi.Remote;
import java.rmi.server.RemoteStub;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;

import org.apache.log4j.Logger;

public class LocalVStack extends ImprontoLocalDevice implements RemoteVStack {

	String bluetoothAddress;
	String friendlyName;
	String configDir;
	boolean connectable;
	int discoverable;
	int serviceClasses;
	int defaultServiceClasses; // keeps the initial service classes so they can be restored
	int majorDeviceClass;
	int minorDeviceClass;
	int securityMode;
	/**
	 * Passed unchanged to both the security manager and the device manager when each is first
	 * created.
	 */
	List preknown;
	ImprontoDiscoveryAgent discoveryAgent = null;
	VStackSecurityManager securityManager = null;
	VStackLinkManager linkManager = null;
	/**
	 * Static so that ShutdownHook can shut these managers down without holding an instance, and so
	 * the getters below always return the same objects.
	 */
	static VStackL2CAPConnectionManager lcm = new VStackL2CAPConnectionManager();
	static VStackRFCommConnectionManager rcm = new VStackRFCommConnectionManager();
	VStackServiceDatabase sd = new VStackServiceDatabase();
	VStackDeviceManager deviceManager = null;
	
	
	/**
	 * Exports the object before returning, so an RMI export failure surfaces here as
	 * RuntimeRemoteException and no instance is produced.
	 */
	public LocalVStack(String friendlyName, 
						String bluetoothAddress, 
						String configDir, 
						int serviceClasses,
						int majorDeviceClass,
						int minorDeviceClass,
					    boolean connectable,
						int securityMode,
						int discoverable,
						List preknown) {
		this.friendlyName = friendlyName;
		this.bluetoothAddress = bluetoothAddress;
		this.configDir = configDir;
		this.serviceClasses = serviceClasses;
		// Copies the starting value so the original service classes stay available after
		// setDeviceServiceClasses changes serviceClasses.
		this.defaultServiceClasses = serviceClasses;
		this.majorDeviceClass = majorDeviceClass;
		this.minorDeviceClass = minorDeviceClass;
		this.connectable = connectable;
		this.securityMode = securityMode;
		this.discoverable = discoverable;
		this.preknown = preknown;
		exportObject(this); // sets the stub for this

		// force the creation of eventtype objects
		new ListenEvent(null, null);
		new com.soltaren.impronto.simulator.event.l2cap.ListenEvent(null, null);
		new ServiceOfferedEvent(null);
		new DeviceRegisteredEvent(null);
		
	}
	/**
	 * @return Returns the defaultServiceClasses.
	 */
	public int getDefaultServiceClasses() {
		return defaultServiceClasses;
	}
	/**
	 * @param defaultServiceClasses
	 *            The defaultServiceClasses to set.
	 */
	public void setDefaultServiceClasses(int defaultServiceClasses) {
		this.defaultServiceClasses = defaultServiceClasses;
	}

	/**
	 * System.exit runs the JVM shutdown hooks, including the ShutdownHook registered in
	 * createLocalVStack, so unregistering happens on this path as well.
	 */
	public void shutdown() {
		ImprontoLocalDevice.shutdown(true);
		System.exit(0);
	}
	/**
	 * Merges the lists both connection maps hold under the peer key, L2CAP entries first; a peer
	 * absent from both maps yields an empty list, and each map value is cast to List.
	 */
	public List getConnections(String peer) {
		List connections = new ArrayList();
		List l2cap = (List)l2capConnections(lcm).get(peer);
		if (l2cap != null) {
			connections.addAll(l2cap);
		}
		List rfcomm = (List) rfcommConnections(rcm).get(peer);
		if (rfcomm != null) {
			connections.addAll(rfcomm);
		}
		return connections;
	}
	/**
	 * Returns the keys of the current L2CAP and RFCOMM connection maps.
	 */
	public List getConnectedDeviceNames() {
		// Keys are appended from both maps into a list, so a peer with both L2CAP and RFCOMM
		// connections appears twice.
		List names = new ArrayList();
		Map l2cap = l2capConnectionMap(lcm);
		if (l2cap != null) {
			names.addAll(l2cap.keySet());
		}
		Map rfcomm = rfcommConnectionMap(rcm);
		if (rfcomm != null) {
			names.addAll(rfcomm.keySet());
		}
		return names;
	}

	public synchronized ImprontoDiscoveryAgent getDiscoveryAgent() {
		if (discoveryAgent == null) {
			discoveryAgent = VStackDiscoveryAgent.newInstance();
		}
		return discoveryAgent;
	}

	public String getConfigDir() {
		return this.configDir;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	/**
	 * Only replaces the stored name and always reports 0; a link or security manager already built
	 * keeps the name it was given.
	 */
	protected int stackSetFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
		return 0;
	}

	public void setBluetoothAddress(String bluetoothAddress) {
		this.bluetoothAddress = bluetoothAddress;
	}

	/**
	 * Stores the mode code as given, with no range check, and always reports success.
	 */
	protected boolean stackSetDiscoverable(int code) {
		this.discoverable = code;
		return true;
	}

	public boolean setConnectable(boolean mode) {
		connectable = mode;
		return true;		
	}
	public boolean isConnectable() {
		return connectable;
	}
	protected boolean stackIsConnectable() {
		return isConnectable();
	}
	public int getDiscoverable() {
		return discoverable;
	}

	public String getBluetoothAddress() {
		// Calling toString on the String returns the same value, but a null address throws
		// NullPointerException here.
		return bluetoothAddress.toString();
	}
	
	/**
	 * Built on the first call using the friendly name and security mode current at that moment;
	 * synchronized so concurrent first calls still create only one manager.
	 */
	public synchronized LinkManager getLinkManager() {
		if (linkManager == null) {
			linkManager = new VStackLinkManager(friendlyName, securityMode);
		}
		return linkManager;
	}
	public BTSecurityManager getBTSecurityManager() {
		return getVStackSecurityManager();
	}
	public ServiceManager getServiceManager() {
		return VStackServiceManager.getInstance();
	}
	/**
	 * Until this runs, getStackState reports the constructor's securityMode field; once it exists,
	 * that mode is read back from this manager instead.
	 */
	public synchronized VStackSecurityManager getVStackSecurityManager() {
		if (securityManager == null) {
			securityManager = new VStackSecurityManager(friendlyName, bluetoothAddress, securityMode, configDir, preknown);
		}
		return securityManager;
	}
	public synchronized VStackDeviceManager getVStackDeviceManager() {
		if (deviceManager == null) {
			// The device file name joins configDir, the platform separator, the address and
			// ".devices", for example conf/001122334455.devices for configDir conf.
			deviceManager = new VStackDeviceManager(configDir+File.separator+bluetoothAddress+".devices", preknown);
		}
		return deviceManager;
	}

	public L2CAPConnectionManager getL2CAPConnectionManager() {
		return lcm; // not changeable
	}
	public RFCommConnectionManager getRFCommConnectionManager() {
		return rcm; // not changeable
	}
	public ServiceDatabase getServiceDatabase() {
		return sd; // not changeable
	}
	public RemoteL2CAPConnectionManager getRemoteL2CAPConnectionManager() {
		// The cast relies on the shared manager also implementing the remote interface; otherwise
		// it throws ClassCastException.
		return (RemoteL2CAPConnectionManager)getL2CAPConnectionManager();
	}
	public RemoteRFCommConnectionManager getRemoteRFCommConnectionManager() {
		return (RemoteRFCommConnectionManager)getRFCommConnectionManager();
	}
	public RemoteLinkManager getRemoteLinkManager() {
		return (RemoteLinkManager)getLinkManager();
	}

	private static LocalVStack instance = null;

	/**
	 * Builds the stack on first use; if creation throws, instance stays null and the next call
	 * tries again.
	 */
	public static synchronized LocalVStack getLocalVStack() {
		if (instance == null) {
			instance = createLocalVStack();
		}
		return instance;
	}

	private static DiscoveryService ds = null;
	/**
	 * Order matters: the discovery service must be reached before the boot parameters are fetched,
	 * the stack must be exported (in its constructor) before it can be registered, and the hook is
	 * added only after registration succeeds, so unregistering is attempted only for a registered
	 * device.
	 */
	private static LocalVStack createLocalVStack() {
		DiscoveryService ds = getDiscoveryService();
		Configuration c = Configuration.getConfiguration();
		// The configured friendly name is the key the discovery service uses to pick this device's
		// boot parameters; it may be null if the property is not set.
		String fn = c.getProperty("impronto.localdevice.friendlyname");
		VStackBootParameters vbp = getVStackBootParameters(ds, fn);
		LocalVStack stack = new LocalVStack(
				vbp.getFriendlyName(),
				vbp.getBluetoothAddress(),
				vbp.getConfigDir(),
				vbp.getMajorServiceClass(),
				vbp.getMajorDeviceClass(),
				vbp.getMinorDeviceClass(),
				vbp.getIsConnectable(),
				vbp.getSecurityMode(),
				vbp.getDiscoveryMode(),
				vbp.getPreKnown());
		//register
		try {
			// On a registration failure the stack is force-unexported so no exported but
			// unregistered object stays reachable, and the original exception is rethrown to the
			// caller.
			registerDevice(ds, stack);
		} catch (RuntimeRemoteException e) {
			try {
				UnicastRemoteObject.unexportObject(stack, true);
			} catch (java.rmi.NoSuchObjectException ignored) {
			}
			throw e;
		}
		//register shutdown hook
		ShutdownHook hook = new ShutdownHook(stack, ds); 
		// Registered once per created stack, and getLocalVStack creates at most one stack per
		// successful call sequence.
		Runtime.getRuntime().addShutdownHook(hook);
		return stack;
	}

	/**
	 * Connects once and caches the result in the static field; if connect throws, the field stays
	 * null and a later call retries.
	 */
	public static synchronized DiscoveryService getDiscoveryService() {
		if (ds == null) {
			ds = DiscoveryServiceFactory.connect(); 
		}
		return ds;
	}
	/**
	 * Updates the security manager first and then the link manager, creating each if needed; an
	 * IOException from the first step leaves the link manager unchanged.
	 */
	public void setSecurityMode(int securityMode) throws IOException {
		getVStackSecurityManager().setSecurityMode(securityMode);
		((VStackLinkManager)getLinkManager()).setSecurityMode(securityMode);
	}
	public int getSecurityMode() {
		return getVStackSecurityManager().getSecurityMode();
	}
	public void setSecurityInput(SecurityInput securityInput) throws IOException {
		LocalDevice.getLocalDevice();		
		VStackSecurityControlEntity securityControlEntity =
		getVStackSecurityManager().getSecurityControlEntity();
		securityControlEntity.setSecurityInput(securityInput);
	
	}

	public SecurityInput getSecurityInput() {
		VStackSecurityControlEntity securityControlEntity =
		getVStackSecurityManager().getSecurityControlEntity();
		return securityControlEntity.getSecurityInput();
	}
	/**
	 * Sets the major service classes provided by this device and notifies
	 * listeners when the value changes.
	 *  
	 * @param serviceClasses major service classes that are provided by this device.
	 */
	public void setDeviceServiceClasses(int serviceClasses) {
		// An equal value is ignored, so listeners see an event only on a real change; the event
		// carries a one-element array holding the new value.
		if (this.serviceClasses != serviceClasses) {
			this.serviceClasses = serviceClasses;
			getEventManager().notify(new DeviceServiceClassChangeEvent(new Object[] { new Integer(serviceClasses)}));
		}
	}

	public void setMajorDeviceClass(int majorDeviceClass) {
		this.majorDeviceClass = majorDeviceClass;
	}
	public void setMinorDeviceClass(int minorDeviceClass) {
		this.minorDeviceClass = minorDeviceClass;
	}
	/**
	 * The three values are combined with bitwise OR, so they must not share bits; for example
	 * 0x100000 | 0x0200 | 0x04 gives 0x100204.
	 */
	public DeviceClass getDeviceClass() {
		return new DeviceClass(
				this.serviceClasses |
				this.majorDeviceClass |
				this.minorDeviceClass
		);
	}

	/**
	 * Static and created at class load, so listeners registered through any instance share one
	 * event manager.
	 */
	private static EventManagerImpl em = new EventManagerImpl();

	// delegates to the event manager
	public void registerEventListener(RemoteEventListener listener, List events) {
		getEventManager().registerEventListener(listener, events);
	}
	public void registerEventListener(RemoteEventListener listener) {
		getEventManager().registerEventListener(listener);
	}
	public void unregisterEventListener(RemoteEventListener listener) {
		getEventManager().unregisterEventListener(listener);
	}

	public VStackLocalServiceRecord[] getServiceRecords() {
		return ((VStackServiceDatabase)getServiceDatabase()).getAllRecords();
	}
	public static EventManagerImpl getEventManager() {
		return em;
	}
	public String getBluetoothAPIVersion() {
		return "1.0a";
	}
	public boolean getBluetoothMasterSwitch() {
		return false;
	}
	public int getBluetoothSDAttrRetrievableMax() {
		return 64;
	}
	public int getBluetoothConnectedDevicesMax() {
		return 64;
	}
	public int getBluetoothL2CAPReceiveMTUMax() {
		return 65535;
	}
	public int getBluetoothSDTransMax() {
	   return 12;
	}
	public boolean getBluetoothConnectedInquiryScan() {
		return true;
	}
	public boolean getBluetoothConnectedPageScan() {
		return true;
	}
	public boolean getBluetoothConnectedInquiry() {
		return true;
	}
	public boolean getBluetoothConnectedPage() {
		return true;
	}

	/**
	 * Hands this stack to the command, which may change any of its state; exceptions from the
	 * command reach the caller unchanged.
	 */
	public void execute(StackCommand command) throws Exception {
		command.execute(this);
	}

	public VStackVO getStackState() {
		// Reads the field directly rather than calling getVStackSecurityManager, so asking for a
		// snapshot never creates the security manager.
		int mode = securityManager == null ? securityMode : securityManager.getSecurityMode();
		return new VStackVO(
				friendlyName,
				bluetoothAddress,
				connectable,
				discoverable,
				majorDeviceClass,
				minorDeviceClass,
				serviceClasses,
				mode);
	}

	/**
	 * Each pre-known device becomes one VStackPreKnown; if its name cannot be read, the label
	 * stays unset but the entry is still added, and a null array gives an empty list.
	 */
	public List getPreKnownDevices() {
		List preKnown = new ArrayList();
		RemoteDevice[] pk = null;
		pk = getVStackDeviceManager().getPreknownDevices();
		if (pk != null) {
			for (int i = 0; i < pk.length; i++) {
				RemoteDevice device = pk[i];
				VStackPreKnown pre = new VStackPreKnown();
				pre.setBluetoothAddress(device.getBluetoothAddress());
				try {
					pre.setLabel(device.getFriendlyName(false));
				} catch (IOException e) {
					log.debug("getPeerDevices() IOException " + e.getMessage());
				} catch (RuntimeRemoteException e) {
					log.debug("getPeerDevices() IOException " + e.detail.getMessage());
				}
				preKnown.add(pre);
			}
			return preKnown;
		} else {
			return preKnown;
		}
	}

	/**
	 * Each peer gets its trust flag and address; a failed name lookup is logged at debug level and
	 * the peer is kept without a friendly name.
	 */
	public List getPeerDevices() {
		List peers = new ArrayList();
		String myAddress = getBluetoothAddress();
		for (Enumeration e = getVStackDeviceManager().getPeerDevices(); e.hasMoreElements();) {
			VStackRemoteDevice device = (VStackRemoteDevice)e.nextElement();
			String address = device.getBluetoothAddress();
			// skip this device itself
			if (!address.equals(myAddress)){
				// Comparing against this stack's own address keeps the local device out of its own
				// peer list.
				VStackPeer peer = new VStackPeer();
				peer.setIsTrusted(new Boolean(device.isTrustedDevice()));
				peer.setBluetoothAddress(address);
				try {
					peer.setFriendlyName(device.getFriendlyName(false));
				} catch (IOException e1) {
					log.debug("getPeerDevices() IOException " + e1.getMessage());
				} catch (RuntimeRemoteException e1) {
					log.debug("getPeerDevices() IOException " + e1.detail.getMessage());
				}
				peers.add(peer);
			}
		}
		return peers;
	}

	/**
	 * Returns the handles of the local service records that match the given UUIDs; those handles
	 * are what requestServiceRecordAttributeValues expects.
	 */
	public long[] requestServiceSearch(UUID [] uuids) {
		return ((VStackServiceDatabase)this.getServiceDatabase()).getMatchingRecords(uuids);
	}

	public DataElement[] requestServiceRecordAttributeValues(long serviceRecordHandle, int [] attrSet) {
		return ((VStackServiceDatabase)this.getServiceDatabase()).getAttributeValues(serviceRecordHandle, attrSet);
	}


	private RemoteStub doExportObject(Remote obj) throws java.rmi.RemoteException {
		return UnicastRemoteObject.exportObject(obj);
	}

	/**
	 * The L2CAP and RFCOMM pairs of invoke methods make the same getConnections call and differ
	 * only in name; each declares RemoteException for the wrapper that calls it to convert.
	 */
	private Map invokeL2CAPConnections (VStackL2CAPConnectionManager receiver) throws java.rmi.RemoteException {
		return receiver.getConnections();
	}

	private Map invokeRFCommConnections ( VStackRFCommConnectionManager receiver ) throws java.rmi.RemoteException {
		return receiver.getConnections();
	}

	private Map invokeL2CAPConnectionMap ( VStackL2CAPConnectionManager receiver ) throws java.rmi.RemoteException {
		return receiver.getConnections();
	}

	private Map invokeRFCommConnectionMap ( VStackRFCommConnectionManager receiver ) throws java.rmi.RemoteException {
		return receiver.getConnections();
	}

	private static VStackBootParameters doGetVStackBootParameters(DiscoveryService target, String parameter) throws java.rmi.RemoteException {
		return target.getVStackBootParameters(parameter);
	}

	private static void doRegisterDevice(DiscoveryService target, RemoteVStack parameter) throws java.rmi.RemoteException {
		target.registerDevice(parameter);
	}

	// the wrappers below turn RemoteException into RuntimeRemoteException
	private RemoteStub exportObject(Remote obj) throws com.soltaren.util.rmi.RuntimeRemoteException {
		try {
			return doExportObject(obj);
						
		} catch (java.rmi.RemoteException ex) {
			throw new com.soltaren.util.rmi.RuntimeRemoteException(ex);
		}
	}

	private Map l2capConnections (VStackL2CAPConnectionManager receiver) throws com.soltaren.util.rmi.RuntimeRemoteException {
		try {
			return invokeL2CAPConnections(receiver);
						
		} catch (java.rmi.RemoteException ex) {
			throw new com.soltaren.util.rmi.RuntimeRemoteException(ex);
		}
	}

	private Map rfcommConnections ( VStackRFCommConnectionManager receiver ) throws com.soltaren.util.rmi.RuntimeRemoteException {
		try {
			return invokeRFCommConnections(receiver);
						
		} catch (java.rmi.RemoteException ex) {
			throw new com.soltaren.util.rmi.RuntimeRemoteException(ex);
		}
	}

	private Map l2capConnectionMap ( VStackL2CAPConnectionManager receiver ) throws com.soltaren.util.rmi.RuntimeRemoteException {
		try {
			return invokeL2CAPConnectionMap(receiver);
						
		} catch (java.rmi.RemoteException ex) {
			throw new com.soltaren.util.rmi.RuntimeRemoteException(ex);
		}
	}

	private Map rfcommConnectionMap ( VStackRFCommConnectionManager receiver ) throws com.soltaren.util.rmi.RuntimeRemoteException {
		try {
			return invokeRFCommConnectionMap(receiver);
						
		} catch (java.rmi.RemoteException ex) {
			throw new com.soltaren.util.rmi.RuntimeRemoteException(ex);
		}
	}

	private static VStackBootParameters getVStackBootParameters(DiscoveryService target, String parameter) throws com.soltaren.util.rmi.RuntimeRemoteException {
		try {
			return doGetVStackBootParameters(target, parameter);
						
		} catch (java.rmi.RemoteException ex) {
			throw new com.soltaren.util.rmi.RuntimeRemoteException(ex);
		}
	}

	private static void registerDevice(DiscoveryService target, RemoteVStack parameter) throws com.soltaren.util.rmi.RuntimeRemoteException {
		try {
			doRegisterDevice(target, parameter);
						
		} catch (java.rmi.RemoteException ex) {
			throw new com.soltaren.util.rmi.RuntimeRemoteException(ex);
		}
	}


	private static Logger log = Logger.getLogger(LocalVStack.class.getName());

	/**
	 * Runs when the JVM shuts down: closes RFCOMM then L2CAP, unregisters the stack from the
	 * discovery service, and closes the device manager only if it was ever created.
	 */
	static class ShutdownHook extends Thread {
		final LocalVStack stack; 
		final DiscoveryService discoveryService;
			 
		/**
		 * A RuntimeRemoteException from any step is printed and ends the hook, so the steps after
		 * it, such as closing the device manager, are skipped.
		 */
		public void run() {
			try {
				rcm.shutdown();
				lcm.shutdown();
				unregisterDevice(discoveryService, stack);
				if (instance.deviceManager != null) {
					instance.deviceManager.close();
				}
			} catch (RuntimeRemoteException e) {
				// print error message
				e.printStackTrace();
				return;
			}
		}
		ShutdownHook(LocalVStack stack, DiscoveryService discoveryService) {
			this.stack = stack;
			this.discoveryService = discoveryService;
		}

		private void doUnregisterDevice(DiscoveryService target, RemoteVStack parameter) throws java.rmi.RemoteException {
			target.unregisterDevice(parameter);
		}

		private void unregisterDevice(DiscoveryService target, RemoteVStack parameter) throws com.soltaren.util.rmi.RuntimeRemoteException {
			try {
				doUnregisterDevice(target, parameter);
							
			} catch (java.rmi.RemoteException ex) {
				throw new com.soltaren.util.rmi.RuntimeRemoteException(ex);
			}
		}

	}

}
