/*
 * Passes reads through to a wrapped Reader until max characters have been consumed, then reports
 * end of stream; closing it does nothing, so the wrapped reader stays open.
 */
package com.soltaren.kxmlrpc;

import java.io.IOException;
import java.io.Reader;

class LimitedReader extends Reader {
    Reader target;
    int max;

    LimitedReader (Reader r, int max) {
        this.target = r;
        this.max = max;
    }

    public synchronized int read () throws IOException {
        if (max == 0)
            return -1;
        int ret = target.read();
        if (ret >= 0)
            max--;
        return ret;
    }

    public synchronized int read (char buf [], int off, int len)
    throws IOException {
        if (max == 0)
            return -1;
        // Clamps bulk reads to the remaining budget: with max 5 and len 8, at most 5 characters
        // are read, max drops to 0, and later reads return -1.
        if (len > max)
            len = max;
        int ret = target.read(buf, off, len);
        if (ret > 0)
            max -= ret;
        return ret;
    }

    public void close () throws IOException { }
}
