/*
 * Sets up the local end of a simulated RFCOMM connection from the stub of the remote endpoint that
 * asked to connect. init builds the local VStackRFCommConnection, taking the remote peer's device
 * address and channel, and settles the master role. acceptAndOpen then hands that local connection
 * to the remote side as its peer and marks the request accepted, so init must run first. Each
 * remote lookup goes through a plain invoke method and a Checked wrapper that rethrows
 * RemoteException as the unchecked RuntimeRemoteException, while other IOExceptions pass through.
 */
package com.soltaren.impronto.simulator.vstack.rfcomm;

import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.impronto.simulator.vstack.VStackVO;
import com.soltaren.util.rmi.RuntimeRemoteException;

import java.io.IOException;
import java.rmi.RemoteException;

import javax.bluetooth.BluetoothConnectionException;

/**
 * This helper class is used during process of connection establishing. It is used
 * since connection establishment requires two mutually dependent objects of 
 * VStackRFCommConnection (devices A and B) be instantiated, and both are only
 * accessible via Remote stubs.
 * See init() method implementation below.
 */
class RFCommConnectionRequest {
    /**
     * Stub of the endpoint that asked to connect; set once in the constructor.
     */
    RemoteRFCommConnectionPeer remotePeer;
    /**
     * Connection created by init; stays null until init succeeds.
     */
    RemoteRFCommConnectionPeer localPeer;
    /**
     * Set by acceptAndOpen; accessed only through the synchronized setter and getter.
     */
    boolean accepted;

    RFCommConnectionRequest(RemoteRFCommConnectionPeer remotePeer) {
        this.remotePeer = remotePeer;
        accepted = false;
    }

    /**
     * When master is true and the remote peer also requires master, the request fails with
     * BluetoothConnectionException; otherwise the roles are switched once the local connection
     * exists. The local connection gets mustBeMaster false, the remote device's address and the
     * remote peer's channel, and because remotePeer is not null its constructor registers it with
     * RFCommConnectionManager.
     */
    void init(boolean master, boolean authenticate, boolean encrypt, int mode)
            throws IOException {
        boolean needsRoleSwitch = false;

        if(master) {
            /* see how peer would like to initiate */
            if(getMustBeMasterChecked(getRemotePeer())) {
                throw new BluetoothConnectionException(6);
            } else {
                needsRoleSwitch = true;
            }
        }
        
        localPeer = new VStackRFCommConnection (
                remotePeer, getStackStateChecked(getDeviceChecked(remotePeer)).
                        getBluetoothAddress(), false,
                getChannelChecked(remotePeer), authenticate, encrypt, mode);

        // Runs only after localPeer exists, because setIsMaster on the local connection reaches
        // its ACL link; the local side becomes master and the remote side slave.
        if (needsRoleSwitch) {
            setIsMasterChecked(getLocalPeer(), true);
            setIsMasterReversedChecked(getRemotePeer(), false);
        }
    }

    /**
     * In VStackRFCommConnection, setPeer throws if a peer is already set, so a second accept fails
     * before accepted is changed. The cast holds because init only assigns a
     * VStackRFCommConnection.
     */
    VStackRFCommConnection acceptAndOpen() 
            throws IOException {
        getRemotePeer().setPeer(localPeer);
        setAccepted();
        return (VStackRFCommConnection)localPeer;
    }

    /**
     * Synchronized so another thread calling isAccepted sees the write made by acceptAndOpen.
     */
    synchronized void setAccepted() {
        accepted = true;
    }   

    synchronized boolean isAccepted() {
        return accepted;
    }

    RemoteRFCommConnectionPeer getLocalPeer() {
        return localPeer;
    }
     
    RemoteRFCommConnectionPeer getRemotePeer() {
        return remotePeer;
    }
    
    
    ////////////////////////////////////////////////////////////////////////////
    // helper methods
    ////////////////////////////////////////////////////////////////////////////
    
    private boolean invokeGetMustBeMaster(RemoteRFCommConnectionPeer target) 
            throws IOException {
        return target.getMustBeMaster();
    }         
    
    private VStackVO invokeGetStackState(RemoteVStack target) 
            throws RemoteException {
        return target.getStackState();
    }         
   
    private RemoteVStack invokeGetDevice(RemoteRFCommConnectionPeer target) 
            throws RemoteException {
        return target.getDevice();
    }         
   
    private int invokeGetChannel(RemoteRFCommConnectionPeer target) 
            throws RemoteException {
        return target.getChannel();
    }         
   
    private void invokeSetIsMaster(RemoteRFCommConnectionPeer target,
            boolean isMaster) 
            throws IOException {
        target.setIsMaster(isMaster);
    }
    /**
     * Adapts the void remote call to an Object-returning form; the result is always null.
     */
    private Object invokeSetIsMasterVoid ( RemoteRFCommConnectionPeer target,
                                       boolean isMaster) throws java.io.IOException {
		invokeSetIsMaster(target,isMaster);
		return null;
	}
  
    
    /**
     * Same remote call as invokeSetIsMaster with the arguments swapped; init uses it for the
     * remote peer.
     */
    private void invokeSetIsMasterReversed(boolean isMaster, 
            RemoteRFCommConnectionPeer target) 
            throws IOException {
        target.setIsMaster(isMaster);
    }
    private Object invokeSetIsMasterReversedVoid ( boolean isMaster, RemoteRFCommConnectionPeer target ) throws java.io.IOException {
		invokeSetIsMasterReversed(isMaster,target);
		return null;
	}
  
    
    ////////////////////////////////////////////////////////////////////////////
    // exception handling helper methods
    ////////////////////////////////////////////////////////////////////////////
    private boolean getMustBeMasterChecked(RemoteRFCommConnectionPeer target)
                throws java.io.IOException, RuntimeRemoteException {
        try {
            return invokeGetMustBeMaster(target);
        } catch (RemoteException ex) {
            // RemoteException extends IOException, so this clause separates transport failures
            // from other IOExceptions the call may throw and turns only those into
            // RuntimeRemoteException.
            throw new RuntimeRemoteException(ex);
        }
    }		

    /**
     * The lookup wrappers convert RemoteException the same way; init does not catch the resulting
     * RuntimeRemoteException, so it reaches init's caller.
     */
    private RemoteVStack getDeviceChecked(RemoteRFCommConnectionPeer target)
                throws RuntimeRemoteException {
        try {
            return invokeGetDevice(target);
        } catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
    }		

    private VStackVO getStackStateChecked(RemoteVStack target)
                throws RuntimeRemoteException {
        try {
            return invokeGetStackState(target);
        } catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
    }		
       
    private int getChannelChecked(RemoteRFCommConnectionPeer target)
                throws RuntimeRemoteException {
        try {
            return invokeGetChannel(target);
        } catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
    }		

    /**
     * Both role setters go through the Object-returning wrappers; a RemoteException becomes
     * RuntimeRemoteException and any other IOException from setIsMaster propagates as is.
     */
    private void setIsMasterChecked(RemoteRFCommConnectionPeer target,
			boolean isMaster) throws java.io.IOException, RuntimeRemoteException {
        try {
            invokeSetIsMasterVoid(target, isMaster);
        } catch (RemoteException ex) {
                throw new RuntimeRemoteException(ex);
        }
    }
    private void setIsMasterReversedChecked(RemoteRFCommConnectionPeer target,
			boolean isMaster) throws java.io.IOException, RuntimeRemoteException {
        try {
            invokeSetIsMasterReversedVoid(isMaster, target);
        } catch (RemoteException ex) {
                throw new RuntimeRemoteException(ex);
        }
    }

}
