/*
 * Opens RFCOMM serial-port connections for btspp: URLs by parsing the URL into a parameter table,
 * settling the security flags, then calling the RFCommConnectionManager of ImprontoLocalDevice.
 * //localhost URLs become server notifiers identified by a UUID, and other hosts become client
 * connections to an address and channel. Unlike the L2CAP handler, no MTU options are accepted
 * here.
 */
package com.soltaren.io.protocol.btspp;

import com.soltaren.impronto.ImprontoLocalDevice;
import com.soltaren.impronto.rfcomm.RFCommConnectionManager;

import java.io.IOException;
import java.util.Hashtable;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * Custom protocol handler for the btspp: scheme.  Nearly all the
 * work is done by the RFCOMM connection manager of ImprontoLocalDevice.
 */
public class ProtocolHandler extends com.soltaren.io.protocol.ProtocolHandler {
	
	/**
	 * Parses in URL order: the leading //, then either localhost, a colon, a UUID and the server
	 * options, or an address, a colon, a channel number and the client options. "type" is always
	 * put, so open can cast and compare it directly.
	 */
	Hashtable parseConnectorURL(String name) {
		Hashtable out=new Hashtable();
		
		reset();
		if (!consumeString("//",name)) {
			throw new IllegalArgumentException("bad url (should begin with //): " + name);
		}
		
		if (consumeString("localhost",name)) {
			out.put("type","server");
			consumeColon(name);
			consumeUUID(name,out);
			// Only servers accept name and authorize, so the client list is shorter.
			consumeParams(name,out,
					new String[] {
						"name", "master", "encrypt", "authorize",
						"authenticate"
					});
		} else {
			out.put("type","client");
			consumeAddress(name,out);
			consumeColon(name);
			consumeChannel(name,out);
			consumeParams(name,out,
					new String[] { "master", "encrypt", "authorize",
								   "authenticate" });
		}
		
		return out;
	}
	
	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		
		// A null name or an unknown mode is refused before any parsing is done.
		if (name == null) throw new NullPointerException();
		if (mode != Connector.READ && mode != Connector.WRITE
				&& mode != Connector.READ_WRITE) {
			throw new IllegalArgumentException("invalid mode: " + mode);
		}
		
		Hashtable params = parseConnectorURL(name);
		
		boolean clientSide = ((String) params.get("type")).equals("client");
		
		UUID uuid = (UUID) params.get("uuid");
		String address = (String) params.get("address");
		Integer channel = (Integer) params.get("channel");
		String connectionEventName = (String) params.get("name");
		Boolean authenticate = (Boolean) params.get("authenticate");
		Boolean encrypt = (Boolean) params.get("encrypt");
		Boolean authorize = (Boolean) params.get("authorize");
		Boolean master = (Boolean) params.get("master");
		
		if (authorize == null) {
			authorize = FALSE;
		} else {
			// A client URL carrying authorize at all, true or false, throws
			// IllegalArgumentException.
			if (clientSide) {
				throw new IllegalArgumentException("cannot authorize");
			}
			// authorize=true forces authenticate to TRUE when it is unset, and throws
			// UNACCEPTABLE_PARAMS when it is explicitly false.
			if (authorize.booleanValue()) {
				if (authenticate == null) {
					authenticate = TRUE;
				} else if (!authenticate.booleanValue()) {
					throw new BluetoothConnectionException(BluetoothConnectionException.UNACCEPTABLE_PARAMS, "cannot authorize without authentication");
				}
			}
		}
		
		if (encrypt == null) {
			encrypt = FALSE;
		} else if (encrypt.booleanValue()) {
			if (authenticate == null) {
				authenticate = TRUE;
			} else if (!authenticate.booleanValue()) {
				throw new BluetoothConnectionException(BluetoothConnectionException.UNACCEPTABLE_PARAMS, "cannot encrypt without authentication");
			}
		}

		// Defaulting to FALSE has to come after both checks above, or an unset authenticate would
		// look explicitly false and throw.
		if (authenticate == null) {
			authenticate = FALSE;
		}
		if (master == null) {
			master = FALSE;
		}
		
		// Under JSR-82 this throws BluetoothStateException if the local device cannot be
		// initialized, so failure surfaces before the manager call.
		LocalDevice.getLocalDevice();
		
		ImprontoLocalDevice local = ImprontoLocalDevice.getImprontoLocalDevice();
		RFCommConnectionManager rfcommcman = local.getRFCommConnectionManager();
		if (clientSide) {
			return rfcommcman.createRFCommConnection(
					address, channel, authenticate, encrypt, master,
					mode, timeouts);
		} else {
			return rfcommcman.createRFCommConnectionNotifier(
					uuid, connectionEventName, authenticate, encrypt, 
					authorize, master, mode, timeouts);
		}
	}
}
