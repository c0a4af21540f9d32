/*
 * Client-side RMI proxy for a remote RFCOMM connection manager: the static initializer resolves
 * the interface's two Method objects once, and each call passes the method, its boxed arguments
 * and a per-method hash to RemoteRef.invoke, then casts the result back.
 */
package com.soltaren.impronto.simulator.vstack.rfcomm;

import java.io.IOException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Map;

public final class VStackRFCommConnectionManager_Stub extends RemoteStub implements RemoteRFCommConnectionManager {
	private static final long serialVersionUID = 2L;

	private static Method $method_getConnections_0;

	private static Method $method_requestConnection_1;

	static {
		try {
			// A missing method fails class initialization with NoSuchMethodError.
			$method_getConnections_0 = RemoteRFCommConnectionManager.class.getMethod("getConnections", new Class[] {});
			$method_requestConnection_1 = RemoteRFCommConnectionManager.class.getMethod("requestConnection", new Class[] {Integer.TYPE, RemoteRFCommConnectionPeer.class});
		} catch (NoSuchMethodException e) {
			throw new NoSuchMethodError("stub class initialization failed");
		}
	}

	public VStackRFCommConnectionManager_Stub(RemoteRef remoteRef) {
		super(remoteRef);
	}

	public Map getConnections() throws RuntimeException, RemoteException {
		try {
			// A RuntimeException or RemoteException from the call is rethrown as is; any other
			// checked exception becomes UnexpectedException because the interface does not declare
			// it.
			Object result = ref.invoke(this, $method_getConnections_0, null, 7362318791967739397L);
			return (Map) result;
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public RemoteRFCommConnectionPeer requestConnection(int channel, RemoteRFCommConnectionPeer peer) throws IOException, RemoteException {
		try {
			// The int channel travels boxed as an Integer; catching IOException also covers
			// RemoteException, so a remote BluetoothConnectionException reaches the caller
			// unchanged.
			Object result = ref.invoke(this, $method_requestConnection_1, new Object[] {new Integer(channel), peer}, -3514965972120527887L);
			return (RemoteRFCommConnectionPeer) result;
		} catch (RuntimeException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
}
