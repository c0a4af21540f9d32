/*
 * Acts as an RMI stub that wraps a remote reference; it declares no remote methods, only the
 * Remote marker.
 */
package com.soltaren.impronto.simulator.vstack.discovery;

import java.rmi.Remote;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class VStackDiscoveryAgent_Stub extends RemoteStub implements Remote {
    private static final long serialVersionUID = 2L;

    public VStackDiscoveryAgent_Stub(RemoteRef ref) {
        super(ref);
    }
}
