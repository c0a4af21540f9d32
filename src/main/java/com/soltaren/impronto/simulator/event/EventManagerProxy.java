/*
 * Proxy that stands between local listeners and a device's event manager. There is one proxy per
 * RemoteVStack, and each is exported as an RMI object. It registers itself with the device as a
 * single remote listener for the union of the event classes its local listeners want. When the
 * device calls notify, the event is fanned out by exact class: ActiveEventListeners get it through
 * their queue, and other listeners through onEvent. Every registration change recomputes the
 * union, then either re-registers the proxy remotely with it or unregisters the proxy. Remote
 * failures are rethrown as RuntimeRemoteException.
 */
package com.soltaren.impronto.simulator.event;

import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.impronto.simulator.vstack.VStackVO;
import com.soltaren.util.rmi.RuntimeRemoteException;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Event manager proxy object that is used to indirectly register with the
 * remote vitual device event manager.
 */
public class EventManagerProxy extends UnicastRemoteObject implements RemoteEventListener {
    /**
     * Returns the proxy for the given local device.
     * @param device Local device to proxy.
     * @return EventManagerProxy proxy for the local device.
     */
    public static EventManagerProxy getProxyForDevice(RemoteVStack device) {
    	EventManagerProxy result;
        // The lookup and the creation share one lock, so at most one proxy is cached per device.
        // Creation makes a remote call while holding the lock. If it fails, the
        // RuntimeRemoteException propagates and nothing is cached.
        synchronized (proxies) {
            EventManagerProxy proxy = (EventManagerProxy) proxies.get(device);
            if (proxy == null) {
                proxy = createProxyChecked(device);
                proxies.put(device, proxy);
            }
            result = proxy;
        }
        return result;
    }
    
    /**
     * Registers a given event listener and event classes that the listener
     * wants to receive notifications for.
     * @param eventListener to register
     * @param eventClasses to recieve notifications for
     */
    public void registerEventListener(EventListener eventListener, List eventClasses) {
        // A null class list is rejected, because getEventSet treats a null entry as an error and
        // returns null for the whole union.
        if (eventClasses == null) {
            log.error("registerEventListener: event classes is null");
            throw new NullPointerException();
        }
        // Holding this lock around the remote call makes concurrent registrations send their
        // unions to the device one at a time.
        synchronized (this) {
        List eventSet = null;
        synchronized (listeners) {
            listeners.put(eventListener, eventClasses);
            // The union is computed under the same lock as the put, so it matches the map at that
            // moment.
            eventSet = getEventSet();
        }
        // The whole union is sent every time, not just the new listener's classes.
        registerRemoteListener(device, this, eventSet);
        }
        log.debug("registered EventManagerProxy");
    }
    
    /**
     * Unregister a given event listener.
     * @param eventListener to unregister
     */
    public void unregisterEventListener(EventListener eventListener) {
        List eventSet = null;
        synchronized (listeners) {
            List eventClasses = (List)listeners.get(eventListener);
            listeners.remove(eventListener);
            eventSet = getEventSet();
        }
        
        // A null union means some remaining listener has a null class list.
        if (eventSet == null) {
            log.warn("unregisterEventListener: listener" + eventListener.getClass().getName() + " has no events!");
        }
        
        try {
            // An empty union means no local listeners remain, so the proxy leaves the device.
            // Otherwise the proxy is registered again with the smaller union.
            if (eventSet == null || eventSet.isEmpty()) {
                unregisterRemoteListener(device, this);
            }
            else {
                registerRemoteListenerWithClasses(device, this, eventSet);
            }
        } catch (Exception e) {
            synchronized (proxies) {
                proxies.remove(device);
            }
            log.debug("device has gone away!");
        }
    }
    
    /**
     * Constructor
     * @param device VStack of the proxied device
     */
    private EventManagerProxy(RemoteVStack device) throws RemoteException {
        this.device = device;
        // The logger is named by the device's friendly name, fetched remotely, so construction
        // fails with RuntimeRemoteException if the device cannot be reached.
        this.log = Logger.getLogger(fetchStackStateChecked(device).getFriendlyName());
        this.log.debug("created EventManagerProxy");
    }
    
    /**
     * Get all the event classes our registered listeners are interested in.
     * @return list of event classes
     */
    private List getEventSet() {
        // Builds the union in first-seen order and skips duplicates. For example, lists [X, Y] and
        // [Y, Z] give three classes, in an order that follows the HashMap's iteration.
        List eventSet = new ArrayList();
        for (Iterator li=listeners.keySet().iterator(); li.hasNext(); ) {
            EventListener l = (EventListener)li.next();
            List events = (List)listeners.get(l);
            if (events == null) {
                log.warn("getEventSet: listener " +
                l.getClass().getName() +
                " has no events!"
                );
                return null;
            }
            for (Iterator ei = events.iterator(); ei.hasNext(); ) {
                Class eventClass = (Class)ei.next();
                if (!eventSet.contains(eventClass)) {
                    eventSet.add(eventClass);
                }
            }
        }
        return eventSet;
    }
    
