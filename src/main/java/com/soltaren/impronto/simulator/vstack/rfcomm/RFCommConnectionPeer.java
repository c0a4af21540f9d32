/*
 * RMI remote interface for an RFCOMM connection endpoint: a remote caller can ask it to close,
 * push a packet into it, and read its friendly name and Bluetooth address.
 */
package com.soltaren.impronto.simulator.vstack.rfcomm;

public interface RFCommConnectionPeer extends java.rmi.Remote {
    public abstract void requestClose() throws java.rmi.RemoteException, java.io.IOException;

    public abstract void deliver(byte[] packet) throws java.rmi.RemoteException, java.io.IOException;

    public abstract String getFriendlyName() throws java.rmi.RemoteException;

    public abstract String getBluetoothAddress() throws java.rmi.RemoteException;

}
