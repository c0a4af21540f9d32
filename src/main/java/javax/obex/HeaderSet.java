package javax.obex;

import java.io.IOException;

/**
 * The OBEX headers of one request or reply, keyed by their OBEX header IDs. Header sets are
 * created with ClientSession.createHeaderSet or ServerRequestHandler.createHeaderSet, or come
 * back from the peer.
 */
public interface HeaderSet {

    /**
     * The Type header (0x42): the object's type as an ASCII <code>String</code>.
     */
    public static final int TYPE = 0x42;

    /**
     * The Length header (0xC3): the object's length in bytes as a <code>Long</code>.
     */
    public static final int LENGTH = 0xC3;

    /**
     * Sets a header, or removes it if <code>headerValue</code> is <code>null</code>.
     *
     * @param headerID the OBEX header ID
     * @param headerValue the value, of the type the header ID calls for
     * @exception IllegalArgumentException if the ID is not valid or the value has the wrong type
     */
    public void setHeader(int headerID, Object headerValue);

    /**
     * Gets the value of a header.
     *
     * @param headerID the OBEX header ID
     * @return the value, or <code>null</code> if the header is not set
     * @exception IOException if the header set can no longer be read
     * @exception IllegalArgumentException if the ID is not valid
     */
    public Object getHeader(int headerID) throws IOException;

    /**
     * Gets the IDs of the headers that are set.
     *
     * @return the header IDs, or <code>null</code> if no header is set
     * @exception IOException if the header set can no longer be read
     */
    public int[] getHeaderList() throws IOException;

    /**
     * Adds an authentication challenge to the headers, so that the peer is asked to
     * authenticate.
     *
     * @param realm the realm shown to the peer's user
     * @param userID <code>true</code> if the peer must send a user ID
     * @param access <code>true</code> for full access, <code>false</code> for read only
     */
    public void createAuthenticationChallenge(String realm, boolean userID, boolean access);

    /**
     * Gets the response code of a reply header set.
     *
     * @return the OBEX response code
     * @exception IOException if the header set is not a reply
     */
    public int getResponseCode() throws IOException;
}
