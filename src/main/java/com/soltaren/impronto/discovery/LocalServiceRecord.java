package com.soltaren.impronto.discovery;

import java.io.IOException;

import javax.bluetooth.DataElement;
import javax.bluetooth.ServiceRegistrationException;
import javax.bluetooth.UUID;

/**
 * Represent the service advertised by the local device.
 */
public abstract class LocalServiceRecord extends ImprontoServiceRecord {

    /**
     * Creates a LocalServiceRecord instance which is uninitialized.
     * 
     * @param protocol
     *            Service record associate protocol
     **/
    protected LocalServiceRecord(int protocol) {
        // The superclass validates the protocol, leaves the host device null and stores the public
        // browse group, so the new record starts out modified.
        super(protocol);
    }

    /**
     * Remove the service record from the local service database. Once removed,
     * a LocalServiceRecord no longer represents a remotely accessible service
     * and the service attributes SHOULD NOT be manipulated or queried.
     * 
     * @exception IOException
     *                - if the remove operation is unsuccessful
     */
    public abstract void remove() throws IOException;

    /**
     * Modifies the entries in the SDDB database to match the values set in the
     * ServiceRecord. If the associated Service is no longer registered in the
     * SDDB database, the update call will throw a ServiceRegistrationException.
     * 
     * @exception ServiceRegistrationException
     *                - if the service is no longer in the SDDB
     */
    public abstract void update() throws ServiceRegistrationException;

    // ImprontoServiceRecord interface...

    /**
     * Adds the given service classes to this local service record.
     * 
     * @param serviceClass
     *            Service class for this local service record
     * @exception IllegalArgumentException 
     *            If serviceClass is zero or has bits outside 0xff0000
     */
    public void setDeviceServiceClasses(int serviceClass) {
        // Only bits 16..23 may be set: 0x020000 is accepted, while 0 and 0x000100 are rejected.
        // Classes are OR-ed in and never cleared, so adding 0x020000 then 0x100000 leaves
        // 0x120000.
        if ((serviceClass == 0)
                || ((serviceClass & ~0xff0000) != 0)) {
            throw new IllegalArgumentException("invalid service class");
        }

        // Accumulate the serviceClasses set
        serviceClasses |= serviceClass;

        // Mark the record as modified
        setIsModified(true);
    }

    /**
     * Doesn't apply for local service records.
     * 
     * @exception RuntimeException 
     *            Always, since service record was obtained from local device
     */
    public synchronized boolean populateRecord(int[] attrIDs)
            throws IOException {

        // A local service record cannot be populated from a device.
        throw new RuntimeException(
                "service record was obtained from local device");
    }

    // Attribute accessors...

    /**
     * Sets the attribute value at the id specified. Calling setAttributeValue
     * with null will remove the specified attribute.
     * 
     * @param attrID
     *            The ID of the attribute to set. The id
     *            SERVICE_RECORD_HANDLE_ATTRID is reserved and may never be set
     *            as it is maintained by the stack.
     * @param attrValue
     *            the attribute set or null to remove the attribute
     * @exception IllegalArgumentException
     *                - if the attribute id is not an short uint
     * @exception IllegalArgumentException
     *                - if attrId equals to SERVICE_RECORD_HANDLE_ATTRID
     */
    public synchronized boolean setAttributeValue(int attrID,
            DataElement attrValue) {

        // Id 0 is tested before the range check so it gets its own message. The handle can only be
        // written through setServiceRecordHandle(), which bypasses this method.
        if (attrID == SERVICE_RECORD_HANDLE) {
            throw new IllegalArgumentException(
                    "cannot set service record handle");
        }
        if (attrID < MIN_ATTRIBUTE_ID || attrID > MAX_ATTRIBUTE_ID) {
            throw new IllegalArgumentException(attrID + " is not uint16");
        }

        // A null value removes the attribute. The result is false only when nothing was stored
        // under that id.
        return setAttributeValueUnchecked(attrID, attrValue);
    }

