package com.soltaren.util;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * A blocking byte pipe between a writer and a reader. Readers wait on the pipe's own monitor.
 */
public class Pipe {

    private byte[] data = new byte[256];
    private int start = 0;
    private int count = 0;
    private boolean closed = false;

    /**
     * Appends len bytes of b from off. Bytes written after close are dropped.
     */
    public synchronized void write(byte[] b, int off, int len) {
        if (closed)
            return;
        if (count + len > data.length) {
            byte[] grown = new byte[Math.max(data.length * 2, count + len)];
            System.arraycopy(data, start, grown, 0, count);
            data = grown;
            start = 0;
        } else if (start + count + len > data.length) {
            System.arraycopy(data, start, data, 0, count);
            start = 0;
        }
        System.arraycopy(b, off, data, start + count, len);
        count += len;
        notifyAll();
    }

    /**
     * Blocks until at least one byte is there or the pipe is closed.
     *
     * @return the number of bytes read, -1 once the pipe is closed and drained
     */
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        while (count == 0 && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        if (count == 0)
            return -1;
        int n = Math.min(len, count);
        System.arraycopy(data, start, b, off, n);
        start += n;
        count -= n;
        return n;
    }

    /**
     * @return the number of bytes that can be read without blocking, -1 when closed
     */
    public synchronized int available() {
        return closed ? -1 : count;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    /**
     * Closes the pipe and wakes the readers; bytes already written can still be read.
     */
    public synchronized void close() {
        closed = true;
        notifyAll();
    }
}
