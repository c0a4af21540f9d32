/*
 * RMI stub for EventManagerImpl that holds only its RemoteRef and declares no remote methods.
 */
package com.soltaren.impronto.simulator.event;

import java.rmi.Remote;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class EventManagerImpl_Stub extends RemoteStub implements Remote {
	private static final long serialVersionUID = 2L;
	
	public EventManagerImpl_Stub(RemoteRef ref) {
		super(ref);
	}
}
