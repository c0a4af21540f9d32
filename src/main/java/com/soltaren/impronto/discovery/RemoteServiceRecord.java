package com.soltaren.impronto.discovery;

import java.io.IOException;

import javax.bluetooth.DataElement;
import javax.bluetooth.RemoteDevice;

/**
 * Represent a service advertised by some remote device in its own ServiceRecord.
 * Its attributes can be queried but not set.
 */
public abstract class RemoteServiceRecord extends ImprontoServiceRecord {

    /**
     * Creates a RemoteServiceRecord instance
     * 
     * @param dev The remote device the service record was advertised from.
     */
    protected RemoteServiceRecord(RemoteDevice dev) {
        // dev must not be null; the superclass throws NullPointerException. The exception thrown
        // by the setters is one instance created with the record.
        super(dev);
    }

    // ImprontoServiceRecord interface...

    /**
     * Doesn't apply for remote service records.
     * 
     * @throws RuntimeException
     *             Always, since the service was obtained from a remote device
     */
    public void setDeviceServiceClasses(int serviceClass) {

        // This will tell that the Service Record was obtained from
        // a device and thus makes no sense that this calls this function.
        throw error;
    }

    /**
     * Populates this attribute set with specified attributes for this service.
     * Any populated attributes not specified are not modified. Requested
     * attributes that the device did not return are removed.
     * 
     * @param attrIDs
     *            The set of attribute ids to populate.
     * @return true if at least one requested attribute has been retrieved,
     *         false otherwise.
     * @exception IOException
     *                If the remote device is unreachable
     */
    public synchronized boolean populateRecord(int[] attrIDs)
            throws IOException {
        // Check parameters
        checkAttributeIDSet(attrIDs);

        // get info from device
        DataElement[] vals = getAttributeValues(attrIDs);
        // checkAttributeIDSet runs before this, so no request reaches the device with an invalid
        // set. vals[i] answers attrIDs[i], so a length mismatch is treated as an internal error.
        if (vals == null || vals.length != attrIDs.length) {
            throw new RuntimeException(
                    "internal error: getAttributeValues() failed");
        }

        // Count the attributes that were not returned
        int nnull = 0;

        // Example: three ids with two unanswered give nnull 2, and the method returns true since 2
        // < 3. It returns false only when every id came back null.
        for (int i = 0; i < vals.length; i++) {
            // attrs is written directly because setAttributeValue() always throws in this class. A
            // null answer removes any stale value for that id.
            if (vals[i] == null) {
                attrs.remove(new Integer(attrIDs[i]));
                nnull++;
            } else {
                attrs.put(new Integer(attrIDs[i]), vals[i]);
            }
        }

        // Mark modified if any attributes were requested
        if (vals.length > 0) {
            // After the checks above, vals.length equals attrIDs.length, which is at least 1, so
            // the record is always marked modified here.
            setIsModified(true);
        }

        // true is returned if we could populate at least one attribute
        return nnull < attrIDs.length;
    }

    /**
     * Retrieve service record attributes from remote device end of connection.
     * 
     * @param attrIDs
     *            The attributes set
     * @return Requested attributes
     * @exception IOException
     *                If the remote device is unreachable
     */
    protected abstract DataElement[] getAttributeValues(int[] attrIDs)
            throws IOException;

    /**
     * Cannot set attribute value on a remote device, so use 
     * {@link LocalServiceRecord} and the setAttributeValue instead.
     * 
     * @param attrID Attribute id to set
     * @param attrValue Attribute value to set
     * @exception RuntimeException
     *            Always, since the service was obtained from a remote device
     */
    public synchronized boolean setAttributeValue(int attrID,
            DataElement attrValue) {
        // This will tell that the ServiceRecord was obtained from
        // a device and it makes no sense that this calls this function.
        throw error;
    }

    /** Exception thrown by the methods that modify the record */
    private RuntimeException error = new RuntimeException(
            "service record was obtained from remote device");
}
