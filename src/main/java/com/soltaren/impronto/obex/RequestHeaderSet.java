/*
 * Header set for requests and for server-built replies. It carries no response code, so
 * getResponseCode always throws.
 */
package com.soltaren.impronto.obex;

import java.io.IOException;
import java.util.Enumeration;

public final class RequestHeaderSet extends ImprontoHeaderSet {
    
    public int getResponseCode() throws IOException {
        throw new IOException();
    }

    public RequestHeaderSet() {
    }

    RequestHeaderSet(byte[] buf, int offset) {
        super(buf, offset);
    }

    RequestHeaderSet(byte[] buf) {
        super(buf, 0);
    }

    /**
     * Copies each key and its value reference from the given set into this set's map.
     */
    RequestHeaderSet(ImprontoHeaderSet headerSet) {
        // Copy values from specified headerSet
        Enumeration e = headerSet.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            headers.put(key, headerSet.headers.get(key));
        }
    }
}
