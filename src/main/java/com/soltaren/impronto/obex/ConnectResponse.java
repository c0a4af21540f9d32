/*
 * Parses a CONNECT reply. Byte 0 is the peer version, bytes 2 and 3 the peer MRU in big-endian
 * order, and the bytes after offset 4 are kept as the raw header block.
 */
package com.soltaren.impronto.obex;

class ConnectResponse {
    ConnectResponse(byte[] buf) {
        peerMRU = (buf[3] & 0xff) + ((buf[2] & 0xff) << 8);
        version = buf[0];
        // The buffer must be at least 4 bytes long, or the array size goes negative.
        bytes = new byte[buf.length - 4];
        System.arraycopy(buf, 4, bytes, 0, bytes.length);
    }

    int getPeerMRU() {
        return peerMRU;
    }
    
    int getVersion() {
        return version;
    }
    
    byte[] getBytes() {
        return bytes;
    }

    private int peerMRU;
    private int version;
    private byte[] bytes;
}
