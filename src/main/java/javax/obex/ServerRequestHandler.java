package javax.obex;

import com.soltaren.impronto.obex.RequestHeaderSet;

/**
 * The application's handler for the requests of one OBEX client, passed to
 * SessionNotifier.acceptAndOpen. Each callback that is not overridden gives the JSR-82 default
 * reply.
 */
public abstract class ServerRequestHandler {

    /**
     * -1 means that no connection ID is sent in the replies.
     */
    private long connectionID = -1;

    protected ServerRequestHandler() {}

    /**
     * Creates an empty header set.
     *
     * @return a new header set
     */
    public final HeaderSet createHeaderSet() {
        return new RequestHeaderSet();
    }

    /**
     * Sets the connection ID header that is sent in every reply.
     *
     * @param id the connection ID, or -1 for none
     * @exception IllegalArgumentException if <code>id</code> is not between -1 and 2^32-1
     */
    public void setConnectionID(long id) {
        if (id < -1 || id > 4294967295L) {
            throw new IllegalArgumentException();
        }
        connectionID = id;
    }

    /**
     * Gets the connection ID header that is sent in every reply.
     *
     * @return the connection ID, or -1 if none is set
     */
    public long getConnectionID() {
        return connectionID;
    }

    /**
     * Called on a CONNECT request.
     *
     * @param request the request headers
     * @param reply the headers to send back
     * @return the response code; 0xA0 (OK) unless overridden
     */
    public int onConnect(HeaderSet request, HeaderSet reply) {
        return 0xA0;
    }

    /**
     * Called on a DISCONNECT request. The reply is always sent with 0xA0 (OK).
     *
     * @param request the request headers
     * @param reply the headers to send back
     */
    public void onDisconnect(HeaderSet request, HeaderSet reply) {
    }

    /**
     * Called on a SETPATH request.
     *
     * @param request the request headers
     * @param reply the headers to send back
     * @param backup <code>true</code> if the client asked to go up one folder first
     * @param create <code>true</code> if the client asked to create the folder
     * @return the response code; 0xD1 (not implemented) unless overridden
     */
    public int onSetPath(HeaderSet request, HeaderSet reply, boolean backup, boolean create) {
        return 0xD1;
    }

    /**
     * Called on a DELETE request, a PUT without a body.
     *
     * @param request the request headers
     * @param reply the headers to send back
     * @return the response code; 0xD1 (not implemented) unless overridden
     */
    public int onDelete(HeaderSet request, HeaderSet reply) {
        return 0xD1;
    }

    /**
     * Called on a PUT request.
     *
     * @param op the operation, to read the body from
     * @return the response code; 0xD1 (not implemented) unless overridden
     */
    public int onPut(Operation op) {
        return 0xD1;
    }

    /**
     * Called on a GET request.
     *
     * @param op the operation, to write the body to
     * @return the response code; 0xD1 (not implemented) unless overridden
     */
    public int onGet(Operation op) {
        return 0xD1;
    }

    /**
     * Called when a client's authentication response does not match. Does nothing unless
     * overridden.
     *
     * @param userName the user name the client sent, or <code>null</code>
     */
    public void onAuthenticationFailure(byte[] userName) {
    }
}
