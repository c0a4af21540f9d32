package com.soltaren.impronto.simulator.vstack.baseband;

import com.soltaren.impronto.baseband.LinkKey;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Interface used to represent the peers in an ACL Link.
 * When a request is made to connect to a remote stack,
 * a reference to a local AclLinkPeer is passed, and a reference to a remote
 * AclLinkPeer is returned.
 *
 * See Javadoc comments on AclLink for more information on the expected semantics.
 * All functions are used internally only and behave in a manner similar to
 * the functions of <tt>AclLink</tt> of the same name.
 *
 */
public interface RemoteAclLinkPeer extends Remote
{
    /**
     * As in <tt>AclLink</tt>.
     * @see AclLink
     */
    public void initialise (String remoteBdAddress) throws RemoteException, IOException;

    /**
     * As in <tt>AclLink</tt>.
     * @see AclLink
     */
    public boolean authenticate(LinkKey key, String remoteBdAddress) throws RemoteException, IOException;

    /**
     * As in <tt>AclLink</tt>.
     * @see AclLink
     */
    public void encrypt (boolean value, String remoteBdAddress) throws RemoteException, IOException;

    /**
     * Returns the address of the local device.
     */
    public String getAddress () throws RemoteException;

    /**
     * Returns a reference to the local VStack object through which RFCOMM,
     * L2CAP and SDP services can be accessed remotely.
     *
     * @return a reference to the local VStack object
     */
    public RemoteVStack getVStackRemote() throws RemoteException;

    /**
     * As of the corresponding function in <tt>AclLink</tt>, but with the
     * corresponding exception in the case of a remote call.
     * @see AclLink
     */
    public void requestClose() throws RemoteException, IOException;
}
