package com.soltaren.impronto.discovery;

import com.soltaren.impronto.ImprontoConnection;
import com.soltaren.impronto.ImprontoLocalDevice;
import com.soltaren.impronto.bcc.BTSecurityManager;
import com.soltaren.io.protocol.ProtocolLayer;

import java.io.IOException;
import java.io.Serializable;

import javax.bluetooth.BluetoothConnectionException;
import javax.microedition.io.Connection;

/**
 * Security queries are keyed by the address string. The connection-based calls first reduce the
 * connection to an ImprontoConnection.
 */
public abstract class ImprontoRemoteDevice implements Serializable {

    /**
     * Connection address constructor for RemoteDevice
     *
     * @param address the device address
     */
    protected ImprontoRemoteDevice(String address) {
        this.address = address;
    }

    /**
     * Tries to authenticate this device.
     *
     * @return true if authentication was successful
     */
    public boolean authenticate() throws IOException {
        try {
            // Only BluetoothConnectionException becomes false. Other IOExceptions from the
            // security manager reach the caller.
            return getSecurity().authenticate(address);
        } catch (BluetoothConnectionException e) {
            return false;
        }
    }

    /**
     * Tries to authorize us. That is, determine whether this
     * remote device can access our services.
     *
     * @return true if this connection is authorized
     * @throws IllegalArgumentException if the local device was
     * initiator (client) for this connection (with respect to the
     * remote notifier)
     * @see ImprontoConnection#wasInitiator()
     */
    public boolean authorize(Connection connection) throws IOException {
        ImprontoConnection conn = getImprontoConnection(connection);

        // A connection of another type gives false before the initiator check, so that case never
        // throws IllegalArgumentException.
        if (conn == null) {
            return false;
        }

        if (conn.wasInitiator()) {
            throw new IllegalArgumentException("the local device is a client");
        }

        // Authorisation is asked only after authentication succeeds. A failed authentication
        // returns false without asking.
        if (authenticate()) {
            try {
                return getSecurity().authorise(conn.getNotifier(), address);
            } catch (BluetoothConnectionException e) {
                // return false below
            }
        }

        return false;
    }

    /**
     * Instruct to encrypt connection, attempting
     * authentication first.
     *
     * @param connection the ACL connection
     * @param on true to enable encryption, false to disable it
     */
    public boolean encrypt(Connection connection, boolean on) throws IOException {
        ImprontoConnection conn = getImprontoConnection(connection);

        if (conn == null) {
            return false;
        }

        // Authentication runs before any encryption change, including when turning encryption off.
        if (authenticate()) {
            try {
                return getSecurity().encrypt(conn, on);
            } catch (BluetoothConnectionException ex) {
                // return false below.
            }
        }

        return false;
    }

    /**
     * Determines whether this device has been authenticated.
     *
     * @return true if this connection is authenticated
     */
    public boolean isAuthenticated() {
        return getSecurity().isAuthenticated(address);
    }

    /**
     * <p>Determines whether the device has been authorized by testing
     * whether this device is allowed to access our services. The
     * connection to the remote device does not need to be live, but
     * the remote device must have been previously authorized.</p>
     *
     * <p>The <code>BCC</code> is used to check wether we permit the
     * link to access our services, NOT the other way around.
     *
     * @param connection the ACL connection, we must own the connection.
     * @return true if this connection is authorized
     */
    public boolean isAuthorized(Connection connection) throws IOException {
        ImprontoConnection conn = getImprontoConnection(connection);

        if (conn == null) {
            return false;
        }

        Connection notifier = conn.getNotifier();

        // Without a notifier there is no local service to check access against, so the answer is
        // false.
        if (notifier == null) {
            return false;
        }

        return getSecurity().isAuthorised(notifier, address);
    }

    /**
     * Gets whether we are encrypting packet data on this connection.
     *
     * @return true if encryption enabled, otherwise false (or huh, if not connected!).
     */
    public boolean isEncrypted() {
        return getSecurity().isEncrypted(address);
    }

    /**
     * Return whether this device forms a
     * trusted partnership. That is, if we have decided
     * to add the device.
     *
     * @return true if this connection should be trusted.
     */
    public boolean isTrustedDevice() {
        return getSecurity().isTrustedDevice(address);
    }

    /**
     * <p>Retrieves the user-friendly Bluetooth name for this device.
     * By default it will be the cached value. If the radio is not
     * currently connected or the caller wants to insure the value
     * is up to date then the caller can request to always pull the
     * name from the device.
     *
     * <p>This call blocks until the name can be obtained from a
     * live connection with the device. If the name can not
     * be obtained or the radio can not contact the device, then IOException
     * is thrown.
     *
     * @param alwaysAsk set to <code>true</code> if the information should
     *  be retrieved from the device and not the cache.  Retrieving
     *  information over the air can be slow.
     * @return  the device name or <code>null</code> if not known
     * @exception  IOException if the requested information can not be
     * retrieved
     */
    public String getFriendlyName(boolean alwaysAsk) throws IOException {
        // A null from the stack is stored as is, so the next call asks again. alwaysAsk replaces
        // any cached name.
        if (friendlyName == null || alwaysAsk) {
            friendlyName = stackGetFriendlyName(address, alwaysAsk);
        }

        return friendlyName;
    }

    /**
     * Requests the human-readable name from a remote Bluetooth device.
     *
     * @param address the device address
     * @param alwaysAsk should we pick up name from device or from cache?
     * @return the name of this device
     * @throws IOException if the name can not be retrieved
     */
    protected abstract String stackGetFriendlyName(String address, boolean alwaysAsk) throws IOException;

    protected BTSecurityManager getSecurity() {
        // Fetched once from the local device and reused for the life of this object.
        if (security == null) {
            security = ImprontoLocalDevice.getImprontoLocalDevice().getBTSecurityManager();
        }

        return security;
    }

    private ImprontoConnection getImprontoConnection(Connection conn) throws IOException {
        // A null connection fails both instanceof tests and gives null, so callers return false.
        if (conn instanceof ImprontoConnection) {
            return ((ImprontoConnection) conn);
        } else if (conn instanceof ProtocolLayer) {
            // Unwraps every layer, as ImprontoLocalDevice.getRemoteDevice does.
            return getImprontoConnection(((ProtocolLayer) conn).getLowerLayer());
        } else {
            return null;
        }
    }

    protected String address;
    private String friendlyName = null;

    /**
     * Instance of the Bluetooth Connection Centre.
     */
    private BTSecurityManager security = null;
}
