package com.soltaren.impronto.simulator.event;

import com.soltaren.impronto.simulator.vstack.RemoteVStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An event listener that provides event queuing.
 * <p>
 * Override the onEvent method to recieve notifications of events.
 * </p>
 */
public abstract class ActiveEventListener implements EventListener, Runnable {
	/**
	 * Creates the listener; call setDeviceEvents to start listening.
	 */
	protected ActiveEventListener() {
	}
	
	/**
	 * Register a listener for the given classes events on the given device.
	 */
	public void setDeviceEvents(RemoteVStack device, List eventClasses) {
		// The new thread reads device and eventClasses in run, so they are set before it starts.
		this.device = device;
		this.eventClasses = eventClasses;
		if (thread != null) {
			synchronized (events) {
				if (thread.isAlive()) {
					complete = true;
					events.notifyAll();
				}
			}
			// join outside the lock so the event thread can leave its wait
			try {
				// a new loop cannot start until the old one exits; join waits for that.
				thread.join();
			} catch (InterruptedException e) {
			}
		}
		// Reset on every start so a listener can be restarted after terminate or a device change.
		complete = false;
		thread = new Thread(this);
		thread.start();
	}
	
	/** Event thread loop. To be run in its own thread. */
	public void run() {
		synchronized (this) {
			// A terminate that came before this thread ran leaves the listener unregistered.
			if (complete) {
				return;
			}
			EventManagerProxy proxyForDevice = EventManagerProxy.getProxyForDevice(device);
			// A changed proxy is left first; the same proxy takes the new classes in place of the old.
			if (proxyForDevice != proxy) {
				if (proxy != null) {
					// if there is an existing proxy, unregister
					proxy.unregisterEventListener(this);
				}
				proxy = proxyForDevice;
			}
			proxy.registerEventListener(this, eventClasses);
		}
		while (!complete) {
			List pending = null;
			synchronized (events) {
				// Waits only on an empty queue; a wake-up with nothing queued delivers nothing.
				if (events.isEmpty()) {
					try {
						events.wait();
					} catch (InterruptedException ie) {
					}
				}
				
				// Takes the queued events out so onEvent runs outside the lock and notify callers
				// are not blocked meanwhile. The queue stays the same list, the one they lock.
				pending = new ArrayList(events);
				events.clear();
			}
			
			// After complete is set, the current batch is still delivered before the loop ends.
			for (Iterator i = pending.iterator(); i.hasNext(); ) {
				AbstractEvent event = (AbstractEvent)i.next();
				onEvent(event);
			}
		}
	}
	
	/** Terminates the listener. Called to stop the listener. */
	public synchronized void terminate() {
		synchronized (events) {
			if (proxy != null) {
				proxy.unregisterEventListener(this);
			}
			complete = true;
			events.notify();
		}
	}
	
	/**
	 * Override this method to recieve notifications of events from the
	 * virtual device. Events are queued and delivered in their own thread.
	 */
	public abstract void onEvent(AbstractEvent event);
	
	/**
	 * Receives event notifications from the device queue. May be called
	 * from foreign threads.
	 */
	public final void notify(AbstractEvent event) {
		// Overloads Object.notify with an argument; it queues the event and wakes the event
		// thread.
		synchronized (events) {
			events.add(event);
			events.notify();
		}
	}
	
	/** Events waiting to be processed. */
	private List events = new ArrayList();
	/** Terminate flag. */
	private boolean complete;
	/** Proxy to register listener with. */
	private EventManagerProxy proxy;
	/** The device the listener is listening for events on. */
	private RemoteVStack device;
	/** Event classes to register for on the device. */
	private List eventClasses;
	/** Event queueing thread. */
	private Thread thread;
}
