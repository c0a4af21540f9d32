/*
 * Opens L2CAP connections for btl2cap: URLs. It parses the URL into a parameter table, checks the
 * security and MTU options and fills in their defaults, then hands off to the
 * L2CAPConnectionManager held by ImprontoLocalDevice. A URL starting //localhost yields a server
 * notifier keyed by a UUID, and any other host yields a client connection to an address and PSM.
 * parseConnectorURL fills the table that open reads, and open makes every Boolean option non-null
 * before the manager call.
 */
package com.soltaren.io.protocol.btl2cap;

import com.soltaren.impronto.ImprontoLocalDevice;
import com.soltaren.impronto.l2cap.L2CAPConnectionManager;

import java.io.IOException;
import java.util.Hashtable;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * Custom protocol handler for the btl2cap: scheme.  Nearly all the
 * work is done by the L2CAP connection manager of ImprontoLocalDevice.
 */
public class ProtocolHandler extends com.soltaren.io.protocol.ProtocolHandler {
	
	/**
	 * Consumes the URL left to right through the inherited parser: first the leading //, then
	 * either localhost, a colon, a UUID and server options, or an address, a colon, a PSM and
	 * client options. The "type" entry is put on both branches, so open can read it without a null
	 * check.
	 */
	Hashtable parseConnectorURL(String name) {
		Hashtable out = new Hashtable();

		reset();
		if (!consumeString("//", name)) {
			throw new IllegalArgumentException("bad url, should begin with //");
		}
		
		if (consumeString("localhost", name)) {
			out.put("type", "server");
			consumeColon(name);
			consumeUUID(name, out);
			// Server URLs may also carry name and authorize, which the client option list leaves
			// out.
			consumeParams(name, out, new String[] {
					"name", "master", "encrypt", "authorize", "authenticate",
					"receivemtu", "transmitmtu"
			});
		} else {
			out.put("type", "client");
			consumeAddress(name, out);
			consumeColon(name);
			consumePSM(name, out);
			consumeParams(name, out, new String[] {
					"master", "encrypt", "authorize", "authenticate",
					"receivemtu", "transmitmtu"
			});
		}
		
		return out;
	}
	
	public Connection open(String name, int mode, boolean timeouts)
			throws IOException, BluetoothConnectionException {
		
		// A null name is refused before parsing, and any mode other than READ, WRITE or READ_WRITE
		// is refused next.
		if (name == null) throw new NullPointerException();
		if (mode != Connector.READ && mode != Connector.WRITE
				&& mode != Connector.READ_WRITE) {
			throw new IllegalArgumentException("invalid mode");
		}
		
		Hashtable params = parseConnectorURL(name);
		
		boolean clientSide = ((String) params.get("type")).equals("client");
		
		UUID uuid = (UUID) params.get("uuid");
		String address = (String) params.get("address");
		Integer psm = (Integer) params.get("psm");
		Integer receivemtu = (Integer) params.get("receivemtu");
		Integer transmitmtu = (Integer) params.get("transmitmtu");
		String connectionEventName = (String) params.get("name");
		Boolean authenticate = (Boolean) params.get("authenticate");
		Boolean encrypt = (Boolean) params.get("encrypt");
		Boolean authorize = (Boolean) params.get("authorize");
		Boolean master = (Boolean) params.get("master");

		// An MTU of zero or less is refused. An absent receive MTU becomes 672 below, and an
		// absent transmit MTU becomes -1.
		if (receivemtu != null
				&& receivemtu.intValue() <= 0) {
			throw new IllegalArgumentException("invalid receive MTU");
		}
		if (transmitmtu != null
				&& transmitmtu.intValue() <= 0) {
			throw new IllegalArgumentException("invalid transmit MTU");
		}
		
		int imtu = (receivemtu == null) ? 672 : receivemtu.intValue();
		int omtu = (transmitmtu == null) ? -1 : transmitmtu.intValue();
		
		if (authorize == null) {
			authorize = FALSE;
		} else {
			// Any authorize option on a client URL is refused, even authorize=false, because only
			// a null value skips this check.
			if (clientSide) {
				throw new IllegalArgumentException("cannot authorize");
			}
			// Authorization implies authentication: authorize=true with no authenticate sets it
			// TRUE, while authorize=true;authenticate=false throws UNACCEPTABLE_PARAMS.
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
		
		// Authenticate is defaulted to FALSE only here, after both checks above have had the
		// chance to force it TRUE. Moving this earlier would make encrypt=true alone fail.
		if (authenticate == null) {
			authenticate = FALSE;
		}
		
		if (master == null) {
			master = FALSE;
		}
		
		// The result is not kept. Under JSR-82 this call throws BluetoothStateException if the
		// local device cannot be initialized, before the manager is reached.
		LocalDevice.getLocalDevice();
		
		ImprontoLocalDevice local = ImprontoLocalDevice.getImprontoLocalDevice();
		L2CAPConnectionManager l2capcman = local.getL2CAPConnectionManager();
		if (clientSide) {
			return l2capcman.createL2CAPConnection(
					address, psm, imtu, omtu, authenticate, encrypt, master,
					mode, timeouts);
		} else {
			return l2capcman.createL2CAPConnectionNotifier(
					uuid, imtu, omtu, connectionEventName, authenticate, encrypt, authorize,
					master, mode, timeouts);
		}
	}
}
