package com.soltaren.impronto.discovery;

import com.soltaren.impronto.ImprontoLocalDevice;
import com.soltaren.impronto.util.BluetoothConstants;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * This class holds the service attributes.
 */
public abstract class ImprontoServiceRecord implements ServiceRecord,
        BluetoothConstants {

    /** Remote device which created this service record */
    protected RemoteDevice device;

    /** The set of DeviceClasses played by this service record */
    protected int serviceClasses;

    /** Maps all attribute ids to values */
    protected Hashtable attrs = new Hashtable();

    /**
     * Valid values of the "protocol" passed to the protocol based
     * constructor and {@link #setServerProtocol}.
     */
    
    public static final int SERVER_PROTOCOL_L2CAP = 1;
    
    public static final int SERVER_PROTOCOL_SPP = 2;
    
    public static final int SERVER_PROTOCOL_GOEP = 3;

    /** Was it modified */
    private boolean isModified = false;

    /** The server protocol value */
    protected int protocol;

    /** The public browse group */
    private DataElement publicBrowseGroup;

    /**
     * Creates an ImprontoServiceRecord.
     * 
     * @param dev
     *            The RemoteDevice which created this service record through SDP
     */
    protected ImprontoServiceRecord(RemoteDevice dev) {
        // A remote record always has a host device. A null getHostDevice() is reserved to mean a
        // local record, so a null device is refused here.
        if (dev == null) {
            throw new NullPointerException();
        }
        this.device = dev;
    }

    /**
     * Creates a new local ImprontoServiceRecord for the given server protocol.
     * The record always contains the public browse group.
     * 
     * @param protocol
     *            The server's protocol
     */
    protected ImprontoServiceRecord(int protocol) {
        // The protocol is validated first, so an unknown value throws before any attribute is
        // built.
        setServerProtocol(protocol);
        // A null device marks this as a local record; getConnectionURL() then uses this device's
        // own address as the host.
        this.device = null;

        // Always set the Public Browse Group (BrowseGroupList attribute)
        publicBrowseGroup = new DataElement(DataElement.DATSEQ);
        publicBrowseGroup.addElement(new DataElement(DataElement.UUID,
                PUBLIC_BROWSE_GROUP));
        // This goes through the unchecked setter because setAttributeValue() is abstract. Calling
        // an override from this constructor would run subclass code before the subclass's fields
        // are initialised. As a result, every new local record starts with the modified flag set,
        // since isModified's initializer has already run.
        setAttributeValueUnchecked(BROWSE_GROUP_LIST, publicBrowseGroup);
    }

    /**
     * Return the accumulated set of the service classes played by the
     * device.
     * 
     * @return Set of service class that may be applicable to a Bluetooth Device
     */
    public int getDeviceServiceClasses() {
        return serviceClasses;
    }

    // ServiceRecord interface...

    /**
     * Returns the list of attribute ids populated with a value in this service
     * record instance.
     * 
     * @return array of attribute ids populated with a value in this service
     *         record instance
     */
    public synchronized int[] getAttributeIDs() {
        // Ids come out in Hashtable order, not sorted. The method is synchronized so the array
        // size and the enumerated keys come from the same state of attrs.
        int[] ids = new int[attrs.size()];
        int i = 0;
        for (Enumeration e = attrs.keys(); e.hasMoreElements();) {
            ids[i++] = ((Integer) e.nextElement()).intValue();
        }
        return ids;
    }

    /**
     * Set the modified flag of the service record
     * 
     * @param modified
     *            The flag to be set
     */
    public void setIsModified(boolean modified) {
        isModified = modified;
    }

    /**
     * Get the modified state of the service record
     * 
     * @return True if the service record was modified
     */
    public boolean getIsModified() {
        return isModified;
    }

    /**
     * Returns the value of an attribute in this service record given its
     * attributeID. Returns null if this attribute id is not a valid attribute
     * id in the service record instance.
     * 
     * @param attrID
     *            The attribute id
     * @return attribute set associated with the attribute id
     * @exception IllegalArgumentException
     *                - if attribute id is not an uint16
     */
    public synchronized DataElement getAttributeValue(int attrID) {
        // Attribute ids are uint16, 0..0xFFFF. An id of 0x10000 or -1 throws rather than returning
        // null.
        if (attrID < MIN_ATTRIBUTE_ID || attrID > MAX_ATTRIBUTE_ID) {
            throw new IllegalArgumentException("invalid attribute id");
        }
        return (DataElement) attrs.get(new Integer(attrID));
    }

    /**
     * Sets protocol that will be assigned to this server. This method raises a
     * IllegalArgumentException if the given protocol is unknown.
     * 
     * @param protocol
     *            The protocol used for this connection.
     * @exception IllegalArgumentException
     *                if protocol
     *            is not one of SERVER_PROTOCOL_L2CAP, SERVER_PROTOCOL_SPP,
     *            or SERVER_PROTOCOL_GOEP.
     */
    public void setServerProtocol(int protocol) {
        // Only 1, 2 and 3 are accepted. Anything else throws and leaves the current protocol
        // unchanged.
        switch (protocol) {
        case SERVER_PROTOCOL_L2CAP:
        case SERVER_PROTOCOL_SPP:
        case SERVER_PROTOCOL_GOEP:
            this.protocol = protocol;
            break;
        default:
            throw new IllegalArgumentException("invalid protocol");
        }

    }

    /**
     * Returns the protocol this service record represents.
     * 
     * @return One of SERVER_PROTOCOL_L2CAP, SERVER_PROTOCOL_SPP or
     *         SERVER_PROTOCOL_GOEP constants
     */
    public int getServerProtocol() {
        return protocol;
    }

    /**
     * Get the connection URL associated with this service.
     * 
     * @return A String containing the connection URL associated with this
     *         service
     * @param security
     *            One of NOAUTHENTICATE_NOENCRYPT, AUTHENTICATE_NOENCRYPT, or
     *            AUTHENTICATE_ENCRYPT.
     * @param master
     *            True if this remote device is required to be the master of the
     *            connection when a client opens the connection. Otherwise false
     *            if this remote device is not required to be the master of the
     *            connection when a client opens the connection.
     * @exception IllegalArgumentException
     *                if security is not one of NOAUTHENTICATE_NOENCRYPT,
     *                AUTHENTICATE_NOENCRYPT, or AUTHENTICATE_ENCRYPT.
     */
    public synchronized String getConnectionURL(int security, boolean master) {
        String parameters;

        // Get parameters...
        switch (security) {
        case ServiceRecord.NOAUTHENTICATE_NOENCRYPT:
            parameters = ";authenticate=false;encrypt=false";
            break;
        case ServiceRecord.AUTHENTICATE_NOENCRYPT:
            parameters = ";authenticate=true;encrypt=false";
            break;
        case ServiceRecord.AUTHENTICATE_ENCRYPT:
            parameters = ";authenticate=true;encrypt=true";
            break;
        default:
            throw new IllegalArgumentException(
                    "unknown authentication/encryption settings requested");
        }

        // Example: AUTHENTICATE_NOENCRYPT with master true gives
        // ";authenticate=true;encrypt=false;master=true". Security is checked before the
        // descriptor list, so an invalid value throws even when the URL would have been null.
        parameters = parameters + ";master=" + (master ? "true" : "false");

        // Get the descriptor list
        DataElement de = getProtocolDescriptorList();
        // Null, not an exception, is returned whenever no URL can be built: there is no
        // ProtocolDescriptorList, it does not parse, or it yields no prefix.
        if (de == null) {
            return null;
        }

        // Parse descriptor list
        DescriptorList list = DescriptorList.parseDescriptorList(de);
        if (list == null) {
            return null;
        }

        // Get host address
        String host;
        // A local record has no host device, so its URL points at this device's own address.
        if (getHostDevice() == null) {
            host = ImprontoLocalDevice.getImprontoLocalDevice()
                    .getBluetoothAddress();
        } else {
            host = getHostDevice().getBluetoothAddress();
        }

        // Get URL prefix
        String prefix = list.getConnectionURL(host);
        if (prefix == null) {
            return null;
        }

        return prefix + parameters;
    }

    /**
     * Returns the remote device that this attribute set is associated with, or
     * null if this is a local service record.
     * 
     * @return The RemoteDevice that the service record is associated with
     */
    public RemoteDevice getHostDevice() {
        return device;
    }

    // ImprontoServiceRecord interface...

    /**
     * Sets the attribute value at the id specified.
     * 
     * @param attrID
     * @param attrValue
     */
    public abstract boolean setAttributeValue(int attrID, DataElement attrValue);

    /**
     * Populates this record with the specified attributes.
     * 
     * @param attrIDs
     */
    public abstract boolean populateRecord(int[] attrIDs) throws IOException;

    /**
     * Sets the service class of this service record.
     * 
     * @param serviceClass
     */
    public abstract void setDeviceServiceClasses(int serviceClass);

    /**
     * Performs a Legal-set analysis of attributeIDs in the given array.
     * 
     * @param attributeIDs
     *            The array of attrIds
     * @exception NullPointerException
     * 		If the specified argument
     *            is null
     * @exception IllegalArgumentException
     *                If the specified array contains duplicates or does not
     *                contain at least one element or contains more elements
     *                then the stack supports as reported by
     *                <code>bluetooth.sd.attr.retrievable.max</code>
     */
    public static void checkAttributeIDSet(int[] attributeIDs) {
        // A null array fails here with NullPointerException from reading its length. Checks run in
        // order: empty, over the stack's maximum, then each id for range before duplicates.
        if (attributeIDs.length == 0) {
            throw new IllegalArgumentException("no attributes specified");
        }

        // Make sure the size of the set is below the max
        if (attributeIDs.length > ImprontoLocalDevice.getImprontoLocalDevice()
                .getBluetoothSDAttrRetrievableMax()) {
            throw new IllegalArgumentException("too many attributes");
        }

        // Check for duplicates
        Vector all = new Vector();
        // Example: {4, 4} fails as a duplicate and {4, 70000} as out of range. The linear Vector
        // search is bounded by the retrievable maximum checked above.
        for (int i = 0; i < attributeIDs.length; i++) {
            if (attributeIDs[i] < MIN_ATTRIBUTE_ID || attributeIDs[i] > MAX_ATTRIBUTE_ID) {
                throw new IllegalArgumentException("invalid attribute id");
            }
            Integer id = new Integer(attributeIDs[i]);
            if (all.contains(id)) {
                throw new IllegalArgumentException("duplicate attribute id");
            }
            all.addElement(id);
        }
    }

    /**
     * Sets the attribute value without checking anything. A null value
     * removes the attribute.
     * 
     * @param attrID
     * @param attrValue
     * @return true if the record was changed
     */
    protected synchronized boolean setAttributeValueUnchecked(int attrID,
            DataElement attrValue) {

        Integer idobj = new Integer(attrID);
        // A non-null value always counts as a change, even when it equals the stored one.
        if (attrValue != null) {
            attrs.put(idobj, attrValue);
            setIsModified(true);
            return true;
        } else {
            // Removing an id that is absent returns false and leaves the modified flag untouched.
            if (attrs.remove(idobj) != null) {
                setIsModified(true);
                return true;
            }
            return false;
        }

    }

    // Standard attributes...

    /**
     * Gets the list specified by the ServiceClassIDList attribute.
     * 
     * @return Null if the ServiceClassIDList attribute is not specified,
     *         otherwise the returned array will not be null. The array will be
     *         sorted such that element zero is the first ServiceClass UUID
     *         specified by the ServiceClassIDList attribute
     */
    public UUID[] getServiceClassIDList() {
        DataElement de = getAttributeValue(SERVICE_CLASS_ID_LIST);
        if (de == null) {
            return null;
        }

        // The array is sized from getSize() and filled by counting. This relies on the sequence's
        // element count matching its enumeration, and each element is cast to UUID.
        UUID[] list = new UUID[de.getSize()];
        int i = 0;

        // Iterate over the elements and get the UUIDs
        for (Enumeration e = (Enumeration) de.getValue(); i < list.length; i++) {
            de = (DataElement) e.nextElement();
            list[i] = (UUID) de.getValue();
        }
        return list;
    }

    /**
     * Gets the ServiceID atttribute. This attribute is used as a primary
     * identifier for the service.
     * 
     * @return ServiceID value or null if this attribute is not specified
     */
    public UUID getServiceID() {
        DataElement de = getAttributeValue(SERVICE_ID);
        if (de == null) {
            return null;
        }
        return (UUID) de.getValue();
    }

    /**
     * Gets the ProtocolDescriptorList atttribute. This attribute describes the
     * PDUs and protocols that must be supported by the service.
     * 
     * @return ProtocolDescriptorList value in the form
     *         <code>DataElement</code> or null if this attribute is not
     *         specified
     */
    public DataElement getProtocolDescriptorList() {
        return getAttributeValue(PROTOCOL_DESCRIPTOR_LIST);
    }

    /**
     * Gets the ServiceName atttribute of the primary human-readable language.
     * 
     * @return ServiceName value or null if this attribute is not specified
     */
    public String getServiceName() {
        // The ServiceName sits at offset 0 from this base, matching the name getAttributeName()
        // gives id 256.
        return getServiceName(PRIMARY_LANGUAGE_BASE);
    }

    /**
     * Gets the ServiceName atttribute of a specific human-readable language.
     * 
     * @param languageBase -
     *            The language base, 0x100 for english
     * @return ServiceName value or null if this attribute is not specified
     */
    public String getServiceName(int languageBase) {
        // There is no bounds check here. A base that pushes the id above 0xFFFF makes
        // getAttributeValue() throw IllegalArgumentException.
        DataElement de = getAttributeValue(languageBase + SERVICE_NAME);
        if (de == null) {
            return null;
        }
        return (String) de.getValue();
    }

    /**
     * Returns the <code>long</code> value of the
     * <code>ServiceRecordHandle</code> atttribute. This attribute uniquely
     * identifies a service record within an SDP server.
     * 
     * @return ServiceRecordHandle value or -1 if this attribute is not
     *         specified
     */
    public long getServiceRecordHandle() {
        DataElement de = getAttributeValue(SERVICE_RECORD_HANDLE);
        if (de == null) {
            // -1 cannot clash with a handle set through LocalServiceRecord, which accepts only
            // 0x10000..0xFFFFFFFF.
            return -1;
        }
        return de.getLong();
    }

    /**
     * Returns a string representation of this <code>ServiceRecord</code> in
     * the format <br>
     * <code>attrID=attrValue,</code> <br>
     * Attribute IDs are represented using the standard names, if any,
     * otherwise they are represented as decimal values.
     * 
     * @return a String representation of this ServiceRecord
     */
    public synchronized java.lang.String toString() {
        StringBuffer sb = new StringBuffer();

        // Iterate over all of the attrIDs in the Service Record
        // and append the attrID=attrValue pairs to the string
        int[] attrArray = getAttributeIDs();

        // The calls below re-enter this object's lock, so the ids and values printed come from one
        // consistent state.
        for (int i = 0; i < attrArray.length; i++) {
            int currentID = attrArray[i];
            if (i != 0) {
                sb.append(", ");
            }
            // Ids without a standard name print in decimal, e.g. attribute 300 prints as "300="
            // followed by its value.
            String attrName = getAttributeName(currentID);
            if (attrName == null) {
                attrName = Integer.toString(currentID);
            }
            DataElement attrValue = getAttributeValue(currentID);
            sb.append(attrName).append("=").append(attrValue);
        }

        return sb.toString();
    }

    /**
     * Return the attribute name according to the Bluetooth spec
     * 
     * @param attrID
     *            The attribute ID
     * @return The name of the attribute, or null if unknown
     */
    public static String getAttributeName(int attrID) {
        // Only these fixed ids are named, and the 256..258 names assume language base 0x100. Every
        // other id returns null.
        switch (attrID) {
        case SERVICE_RECORD_HANDLE:
            return "ServiceRecordHandle";
        case SERVICE_CLASS_ID_LIST:
            return "ServiceClassIDList";
        case SERVICE_RECORD_STATE:
            return "ServiceRecordState";
        case SERVICE_ID:
            return "ServiceID";
        case PROTOCOL_DESCRIPTOR_LIST:
            return "ProtocolDescriptorList";
        case BROWSE_GROUP_LIST:
            return "BrowseGroupList";
        case LANGUAGE_BASED_ATTRIBUTE_ID_LIST:
            return "LanguageBasedAttributeIDList";
        case SERVICE_INFO_TIME_TO_LIVE:
            return "ServiceInfoTimeToLive";
        case SERVICE_AVAILABILITY:
            return "ServiceAvailability";
        case PROFILE_DESCRIPTOR_LIST:
            return "BluetoothProfileDescriptorList";
        case DOCUMENTATION_URL:
            return "DocumentationURL";
        case CLIENT_EXECUTABLE_URL:
            return "ClientExecutableURL";
        case ICON_URL:
            return "IconURL";
        case PRIMARY_LANGUAGE_BASE + SERVICE_NAME:
            return "ServiceName";
        case PRIMARY_LANGUAGE_BASE + SERVICE_DESCRIPTION:
            return "ServiceDescription";
        case PRIMARY_LANGUAGE_BASE + PROVIDER_NAME:
            return "ProviderName";
        case VERSION_NUMBER_LIST:
            return "VersionNumberList";
        case SERVICE_DATABASE_STATE:
            return "ServiceDatabaseState";
        case SERVICE_VERSION:
            return "ServiceVersion";
        default:
            return null;
        }
    }

}
