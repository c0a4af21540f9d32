/*
 * Serves one OBEX connection on a thread of its own. run reads packets, turns each into a Request
 * and dispatches it to the application handler along with the shared connection state. The loop
 * stops when reading or dispatching throws IOException, when a packet yields no request, or when
 * closed is seen at the top of the loop.
 */
package com.soltaren.impronto.obex;

import com.soltaren.io.protocol.ProtocolLayer;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;
import javax.obex.Authenticator;
import javax.obex.ServerRequestHandler;

public final class ImprontoOBEXConnectionHandler
extends Thread
implements Connection, ProtocolLayer
{
	ImprontoOBEXConnectionHandler(
			ServerRequestHandler server,
			Authenticator authenticator,
			StreamConnection connection)
			throws IOException
	{
		this.server = server;
		state = new OBEXConnectionState(connection);
		input = state.getInputStream();
		state.setAuthenticator(authenticator);
	}

	public Connection getLowerLayer()
	{
		return state.getConnection();
	}

    public void run()
	{
		while (!closed) {
			Packet p;
			try {
				p = Packet.readFrom(input);
			} catch (IOException ex) {
				break;
			}
			Request request = Request.process(p);
			// An unrecognised packet ends the session without any response being sent.
			if (request == null) break;
			try {
				request.dispatch(server, state);
			} catch (IOException ex) {
				break;
			}
		}
	}

    public synchronized void close()
	throws IOException
    {
		// Repeated calls close the connection only once.
		if (!closed) {
			state.closeConnection();
			closed = true;
		}
    }

    public boolean isClosed() { return closed; }

    private InputStream input;
	private ServerRequestHandler server;
	private OBEXConnectionState state;
	private boolean closed = false;
}
