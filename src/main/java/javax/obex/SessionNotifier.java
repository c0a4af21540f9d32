package javax.obex;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * The server side of an OBEX service, opened through <code>Connector.open</code> with a
 * btgoep, btobl2 or irdaobex URL for localhost.
 */
public interface SessionNotifier extends Connection {

    /**
     * Waits for a client to connect; the requests of that client then go to
     * <code>handler</code>.
     *
     * @param handler receives the client's requests
     * @return the connection to the client
     * @exception IOException if the notifier is closed or the connection fails
     */
    public Connection acceptAndOpen(ServerRequestHandler handler) throws IOException;

    /**
     * Waits for a client to connect; the requests of that client then go to
     * <code>handler</code>, and <code>auth</code> answers authentication challenges and checks
     * responses.
     *
     * @param handler receives the client's requests
     * @param auth the authenticator, or <code>null</code>
     * @return the connection to the client
     * @exception IOException if the notifier is closed or the connection fails
     */
    public Connection acceptAndOpen(ServerRequestHandler handler, Authenticator auth) throws IOException;
}
