/*
 * Server handling of an incoming CONNECT. It reads the peer's version and MRU from the request
 * prefix, rejects unsupported versions, and runs the digest challenge and response checks. It then
 * asks the handler to accept and writes a CONNECT reply with this side's MRU and any connection
 * id.
 */
package com.soltaren.impronto.obex;

import java.io.IOException;

import javax.obex.Authenticator;
import javax.obex.ServerRequestHandler;

final class ConnectRequest extends Request {
    ConnectRequest(RequestHeaderSet headers, byte[] buf) {
        super(headers);
        // Bytes 2 and 3 hold the peer MRU in big-endian order, so 0x04 and 0x00 give 1024.
        peerMRU = ((buf[2] & 0xff) << 8) + (buf[3] & 0xff);
        peerVersion = buf[0];
    }
    
    void dispatch(ServerRequestHandler handler, OBEXConnectionState state)
            throws IOException {
        // The peer version is recorded even when it is about to be rejected.
        state.setPeerVersion(peerVersion);
        ConnectPacket response;
        if(peerVersion != OBEX.Version && peerVersion != OBEX.SpecVersion) {
            // A rejected version gets a reply with no headers, and the MRUs are left unset.
            response = new ConnectPacket(Response.HTTPVersionNotSupported,
                    new byte[0]);
        } else {
            state.setPeerMRU(peerMRU);
            state.setMRU(ConnectPacket.MRU);
            int code;
            RequestHeaderSet reply = new RequestHeaderSet();
            Authenticator authenticator = state.getAuthenticator();
            // If the client sent a challenge and the authenticator answers it, the answer goes
            // into the reply headers.
            Digest.processChallenge(authenticator, headers, reply);
            // The handler's onConnect runs only when the client's digest response is absent or
            // verifies. Otherwise the reply is Unauthorized.
            if(Digest.processClientResponse(authenticator, headers, handler)) {
                code = Response.validate(handler.onConnect(headers,
                    reply));
            } else
                code = Response.Unauthorized;
            long connectionID = handler.getConnectionID();
            if(connectionID != OBEX.InvalidConnectionID)
                reply.setHeader(ImprontoHeaderSet.CONNECTION_ID,
                        new Long(connectionID));
            response = new ConnectPacket(code, reply.toByteArray());
            // The reply echoes the peer's version rather than the local default.
            response.setVersion(peerVersion);
        }
        response.writeTo(state.getOutputStream());
    }
    
    int peerMRU;
    int peerVersion;
}
