/*
 * Runs the simulated RFCOMM layer of a virtual stack and exposes it over Java RMI so other stacks
 * can reach it. A new server notifier takes the lowest free server channel from a static bit set
 * shared across the JVM and announces it with a listen event. An outgoing connection opens an ACL
 * link, fetches the remote stack's manager and calls its requestConnection. That call finds the
 * notifier bound to the channel and blocks in it until the request is accepted or the notifier
 * closes. Private wrapper pairs rethrow RemoteException as RuntimeRemoteException.
 */
package com.soltaren.impronto.simulator.vstack.rfcomm;

import com.soltaren.impronto.baseband.AclLink;
import com.soltaren.impronto.discovery.LocalServiceRecord;
import com.soltaren.impronto.rfcomm.ImprontoRFCommConnection;
import com.soltaren.impronto.rfcomm.ImprontoRFCommConnectionNotifier;
import com.soltaren.impronto.rfcomm.RFCommConnectionManager;
import com.soltaren.impronto.simulator.event.rfcomm.ConnectEvent;
import com.soltaren.impronto.simulator.event.rfcomm.ListenEvent;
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

public class VStackRFCommConnectionManager extends RFCommConnectionManager implements RemoteRFCommConnectionManager {
	/**
	 * Scans the superclass's open-notifier list while holding its lock and returns the first
	 * notifier on the channel, or null; requestConnection turns null into UNKNOWN_PSM.
	 */
	static VStackRFCommConnectionNotifier findNotifier(int channel) {
		List notifiers;

		notifiers = getOpenNotifiers();
		synchronized (notifiers) {
			Iterator it;
			VStackRFCommConnectionNotifier notifier;

			it = notifiers.iterator();
			while (it.hasNext()) {
				notifier = (VStackRFCommConnectionNotifier) it.next();
				if (notifier.getChannel() == channel) {
					return notifier;
				}
			}
		}
		return null;
	}

	/**
	 * Removes every open connection on the given channel; the notifier calls this when a pending
	 * request fails because the notifier closed.
	 */
	static void closeUnacceptedConnections(int channel) {
		Vector connections;

		connections = getOpenConnections();
		synchronized (connections) {
			Enumeration e;
			ImprontoRFCommConnection conn;

			e = new Vector(connections).elements();
			while (e.hasMoreElements()) {
				conn = (ImprontoRFCommConnection) e.nextElement();
				if (conn.getChannel() == channel) {
					removeConnection(conn);
				}
			}
		}
	}

	/**
	 * One bit per RFCOMM server channel in use, shared by every manager and notifier in the JVM;
	 * callers lock the BitSet itself before reading or changing it, and a notifier's stackClose
	 * clears its bit.
	 */
	static BitSet allocatedChannels = new BitSet();

	static BitSet getAllocatedChannels() {
		return allocatedChannels;
	}

	public VStackRFCommConnectionManager() {
		super();
		// Exports the manager for RMI so remote stacks can call requestConnection and
		// getConnections; an export failure becomes RuntimeRemoteException and aborts
		// construction.
		exportObject(this);
	}

	public ImprontoRFCommConnectionNotifier stackCreateRFCommConnectionNotifier(boolean authenticate, boolean encrypt, boolean authorize, boolean master, LocalServiceRecord localServiceRecord, String name, int maximumBytesToTransmit, boolean operateInReceiveThread) throws IOException {
		VStackRFCommConnectionNotifier notifier;
		boolean found;
		int channel;
		BitSet channels;

		channels = getAllocatedChannels();
		found = false;
		synchronized (channels) {
			// Takes the lowest clear bit in the server range, so if the first two server channels
			// are taken the third is chosen; with the whole range set, found stays false and
			// NO_RESOURCES is thrown.
			for (channel = MIN_SERVER_CHANNEL; channel <= MAX_SERVER_CHANNEL; channel++) {
				if (!channels.get(channel)) {
					found = true;
					break;
				}
			}

			if (!found) {
				throw new BluetoothConnectionException(BluetoothConnectionException.NO_RESOURCES);
			}

			notifier = new VStackRFCommConnectionNotifier(localServiceRecord, channel, master, encrypt, authenticate, authorize, name, maximumBytesToTransmit);

			// The bit is set only after the notifier is built, so a constructor that throws while
			// registering its service leaves the channel free.
			channels.set(channel);

			VStackRFCommConnectionNotifier.notifyEvent(new ListenEvent(new Object[] {new Integer(channel)}, notifier.getVO()));
			return notifier;
		}
	}

	// ===============
	// OUTGOING

