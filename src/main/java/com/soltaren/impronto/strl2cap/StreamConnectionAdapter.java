/*
 * Presents a packet-based L2CAPConnection as a StreamConnection so callers can use byte streams.
 * The input stream holds one received packet in a buffer sized to the receive MTU and hands it out
 * across reads, receiving the next packet only when the current one is used up. The output stream
 * collects bytes in a buffer sized to the transmit MTU and sends a packet when the buffer fills or
 * on flush. Each stream is created at most once per adapter and is shared by repeated open calls.
 * The L2CAP connection is closed only once the adapter and every stream opened on it are closed;
 * whichever is closed last triggers it through tryClose.
 */
package com.soltaren.impronto.strl2cap;

import com.soltaren.io.protocol.ProtocolLayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.L2CAPConnection;
import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;

public class StreamConnectionAdapter implements StreamConnection, ProtocolLayer {

	private L2CAPConnection l2capConnection;

	public StreamConnectionAdapter(L2CAPConnection l2capConnection) {
		this.l2capConnection = l2capConnection;
	}

	/**
	 * @see javax.microedition.io.InputConnection#openInputStream()
	 */
	static class L2CAPInputStream extends InputStream {
		private final StreamConnectionAdapter owner;

		private int mtu;
		private int pos;
		private int max;
		private byte[] buf;

		boolean closed;

		L2CAPInputStream(StreamConnectionAdapter owner) throws IOException {
			this.owner = owner;

			closed = false;

			this.mtu = owner.l2capConnection.getReceiveMTU();
			// One whole packet must fit, because each receive call fills this buffer from index 0
			// and pos/max then index into it.
			buf = new byte[mtu];
			max = 0;
			pos = 0;
		}

		private void checkPos() throws IOException {
			assertNotClosed();
			// A loop rather than an if: a receive that returns 0 bytes leaves pos == max, so it
			// receives again until at least one byte is available, and read never indexes past
			// max.
			while (pos == max) {
				pos = 0;
				max = owner.l2capConnection.receive(buf);
			}
		}

		public int read() throws IOException {
			checkPos();
			return buf[pos++] & 0xff;
		}

		public int read(byte[] buffer, int off, int len) throws IOException {
			checkPos();
			// A read never spans two packets, so it may return fewer bytes than asked: with a
			// 100-byte packet, pos 40 and len 80, it copies 60 bytes, returns 60, and the next
			// read receives a new packet.
			int have = max - pos;
			if (len >= have) {
				System.arraycopy(buf, pos, buffer, off, have);
				pos = max;
				return have;
			} else {
				System.arraycopy(buf, pos, buffer, off, len);
				pos += len;
				return len;
			}
		}

		public void close() throws IOException {
			assertNotClosed();
			closed = true;
			owner.tryClose();
		}

		private void assertNotClosed() throws IOException {
			if (closed) {
				throw new IOException("InputStream closed");
			}
		}
	}

	public InputStream openInputStream() throws IOException {
		assertNotClosed();
		// Later calls return the same stream, so tryClose only has to track one input and one
		// output.
		if (input == null)
			input = new L2CAPInputStream(this);
		return input;
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	/**
	 * @see javax.microedition.io.OutputConnection#openOutputStream()
	 */
	static class L2CAPOutputStream extends OutputStream {
		private final StreamConnectionAdapter owner;

		private int mtu;
		private int pos;
		private byte[] buf;

		boolean closed;

		L2CAPOutputStream(StreamConnectionAdapter owner) throws IOException {
			this.owner = owner;

			closed = false;

			this.mtu = owner.l2capConnection.getTransmitMTU();
			buf = new byte[mtu];
			pos = 0;
		}

		public void write(int b) throws IOException {
			assertNotClosed();
			buf[pos++] = (byte) b;
			// A full buffer goes out as one MTU-sized packet and is then reused from index 0, so a
			// packet is never larger than the transmit MTU.
			if (pos == mtu) {
				owner.l2capConnection.send(buf);
				pos = 0;
			}
		}

		public void flush() throws IOException {
			assertNotClosed();
			if (pos > 0) {
				// Copies to an exact-length array so the packet carries only the pos buffered
				// bytes rather than the whole MTU buffer.
				byte[] data = new byte[pos];
				System.arraycopy(buf, 0, data, 0, pos);
				owner.l2capConnection.send(data);
				pos = 0;
			}
		}

		public void close() throws IOException {
			assertNotClosed();
			try {
				flush();
			} finally {
				closed = true;
				owner.tryClose();
			}
		}

		private void assertNotClosed() throws IOException {
			if (closed) {
				throw new IOException("OutputStream closed");
			}
		}
	}

	public OutputStream openOutputStream() throws IOException {
		assertNotClosed();
		if (output == null)
			output = new L2CAPOutputStream(this);
		return output;
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	/**
	 * @see javax.microedition.io.Connection#close()
	 */
	public void close() throws IOException {
		assertNotClosed();
		// Set before tryClose so that call sees the adapter closed; if a stream is still open,
		// nothing closes yet and the last stream's close finishes the job.
		closed = true;
		tryClose();
	}

	private void assertNotClosed() throws IOException {
		if (closed) {
			throw new IOException("StreamConnectionAdapter closed");
		}
	}

	/**
	 * closes the underlying l2capConnection only once this adapter is closed
	 * and every stream that was opened on it has been closed as well
	 */
	void tryClose() throws IOException {
		if (closed && (input == null || input.closed)
			&& (output == null || output.closed))
			l2capConnection.close();
	}

	/**
	 * @see com.soltaren.io.protocol.ProtocolLayer#getLowerLayer()
	 */
	public Connection getLowerLayer() {
		return l2capConnection;
	}

	/**
	 * Adapter-level close flag; the streams keep their own flags, and tryClose needs all three
	 * before closing the L2CAP connection.
	 */
	private boolean closed = false;

	private L2CAPInputStream input;
	private L2CAPOutputStream output;
}
