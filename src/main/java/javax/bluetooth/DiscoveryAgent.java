package javax.bluetooth;

import com.soltaren.impronto.ImprontoLocalDevice;
import com.soltaren.impronto.discovery.ImprontoDiscoveryAgent;

/**
 * Every public method forwards unchanged to the ImprontoDiscoveryAgent of the shared
 * ImprontoLocalDevice, so return values and exceptions come from there.
 */
public class DiscoveryAgent {

    /**
     * Private so that instances come only from getDiscoveryAgent.
     */
    private DiscoveryAgent() {}

    /**
     * Device isn't discoverable.
     */
    public static final int NOT_DISCOVERABLE = 0x00;
    /**
     * General/Unlimited Discoverable Mode.
     */
    public static final int GIAC             = 0x9E8B33;
    /**
     * Limited Discoverable Mode.
     */
    public static final int LIAC             = 0x9E8B00;

    /**
     * Option for retrieveDevices(): devices discovered by prior inquiries
     * (stored in the cache).
     */
    public static final int CACHED           = 0x00;
    /**
     * Option for retrieveDevices(): pre-known devices.
     */
    public static final int PREKNOWN         = 0x01;
    /**
     * Set when the single instance is created on the first getDiscoveryAgent call, not when the
     * class loads.
     */
    private ImprontoDiscoveryAgent improntoDiscoveryAgent = ImprontoLocalDevice.getImprontoLocalDevice().getDiscoveryAgent();

    private static DiscoveryAgent discoveryAgent;

    /**
     * Package-private; applications reach it through LocalDevice.getDiscoveryAgent. Creates the
     * instance on the first call and returns that same one afterwards.
     */
    static DiscoveryAgent getDiscoveryAgent() {
        if(discoveryAgent == null) {
              discoveryAgent = new DiscoveryAgent();
        }
        return discoveryAgent;
    }

    /**
     * Returns an array of the devices which have been found before or are pre-known.
     * The type of devices returned depends on the option flag specified as an argument.
     * Options are:
     * <p> <strong>CACHED</strong> -
     * devices discovered by prior inquiries (stored in the cache.)
     * <p> <strong>PREKNOWN</strong> -
     * pre-known devices.
     *
     * @param option CACHED or PREKNOWN
     * @return array of RemoteDevices based on the request.
     */
    public RemoteDevice[] retrieveDevices(int option) {
        return improntoDiscoveryAgent.retrieveDevices(option);
    }

    /**
     * Starts an inquiry for nearby devices using the given access code.
     *
     * @param accessCode GIAC or LIAC
     * @param listener  implementation of DiscoveryListener interface to receive
     *                  discovered devices.
     * @return true if the inquiry was started.
     * @exception BluetoothStateException If the inquiry could not be started.
     */
    public boolean startInquiry(int accessCode, DiscoveryListener listener) throws BluetoothStateException {
        return improntoDiscoveryAgent.startInquiry(accessCode, listener);
    }

    /**
     * Cancels current inquiry (stops device discovery.)
     *
     * @param listener implementation of DiscoveryListener interface that was passed
     * to the startInquiry method which is being cancelled
     * @return true if operation cancelled; false if the cancellation failed
     */
    public boolean cancelInquiry(DiscoveryListener listener) {
        return improntoDiscoveryAgent.cancelInquiry(listener);
    }

    /**
     * Start service discovery.
     *
     * @param attrSet   set of attributes whose values are to be retrieved.
     * @param uuidSet   set of service classes to search for.
     * @param btDev     device to search on
     * @param discListener  listener to be notified about results of this specific search request.
     * @return Returns a transaction ID. A unique ID for this transaction is returned.
     * The application can cancel the transaction by calling <code>cancelServiceSearch</code>
     * @exception BluetoothStateException If the search could not be started.
     */
    public int searchServices(int[] attrSet, UUID[] uuidSet, RemoteDevice btDev, DiscoveryListener discListener) throws BluetoothStateException {
        return improntoDiscoveryAgent.searchServices(attrSet, uuidSet, btDev, discListener);
    }

    /**
     * Cancels a current service search.
     *
     * @param transID   transaction ID of transaction to be canceled.
     *                  This ID is returned by the searchServices method.
     * @return <code>true</code> if the transaction is cancelled, <code>false</code> otherwise.
     */
    public boolean cancelServiceSearch(int transID) {
        return improntoDiscoveryAgent.cancelServiceSearch(transID);
    }

    /**
     * Return the connection parameters to be used by a <code>Connector.open</code> method
     * for a service with the given UUID.
     *
     * @param uuid  UUID of service that we are searching for
     * @param security  the security requirements of the connection
     * @param master <code>true</code> if the local master is required; if not care, make it false.
     * @return A String object that represents the address of the service
     * @exception BluetoothStateException If the Bluetooth stack can't perform the request.
     */
    public String selectService(UUID uuid, int security, boolean master) throws BluetoothStateException {
        return improntoDiscoveryAgent.selectService(uuid, security, master);
    }
}
