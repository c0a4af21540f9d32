/*
 * Builds a SETPATH packet with a two-byte fixed header. The first byte gets bit 0 when backup is
 * true and bit 1 when create is false, and the second byte stays zero. The superclass constructor
 * throws when the header bytes plus three exceed the given MRU.
 */
package com.soltaren.impronto.obex;

import java.io.IOException;

class SetPathPacket extends Packet {

    // Methods
    byte[] getPacketHeader() {
        return header;
    }
    
    // Constructors
    SetPathPacket(RequestHeaderSet headers,
                  boolean backup,
                  boolean create,
                  int mru)
        throws IOException {
        
        super(OBEX.SetPath, 
              headers.toByteArray(),
              mru);
        
        header[1] = 0;
        header[0] = 0;
        
        if (backup)
            header[0] |= 1;

        // For example, backup true and create false give 0x03.
        if (!create)
            header[0] |= 2;
    }

    // Members
    byte[] header = new byte[2];
}
