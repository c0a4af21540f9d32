/*
 * Simulates one end of an L2CAP channel between virtual Bluetooth stacks that talk to each other
 * over Java RMI. Each end exports itself as a remote object, and stackSend pushes a packet
 * straight into the peer's deliver. deliver appends it to a bounded local queue that stackReceive
 * drains, and both sides wait on this object's monitor to pass flow control back and forth.
 * Closing one end calls the peer's shutdown, which sets queueClosed so that later sends fail and
 * blocked readers wake. Connection details used for events and statistics come from a value object
 * that is built lazily from local and remote stack state.
 */
package com.soltaren.impronto.simulator.vstack.l2cap;

import com.soltaren.impronto.baseband.AclLink;
import com.soltaren.impronto.l2cap.ImprontoL2CAPConnection;
import com.soltaren.impronto.l2cap.L2CAPConnectionManager;
import com.soltaren.impronto.simulator.event.EventManagerImpl;
import com.soltaren.impronto.simulator.event.l2cap.CloseEvent;
import com.soltaren.impronto.simulator.event.l2cap.L2CAPEvent;
import com.soltaren.impronto.simulator.event.l2cap.ReceiveEvent;
import com.soltaren.impronto.simulator.event.l2cap.SendEvent;
import com.soltaren.impronto.simulator.vstack.LocalVStack;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.impronto.simulator.vstack.VStackVO;
import com.soltaren.impronto.simulator.vstack.baseband.VStackAclLink;
import com.soltaren.util.Queue;
import com.soltaren.util.rmi.RuntimeRemoteException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteStub;
import java.rmi.server.UnicastRemoteObject;

