/*
 * Send-side body stream. Bytes written here are appended to the BODY header of the operation's
 * pending header set, and a separate I/O thread drains that body into packets. flush and close
 * hand off to that thread by waiting and notifying on the same header-set monitor.
 */
package com.soltaren.impronto.obex;

import com.soltaren.util.Buffer;

import java.io.IOException;
import java.io.InputStream;

final class BodyInputStream extends InputStream {
    public int read() throws IOException {
        OBEX.raiseIOExceptionIf(closed, "closed");
        return buffer.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        OBEX.raiseIOExceptionIf(closed, "closed");
        return buffer.read(b, off, len);
    }

    public void close() throws IOException {
        closePipe();
        closed = true;
    }

    void append(byte[] bytes) throws IOException {
        if(bytes != null)
            buffer.write(bytes);
    }

    boolean isClosed() {
        return closed;
    }

    void closePipe() {
        buffer.close();
    }

    private boolean closed = false;
    private Buffer buffer = new Buffer();
}
