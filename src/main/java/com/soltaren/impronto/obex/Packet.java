/*
 * Models one OBEX packet: an opcode, a two-byte big-endian total length, an optional fixed header
 * supplied by subclasses, and the header bytes. readFrom parses a packet from a stream. writeTo
 * builds the whole packet in one buffer, then writes and flushes it in a single call.
 */
package com.soltaren.impronto.obex;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class Packet {

    // Methods
    void writeTo(OutputStream output) throws IOException {
        byte[] packetHeader = getPacketHeader();
        int size = getLength();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write((byte)code);
        // Splits the length into its high and low bytes. For example, 300 is written as 0x01 then
        // 0x2C.
        baos.write((byte)(size / 256));
        baos.write((byte)(size & 255));
        baos.write(packetHeader);
        baos.write(bytes);
        byte[] b = baos.toByteArray();
        output.write(b);
        output.flush();
    }

    
    private static int read(InputStream input) throws IOException {
        int i = input.read();
        OBEX.raiseIOExceptionIf(i == -1, "input stream closed prematurely");
        return i;
    }
    
    static Packet readFrom(InputStream input) throws IOException {
        
        // Read request opcode and length (3 bytes)
        int code = read(input);
        // Rebuilds the big-endian length. For example, 0x01 0x2C gives 300, leaving 297 bytes to
        // read.
        int size = (read(input) & 255);
        size <<= 8;
        size += (read(input) & 255);
        // The length counts the three-byte prefix itself, so anything below 3 is malformed.
        OBEX.raiseIOExceptionIf(size < 3, "invalid packet length");
        
        int n;
        int remainder = size - 3;
        
        byte[] bytes = new byte[remainder];
        int offset = 0;
        
        // A single read may return fewer bytes than requested, so the loop continues until the
        // declared length has been consumed.
        while (remainder > 0) {
            n = input.read(bytes, offset, remainder);
            if (n == -1)
                throw new EOFException();

            remainder -= n;
            offset += n;
        }
        
        return new Packet(code, bytes);
    }

    int getLength() {
        return 3 + getPacketHeader().length + bytes.length;
    }

    /**
     * Plain packets have no fixed header. SetPathPacket overrides this with its two flag bytes.
     */
    byte[] getPacketHeader() {
        byte[] empty = {};
        return empty;
    }

    int getCode() {
        return code;
    }

    byte[] getBytes() {
        return bytes;
    }

    // Constructors
    Packet(int code, byte[] bytes) {
        this.code = code;
        this.bytes = bytes;
    }

    Packet(int code, byte[] bytes, int len) throws IOException {
        
        this(code, bytes);
        // len is the peer's maximum receive size. The header bytes plus the three-byte prefix must
        // fit within it.
        OBEX.raiseIOExceptionIf(bytes.length + 3 > len /*peerMRU*/,
                                "packet too large");
    }

    // Members
    int code;
    byte[] bytes;
}
