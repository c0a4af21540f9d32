package javax.bluetooth;

import java.io.IOException;
import java.io.Serializable;

/**
 * The security levels are passed to getConnectionURL and to DiscoveryAgent.selectService. 0 asks
 * for nothing, 1 for authentication, and 2 for authentication plus encryption, so each higher
 * value includes the one below.
 */
public interface ServiceRecord extends Serializable {

    /**
     * Connection does not need authentication or encryption.
     */
    public static final int NOAUTHENTICATE_NOENCRYPT = 0x00;

    /**
     * Connection must be authenticated.
     */
    public static final int AUTHENTICATE_NOENCRYPT = 0x01;

    /**
     * Connection must be authenticated and encrypted.
     */
    public static final int AUTHENTICATE_ENCRYPT = 0x02;


    /**
     * Gets an attribute based on its ID.
     *
     * @param attrID an <code>int</code> specifying the attribute whose value is to be returned.
     * @return the <code>DataElement</code> stored in this <code>ServiceRecord</code> under the given attribute.
     */
    public DataElement getAttributeValue(int attrID);

    public RemoteDevice getHostDevice();

    /**
     * Gets the attribute IDs that are associated with this <code>ServiceRecord</code>.
     * @return an array of <code>int</code> representing the current list of attributes that were assigned values.
     */
    public int[] getAttributeIDs();


    /**
     * Populates this service record with the values of the given attributes.
     * @param attrIDs the attribute IDs to retrieve
     * @return a boolean which is <code>true</code> if this ServiceRecord was successfully updated, false otherwise.
     * @exception IOException is thrown when there is a communications error with the remote device.
     */
    public boolean populateRecord(int[] attrIDs) throws IOException;


    /**
     * Gets the connection URL corresponding to this record.  The URL is created for a given
     * security and master settings.  This URL may be used in
     * <code>Connector.open</code> to open the corresponding service.
     * @param security   is a definition of the type of security this connection will support.  This may be NOAUTHENTICATE_NOENCRYPT, AUTHENTICATE_NOENCRYPT or AUTHENTICATE_ENCRYPT
     * @param mustBeMaster if the <code>true</code> means that local-master
     * role is mandatory.
     * @return The connection URL corresponding to this record.
     */
    public String getConnectionURL(int security, boolean mustBeMaster);

    /**
     * Set the service classes of the device
     * @param classes of the service
     */

    public void setDeviceServiceClasses(int classes);
 /**
     * Changes the attribute value of a given attribute ID in the <code>ServiceRecord</code>.
     * @param attrID     attribute ID of the field to be changed
     * @param attrValue a <code>DataElement</code> object representing the new value of
      *                 the attribute.
     * @return true if the attribute was modified
     */
    public boolean setAttributeValue(int attrID, DataElement attrValue);

}
