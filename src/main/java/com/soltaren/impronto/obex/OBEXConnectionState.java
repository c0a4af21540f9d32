/*
 * Holds per-connection state shared by the request classes: the receive sizes for each side, the
 * peer version, the authenticator and the stream connection. The input and output streams are
 * opened on first use and then cached, so every request on the connection reads and writes the
 * same streams. closeConnection closes the output, then the input, then the connection. Each step
 * sits in a finally, so a failure in one step still runs the later ones, and both cached streams
 * are cleared.
 */
package com.soltaren.impronto.obex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;
import javax.obex.Authenticator;

final class OBEXConnectionState {

    void setPeerMRU(int peerMRU) {
        this.peerMRU = peerMRU;
    }
    
    /**
     * Upper bound on packet size for anything written to the peer. Both FragmentWriter and the
     * checking Packet constructor take it.
     */
    int getPeerMRU() {
        return peerMRU;
    }
    
    void setMRU(int MRU) {
        this.MRU = MRU;
    }
    
    int getMRU() {
        return MRU;
    }
    
    void setAuthenticator(Authenticator authenticator) {
        this.authenticator = authenticator;
    }
    
    Authenticator getAuthenticator() {
        return authenticator;
    }

    void setPeerVersion(int peerVersion) {
        this.peerVersion = peerVersion;
    }
    
    int getPeerVersion() {
        return peerVersion;
    }

    StreamConnection getConnection() {
        return connection;
    }

    InputStream getInputStream() throws IOException {
        if (input == null)
            input = connection.openInputStream();
        
    	return input;
    }
    
    OutputStream getOutputStream() throws IOException {
        if (output == null)
            output = connection.openOutputStream();

        return output;
    }

    synchronized void closeConnection() throws IOException {
        try {
            if (output != null) {
                output.close();
            }
        } finally {
            output = null;
            try {
                if (input != null) {
                    input.close();
                }
            } finally {
                input = null;
                connection.close();
            }
        }
    }
    
    // Constructor
    OBEXConnectionState(StreamConnection connection) {
        this.connection = connection;
    }
    
    int peerMRU;
    int MRU;
    int peerVersion;
    StreamConnection connection;
    Authenticator authenticator;
    InputStream input;
    OutputStream output;
}