    /**
     * Called by the remotely proxied device to notify us of events.
     * @param event to notify of
     */
    public void notify(AbstractEvent event) {
        // Matching is by exact runtime class, as in EventManagerImpl.
        Class eventClass = event.getClass();
        // The lock is held during dispatch, so plain listeners run onEvent on the calling RMI
        // thread, and register or unregister waits until dispatch finishes. ActiveEventListeners
        // only enqueue here.
        synchronized (listeners) {
            for (Iterator i = listeners.keySet().iterator(); i.hasNext(); ) {
                EventListener l = (EventListener)i.next();
                List events = (List)listeners.get(l);
                if (events == null || events.contains(eventClass)) {
                    try {
                        // an ActiveEventListener takes its events through its queue and thread
                        if (l instanceof ActiveEventListener)
                            ((ActiveEventListener)l).notify(event);
                        else
                            l.onEvent(event);
                    } catch (Exception e){
                        // A listener's exception is logged without its stack trace, and dispatch
                        // continues with the other listeners. The error is not returned to the
                        // remote caller.
                        log.error("caught exception " + e.getClass().getName()
                        + " dispatching " + eventClass.getName()
                        + " to " + l.getClass().getName());
                    }
                }
            }
        }
    }
    
    /**
     * Cache keyed by RemoteVStack, so lookups depend on that type's equals and hashCode.
     */
    private static Map proxies = new HashMap();
    private Logger log;
    private RemoteVStack device;
    /**
     * Each local EventListener maps to the list of event classes it registered.
     */
    private Map listeners   = new HashMap();
    
    // ------------------------------------------------------------
    // RMI
    // ------------------------------------------------------------
    
    
    private VStackVO fetchStackState(final RemoteVStack device) throws RemoteException {
        return device.getStackState();
    }
    
    private void doRegisterRemoteListener(final java.util.List eventClasses, final RemoteVStack device, final RemoteEventListener listener) throws RemoteException {
        device.registerEventListener(listener, eventClasses);
        return;
    }
    
    private Object doRegisterRemoteListenerVoid(final java.util.List eventClasses, final RemoteVStack device, final RemoteEventListener listener) throws RemoteException {
        this.doRegisterRemoteListener(eventClasses, device, listener);
        return null;
    }
    
    private void doUnregisterRemoteListener(final RemoteVStack device, final RemoteEventListener listener) throws RemoteException {
        device.unregisterEventListener(listener);
        return;
    }
    
    private Object doUnregisterRemoteListenerVoid(final RemoteVStack device, final RemoteEventListener listener) throws RemoteException {
        this.doUnregisterRemoteListener(device, listener);
        return null;
    }
    
    /**
     * Makes the same remote call as doRegisterRemoteListener; the two paths differ only in
     * argument order.
     */
    private void doRegisterRemoteListenerWithClasses(final RemoteVStack device, final java.util.List eventClasses, final RemoteEventListener listener) throws RemoteException {
        device.registerEventListener(listener, eventClasses);
        return;
    }
    
    private Object doRegisterRemoteListenerWithClassesVoid(final RemoteVStack device, final java.util.List eventClasses, final RemoteEventListener listener) throws RemoteException {
        this.doRegisterRemoteListenerWithClasses(device, eventClasses, listener);
        return null;
    }
    private static EventManagerProxy createProxy(RemoteVStack device) throws RemoteException {
        return new EventManagerProxy(device);
    }
    
    /**
     * Rethrows as unchecked so the constructor can call it inline.
     */
    private VStackVO fetchStackStateChecked(final RemoteVStack device) throws RuntimeRemoteException 
    {
        try {
            return fetchStackState(device);
        } catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
    }
    
    private void registerRemoteListener(final RemoteVStack device, final RemoteEventListener listener, final java.util.List eventClasses) throws RuntimeRemoteException 
    {
        try {
            doRegisterRemoteListenerVoid(eventClasses, device, listener);
        } catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
    }
    
    private void unregisterRemoteListener(final RemoteVStack device, final RemoteEventListener listener) throws RuntimeRemoteException 
    {
        try {
            doUnregisterRemoteListenerVoid(device, listener);
        } catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
    }
    
    private void registerRemoteListenerWithClasses(final RemoteVStack device, final RemoteEventListener listener, final java.util.List eventClasses) throws RuntimeRemoteException 
    {
        try {
            doRegisterRemoteListenerWithClassesVoid(device, eventClasses, listener);
        } catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
    }
    
    /**
     * Static, so getProxyForDevice can create a proxy before any instance exists. The
     * exported-object constructor can also throw RemoteException.
     */
    private static EventManagerProxy createProxyChecked(RemoteVStack device) throws RuntimeRemoteException 
    {
        try {
            return createProxy(device);
        } catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
    }
    
}
