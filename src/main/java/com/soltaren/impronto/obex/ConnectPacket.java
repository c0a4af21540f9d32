/*
 * CONNECT packet whose fixed prefix carries the protocol version and this side's maximum
 * receivable packet size.
 */
package com.soltaren.impronto.obex;

class ConnectPacket extends Packet {
    ConnectPacket(byte[] bytes) {
        super(OBEX.Connect, bytes);
    }
    
    ConnectPacket(int code, byte[] bytes) {
        super(code, bytes);
    }

    void setVersion(int version) {
        this.version = version;
    }

    byte[] getPacketHeader() {
        byte[] bs = new byte[headerLength];
        // The prefix is version, a zero flags byte, then the MRU in big-endian order. For example,
        // an MRU of 1024 gives bytes 4 and 0, and 65535 gives 255 and 255.
        bs[0] = (byte)((version) & 0xff);
        bs[1] = 0;
        bs[2] = (byte)((MRU / 256));
        bs[3] = (byte)((MRU & 0xff));
        return bs;
    }

    static int getMRU() {
        return MRU;
    }

    private int version = OBEX.Version;
    /**
     * The MRU is 65535 when the microedition.configuration property is absent and 1024 when it is
     * set.
     */
    static int MRU = System.getProperty("microedition.configuration") == null ?
        65535 : 1024;
    static final int headerLength = 4;
}
