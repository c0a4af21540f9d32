package javax.bluetooth;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * The server side of an L2CAP service, opened through
 * <code>Connector.open("btl2cap://localhost:...")</code>.
 */
public interface L2CAPConnectionNotifier extends Connection {

    /**
     * Waits for a client to connect and returns the new connection.
     *
     * @return the connection to the client
     * @exception IOException if the notifier is closed or the connection could not be set up
     */
    public L2CAPConnection acceptAndOpen() throws IOException;
}
