/*
 * Client-side RMI proxy for a remote RFCOMM connection peer. The static initializer looks up the
 * seven interface methods by reflection once. Each method boxes its primitive arguments, calls
 * RemoteRef.invoke with the Method object and its hash, and unboxes or casts the result. Runtime
 * exceptions and the declared IOException or RemoteException are rethrown unchanged; any other
 * checked exception is wrapped in UnexpectedException.
 */
package com.soltaren.impronto.simulator.vstack.rfcomm;

import com.soltaren.impronto.simulator.vstack.RemoteVStack;

import java.io.IOException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class VStackRFCommConnection_Stub extends RemoteStub implements RemoteRFCommConnectionPeer {
	private static final long serialVersionUID = 2L;

	private static Method $method_deliver_0;

	private static Method $method_getChannel_1;

	private static Method $method_getDevice_2;

	private static Method $method_getMustBeMaster_3;

	private static Method $method_requestClose_4;

	private static Method $method_setIsMaster_5;

	private static Method $method_setPeer_6;

	static {
		try {
			// Parameter types must match the interface exactly; if a signature there changes,
			// getMethod fails and class initialization throws NoSuchMethodError.
			$method_deliver_0 = RemoteRFCommConnectionPeer.class.getMethod("deliver", new Class[] {byte[].class, Integer.TYPE, Integer.TYPE});
			$method_getChannel_1 = RemoteRFCommConnectionPeer.class.getMethod("getChannel", new Class[] {});
			$method_getDevice_2 = RemoteRFCommConnectionPeer.class.getMethod("getDevice", new Class[] {});
			$method_getMustBeMaster_3 = RemoteRFCommConnectionPeer.class.getMethod("getMustBeMaster", new Class[] {});
			$method_requestClose_4 = RemoteRFCommConnectionPeer.class.getMethod("requestClose", new Class[] {});
			$method_setIsMaster_5 = RemoteRFCommConnectionPeer.class.getMethod("setIsMaster", new Class[] {Boolean.TYPE});
			// setPeer takes the peer interface itself as its parameter type.
			$method_setPeer_6 = RemoteRFCommConnectionPeer.class.getMethod("setPeer", new Class[] {RemoteRFCommConnectionPeer.class});
		} catch (NoSuchMethodException e) {
			throw new NoSuchMethodError("stub class initialization failed");
		}
	}

	public VStackRFCommConnection_Stub(RemoteRef remoteRef) {
		super(remoteRef);
	}

	public void deliver(byte[] buffer, int offset, int length) throws IOException, RemoteException {
		try {
			// RMI serializes the whole buffer array along with offset and length, so the receiver
			// gets its own copy and later changes to the caller's array do not reach it.
			ref.invoke(this, $method_deliver_0, new Object[] {buffer, new Integer(offset), new Integer(length)}, 751228041305438560L);
		} catch (RuntimeException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public int getChannel() throws RemoteException {
		try {
			Object result = ref.invoke(this, $method_getChannel_1, null, 9057838355430334722L);
			// The remote int comes back boxed as an Integer and is unboxed here.
			return ((Integer) result).intValue();
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public RemoteVStack getDevice() throws RemoteException {
		try {
			Object result = ref.invoke(this, $method_getDevice_2, null, 8672175749566393499L);
			// The result is cast to RemoteVStack; a value of another type fails with
			// ClassCastException, which the RuntimeException clause rethrows.
			return (RemoteVStack) result;
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public boolean getMustBeMaster() throws IOException, RemoteException {
		try {
			Object result = ref.invoke(this, $method_getMustBeMaster_3, null, 7865049412898851729L);
			// Unboxes the Boolean result; this method and the ones below catch IOException, which
			// also covers RemoteException.
			return ((java.lang.Boolean) result).booleanValue();
		} catch (RuntimeException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void requestClose() throws IOException, RemoteException {
		try {
			// Returns nothing; success only means the remote call completed without throwing.
			ref.invoke(this, $method_requestClose_4, null, -1216748266691206681L);
		} catch (RuntimeException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void setIsMaster(boolean mustBeMaster) throws IOException, RemoteException {
		try {
			// The flag is sent boxed as a Boolean.
			ref.invoke(this, $method_setIsMaster_5, new Object[] {new Boolean(mustBeMaster)}, -4653509499022854117L);
		} catch (RuntimeException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	/**
	 * Declares only IOException, which already includes RemoteException; if the peer passed in is
	 * an exported remote object, RMI sends its stub, so the receiver can call back to it.
	 */
	public void setPeer(RemoteRFCommConnectionPeer peer) throws IOException {
		try {
			ref.invoke(this, $method_setPeer_6, new Object[] {peer}, 1792969845773608706L);
		} catch (RuntimeException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
}
