/*
 * Holds one incoming L2CAP connection request from a remote peer. negotiate must run first: it
 * settles the MTU in both directions, rejects a request where both ends insist on being master,
 * builds the local VStackL2CAPConnection endpoint and applies any role switch. acceptAndOpen then
 * hands that endpoint to the remote peer and marks the request accepted. Remote lookups of the
 * peer's stack state and PSM are wrapped so that a RemoteException surfaces as
 * RuntimeRemoteException.
 */
package com.soltaren.impronto.simulator.vstack.l2cap;

import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.impronto.simulator.vstack.VStackVO;

class L2CAPConnectionRequest {

    RemoteL2CAPConnectionPeer remotePeer, localPeer;
    boolean accepted;

    L2CAPConnectionRequest(RemoteL2CAPConnectionPeer remotePeer) {
	this.remotePeer = remotePeer;
	accepted = false;
    }

    /**
     * Any BluetoothConnectionException or IOException leaves localPeer unset, so acceptAndOpen
     * must not be called after a failure.
     */
    void negotiate(int receiveMTU,
		   int transmitMTU,
		   boolean master,
		   boolean authenticate,
		   boolean encrypt,
		   int mode)
	throws java.io.IOException {
	boolean needsRoleSwitch = false;

	/*
	 * check for valid MTU and return finally negotiated local MTU
	 */
	int actualLocalMTU = negotiateMTU(receiveMTU,
				       getRemotePeer().getTransmitMTU());

	/*
	 * check for valid MTU and return finally negotiated transmit
	 * MTU
	 */
	int actualTransmitMTU = negotiateMTU(getRemotePeer().getReceiveMTU(),
					     transmitMTU);

	/*
	 * both ends can't insist on being master
	 */
	if (master && getRemotePeer().getMustBeMaster()) {
	    throw new javax.bluetooth.BluetoothConnectionException(javax.bluetooth.BluetoothConnectionException.UNACCEPTABLE_PARAMS);
	}

	/* master will be the local device */
	if (master) {
	    needsRoleSwitch = true;
	}

        // The local endpoint takes the remote peer's PSM and the address from the remote peer's
        // stack state.
        localPeer = new VStackL2CAPConnection(getRemotePeer(),
	   getStackState(getDevice(getRemotePeer())).getBluetoothAddress(),
					      false,
					      getPSM(getRemotePeer()),
					      actualLocalMTU,
					      actualTransmitMTU,
					      authenticate,
					      encrypt,
					      mode);

	/* perform role switch */
	if (needsRoleSwitch) {
	    // When the local side asked to be master, both ends are updated so their roles agree.
	    getLocalPeer().setIsMaster(true);
	    getRemotePeer().setIsMaster(false);
	}
    }

    /**
     * Hand the local endpoint to the remote partner and mark the
     * request as accepted
     *
     */
    VStackL2CAPConnection acceptAndOpen() throws java.io.IOException {
	// Requires a prior successful negotiate, since localPeer is set only there.
	getRemotePeer().setPeer(localPeer);
	setAccepted();
	return (VStackL2CAPConnection) localPeer;
    }

    /**
     * Both values are validated first. A peer transmit MTU of -1 yields the local receive MTU
     * unchanged; otherwise the peer's value is used if it fits. For example, receive 672 with peer
     * 512 gives 512, while peer 1000 is rejected.
     */
    public static int negotiateMTU(int receiveMTU, int peerTransmitMTU)
	throws java.io.IOException {
	if (!com.soltaren.impronto.l2cap.L2CAPConnectionManager.
	        isValidReceiveMTU(receiveMTU)) {
	    throw new IllegalArgumentException("invalid receiveMTU: " + receiveMTU);
	}
	if (!com.soltaren.impronto.l2cap.L2CAPConnectionManager.
	        isValidTransmitMTU(peerTransmitMTU)) {
	    throw new IllegalArgumentException("invalid transmitMTU: " + peerTransmitMTU);

	}

	if (peerTransmitMTU == -1) {
	    return receiveMTU;
	}

	if (peerTransmitMTU > receiveMTU) {
	    /*
	     * the peer would send more than we can receive
	     */
	    throw new javax.bluetooth.BluetoothConnectionException(javax.bluetooth.BluetoothConnectionException.UNACCEPTABLE_PARAMS);
	}

	return peerTransmitMTU;
    }

    /**
     * Synchronized together with isAccepted so another thread sees the flag once it is set.
     */
    synchronized void setAccepted() {
	accepted = true;
    }

    synchronized boolean isAccepted() {
	return accepted;
    }

    RemoteL2CAPConnectionPeer getLocalPeer() {
	return localPeer;
    }

    RemoteL2CAPConnectionPeer getRemotePeer() {
	return remotePeer;
    }



    private VStackVO invokeGetStackState(RemoteVStack target) throws java.rmi.RemoteException {
	return target.getStackState();
    }

    private RemoteVStack invokeGetDevice(RemoteL2CAPConnectionPeer target) throws java.rmi.RemoteException {
	return target.getDevice();
    }

    private int invokeGetPSM(RemoteL2CAPConnectionPeer target) throws java.rmi.RemoteException {
	return target.getPSM();
    }


    private com.soltaren.impronto.simulator.vstack.RemoteVStack getDevice(RemoteL2CAPConnectionPeer target) throws com.soltaren.util.rmi.RuntimeRemoteException {
	try {
	    return invokeGetDevice(target);
	}
	catch (java.rmi.RemoteException e) {
	    throw new com.soltaren.util.rmi.RuntimeRemoteException(e);
	}
    }

    private com.soltaren.impronto.simulator.vstack.VStackVO getStackState(RemoteVStack target) throws com.soltaren.util.rmi.RuntimeRemoteException {
	try {
	    return invokeGetStackState(target);
	}
	catch (java.rmi.RemoteException e) {
	    throw new com.soltaren.util.rmi.RuntimeRemoteException(e);
	}
    }

    private int getPSM(RemoteL2CAPConnectionPeer target) throws com.soltaren.util.rmi.RuntimeRemoteException {
	try {
	    return ((Integer) invokeGetPSM(target)).intValue();
	}
	catch (java.rmi.RemoteException e) {
	    throw new com.soltaren.util.rmi.RuntimeRemoteException(e);
	}
    }



}
