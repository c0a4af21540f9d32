/*
 * Acts as the client-side RMI proxy for RemoteVStack: each interface method packs its arguments
 * into an Object array and sends them through the inherited RemoteRef to the remote stack, then
 * casts the returned Object back to the declared type. The static block looks up the Method for
 * every operation once, and each call passes that Method together with a fixed long hash that the
 * server side uses to pick the operation. Primitive arguments are boxed and primitive results
 * unboxed, because invoke works only with Objects. Exceptions thrown by the remote implementation
 * come back out of invoke and are either rethrown unchanged or wrapped, depending on what each
 * method declares.
 */
package com.soltaren.impronto.simulator.vstack;

import com.soltaren.impronto.simulator.event.RemoteEventListener;
import com.soltaren.impronto.simulator.vstack.baseband.RemoteLinkManager;
import com.soltaren.impronto.simulator.vstack.discovery.VStackLocalServiceRecord;
import com.soltaren.impronto.simulator.vstack.l2cap.RemoteL2CAPConnectionManager;
import com.soltaren.impronto.simulator.vstack.rfcomm.RemoteRFCommConnectionManager;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.List;

import javax.bluetooth.DataElement;
import javax.bluetooth.UUID;

/**
 * Extending RemoteStub gives the object the inherited ref field and makes it serializable, so it
 * can be passed to clients. Implementing RemoteVStack lets callers use it wherever the interface
 * is expected, even though each call crosses to another process.
 */
