/*
 * Builds one request packet per write call from a header set, limited to the peer's MRU minus six
 * bytes. Non-body headers go first, in enumeration order, until one no longer fits, and then as
 * much body as the remaining space allows. Everything sent is removed or consumed from the header
 * set, so the next call continues where this one stopped.
 */
package com.soltaren.impronto.obex;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

final class FragmentWriter {
    FragmentWriter(int mtu, OutputStream output) {
        // An MTU of 1024 gives a limit of 1018 bytes for header and body data.
        maxfrag = mtu - 6;
        this.output = output;
    }
    
    private boolean writeHeaderFragment(ImprontoHeaderSet headers,
            Integer key) throws IOException {
        // Each header is serialised into a scratch buffer first, so its exact size is known before
        // it is committed to the packet.
        header.reset();
        headers.writeHeader(hout, key);
        byte[] hb = header.toByteArray();
        if(hb.length + fragment.size() <= maxfrag)
            fragment.write(hb, 0, hb.length);
        else if(hb.length > maxfrag)
            throw new IOException("header " + key + 
                    "bigger than packet size " + maxfrag);
        else
            return false;
        return true;
    }

    void write(int opCode, ImprontoHeaderSet headers) throws IOException {
        fragment.reset();
        Vector keys = new Vector();
        // without a target, the connection id goes first
        if(headers.getHeader(ImprontoHeaderSet.TARGET_ID) == null) {
            Object connectionId = headers.getHeader(
                    ImprontoHeaderSet.CONNECTION_ID);
            if(connectionId != null) { 
                headers.writeHeader(fout, ImprontoHeaderSet.CONNECTION_ID);
                headers.remove(ImprontoHeaderSet.CONNECTION_ID);
            }
        }
        for(Enumeration headerKeys = headers.keys(); headerKeys.hasMoreElements();) {
            Integer key = (Integer)headerKeys.nextElement();
            if(key == ImprontoHeaderSet.BODY)
                continue;
            // Stops at the first header that does not fit, so later headers wait even if they are
            // smaller.
            if(!writeHeaderFragment(headers, key))
                break;
            keys.addElement(key);
        }
        // Sent headers are removed after the enumeration has finished rather than while it runs.
        for(Enumeration e = keys.elements(); e.hasMoreElements();)
            headers.remove((Integer)e.nextElement());
        byte[] body = (byte[])headers.getHeader(ImprontoHeaderSet.BODY);
        if(body != null) {
            header.reset();
            int bodyLength = headers.getBodyLength();
            int space = maxfrag - fragment.size();
            // The body takes whatever space is left. With a limit of 1018, 30 bytes already used
            // and 2000 queued, n is 988 and 1012 bytes remain for later packets. An empty body
            // still emits a body header with n of 0.
            int n = bodyLength > space ? space : bodyLength;
            ImprontoHeaderSet.writeBody(hout, body, n);
            byte[] bh = header.toByteArray();
            fragment.write(bh, 0, bh.length);
            headers.consumeBodyBytes(n);
        }
        // A packet is written on every call, even if it carries no headers.
        new Packet(opCode, fragment.toByteArray()).writeTo(output);
    }

    int maxfrag;
    OutputStream output;
    /**
     * header is scratch for one serialised header, and fragment accumulates the packet payload.
     * hout and fout write into them.
     */
    ByteArrayOutputStream header = new ByteArrayOutputStream();
    ByteArrayOutputStream fragment = new ByteArrayOutputStream();
    DataOutputStream hout = new DataOutputStream(header);
    DataOutputStream fout = new DataOutputStream(fragment);
}
