package com.soltaren.impronto.simulator.event;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Operations for managing event subscriptions. Delivered via RMI so
 * do not allow passing of non-remote objects as parameters, i.e. have
 * to copy/marshal any data you pass.
 */
public interface EventSource {
	/**
	 * Register a remote event listener for all events. Method will be
	 * called with the single parameter of an {@link AbstractEvent}. The
	 * subclass of this class will determin the event type.
	 * @param eventListener Remote eent listener to register.
	 */
	public void registerEventListener(RemoteEventListener eventListener) throws RemoteException;
	
	/**
	 * Register a remote event listener for the list of events. Method will be
	 * called with the single parameter of an {@link AbstractEvent}. The
	 * subclass of this class will determin the event type.
	 * @param eventListener Remote eent listener to register.
	 * @param classes List of event classes to subcribe to.
	 */
	public void registerEventListener(RemoteEventListener eventListener, List classes) throws RemoteException;
	
	/**
	 * Unregister a remote event listener for all events.
	 * @param eventListener Remote eent listener to unregister.
	 */
	public void unregisterEventListener(RemoteEventListener eventListener) throws RemoteException;
}
