package javax.obex;

import java.io.IOException;

import javax.microedition.io.ContentConnection;

/**
 * One OBEX GET or PUT. The body is read and written through the streams of the
 * <code>ContentConnection</code>; headers go through sendHeaders and getReceivedHeaders.
 */
public interface Operation extends ContentConnection {

    /**
     * Aborts the operation (client side only).
     *
     * @exception IOException if the operation has already ended or is closed
     */
    public void abort() throws IOException;

    /**
     * Gets the headers the peer sent.
     *
     * @return the received headers
     * @exception IOException if the operation is closed
     */
    public HeaderSet getReceivedHeaders() throws IOException;

    /**
     * Sends headers to the peer with the next packet.
     *
     * @param headers the headers to send
     * @exception IOException if the operation is closed or has ended
     */
    public void sendHeaders(HeaderSet headers) throws IOException;

    /**
     * Gets the response code of the server's reply (client side only).
     *
     * @return the OBEX response code
     * @exception IOException if the operation is closed or on the server side
     */
    public int getResponseCode() throws IOException;
}
