/*
 * Creates and tracks simulated L2CAP endpoints for the local virtual stack and answers connection
 * requests that remote stacks send over RMI. A server side gets a notifier on a newly allocated
 * dynamic PSM, recorded in a shared static bitset. A client side opens an ACL link, fetches the
 * remote stack's manager and calls its requestConnection, which finds the notifier listening on
 * that PSM and passes it the new client connection. Open connections and notifiers live in lists
 * kept by the base manager, and this class scans those lists while holding each list's own lock.
 */
package com.soltaren.impronto.simulator.vstack.l2cap;

import com.soltaren.impronto.baseband.AclLink;
import com.soltaren.impronto.discovery.LocalServiceRecord;
import com.soltaren.impronto.l2cap.ImprontoL2CAPConnection;
import com.soltaren.impronto.l2cap.ImprontoL2CAPConnectionNotifier;
import com.soltaren.impronto.l2cap.L2CAPConnectionManager;
import com.soltaren.impronto.simulator.event.l2cap.ConnectEvent;
import com.soltaren.impronto.simulator.event.l2cap.ListenEvent;
import com.soltaren.impronto.simulator.vstack.LocalVStack;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.impronto.simulator.vstack.baseband.VStackAclLink;
import com.soltaren.util.rmi.RuntimeRemoteException;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteStub;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.bluetooth.BluetoothConnectionException;

