package javax.bluetooth;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * A packet oriented L2CAP channel, opened through <code>Connector.open("btl2cap://...")</code>
 * or accepted by an <code>L2CAPConnectionNotifier</code>.
 */
public interface L2CAPConnection extends Connection {

    /**
     * Gets the largest packet that may be sent on this connection.
     *
     * @return the transmit MTU in bytes
     * @exception IOException if the connection is closed
     */
    public int getTransmitMTU() throws IOException;

    /**
     * Gets the largest packet that can be received on this connection.
     *
     * @return the receive MTU in bytes
     * @exception IOException if the connection is closed
     */
    public int getReceiveMTU() throws IOException;

    /**
     * Sends one packet.
     *
     * @param data the packet to send
     * @exception IOException if the packet could not be sent or the connection is closed
     */
    public void send(byte[] data) throws IOException;

    /**
     * Receives one packet, blocking until one arrives.
     *
     * @param inBuf the buffer the packet is copied into
     * @return the number of bytes copied into <code>inBuf</code>
     * @exception IOException if the connection is closed or an error occurred
     */
    public int receive(byte[] inBuf) throws IOException;

    /**
     * Tells whether a packet can be received without blocking.
     *
     * @return <code>true</code> if a packet is waiting
     * @exception IOException if the connection is closed
     */
    public boolean ready() throws IOException;
}
