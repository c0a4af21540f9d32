/*
 * Serves a SETPATH request whose first fixed-header byte holds the flags. dispatch first queues
 * any challenge answer in the reply, then checks the client's authentication response. It then
 * either calls onSetPath with the decoded flags or answers Unauthorized. Finally it adds the
 * connection ID when one is set and writes a single reply packet.
 */
package com.soltaren.impronto.obex;

import java.io.IOException;
import java.io.OutputStream;

import javax.obex.Authenticator;
import javax.obex.ServerRequestHandler;

final class SetPathRequest extends Request {

    // Methods
    void dispatch(ServerRequestHandler handler, OBEXConnectionState state) throws IOException {
        int responseCode;
        RequestHeaderSet reply = new RequestHeaderSet();
        Authenticator authenticator = state.getAuthenticator();

        Digest.processChallenge(authenticator, headers, reply);
        OutputStream output = state.getOutputStream();

        if (Digest.processClientResponse(authenticator, headers, handler)) {
            boolean backup = ((header[0] & 1) != 0);
            // Inverse of SetPathPacket: 0x01 decodes to backup true and create true, and 0x02
            // decodes to backup false and create false.
            boolean create = ((header[0] & 2) == 0);
            responseCode = Response.validate(handler.onSetPath(headers, reply, backup, create));
        }
        else
            responseCode = Response.Unauthorized;

        long connectionID = handler.getConnectionID();
        if (connectionID != OBEX.InvalidConnectionID)
            reply.setHeader(ImprontoHeaderSet.CONNECTION_ID, new Long(connectionID));

        // The constructor throws when the reply plus three bytes exceeds the peer's MRU, so
        // nothing is written in that case.
        new Packet(responseCode, reply.toByteArray(), state.getPeerMRU()).writeTo(output);
    }

    byte[] getHeader() {
        return header;
    }

    static int getHeaderLength() {
        return 2;
    }

    // Constructors
    SetPathRequest(RequestHeaderSet headers, byte[] buf) {
        super(headers);
        // Only the flags byte is copied. The second header byte stays zero.
        header[0] = buf[0];
    }

    // Members
    private byte[] header = new byte[getHeaderLength()];
}
