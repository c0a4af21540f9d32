package com.soltaren.io.protocol.btgoep;

import com.soltaren.impronto.discovery.LocalServiceRecord;
import com.soltaren.impronto.obex.ImprontoOBEXConnection;
import com.soltaren.impronto.obex.ImprontoOBEXConnectionNotifier;
import com.soltaren.impronto.util.BluetoothConstants;
import com.soltaren.impronto.util.UUIDUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Custom protocol handler for the btgoep: scheme.  Delegates to the
 * btspp: scheme and wraps the resulting connection in OBEX.
 */
public class ProtocolHandler extends com.soltaren.io.protocol.ProtocolHandler {
	
	/**
	 * One shared btspp handler does the RFCOMM work for every btgoep connection.
	 */
	private static com.soltaren.io.protocol.btspp.ProtocolHandler sppHandler = new com.soltaren.io.protocol.btspp.ProtocolHandler();
	
	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		
		// The RFCOMM connection must exist first, because the service record patched below belongs
		// to it.
		Connection conn = sppHandler.open(name, mode, timeouts);
		
		// A localhost URL opens a server, so conn is a notifier with a local service record; any
		// other URL gives a client stream.
		if (name.startsWith("//localhost")) {
			// patch the service record, then wrap
			LocalDevice dev = LocalDevice.getLocalDevice();
			ServiceRecord record= dev.getRecord(conn);
			
			//Add the obex stuff around the serial port stuff
			UUIDUtil.addToProtocolDescriptorList(record, BluetoothConstants.OBEX_UUID);
			//Remove serial port from the service class IDs
			Vector newids = new Vector();
			// The value is expected to be a sequence whose elements each wrap a UUID; any other
			// shape fails the casts below.
			DataElement idList = record.getAttributeValue(BluetoothConstants.SERVICE_CLASS_ID_LIST);
			for(Enumeration dataEls = (Enumeration)idList.getValue(); dataEls.hasMoreElements();) {
				DataElement tmpID = (DataElement)dataEls.nextElement();
				UUID tmpUUID = (UUID)tmpID.getValue();
				// Every serial port entry is dropped, and the other IDs keep their order; if
				// serial port was the only ID, the new list is empty.
				if(!tmpUUID.equals(BluetoothConstants.SERIAL_PORT_UUID)) {
					newids.addElement(tmpUUID);
				}
			}
			UUID[] ids= new UUID[newids.size()];
			newids.copyInto(ids);
			
			((LocalServiceRecord)record).setServiceClassIDList(ids);
			
			// OBEX goes into the protocol descriptor list before the notifier is wrapped, so the
			// record describes OBEX over RFCOMM.
			return new ImprontoOBEXConnectionNotifier((StreamConnectionNotifier) conn);
		} else {
			StreamConnection streamConn = (StreamConnection) conn;
			return new ImprontoOBEXConnection(streamConn);		
		}
	}
}
