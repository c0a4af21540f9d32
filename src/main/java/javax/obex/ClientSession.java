package javax.obex;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * The client side of an OBEX session, opened through <code>Connector.open</code> with a
 * btgoep, btobl2 or irdaobex URL.
 */
public interface ClientSession extends Connection {

    /**
     * Sets the authenticator that answers challenges and checks responses from the server.
     *
     * @param auth the authenticator
     */
    public void setAuthenticator(Authenticator auth);

    /**
     * Creates an empty header set for a request on this session.
     *
     * @return a new header set
     */
    public HeaderSet createHeaderSet();

    /**
     * Sets the connection ID header sent with each request.
     *
     * @param id the connection ID, from 0 to 2^32-1
     */
    public void setConnectionID(long id);

    /**
     * Gets the connection ID sent with each request.
     *
     * @return the connection ID, or -1 if none is set
     */
    public long getConnectionID();

    /**
     * Sends a CONNECT request.
     *
     * @param headers the request headers, or <code>null</code>
     * @return the reply headers
     * @exception IOException if the request fails
     */
    public HeaderSet connect(HeaderSet headers) throws IOException;

    /**
     * Sends a DISCONNECT request.
     *
     * @param headers the request headers, or <code>null</code>
     * @return the reply headers
     * @exception IOException if the request fails
     */
    public HeaderSet disconnect(HeaderSet headers) throws IOException;

    /**
     * Sends a SETPATH request.
     *
     * @param headers the request headers, or <code>null</code>
     * @param backup <code>true</code> to go up one folder first
     * @param create <code>true</code> to create the folder if it does not exist
     * @return the reply headers
     * @exception IOException if the request fails
     */
    public HeaderSet setPath(HeaderSet headers, boolean backup, boolean create) throws IOException;

    /**
     * Deletes an object on the server.
     *
     * @param headers the request headers, or <code>null</code>
     * @return the reply headers
     * @exception IOException if the request fails
     */
    public HeaderSet delete(HeaderSet headers) throws IOException;

    /**
     * Starts a GET operation.
     *
     * @param headers the request headers, or <code>null</code>
     * @return the operation
     * @exception IOException if the operation cannot be started
     */
    public Operation get(HeaderSet headers) throws IOException;

    /**
     * Starts a PUT operation.
     *
     * @param headers the request headers, or <code>null</code>
     * @return the operation
     * @exception IOException if the operation cannot be started
     */
    public Operation put(HeaderSet headers) throws IOException;
}
