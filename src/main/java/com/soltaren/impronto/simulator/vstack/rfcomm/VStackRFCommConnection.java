/*
 * Simulated RFCOMM connection endpoint that is itself an RMI remote object, paired with a
 * counterpart through its peer stub. A write calls deliver on the peer, which pushes the bytes
 * into the peer's inPipe, and a read drains this endpoint's own inPipe, so each side reads what
 * the other wrote. Byte counts, a lazily built value object, and send, receive and close events
 * track traffic. Closing shuts the local pipe, asks the peer to close its pipe and unexports this
 * object; a connection built without a peer gets one through setPeer at most once.
 */
package com.soltaren.impronto.simulator.vstack.rfcomm;

import com.soltaren.impronto.baseband.AclLink;
import com.soltaren.impronto.rfcomm.ImprontoRFCommConnection;
import com.soltaren.impronto.rfcomm.RFCommConnectionManager;
import com.soltaren.impronto.simulator.event.EventManagerImpl;
import com.soltaren.impronto.simulator.event.rfcomm.CloseEvent;
import com.soltaren.impronto.simulator.event.rfcomm.RFCommEvent;
import com.soltaren.impronto.simulator.event.rfcomm.ReceiveEvent;
import com.soltaren.impronto.simulator.event.rfcomm.SendEvent;
import com.soltaren.impronto.simulator.vstack.LocalVStack;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.impronto.simulator.vstack.VStackVO;
import com.soltaren.impronto.simulator.vstack.baseband.VStackAclLink;
import com.soltaren.util.Pipe;
import com.soltaren.util.rmi.RuntimeRemoteException;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteStub;
import java.rmi.server.UnicastRemoteObject;

