/*
 * Lets a subclass back a StreamConnection with a native stack. The subclass supplies the
 * stackRead, stackWrite, stackAvailable and stackClose hooks, and may override stackFlush. Each
 * connection reuses one input stream object and one output stream object, and both are forwarded
 * to those hooks. Closing the connection or either stream always passes through notifyClosed. The
 * connection is released only once close() has run and no stream is left open, so the streams keep
 * working after close() until they are closed too.
 */
package com.soltaren.impronto.rfcomm;

import com.soltaren.impronto.ImprontoConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

/**
 * Contains the code relating to the rfcomm connection.
 *
 */
public abstract class ImprontoRFCommConnection extends ImprontoConnection
    implements StreamConnection {

    protected ImprontoRFCommConnection (int channel, int mode) {
	this.channel = channel;
	this.mode = mode;
    }

    public int getChannel () { return channel; }
    public int getProtocol () { return 3; }

    private int channel;
    private int mode;



    ///// OUTPUT STREAM CODE /////
    private RFCommOutputStream outputStream = null;

    public DataOutputStream openDataOutputStream () throws IOException {
	return new DataOutputStream (openOutputStream ());
    }

    public OutputStream openOutputStream () throws IOException {
	assertNotClosed ();
	// A READ-only access mode refuses output, and the input side applies the same rule for WRITE.
	if (mode == javax.microedition.io.Connector.READ)
	    throw new IOException ("read-only connection");
	// The stream is created lazily and then reused, so repeated calls return the same object until
	// closeOutputStream clears the field.
	if (outputStream == null)
	    outputStream = new RFCommOutputStream (this);
	return outputStream;
    }

    protected abstract void stackWrite (byte [] b, int off, int len)
	throws IOException;

    private static class RFCommOutputStream extends OutputStream {
	private final ImprontoRFCommConnection connection;
	boolean closed;
	byte [] buff;

	public void write (int b) throws IOException {
	    // The single-byte write goes through the array path, so the closed check and the bounds
	    // check apply to it as well.
	    buff [0] = (byte) b;
	    write (buff);
	}

	public void write (byte [] b) throws IOException {
	    write (b, 0, b.length);
	}

	public void write (byte [] b, int off, int len) throws IOException {
	    if (closed)
		throw new IOException ("closed");
	    // OR-ing the four values gives a negative result if any one of them is negative. That
	    // catches a negative offset or length, an overflowed off+len, and a range that runs past
	    // the end (off=2, len=5, length 6 gives 6-7=-1).
	    if ((off | len | (off + len) | (b.length - (off + len))) < 0)
		throw new IndexOutOfBoundsException ();
	    // Zero-length writes never reach the stack.
	    if (len > 0)
		connection.stackWrite (b, off, len);
	}

	public void flush () throws IOException {
	    connection.stackFlush ();
	}

	/**
	 * The closed flag is set before closeOutputStream is called, so that method's call back into
	 * tmp.close() returns at once instead of recursing.
	 */
	public synchronized void close () throws IOException {
	    if (!closed) {
		closed = true;
		connection.closeOutputStream ();
	    }
	}

	RFCommOutputStream (ImprontoRFCommConnection connection) {
	    this.connection = connection;
	    closed = false;
	    buff = new byte [1];
	}
    }

    /**
     * This default does nothing, for stacks that don't buffer output.
     */
    protected void stackFlush () throws IOException {
    }

    ///// INPUT STREAM CODE /////

    private RFCommInputStream inputStream = null;

    public DataInputStream openDataInputStream () throws IOException {
	return new DataInputStream (openInputStream ());
    }

    public InputStream openInputStream () throws IOException {
	assertNotClosed ();
	if (mode == javax.microedition.io.Connector.WRITE)
	    throw new IOException ("write-only connection");
	if (inputStream == null)
	    inputStream = new RFCommInputStream (this);
	return inputStream;
    }

    protected abstract int stackAvailable () throws IOException;
    protected abstract int stackRead (byte [] b, int off, int len)
	throws IOException;

    private static class RFCommInputStream extends InputStream {
	private final ImprontoRFCommConnection connection;
	byte [] buff;
	boolean closed;
	boolean ateof;

	public int available () throws IOException {
	    if (closed)
		throw new IOException ("closed");
	    return connection.stackAvailable ();
	}

	public int read () throws IOException {
	    if (closed)
		throw new IOException ("closed");
	    if (read (buff) == -1)
		return -1;
	    // The mask turns the signed byte into the range 0..255, so a data byte of -1 comes out as
	    // 255 and can't be mistaken for end of stream.
	    return buff [0] & 0xFF;
	}

	public int read (byte [] b) throws IOException {
	    if (closed)
		throw new IOException ("closed");
	    return read (b, 0, b.length);
	}

	public int read (byte [] b, int off, int len) throws IOException {
	    if (closed)
		throw new IOException ("closed");
	    // The (off + len) < 0 test catches integer overflow when both values are large.
	    if (off < 0 || len < 0
		    || (off + len) > b.length || (off + len) < 0)
		throw new IndexOutOfBoundsException ();
	    if (len == 0)
		return 0;
	    // Once the stack has reported end of stream, no further stackRead calls are made.
	    if (ateof)
		return -1;

	    // A zero-length read from the stack marks end of stream.
	    int stat = connection.stackRead (b, off, len);
	    // The zero is turned into -1 as InputStream requires, and a negative result from the stack
	    // passes through unchanged.
	    if (stat == 0) {
		stat = -1;
		ateof = true;
	    }
	    return stat;
	}

	public synchronized void close () throws IOException {
	    if (!closed) {
		closed = true;
		connection.closeInputStream ();
	    }
	}

	RFCommInputStream (ImprontoRFCommConnection connection) {
	    this.connection = connection;
	    buff = new byte [1];
	    closed = false;
	    ateof = false;
	}
    }

    ///// OTHER CODE /////
    public final synchronized void close () throws IOException {
	// Only the first call has any effect. If a stream is still open, the real release is put off
	// until that stream is closed.
	if (!isClosed()) {
	    setIsClosed ();
	    notifyClosed ();
	}
    }

    synchronized void closeInputStream () throws IOException {
        if (inputStream != null) {
            // The field is cleared before tmp.close() so that the stream's close, which calls back
            // into this method on the same thread, finds null and returns. It is also cleared so
            // that notifyClosed no longer counts this stream.
            RFCommInputStream tmp = inputStream;
            inputStream = null;
            tmp.close ();
            notifyClosed ();
        }
    }

    synchronized void closeOutputStream () throws IOException {
	if (outputStream != null) {
	    RFCommOutputStream tmp = outputStream;
	    outputStream = null;
	    tmp.close ();
	    notifyClosed ();
	}
    }

    private void notifyClosed () throws IOException {
	// Release needs the connection to be closed and each stream to be absent or closed. It then
	// removes the connection from the manager's list, closes the superclass, and finally calls the
	// stack hook.
	if (isClosed ()
		&& (inputStream == null || inputStream.closed)
		&& (outputStream == null || outputStream.closed)) {
	    RFCommConnectionManager.removeConnection (this);
	    super.close ();
	    stackClose ();
	}
    }

    protected abstract void stackClose () throws IOException;
}
