package com.soltaren.util;

import java.io.IOException;

/**
 * A blocking byte FIFO: reads wait for data and give -1 once it is closed and empty.
 */
public class Buffer extends Pipe {

    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
    }

    public void write(byte[] b) {
        write(b, 0, b.length);
    }
}
