/*
 * Server handling of DISCONNECT: lets the handler fill the reply headers, adds the connection id
 * when one is set, and always answers Success.
 */
package com.soltaren.impronto.obex;

import java.io.IOException;

import javax.obex.ServerRequestHandler;

final class DisconnectRequest extends Request {
    DisconnectRequest(RequestHeaderSet headers) {
        super(headers);
    }

    void dispatch(ServerRequestHandler handler, OBEXConnectionState state)
            throws IOException {
        RequestHeaderSet reply = new RequestHeaderSet();
        // Holding the state monitor keeps other code that synchronizes on the same state from
        // running between the handler call and the reply write.
        synchronized(state) {
            handler.onDisconnect(headers, reply);
            long conn = handler.getConnectionID();
            if(conn != OBEX.InvalidConnectionID)
                reply.setHeader(ImprontoHeaderSet.CONNECTION_ID,
                        new Long(conn));
            // The reply is sized against the peer's MRU.
            Packet response = new Packet(Response.Success, reply.toByteArray(),
                    state.getPeerMRU());
            response.writeTo(state.getOutputStream());
        }
    }
}
