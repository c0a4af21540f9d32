package com.soltaren.impronto.simulator.vstack.discovery;

import com.soltaren.impronto.ImprontoLocalDevice;
import com.soltaren.impronto.baseband.LinkKey;
import com.soltaren.impronto.discovery.ImprontoRemoteDevice;
import com.soltaren.impronto.simulator.daemon.DiscoveryService;
import com.soltaren.impronto.simulator.event.EventManagerImpl;
import com.soltaren.impronto.simulator.event.bcc.PeerDeviceDistrustEvent;
import com.soltaren.impronto.simulator.event.bcc.PeerDeviceTrustEvent;
import com.soltaren.impronto.simulator.vstack.LocalVStack;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.impronto.simulator.vstack.VStackVO;
import com.soltaren.impronto.simulator.vstack.baseband.VStackLinkManager;
import com.soltaren.util.rmi.RuntimeRemoteException;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteStub;
import java.rmi.server.UnicastRemoteObject;

import javax.bluetooth.BluetoothStateException;

/** 
 * Remote device of the vstack, also reachable remotely through the
 * {@link RemoteRemoteDevice} interface.
 * <p>
 * The state of a remote vstack is fetched explicitly through
 * {@link com.soltaren.impronto.simulator.vstack.RemoteVStack#getStackState()}.
 * The reference to the remote vstack is either given on creation or
 * looked up by address when first needed.
 *
 *  @see VStackDiscoveryAgent
 */
