package com.soltaren.impronto.l2cap;

import com.soltaren.impronto.ImprontoConnection;

import java.io.IOException;

import javax.bluetooth.L2CAPConnection;

/**
 * Provides generic data transfer between two Bluetooth peer
 * devices using the L2CAP protocol.
 * @iasMember
 */
public abstract class ImprontoL2CAPConnection extends ImprontoConnection implements L2CAPConnection
{
    public final static int MAXIMUM_MTU = 65535;
    
    private int psm;
    /**
     * Indicates if the L2CAP connection is read-only (1),
     * write-only (2) or read/write.
     * @iasMember
     */
    private int mode;
    /**
     * The maximum number of bytes that the remote
     * device is willing to accept on this connection.
     * @iasMember
     */
    protected int transmitMTU;
    /**
     * The maximum number of bytes this device is willing to
     * accept on this connection.
     *
     * @iasMember
     */
    protected int receiveMTU;

    /**
     * Initialises the PSM, MTUs and mode of the connection.
     * To be called by sub-classes.
     * @iasMember
     *
     */
    protected ImprontoL2CAPConnection(int psm, int receiveMTU,
        int transmitMTU, int mode)
    {
        this.psm = psm;
        this.receiveMTU = receiveMTU;
        this.transmitMTU = transmitMTU;
        this.mode = mode;
    }

    /**
     * @iasMember
     */
    public int getPSM()
    {
        return psm;
    }
    
    public int getProtocol()
    {
        return 256;
    }
    
    /**
     * Sends a buffer of data to the remote device.
     * Fails with an <code>IOException</code> if the connection is
     * closed or read-only.
     *
     * @iasMember
     */
    final public void send(byte[] data) throws IOException
    {
        // Checks run in this order: closed, then null data, then mode. So a closed connection
        // always reports closed, whatever the arguments.
        assertNotClosed();
        if (data == null)
        {
            throw new NullPointerException();
        }
        // Mode 1 is read-only, per the field comment. Mode 2 and any other value allow sending.
        if (mode == 1)
        {
            throw new IOException("read-only connection");
        }
        stackSend(data);
    }
    
    /*!
        @callgraph
    */
    protected abstract void stackSend(byte[] data) throws IOException;

    /*!
        @callgraph
    */
    final public int receive(byte[] inbuf) throws IOException
    {
        assertNotClosed();
        if (inbuf == null)
        {
            throw new NullPointerException();
        }
        // Mode 2 is write-only. Mode 1 and any other value allow receiving.
        if (mode == 2)
        {
            throw new IOException("write-only connection");
        }
        // A zero-length buffer returns 0 without reaching the stack. It still passes the closed
        // and mode checks first.
        if (inbuf.length == 0)
        {
            return 0;
        }
        return stackReceive(inbuf);
    }
    

    /**
     * Closes the L2CAP connection and releases any system
     * resources held by the connection.
     *
     * @exception IOException thrown if the connection could not be closed
     * @iasMember
     */
    final public void close() throws IOException
    {
        // The closed flag is set first, so a second close does nothing. The connection must have
        // been added with L2CAPConnectionManager.addConnection. Otherwise removeConnection throws
        // and stackClose is never reached.
        if (!isClosed())
        {
            setIsClosed();
            L2CAPConnectionManager.removeConnection(this);
            super.close();
            stackClose();
        }
    }
    
    /*!
        @callgraph
    */
    protected abstract void stackClose() throws IOException;

    /**
     * Returns the maximum number of bytes the remote
     * device is willing to accept on this connection.
     *
     * @return transmitMTU number of bytes that the remote device is willing to accept
     * or <code>-1</code> if no limits are known.
     * @iasMember
     */
    public abstract int getTransmitMTU() throws IOException;

    /**
     * Receives data from the underlying stack into the given buffer.
     * @iasMember
     */
    protected abstract int stackReceive(byte[] inBuf) throws IOException;

    /*!
        @callgraph
    */
    public abstract int getReceiveMTU() throws IOException;

    /*!
        @callgraph
    */
    public abstract boolean ready() throws IOException;
    
}
