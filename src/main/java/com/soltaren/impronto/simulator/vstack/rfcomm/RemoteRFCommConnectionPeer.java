/*
 * RMI interface each RFCOMM endpoint exposes to its counterpart: data arrives through deliver,
 * close requests through requestClose, and connection setup uses setPeer, getDevice, getChannel
 * and the master-role methods. VStackRFCommConnection implements it, and RFCommConnectionRequest
 * drives the setup calls.
 */
package com.soltaren.impronto.simulator.vstack.rfcomm;

import com.soltaren.impronto.simulator.vstack.RemoteVStack;

import java.io.IOException;
import java.rmi.RemoteException;

public interface RemoteRFCommConnectionPeer extends java.rmi.Remote {
    public RemoteVStack getDevice() throws RemoteException;

    public void deliver(byte[] packet, int offset, int length) throws RemoteException, IOException;

    public void requestClose() throws RemoteException, IOException;

    public void setPeer(RemoteRFCommConnectionPeer object) throws IOException;

    public int getChannel() throws RemoteException;

    public boolean getMustBeMaster() throws IOException, RemoteException;

    public void setIsMaster(boolean isMaster) throws IOException, RemoteException;
}
