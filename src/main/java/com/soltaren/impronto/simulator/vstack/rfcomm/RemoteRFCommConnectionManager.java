/*
 * RMI interface through which an endpoint requests a connection on an RFCOMM channel, passing its
 * own peer stub and getting a peer stub back, and through which the connection map is read.
 */
package com.soltaren.impronto.simulator.vstack.rfcomm;

public interface RemoteRFCommConnectionManager extends java.rmi.Remote {
    RemoteRFCommConnectionPeer requestConnection(int rfCommChannel, RemoteRFCommConnectionPeer connection) throws java.rmi.RemoteException, java.io.IOException;
    public java.util.Map getConnections() throws java.rmi.RemoteException, java.lang.RuntimeException;
}
