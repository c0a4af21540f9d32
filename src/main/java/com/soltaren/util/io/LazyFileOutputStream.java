/*
 * Opens the named file only when bytes first arrive: both write methods go through out(), which
 * creates the stream once, while flush and close touch only an opened stream, so a never-written
 * instance creates no file.
 */
package com.soltaren.util.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A file output stream that creates its file at the first write.
 */
public class LazyFileOutputStream extends OutputStream {

    private String name;
    private OutputStream out;

    public LazyFileOutputStream(String name) throws IOException {
        this.name = name;
    }

    private OutputStream out() throws IOException {
        // Any error opening the file surfaces on the first write.
        if (out == null)
            out = new FileOutputStream(name);
        return out;
    }

    public void write(int b) throws IOException {
        out().write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out().write(b, off, len);
    }

    public void flush() throws IOException {
        if (out != null)
            out.flush();
    }

    public void close() throws IOException {
        if (out != null)
            out.close();
    }
}
