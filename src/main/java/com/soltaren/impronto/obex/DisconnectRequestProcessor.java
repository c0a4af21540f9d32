package com.soltaren.impronto.obex;

final class DisconnectRequestProcessor extends RequestProcessor {
    DisconnectRequestProcessor() {
        super(129);
    }
    
    Request createRequest(byte[] buf, boolean last)  {
        return new DisconnectRequest(new RequestHeaderSet(buf));
    }
}