public final class LocalVStack_Stub
    extends RemoteStub implements RemoteVStack {
    /**
     * Pinned so that a serialized stub stays readable by a receiver holding this class; changing
     * it makes stubs written with the old value fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 2;
    
    /**
     * Holds one Method per remote operation, assigned once when the class initializes and only
     * read afterwards. The reference layer takes the Method to learn the parameter and return
     * types it must marshal for that call.
     */
    private static java.lang.reflect.Method $method_execute_0;
    private static java.lang.reflect.Method $method_getConnectedDeviceNames_1;
    private static java.lang.reflect.Method $method_getConnections_2;
    private static java.lang.reflect.Method $method_getPeerDevices_3;
    private static java.lang.reflect.Method $method_getPreKnownDevices_4;
    private static java.lang.reflect.Method 
        $method_getRemoteL2CAPConnectionManager_5;
    private static java.lang.reflect.Method 
        $method_getRemoteLinkManager_6;
    private static java.lang.reflect.Method 
        $method_getRemoteRFCommConnectionManager_7;
    private static java.lang.reflect.Method 
        $method_getSecurityInput_8;
    private static java.lang.reflect.Method 
        $method_getSecurityMode_9;
    private static java.lang.reflect.Method 
        $method_getServiceRecords_10;
    private static java.lang.reflect.Method 
        $method_getStackState_11;
    private static java.lang.reflect.Method 
        $method_registerEventListener_12;
    private static java.lang.reflect.Method 
        $method_requestServiceRecordAttributeValues_13;
    private static java.lang.reflect.Method 
        $method_requestServiceSearch_14;
    private static java.lang.reflect.Method 
        $method_setSecurityInput_15;
    private static java.lang.reflect.Method 
        $method_setSecurityMode_16;
    private static java.lang.reflect.Method 
        $method_unregisterEventListener_17;
    
   
    // Static definitions for the Remote VStack Methods.
    static {
        try {
            // getMethod matches both the name and the exact parameter types, so each Class array
            // here must mirror the interface declaration; for example execute needs exactly
            // StackCommand.class, and any mismatch ends in the NoSuchMethodException handled
            // below.
            $method_execute_0 = RemoteVStack.class.getMethod(
                "execute", 
                new Class[] {StackCommand.class});
            
            // An empty Class array selects the no-argument method; the other zero-parameter
            // lookups work the same way.
            $method_getConnectedDeviceNames_1 = RemoteVStack.class.getMethod(
                "getConnectedDeviceNames", 
                new Class[] {});
            
            $method_getConnections_2 = RemoteVStack.class.getMethod(
                "getConnections", 
                new Class[] {String.class});
            
            $method_getPeerDevices_3 = RemoteVStack.class.getMethod(
                "getPeerDevices", 
                new Class[] {});
            
            $method_getPreKnownDevices_4 = RemoteVStack.class.getMethod(
                "getPreKnownDevices", 
                new Class[] {});
            
            $method_getRemoteL2CAPConnectionManager_5 = RemoteVStack.class.getMethod(
                "getRemoteL2CAPConnectionManager", 
                new Class[] {});
            
            $method_getRemoteLinkManager_6 = RemoteVStack.class.getMethod(
                "getRemoteLinkManager", 
                new Class[] {});
            
            $method_getRemoteRFCommConnectionManager_7 = RemoteVStack.class.getMethod(
                "getRemoteRFCommConnectionManager", 
                new Class[] {});
            
            $method_getSecurityInput_8 = RemoteVStack.class.getMethod(
                "getSecurityInput", 
                new Class[] {});
            
            $method_getSecurityMode_9 = RemoteVStack.class.getMethod(
                "getSecurityMode", 
                new Class[] {});
            
            $method_getServiceRecords_10 = RemoteVStack.class.getMethod(
                "getServiceRecords", 
                new Class[] {});
            
            $method_getStackState_11 = RemoteVStack.class.getMethod(
                "getStackState", 
                new Class[] {});
            
            $method_registerEventListener_12 = RemoteVStack.class.getMethod(
                "registerEventListener", 
                new Class[] {RemoteEventListener.class, List.class});
            
            // Primitive parameters are looked up by their primitive classes, long.class and
            // int[].class, not by wrapper classes, because getMethod needs the declared signature
            // exactly.
            $method_requestServiceRecordAttributeValues_13 = RemoteVStack.class.getMethod(
                "requestServiceRecordAttributeValues", 
                new Class[] {long.class, int[].class});
            
            $method_requestServiceSearch_14 = RemoteVStack.class.getMethod(
                "requestServiceSearch", 
                new Class[] {UUID[].class});
            
            $method_setSecurityInput_15 = RemoteVStack.class.getMethod(
                "setSecurityInput", 
                new Class[] {SecurityInput.class});
            
            $method_setSecurityMode_16 = RemoteVStack.class.getMethod(
                "setSecurityMode", 
                new Class[] {int.class});
            
            $method_unregisterEventListener_17 = RemoteVStack.class.getMethod(
                "unregisterEventListener", 
                new Class[] {RemoteEventListener.class});
            
        } catch (NoSuchMethodException e) {
            // The failure becomes an Error so that class initialization fails outright. A stub
            // with unresolved methods is never usable, and later uses of the class fail too.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }
    
    /**
     * The superclass keeps this reference in the inherited ref field, and every method below sends
     * its call through it; the stub has no other per-instance state.
     */
    public LocalVStack_Stub(RemoteRef ref) {
        super(ref);
    }

    public void execute(StackCommand command) throws Exception, RemoteException{
        // This method needs no try block because the interface declares Exception, so anything
        // invoke throws, checked or not, reaches the caller unchanged. The result is discarded
        // because execute returns nothing.
        ref.invoke(this, $method_execute_0, new Object[] {command}, -7152924377603328978L);
    }

    public List getConnectedDeviceNames() throws RemoteException{
        try{
            // null rather than an empty array is passed as the argument list when the operation
            // takes no parameters; the other no-argument calls do the same.
            Object result = 
                ref.invoke(
                    this, 
                    $method_getConnectedDeviceNames_1, 
                    null, 
                    -751696698921264771L);
            
            // The cast relies on the server returning a List; any other type surfaces here as a
            // ClassCastException, which is a RuntimeException and so passes through the first
            // catch unchanged.
            return ((List)result);
        } catch (RuntimeException e) { 
            // The catch order matters: RuntimeException and RemoteException come before Exception,
            // so they are rethrown as they are, and only the remaining checked exceptions, which
            // this method cannot declare, fall through to be wrapped.
            throw e;
        } catch (RemoteException e) { 
            throw e;
        } catch (Exception e) { 
            // For example, if the server implementation throws a checked exception other than
            // RemoteException, the caller receives it as the cause of an UnexpectedException
            // instead of as an exception the signature does not allow.
            throw new UnexpectedException("undeclared checked exception", e); 
        }
    }

    public List getConnections(String address) throws RemoteException{
        try{
            // The address is the only element of the argument array, in the same position as the
            // single String parameter looked up for getConnections.
            Object result = 
                ref.invoke(
                    this, 
                    $method_getConnections_2, 
                    new Object[] {address}, 
                    -6228231843847742816L);
            
            return ((List)result);
        } catch (RuntimeException e) { 
            throw e;
        } catch (RemoteException e) { 
            throw e;
        } catch (Exception e) { 
            throw new UnexpectedException("undeclared checked exception", e); 
        }
    }

    public List getPeerDevices() throws RemoteException {
        try{
            Object result = 
                ref.invoke(
                    this, 
                    $method_getPeerDevices_3, 
                    null, 
                    -6115498352050258166L);
            
            return ((List)result);
        } catch (RuntimeException e) { 
            throw e;
        } catch (RemoteException e) { 
            throw e;
        } catch (Exception e) { 
            throw new UnexpectedException("undeclared checked exception", e); 
        }
    }

    public List getPreKnownDevices() throws RemoteException {
        try{
            Object result = 
                ref.invoke(
                    this, 
                    $method_getPreKnownDevices_4, 
                    null, 
                    -8870114480850312145L);
            
            return ((List)result);
        } catch (RuntimeException e) { 
            throw e;
        } catch (RemoteException e) { 
            throw e;
        } catch (Exception e) { 
            throw new UnexpectedException("undeclared checked exception", e); 
        }
    }

    public RemoteL2CAPConnectionManager getRemoteL2CAPConnectionManager() throws RemoteException {
        try{
            Object result = 
                ref.invoke(
                    this, 
                    $method_getRemoteL2CAPConnectionManager_5, 
                    null, 
                    -5787934946865775837L);
            
            // The result is cast to the manager interface rather than to a concrete class, so the
            // server may hand back any object implementing that interface.
            return ((RemoteL2CAPConnectionManager)result);
        } catch (RuntimeException e) { 
            throw e;
        } catch (RemoteException e) { 
            throw e;
        } catch (Exception e) { 
            throw new UnexpectedException("undeclared checked exception", e); 
        }
    }

    public RemoteLinkManager getRemoteLinkManager() throws RemoteException {
        try{
            Object result = 
                ref.invoke(
                    this, 
                    $method_getRemoteLinkManager_6, 
                    null, 
                    5752136900497296968L);
            
            return ((RemoteLinkManager)result);
        } catch (RuntimeException e) { 
            throw e;
        } catch (RemoteException e) { 
            throw e;
        } catch (Exception e) { 
            throw new UnexpectedException("undeclared checked exception", e); 
        }
    }

    public RemoteRFCommConnectionManager getRemoteRFCommConnectionManager() throws RemoteException {
        try{
            Object result = 
                ref.invoke(
                    this, 
                    $method_getRemoteRFCommConnectionManager_7, 
                    null, 
                    -4409389211299581250L);
            
            return ((RemoteRFCommConnectionManager)result);
        } catch (RuntimeException e) { 
            throw e;
        } catch (RemoteException e) { 
            throw e;
        } catch (Exception e) { 
            throw new UnexpectedException("undeclared checked exception", e); 
        }
    }

    public SecurityInput getSecurityInput() throws RemoteException {
        try{
            Object result = 
                ref.invoke(
                    this, 
                    $method_getSecurityInput_8, 
                    null, 
                    -6343673654545937206L);
            
            return ((SecurityInput)result);
        } catch (RuntimeException e) { 
            throw e;
        } catch (RemoteException e) { 
            throw e;
        } catch (Exception e) { 
            throw new UnexpectedException("undeclared checked exception", e); 
        }
    }

    public int getSecurityMode() throws RemoteException {
        try{
            Object result = 
                ref.invoke(
                    this, 
                    $method_getSecurityMode_9, 
                    null, 
                    4311137329360436805L);
            
            // An int result arrives boxed as Integer, so it is cast and unboxed here. A null
            // result would throw NullPointerException at intValue, and that exception passes
            // through the first catch unchanged.
            return ((Integer)result).intValue();
        } catch (RuntimeException e) { 
            throw e;
        } catch (RemoteException e) { 
            throw e;
        } catch (Exception e) { 
            throw new UnexpectedException("undeclared checked exception", e); 
        }
    }

    public VStackLocalServiceRecord[] getServiceRecords() throws RemoteException {
        try{
            Object result = 
                ref.invoke(
                    this, 
                    $method_getServiceRecords_10, 
                    null, 
                    -4504261143892016047L);
            
            // An array result is an object itself, so a direct cast to the array type is enough
            // and no unboxing is involved.
            return ((VStackLocalServiceRecord[])result);
        } catch (RuntimeException e) { 
            throw e;
        } catch (RemoteException e) { 
            throw e;
        } catch (Exception e) { 
            throw new UnexpectedException("undeclared checked exception", e); 
        }
    }

    public VStackVO getStackState() throws RemoteException{
        try{
            Object result = 
                ref.invoke(
                    this, 
                    $method_getStackState_11, 
                    null, 
                    6723154954721965115L);
            
            return ((VStackVO)result);
        } catch (RuntimeException e) { 
            throw e;
        } catch (RemoteException e) { 
            throw e;
        } catch (Exception e) { 
            throw new UnexpectedException("undeclared checked exception", e); 
        }
    }

    public void registerEventListener(RemoteEventListener eventListener, List eventClasses) throws RemoteException {
        try{
            // The listener and the event class list travel together in one argument array. A null
            // list is sent as null, and nothing is returned, so only exceptions are reported back.
            ref.invoke(
                this, 
                $method_registerEventListener_12, 
                new Object[] {eventListener, eventClasses}, 
                6626977852823778636L);
        } catch (RuntimeException e) { 
            throw e;
        } catch (RemoteException e) { 
            throw e;
        } catch (Exception e) { 
            throw new UnexpectedException("undeclared checked exception", e); 
        }
    }

    public DataElement[] requestServiceRecordAttributeValues(long svcRecHandle, int[] attributeList) throws RemoteException {
        try{
            // The long handle is boxed with new Long because the argument array holds only
            // Objects; the reference layer uses the Method's long parameter type when it marshals
            // the value.
            Object result = 
                ref.invoke(
                    this, 
                    $method_requestServiceRecordAttributeValues_13, 
                    new Object[] {new Long(svcRecHandle), attributeList}, 
                    4901214082534602269L);
            
            return ((DataElement[])result);
        } catch (RuntimeException e) { 
            throw e;
        } catch (RemoteException e) { 
            throw e;
        } catch (Exception e) { 
            throw new UnexpectedException("undeclared checked exception", e); 
        }
    }

    public long[] requestServiceSearch(UUID[] uuidList) throws RemoteException{
        try{
            // The UUID array goes in as one element of the argument array, not spread across it,
            // so the server receives a single UUID[] parameter.
            Object result = 
                ref.invoke(
                    this, 
                    $method_requestServiceSearch_14, 
                    new Object[] {uuidList}, 
                    8887847790338125866L);
            
            return ((long[])result);
        } catch (RuntimeException e) { 
            throw e;
        } catch (RemoteException e) { 
            throw e;
        } catch (Exception e) { 
            throw new UnexpectedException("undeclared checked exception", e); 
        }
    }

    public void setSecurityInput(SecurityInput remoteSecurityInput) throws IOException, RemoteException {
        try{
            ref.invoke(
                this, 
                $method_setSecurityInput_15, 
                new Object[] {remoteSecurityInput}, 
                -5760746544210618355L);
        } catch (RuntimeException e) { 
            throw e;
        } catch (IOException e) { 
            // Catching IOException also covers RemoteException, which is a subclass of it, so both
            // declared exception types are rethrown unchanged here.
            throw e;
        } catch (Exception e) { 
            throw new UnexpectedException("undeclared checked exception", e); 
        }
    }

    public void setSecurityMode(int securityMode) throws IOException, RemoteException {
        try{
            // The int mode is boxed with new Integer for the argument array, the reverse of the
            // unboxing in getSecurityMode.
            ref.invoke(
                this, 
                $method_setSecurityMode_16, 
                new Object[] {new Integer(securityMode)}, 
                -3257282779446468053L);
        } catch (RuntimeException e) { 
            throw e;
        } catch (IOException e) { 
            throw e;
        } catch (Exception e) { 
            throw new UnexpectedException("undeclared checked exception", e); 
        }
    }

    public void unregisterEventListener(RemoteEventListener eventListener) throws RemoteException {
        try{
            // The listener is the only argument, and the void result of invoke is ignored, as it
            // is for registration.
            ref.invoke(
                this, 
                $method_unregisterEventListener_17, 
                new Object[] {eventListener}, 
                3005211559258297587L);
        } catch (RuntimeException e) { 
            throw e;
        } catch (RemoteException e) { 
            throw e;
        } catch (Exception e) { 
            throw new UnexpectedException("undeclared checked exception", e); 
        }
    }
}
