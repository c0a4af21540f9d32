package com.soltaren.impronto.discovery;

import com.soltaren.impronto.util.BluetoothConstants;

import java.util.Enumeration;

import javax.bluetooth.DataElement;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * A simple service record value validation class. 
 */
public class ServiceRecordHelper implements BluetoothConstants {

	/**
	 * Check the service ID attribute. It returns successfully if 
     * <code>SERVICE_ID</code>
	 * attribute have a valid value.
     *
	 * @param serviceRecord The service record to check
	 * @param validServiceID A valid <code>UUID</code> for this service, or null.
     * @exception IllegalArgumentException If the
	 *                serviceRecord is invalid.
     */
	public static void validateServiceID(ServiceRecord serviceRecord, UUID validServiceID) {
		DataElement serviceID = serviceRecord.getAttributeValue(SERVICE_ID);

		if (serviceID == null)
			throw new IllegalArgumentException("the SERVICE_ID is mandatory");

		if (serviceID.getDataType() != DataElement.UUID)
			throw new IllegalArgumentException("the SERVICE_ID must be a UUID");

		// With validServiceID null, any UUID is accepted; otherwise the stored UUID must equal it.
		if (null != validServiceID && !serviceID.getValue().equals(validServiceID))
			throw new IllegalArgumentException("the SERVICE_ID is fixed");
    }

	/**
	 * Check the service id list attribute. It returns successfully if 
     * <code>SERVICE_CLASS_ID_LIST</code>
	 * attribute is a DATSEQ of UUID elements.
	 * 
	 * @param serviceRecord The service record to check
	 * @exception IllegalArgumentException If the serviceRecord is invalid.
	 */
	public static void validateServiceClassIDList(ServiceRecord serviceRecord) {
		DataElement serviceClassIDList = serviceRecord.getAttributeValue(SERVICE_CLASS_ID_LIST);

		if (serviceClassIDList == null)
			throw new IllegalArgumentException("the SERVICE_CLASS_ID_LIST is mandatory");

		if (serviceClassIDList.getDataType() != DataElement.DATSEQ)
			throw new IllegalArgumentException("the SERVICE_CLASS_ID_LIST must be a DATSEQ");

		// Only element types are checked, so an empty DATSEQ passes.
		for (Enumeration e = (Enumeration) serviceClassIDList.getValue(); e.hasMoreElements();) {
			DataElement curServiceClassID = (DataElement) e.nextElement();

			if (curServiceClassID.getDataType() != DataElement.UUID)
				throw new IllegalArgumentException("the SERVICE_CLASS_ID_LIST DATSEQ must only contain UUID elements");
		}
	}

	/**
	 * Check the protocol descriptor list attribute. It returns successfully if it is 
     * a non-empty DATSEQ, or a non-empty DATALT of non-empty DATSEQs.
     *
	 * @param serviceRecord The service record to check
	 * @param uniqueL2CAPPSM the L2CAP PSM
     * @exception IllegalArgumentException If the
	 * 		serviceRecord is invalid.
     */
	public static void validateL2CAPProtocolDescriptorList(ServiceRecord serviceRecord, int uniqueL2CAPPSM) {
		DataElement protocolDescriptorList = serviceRecord.getAttributeValue(PROTOCOL_DESCRIPTOR_LIST);

		if (protocolDescriptorList == null)
			throw new IllegalArgumentException("the PROTOCOL_DESCRIPTOR_LIST is mandatory");

		// A DATALT must hold at least one entry, and each entry must itself be a non-empty DATSEQ.
		// The return skips the DATSEQ-only check below.
		if (protocolDescriptorList.getDataType() == DataElement.DATALT) {
			Enumeration e = (Enumeration) protocolDescriptorList.getValue();
			if (!e.hasMoreElements())
				throw new IllegalArgumentException("the PROTOCOL_DESCRIPTOR_LIST contains an empty DATALT");
			while (e.hasMoreElements()) {
				DataElement protocolDescriptorListSeq = (DataElement) e.nextElement();
				validateL2CAPProtocolDescriptorListSEQ(protocolDescriptorListSeq, uniqueL2CAPPSM);
			}
			return;
		}

		if (protocolDescriptorList.getDataType() != DataElement.DATSEQ)
			throw new IllegalArgumentException("the PROTOCOL_DESCRIPTOR_LIST must be a DATSEQ or DATALT");

		validateL2CAPProtocolDescriptorListSEQ(protocolDescriptorList, uniqueL2CAPPSM);
	}

	private static void validateL2CAPProtocolDescriptorListSEQ(DataElement protocolDescriptorListSeq, int uniqueL2CAPPSM) {
		if (protocolDescriptorListSeq.getDataType() != DataElement.DATSEQ)
			throw new IllegalArgumentException("the PROTOCOL_DESCRIPTOR_LIST does not contain a DATSEQ where expected");

		// The loop body runs once, so the only rule enforced is that the sequence has at least one
		// element.
		for (Enumeration pdl_e = (Enumeration) protocolDescriptorListSeq.getValue(); ;) {
			if (!pdl_e.hasMoreElements())
				throw new IllegalArgumentException("the PROTOCOL_DESCRIPTOR_LIST contains an empty DATSEQ");
			break;
		}
	}

	/**
	 * This method returns a protocol descriptor list of the L2CAP type.
	 * @param psm The protocol/service multiplexer
	 * @return <code>DataElement</code> containing the protocol descriptor list 
	 */
	public static DataElement createL2CAPProtocolDescriptorList(int psm) {
		// This builds DATSEQ{ DATSEQ{ UUID L2CAP, U_INT_2 psm } }, which satisfies
		// validateL2CAPProtocolDescriptorList().
		DataElement protocolDescriptorList = new DataElement(DataElement.DATSEQ);
		protocolDescriptorList.addElement(createL2CAPProtocolDescriptorListEntry(psm));
		return protocolDescriptorList;
	}

	/**
	 * Creates a new L2CAP protocol descriptor list entry for a
	 * {@link javax.bluetooth.ServiceRecord}.
	 * @param psm The protocol/service multiplexer
	 * @return <code>DataElement</code> containing the protocol descriptor list 
	 */ 
	public static DataElement createL2CAPProtocolDescriptorListEntry(int psm) {
		DataElement protocolDescriptorListEntry = new DataElement(DataElement.DATSEQ);
		UUID l2capUUID = L2CAP_UUID;
		protocolDescriptorListEntry.addElement(new DataElement(DataElement.UUID, l2capUUID));
		// The PSM is stored as U_INT_2, an unsigned 16-bit value.
		protocolDescriptorListEntry.addElement(new DataElement(DataElement.U_INT_2, psm));
		return protocolDescriptorListEntry;
	}
	
}
