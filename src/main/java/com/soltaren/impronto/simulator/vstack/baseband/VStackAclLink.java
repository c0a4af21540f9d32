package com.soltaren.impronto.simulator.vstack.baseband;

import com.soltaren.impronto.baseband.AclLink;
import com.soltaren.impronto.baseband.LinkKey;
import com.soltaren.impronto.simulator.daemon.DiscoveryServiceImpl;
import com.soltaren.impronto.simulator.event.baseband.LinkAuthenticatedEvent;
import com.soltaren.impronto.simulator.event.baseband.LinkEncryptedEvent;
import com.soltaren.impronto.simulator.vstack.LocalVStack;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.impronto.simulator.vstack.bcc.VStackDeviceManager;
import com.soltaren.util.rmi.RuntimeRemoteException;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.bluetooth.BluetoothConnectionException;

/**
 * simulator's extension to the AclLink object.
 * The link is exported over RMI and acts as the peer of the link on the remote device.
 */
public class VStackAclLink extends AclLink implements RemoteAclLinkPeer {

    private RemoteAclLinkPeer peer;
    private String localAddress;
    private boolean authenticated = false;
    private boolean encrypted = false;
    private boolean closed = false;
    private VStackLinkManager linkManager;
    private LinkKey initKey;
    private VStackDeviceManager deviceManager;
    private boolean idle = false;
    private boolean master;

    //A flag to see if we should request close after removing ourselves from the link manager.
    private boolean peerClosed = false;

    /**
     * Shared by both constructors. Exporting here makes the link usable as a RemoteAclLinkPeer as
     * soon as it exists; an export failure surfaces as RuntimeRemoteException from the
     * constructor.
     */
    private void init(boolean master) {
        this.master = master;
        LocalVStack lvs = LocalVStack.getLocalVStack();
        localAddress = lvs.getBluetoothAddress();
        linkManager = (VStackLinkManager) lvs.getLinkManager();
        deviceManager = lvs.getVStackDeviceManager();
        exportObjectChecked(this);
    }

    /**
     * Creates a new link; we must set the peer later.
     * @param other The internal address of the other peer.
     */
    VStackAclLink(String other) {
        // Initiating side: marked master, and peer stays null until setPeer, so getRemoteVStack
        // returns null in between.
        super(other);
        init(true);
    }

    //Added constructor for the target peer ...
    VStackAclLink(RemoteAclLinkPeer other) {
        // Target side: the address is fetched from the peer by a remote call before init runs, and
        // the link is not master.
        super(fetchPeerAddress(other));
        init(false);
        peer = other;
    }

    public boolean isMaster() {
        return master;
    }

    public void setIsMaster(boolean isMaster) {
        this.master = isMaster;
    }

