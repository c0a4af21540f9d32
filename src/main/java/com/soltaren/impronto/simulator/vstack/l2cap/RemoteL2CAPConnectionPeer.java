package com.soltaren.impronto.simulator.vstack.l2cap;

/**
 * Client RemoteL2CAPConnectionPeer are used by other classes to
 * exchange data with the local vstack
 */
public interface RemoteL2CAPConnectionPeer extends java.rmi.Remote {
    /**
     * A value of -1 means no preference; negotiateMTU then keeps the receive MTU.
     */
    public int getTransmitMTU() throws java.io.IOException;
    public int getReceiveMTU() throws java.io.IOException;
    public boolean getMustBeMaster() throws java.io.IOException;
    public void setIsMaster(boolean isMaster) throws java.io.IOException;
    public int getPSM() throws java.rmi.RemoteException;

    /*
     * the stack this peer belongs to
     */
    public com.soltaren.impronto.simulator.vstack.RemoteVStack getDevice() throws java.rmi.RemoteException;

    public void deliver(byte[] data)
	throws java.rmi.RemoteException, java.io.IOException;
    public void shutdown()
	throws java.rmi.RemoteException, java.io.IOException;
    /**
     * The accepting side calls this with its own endpoint, which completes the pairing.
     */
    public void setPeer(RemoteL2CAPConnectionPeer peer) throws java.io.IOException;
}