public class VStackL2CAPConnectionManager
	extends L2CAPConnectionManager
	implements RemoteL2CAPConnectionManager {

	/**
	 * Find an L2CAPConnectionNotifier listening on the specified PSM.
	 */
	static VStackL2CAPConnectionNotifier findNotifier(int psm)
	{
		List openNotifiers = L2CAPConnectionManager.getOpenNotifiers();
		// Scans while holding the list's lock so the list cannot change mid-iteration; the first
		// notifier on the PSM wins, and null means none listens there. The cast requires every
		// open notifier to be a VStack one.
		synchronized (openNotifiers) {
			Iterator it = openNotifiers.iterator();
			while (it.hasNext()) {
				VStackL2CAPConnectionNotifier notifier =
					(VStackL2CAPConnectionNotifier)it.next();
				if (notifier.getPSM() == psm) {
					return notifier;
				}
			}
		}

		return null;
	}

	static void closeUnacceptedConnections(int psm) {
		// Passes every open connection on the PSM to removeConnection.
		Vector connections = L2CAPConnectionManager.getOpenConnections();
		synchronized (connections) {
			// Iterates over a copy so that removeConnection can change the shared vector during
			// the loop.
			Enumeration e = new Vector(connections).elements();
			while (e.hasMoreElements()) {
				ImprontoL2CAPConnection conn = (ImprontoL2CAPConnection)e.nextElement();
				if (conn.getPSM() == psm) {
					L2CAPConnectionManager.removeConnection(conn);
				}
			}
		}
	}


	public VStackL2CAPConnectionManager() {
		// Exported so remote stacks can call requestConnection and getConnections on this manager.
		exportObjectCall(this);
	}

	/**
	 * Create an L2CAP Connection Notifier.
	 */
	public ImprontoL2CAPConnectionNotifier stackCreateL2CAPConnectionNotifier(
			int lMTU, 
			int rMTU,
			boolean authenticate, 
			boolean encrypt, 
			boolean authorize, 
			boolean becomeMaster, 
			LocalServiceRecord servRec,
			String uuidStr,
			int bufferSize, 
			boolean b)
		throws IOException 
	{
		BitSet psms = getAllocatedPSMs();
		boolean psmFound = false;
		int psm = 0;
		// The bitset's lock is held from the search until the bit is set, so two concurrent
		// callers cannot take the same PSM.
		synchronized (psms) {
			// Takes the lowest free ISO 3309-compatible value in the dynamic PSM range.
			for (psm = DYNAMIC_PSM_RANGE_START; psm <= DYNAMIC_PSM_RANGE_END; psm++) {
				if (isPSMCompatibleWithISO3309(psm)) {
					if (!psms.get(psm)) {
						// ok, found one
						psmFound = true;
						break;
					}
				}
			}

			if (!psmFound) {
				// no free PSMs
				throw new BluetoothConnectionException(3);
			}

			// Create the notifier
			VStackL2CAPConnectionNotifier vcn 
				= new VStackL2CAPConnectionNotifier(
					servRec, psm, lMTU, rMTU, becomeMaster, 
					encrypt, authenticate, authorize, uuidStr,
					bufferSize);

			// Mark the psm as used
			psms.set(psm);

			// notify listen
			VStackL2CAPConnectionNotifier.notifyEvent(new ListenEvent(
				new Object[]{
					new Integer(psm),
					new Integer(lMTU), 
					new Integer(rMTU)},
				vcn.getVO()));

			return vcn;
		}
	}

	/**
	 * Retrieve the allocated PSMs.
	 */
	static BitSet getAllocatedPSMs()
	{
		// Returns the shared static set itself, so callers that change it lock it first, as
		// stackCreateL2CAPConnectionNotifier does.
		return allocatedPSMs;
	}

	/**
	 * Create an L2CAP Connection.
	 */
	public ImprontoL2CAPConnection stackCreateL2CAPConnection(
		String address,
		boolean mustBeMaster,
		int psm,
		int receiveMTU,
		int transmitMTU,
		boolean authenticate,
		boolean encrypt,
		int bufferSize,
		boolean b)
		throws IOException {

		LocalVStack localDevice = LocalVStack.getLocalVStack();
		// The ACL link to the target address is set up first, because its remote stack is where
		// the peer manager is fetched from.
		AclLink link = localDevice.getLinkManager().createAclLink(address, mustBeMaster);
		
		RemoteL2CAPConnectionManager rlcm 
			= getRemoteL2CAPConnectionManagerCall(((VStackAclLink)link).getRemoteVStack());

		// 'conn' is the client end
		VStackL2CAPConnection conn;
		// Created with a null peer, so it joins the open-connection list only when setPeer
		// supplies one.
		conn = new VStackL2CAPConnection(null, address, mustBeMaster, psm,
			receiveMTU, transmitMTU, authenticate, encrypt, bufferSize);
			
		// Holding the connection's monitor makes its synchronized methods (deliver, stackReceive,
		// shutdown) wait until the request has returned and the connect event has gone out. The
		// peer that requestConnection returns is not used here.
		synchronized (conn) {

			// Ask the remote connection manager for a connection
			requestConnectionCall(rlcm, psm, conn);

			// notify connect
			conn.notifyEvent(new ConnectEvent(
				new Object[]{
					address,
					new Integer(psm),
					new Integer(conn.getReceiveMTU()),
					new Integer(conn.getTransmitMTU())},
				conn.getVO()));
		}

		return conn;
	}

	/**
	 * Request a connection.
	 */
	public RemoteL2CAPConnectionPeer requestConnection(int psm, RemoteL2CAPConnectionPeer peer)
		throws IOException {
		// Runs on the accepting side and is reached over RMI from a client's
		// stackCreateL2CAPConnection.
		VStackL2CAPConnectionNotifier notifier = findNotifier(psm);
		// If no notifier listens on the PSM, the request fails with a
		// BluetoothConnectionException.
		if (notifier == null) {
			// no notifier on this PSM
			throw new BluetoothConnectionException(1);
		}

		// The notifier decides which peer object goes back to the requesting client.
		return notifier.requestConnect(peer);
	}



	public Map getConnections()
		throws RemoteException
	{
		try {
			// Reaches getConnectionsBody through the advice wrapper and converts a RemoteException
			// to the runtime form, like the other Call wrappers.
			return getConnectionsAdvice();
		} catch (RemoteException e) {
			throw new RuntimeRemoteException(e);
		}
	}

	/**
	 * Open connections grouped by remote name
	 */
	 // target: this
	 public Map getConnectionsBody()
	 	throws RemoteException
	 {
	 	Map m = new HashMap();
	 	List connections = L2CAPConnectionManager.getOpenConnections();
	 	synchronized (connections) {
	 		Iterator it = connections.iterator();
	 		while (it.hasNext()) {
	 			// The cast requires every open connection to be a VStackL2CAPConnection.
	 			VStackL2CAPConnection connection = (VStackL2CAPConnection)it.next();
	 			L2CAPConnectionVO vo = connection.getVO();
	 			// Groups are keyed by the remote friendly name, so two devices with the same name
	 			// share one list of value objects.
	 			String rAddr = vo.getRemoteName();
	 			List l = (List)m.get(rAddr);
	 			if (l == null) {
	 				l = new ArrayList();
	 				m.put(rAddr, l);
	 			}
	 			l.add(vo);
	 		}
	 		return m;
	 	}
	 	 	
	 }


	/**
	 * One bit per PSM in use, set when a notifier is created and shared by every manager instance
	 * in this JVM.
	 */
	static BitSet allocatedPSMs = new BitSet();


	/**
	 * Direct wrappers around the remote calls
	 */ 
	// target: this
	private RemoteStub exportObjectAdvice(Remote o)
	  throws RemoteException { 
		return UnicastRemoteObject.exportObject(o); 
	}

	// target: target
	private RemoteL2CAPConnectionManager getRemoteL2CAPConnectionManagerAdvice(RemoteVStack target)
	  throws RemoteException { 
		return target.getRemoteL2CAPConnectionManager(); 
	}

	// target: target
	private RemoteL2CAPConnectionPeer requestConnectionAdvice(RemoteL2CAPConnectionManager target, RemoteL2CAPConnectionPeer peer, int psm)
	  throws IOException { 
		// The argument order differs from requestConnectionCall's, but both end up calling
		// requestConnection(psm, peer).
		return target.requestConnection(psm, peer); 
	}

	// target: this
	private Map getConnectionsAdvice()
	  throws RemoteException { 
		return getConnectionsBody(); 
	}

	/**
	 * Call versions: RemoteException is rethrown as RuntimeRemoteException
	 */
	// target: this
	private RemoteStub exportObjectCall(Remote o)
	  throws RuntimeRemoteException { 
		try {
			return exportObjectAdvice(o); 
		} catch (RemoteException e) {
			throw new RuntimeRemoteException(e); 
		} 
	}

	// target: target
	private RemoteL2CAPConnectionManager getRemoteL2CAPConnectionManagerCall(RemoteVStack target)
	  throws RuntimeRemoteException { 
	 	try {
			return getRemoteL2CAPConnectionManagerAdvice(target); 
		} catch (RemoteException e) {
			throw new RuntimeRemoteException(e); 
		}
	}

	// target: target
	private RemoteL2CAPConnectionPeer requestConnectionCall(RemoteL2CAPConnectionManager target, int psm, RemoteL2CAPConnectionPeer peer)
	  throws IOException, RuntimeRemoteException { 
		try {
			return requestConnectionAdvice(target, peer, psm); 
		} catch (RemoteException e) {
			throw new RuntimeRemoteException(e); 
		}
	}

}
