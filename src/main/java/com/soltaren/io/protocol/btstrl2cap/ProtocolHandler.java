/*
 * Gives btstrl2cap: URLs stream-style connections by opening the same URL under btl2cap: and
 * adapting the L2CAP result. Client connections become a StreamConnectionAdapter. For //localhost,
 * the service record first gains the STRL2CAP UUID in its protocol descriptor list, then the
 * notifier is wrapped in a StreamConnectionNotifierAdapter.
 */
package com.soltaren.io.protocol.btstrl2cap;

import com.soltaren.impronto.strl2cap.StreamConnectionAdapter;
import com.soltaren.impronto.strl2cap.StreamConnectionNotifierAdapter;
import com.soltaren.impronto.util.BluetoothConstants;
import com.soltaren.impronto.util.UUIDUtil;

import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public class ProtocolHandler extends com.soltaren.io.protocol.ProtocolHandler {
	
	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		
		// The btl2cap: connection is opened before the host check, so both branches work on its
		// result.
		Connection conn=Connector.open("btl2cap:" + name, mode, timeouts);
		if(!name.startsWith("//localhost")) {
			L2CAPConnection l2conn=(L2CAPConnection)conn;
			return new StreamConnectionAdapter(l2conn);	
		} else {
			// patch the service record, then wrap
			LocalDevice dev=LocalDevice.getLocalDevice();
			ServiceRecord record=dev.getRecord(conn);
			// The record is looked up from the unwrapped L2CAP notifier, so patching has to happen
			// before it is wrapped.
			UUIDUtil.addToProtocolDescriptorList(record, BluetoothConstants.STRL2CAP_UUID);
			return new StreamConnectionNotifierAdapter((L2CAPConnectionNotifier)conn);
		}
	}
}
