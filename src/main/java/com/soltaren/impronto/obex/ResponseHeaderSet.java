/*
 * Header set parsed from a received packet, with that packet's opcode kept as its response code,
 * which setResponseCode can replace.
 */
package com.soltaren.impronto.obex;

final class ResponseHeaderSet extends ImprontoHeaderSet {

    // Methods
    public int getResponseCode() {
        return responseCode;
    }

    void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
    
    // Constructors
    ResponseHeaderSet(Packet packet) {
        this(packet.getCode(), packet.getBytes());
    }

    ResponseHeaderSet(int responseCode, byte[] bytes) {
        super(bytes, 0);
        this.responseCode = responseCode;
    }

    // Members
    private int responseCode;
}
