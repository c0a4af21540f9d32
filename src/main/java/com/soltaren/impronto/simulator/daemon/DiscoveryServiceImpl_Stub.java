/*
 * Client-side RMI stub for DiscoveryService. Each method packs its arguments into an Object array
 * and passes them to RemoteRef.invoke, together with a Method object cached at class load and a
 * fixed long, then casts the returned Object to the declared type. Runtime and remote exceptions
 * pass through unchanged, as does BluetoothConnectionException for connectBaseband; any other
 * checked exception is wrapped in UnexpectedException because the interface does not declare it.
 * The static initializer must succeed before any call, because every forwarding method reads the
 * Method fields it fills.
 */
package com.soltaren.impronto.simulator.daemon;

import com.soltaren.impronto.simulator.event.RemoteEventListener;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.impronto.simulator.vstack.VStackBootParameters;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Map;

import javax.bluetooth.BluetoothConnectionException;

// Referenced classes of package com.soltaren.impronto.simulator.daemon:
//            DiscoveryService

public final class DiscoveryServiceImpl_Stub extends RemoteStub
    implements DiscoveryService, Remote
{

  /**
   * The reference carries the link to the remote object; RemoteStub keeps it in the ref field that
   * every method invokes through.
   */
  public DiscoveryServiceImpl_Stub(RemoteRef ref)
  {
    super(ref);
  }

  public com.soltaren.impronto.simulator.vstack.RemoteVStack
      connectBaseband(com.soltaren.impronto.simulator.vstack.RemoteVStack
                      from,
                      String toAddress)
      throws RemoteException,
             BluetoothConnectionException
  {
    Object result;
    try {
      // The long is the operation number RemoteRef.invoke takes alongside the Method; it belongs
      // to this exact method signature and stays paired with $method_connectBaseband_0.
      result = ref.invoke(this, $method_connectBaseband_0, new Object[]
                       {
                       from, toAddress}, -7489597132999500827L);
    }
    catch (RuntimeException e) {
      // Unchecked exceptions, including those RMI raises on the local side, are rethrown as they
      // are.
      throw e;
    }
    catch (RemoteException e) {
      // Every interface method declares RemoteException, so it propagates unchanged.
      throw e;
    }
    catch (BluetoothConnectionException e) {
      // Rethrown as itself because the interface declares it; only checked exceptions outside the
      // declared list reach the wrapper below.
      throw e;
    }
    catch (Exception e) {
      // The original exception is kept as the cause of the UnexpectedException.
      throw new UnexpectedException("undeclared checked exception", e);
    }
    // A null reply passes through the cast and is returned as null.
    return (com.soltaren.impronto.simulator.vstack.RemoteVStack) result;
  }

  public com.soltaren.impronto.simulator.vstack.RemoteVStack[]
      discoverDevices(com.soltaren.impronto.simulator.vstack.RemoteVStack
                          inquirer,
                      int accessCode)
      throws RemoteException
  {
    Object result;
    try {
      // The int is boxed into an Integer because invoke takes an Object array; the static lookup
      // uses Integer.TYPE so that the Method matches the primitive parameter.
      result = ref.invoke(this, $method_discoverDevices_1, new Object[]
                       {
                       inquirer, new Integer(accessCode)}, -4612126177537147907L);
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (RemoteException e) {
      throw e;
    }
    catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
    // The cast applies to the whole array, so the reply must be a RemoteVStack[]; a plain Object[]
    // would throw ClassCastException here.
    return (com.soltaren.impronto.simulator.vstack.RemoteVStack[]) result;
  }

  public com.soltaren.impronto.simulator.vstack.RemoteVStack
      findDeviceByAddress(String address)
      throws RemoteException
  {
    Object result;
    try {
      // A single String argument is sent as it is; any case or format handling happens on the
      // remote side.
      result = ref.invoke(this, $method_findDeviceByAddress_2, new Object[]
                       {
                       address}, 7899434935002809401L);
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (RemoteException e) {
      throw e;
    }
    catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
    return (com.soltaren.impronto.simulator.vstack.RemoteVStack) result;
  }

  public com.soltaren.impronto.simulator.vstack.RemoteVStack
      findDeviceByName(String friendlyName)
      throws RemoteException
  {
    Object result;
    try {
      result = ref.invoke(this, $method_findDeviceByName_3, new Object[]
                       {
                       friendlyName}, -2754238675037758653L);
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (RemoteException e) {
      throw e;
    }
    catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
    return (com.soltaren.impronto.simulator.vstack.RemoteVStack) result;
  }

  public Map getAllDevices()
      throws RemoteException
  {
    Object result;
    try {
      // The method takes no arguments, so null is passed instead of an empty array.
      result = ref.invoke(this, $method_getAllDevices_4, null, -9003285987680436501L);
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (RemoteException e) {
      throw e;
    }
    catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
    // The Map is whatever the remote side returned; its key and value types are not checked here.
    return (Map) result;
  }

  public Map getDiscoverableDevices()
      throws RemoteException
  {
    Object result;
    try {
      // Same shape as getAllDevices: no arguments, and the Map result is unchecked.
      result = ref.invoke(this, $method_getDiscoverableDevices_5, null, 2138560894897949569L);
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (RemoteException e) {
      throw e;
    }
    catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
    return (Map) result;
  }

  /**
   * The parameter name differs from the interface's, but only the parameter types matter for the
   * Method lookup and dispatch.
   */
  public VStackBootParameters getVStackBootParameters(String macAddress)
      throws RemoteException
  {
    Object result;
    try {
      result = ref.invoke(this, $method_getVStackBootParameters_6, new Object[]
                       {
                       macAddress}, -2736033070468882013L);
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (RemoteException e) {
      throw e;
    }
    catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
    return (VStackBootParameters) result;
  }

  public void registerDevice(com.soltaren.impronto.simulator.vstack.
                             RemoteVStack device)
      throws RemoteException
  {
    try {
      // Void methods still go through invoke; the result is discarded and only the exceptions
      // matter.
      ref.invoke(this, $method_registerDevice_7, new Object[]
                 {
                 device}, 6050322106971107577L);
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (RemoteException e) {
      throw e;
    }
    catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void registerEventListener(com.soltaren.impronto.simulator.event.
                                    RemoteEventListener listener)
      throws RemoteException
  {
    try {
      // The listener travels as an argument; if it is an exported remote object, RMI passes a
      // remote reference, so the service can call back into it.
      ref.invoke(this, $method_registerEventListener_8, new Object[]
                 {
                 listener}, 728493361206818636L);
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (RemoteException e) {
      throw e;
    }
    catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void unregisterDevice(com.soltaren.impronto.simulator.vstack.
                               RemoteVStack device)
      throws RemoteException
  {
    try {
      ref.invoke(this, $method_unregisterDevice_9, new Object[]
                 {
                 device}, 3793060136959767046L);
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (RemoteException e) {
      throw e;
    }
    catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void unregisterEventListener(com.soltaren.impronto.simulator.event.
                                      RemoteEventListener listener)
      throws RemoteException
  {
    try {
      ref.invoke(this, $method_unregisterEventListener_10, new Object[]
                 {
                 listener}, 3005211559258297587L);
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (RemoteException e) {
      throw e;
    }
    catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Fixes the serialization identity of this stub class.
   */
  private static final long serialVersionUID = 2L;
  /**
   * One cached reflective Method per interface method, resolved by name and parameter types in the
   * static initializer below.
   */
  private static Method $method_connectBaseband_0;
  private static Method $method_discoverDevices_1;
  private static Method $method_findDeviceByAddress_2;
  private static Method $method_findDeviceByName_3;
  private static Method $method_getAllDevices_4;
  private static Method $method_getDiscoverableDevices_5;
  private static Method $method_getVStackBootParameters_6;
  private static Method $method_registerDevice_7;
  private static Method $method_registerEventListener_8;
  private static Method $method_unregisterDevice_9;
  private static Method $method_unregisterEventListener_10;

  /**
   * Resolves every Method once when the class loads; renaming an interface method or changing its
   * parameter types must be mirrored here.
   */
  static
  {
    try {
      $method_connectBaseband_0 = DiscoveryService.class.
          getMethod("connectBaseband",
                    new Class[]
                    {
                    RemoteVStack.class,
                    String.class});
      $method_discoverDevices_1 = DiscoveryService.class.
          getMethod("discoverDevices",
                    new Class[]
                    {
                    RemoteVStack.class,
                    Integer.TYPE});
      $method_findDeviceByAddress_2 = DiscoveryService.class.
          getMethod("findDeviceByAddress",
                    new Class[]
                    {
                    String.class});
      $method_findDeviceByName_3 = DiscoveryService.class.
          getMethod("findDeviceByName",
                    new Class[]
                    {
                    String.class});
      // Methods without parameters are looked up with an empty Class array.
      $method_getAllDevices_4 = DiscoveryService.class.
          getMethod("getAllDevices", new Class[0]);
      $method_getDiscoverableDevices_5 = DiscoveryService.class.
          getMethod("getDiscoverableDevices", new Class[0]);

      $method_getVStackBootParameters_6 = DiscoveryService.class.
          getMethod("getVStackBootParameters",
                    new Class[]
                    {
                    String.class});
      $method_registerDevice_7 = DiscoveryService.class.
          getMethod("registerDevice",
                    new Class[]
                    {
                    RemoteVStack.class});
      $method_registerEventListener_8 = DiscoveryService.class.
          getMethod("registerEventListener",
                    new Class[]
                    {
                    RemoteEventListener.class});
      $method_unregisterDevice_9 = DiscoveryService.class.
          getMethod("unregisterDevice",
                    new Class[]
                    {
                    RemoteVStack.class});
      $method_unregisterEventListener_10 = DiscoveryService.class.
          getMethod("unregisterEventListener",
                    new Class[]
                    {
                    RemoteEventListener.class});
    }
    catch (NoSuchMethodException e) {
      // A missing method makes class initialization fail, so the stub cannot be loaded at all,
      // rather than failing on one call.
      throw new NoSuchMethodError("stub class initialization failed");
    }
  }
}
