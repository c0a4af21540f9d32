/*
 * Forwards the two remote manager methods to a server object through its RemoteRef, using
 * reflected Method objects looked up once when the class loads. Exceptions each method declares,
 * and runtime exceptions, are rethrown unchanged; any other checked exception is wrapped in
 * UnexpectedException.
 */
package com.soltaren.impronto.simulator.vstack.l2cap;

import java.io.IOException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Map;

/**
 * Client-side RMI stub for RemoteL2CAPConnectionManager. Every call goes through ref.invoke.
 */
public final class VStackL2CAPConnectionManager_Stub extends RemoteStub implements RemoteL2CAPConnectionManager {

	private static final long serialVersionUID = 2;

	/**
	 * Set in the static block below; if either lookup fails, class initialization fails, so these
	 * are never null in a usable stub.
	 */
	private static Method getConnectionsMethod;
	private static Method requestConnectionMethod;

	static {
		try {
			getConnectionsMethod = RemoteL2CAPConnectionManager.class.getMethod("getConnections", new Class[]{});
			requestConnectionMethod = RemoteL2CAPConnectionManager.class.getMethod("requestConnection", new Class[]{int.class, RemoteL2CAPConnectionPeer.class});
		} catch (NoSuchMethodException ex) {
			// Being an Error, this escapes the static initializer and leaves the class unusable.
			throw new NoSuchMethodError("stub class initialization failed");
		}
	}

	public VStackL2CAPConnectionManager_Stub(RemoteRef ref) {
		super(ref);
	}

	public Map getConnections() throws RuntimeException, RemoteException {
		try {
			// The long argument is the RMI method hash. It must match the server's interface
			// method, so changing the signature means changing this value.
			Object result = ref.invoke(this, getConnectionsMethod, null, 7362318791967739397L);
			return (Map)result;
		} catch (RuntimeException ex) {
			throw ex;
		} catch (RemoteException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new UnexpectedException("undeclared checked exception", ex);
		}
	}

	public RemoteL2CAPConnectionPeer requestConnection(int psm, RemoteL2CAPConnectionPeer peer) throws IOException, RemoteException {
		try {
			// The int PSM is boxed because invoke takes an Object array, ordered as in the
			// Method's parameter types.
			Object result = ref.invoke(this, requestConnectionMethod, new Object[]{new Integer(psm), peer}, 7655786978631069972L);
			return (RemoteL2CAPConnectionPeer)result;
		} catch (RuntimeException ex) {
			throw ex;
		} catch (IOException ex) {
			// IOException also covers RemoteException and the BluetoothConnectionException the
			// server throws when no notifier listens.
			throw ex;
		} catch (Exception ex) {
			throw new UnexpectedException("undeclared checked exception", ex);
		}
	}
}
