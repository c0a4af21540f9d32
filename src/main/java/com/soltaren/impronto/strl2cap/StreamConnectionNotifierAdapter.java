/*
 * Presents an L2CAPConnectionNotifier as a StreamConnectionNotifier: each accepted L2CAP
 * connection is handed back as a new StreamConnectionAdapter, close goes straight to the wrapped
 * notifier, and getLowerLayer exposes that notifier.
 */
package com.soltaren.impronto.strl2cap;

import com.soltaren.io.protocol.ProtocolLayer;

import java.io.IOException;

import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * L2CAPConnectionNotifier to StreamConnectionNotifier JSR82 Adapter [Utils]
 */
public class StreamConnectionNotifierAdapter implements StreamConnectionNotifier, ProtocolLayer {

	private L2CAPConnectionNotifier notifier;

	/**
	 * Constructor for StreamConnectionNotifierAdapter.
	 * @param notifier
	 */
	public StreamConnectionNotifierAdapter(L2CAPConnectionNotifier notifier) {
		this.notifier = notifier;
	}

	/**
	 * @see javax.microedition.io.StreamConnectionNotifier#acceptAndOpen()
	 */
	public StreamConnection acceptAndOpen() throws IOException {
		// Each accepted connection gets its own adapter, so its streams and close state are
		// separate from other connections.
		return new StreamConnectionAdapter(notifier.acceptAndOpen());
	}

	/**
	 * @see javax.microedition.io.Connection#close()
	 */
	public void close() throws IOException {
		notifier.close();
	}


	/**
	 * @see com.soltaren.io.protocol.ProtocolLayer#getLowerLayer()
	 */
	public Connection getLowerLayer() {
		return notifier;
	}

}
