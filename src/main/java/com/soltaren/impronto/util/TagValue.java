package com.soltaren.impronto.util;

import java.io.ByteArrayOutputStream;

/**
 * Encoded form: tag byte, unsigned length byte, value bytes. Only values of 0..255 bytes
 * round-trip. For example, tag 0x01 with value {0x0A,0x0B} encodes as 01 02 0A 0B.
 */
public final class TagValue {

    /**
     * Wrap an existing value in a tag.
     */
    public TagValue (int tag, byte[] value) {

	// Keeps only the low 8 bits, so 0x1FF becomes (byte)0xFF.
	this.tag = (byte)(tag & 0xFF);
	this.value = value;
    }

    /**
     * Reconstruct the <code>TagValue</code> from its encoded form.
     *
     * @param my byte[] containing the encoded <code>TagValue</code>
     * @param off the offset to the first byte of the encoded <code>TagValue</code>.
     */
    public TagValue (byte[] my, int off) {

        // The array must hold at least off+2+len bytes, or the copy throws
        // ArrayIndexOutOfBoundsException.
        tag = my[off];
	// the length byte is unsigned
	int len = my[off+1] & 0xFF;
	value = new byte[len];
	for (int i=0, p=off+2; i < len; i++,p++)
	    value[i] = my[p];
    }

    /**
     * Reconstruct the <code>TagValue</code> from its encoded form.
     *
     * @param my byte[] containing the encoded <code>TagValue</code>.
     */
    public TagValue (byte[] my) {

	this (my, 0);
    }

    /**
     * Get the tag byte.
     *
     * @return the tag byte.
     */
    public byte getTag () {

	return tag;
    }

    /**
     * Get the value of this tag.
     *
     * @return the tag value.
     */
    public byte[] getValue () {

	// Returns the stored array itself, so changes by the caller alter this object.
	return value;
    }

    /**
     * Get the encoded value of this <code>TagValue</code>.
     *
     * @return the encoded value of this <code>TagValue</code>.
     */
    public byte[] toByteArray () {

	ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
	bytes.write ((int)tag);
	bytes.write (value.length);
	bytes.write (value, 0, value.length);
	return bytes.toByteArray();
    }

    private byte tag;
    private byte[] value;
}
