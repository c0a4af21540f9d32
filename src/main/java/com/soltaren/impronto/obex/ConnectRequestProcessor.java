/*
 * Parses a CONNECT request body: headers start after the 4-byte version/flags/MRU prefix, and the
 * request object reads that prefix from the same buffer.
 */
package com.soltaren.impronto.obex;

final class ConnectRequestProcessor extends RequestProcessor {
    ConnectRequestProcessor() {
        super(OBEX.Connect);
    }
    
    Request createRequest(byte[] buf, boolean last)  {
        RequestHeaderSet headers = new RequestHeaderSet(buf, 4);
        return new ConnectRequest(headers, buf);
    }
}
