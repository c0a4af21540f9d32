package com.soltaren.impronto.obex;

final class UnknownRequestProcessor extends RequestProcessor {

    // Accepts any opcode not claimed by an earlier processor
    boolean recognises(int op) {
        return true;
    }

    Request createRequest(byte[] buf, boolean last) {
        return new UnknownRequest();
    }
    
    UnknownRequestProcessor() {
        super(OBEX.Abort);
    }
}
