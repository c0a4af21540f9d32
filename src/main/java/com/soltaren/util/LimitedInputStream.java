/*
 * Caps reads from the wrapped stream at a byte budget fixed at construction; each successful read
 * lowers remaining, and at zero both read methods return -1 without touching the wrapped stream.
 */
package com.soltaren.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gives at most limit bytes of the underlying stream; closing it leaves that stream open.
 */
public class LimitedInputStream extends InputStream {

    private InputStream in;
    private int remaining;

    public LimitedInputStream(InputStream in, int limit) {
        this.in = in;
        this.remaining = limit;
    }

    public int read() throws IOException {
        if (remaining <= 0)
            return -1;
        int c = in.read();
        if (c != -1)
            remaining--;
        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0)
            return -1;
        // Asking for at most remaining bytes stops a bulk read overshooting; with limit 10 and len
        // 64, only 10 are requested.
        int n = in.read(b, off, Math.min(len, remaining));
        if (n > 0)
            remaining -= n;
        return n;
    }

    public int available() throws IOException {
        return Math.min(in.available(), remaining);
    }

    public void close() {
    }
}