	protected ImprontoRFCommConnection stackCreateRFCommConnection(String address, boolean master, int channel, boolean authenticate, boolean encrypt, int maximumBytesToTransmit, boolean operateInReceiveThread) throws IOException {

		LocalVStack localDevice;
		AclLink link;
		RemoteRFCommConnectionManager remoteDeviceConnectionManager;
		VStackRFCommConnection conn;

		localDevice = LocalVStack.getLocalVStack();
		link = localDevice.getLinkManager().createAclLink(address, master);
		remoteDeviceConnectionManager = getRemoteRFCommConnectionManager(((VStackAclLink) link).getRemoteVStack());
		conn = new VStackRFCommConnection(null, address, master, channel, authenticate, encrypt, maximumBytesToTransmit);

		synchronized (conn) {
			// Blocks until the remote notifier on that channel accepts, throwing if none is bound
			// there or it closes first; the ConnectEvent is sent only after acceptance, with the
			// conn lock still held.
			requestConnection(remoteDeviceConnectionManager, channel, conn);
			VStackRFCommConnection.notifyEvent(new ConnectEvent(new Object[] {address, new Integer(channel)}, conn.getVO()));
		}

		return conn;
	}

	// ===============
	// INTRA-PEER

	public RemoteRFCommConnectionPeer requestConnection(int channel, RemoteRFCommConnectionPeer initiator) throws IOException {
		VStackRFCommConnectionNotifier notifier;

		// Runs on the listening side when a remote stack connects; it blocks inside the notifier
		// until an acceptor takes the request, then returns the listener's local peer to the
		// initiator.
		notifier = findNotifier(channel);
		if (notifier == null) {
			throw new BluetoothConnectionException(BluetoothConnectionException.UNKNOWN_PSM);
		}

		return notifier.requestConnect(initiator);
	}

	public Map getConnections() throws RemoteException {
		try {
			return getConnectionsUnchecked();
		} catch (RemoteException exception) {
			throw new RuntimeRemoteException(exception);
		}
	}

	/**
	 * Groups the value objects of all open connections into lists keyed by remote name, e.g. two
	 * connections to device A and one to B give {A=[vo1, vo2], B=[vo3]}; every open entry must be
	 * a VStackRFCommConnection.
	 */
	public Map connectionsByRemoteName() throws RemoteException {
		Map byName;

		byName = new HashMap();

		List connections;
		connections = getOpenConnections();
		synchronized (connections) {
			Iterator it;

			it = connections.iterator();
			while (it.hasNext()) {
				VStackRFCommConnection conn;
				RFCommConnectionVO vo;

				conn = (VStackRFCommConnection) it.next();
				vo = conn.getVO();
				// A connection with no value object is dropped from the shared open list itself,
				// not just skipped, which is why the iterator's remove is used while the list is
				// locked.
				if (vo == null) {
					it.remove();
					continue;
				}
				String name;
				name = vo.getRemoteName();

				List forName;
				forName = (List) byName.get(name);
				if (forName == null) {
					forName = new ArrayList();
					byName.put(name, forName);
				}
				forName.add(vo);
			}
		}
		return byName;
	}

	private RemoteStub exportObjectUnchecked(Remote remote) throws RemoteException {
		return UnicastRemoteObject.exportObject(remote);
	}

	private RemoteRFCommConnectionManager getRemoteRFCommConnectionManagerUnchecked(RemoteVStack vstack) throws RemoteException {
		return vstack.getRemoteRFCommConnectionManager();
	}

	private RemoteRFCommConnectionPeer requestConnectionUnchecked(RemoteRFCommConnectionManager manager, RemoteRFCommConnectionPeer initiator, int channel) throws IOException {
		return manager.requestConnection(channel, initiator);
	}

	private Map getConnectionsUnchecked() throws RemoteException {
		return connectionsByRemoteName();
	}

	private RemoteStub exportObject(Remote remoteRFCommConnectionManager) throws RuntimeRemoteException {
		try {
			return exportObjectUnchecked(remoteRFCommConnectionManager);
		} catch (RemoteException exception) {
			throw new RuntimeRemoteException(exception);
		}
	}

	private RemoteRFCommConnectionManager getRemoteRFCommConnectionManager(RemoteVStack remoteVStack) throws RuntimeRemoteException {
		try {
			return getRemoteRFCommConnectionManagerUnchecked(remoteVStack);
		} catch (RemoteException exception) {
			throw new RuntimeRemoteException(exception);
		}
	}

	/**
	 * Only RemoteException is converted; other IOExceptions from the remote side, such as the
	 * BluetoothConnectionException for an unknown channel, propagate unchanged.
	 */
	private RemoteRFCommConnectionPeer requestConnection(RemoteRFCommConnectionManager remoteDeviceConnectionManager, int channel, RemoteRFCommConnectionPeer conn) throws IOException, RuntimeRemoteException {
		try {
			return requestConnectionUnchecked(remoteDeviceConnectionManager, conn, channel);
		} catch (RemoteException exception) {
			throw new RuntimeRemoteException(exception);
		}
	}
}