    /**
     * Tries the stored link key first and falls back to pairing when there is none or the peer
     * rejects it by returning false. An IOException from either step gives false.
     */
    public synchronized boolean stackAuthenticate() {
        try {
            //If we already have a link-key for the remote device ...
            if (authenticatePeer())
                return true;
            //Otherwise pair ...
            pair();
            return true;
        } catch (java.io.IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Unlike encrypt(boolean), this skips the local link key check and fires no event; the flag
     * changes only after the peer call returns.
     */
    protected boolean stackEncrypt(boolean value) {
        try {
            encryptPeer(peer, value, getAddress());
        } catch (java.io.IOException ex) {
            ex.printStackTrace();
            return false;
        }

        encrypted = value;
        return true;
    }

    public boolean encryptUnconditionally(boolean on) {
        return stackEncrypt(on);
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    /**
     * Overridden from AclLink - we must inform our peer that we are
     * closing.
     */
    public void close() {
        // The closed flag makes detach and unexport run once, even if close is called again.
        synchronized (this) {
            if (!closed ) {
                closed = true;
                linkManager.detachAclLink(this);
                try {
                    //unexport it ...
                    UnicastRemoteObject.unexportObject(this, false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Locks on the peer reference, the same lock requestClose takes, so peerClosed is read
        // consistently. If the peer already reported closing, it is not told again. Any failure
        // while telling the peer is ignored.
        boolean tellPeer;
        synchronized (peer) {
            tellPeer = !peerClosed;
        }
        if (tellPeer) {
            try {
                requestClosePeer(peer);
            } catch (Throwable t) {
            }
        }
    }

    void setPeer(RemoteAclLinkPeer peer) {
        this.peer = peer;
    }

    RemoteAclLinkPeer getPeer () {
        return peer;
    }

    boolean authenticatePeer() throws IOException {
        LinkKey key = deviceManager.getLinkKey(getRemoteAddress());
        if (key == null)
            return false;

        return authenticatePeer (key);
    }

    boolean authenticatePeer(LinkKey key) throws IOException {
        //Now try to authenticate the link ...
        boolean result = authenticateRemote(peer, key, getAddress());
        if (result) {
            authenticated = true;
            LocalVStack.getLocalVStack().getEventManager().notify (new LinkAuthenticatedEvent(new Object[] {getRemoteAddress()}));
        } else {
            // The peer returned false, meaning it holds no key for this device, so the local key
            // is dropped and the next stackAuthenticate pairs instead.
            deviceManager.removeLinkKey(getRemoteAddress());
        }
        return result;
    }

    void pair() throws IOException {
        //Start by 'initialising' the link with the peer device...
        initialisePeer(peer, getAddress());

        // Both sides build the key from the PIN they hold for the other device; the peer's
        // initialise did the same, and its authenticate compares the two. On a match both sides
        // store the key as the link key.
        initKey = new LinkKey(deviceManager.getAuthenticationPIN(getRemoteAddress()));
        try {
            if (authenticateRemoteTargetFirst(peer, initKey, getAddress())) {
                authenticated = true;
                LocalVStack.getLocalVStack().getEventManager().notify (new LinkAuthenticatedEvent(new Object[] {getRemoteAddress()}));
                //Save key!!
                deviceManager.setLinkKey(getRemoteAddress(), initKey);
            }
        } finally {
            // The temporary key is cleared whether pairing succeeded or not.
            initKey = null;
        }
    }

    /**
     * override from AclLink,
     * @param value  True to turn on encryption,  false to turn off.
     *
     * @throws BluetoothConnectionException if the remotedevice does not have linkKey and encryption is requested.
     */
    void encrypt (boolean value) throws IOException {
        //Encryption requires an existing link key for the remote device
        if (value == true) {
            LinkKey linkKey = deviceManager.getLinkKey(getRemoteAddress());
            if(linkKey==null){
            throw new BluetoothConnectionException(
                BluetoothConnectionException.SECURITY_BLOCK,
                "The local device(" + getAddress() +
                ") does not have a link key for the remote device(" + getRemoteAddress() +
                "). Please bond the devices to use encryption.");
            }
        }
        // The local flag and event change only after the peer accepts. The peer repeats the key
        // check on its own side, and a refusal arrives as an IOException that leaves this side
        // unchanged.
        encryptRemote(peer, value, getAddress());
        encrypted = value;
        LocalVStack.getLocalVStack().getEventManager().notify (new LinkEncryptedEvent(new Object[] {getRemoteAddress(), value ? "On" : "Off"}));
    }

    private boolean pairingAllowed () {
        return LocalVStack.getLocalVStack().getVStackSecurityManager().isPairingAllowed();
    }

    /**
     * See <tt>AclLink</tt>.
     * @throws java.io.IOException if pairing is disabled in the local security manager.
     */
    public void initialise(String remoteBdAddress) throws IOException {
        // Called by the initiating side during pairing; the key held in initKey is consumed by the
        // next authenticate call.
        if (pairingAllowed()) {
            String localPIN = deviceManager.getAuthenticationPIN(remoteBdAddress);
            initKey = new LinkKey(localPIN);
        } else {
            throw new BluetoothConnectionException (BluetoothConnectionException.SECURITY_BLOCK, "Remote device does not permit bonding");
        }
    }

    /**
     * See <tt>AclLink</tt>.
     */
    public boolean authenticate(LinkKey key, String remoteBdAddress) throws IOException {

        // During pairing a temporary key is stored in initKey.
        if (initKey != null) {
            // initKey is used once: a match stores it as the link key, a mismatch throws, and both
            // clear it, so a retry needs a new initialise.
            if (initKey.equals(key)) {
                deviceManager.setLinkKey(remoteBdAddress, initKey);
                initKey = null;
                return true;
            }else{
            initKey=null;
            throw new BluetoothConnectionException (BluetoothConnectionException.SECURITY_BLOCK, "Authentication Failure: remote device has invalid key");
            }
        }else{
        // Just authentication without pairing. See if we already know
        // about the remote device's key
        LinkKey remoteKey=deviceManager.getLinkKey(remoteBdAddress);
            // With no pairing in progress and no stored key this returns false rather than
            // throwing, which makes the initiator discard its own key.
            if(remoteKey!=null){
              if (remoteKey.equals(key)) {
              return true;
              }else{
              throw new BluetoothConnectionException (BluetoothConnectionException.SECURITY_BLOCK, "Authentication Failure: remote device has invalid key");
              }
            }
        }
        return false;
    }

    /**
     * override from AclLink,
     * Check if remotedevice has linkKey,
     * then change the ecryption status and notify. 
     * @param value  True to turn on encryption,  false to turn off.
     *
     * @throws BluetoothConnectionException if the remotedevice does not have linkKey and encryption is requested.
     *                                      if the remote device has refused to decrtpy and the securitylevel is auth_encry
     */
    public void encrypt(boolean value, String remoteBdAddress) throws IOException {
        //Encryption requires an existing link key for the remote device
        if (value == true) {
            LinkKey linkKey = deviceManager.getLinkKey(remoteBdAddress);
            if(linkKey == null){
                throw new BluetoothConnectionException (
                    BluetoothConnectionException.SECURITY_BLOCK,
                    "The remoteDevice(" + getAddress() +
                    ") does not have a link key. " +
                    "Please bond the devices to use encryption");
            }else{
                encrypted = true;
                LocalVStack.getLocalVStack().getEventManager().notify (new LinkEncryptedEvent(new Object[] {getRemoteAddress(), "On"}));
            }
        } else {
            // Security mode 3 does not allow switching encryption off
            if (linkManager.getSecurityMode() == DiscoveryServiceImpl.ALWAYS_ENFORCE_SECURITY) {
                // The link stays encrypted and no event fires.
                throw new BluetoothConnectionException (BluetoothConnectionException.SECURITY_BLOCK,
                        "The remoteDevice(" + getAddress() +
                        ") has refused to decrypt the link. " +
                        "It will be decrypted later when permitted");
            } else {
                encrypted = false;
                LocalVStack.getLocalVStack().getEventManager().notify (new LinkEncryptedEvent(new Object[] {getRemoteAddress(), "Off"}));
            }
        }
    }

    public String getAddress() {
        return localAddress;
    }

    /**
     * Returns the peer's RemoteVStack, or null when there is no peer yet.
     */
    public RemoteVStack getRemoteVStack() {
        if (peer == null)
            return null;
        return getVStackRemoteChecked(peer);
    }

    /**
     * Returns this device's own stack, which the peer reaches through its getRemoteVStack.
     */
    public RemoteVStack getVStackRemote() {
        return LocalVStack.getLocalVStack();
    }

    public void requestClose() throws IOException {
        synchronized (peer) {
            // Only records that the peer has closed; this link itself is closed only through
            // close().
            peerClosed = true;
        }
    }

    /**
     * The Raw methods make the bare remote calls, and the wrappers below rewrap RemoteException as
     * RuntimeRemoteException; other IOExceptions pass through unchanged.
     */
    private java.rmi.server.RemoteStub exportObjectRaw(java.rmi.Remote object) throws RemoteException {
        return UnicastRemoteObject.exportObject (object);
    }

    private static String fetchPeerAddressRaw(RemoteAclLinkPeer other) throws RemoteException {
        return other.getAddress();
    }

    private void encryptPeerRaw(RemoteAclLinkPeer peer, String bdaddr, boolean on) throws IOException {
        peer.encrypt(on, bdaddr);
    }

    //Unnecessary thunk to make void-callee thunks consistent
    private java.lang.Object encryptPeerVoidRaw(RemoteAclLinkPeer target, String bdaddr, boolean on) throws IOException  {
        encryptPeerRaw(target, bdaddr, on);
        return null;
    }

    private void requestClosePeerRaw(RemoteAclLinkPeer peer) throws IOException {
        peer.requestClose();
    }

    //Unnecessary thunk to make void-callee thunks consistent
    private java.lang.Object requestClosePeerVoidRaw(RemoteAclLinkPeer target) throws IOException  {
        requestClosePeerRaw(target);
        return null;
    }

    private boolean authenticateRemoteRaw(LinkKey key, String bdaddr, RemoteAclLinkPeer peer) throws IOException {
       return peer.authenticate(key, bdaddr);
  }

    private void initialisePeerRaw(RemoteAclLinkPeer peer, String bdaddr) throws IOException {
        peer.initialise(bdaddr);
    }

  //Unnecessary thunk to make void-callee thunks consistent
  private java.lang.Object initialisePeerVoidRaw(RemoteAclLinkPeer target, String bdaddr) throws IOException  {
    initialisePeerRaw(target, bdaddr);
    return null;
  }

    private boolean authenticateRemoteTargetFirstRaw(RemoteAclLinkPeer peer, LinkKey key, String bdaddr) throws IOException {
            return peer.authenticate(key,  bdaddr);
    }

    private void encryptRemoteRaw(boolean encrypt, RemoteAclLinkPeer peer, String bdaddr) throws IOException {
            peer.encrypt(encrypt, bdaddr);
    }

    //Unnecessary thunk to make void-callee thunks consistent
    private java.lang.Object encryptRemoteVoidRaw(boolean encrypt, RemoteAclLinkPeer target, String bdaddr) throws IOException  {
        encryptRemoteRaw(encrypt, target, bdaddr);
        return null;
    }

    private RemoteVStack getVStackRemoteRaw(RemoteAclLinkPeer other) throws RemoteException {
        return other.getVStackRemote();
    }

    private java.rmi.server.RemoteStub exportObjectChecked(java.rmi.Remote object) throws RuntimeRemoteException {
        try { return exportObjectRaw (object); } catch (java.rmi.RemoteException ex) { throw new RuntimeRemoteException(ex); }
    }

    private static String fetchPeerAddress(RemoteAclLinkPeer other) throws RuntimeRemoteException {
        try { return fetchPeerAddressRaw (other); } catch (java.rmi.RemoteException ex) { throw new RuntimeRemoteException(ex); }
    }

    /**
     * The Raw helpers take their arguments in differing orders, so keep each wrapper's call
     * matched to its helper when editing.
     */
    private void encryptPeer(RemoteAclLinkPeer target, boolean on, String  bdaddr) throws IOException, RuntimeRemoteException {
        try { encryptPeerVoidRaw(target, bdaddr, on);  } catch (java.rmi.RemoteException ex) { throw new RuntimeRemoteException (ex); }
}

    private void requestClosePeer(RemoteAclLinkPeer target) throws IOException, RuntimeRemoteException{
        try { requestClosePeerVoidRaw(target); } catch (java.rmi.RemoteException ex) { throw new RuntimeRemoteException(ex); }
    }

    private boolean authenticateRemote(RemoteAclLinkPeer target, LinkKey key, String bdaddr) throws IOException, RuntimeRemoteException {
        try { return authenticateRemoteRaw(key, bdaddr, target); } catch (java.rmi.RemoteException ex) { throw new RuntimeRemoteException(ex); }
    }

    private void initialisePeer(RemoteAclLinkPeer target, String bdaddr) throws IOException, RuntimeRemoteException{
        try { initialisePeerVoidRaw(target, bdaddr); } catch (java.rmi.RemoteException ex) { throw new RuntimeRemoteException(ex); }
    }

    private boolean authenticateRemoteTargetFirst(RemoteAclLinkPeer target, LinkKey key, String bdaddr) throws IOException, RuntimeRemoteException {
        try { return authenticateRemoteTargetFirstRaw(target, key, bdaddr); } catch (java.rmi.RemoteException ex) { throw new RuntimeRemoteException(ex); }
    }

    private void encryptRemote(RemoteAclLinkPeer target, boolean encrypt, String bdaddr) throws IOException, RuntimeRemoteException {
        try { encryptRemoteVoidRaw(encrypt, target, bdaddr); } catch (java.rmi.RemoteException ex) { throw new RuntimeRemoteException(ex); }
    }

    private RemoteVStack getVStackRemoteChecked(RemoteAclLinkPeer target) throws RuntimeRemoteException {
        try { return getVStackRemoteRaw(target); } catch (java.rmi.RemoteException ex) { throw new RuntimeRemoteException(ex); }
    }
}
