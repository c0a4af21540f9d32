/*
 * Remote interface through which a stack asks for an L2CAP connection on a PSM and lists existing
 * connections.
 */
package com.soltaren.impronto.simulator.vstack.l2cap;

import java.util.Map;

public interface RemoteL2CAPConnectionManager extends java.rmi.Remote {
    public RemoteL2CAPConnectionPeer requestConnection(int psm,
	  RemoteL2CAPConnectionPeer remoteClient)
	throws java.rmi.RemoteException, java.io.IOException;
    public Map getConnections()
	throws java.rmi.RemoteException, java.lang.RuntimeException;
}
