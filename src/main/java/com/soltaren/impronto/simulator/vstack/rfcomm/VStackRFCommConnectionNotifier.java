/*
 * Implements the listening end of a simulated RFCOMM server channel. A remote requester thread and
 * a local acceptor thread meet on the notifier's monitor. requestConnect queues a request and
 * waits until it is accepted or the notifier closes, while stackAcceptAndOpen waits for a queued
 * request, accepts it and wakes the requesters. stackClose wakes both sides and frees the channel
 * bit in the manager's shared set. Accepting and closing are announced through the local stack's
 * event manager.
 */
package com.soltaren.impronto.simulator.vstack.rfcomm;

import com.soltaren.impronto.ImprontoLocalDevice;
import com.soltaren.impronto.bcc.Service;
import com.soltaren.impronto.discovery.LocalServiceRecord;
import com.soltaren.impronto.rfcomm.ImprontoRFCommConnection;
import com.soltaren.impronto.rfcomm.ImprontoRFCommConnectionNotifier;
import com.soltaren.impronto.simulator.event.rfcomm.AcceptEvent;
import com.soltaren.impronto.simulator.event.rfcomm.NotifierCloseEvent;
import com.soltaren.impronto.simulator.event.rfcomm.RFCommEvent;
import com.soltaren.impronto.simulator.vstack.LocalVStack;
import com.soltaren.util.Queue;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.BitSet;

public class VStackRFCommConnectionNotifier extends ImprontoRFCommConnectionNotifier {
	int channel;
	Service service;
	Queue requestQ;

	VStackRFCommConnectionNotifier(LocalServiceRecord localServiceRecord, int channel, boolean master, boolean encrypt, boolean authenticate, boolean authorise, String name, int maximumBytesToTransmit) throws IOException {
		super(localServiceRecord, master, maximumBytesToTransmit);
		this.channel = channel;
		requestQ = new Queue();
		registerService(name, authorise, authenticate, encrypt);
	}

	public int getChannel() {
		return channel;
	}

	// ===============
	// PEER EVENTS
	// ===============

	synchronized RemoteRFCommConnectionPeer requestConnect(RemoteRFCommConnectionPeer initiator) throws IOException {
		RFCommConnectionRequest cr;

		assertNotClosed();
		cr = new RFCommConnectionRequest(initiator);
		cr.init(master, authenticate, encrypt, mode);
		requestQ.push(cr);
		notifyAll();
		// All waiters are woken by notifyAll, so each requester rechecks its own request's
		// accepted flag.
		while (!isClosed() && !cr.isAccepted()) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
		if (!cr.isAccepted()) {
			// A close before acceptance removes the open connections on this channel before
			// failing the requester.
			VStackRFCommConnectionManager.closeUnacceptedConnections(getChannel());
			throw new IOException("closed");
		}
		return cr.getLocalPeer();
	}

	protected synchronized ImprontoRFCommConnection stackAcceptAndOpen() throws IOException {
		RFCommConnectionRequest cr;
		VStackRFCommConnection conn = null;
		assertNotClosed();
		while (!isClosed() && requestQ.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}

		// Checked again because the wait can also end through close.
		assertNotClosed();

		cr = (RFCommConnectionRequest) requestQ.pop();
		conn = cr.acceptAndOpen();
		conn.setNotifier(this);
		notifyEvent(new AcceptEvent(new Object[] {new Integer(getChannel())}, conn.getVO()));
		// Wakes the requester blocked in requestConnect so it can return the accepted request's
		// local peer.
		notifyAll();
		return conn;
	}

	// ===============
	// ME

	protected synchronized void stackClose() throws IOException {
		// Wakes threads blocked in requestConnect or stackAcceptAndOpen so they recheck isClosed.
		notifyAll();
		BitSet allocatedChannels = VStackRFCommConnectionManager.getAllocatedChannels();
		synchronized (allocatedChannels) {
			allocatedChannels.clear(getChannel());
		}
		notifyEvent(new NotifierCloseEvent(new Object[] {new Integer(getChannel())}, getVO()));
	}

	// ===============
	// UTILS
	// ===============

	private void assertNotClosed() throws IOException {
		if (isClosed()) {
			throw new IOException("closed");
		}
	}

	public RFCommConnectionVO getVO() {
		ImprontoLocalDevice local = ImprontoLocalDevice.getImprontoLocalDevice();
		// Describes the notifier by its channel and the local device's address and friendly name,
		// which is used twice; the remaining slots are zero or null.
		return new RFCommConnectionVO(getChannel(), 0, 0, local.getFriendlyName(), local.getFriendlyName(), null, local.getBluetoothAddress(), null, null);
	}

	// ===============
	// EVENTS
	// ===============

	static void notifyEvent(RFCommEvent event) {
		LocalVStack.getEventManager().notify(event);
	}
}
