package com.soltaren.impronto.simulator.vstack.baseband;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface to the local link manager.
 * This is used in order to request that a connection to the remote device
 * be established.
 */
public interface RemoteLinkManager extends Remote {
    /**
     * Requests an ACL link with the given peer and returns the peer on this side of the link.
     */
    public RemoteAclLinkPeer requestAclLink (RemoteAclLinkPeer peer) throws RemoteException, IOException;
}
