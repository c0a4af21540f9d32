package com.soltaren.impronto.simulator.daemon;

import com.soltaren.impronto.simulator.event.RemoteEventListener;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.impronto.simulator.vstack.VStackBootParameters;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

import javax.bluetooth.BluetoothConnectionException;

/**
 * Remote interface of the discovery daemon. Every method declares RemoteException because each
 * call crosses the RMI boundary, so arguments and results travel as remote stubs or serialized
 * copies.
 */
public abstract interface DiscoveryService
    extends Remote
{

  public abstract void registerDevice(RemoteVStack remotevstack)
      throws RemoteException;

  public abstract void unregisterDevice(RemoteVStack remotevstack)
      throws RemoteException;

  public abstract RemoteVStack findDeviceByAddress(java.lang.String s)
      throws RemoteException;

  public abstract RemoteVStack findDeviceByName(java.lang.String s)
      throws RemoteException;

  public abstract Map getDiscoverableDevices()
      throws RemoteException;

  public abstract RemoteVStack[] discoverDevices(RemoteVStack remotevstack,
                                                 int i)
      throws RemoteException;

  /**
   * Besides transport failures, a refused baseband link can come back as
   * BluetoothConnectionException, which the stub passes through unchanged.
   */
  public abstract RemoteVStack connectBaseband(RemoteVStack remotevstack,
                                               java.lang.String s)
      throws RemoteException, BluetoothConnectionException;

  public abstract java.util.Map getAllDevices()
      throws RemoteException;

  public abstract void registerEventListener(RemoteEventListener
                                             remoteeventlistener)
      throws RemoteException;

  public abstract void unregisterEventListener(RemoteEventListener
                                               remoteeventlistener)
      throws RemoteException;

  public abstract VStackBootParameters getVStackBootParameters(String address)
      throws RemoteException;

}
