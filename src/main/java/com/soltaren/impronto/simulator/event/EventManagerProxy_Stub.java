/*
 * Client-side RMI stub for RemoteEventListener. A caller holding it reaches a remote
 * EventManagerProxy's notify through the RemoteRef. Runtime and remote exceptions pass through
 * unchanged.
 */
package com.soltaren.impronto.simulator.event;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class EventManagerProxy_Stub extends RemoteStub implements com.soltaren.impronto.simulator.event.RemoteEventListener, Remote {
	private static final long serialVersionUID = 2L;
	
	/**
	 * Reflective handle to RemoteEventListener.notify(AbstractEvent), looked up once and used for
	 * every call.
	 */
	private static java.lang.reflect.Method $method_notify_0;
	
	static {
		try {
			// Looks up the remote Method once, when the class is loaded.
			$method_notify_0 = com.soltaren.impronto.simulator.event.RemoteEventListener.class.getMethod("notify", new Class[] {com.soltaren.impronto.simulator.event.AbstractEvent.class});
		} catch (NoSuchMethodException e) {
			// A static initializer cannot throw a checked exception, so a missing method becomes a
			// linkage error.
			throw new NoSuchMethodError("stub class initialization failed");
		}
	}
	
	public EventManagerProxy_Stub(RemoteRef ref) {
		super(ref);
	}
	
	public void notify(com.soltaren.impronto.simulator.event.AbstractEvent event) throws RemoteException {
		try {
			ref.invoke(this, $method_notify_0, new Object[] {event}, -7457447478634853606L);
		} catch (RuntimeException e) {
			throw e;
			
		} catch (RemoteException e) {
			throw e;
			
		} catch (Exception e) {
			// notify declares only RemoteException, so any other checked exception is wrapped in
			// UnexpectedException.
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
}
