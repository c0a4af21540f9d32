/*
 * Creates SetPathRequest objects for opcode 0x85. Headers are parsed after the two fixed bytes,
 * and the raw buffer is handed over so the flags can be read.
 */
package com.soltaren.impronto.obex;

final class SetPathRequestProcessor extends RequestProcessor {

    // Methods
    Request createRequest(byte[] buf, boolean last) {
        RequestHeaderSet headers = new RequestHeaderSet(buf,
                                                        SetPathRequest.getHeaderLength());
        return new SetPathRequest(headers, buf);
    }
    
    SetPathRequestProcessor() {
        super(OBEX.SetPath);
    }
}
