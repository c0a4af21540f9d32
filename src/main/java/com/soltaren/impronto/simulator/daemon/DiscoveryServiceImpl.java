package com.soltaren.impronto.simulator.daemon;

import com.soltaren.impronto.configuration.Configuration;
import com.soltaren.impronto.discovery.ImprontoDiscoveryAgent;
import com.soltaren.impronto.simulator.event.EventManagerImpl;
import com.soltaren.impronto.simulator.event.RemoteEventListener;
import com.soltaren.impronto.simulator.event.hci.DeviceRegisteredEvent;
import com.soltaren.impronto.simulator.event.hci.DeviceUnregisteredEvent;
import com.soltaren.impronto.simulator.j2me.marshaller.simple.ThrowableMarshaller;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.impronto.simulator.vstack.ShutdownCommand;
import com.soltaren.impronto.simulator.vstack.VStackBean;
import com.soltaren.impronto.simulator.vstack.VStackBootParameters;
import com.soltaren.impronto.simulator.vstack.VStackVO;
import com.soltaren.impronto.util.BluetoothConstants;
import com.soltaren.kxmlrpc.BinaryRpcServer;
import com.soltaren.kxmlrpc.ConnectionListener;
import com.soltaren.kxmlrpc.HTTPRpcServer;
import com.soltaren.kxmlrpc.ReflectiveInvocationHandler;
import com.soltaren.kxmlrpc.RpcServer;
import com.soltaren.kxmlrpc.XmlRpc;
import com.soltaren.util.StringUtil;
import com.soltaren.util.VMLauncher;
import com.soltaren.util.reflect.BeanReader;
import com.soltaren.util.rmi.RuntimeRemoteException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.DiscoveryAgent;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * This class is responsible for housekeeping the Impronto simulation.
 * It tracks registered devices, and allocates new ones.  It provides a
 * discoverable service to remote devices (devices on other machines)
 * using Java RMI.  It also initialises the XML-RPC server.
 */	
