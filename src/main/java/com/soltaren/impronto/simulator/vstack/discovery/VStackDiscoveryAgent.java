package com.soltaren.impronto.simulator.vstack.discovery;

import com.soltaren.impronto.discovery.DeviceInquiryTransaction;
import com.soltaren.impronto.discovery.ImprontoDiscoveryAgent;
import com.soltaren.impronto.discovery.ServiceSearchTransaction;
import com.soltaren.impronto.simulator.daemon.DiscoveryService;
import com.soltaren.impronto.simulator.vstack.LocalVStack;
import com.soltaren.util.rmi.RuntimeRemoteException;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteStub;
import java.rmi.server.UnicastRemoteObject;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;

/** 
 * The VStack implementation of the Impronto's ImprontoDiscoveryAgent abstract class.
 * <p>
 * Device inquiries and service searches are delegated to
 * {@link VStackDeviceInquiryTransaction} and {@link VStackServiceSearchTransaction},
 * which use the discovery service of the local vstack.
 *
 *  @see com.soltaren.impronto.simulator.vstack.discovery.VStackDiscoveryAgent_Stub
 *  @see com.soltaren.impronto.discovery.ImprontoDiscoveryAgent
 */
public class VStackDiscoveryAgent extends ImprontoDiscoveryAgent 
        implements Remote {

    private String localAddress;
    private DiscoveryService discoveryService;

    /**
     * Creates a new instance of VStackDiscoveryAgent, simultaneously exporting it as
     * an RMI reference.
     */
    VStackDiscoveryAgent() {

        // Register a remote proxy
         exportObjectChecked(this);

        // Try to talk to the service...
        LocalVStack.getLocalVStack();
        // The export comes first, so its failure surfaces as RuntimeRemoteException before the
        // local vstack is touched. The getLocalVStack() result is not kept; the call only precedes
        // the service lookup.
        discoveryService = LocalVStack.getDiscoveryService();
    }

    /**
     * Creates a new discovery agent.
     */
    public static VStackDiscoveryAgent newInstance() {
        // Each call exports a new agent; nothing here unexports it.
        return new VStackDiscoveryAgent();
    }

    /** 
     * @see com.soltaren.impronto.simulator.vstack.discovery.VStackServiceSearchTransaction
     */

    public ServiceSearchTransaction createServiceSearchTransaction(
            int transID, int[] attrs, UUID[] ids, RemoteDevice device, 
            DiscoveryListener lsnr)
    throws BluetoothStateException {

        return new VStackServiceSearchTransaction(transID, attrs, ids, device, lsnr);
    }

    /** 
     * @see VStackDeviceInquiryTransaction
     */
    public DeviceInquiryTransaction createDeviceInquiryTransaction(int accessCode, DiscoveryListener lsnr) 
            throws BluetoothStateException {
        // A new transaction per call, so inquiries share no state.
        return new VStackDeviceInquiryTransaction(accessCode, lsnr);
    }

    /**
     * Delegates to the preknown devices of the local vstack's device manager.
     */
    protected RemoteDevice[] getPreknownDevices() {
        // Asks the current local vstack on every call; no list is held here.
        return LocalVStack.getLocalVStack().getVStackDeviceManager().getPreknownDevices();
    }

    /**
     * @see #exportObjectChecked
     */
    private RemoteStub exportObjectRaw(Remote remote) 
    throws RemoteException {
        // This overload returns a RemoteStub, so a stub class such as VStackDiscoveryAgent_Stub
        // has to be loadable, else export fails with a RemoteException.
        return UnicastRemoteObject.exportObject(remote);
    }

    
   /**
     * Catches RemoteException and substitutes a RuntimeException
     */
    private RemoteStub exportObjectChecked(Remote remote) 
    throws RuntimeRemoteException {
        try {
            return exportObjectRaw(remote);
        }
        catch (RemoteException ex) {
            // Rethrown unchecked so the constructor need not declare RemoteException.
            throw new RuntimeRemoteException(ex);
        }
    }

}