public class VStackL2CAPConnection extends ImprontoL2CAPConnection
	implements RemoteL2CAPConnectionPeer
{
	// The (remote) peer connection object
	RemoteL2CAPConnectionPeer peer;

	// Queue of data waiting to be consumed
	Queue inq;

	// To stop inq accepting more data when peer has closed
	boolean queueClosed = false;

	/**
	 * Shared event manager of the local stack; sends and receives ask it whether anyone listens
	 * before they build an event.
	 */
	EventManagerImpl eventManager = LocalVStack.getEventManager();

	// The connection state
	int state = L2CAPConnectionVO.STATE_CONNECTED;
	
	/**
	 * Built on the first successful getVO call and cached; it holds the addresses, names, MTUs and
	 * byte counters.
	 */
	L2CAPConnectionVO vo;

	/**
	 * Kept as passed in: getMustBeMaster reports it unchanged even after setIsMaster has changed
	 * the link's role.
	 */
	boolean mustBeMaster;

	VStackL2CAPConnection(RemoteL2CAPConnectionPeer peer, 
			String remoteAddress, boolean mustBeMaster, int psm,
			int rMTU, int tMTU, boolean authenticate, boolean encrypt,
			int bufferSize)
		throws IOException // for super
	{
		super(psm, rMTU, tMTU, bufferSize);
		this.peer = peer; 
		inq = new Queue();
		this.mustBeMaster = mustBeMaster;
		// The object is exported only after createLink returns, so a failure in createLink leaves
		// nothing exported.
		createLink(remoteAddress, mustBeMaster, authenticate, encrypt);
		// Exported so the peer can call deliver and shutdown on this object over RMI.
		exportObjectCall(this);

		// Add to list of connections for the L2CAPConnectionManager.
		// If peer is null, setPeer does this later.
		if (peer != null) {
			L2CAPConnectionManager.addConnection(this);
		}
	}

	/**
	 * Set the peer on the server side.
	 */
	public void setPeer(RemoteL2CAPConnectionPeer peer) throws IOException
	{
		// A peer can be set only once, and a non-null peer given to the constructor counts as that
		// once.
		if (this.peer != null) throw new RuntimeException("already has peer");
		this.peer = peer;
		// MTUs are swapped across the link: what the peer can receive bounds what this end
		// transmits, and the reverse. For example, a peer with receive MTU 672 and transmit MTU 48
		// gives this end transmitMTU 672 and receiveMTU 48.
		transmitMTU = peer.getReceiveMTU();
		receiveMTU = peer.getTransmitMTU();

		// And now we can properly add to list of connections
		L2CAPConnectionManager.addConnection(this);
	}

	RemoteL2CAPConnectionPeer getPeer()
	{
		return peer;
	}

	public int getReceiveMTU()
		throws IOException
	{
		assertNotClosed();
		return receiveMTU;
	}

	public int getTransmitMTU()
		throws IOException
	{
		assertNotClosed();
		return transmitMTU;
	}
	
	public boolean getMustBeMaster()
		throws IOException
	{
		assertNotClosed();
		return mustBeMaster;
	}
	
	public void setIsMaster(boolean isMaster)
		throws IOException
	{
		assertNotClosed();
		// The cast requires the inherited link to be a simulator VStackAclLink.
		VStackAclLink al = (VStackAclLink)this.getAclLink();
		al.setIsMaster(isMaster);
	}

	protected void stackSend(byte[] b)
		throws IOException
	{
		// queueClosed is set by shutdown, whether it was called locally or by the peer, so a send
		// after either side has closed fails here.
		if (queueClosed) throw new IOException("peer has closed");

		byte[] packet = b;
		// Data longer than the transmit MTU is cut, not split: with an MTU of 48, a 100-byte array
		// sends only its first 48 bytes and the rest is dropped.
		if (b.length > getTransmitMTU()) {
			packet = new byte[getTransmitMTU()];
			System.arraycopy(b, 0, packet, 0, packet.length);
		}

		getVO().updateBytesSent(packet.length);
		// Runs the peer's deliver synchronously, so this call blocks while the peer's queue is
		// full.
		deliverCall(peer, packet);
		// The event is built only when someone listens for it.
		if (eventManager.hasListenerForEvent(SendEvent.class))
		{
			notifyEvent(new SendEvent(new Object[]{b}, getVO()));
		}
	}

	public synchronized int stackReceive(byte[] b)
		throws IOException
	{
		// Waits until a packet arrives or the connection shuts down; deliver and shutdown both
		// call notifyAll on this monitor.
		while (!queueClosed && inq.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
		
		// After shutdown, packets already queued are still returned, and only a closed, empty
		// queue fails.
		if (inq.isEmpty()) throw new IOException("closed");
		// A full queue may have a deliver waiting for space, so it is woken before the pop frees a
		// slot; it can run only once this method releases the monitor.
		if (inq.size() == MAX_INQUEUE_SIZE) notifyAll();

		byte[] packet = (byte[])inq.pop();

		// A shorter caller buffer loses the excess: a 48-byte packet read into a 30-byte buffer
		// returns 30, while the byte counter still adds all 48.
		int n = Math.min(packet.length, b.length);
		System.arraycopy(packet, 0, b, 0, n);

		getVO().updateBytesReceived(packet.length);

		if (eventManager.hasListenerForEvent(ReceiveEvent.class))
		{
			notifyEvent(
				new ReceiveEvent(
					new Object[]{packet}, getVO())
			);
		}

		return n;
	}



	public boolean ready()
		throws IOException
	{
		assertNotClosed();
		// True when at least one packet can be read without blocking.
		return !inq.isEmpty();
	}

	public int getState()
	{
		return state;
	}

	public int getBytesSent()
	{
		L2CAPConnectionVO v = getVO();
		// getVO returns null when building the value object failed, so the count reads 0 in that
		// case.
		return v == null ? 0 : v.getBytesSent();
	}

	public int getBytesReceived()
	{
		L2CAPConnectionVO v = getVO();
		return v == null ? 0 : v.getBytesReceived();
	}


	public RemoteVStack getDevice()
	{
		return LocalVStack.getLocalVStack();
	}


	/**
	 * Called by the peer's stackSend over RMI; it appends one packet and blocks while
	 * MAX_INQUEUE_SIZE packets are already queued.
	 */
	public synchronized void deliver(byte[] packet)
			throws IOException
	{
		assertNotClosed();

		// A packet above this end's receive MTU is rejected as a whole instead of being truncated.
		if (packet.length > getReceiveMTU()) {
			throw new IOException (
				"internal error: packet received exceeds LocalMTU"
					);
		}

		while (!queueClosed && inq.size() >= MAX_INQUEUE_SIZE) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}

		// Checked again because the connection may have closed while this thread was waiting.
		assertNotClosed();

		// Readers can be waiting only on an empty queue, so they need waking only when the first
		// packet goes in.
		if (inq.isEmpty()) notifyAll();
		inq.push(packet);
	}

	public synchronized void shutdown()
		throws IOException
	{
		// Wakes any blocked stackReceive or deliver, so it can drain the queue or fail with "closed".
		queueClosed = true;
		notifyAll();
	}

	protected void stackClose()
		throws IOException
	{
		// If queueClosed is already set, shutdown has already run on this end, for instance
		// through the peer, so the peer is not told again; any failure while telling it is
		// ignored.
		if (!queueClosed) {
			try {
				shutdownCall(peer);
			} catch (Throwable t) {
				// ignore, we'd just be shutting down anyway
			}
		}
		shutdown();

		// With force set to true, the object is unexported even while remote calls are still in
		// progress.
		UnicastRemoteObject.unexportObject(this, true);

		// getVO may return null here, and any failure while building or sending the close event is
		// swallowed so that closing still completes.
		try { notifyEvent(new CloseEvent(
			new Object[]{getVO().getRemoteAddress()}, getVO()));
		} catch (Throwable t) {
			// ignore
		}
	}

	void notifyEvent(L2CAPEvent event)
	{
		eventManager.notify(event);
	}
	
	/**
	 * Builds the value object once, asking the peer for its device and that device's stack state
	 * over RMI. Any IOException, including one from the MTU getters after a close, yields null and
	 * leaves vo unset, so a later call tries again.
	 */
	public L2CAPConnectionVO getVO()
	{
		try {
			if (vo == null) {
				LocalVStack lstack = LocalVStack.getLocalVStack();
				VStackVO localState = lstack.getStackState();
				VStackVO remoteState = getStackStateCall(getDeviceCall(getPeer()));
				String localName = lstack.getFriendlyName();
				String remoteName = remoteState.getFriendlyName();
				// The initiator is named as the local stack when this end opened the connection,
				// and as the peer otherwise.
				String iName = wasInitiator() ? localName : remoteName;
				String rAddr = remoteState.getBluetoothAddress();
				// Looks up the link by the peer stack's Bluetooth address.
				AclLink link = lstack.getLinkManager().getAclLink(rAddr);

				vo = new L2CAPConnectionVO(
					localState.getBluetoothAddress(), 
					rAddr, 
					-1, 
					L2CAPConnectionVO.STATE_CONNECTED, 
					iName, 
					localName, 
					remoteName,
					0, 0, // bytesSent, Received
					getReceiveMTU(), getTransmitMTU(),
					link);
			}

			return vo;
		} catch (IOException e) {
			return null;
		}
	}


	/**
	 * Direct wrappers around the remote calls
	 */ 
	// target: this
	private RemoteStub exportObjectAdvice(Remote o)
	  throws RemoteException { 
		return UnicastRemoteObject.exportObject(o); 
	}

	// target: target
	private void deliverAdvice(byte[] packet, RemoteL2CAPConnectionPeer target)
	  throws IOException { 
		target.deliver(packet); 
	}

	// target: target
	private Object deliverVoidAdvice(byte[] packet, RemoteL2CAPConnectionPeer target)
	  throws IOException { 
		deliverAdvice(packet, target); 
		return null; 
	}

	// target: target
	private void shutdownAdvice(RemoteL2CAPConnectionPeer target)
	  throws IOException { 
		target.shutdown(); 
	}

	// target: target
	private Object shutdownVoidAdvice(RemoteL2CAPConnectionPeer target)
	  throws IOException { 
		shutdownAdvice(target); 
		return null; 
	}

	// target: target
	private VStackVO getStackStateAdvice(RemoteVStack target)
	  throws RemoteException { 
		return target.getStackState(); 
	}

	// target: target
	private RemoteVStack getDeviceAdvice(RemoteL2CAPConnectionPeer target)
	  throws RemoteException { 
		return target.getDevice(); 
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
	private void deliverCall(RemoteL2CAPConnectionPeer target, byte[] packet)
	  throws IOException, RuntimeRemoteException { 
		try {
			// RemoteException extends IOException, so it is caught and converted here, while other
			// IOExceptions from the peer's deliver, such as its MTU or closed checks, pass through
			// unchanged.
			deliverVoidAdvice(packet, target); 
		} catch (RemoteException e) {
			throw new RuntimeRemoteException(e); 
		}
	}

	// target: target
	private void shutdownCall(RemoteL2CAPConnectionPeer target)
	  throws IOException, RuntimeRemoteException { 
		try {
			shutdownVoidAdvice(target); 
		} catch (RemoteException e) {
			throw new RuntimeRemoteException(e); 
		}
	}

	// target: target
	private RemoteVStack getDeviceCall(RemoteL2CAPConnectionPeer target)
	  throws RuntimeRemoteException { 
		try {
			return getDeviceAdvice(target); 
		} catch (RemoteException e) {
			throw new RuntimeRemoteException(e); 
		}
	}

	// target: target
	private VStackVO getStackStateCall(RemoteVStack target)
	  throws RuntimeRemoteException { 
	 	try {
			return getStackStateAdvice(target); 
		} catch (RemoteException e) {
			throw new RuntimeRemoteException(e); 
		}
	}


	/**
	 * Limit on queued packets per connection: deliver blocks at this count, and stackReceive wakes
	 * it when it pops from a full queue.
	 */
	private static int MAX_INQUEUE_SIZE = 5;

}
