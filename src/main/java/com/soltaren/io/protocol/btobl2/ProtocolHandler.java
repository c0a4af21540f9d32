/*
 * Builds OBEX connections for btobl2: URLs by reopening the same URL under the btstrl2cap: scheme
 * through Connector and wrapping the result. Client URLs get an ImprontoOBEXConnection. For
 * //localhost URLs, the service record gains the OBEX UUID before the notifier is wrapped in an
 * ImprontoOBEXConnectionNotifier.
 */
package com.soltaren.io.protocol.btobl2;

import com.soltaren.impronto.obex.ImprontoOBEXConnection;
import com.soltaren.impronto.obex.ImprontoOBEXConnectionNotifier;
import com.soltaren.impronto.util.BluetoothConstants;
import com.soltaren.impronto.util.UUIDUtil;

import java.io.IOException;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Custom protocol handler for the btobl2: scheme.  Delegates to the
 * btstrl2cap: scheme, and wraps the connection.
 */
public class ProtocolHandler extends com.soltaren.io.protocol.ProtocolHandler {
	
	public Connection open(String name, int mode, boolean timeouts) throws IOException {

		// The name is dereferenced here, so a null name fails with NullPointerException before any
		// connection is opened.
		if(!name.startsWith("//localhost")) {
			Connection conn=Connector.open("btstrl2cap:" + name, mode, timeouts);
			StreamConnection streamConn=(StreamConnection)conn;
			return new ImprontoOBEXConnection(streamConn);
		} else {
			// patch the service record, then wrap
			Connection conn=Connector.open("btstrl2cap:" + name, mode, timeouts);
			LocalDevice dev=LocalDevice.getLocalDevice();
			ServiceRecord record=dev.getRecord(conn);
			// The record is patched before wrapping, because getRecord is given the btstrl2cap
			// notifier itself.
			UUIDUtil.addToProtocolDescriptorList(record, BluetoothConstants.OBEX_UUID);
			return new ImprontoOBEXConnectionNotifier((StreamConnectionNotifier)conn);
		}
	}
	
}
