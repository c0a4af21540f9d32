/*
 * Keeps a local cache of the devices known to one discovery service and relays that service's
 * events to local listeners. On construction the proxy is exported as a remote listener, registers
 * itself with the service, then fills a name-keyed map and an address-keyed map from
 * getAllDevices. After that, notify keeps both maps in step with registration and unregistration
 * events. The devices map's monitor guards both maps, while the listener list has its own lock.
 * The static factory hands out one proxy per service, and remote failures surface as
 * RuntimeRemoteException.
 */
package com.soltaren.impronto.simulator.daemon;

import com.soltaren.impronto.simulator.event.AbstractEvent;
import com.soltaren.impronto.simulator.event.EventListener;
import com.soltaren.impronto.simulator.event.RemoteEventListener;
import com.soltaren.impronto.simulator.event.hci.DeviceRegisteredEvent;
import com.soltaren.impronto.simulator.event.hci.DeviceUnregisteredEvent;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.util.rmi.RuntimeRemoteException;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DiscoveryServiceProxy extends UnicastRemoteObject implements RemoteEventListener{

    
    private DiscoveryService discoveryService;
    private Map devices = new HashMap();
    private Map addresses = new HashMap();    
    private List listeners = new ArrayList();
    /**
     * Shared by all proxies; maps a service to its proxy and is guarded by its own monitor.
     */
    private static Map services = new HashMap();
    
    
    private DiscoveryServiceProxy(DiscoveryService discoveryService) throws RemoteException {
        this.discoveryService = discoveryService;
        // Registered before the snapshot so that changes made while getAllDevices runs still
        // arrive through notify, which blocks on the devices lock while the snapshot is copied in.
        registerEventListenerOn(discoveryService, this);
        try {
            synchronized(devices) {
                devices.putAll(getAllDevicesOn(discoveryService));
                // The snapshot is keyed by name; each device's address is read from its stack, in
                // lower case as the registration events give it.
                for(Iterator i = devices.values().iterator(); i.hasNext(); ) {
                    RemoteVStack rv = (RemoteVStack)i.next();
                    addresses.put(DiscoveryServiceImpl.stateOf(rv).getBluetoothAddress().toLowerCase(), rv);
                }
            }
        } catch(RuntimeRemoteException ex) {
            // On failure the already exported object is forcibly withdrawn, so the half-built
            // proxy does not stay reachable remotely.
            UnicastRemoteObject.unexportObject(this, true);
            throw ex;
        }
    }
    
    
    public void registerEventListener(final EventListener eventListener) {
        synchronized(listeners) {
            listeners.add(eventListener);
        }
    }
    
    
    public void unregisterEventListener(final EventListener eventListener) {
        synchronized(listeners) {
            listeners.remove(eventListener);
        }
    }        

    
    final public void notify(final AbstractEvent event) {
        synchronized(devices) {
            if(event instanceof DeviceRegisteredEvent) {
                // Call parameters are positional: index 0 is the stack, 1 the friendly name and 2
                // the address, and the address is stored exactly as given, with no case change.
                DeviceRegisteredEvent dre = (DeviceRegisteredEvent)event;
                
                //  CACHE THE REGISTERED DEVICE BY ITS FRIENDLY NAME AND ADDRESS
                RemoteVStack rv = (RemoteVStack)dre.getCallParameters()[0];
                String friendlyName = (String)dre.getCallParameters()[1];
                devices.put(friendlyName, rv);
                
                String address = (String)dre.getCallParameters()[2];
                addresses.put(address, rv);
            } else if(event instanceof DeviceUnregisteredEvent) {
                DeviceUnregisteredEvent dre = (DeviceUnregisteredEvent)event;
                
                //  REMOVED THE UNREGISTERED DEVICE FROM THE CACHE
                RemoteVStack rv = (RemoteVStack)dre.getCallParameters()[0];
                String friendlyName = (String)dre.getCallParameters()[1];
                devices.remove(friendlyName);
                
                String address = (String)dre.getCallParameters()[2];
                addresses.remove(address);
            }                        
        }
        // Listeners run on the calling thread while the list lock is held, so a listener must not
        // add or remove listeners from inside onEvent.
        synchronized(listeners) {
            for(Iterator i = listeners.iterator(); i.hasNext(); ) {
                ((EventListener)i.next()).onEvent(event);
            }
        }
    }
    
    
    public RemoteVStack[] discoverDevices(RemoteVStack inquirer, int accessCode) {        
        return discoverDevicesOn(discoveryService, inquirer, accessCode);
    }

    
    /**
     * Returns null for an unknown address; the lookup is case-sensitive, so callers should pass
     * lower case to match the snapshot entries.
     */
    public RemoteVStack findDeviceByAddress(String address) {
        synchronized(devices) {
            return (RemoteVStack)addresses.get(address);
        }
    }
    

    public RemoteVStack findDeviceByName(String name) {
        RemoteVStack rv;
        synchronized(devices) {
            rv = (RemoteVStack)devices.get(name);
        }
        // Unlike the address lookup, a missing name is an error rather than a null result.
        if (rv == null) throw new IllegalArgumentException("no such device " + name);
        return rv;
    }    
    
    
    public Map getDevices() {
        synchronized(devices) {
            // Returns a copy so that callers can iterate without holding the lock.
            return new HashMap(devices);
        }
    }
    
    
    /**
     * Nothing is fetched again; after this, only later registration events refill the cache.
     */
    public void invalidate() {
        synchronized(devices) {
            addresses.clear();
            devices.clear();
        }
    }


    public static DiscoveryServiceProxy getProxyForService(DiscoveryService ds) {
        synchronized(services) {
            // Lookups use the service object's equals and hashCode, so two stubs for the same
            // remote object share one proxy. Creation happens inside the lock, so concurrent
            // callers never build two proxies for one service. If creation throws, nothing is
            // cached and a later call tries again.
            DiscoveryServiceProxy proxy = (DiscoveryServiceProxy)services.get(ds);
            if(proxy == null) {
                proxy = newProxy(ds);
                services.put(ds, proxy);
            }
            return proxy;
        }
    }
    
    
    private void registerListenerAround(RemoteEventListener listener, DiscoveryService target) throws RemoteException {
        target.registerEventListener(listener);
    }

    
    /**
     * Adapts the void registration to a value-returning form; the null result is ignored.
     */
    private Object registerListenerAroundVoid(RemoteEventListener listener, DiscoveryService target) throws RemoteException {
        registerListenerAround(listener, target); return null;
    }

    
    private Map fetchAllDevices(DiscoveryService target) throws RemoteException {
        return target.getAllDevices();
    }

    
    private RemoteVStack[] fetchDiscoverDevices(DiscoveryService target, RemoteVStack inquirer, int accessCode) throws RemoteException {
        return target.discoverDevices(inquirer, accessCode);
    }

    
    /**
     * Pivot method - *only* RemoteException should be thrown from here.
     */
    private static DiscoveryServiceProxy createProxy(DiscoveryService discoveryService) throws RemoteException {
        return new DiscoveryServiceProxy(discoveryService);
    }

    
    private void registerEventListenerOn(DiscoveryService target, RemoteEventListener listener) throws RuntimeRemoteException {
        try {
            registerListenerAroundVoid(listener, target);
        }
        catch(RemoteException ex) {
            // Wraps the checked failure so that the constructor's callers see only
            // RuntimeRemoteException.
            throw new RuntimeRemoteException(ex);
        }
    }

    
    private Map getAllDevicesOn(DiscoveryService target) throws RuntimeRemoteException {
        try {
            return fetchAllDevices(target);
        }
        catch(RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
    }

    
    private RemoteVStack[] discoverDevicesOn(DiscoveryService target, RemoteVStack inquirer, int accessCode) throws RuntimeRemoteException {
        try {
            return fetchDiscoverDevices(target, inquirer, accessCode);
        }
        catch(RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
    }

    
    /**
     * Responsibility is to ensure "checked" exceptions do not escape.  (They are transformed into
     *  runtime exceptions.)
     */
    private static DiscoveryServiceProxy newProxy(DiscoveryService discoveryService) throws RuntimeRemoteException {
        try {
            return createProxy(discoveryService);
        }
        catch(RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
    }
}
