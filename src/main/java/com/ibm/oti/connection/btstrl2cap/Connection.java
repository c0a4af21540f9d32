/*
 * Adapts the strl2cap protocol handler to the CreateConnection plug-in interface. setParameters
 * must run first. It opens a URL through ProtocolHandler and keeps the result as either a
 * server-side notifier or a client stream connection. Accept and stream calls are then forwarded
 * to whichever object was stored, and close releases both when present.
 */
package com.ibm.oti.connection.btstrl2cap;

import com.ibm.oti.connection.CreateConnection;
import com.soltaren.impronto.strl2cap.StreamConnectionAdapter;
import com.soltaren.impronto.strl2cap.StreamConnectionNotifierAdapter;
import com.soltaren.io.protocol.btstrl2cap.ProtocolHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class Connection implements CreateConnection, StreamConnectionNotifier, StreamConnection {
	StreamConnectionNotifierAdapter notifier;
	StreamConnectionAdapter connection;
	private ProtocolHandler handler = new ProtocolHandler();

	/**
	 * Prefers the notifier when one is set, and returns null before setParameters has stored
	 * anything.
	 */
	public javax.microedition.io.Connection getTarget() {
		if(notifier != null){
			return notifier;
		}
	
		if(connection != null){
			return connection;
		}

		return null;
	}

	public void setParameters(String scheme, int timeouts, boolean read)
			throws IOException {
				this.setParameters(scheme, new String[0][], timeouts, read);
	}

	public void setParameters(String scheme, String [][] params, int timeouts, boolean read)
			throws IOException {

		// Builds the URL as the scheme followed by ;key=value for each pair, so scheme S with
		// params {{"name","x"}} yields S;name=x. Each params row must hold at least two entries.
		StringBuffer url = new StringBuffer();

		url.append(scheme);
		for(int i=0; i<params.length; i++){
			url.append(";" + params[i][0] + "=" + params[i][1]);
		}
		javax.microedition.io.Connection c = handler.open(url.toString(), timeouts, read);

		// Only the two adapter types are accepted. Any other result raises IOException carrying
		// its class name, and nothing is stored.
		if (c instanceof StreamConnectionNotifierAdapter) {
			this.notifier = (StreamConnectionNotifierAdapter) c;
		} else if (c instanceof StreamConnectionAdapter) {
			this.connection = (StreamConnectionAdapter) c;
		} else {
			throw new IOException(c.getClass().getName());
		}
	}

	public StreamConnection acceptAndOpen() throws IOException {
		return notifier.acceptAndOpen();
	}

	public void close() throws IOException {
		if (notifier != null) {
			notifier.close();
		}
		if (connection != null) {
			connection.close();
		}
	}

	public InputStream openInputStream() throws IOException {
		return connection.openInputStream();
	}

	public DataInputStream openDataInputStream() throws IOException {
		return connection.openDataInputStream();
	}

	public OutputStream openOutputStream() throws IOException {
		return connection.openOutputStream();
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return connection.openDataOutputStream();
	}
}
