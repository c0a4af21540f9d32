package com.soltaren.impronto.simulator.event;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Event listener for virtual device events. 
 */
public interface RemoteEventListener extends Remote {
	/**
	 * Receive notification from a event producer.
	 * @param event Event
	 */
	public void notify(AbstractEvent event) throws RemoteException;
}
