/*
 * Subscription registry for remote event listeners, one instance per friendly name. Each instance
 * maps a listener to the list of event classes it wants, where null means every event. notify
 * delivers an event synchronously to each matching listener. If a delivery fails with a
 * RemoteException, that listener is removed.
 */
package com.soltaren.impronto.simulator.event;

import com.soltaren.util.rmi.RuntimeRemoteException;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * EventManagerImpl.
 */
public class EventManagerImpl implements Remote, EventSource {	
    /**
     * Creates a manager on first request, and returns the same instance for that name afterwards.
     */
    public static EventManagerImpl get(String friendlyName) {
        EventManagerImpl result = (EventManagerImpl)managers.get(friendlyName);
        if (result == null) {
            result = new EventManagerImpl();
            managers.put(friendlyName, result);
        }
        return result;
    }

    public synchronized void notify(AbstractEvent event) {

        Class cls = event.getClass();
        // use iterator so we can safely remove listeners from the list
        // without getting a concuhrent modification exception
        for (Iterator i = listeners.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry)i.next();
            RemoteEventListener listener = (RemoteEventListener)entry.getKey();
            List events = (List)entry.getValue();
            // Matching uses List.contains on the exact runtime class, so an event of a subclass of
            // a listed class does not match.
            if (events == null || events.contains(cls)) {
                try {
                    notifyTarget(listener, event);
                } catch (RuntimeRemoteException ex) {
                    log.warn("notify: removing observer (" + listener.getClass().getName() + ")", ex);
                    // Removes through the iterator, so the loop can continue over the remaining
                    // entries.
                    i.remove();
                }
            }
        }
    }

    /**
     * Some kind of listener listening for this event?
     * @param cls class of event
     * @return true if those listening for this event
     */
    public synchronized boolean hasListenerForEvent(Class cls) {
        for (Iterator i = listeners.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry)i.next();
            List events = (List)entry.getValue();
            if (events == null || events.contains(cls)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registering the same listener again replaces its previous class list instead of adding to
     * it.
     */
    public synchronized void registerEventListener(RemoteEventListener listener, List events) {
        listeners.put(listener, events);
    }

    public void registerEventListener(RemoteEventListener listener) {
    	registerEventListener(listener, null);
    }

    public synchronized void unregisterEventListener(RemoteEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Key is the remote listener; value is its list of event classes, or null for every event.
     */
    private Map listeners = new HashMap();
    private static Map managers = new HashMap();

    static Logger log = Logger.getLogger(EventManagerImpl.class.getName());
    
    private void notifyTarget(RemoteEventListener targetObject, AbstractEvent event) throws RuntimeRemoteException {
        try {
        	deliverNotifyVoid(targetObject, event);
        } catch (RemoteException ex) {
            // Turns the checked RemoteException into an unchecked one, which is the only kind the
            // loop in notify catches and uses to drop the listener.
            throw new RuntimeRemoteException(ex);
        } 
    }

    private void deliverNotify(final RemoteEventListener listener, final AbstractEvent event) throws RemoteException 
    {
        listener.notify(event);
        return;
    }
    
    private Object deliverNotifyVoid(final RemoteEventListener listener, final AbstractEvent event) throws RemoteException 
    {
        this.deliverNotify(listener, event);
        return null;
    }
    
}
