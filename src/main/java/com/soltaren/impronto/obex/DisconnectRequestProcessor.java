/*
 * Parses a DISCONNECT request. Unlike CONNECT there is no fixed prefix, so headers are read from
 * the whole buffer.
 */
package com.soltaren.impronto.obex;

final class DisconnectRequestProcessor extends RequestProcessor {
    DisconnectRequestProcessor() {
        super(OBEX.Disconnect);
    }
    
    Request createRequest(byte[] buf, boolean last)  {
        return new DisconnectRequest(new RequestHeaderSet(buf));
    }
}
