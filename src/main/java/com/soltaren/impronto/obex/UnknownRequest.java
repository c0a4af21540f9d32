package com.soltaren.impronto.obex;

import java.io.IOException;

import javax.obex.ServerRequestHandler;

/**
 * Request built for any opcode no other processor claims. It carries null headers, and dispatch
 * answers with a bare three-byte BadRequest packet.
 */
final class UnknownRequest extends Request {

    void dispatch(ServerRequestHandler handler, OBEXConnectionState state) throws IOException {
        new Packet(Response.BadRequest, empty).writeTo(state.getOutputStream());
    }

    // Constructors
    UnknownRequest() {
        super(null);
    }
    
    // Members
    static byte[] empty = {};
}
