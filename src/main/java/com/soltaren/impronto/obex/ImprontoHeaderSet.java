/*
 * Holds OBEX headers keyed by Integer id in a Hashtable and converts them to and from the wire
 * format. The header id decides the Java type: String for 0x01, 0x05 and 0x30–0x3f (UTF-16 with a
 * two-byte null) and for 0x42 (ISO-8859-1 with a zero byte), byte[] for length-prefixed ids, Byte
 * for 0xb0–0xbf, Long for four-byte values and Calendar for 0x44 and 0xc4. setHeader(int, Object)
 * checks these types, readHeaders parses them and writeHeader emits them. The body lives in a
 * growable buffer with its own length, filled by appendToBody and drained by consumeBodyBytes, and
 * that buffer itself is stored under BODY.
 */
package com.soltaren.impronto.obex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.obex.HeaderSet;

abstract class ImprontoHeaderSet
implements HeaderSet
{
	protected ImprontoHeaderSet() {}

	/**
	 * Parses from offset to the end of buf. An IOException stops parsing and keeps the headers
	 * read so far, while an unknown id (RuntimeException) or a malformed time
	 * (NumberFormatException) escapes the constructor.
	 */
	protected ImprontoHeaderSet(byte[] buf, int offset)
	{
		try {
			readHeaders(
				new DataInputStream(
					new ByteArrayInputStream(
						buf, offset, buf.length - offset
						)
					)
				);
		} catch (IOException ex) {}
	}

	public abstract int getResponseCode()
	throws IOException;

	public Object getHeader(int id)
	{
		// Only ids passing isValidID are accepted here, so body, end of body, authentication and
		// connection id headers must go through the Integer overloads.
		OBEX.raiseIllegalArgumentExceptionIf(!isValidID(id));

		return getHeader(new Integer(id));
	}

	public void setHeader(int id, Object object)
	{
		OBEX.raiseIllegalArgumentExceptionIf(!isValidID(id));
		// A null object skips the type checks and, through setHeader(Integer, Object), removes the
		// header.
		if (object != null) {
			if (id == 0x01 || id == 0x42 || id == 0x05 || (id >= 0x30 && id <= 0x3f)) {
				OBEX.raiseIllegalArgumentExceptionIf(!(object instanceof String));
			} else if (id == 0x46 || id == 0x47 || id == 0x4c || id == 0x4f || id == 0x4a || (id >= 0x70 && id <= 0x7f)) {
				OBEX.raiseIllegalArgumentExceptionIf(!(object instanceof byte[]));
			} else if (id >= 0xb0 && id <= 0xbf) { // byte value between 0 and 255.
				OBEX.raiseIllegalArgumentExceptionIf(!(object instanceof Byte));
			} else if (id == 0xc0 || id == 0xc3 || (id >= 0xf0 && id <= 0xff)) { // long value between 0 and 2^32-1
				OBEX.raiseIllegalArgumentExceptionIf(!(object instanceof Long));
				long l = ((Long)object).longValue();
				OBEX.raiseIllegalArgumentExceptionIf(l < 0 || l > OBEX.MaxLong);
			} else if (id == 0x44 || id == 0xc4) {
				OBEX.raiseIllegalArgumentExceptionIf(!(object instanceof Calendar));
			}
		}
		setHeader(new Integer(id), object);
	}

	public int[] getHeaderList()
	{
		// An empty set yields null rather than a zero-length array.
		if (isEmpty()) return null;

		// Entries come in Hashtable enumeration order, not the order they were set.
		int[] list = new int[headers.size()];
		int index = 0;

		Enumeration e = keys();
		while (e.hasMoreElements()) {
			Integer key = (Integer)e.nextElement();
			list[index++] = key.intValue();
		}

		return list;
	}

	public void createAuthenticationChallenge(String realm, boolean userID, boolean access)
	{
		Digest.Challenge c = new Digest.Challenge(realm, access, userID);
		// Replaces any challenge already stored in this set.
		setHeader(AUTHENTICATE_CHALLENGE, c.toByteArray());
	}

	Enumeration keys() { return headers.keys(); }

	void clear()
	{
		bodyLength = 0;
		headers.clear();
	}

	boolean isEmpty()
	{
		return headers.isEmpty();
	}

	/**
	 * Body and end-of-body bytes are both appended to this set's body, which is stored under BODY;
	 * other headers overwrite. When the source array is the other set's own body buffer, only its
	 * bodyLength bytes count. For example, a 32-byte buffer holding 10 bytes appends 10.
	 */
	void append(ImprontoHeaderSet headers)
	{
		Enumeration e = headers.keys();
		while (e.hasMoreElements()) {
			Integer id = (Integer)e.nextElement();
			Object hdr = headers.getHeader(id);
			if (id.equals(BODY) || id.equals(END_OF_BODY)) {
				byte[] b = (byte[])hdr;
				appendToBody(b, 0, b == headers.body ? headers.bodyLength : b.length);
			} else {
				setHeader(id, hdr);
			}
		}
	}

	/**
	 * The target header goes first if present, otherwise the connection id. When a target is
	 * present, the connection id is never written, because the loop below also skips it.
	 */
	byte[] toByteArray()
	throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(baos);

		Object t = headers.get(TARGET_ID);
		if (t == null) {
			Object c = headers.get(CONNECTION_ID);
			if (c != null) writeHeader(output, CONNECTION_ID);
		} else {
			writeHeader(output, TARGET_ID);
		}

		Enumeration e = keys();
		while (e.hasMoreElements()) {
			Integer key = (Integer)e.nextElement();
			if (!key.equals(TARGET_ID) && !key.equals(CONNECTION_ID)) {
				writeHeader(output, key);
			}
		}

		return baos.toByteArray();
	}

	/**
	 * Writes only the first len bytes, so the spare capacity of a growing body buffer is not sent.
	 */
	static void writeBody(DataOutputStream output, byte[] body, int len)
	throws IOException
	{
		writeBytes(output, BODY_ID, body, len);
	}

	void writeHeader(DataOutputStream output, Integer key)
	throws IOException
	{
		Object o = headers.get(key);
		int id = key.intValue();
		if (id == 0x01 ||
			id == 0x05 ||
			(id >= 0x30 && id <= 0x3f)
			) {
			try {
				writeUnicode(output, id, (String)o);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else if (id == 0x42) {
			try {
				writeAscii(output, id, (String)o);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else if (id == 0x46 ||
				id == 0x47 ||
				id == 0x4f ||
				id == 0x4a ||
				id == 0x4c ||
				id == EOB_ID ||
				id == CHALLENGE_ID ||
				id == RESPONSE_ID ||
				(id >= 0x70 && id <= 0x7f)
				) {
			writeBytes(output, id, (byte[])o);
		} else if (id >= 0xb0 && id <= 0xbf) {
			Byte b = (Byte)o;
			output.write(id);
			output.write(b.byteValue());
		} else if (
			id == 0xc0 ||
			id == 0xc3 ||
			id == CONN_ID ||
			(id >= 0xf0 && id <= 0xff)
			) {
			// Only the low 32 bits reach the wire (see writeLong).
			writeLong(output, id, ((Long)o).longValue());
		} else if (id == 0xc4) {
			// Stored as seconds since 1970 UTC. writeLong keeps only the low 32 bits.
			writeLong(output, id, ((Calendar)o).getTime().getTime() / 1000);
		} else if (id == 0x44) {
			// Formatted as the year, then two-digit month, day, 'T', hour, minute, second and 'Z'.
			// The month is one-based, and all fields are given in UTC.
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			c.setTime(((Calendar)o).getTime());
			StringBuffer s = new StringBuffer();
			s.append(c.get(Calendar.YEAR));
			// Calendar months are zero-based, hence the +1. Each field below 10 gets a leading
			// zero, so month index 2 becomes "03".
			if (10 > c.get(Calendar.MONTH) + 1) s.append('0');
			s.append(c.get(Calendar.MONTH) + 1);
			if (10 > c.get(Calendar.DAY_OF_MONTH)) s.append('0');
			s.append(c.get(Calendar.DAY_OF_MONTH));
			s.append('T');
			if (10 > c.get(Calendar.HOUR_OF_DAY)) s.append('0');
			s.append(c.get(Calendar.HOUR_OF_DAY));
			if (10 > c.get(Calendar.MINUTE)) s.append('0');
			s.append(c.get(Calendar.MINUTE));
			if (10 > c.get(Calendar.SECOND)) s.append('0');
			s.append(c.get(Calendar.SECOND));
			s.append('Z');
			try {
				writeBytes(output, id, s.toString().getBytes("ISO8859_1"));
			} catch (UnsupportedEncodingException ex) {}
		} else {
			// Any id not covered above fails with an unchecked exception rather than being
			// skipped.
			throw new RuntimeException(new StringBuffer().append("unknown id ").append(id).toString());
		}
	}

    /**
     * Lists the ids the public int-based methods accept; the package-internal ids such as body and
     * connection id are absent.
     */
    private boolean isValidID(int id)
    {
    	return id == 0x4c ||
    		id == 0xc0 ||
    		id == 0x05 ||
    		id == 0x47 ||
    		id == 0xc3 ||
    		id == 0x01 ||
    		id == 0x4f ||
    		id == 0x46 ||
    		id == 0xc4 ||
    		id == 0x44 ||
    		id == 0x42 ||
    		id == 0x4a ||
    		(id >= 0x30 && id <= 0x3f) ||
    		(id >= 0x70 && id <= 0x7f) ||
    		(id >= 0xb0 && id <= 0xbf) ||
    		(id >= 0xf0 && id <= 0xff);
    }

    private static void writeBytes(DataOutputStream o, int id, byte[] b)
    throws IOException
    {
        writeBytes(o, id, b, b.length);
    }

    private static void writeBytes(DataOutputStream o, int id, byte[] b, int n)
    throws IOException
    {
        o.write(id);
        // The length field counts the id byte and the two length bytes, so 10 data bytes give 13.
        o.writeShort(n + 3);
        o.write(b, 0, n);
    }

    private static void writeAscii(DataOutputStream o, int id, String s)
    throws UnsupportedEncodingException, IOException
    {
        byte[] b = s.getBytes("ISO8859_1");
        o.write(id);
        // Adds 4 for the id, the two length bytes and the trailing zero byte, which is written
        // after the text.
        o.writeShort(b.length + 4);
        o.write(b, 0, b.length);
        o.write(0);
    }

    private static void writeUnicode(DataOutputStream o, int id, String s)
    throws IOException
    {
        o.write(id);
        // Two bytes per char plus the id, the length and the two-byte null, so "abc" gives 11.
        o.writeShort(s.length() * 2 + 5);
        o.writeChars(s);
        o.writeShort(0);
    }

    private static void writeLong(DataOutputStream o, int id, long l)
    throws IOException
    {
        o.write(id);
        // The cast keeps the low 32 bits, so a value above 2^32-1 wraps.
        o.writeInt((int)l);
    }

	/**
	 * Grows to at least double the current size, so a 32-byte buffer holding 30 bytes plus 5 more
	 * becomes 64. After growth, waiters on this set are woken, and BODY is re-stored so the header
	 * always refers to the current array.
	 */
	synchronized void appendToBody(byte[] b, int off, int len)
	{
		int need = bodyLength + len;
		if (need > body.length) {
			byte[] next = new byte[Math.max(2 * body.length, need)];
			System.arraycopy(body, 0, next, 0, bodyLength);
			body = next;
			notifyAll();
		}
		System.arraycopy(b, off, body, bodyLength, len);
		bodyLength = need;
		setHeader(BODY, body);
	}

	/**
	 * Drops the first bytes bytes by shifting the rest to the front: 10 held, consume 4, leaves 6
	 * at index 0. When nothing remains, the BODY header is removed, but the buffer is kept.
	 */
	void consumeBodyBytes(int bytes)
	{
		byte[] curr = body;
		byte[] next = null;
		bodyLength -= bytes;
		if (bodyLength > 0) {
			System.arraycopy(curr, bytes, curr, 0, bodyLength);
			next = curr;
		}
		setHeader(BODY, next);
	}

	int getBodyLength()
	{
		return bodyLength;
	}

	Object getHeader(Integer id) { return headers.get(id); }

	void setHeader(Integer id, Object object)
	{
		if (object == null) {
			headers.remove(id);
		} else {
			headers.put(id, object);
		}
	}

	Object remove(Integer id) { return headers.remove(id); }

    private void readHeaders(DataInputStream input)
    throws IOException
    {
        // With the ByteArrayInputStream used by the constructor, available() is the count of
        // unread bytes, so the loop parses until the buffer is exhausted.
        while (input.available() > 0) {
            final String ENCODING = "ISO8859_1";

            int id = input.read();
            Object o = null;
            if (id == 0x01 ||
					id == 0x05 ||
					(id >= 0x30 && id <= 0x3f)
				) {
                try {
                    o = readUnicode(input);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else if (id == 0x42) {
                try {
                    o = readAscii(input);
                } catch (UnsupportedEncodingException e) {}
            } else if (id == 0x46 ||
					id == 0x4f ||
					id == 0x47 ||
					id == 0x4a ||
					id == 0x4c ||
					id == BODY_ID ||
					id == EOB_ID ||
					id == CHALLENGE_ID ||
					id == RESPONSE_ID ||
					(id >= 0x70 && id <= 0x7f)
					) {
                o = readBytes(input);
            } else if (id >= 0xb0 && id <= 0xbf) {
                // Read as a signed byte, so 0xff is stored as -1.
                o = new Byte(input.readByte());
            } else if (
				id == 0xc0 ||
				id == 0xc3 ||
				id == CONN_ID ||
				(id >= 0xf0 && id <= 0xff)
				) {
                // Masked so the four bytes are read as unsigned, 0 to 2^32-1.
                o = new Long(input.readInt() & 0xffffffffL);
            } else if (id == 0xc4) {
                Calendar c = Calendar.getInstance();
                // The wire value is in seconds; Date takes milliseconds.
                c.setTime(new Date((input.readInt() & 0xffffffffL) * 1000L));
                o = c;
            } else if (id == 0x44) {
                Calendar c = Calendar.getInstance();
                String s = null;
                try {
                    s = new String(readBytes(input), ENCODING);
                } catch (UnsupportedEncodingException e) {}
                // At least 15 characters are needed. Fields sit at fixed positions: year 0-3,
                // month 4-5, day 6-7, a separator at 8, and time 9-14. A 'Z' at 15 marks UTC;
                // anything else after that is ignored. Non-digits throw NumberFormatException.
                if (s == null || s.length() < 15) {
                    throw new IOException("invalid time header");
                }
                // Without a 'Z', the fields are taken in the default time zone of
                // Calendar.getInstance.
                if (s.length() > 15 && s.charAt(15) == 'Z') {
                    c.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                c.set(Calendar.YEAR, Integer.parseInt(s.substring(0, 4)));
                c.set(Calendar.MONTH, Integer.parseInt(s.substring(4, 6)) - 1);
                c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(s.substring(6, 8)));
                c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(9, 11)));
                c.set(Calendar.MINUTE, Integer.parseInt(s.substring(11, 13)));
                c.set(Calendar.SECOND, Integer.parseInt(s.substring(13, 15)));
                o = c;
            } else {
                throw new RuntimeException(new StringBuffer().append("unknown id ").append(id).toString());
            }
            // A header id repeated in the data keeps its last value; a null left by a failed
            // decoding removes the entry.
            setHeader(new Integer(id), o);
        }
    }

    private byte[] readBytes(DataInputStream input)
    throws IOException
    {
        int size = input.readUnsignedShort();
        // A length below 3 would give a negative array size.
        if (size < 3) throw new IOException("invalid header length");
        byte[] b = new byte[size - 3];
        input.readFully(b);
        return b;
    }

    private String readAscii(DataInputStream input)
	throws UnsupportedEncodingException, IOException
    {
        int size = input.readUnsignedShort();
        if (size < 4) throw new IOException("invalid header length");
        byte[] b = new byte[size - 4];
        input.readFully(b);
        // Discards the zero terminator counted in size.
        input.read();
        return new String(b, "ISO8859_1");
    }

    private String readUnicode(DataInputStream input)
    throws IOException
    {
        int size = input.readUnsignedShort();
        if (size < 5) throw new IOException("invalid header length");
        // The length covers the id, the length and the two-byte null; an odd remainder is rounded
        // down.
        char[] c = new char[(size - 5) / 2];
        for (int i = 0; i < c.length; ++i) {
            c[i] = input.readChar();
        }
        input.readChar(); // throw away the null char
        return new String(c);
    }

	/**
	 * Only the first bodyLength bytes of body are valid; the rest is spare capacity.
	 */
	Hashtable headers = new Hashtable();
	int bodyLength = 0;
	byte[] body = new byte[32];

	static final int
		CONN_ID = 0xcb,
		BODY_ID = 0x48,
		EOB_ID = 0x49,
		CHALLENGE_ID = 0x4d,
		RESPONSE_ID = 0x4e;

	static Integer CONNECTION_ID =
		new Integer(CONN_ID);
	static Integer BODY =
		new Integer(BODY_ID);
	static Integer END_OF_BODY =
		new Integer(EOB_ID);
	static Integer AUTHENTICATE_CHALLENGE =
		new Integer(CHALLENGE_ID);
	static Integer AUTHENTICATE_RESPONSE =
		new Integer(RESPONSE_ID);
	static Integer TARGET_ID =
		new Integer(0x46);
}