public class DiscoveryServiceImpl extends UnicastRemoteObject 
	implements DiscoveryService, BluetoothConstants, ConnectionListener {

	/**
	 * this maps Strings (bluetooth addresses) to RemoteVStacks.
	 */
	Hashtable devices = new Hashtable();
	
	/**
	 * this counter is used to allocate friendly names when there are none specified
	 */
	long friendlyNameCounter = 1;
	
	/**
	 * this counter is used to allocate Bluetooth addresses when there are none specified
	 */
	long bluetoothAddressCounter = 0x80375A0000L;
	
	RpcServer rpcServer;
	
	DiscoveryServiceHandler handler = new DiscoveryServiceHandler();
	
	static Configuration c = Configuration.getConfiguration();
	
	/**
	 * used to associate a socket connection with a RemoteVStack.  This is 
	 * used as an expando-property when a remote Impronto device registers.
	 * Sockets wait here, oldest first, until a device registers or they close.
	 */
	Vector opening = new Vector();
	
	/**
	 * maps sockets to remote stacks, so we can release the stack when we get 
	 * a socket close event
	 */
	Hashtable connections = new Hashtable();

	/*
	 * security enforcement modes
	 */
	public static final int NEVER_ENFORCE_SECURITY = 1;
	
	public static final int SERVICES_ENFORCE_SECURITY = 2;
	
	public static final int ALWAYS_ENFORCE_SECURITY = 3;	
	
	EventManagerImpl em = new EventManagerImpl();
	
	class StackShutdown implements Runnable {
		final RemoteVStack stack;
		
		public void run() {
			try {
				try {
					stack.execute(new ShutdownCommand());
				} catch (RemoteException ex) {
					throw new RuntimeRemoteException(ex);
				}
			} catch (Exception e) {
				log.warn ("caught exception " + e.toString());
				e.printStackTrace();
			}
		}
		
		StackShutdown(RemoteVStack stack) {
			this.stack = stack;
		}
	}
	
	/**
	 * An I/O failure in the RPC server ends the whole JVM.
	 */
	class RpcRunner implements Runnable {
		public void run() {
			try {
				rpcServer.run();
			} catch (java.io.IOException ex) {
				ex.printStackTrace (System.err);
				System.exit(1);
			}
		}
	}


	static Logger log = Logger.getLogger (DiscoveryServiceImpl.class.getName());
	

	public void onConnectionOpen (Socket connection) {
		// registerDevice pairs the oldest waiting socket with the next device that registers.
		opening.add (connection);
	}
	
	/**
	 * The stack is shut down on its own thread, so this callback does not wait for the remote
	 * ShutdownCommand. Failures there are only logged.
	 */
	public void onConnectionClose (Socket connection) {
		synchronized (connections) {
			opening.remove (connection);
		}
		RemoteVStack stack = (RemoteVStack)connections.remove (connection);
		if (stack != null) {
			VStackVO state = null;
			try {
				state = stack.getStackState();	// read before releasing...
			} catch (RemoteException ex) {
				log.warn ("stack unreachable on close: " + ex.toString());
				synchronized (devices) {
					devices.values().remove (stack);
				}
			}
			log.debug ("Shutting down " + (state != null ? state.getFriendlyName() : connection.toString()));
			new Thread (new StackShutdown (stack)).start();
		} else {
			log.warn ("couldn't find stack for " + connection);
		}
	}

	public DiscoveryServiceImpl() throws RemoteException, java.io.IOException {
		
		// The port property must be set and numeric. The mere presence of usehttp, whatever its
		// value, selects HTTP.
		int port = Integer.parseInt (c.getProperty ("impronto.discovery.xmlrpc.port"));
		if (c.getProperty ("impronto.discovery.xmlrpc.usehttp") == null) {
			rpcServer = new BinaryRpcServer (port, true);
			log.debug ("Started binary XML-RPC server (port " + port + ")");
		} else {
			rpcServer = new HTTPRpcServer (port, true, true);
			log.debug ("Started http XML-RPC server (port " + port + ")");
		}
		rpcServer.setConnectionListener (this);
		rpcServer.registerInvocationHandler ("DiscoveryService", new ReflectiveInvocationHandler (handler));

		// The marshaller is registered before the server thread starts, so throwables can be
		// returned from the first call.
		XmlRpc.registerMarshaller (new ThrowableMarshaller());

		new Thread (new RpcRunner()).start();
	}
	
	/**
	 * Reads the state of a stack, turning a RemoteException into a RuntimeRemoteException.
	 */
	static VStackVO stateOf (RemoteVStack stack) {
		try {
			return stack.getStackState();
		} catch (RemoteException ex) {
			throw new RuntimeRemoteException(ex);
		}
	}
	
	/**
	 * Reads the state of the device that the iterator over devices just returned. A device that
	 * cannot be reached is removed through the iterator, and null is returned.
	 */
	private VStackVO stateOrRemove (Iterator it, RemoteVStack device) {
		try {
			return stateOf (device);
		} catch (RuntimeRemoteException ex) {
			it.remove();
			return null;
		}
	}
	
	/**
	 * Registers a remote device with the discovery service.  Devices register on startup
	 * using this method, and are registered under their Bluetooth address.
	 * @param device the RemoteVStack object representing the device this is running on
	 */
	public void registerDevice (RemoteVStack device) {
		
		if (device == null) {
			throw new NullPointerException();
		}		
		
		VStackVO state = stateOf (device);
		// Addresses are stored lower-case so that lookups through findDeviceByAddress ignore case.
		String address = state.getBluetoothAddress().toLowerCase();
		synchronized (devices) {
			// A duplicate address is rejected before anything is stored, and no event is sent.
			if (devices.containsKey (address)) {
				throw new IllegalArgumentException ("a device with address " + address + " already exists");
			}
			devices.put (address, device);
		}
		
		synchronized (connections) {
			// With no pending socket, the device is registered but not tied to any connection, so
			// a socket close will not shut it down.
			if (!opening.isEmpty()) {
				connections.put (opening.remove (0), device);
			}
		}
			
		// Listeners are notified outside both locks.
		em.notify (new DeviceRegisteredEvent 
			(new Object[]{device, state.getFriendlyName(), address}));
	}
	
	public void unregisterDevice (RemoteVStack device) {
		
		if (device == null) {
			throw new NullPointerException();
		}		

		VStackVO state = stateOf (device);
		String address = state.getBluetoothAddress().toLowerCase();
		synchronized (devices) {
			if (!devices.containsKey (address)) {
				throw new IllegalArgumentException ("device not registered: " + address);
			}
			// The connections map is left as it is, so a later socket close still finds the stack.
			devices.remove (address);
		}
		
		log.debug ("unregistered device " + state.getFriendlyName());
		em.notify (new DeviceUnregisteredEvent 
			(new Object[]{device, state.getFriendlyName(), address}));
	}
	
	
	/**
	 * Allows a device (EG: a service) to obtain information about another device
	 * with a known Bluetooth address. 
	 * @param address - the Bluetooth address of an impronto device
	 * @return a RemoteVStack object representing the device with the given address
	 */
	public RemoteVStack findDeviceByAddress (String address) {
		
		if (address == null) {
			throw new NullPointerException();
		}
		address = address.toLowerCase();
		
		synchronized (devices) {
			if (devices.containsKey (address)) {
				return (RemoteVStack)devices.get (address);
			}
		}
		
		throw new IllegalArgumentException ("no such device " + address);
	}
	
	/**
	 * Allows a device (EG: a service) to obtain information about another device
	 * with a known SDP FriendlyName. 
	 * @param friendlyName - the name of an impronto device
	 * @return a RemoteVStack object representing the device with the given name
	 */	
	public RemoteVStack findDeviceByName (String friendlyName) {
		if (friendlyName == null) {
			throw new NullPointerException();
		}
		synchronized (devices) {
			// Each step is a remote call while devices is locked. If two devices share a name,
			// Hashtable order decides which one is returned.
			for (Iterator it = devices.values().iterator(); it.hasNext(); ) {
				RemoteVStack device = (RemoteVStack)it.next();
				VStackVO state = stateOrRemove (it, device);
				if (state == null) continue;
				if (state.getFriendlyName().equals (friendlyName)) {
					return device;
				}
			}
		}
		
		throw new IllegalArgumentException ("no such device");
	}
	
	/**
	 * Returns a map of friendly names to devices which are discoverable,
	 * either in general or limited mode.  May be used by a 
	 * Services to discover all the available devices it has access to.
	 * @return all discoverable devices, encapsulated in RemoteVStack objects. 
	 */
	public Map getDiscoverableDevices() {
		Map m = new HashMap();
		synchronized (devices) {
			for (Iterator it = devices.values().iterator(); it.hasNext(); ) {
				RemoteVStack device = (RemoteVStack)it.next();
				VStackVO state = stateOrRemove (it, device);
				if (state == null) continue;

				// Any mode other than NOT_DISCOVERABLE is included.
				if (state.getDiscoverable() != DiscoveryAgent.NOT_DISCOVERABLE) {
					// The result is keyed by friendly name, so a later device with the same name
					// replaces an earlier one.
					m.put (state.getFriendlyName(), device);
				}
			}
			
			return m;
		}	
	}
	
	/**
	 * Returns all devices known to the discovery service, regardless of 
	 * discoverability.
	 * @return all devices known to the discovery service encapsulated in 
	 * RemoteVStack objects. 
	 */
	public Map getAllDevices() {
		Map m = new HashMap();
		synchronized (devices) {
			for (Iterator it = devices.values().iterator(); it.hasNext(); ) {
				RemoteVStack device = (RemoteVStack)it.next();
				VStackVO state = stateOrRemove (it, device);
				if (state == null) continue;
				m.put (state.getFriendlyName(), device);
			}
			
			return m;
		}
	}
	
	/**
	 * Generates a unique SDP FriendlyName for a new device 
	 * @return the generated friendlyName
	 */
	synchronized String makeRandomFriendlyName() {
		// Names run Device1, Device2 and so on. Both generators are synchronized on this object,
		// so concurrent callers never get the same value.
		return "Device" + (friendlyNameCounter++);
	}
	
	/**
	 * @return a unique Bluetooth address
	 */
	synchronized String makeRandomBluetoothAddress() {
		
		// Take the low 48 bits, most significant byte first. For example, 0x80375A0000 gives the
		// bytes 00 80 37 5A 00 00.
		byte[] bytes = new byte[6];
		for (int i = 0; i < 6; i++) {
			bytes[5-i] = (byte)((bluetoothAddressCounter >> (i * 8)) & 0xFF);
		}
		String address = StringUtil.toHexString (bytes);
		log.debug ("allocated address " + address);
		
		// Increment after formatting, so the first address allocated is the starting value itself.
		bluetoothAddressCounter++;
		
		return address;
	}
	
	/**
	 * Returns the directory where config files are stored.
	 * 
	 * @return value of impronto.discovery.configdir property, or "." if the property isn't set. 
	 */
	String getConfigDir() {
		String configDir = c.getProperty ("impronto.discovery.configdir");
		if (configDir == null) {
			log.warn ("discovery.configdir property not set: using '.'");
			configDir = ".";
		} else {
			log.debug ("using configuration directory: " + configDir);
		}		
		return configDir;		
	}
	
	private VStackBootParameters makeRandomBootParameters (String friendlyName) {
		
		if (friendlyName == null) {
			friendlyName = makeRandomFriendlyName();
		}
		return new VStackBootParameters (
				friendlyName,
				makeRandomBluetoothAddress(),
				getConfigDir(),
				0,		// no services
				0,		// major device class
				0,		// minor device class
				true,	// connectable
				DiscoveryAgent.GIAC,
				NEVER_ENFORCE_SECURITY,
				null);
		
	}


  /**
   * Returns true if the given file lies within the given directory.
   */
  private static boolean isInDirectory(File dir, File file) {
  	try {
  		// Canonical paths resolve ".." and links before the prefix test. If either path cannot be
  		// resolved, the file counts as outside the directory.
  		String base = dir.getCanonicalPath();
  		String path = file.getCanonicalPath();
  		// Add a trailing separator so that "/cfg2/x" is not counted as inside "/cfg".
  		if (!base.endsWith(File.separator)) {
  			base = base + File.separator;
  		}
  		return path.startsWith(base);
  	} catch (IOException e) {
  		return false;
  	}
  }

  private VStackBean readFile(File inputFile){
  	BeanReader reader = VStackBean.getReader();
  	reader.setConfigFile(inputFile);
  	try{
  		// Any read or parse failure is logged and yields null, which leads to random parameters.
  		return (VStackBean) reader.readBeans();
  	} catch(FileNotFoundException e) {
  		log.error("readDevices: ", e);
  	}	catch(IOException e)	{
  		log.error("readDevices: ", e);
  	} catch(SAXException e) {
  		log.error("readDevices: ", e);
  	}
  	return null;
  }

	/**
	 * Returns boot parameters for a device.  These may be specified
	 * in a file (based on the device friendly name), or may be randomly
	 * generated.
	 */
	public VStackBootParameters getVStackBootParameters (String friendlyName) {
		
		// A null or empty name gets fully random parameters, including a generated name.
		if (friendlyName == null || "".equals (friendlyName)) {
			log.debug ("making random device parameters for anonymous device");
			return makeRandomBootParameters(null);
		}
		
		// otherwise, find an xml file listing the services for this
		// device
    	String configDir = getConfigDir();
    	String fileName = configDir + File.separator + friendlyName + ".xml";
    	File inputFile = new File(fileName);
    	// The friendly name becomes part of the path, so a name that resolves outside configDir is
    	// treated like a missing file and gets random parameters under that name.
    	if (! isInDirectory(new File(configDir), inputFile) || ! inputFile.exists()) {
    		log.error("cannot find configuration-file: " + fileName);
			return makeRandomBootParameters (friendlyName);
		}
    	
    	VStackBean bean = readFile (inputFile);
    	if (bean == null) {
    		log.error("failed to read configuration from " + fileName);
    		return makeRandomBootParameters (friendlyName);
    	}
    	
    	String addr = bean.getBluetoothAddress();

		// check that the addresss in the configuation file is not already in use
		
		friendlyName = bean.getFriendlyName();
		if (devices.containsKey (addr.toLowerCase())) {
			// if the address is already in use, find a new one:
			long a = Long.parseLong (addr, 16);
			int i = 0;
			for (; ; ) {
				i++;
				// make sure the address starts with zeroes:
				String newAddress = Long.toHexString (a + i);
				// Left-pad to 12 hex digits: "80375a0001" becomes "0080375a0001". Long.toHexString
				// gives lower case, which matches the lower-cased keys in devices.
				for (int n = 12 - newAddress.length(); n > 0; n--) newAddress = "0" + newAddress;
				addr = new String (newAddress);
				if (!devices.containsKey (addr)) {
					// The suffix is the number of steps taken, so "Phone" becomes "Phone2" when
					// the first free address is two above the configured one.
					friendlyName = friendlyName + Integer.toString (i);
					break;
				}
			}
		}
    	
    	List preKnown = bean.getPreKnown();   	
    		
    	return new VStackBootParameters (
    			friendlyName,
    			addr,
    			configDir,
    			bean.getServiceClasses().toInt(),
    			bean.getDeviceClass().getMajorAsInt(),
				bean.getDeviceClass().getMinorAsInt(),
				bean.getIsConnectable(),
				bean.getDiscoveryMode().toInt(),
				bean.getSecurityMode().toInt(),
				preKnown.isEmpty() ? null : preKnown);
		
	}	
	
	/**
	 * Discovers all remote devices of the given DiscoverableMode, except 
	 * the one 
	 * which is querying - based on it's Bluetooth address.
	 * 
	 * @param inquirer - the device which is doing the inquiry
	 * @param accessCode - either GIAC or LIAC (@see DiscoveryAgent constants).
	 * @return an array of RemoteVStacks representing all discovered devices
	 */
	public RemoteVStack[] discoverDevices (
		RemoteVStack inquirer, int accessCode) {
	
		if (inquirer == null) {
			throw new NullPointerException();
		}
		if (!ImprontoDiscoveryAgent.isValidAccessCode (accessCode)) {
			throw new IllegalArgumentException ("invalid access code: " + accessCode);
		}
		
		Vector discovered = new Vector();
		
		// The inquirer's state is read outside the loop, so a failure here propagates to the
		// caller.
		VStackVO iState = stateOf (inquirer);
		synchronized (devices) {
			Iterator it = devices.values().iterator();
			while (it.hasNext()) {
				try {
					RemoteVStack device = (RemoteVStack)it.next();
					VStackVO state = stateOf (device);
					// Skip the inquirer itself. This also keeps inRFRange from throwing for
					// identical addresses.
					if (!state.getBluetoothAddress().equals (iState.getBluetoothAddress())) {
						// Exact match only: a device is found only by the access code it currently
						// advertises.
						if (state.getDiscoverable() == accessCode) {
							if (inRFRange (iState, state)) {
								discovered.add(device);
							}
						}						
					}
				} catch (RuntimeRemoteException ex) {
					it.remove();
				}
			}
		}
		
		return (RemoteVStack[])discovered.toArray (new RemoteVStack[discovered.size()]);
	}
	
	/**
	 * Returns true if devices A and B are within a certain range of each other
	 * in simulated radio frequency space, such that A and B may communicate
	 * @param devA - Impronto device A
	 * @param devB - Impronto device B
	 * @return true if the devices are within range of each other
	 */
	private boolean inRFRange (VStackVO devA, VStackVO devB) {
		
		if (devA == null || devB == null) {
			throw new NullPointerException();
		}
		
		if (devA.getBluetoothAddress().equals (devB.getBluetoothAddress())) {
			throw new IllegalArgumentException ("devices are the same");
		}
		
		// power levels in range - don't simulate for now.
		
		return true;
	}	
	
	
	/**
	 * Returns the device (RemoteVStack) corresponding to the Bluetooth
	 * address - assuming that such a device exists, that device is
	 * 'connectable, and it's address is in radio-frequency range of
	 * the from device.
	 * @param from
	 * @param toAddress
	 * @throws BluetoothConnectionException
	 */
	public RemoteVStack connectBaseband (RemoteVStack from, String toAddress)
		throws BluetoothConnectionException {
	
		if (from == null || toAddress == null) {
			throw new NullPointerException();
		}
		
		RemoteVStack toStack = null;
		try {
			toStack = findDeviceByAddress (toAddress);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		// An unknown address, a device that is not connectable and one out of range all raise the
		// same exception code.
		if (toStack == null || 
			!stateOf (toStack).getIsConnectable() ||
			!inRFRange (stateOf (from), stateOf (toStack))) {
			throw new BluetoothConnectionException (5);
		}
	
		return toStack;
	}	
	
	public void registerEventListener (RemoteEventListener listener) {
		em.registerEventListener (listener);
	}
	
	public void unregisterEventListener (RemoteEventListener listener) {
		em.unregisterEventListener (listener);
	}	
	
	public void start() throws java.io.IOException {
		// Builds //host:port/name from configuration. Rebind replaces any object already bound
		// under that name.
		String url = "//";
    	url = url + c.getProperty ("impronto.discovery.rmi.registry.host");
    	url = url + ":";
    	url = url + c.getProperty ("impronto.discovery.rmi.registry.port");
		url = url + "/";
		url = url + c.getProperty ("impronto.discovery.rmi.name");
		try {
			try {
				Naming.rebind (url, this);
			} catch (RemoteException ex) {
				throw new RuntimeRemoteException(ex);
			}
		} catch (IOException ex) {
			log.error ("Binding " + url, ex);
			throw ex;		
		} 

		log.debug ("DiscoveryService bound as " + url);
	}
	
	public void stop(){
		rpcServer.close();
		handler.stop ();
	}	
	
	public static void main (String[] args) throws Throwable {
		DiscoveryServiceImpl ds;
		try {
			ds = new DiscoveryServiceImpl();
		} catch (RemoteException ex) {
			throw new RuntimeRemoteException(ex);
		}
		ds.start();
	}	
	
	/**
	 * This is where XML RPC calls are directed.  
	 * 
	 */
	public class DiscoveryServiceHandler {
		
		private Process p = null;
		
		/**
		 * The child JVM must print an integer on its first stdout line, and that integer is
		 * returned. For example, a line " 7" returns 7. Both streams are closed once a line ends,
		 * whether or not it parses.
		 */
		public int launchSurrogateVStack (String friendlyName) {
			log.debug ("Launching new JVM for Surrogate VStack: " + friendlyName);
			// The streams are this call's own, so launches from two connections at once each
			// read their own child.
			InputStreamReader out = null;
			InputStreamReader err = null;
			try {
				Process launched = VMLauncher.launch 
					(com.soltaren.impronto.simulator.j2me.surrogate.SurrogateVStack.class.getName(),
					new String[][]{
						{"log4j.configuration", System.getProperty("log4j.configuration")},
						{"kxmlrpc.trace", System.getProperty("kxmlrpc.trace")},
						{"impronto.discovery.xmlrpc.port", c.getProperty("impronto.discovery.xmlrpc.port")},
						{"impronto.discovery.xmlrpc.usehttp", c.getProperty("impronto.discovery.xmlrpc.usehttp")},
						{"impronto.discovery.rmi.registry.host", c.getProperty("impronto.discovery.rmi.registry.host")},
						{"impronto.discovery.rmi.registry.port", c.getProperty("impronto.discovery.rmi.registry.port")},
						{"impronto.discovery.rmi.name", c.getProperty("impronto.discovery.rmi.name")},
						{"impronto.localdevice.friendlyname", friendlyName},
						{"impronto.keepalive.interval", c.getProperty("impronto.keepalive.interval")},
						{"bluetooth.inquiry.time", c.getProperty("bluetooth.inquiry.time")}
					});
				
				p = launched;
				out = new InputStreamReader (launched.getInputStream());
				err = new InputStreamReader (launched.getErrorStream());
				StringBuffer sb = new StringBuffer();
				for (;;) {
					int ch = out.read();
					if (ch == -1) {
						break;
					}
					sb.append ((char)ch);
					// Either line terminator ends the reply, and trim removes it.
					if (ch == '\r'  || ch == '\n') {
						try {
							return Integer.parseInt (sb.toString().trim());
						} catch (NumberFormatException ex) {
							throw new RuntimeException ("garbled output from Surrogate VStack JVM: " + sb);
						} finally {
							out.close();
							err.close();
						}
					}
				}
				
				// only reach here if we couldn't get a standard output from the process
				int ch;
				// Stdout ended without a line, so copy the child's stderr to ours before failing.
				while ((ch = err.read()) != -1) {
					System.err.write (ch);
				}
				throw new RuntimeException ("premature EOF from Surrogate VStack JVM");
				
			} catch (Throwable t) {
				t.printStackTrace();
				throw new RuntimeException (t.toString());
			} finally {
				try {
					if (out != null) out.close();
				} catch (IOException e) {
				}
				try {
					if (err != null) err.close();
				} catch (IOException e) {
				}
			}
		}
		
		void stop () {
			// Only the most recently launched process is tracked, so only that one is destroyed.
			if (p != null) {
				p.destroy();
				log.warn ("Destroyed the discovery service process");
			}
		}
	}	
}
