/*
 * Holds OBEX opcodes, connection constants and the final-bit mask. Also holds small guard helpers
 * that throw an IOException, NullPointerException or IllegalArgumentException when their condition
 * holds.
 */
package com.soltaren.impronto.obex;

import java.io.IOException;

final class OBEX {
    
    // Requests
    static final int Connect =    0x80;
    static final int Disconnect = 0x81;
    static final int Put =        0x02;
    static final int Get =        0x03;
    static final int SetPath =    0x85;
    static final int Abort =      0xFF;

    // Connection constants
    static final int Version = 0x10;
    static final int SpecVersion = 0x12;

    // Request headers
    static final int Reserved = 0;
    /**
     * The bit set on a request opcode when its packet is the last one. For example, 0x82 is a
     * final Put.
     */
    static final int Final = 0x80;
    static final int Continue = 0x90;

    /**
     * Marker compared against the handler's connection ID to decide whether a CONNECTION_ID header
     * is added.
     */
    static final long InvalidConnectionID = -1;
    /**
     * 2^32 - 1, the largest unsigned 32-bit value.
     */
    static final long MaxLong = 4294967295L;

    // Methods
    static void raiseIOExceptionIf(boolean condition, String message) throws IOException {
        if (condition)
            throw new IOException(message);
    }
    
    static void raiseNullPointerException(Object o) {
        if (o == null)
            throw new NullPointerException();
    }
    
    static void raiseIllegalArgumentExceptionIf(boolean condition) {
        if (condition)
            throw new IllegalArgumentException();
    }

}
