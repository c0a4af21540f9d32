/*
 * Creates PutRequest objects for PUT packets, passing the final bit along as the completion flag.
 */
package com.soltaren.impronto.obex;

final class PutRequestProcessor extends RequestProcessor {

    // Methods
    boolean recognises(int op) {
        // Masks off the final bit, so both 0x02 and 0x82 match.
        return (op & ~OBEX.Final) == OBEX.Put;
    }

    Request createRequest(byte[] buf, boolean last) {
        return new PutRequest(new RequestHeaderSet(buf),
                              last);
    }

    // Constructors
    PutRequestProcessor() {
        super(OBEX.Put);
    }
}
