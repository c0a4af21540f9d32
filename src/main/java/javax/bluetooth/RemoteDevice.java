package javax.bluetooth;

import com.soltaren.impronto.ImprontoLocalDevice;
import com.soltaren.impronto.discovery.ImprontoRemoteDevice;
import com.soltaren.impronto.impl.DeviceFactory;

import java.io.IOException;
import java.io.Serializable;

import javax.microedition.io.Connection;

/**
 * Represents a remote Bluetooth device.
 *
 */

public class RemoteDevice implements Serializable {

    private String address;
    /**
     * All device operations go to peer, built from the address. Equality depends on the address
     * alone.
     */
    private ImprontoRemoteDevice peer;

    /**
     * Constructs a RemoteDevice object for a specific remote device specified
     * by address.
     * @param addr address unique to a device
     * @exception IllegalArgumentException if the address is the local device's address
     */
    protected RemoteDevice(String addr) {

        // Upper-casing makes the local-address check, equals and hashCode independent of the
        // input's case. A null addr throws NullPointerException here.
        addr = addr.toUpperCase();

        // If the local device cannot be obtained, the BluetoothStateException is ignored and the
        // local-address check is skipped.
        try {
            final LocalDevice local = LocalDevice.getLocalDevice();

            // Reject the local device's own address
            if(addr.equals(local.getBluetoothAddress().toUpperCase())) {
                throw new IllegalArgumentException("The address is local!");
            }
        } catch(BluetoothStateException ex) {}

        address = addr;
        peer = DeviceFactory.getRemoteDevice(address);
    }

    /**
     * Indicates whether this remote device is trusted.
     * @return <code>true</code> if the remote device is trusted
     */
    public boolean isTrustedDevice() {
        return peer.isTrustedDevice();
    }

    /**
     * Returns the user-friendly name of the remote device.
     *
     *   @param alwaysAsk    If <code>true</code>, the remote device
     *   should be contacted to get its name; otherwise a cached name
     *   may be returned.
     *
     * @exception IOException if the Bluetooth stack is not able to retrieve
     * the name of the device
     *
     */
    public String getFriendlyName(boolean alwaysAsk) throws IOException {
        return peer.getFriendlyName(alwaysAsk);
    }

    /**
     * return the address of this device in the upper case string format used by all
     * Bluetooth methods
     *
     * @return a String representation of the device's bluetooth address
     */
    public final String getBluetoothAddress() {
        return address;
    }

    /**
     * equals and hashCode both use only the address, so they stay consistent. Devices built from
     * "00a0c9" and "00A0C9" are equal.
     */
    public boolean equals(Object obj){
		if ((obj == null) || !(obj instanceof RemoteDevice)){
		    return false;
		}

		return equals((RemoteDevice)obj);
	}

    private final boolean equals(RemoteDevice remoteDevice){
		return getBluetoothAddress().equals(remoteDevice.getBluetoothAddress());
	}

    public int hashCode(){
		return getBluetoothAddress().hashCode();
	}

    /**
	 * Retrieves the remote device from which a Bluetooth Connection comes.
	 * @param		notifier The connection for which the remote device
	 * is sought
	 * @return remote device at the other end of the connection
	 * @exception		java.io.IOException if the remote device can't be retrieved
	 * @exception		BluetoothStateException if the local device
	 * is not available
	 */
    public static RemoteDevice getRemoteDevice(Connection notifier) throws IOException {

        // Called for its side effect: creating LocalDevice runs getImprontoLocalDevice(true)
        // before the lookup with false below.
        LocalDevice.getLocalDevice();
        final ImprontoLocalDevice local = ImprontoLocalDevice.getImprontoLocalDevice(false);
        if(local == null) {
            throw(new BluetoothStateException("Couldn't get local device"));
        }
        return local.getRemoteDevice(notifier);
    }

    /**
     * Authenticates this <code>RemoteDevice</code>.
     * @return whether the device was successfully authenticated.
     * @exception IOException if authentication can't be performed
     */
    public boolean authenticate() throws IOException {
         return peer.authenticate();
    }

    /**
     * Attempts to authorize this <code>RemoteDevice</code>.
     * @param conn
     * Determines authorization
     * based on that given <code>Connection</code>.
     * This <code>RemoteDevice</code> must be the host of <code>conn</code>.
     * @exception IllegalArgumentException if <code>conn</code> is not a connection to this device
     */
    public boolean authorize(Connection conn) throws IOException {
        // A null or different device fails equals, so the connection is rejected before peer is
        // asked.
        if (!equals(getRemoteDevice(conn)))
            throw new IllegalArgumentException(
              "not a connection to this RemoteDevice");

        return peer.authorize(conn);
    }

    /**
     * Switches the encryption mode of the link associated with the given connection.
     * @param conn the connection whose link encryption settings are to be changed.
     * @param on the desired encryption setting.
     * <code>true</code> for on; <code>false</code> for off
     * @exception IllegalArgumentException if <code>conn</code> is not a connection to this device
     */
    public boolean encrypt(Connection conn, boolean on) throws IOException {
        if (!equals(getRemoteDevice(conn)))
            throw new IllegalArgumentException(
              "not a connection to this RemoteDevice");

        return peer.encrypt(conn, on);
    }

    /**
     * Determines whether this<code>RemoteDevice</code> has been authenticated.
     * @return a boolean which is <code>true</code> if this <code>RemoteDevice</code> has been successfully authenticated, <code>false</code> otherwise
     */
    public boolean isAuthenticated() {
         return peer.isAuthenticated();
    }

    /**
     * Determines whether <code>Connection</code> of this <code>RemoteDevice</code> has been authorized.
     *
     * @return a boolean which is <code>true</code> if this <code>RemoteDevice</code> has been successfully authorized, <code>false</code> otherwise
     * @exception IllegalArgumentException if <code>conn</code> is not a connection to this device
     */
    public boolean isAuthorized(Connection conn) throws IOException {
        // The same ownership check as authorize and encrypt.
        RemoteDevice device = getRemoteDevice(conn);
        if (!equals(device)) {
            throw new IllegalArgumentException(
              "not a connection to this RemoteDevice");
        }

        return peer.isAuthorized(conn);
    }

    /**
     * Determines whether this <code>RemoteDevice</code> has encryption enabled.
     * @return a boolean which is <code>true</code> if this <code>RemoteDevice</code> has encryption enabled, <code>false</code> otherwise
     */
    public boolean isEncrypted() {
         return peer.isEncrypted();
    }
}
