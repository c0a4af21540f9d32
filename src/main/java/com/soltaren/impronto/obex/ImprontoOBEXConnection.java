/*
 * Runs the client side of an OBEX session over a stream connection. connect, disconnect and
 * setPath each write one request packet and read the reply on the caller's thread, while get and
 * put return ClientGetOperation or ClientPutOperation objects that carry the exchange. disconnect,
 * setPath, get and put refuse to start while current holds an open operation, and closeOperation
 * clears it. Once a connection id is set, it is added to each request that lacks a target header.
 * An Unauthorized reply whose challenge Digest.processChallenge can answer gets exactly one retry.
 */
package com.soltaren.impronto.obex;

import com.soltaren.io.protocol.ProtocolLayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;
import javax.obex.Authenticator;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;

public final class ImprontoOBEXConnection
implements ClientSession, ProtocolLayer
{
	/**
	 * If the streams cannot be obtained, the connection is closed before the exception is
	 * rethrown.
	 */
	public ImprontoOBEXConnection(StreamConnection connection)
	throws IOException
	{
		state = new OBEXConnectionState(connection);
		try {
			output = state.getOutputStream();
			input = state.getInputStream();
		} catch (IOException e) {
			state.closeConnection();
			throw e;
		}
	}

    public void setAuthenticator(Authenticator authenticator)
    {
    	OBEX.raiseNullPointerException(authenticator);
        state.setAuthenticator(authenticator);
    }

	public HeaderSet createHeaderSet()
	{
		return new RequestHeaderSet();
	}

	public void setConnectionID(long connectionID)
	{
		OBEX.raiseIllegalArgumentExceptionIf(connectionID < 0 || connectionID > OBEX.MaxLong);
		this.connectionID = connectionID;
	}

	public long getConnectionID()
	{
		return connectionID;
	}

    public HeaderSet connect(HeaderSet h)
	throws IOException
    {
    	OBEX.raiseIllegalArgumentExceptionIf(h != null && !(h instanceof ImprontoHeaderSet));
        OBEX.raiseIOExceptionIf(connected, "already connected");

		RequestHeaderSet req = (RequestHeaderSet)h;
		if (req == null) req = new RequestHeaderSet();
        ConnectPacket request = new ConnectPacket(req.toByteArray());
        // Our own receive size is set before the request is sent.
        state.setMRU(ConnectPacket.getMRU());
		request.writeTo(output);
        Packet p = Packet.readFrom(input);
		int code = p.getCode();
        ConnectResponse response = new ConnectResponse(p.getBytes());
        ResponseHeaderSet rsp = new ResponseHeaderSet(code, response.getBytes());
        // processChallenge fills req with the answer, and the request is re-encoded and sent once;
        // a second Unauthorized becomes an IOException.
        if (code == Response.Unauthorized &&
            Digest.processChallenge(state.getAuthenticator(), rsp, req)) {
            request = new ConnectPacket(req.toByteArray());
            request.writeTo(output);
            p = Packet.readFrom(input);
            code = p.getCode();
            OBEX.raiseIOExceptionIf(code == Response.Unauthorized, "authentication failure");
            response = new ConnectResponse(p.getBytes());
            rsp = new ResponseHeaderSet(code, response.getBytes());
        }
        Digest.processServerResponse(state.getAuthenticator(), rsp);
        // Only Success marks the session connected and records the peer's packet size and version;
        // other codes are returned with connected unchanged.
        if (code == Response.Success) {
            connected = true;
            state.setPeerMRU(response.getPeerMRU());
			state.setPeerVersion(response.getVersion());
        }
		return rsp;
    }

    public synchronized HeaderSet disconnect(HeaderSet h)
	throws IOException
    {
        OBEX.raiseIOExceptionIf(current != null, "operation in progress");
    	OBEX.raiseIllegalArgumentExceptionIf(h != null && !(h instanceof ImprontoHeaderSet));
        OBEX.raiseIOExceptionIf(!connected, "not connected");

		RequestHeaderSet headers = (RequestHeaderSet)h;
		if (headers == null) headers = new RequestHeaderSet();
		setConnectionHeader(headers);
		Packet request = new Packet(OBEX.Disconnect, headers.toByteArray(), state.getPeerMRU());
		request.writeTo(output);
		// Cleared before the reply is read, so a failure reading it still leaves the session
		// disconnected.
		connected = false;
		return new ResponseHeaderSet(Packet.readFrom(input));
    }

    public synchronized HeaderSet setPath(HeaderSet h, boolean b, boolean c)
	throws IOException
    {
    	OBEX.raiseIOExceptionIf(current != null, "operation in progress");
    	OBEX.raiseIllegalArgumentExceptionIf(h != null && !(h instanceof ImprontoHeaderSet));
        OBEX.raiseIOExceptionIf(!connected, "not connected");

        if (h == null) h = createHeaderSet();
        RequestHeaderSet sph = (RequestHeaderSet)h;
        setConnectionHeader(sph);
        // b and c are passed through to SetPathPacket unchanged.
        SetPathPacket spp = new SetPathPacket(sph, b, c, state.getPeerMRU());
        spp.writeTo(output);
        Packet spr = Packet.readFrom(input);
        ResponseHeaderSet sprh = new ResponseHeaderSet(spr);
        if (sprh.getResponseCode() == Response.Unauthorized &&
            Digest.processChallenge(state.getAuthenticator(), sprh, sph)) {
            spp = new SetPathPacket(sph, b, c, state.getPeerMRU());
            spp.writeTo(output);
            spr = Packet.readFrom(input);
            OBEX.raiseIOExceptionIf(spr.getCode() == Response.Unauthorized, "authentication failure");
            sprh = new ResponseHeaderSet(spr);
        }
        Digest.processServerResponse(state.getAuthenticator(), sprh);
        return sprh;
    }

    public synchronized Operation get(HeaderSet h)
	throws IOException
    {
        OBEX.raiseIOExceptionIf(current != null, "operation in progress");
        OBEX.raiseIOExceptionIf(!connected, "not connected");
		OBEX.raiseIllegalArgumentExceptionIf(h != null && !(h instanceof ImprontoHeaderSet));

		ImprontoHeaderSet headers = (ImprontoHeaderSet)h;
		if (headers == null) headers = new RequestHeaderSet();

		setConnectionHeader(headers);
		// current keeps later requests out until the operation calls closeOperation.
		current = new ClientGetOperation(this, state, headers);
		return current;
    }

    public synchronized HeaderSet delete(HeaderSet h)
	throws IOException
    {
    	// A put that is closed straight away without any data written; the server's reply headers
    	// are returned.
    	ClientPutOperation op = (ClientPutOperation)put(h);
    	op.close();
    	return op.getHeadersReceived();
    }

    public synchronized Operation put(HeaderSet h)
	throws IOException
    {
    	OBEX.raiseIOExceptionIf(current != null, "operation in progress");
        OBEX.raiseIOExceptionIf(!connected, "not connected");
		OBEX.raiseIllegalArgumentExceptionIf(h != null && !(h instanceof ImprontoHeaderSet));

		ImprontoHeaderSet headers = (ImprontoHeaderSet)h;
		if (headers == null) headers = new RequestHeaderSet();

		setConnectionHeader(headers);
		current = new ClientPutOperation(this, state, headers);
		return current;
	}

    private void setConnectionHeader(ImprontoHeaderSet h)
    {
        // An explicit target takes precedence, matching toByteArray, which drops the connection id
        // when a target is present.
        if (connectionID != OBEX.InvalidConnectionID && h.getHeader(ImprontoHeaderSet.TARGET_ID) == null) {
            h.setHeader(ImprontoHeaderSet.CONNECTION_ID, new Long(connectionID));
        }
    }

    public synchronized void close()
	throws IOException
    {
		// Repeated calls close the underlying connection only once.
		if (!closed) {
			state.closeConnection();
			closed = true;
		}
    }

    public boolean isClosed()
    {
    	return closed;
    }

    public Connection getLowerLayer()
    {
    	return state.getConnection();
    }

	void closeOperation() { current = null; }

    InputStream input;
    OutputStream output;
	long connectionID = OBEX.InvalidConnectionID;
	boolean connected = false;
	Operation current = null;
	OBEXConnectionState state;
	boolean closed = false;
}
