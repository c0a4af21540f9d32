/*
 * Manages ACL links for a simulated Bluetooth stack and exports itself over RMI so that other
 * stacks can open links to it. An outgoing link connects the baseband through the discovery
 * service and fetches the far stack's RemoteLinkManager. It then hands that manager a new local
 * VStackAclLink, attaches the returned peer, applies security, registers the link and fires a
 * ConnectEvent. The far side does the same work in requestAclLink. Each remote call sits in a
 * one-line Impl method, and a Guarded wrapper rethrows its RemoteException as an unchecked
 * RuntimeRemoteException.
 */
package com.soltaren.impronto.simulator.vstack.baseband;

import com.soltaren.impronto.baseband.AclLink;
import com.soltaren.impronto.baseband.LinkManager;
import com.soltaren.impronto.simulator.daemon.DiscoveryService;
import com.soltaren.impronto.simulator.daemon.DiscoveryServiceImpl;
import com.soltaren.impronto.simulator.event.baseband.ConnectEvent;
import com.soltaren.impronto.simulator.event.baseband.DetachEvent;
import com.soltaren.impronto.simulator.vstack.LocalVStack;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.impronto.simulator.vstack.VStackVO;
import com.soltaren.impronto.simulator.vstack.bcc.VStackDeviceManager;
import com.soltaren.util.rmi.RuntimeRemoteException;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteStub;
import java.rmi.server.UnicastRemoteObject;

import javax.bluetooth.BluetoothConnectionException;

public class VStackLinkManager extends LinkManager implements RemoteLinkManager
{
	private String friendlyName;
	/**
	 * Read by enforceLinkSetupSecurity for every new link, outgoing or incoming, and exposed to
	 * the package through getSecurityMode.
	 */
	private int securityMode;
	
	/**
	 * Creates and exports an RMI object that is linked
	 * to the device's local stack to facilitate remote
	 * link management. 
	 * @param friendlyName
	 * @param securityMode
	 */
	public VStackLinkManager(String friendlyName, int securityMode)
	{
		this.friendlyName = friendlyName;
		this.securityMode = securityMode;
		// Exporting here makes the object callable remotely once constructed; an export failure
		// makes the constructor throw RuntimeRemoteException.
		exportObjectGuarded(this);
	}
	
	public void setFriendlyName(String friendlyName)
	{
		this.friendlyName = friendlyName;
	}
	
	public void setSecurityMode(int securityMode)
	{
		this.securityMode = securityMode;
	}
	
	/**
	 * Asks the remote device for its name rather than reading the local field: it connects the
	 * baseband to BD_ADDR and reads the name from the remote stack's state snapshot.
	 */
	public String getFriendlyName(String BD_ADDR) throws IOException
	{
	    LocalVStack localStack = LocalVStack.getLocalVStack();	    			
		RemoteVStack remoteStack = connectBasebandGuarded(LocalVStack.getDiscoveryService(), localStack, BD_ADDR);
		return getStackStateGuarded(remoteStack).getFriendlyName();
	}
	
	/**
	 * Synchronized so two callers for one address cannot both miss the lookup and build duplicate
	 * links; the lock is held across the remote calls.
	 */
	synchronized public AclLink createAclLink(String BD_ADDR, boolean isMaster) throws IOException
	{
		// The lookup upper-cases the address, so "00a1" and "00A1" find the same stored link, and
		// a repeat call returns it without reconnecting.
		AclLink aclLink = getAclLink(BD_ADDR.toUpperCase());
		if (aclLink != null) 
			return aclLink; // already connected
		
		LocalVStack localStack = LocalVStack.getLocalVStack();
		DiscoveryService discoveryService = LocalVStack.getDiscoveryService();
		RemoteVStack remoteStack = connectBasebandGuardedAlt(discoveryService, localStack, BD_ADDR);
		RemoteLinkManager remoteLinkManager = getRemoteLinkManagerGuarded(remoteStack);
		VStackAclLink localPeer = new VStackAclLink(BD_ADDR);
		
		// Holding the new link's monitor during the handshake makes other code synchronized on
		// this link wait until its peer is set, security is applied and the link is registered.
		synchronized (localPeer) {
		    	// The remote manager runs requestAclLink on its side, builds its half around
		    	// localPeer and returns that half as our peer.
		    	RemoteAclLinkPeer remotePeer = requestAclLinkGuarded(remoteLinkManager, localPeer);
			localPeer.setPeer(remotePeer);
			// This runs after setPeer because authentication, pairing and encryption all need the
			// peer to be attached.
			enforceLinkSetupSecurity(localPeer);
			addAclLink(localPeer.getRemoteAddress(), localPeer);		
			LocalVStack.getEventManager().notify(new ConnectEvent(new String[]{BD_ADDR}));
		}
		
		return localPeer;
	}
	
	public void bond(String BD_ADDR, boolean isMaster) throws IOException
	{
		VStackAclLink link = (VStackAclLink) createAclLink(BD_ADDR, isMaster);
		VStackDeviceManager dm = LocalVStack.getLocalVStack().getVStackDeviceManager();		
		// Pairs only when the device manager holds no link key for the address; otherwise the
		// existing link or key is reused.
		if (dm.getLinkKey(BD_ADDR) == null) 
			link.pair();
	}
	