    /**
     * Sets the list which will be reflected by the ServiceClassIDList
     * attribute.
     * 
     * @param serviceClassIDs
     *            Service class UUID list, number 0 is first Service class UUID
     * @exception IllegalArgumentException
     *                - if serviceClassIDs.length==0
     * @exception NullPointerException
     * 		- if serviceClassId is null
     */
    public void setServiceClassIDList(UUID[] serviceClassIDs) {
        // Array elements are not checked here. Each one is wrapped as a UUID DataElement in order,
        // so index 0 stays first in what getServiceClassIDList() returns.
        if (serviceClassIDs == null) {
            throw new NullPointerException();
        }
        if (serviceClassIDs.length == 0) {
            throw new IllegalArgumentException(
                    "cannot have zero length ServiceClassIDList");
        }

        // Get the element
        DataElement attr = new DataElement(DataElement.DATSEQ);
        for (int i = 0; i < serviceClassIDs.length; i++) {
            attr.addElement(new DataElement(DataElement.UUID,
                    serviceClassIDs[i]));
        }
        setAttributeValue(SERVICE_CLASS_ID_LIST, attr);

    }

    /**
     * Sets the service ID to the UUID provided.
     * 
     * @param serviceID
     *            the value of the SERVICE_ID attribute
     * @exception NullPointerException
     *                - if serviceID is null
     */
    public void setServiceID(UUID serviceID) {
        if (serviceID == null) {
            throw new NullPointerException();
        }
        setAttributeValue(SERVICE_ID, new DataElement(DataElement.UUID,
                serviceID));
    }

    /**
     * Sets the ProtocolDescriptorList of the service record.
     * 
     * @param protocolList
     *            the attribute set which defines this attribute value
     * @exception NullPointerException
     *                - if protocolList is null
     * @exception IllegalArgumentException
     *                - if protocolList is not a DATALT or DATSEQ
     */
    public void setProtocolDescriptorList(DataElement protocolList) {
        if (protocolList == null) {
            throw new NullPointerException();
        }
        // Only the outer type is checked; the list's contents are stored as given.
        if (protocolList.getDataType() != DataElement.DATSEQ
                && protocolList.getDataType() != DataElement.DATALT) {
            throw new IllegalArgumentException(
                    "ProtocolDescriptorList attribute must be DATALT or DATSEQ");
        }
        setAttributeValue(PROTOCOL_DESCRIPTOR_LIST, protocolList);
    }

    /**
     * Sets the service name attribute for the English language base 0x100.
     * 
     * @param serviceName
     *            Service human readable name
     * @exception NullPointerException
     *                - if serviceName is null
     */
    public void setServiceName(String serviceName) {
        setServiceName(256, serviceName);
    }

    /**
     * Sets the service name attribute for the specified language base
     * 
     * @param languageBase
     *            The human language base (0x100 for english)
     * @param serviceName
     *            Service human readable name
     * @exception NullPointerException
     *                - if serviceName is null
     * @exception IllegalArgumentException
     *                - if languageBase is < 0x100
     */
    public void setServiceName(int languageBase, String serviceName) {

        // Bases below 0x100 would land on ids 0..255, where getAttributeName() names the universal
        // attributes. The upper bound is left to setAttributeValue(), which rejects a resulting id
        // above 0xffff.
        if (languageBase < 256) {
            throw new IllegalArgumentException("invalid language base");
        }
        if (serviceName == null) {
            throw new NullPointerException();
        }

        setAttributeValue(languageBase + 0,
                new DataElement(DataElement.STRING, serviceName));

    }

    /**
     * Sets the service record handle. This creates a
     * <code>DataElement</code> of the <code>DataElement.U_INT_4</code> type
     * holding <code>newHandle</code> and sets it as the value of the
     * ServiceRecordHandle attribute.
     * 
     * @param newHandle
     *            service record handle for this service
     * @exception IllegalArgumentException
     *                - if newHandle is not in the interval [0x10000,0xffffffff]
     */
    public void setServiceRecordHandle(long newHandle) {
        // The accepted range is 0x10000 up to the U_INT_4 maximum; 0xFFFF and 0x100000000 are
        // rejected. The value is written unchecked because setAttributeValue() refuses id 0.
        if (newHandle < 0x10000 || newHandle > 0xffffffffL) {
            throw new IllegalArgumentException(
                    "invalid service record handle");
        }

        setAttributeValueUnchecked(SERVICE_RECORD_HANDLE, new DataElement(
                DataElement.U_INT_4, newHandle));
    }

}
