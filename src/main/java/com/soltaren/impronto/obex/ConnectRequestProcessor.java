package com.soltaren.impronto.obex;

final class ConnectRequestProcessor extends RequestProcessor {
    ConnectRequestProcessor() {
        super(128);
    }
    
    Request createRequest(byte[] buf, boolean last)  {
        RequestHeaderSet headers = new RequestHeaderSet(buf, 4);
        return new ConnectRequest(headers, buf);
    }
}
