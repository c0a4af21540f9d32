/*
 * Exposes the local Bluetooth adapter as one shared instance, created on first request. Most
 * instance methods forward straight to the ImprontoLocalDevice fetched when that instance is
 * built; device discovery goes through the shared DiscoveryAgent instead.
 */
package javax.bluetooth;

import com.soltaren.impronto.ImprontoLocalDevice;

import javax.microedition.io.Connection;

public class LocalDevice {

    private static LocalDevice localDevice;
    private LocalDevice() throws BluetoothStateException {}
    /**
     * Runs during construction, so the backing device is fetched once.
     * RemoteDevice.getRemoteDevice calls getLocalDevice before its own lookup with false, so this
     * call with true comes first.
     */
    private ImprontoLocalDevice improntoLocalDevice = ImprontoLocalDevice.getImprontoLocalDevice(true);

    /**
     * The first call builds the instance; later calls return that same object.
     */
    public static LocalDevice getLocalDevice() throws BluetoothStateException {
        if(localDevice == null) {
            localDevice = new LocalDevice();
        }
        return localDevice;
    }

    public DiscoveryAgent getDiscoveryAgent() {
        return DiscoveryAgent.getDiscoveryAgent();
    }

    public String getFriendlyName() {
        return improntoLocalDevice.getFriendlyName();
    }

    public DeviceClass getDeviceClass() {
        return improntoLocalDevice.getDeviceClass();
    }

    public boolean setDiscoverable(int mode) throws BluetoothStateException {
        return improntoLocalDevice.setDiscoverable(mode);
    }

    /**
     * Static, so it works without creating a LocalDevice.
     */
    public static String getProperty(String property) {
        return ImprontoLocalDevice.getProperty(property);
    }

    public int getDiscoverable() {
        return improntoLocalDevice.getDiscoverable();
    }

    public String getBluetoothAddress() {
        return improntoLocalDevice.getBluetoothAddress();
    }

    public ServiceRecord getRecord(Connection notifier){
        return improntoLocalDevice.getRecord(notifier);
    }

    public void updateRecord(ServiceRecord srvRecord) throws ServiceRegistrationException {
        improntoLocalDevice.updateRecord(srvRecord);
    }
}
