/*
 * Client-side RMI proxy for RemoteL2CAPConnectionPeer: each method forwards its call through the
 * inherited RemoteRef to the remote object and unwraps the returned value. Reflection Method
 * objects for the nine interface methods are looked up once in the static initializer and passed
 * to ref.invoke on every call. Runtime exceptions and the declared checked exceptions pass through
 * unchanged. Any other checked exception is wrapped in UnexpectedException.
 */
package com.soltaren.impronto.simulator.vstack.l2cap;

import com.soltaren.impronto.simulator.vstack.RemoteVStack;

import java.io.IOException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class VStackL2CAPConnection_Stub
    extends RemoteStub
    implements RemoteL2CAPConnectionPeer
{
    /**
     * Fixed serialVersionUID so serialised stubs stay compatible while the class shape is
     * unchanged.
     */
    private static final long serialVersionUID = 2L;

    /**
     * Each Method handle names the remote operation in ref.invoke; all of them are assigned once,
     * by the static block.
     */
    private static Method $method_getPSM_0;

    private static Method $method_getReceiveMTU_1;

    private static Method $method_getTransmitMTU_2;

    private static Method $method_getMustBeMaster_3;

    private static Method $method_setIsMaster_4;

    private static Method $method_setPeer_5;

    private static Method $method_getDevice_6;

    private static Method $method_deliver_7;

    private static Method $method_shutdown_8;

    static {
        // If the interface lacks any of these signatures, class initialisation fails with
        // NoSuchMethodError, so the stub can never be used against a mismatched interface.
        try {
            Class peerClass = RemoteL2CAPConnectionPeer.class;

            $method_getPSM_0 = peerClass.getMethod("getPSM", new Class[0]);

            $method_getReceiveMTU_1 = peerClass.getMethod("getReceiveMTU",
                new Class[0]);

            $method_getTransmitMTU_2 = peerClass.getMethod("getTransmitMTU",
                new Class[0]);

            $method_getMustBeMaster_3 = peerClass.getMethod(
                "getMustBeMaster", new Class[0]);

            $method_setIsMaster_4 = peerClass.getMethod("setIsMaster",
                new Class[]{boolean.class});

            // setPeer takes the peer interface type itself, so that class is the parameter type in
            // the lookup.
            $method_setPeer_5 = peerClass.getMethod("setPeer",
                new Class[]{peerClass});

            $method_getDevice_6 = peerClass.getMethod("getDevice",
                new Class[0]);

            $method_deliver_7 = peerClass.getMethod("deliver",
                new Class[]{byte[].class});

            $method_shutdown_8 = peerClass.getMethod("shutdown",
                new Class[0]);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(
                "stub class initialization failed");
        }
    }

    // constructors
    public VStackL2CAPConnection_Stub(RemoteRef ref) {
        // RemoteStub keeps this reference as the protected field ref, which every forwarding
        // method below uses.
        super(ref);
    }

    // methods from remote interfaces

    // implementation of deliver(byte[])
    public void deliver(byte[] data) throws IOException,
        java.rmi.RemoteException {
        try {
            // Arguments travel as an Object array; the long is the method hash that
            // RemoteRef.invoke takes to identify the operation, and it must match what the server
            // side expects for deliver.
            ref.invoke(this, $method_deliver_7, new Object[]{data},
                726520532241759796L);
        } catch (RuntimeException e) {
            // RuntimeException is caught first so it is rethrown as-is rather than falling into
            // the wrapping branch at the end.
            throw e;
        } catch (IOException e) {
            // RemoteException extends IOException, so this branch also passes remote failures
            // through unwrapped.
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    // implementation of getDevice()
    public RemoteVStack getDevice() throws java.rmi.RemoteException {
        try {
            // No-argument operations pass null instead of an argument array.
            Object $result = ref.invoke(this, $method_getDevice_6, null,
                8672175749566393499L);
            // The result arrives as Object; a wrong type would surface as ClassCastException
            // through the runtime branch.
            return ((RemoteVStack) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    // implementation of getMustBeMaster()
    public boolean getMustBeMaster() throws IOException {
        try {
            Object $result = ref.invoke(this, $method_getMustBeMaster_3,
                null, 7865049412898851729L);
            // Primitive results come back boxed and are unboxed here.
            return ((Boolean) $result).booleanValue();
        } catch (RuntimeException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    // implementation of getPSM()
    public int getPSM() throws java.rmi.RemoteException {
        try {
            Object $result = ref.invoke(this, $method_getPSM_0, null,
                4288317015718446173L);
            // The int result travels as an Integer and is unboxed before return.
            return ((Integer) $result).intValue();
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    // implementation of getReceiveMTU()
    public int getReceiveMTU() throws IOException {
        try {
            Object $result = ref.invoke(this, $method_getReceiveMTU_1, null,
                -1105451318252343605L);
            // Same boxed-Integer unwrapping as getPSM, but IOException is the declared exception
            // passed through.
            return ((Integer) $result).intValue();
        } catch (RuntimeException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    // implementation of getTransmitMTU()
    public int getTransmitMTU() throws IOException {
        try {
            Object $result = ref.invoke(this, $method_getTransmitMTU_2, null,
                919992898284397772L);
            return ((Integer) $result).intValue();
        } catch (RuntimeException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    // implementation of setIsMaster(boolean)
    public void setIsMaster(boolean isMaster) throws IOException {
        try {
            // invoke only accepts objects, so the boolean argument is boxed into a Boolean.
            ref
            .invoke(this, $method_setIsMaster_4,
                new Object[]{new Boolean(isMaster)},
                -4653509499022854117L);
        } catch (RuntimeException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    // implementation of setPeer(RemoteL2CAPConnectionPeer)
    public void setPeer(RemoteL2CAPConnectionPeer peer)
        throws IOException {
        try {
            // The peer reference is sent as the single argument, matching the setPeer signature
            // looked up with peerClass.
            ref.invoke(this, $method_setPeer_5,
                new Object[]{peer},
                1822031678449448867L);
        } catch (RuntimeException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }

    // implementation of shutdown()
    public void shutdown() throws IOException, java.rmi.RemoteException {
        try {
            // shutdown declares both IOException and RemoteException; the IOException branch
            // covers both because RemoteException is a subclass.
            ref.invoke(this, $method_shutdown_8, null, -7207851917985848402L);
        } catch (RuntimeException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(
                "undeclared checked exception", e);
        }
    }
}