public class VStackRFCommConnection extends ImprontoRFCommConnection
        implements RemoteRFCommConnectionPeer {
    /**
     * Stub of the counterpart endpoint; null after construction when none was given, until setPeer
     * supplies it.
     */
    private RemoteRFCommConnectionPeer peer;
    /**
     * Holds the bytes the peer has delivered; it is closed by requestClose or stackClose, and once
     * closed both deliver and stackWrite refuse data.
     */
    private Pipe inPipe = new Pipe();
    private int bytesSent;
    private int bytesReceived;
    /**
     * Built lazily by getVO; stays null for as long as building it fails.
     */
    private RFCommConnectionVO vo = null;
    private boolean mustBeMaster;
	/**
	 * Shared by every instance of this class; events are built only when it reports a listener for
	 * their type, which avoids allocating them otherwise.
	 */
	static EventManagerImpl eventManager = LocalVStack.getEventManager();

    /**
     * A -1 from the pipe is reported as zero bytes available instead of being passed on.
     */
    protected int stackAvailable() throws IOException {
        int ret = inPipe.available();
		if(ret == -1)
			ret = 0;
		return ret;
    }

    protected int stackRead(byte[] buf, int off, int len) throws IOException {
        int ret = inPipe.read(buf, off, len);
        // A non-negative count is added to the local counter and to the value object; the
        // ReceiveEvent carries the buffer, the offset and the number of bytes actually read, not
        // the requested length.
        if(ret != -1) {
			bytesReceived += ret;
			RFCommConnectionVO rvo = getVO();
			if(rvo != null)
				rvo.updateBytesReceived(ret);
            if(eventManager.hasListenerForEvent(ReceiveEvent.class)) {
                notifyEvent(new ReceiveEvent(new Object[] {
                    buf, new Integer(off), new Integer(ret)}, 
                        getVO()));
            }
		}
        else {
            // At end of stream, assertNotClosed gets the chance to throw before -1 is returned.
            assertNotClosed();
        }
        return ret;
    }

    protected void stackWrite(byte[] buf, int off, int len)
                        throws IOException {
        // The incoming pipe is closed when the peer has requested close or this side has closed,
        // so writing is refused in both cases.
        if(inPipe.isClosed())
            throw new IOException("peer has closed");
        try {
            deliverChecked(peer, buf, off, len);
        } catch(RuntimeRemoteException e) {
            // Only transport failures are rewrapped here; an IOException thrown by the peer's
            // deliver, such as for its closed pipe, propagates as an IOException.
            throw new IOException(e.getMessage());
        }
        // Counted only after delivery returns, so a failed write leaves bytesSent and the value
        // object unchanged.
        bytesSent += len;
		RFCommConnectionVO wvo = getVO();
		if(wvo != null)
			wvo.updateBytesSent(len);
        if(eventManager.hasListenerForEvent(SendEvent.class)) {
            notifyEvent(new SendEvent(new Object[] {
                        buf, new Integer(off), new Integer(len)}, getVO()));
        }
    }

    /**
     * The link is created before export, so a failure in createLink leaves nothing exported.
     * Export lets the peer call deliver and requestClose remotely. The connection is registered
     * with RFCommConnectionManager here only when it already has a peer; otherwise setPeer
     * registers it.
     */
    VStackRFCommConnection(RemoteRFCommConnectionPeer peer,
            String remoteAddress, boolean master, int channel, 
            boolean authenticate, boolean encrypt,
            int mode) throws IOException {
        super(channel, mode);
        this.peer = peer;
        mustBeMaster = master;

       createLink(remoteAddress, master, authenticate, encrypt);
        
        exportObjectChecked(this);
        if(peer != null)
            RFCommConnectionManager.addConnection(this);
    }

    /**
     * Throws RuntimeException if a peer is already set, so a connection is paired at most once and
     * one built with a peer is never registered a second time;
     * RFCommConnectionRequest.acceptAndOpen calls this through the connecting side's stub.
     */
    public void setPeer(RemoteRFCommConnectionPeer peer) throws IOException {
        if(this.peer != null)
            throw new RuntimeException("already has peer");

        this.peer = peer;
        RFCommConnectionManager.addConnection(this);
    }

    RemoteRFCommConnectionPeer getPeer() {
        return this.peer;
    }
    
    /* process incoming data */
    public void deliver(byte[] packet, int off, int len) throws IOException {
        // Called remotely from the peer's stackWrite; the bytes wait in inPipe until stackRead
        // drains them, and a closed pipe makes the sender's write fail.
        if(inPipe.isClosed())
			throw new IOException("closed");

        inPipe.write(packet, off, len);
    }

    public int getBytesSent() {
        return bytesSent;
    }

    public int getBytesReceived() {
        return bytesReceived;
    }

	/**
	 * Returns the local stack, so a getDevice call through this object's stub gives the peer the
	 * device this connection runs on.
	 */
	public RemoteVStack getDevice() {
		return LocalVStack.getLocalVStack();
	}

	static void notifyEvent(RFCommEvent event) {
		eventManager.notify(event);
	}

    /**
     * Built only on the first successful call: it reads the local stack's state directly and the
     * peer's through remote calls, and picks the initiator's friendly name using wasInitiator. A
     * RuntimeRemoteException is swallowed, leaving vo null so the next call retries; callers check
     * for null.
     */
    public RFCommConnectionVO getVO() {
        if(vo == null) {
            try {
                if (false) {
                    throw (IOException) null;
                }
                LocalVStack localDevice = LocalVStack.getLocalVStack();
                VStackVO s = localDevice.getStackState();
                VStackVO p = getStackStateChecked(getDeviceChecked(
                            getPeer()));

                String localName = s.getFriendlyName();
                String remoteName = p.getFriendlyName();
                String ini = wasInitiator()?localName:remoteName;
                String peerAddr = p.getBluetoothAddress();
				// The ACL link is looked up in the local link manager by the peer's Bluetooth
				// address.
				AclLink link = localDevice.getLinkManager().
                    getAclLink(peerAddr);

				// The SCID is this connection's channel, and the byte counts are those at the
				// moment the object is built.
				vo = new RFCommConnectionVO(getChannel(), getBytesSent(),
						getBytesReceived(), ini, localName, remoteName,
						s.getBluetoothAddress(), peerAddr, link);

			} catch (RuntimeRemoteException ex) {
			} catch (IOException ex) {
				//this is not gonna happen
            }
        }

        return vo;
    }

    /**
     * Invoked by the peer's stackClose. Only the incoming pipe is closed, so reads reach end of
     * stream and later writes fail with "peer has closed", while unexporting waits for this side's
     * own stackClose. Locking inPipe makes the check and the close one step with respect to
     * stackClose.
     */
    public void requestClose() throws IOException {
        //inPipe is the pipe that the peer's
        //data are written into
        synchronized(inPipe) {
            if(!inPipe.isClosed())
                inPipe.close();
        }
    }
    
    protected void stackClose() throws IOException {
        synchronized(inPipe) {
            if(!inPipe.isClosed())
                inPipe.close();
        }
        try {
            // Every failure of the remote close, runtime errors included, is ignored, so teardown
            // goes on to unexport this object.
            requestCloseChecked(peer);
        } catch(Throwable t) {}
		// With force false, RMI leaves the object exported if calls to it are still in progress.
		UnicastRemoteObject.unexportObject(this, false);
        // If the value object was never built, getVO tries now through remote calls to the peer;
        // if that fails, no CloseEvent is sent.
        RFCommConnectionVO cvo = getVO();
        if(cvo != null)
            notifyEvent(new CloseEvent(new Object[] {
			cvo.getRemoteAddress()}, cvo));
    }

    /**
     * RFCommConnectionRequest.init reads this on the connecting endpoint; true there makes a
     * request for the master role fail.
     */
    public boolean getMustBeMaster() throws IOException {
        assertNotClosed();
        return mustBeMaster;
    }

    /**
     * Assumes the ACL link is a VStackAclLink; any other link type throws ClassCastException.
     */
    public void setIsMaster(boolean isMaster) throws IOException {
        assertNotClosed();
        VStackAclLink aclLink = (VStackAclLink)getAclLink();
        aclLink.setIsMaster(isMaster);
    }
   
    ////////////////////////////////////////////////////////////////////////////
    // helper methods
    ////////////////////////////////////////////////////////////////////////////

    private void invokeDeliver(int off, RemoteRFCommConnectionPeer target,
            byte[] data, int len) throws IOException {
        target.deliver(data, off, len);
    }
    /**
     * The Void wrappers return null only to adapt void calls; the Checked methods below turn
     * RemoteException into the unchecked RuntimeRemoteException and let other IOExceptions
     * through.
     */
    private Object invokeDeliverVoid (RemoteRFCommConnectionPeer target, byte[] data, int off, int len) throws java.io.IOException
    {
      invokeDeliver (off, target, data, len);
      return null;
    }
  
    /**
     * Exports the object on an anonymous port and returns its stub; the constructor does not keep
     * the stub.
     */
    private RemoteStub invokeExportObject(Remote remote) throws RemoteException {
        return UnicastRemoteObject.exportObject(remote);
    }
  
    private VStackVO invokeGetStackState(RemoteVStack target) 
            throws RemoteException {
        return target.getStackState();
    }         
  
    private RemoteVStack invokeGetDevice(RemoteRFCommConnectionPeer target) 
            throws RemoteException {
        return target.getDevice();
    }         
  
    private void invokeRequestClose(RemoteRFCommConnectionPeer target)
            throws IOException {
        target.requestClose();
    }
    private Object invokeRequestCloseVoid(RemoteRFCommConnectionPeer target)
            throws IOException {
        invokeRequestClose(target);
        return null;
    }
  


    ////////////////////////////////////////////////////////////////////////////
    // exception handling helper methods
    ////////////////////////////////////////////////////////////////////////////
    private void deliverChecked(RemoteRFCommConnectionPeer target, byte[] data,
            int off, int len) throws IOException, RuntimeRemoteException {
        try {
            invokeDeliverVoid(target, data, off, len);
        } catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
    }	

    private RemoteStub exportObjectChecked(Remote remote)
            throws RuntimeRemoteException {
        try {
            return invokeExportObject(remote);
        } catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
    }	
   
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
       
    /**
     * stackClose catches everything this throws, so neither wrapped nor plain failures stop the
     * close.
     */
    private void requestCloseChecked(RemoteRFCommConnectionPeer target) 
            throws IOException, RuntimeRemoteException {
        try {
            invokeRequestCloseVoid(target);
        } catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
    }
}