public class VStackRemoteDevice extends ImprontoRemoteDevice
        implements RemoteRemoteDevice, Serializable {

    /**
     * Null until given by the second constructor or looked up in getRemoteVStack(). Exported
     * instances travel over RMI as stubs. Instances from the second constructor are never exported
     * and would be serialized by value, this reference included.
     */
    private RemoteVStack remote;
    private boolean trusted = false;
    private LinkKey linkKey = null;
    private boolean preknown = false;

    /**
     * Creates a new instance for the given address and exports it as an
     * RMI reference.
     */
    public VStackRemoteDevice(String BD_ADDR) {
        // Only this constructor exports. remove() on an instance from the other constructor gets
        // NoSuchObjectException, which it ignores.
        super(BD_ADDR);
        exportObjectChecked(this);

    }

    /**
     * Creates a new instance and installs the reference to the
     * remote-station vstack.
     */
    public VStackRemoteDevice(RemoteVStack remote, VStackVO state) {
        super(state.getBluetoothAddress());
        this.remote = remote;
    }

    /**
     * Queries the friendly-name from the state of the remote vstack.
     */
    protected String stackGetFriendlyName(String dummy0, boolean dummy1)
            throws IOException {
        // The arguments are ignored. Every call fetches the whole stack state remotely, and a
        // RemoteException becomes RuntimeRemoteException.
        return getStackStateChecked(getRemoteVStack()).getFriendlyName();
    }

    /**
     * Returns the local proxy to the remote object - or if necessary
     * fetches this reference.
     */
    public synchronized RemoteVStack getRemoteVStack()
            throws IOException {

        // Re-fetch if necessary
        if (remote==null) {
            // Synchronized, so concurrent callers share one lookup. On IllegalArgumentException,
            // remote stays null and the next call retries.
            try {
                remote = findDeviceByAddressChecked
                        (LocalVStack.getDiscoveryService(), getBluetoothAddress());
            }
            catch (IllegalArgumentException exception) {
                throw new IOException("No Device matching the given address: "
                        + getBluetoothAddress() + " is available locally");
            }
        }
        
        return remote;
    }

    /**
     * Sets the trust status for this peer device. The device must be
     * bonded before it can be trusted.
     */
    public void setTrusted(boolean trusted) throws BluetoothStateException {
        // Only trusting needs a bond, meaning a held link key; distrusting is always allowed.
        if (trusted == true && this.isBonded() == false) {
            throw new BluetoothStateException("The Remote device must be bonded before it can be trusted");
        }
        
        this.trusted = trusted;
        
        // Notify if necessary
        LocalVStack.getLocalVStack();
        // The field is set before the event, so listeners calling isTrusted() see the new value.
        // An event is sent on every call, even when the value is unchanged.
        EventManagerImpl em = LocalVStack.getEventManager();
        if (trusted) {
            em.notify(new PeerDeviceTrustEvent(new Object[]{this.getBluetoothAddress()}));
        }
        else {
            em.notify(new PeerDeviceDistrustEvent(new Object[]{this.getBluetoothAddress()}));
        }
        
    }
    
    /**
     * Determines if this remote device is in the trusted list of remote
     * devices.
     */
    public boolean isTrusted() {
        return trusted;
    }
    
    /**
     * Unexports this object
     */
    public void remove() {
        try {
        	// With force false, the object stays exported while calls are in progress; the
        	// returned flag is not checked.
        	UnicastRemoteObject.unexportObject(this, false);
        }
        catch (NoSuchObjectException exception) {
            // does not matter
        }
    }

    /**
     * Gets the bluetooth address of this remote device
     */
    public String getBluetoothAddress() {
        return address;
    }

    
    /**
     * Sets a link-key for a bonded device.
     */
    public void setLinkKey(LinkKey linkKey) {
        this.linkKey = linkKey;
    }
    
    /**
     * Gets a link-key for a bonded or soon to be bonded device. May return null.
     */
    public LinkKey getLinkKey() {
        return linkKey;
    }
   
    /**
     * Removes & returns a bonded link-key for this device. May return null.
     */
    public LinkKey removeLinkKey() {
        LinkKey tmp = linkKey;
        linkKey = null;
        return tmp;
    }
    
    /**
     * Returns true/false if the device is bonded to the local device
     */
    public boolean isBonded() {
        // Bonding depends only on the link key the device manager holds for this address.
        return LocalVStack.getLocalVStack().getVStackDeviceManager().getLinkKey(address) != null;
    }
    
    /**
     * Bonds the given remote device to the local device through the
     * local link manager.
     */
    public void bond() throws IOException {
        
        // The local device's link manager must be a VStackLinkManager, otherwise
        // ClassCastException.
        VStackLinkManager lm = (VStackLinkManager)
            ImprontoLocalDevice.getImprontoLocalDevice().getLinkManager();
        lm.bond(this.getBluetoothAddress(), false);
    }
    

    /** 
     * Sets the preknown status of this device.
     */
    public void setPreknown(boolean preknown) {
        this.preknown = preknown;
    }
    
    
    /**
     * Detects if this device is preknown
     */
    public boolean isPreknown() {
        return preknown;
    }     
    
     /**
     * @see #exportObjectChecked
     */
    private RemoteStub exportObjectRaw(Remote remote) 
    throws RemoteException {
        // This overload returns a RemoteStub, so VStackRemoteDevice_Stub has to be loadable for
        // the export to succeed.
        return UnicastRemoteObject.exportObject(remote);
    }

    /**
     * @see #getStackStateChecked
     */
    private VStackVO getStackStateRaw(RemoteVStack target)
    throws RemoteException {
        return target.getStackState();
    }

    /**
     * @see #findDeviceByAddressChecked
     */
    private RemoteVStack findDeviceByAddressRaw(DiscoveryService target, String address)
    throws RemoteException {
        return target.findDeviceByAddress(address);
    }
    
    /**
     * @see #exportObjectRaw
     */
    private RemoteStub exportObjectChecked(Remote remote) 
    throws RuntimeRemoteException {
        try {
            return exportObjectRaw(remote);
        }
        catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
    }

    /**
     * @see #getStackStateRaw
     */
    private VStackVO getStackStateChecked(RemoteVStack target)
    throws RuntimeRemoteException {
        try {
            return getStackStateRaw(target);
        }
        catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
    }   
    
    /**
     * @see #findDeviceByAddressRaw
     */
    private RemoteVStack findDeviceByAddressChecked(DiscoveryService target, String address)
    throws RuntimeRemoteException {
        try {
            return findDeviceByAddressRaw(target, address);
        }
        catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
    }
}