	/**
	 * This is the receiving end of another stack's createAclLink: it wraps the caller's peer,
	 * applies the same security check and registers the link under the peer's address.
	 */
	public RemoteAclLinkPeer requestAclLink(RemoteAclLinkPeer remotePeer) throws IOException
	{		
		VStackAclLink localPeer = new VStackAclLink(remotePeer);
		String remoteAddress = localPeer.getRemoteAddress();
		enforceLinkSetupSecurity(localPeer);
		addAclLink(remoteAddress, localPeer);
		LocalVStack.getLocalVStack();
		LocalVStack.getEventManager().notify(new ConnectEvent(new String[]{remoteAddress}));
		return localPeer;
	}
	
	/**
	 * Removes the link by its remote address and announces the removal with a DetachEvent.
	 */
	synchronized void detachAclLink(VStackAclLink acl)
	{
		String remoteAddress = acl.getRemoteAddress();
		removeAclLink(remoteAddress);
		LocalVStack.getLocalVStack();
		LocalVStack.getEventManager().notify(new DetachEvent(new String[]{remoteAddress}));
	}
	
	int getSecurityMode()
	{
		return securityMode;
	}
	
	private void enforceLinkSetupSecurity(VStackAclLink localPeer) throws IOException
	{
		// security mode 3: authentication and encryption enforced at link setup
		if (securityMode == DiscoveryServiceImpl.ALWAYS_ENFORCE_SECURITY)
		{
			// A failed authentication falls back to pairing, and the link is encrypted either way.
			if (!localPeer.authenticatePeer()) 
				localPeer.pair();
			
			localPeer.encrypt(true);
		}
	}
	
	/**
	 * Each Impl makes exactly one call that can throw RemoteException; the Guarded methods below
	 * convert that exception and let BluetoothConnectionException and other IOExceptions pass
	 * through.
	 */
	private RemoteStub exportObjectImpl(Remote me) throws RemoteException { return UnicastRemoteObject.exportObject(me); }
	private RemoteVStack connectBasebandImpl(String BD_ADDR, RemoteVStack localStack, DiscoveryService discoveryService) throws BluetoothConnectionException, RemoteException { return discoveryService.connectBaseband(localStack, BD_ADDR); }
	private VStackVO getStackStateImpl(RemoteVStack remoteStack) throws RemoteException { return remoteStack.getStackState(); }
	private RemoteVStack connectBasebandImplAlt(RemoteVStack localStack, String BD_ADDR, DiscoveryService discoveryService) throws BluetoothConnectionException, RemoteException { return discoveryService.connectBaseband(localStack, BD_ADDR); }
	private RemoteLinkManager getRemoteLinkManagerImpl(RemoteVStack remoteStack) throws RemoteException { return remoteStack.getRemoteLinkManager(); }
	private RemoteAclLinkPeer requestAclLinkImpl(RemoteLinkManager remoteLinkManager, RemoteAclLinkPeer localPeer) throws IOException { return remoteLinkManager.requestAclLink(localPeer); }
	
	private RemoteStub exportObjectGuarded(Remote me)
	{
	    try
	    {
		return exportObjectImpl(me);
	    }
	    catch (RemoteException ex)
	    {
			throw new RuntimeRemoteException(ex);
	    }
	}
	
	private RemoteVStack connectBasebandGuarded(DiscoveryService discoveryService, RemoteVStack localStack, String BD_ADDR) throws BluetoothConnectionException
	{
	    try
	    {
		return connectBasebandImpl(BD_ADDR, localStack, discoveryService);
	    }
	    catch (RemoteException ex)
	    {
			throw new RuntimeRemoteException(ex);
	    }
	}
	
	private VStackVO getStackStateGuarded(RemoteVStack remoteStack)
	{
	    try
	    {
		return getStackStateImpl(remoteStack);
	    }
	    catch (RemoteException ex)
	    {
			throw new RuntimeRemoteException(ex);
	    }
	}
	
	/**
	 * Differs from connectBasebandGuarded only in the argument order of its Impl; both end in
	 * discoveryService.connectBaseband(localStack, BD_ADDR).
	 */
	private RemoteVStack connectBasebandGuardedAlt(DiscoveryService discoveryService, RemoteVStack localStack, String BD_ADDR) throws BluetoothConnectionException
	{
	    try
	    {
		return connectBasebandImplAlt(localStack, BD_ADDR, discoveryService);
	    }
	    catch (RemoteException ex)
	    {
			throw new RuntimeRemoteException(ex);
	    }
	}
	
	private RemoteLinkManager getRemoteLinkManagerGuarded(RemoteVStack remoteStack)
	{
	    try
	    {
		return getRemoteLinkManagerImpl(remoteStack);
	    }
	    catch (RemoteException ex)
	    {
			throw new RuntimeRemoteException(ex);
	    }
	}
	
	private RemoteAclLinkPeer requestAclLinkGuarded(RemoteLinkManager remoteLinkManager, RemoteAclLinkPeer localPeer) throws IOException
	{
	    try
	    {
		return requestAclLinkImpl(remoteLinkManager, localPeer);
	    }
	    catch (RemoteException ex)
	    {
			throw new RuntimeRemoteException(ex);
	    }
	}
}
