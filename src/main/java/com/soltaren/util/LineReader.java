package com.soltaren.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads lines from a stream one byte at a time, so that the stream can be read on after a line.
 */
public class LineReader {

    private InputStream in;

    public LineReader(InputStream in) {
        this.in = in;
    }

    /**
     * @return the next line without its CR/LF, or null at the end of the stream
     */
    public String readLine() throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n')
                return sb.toString();
            if (c != '\r')
                sb.append((char) c);
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}
