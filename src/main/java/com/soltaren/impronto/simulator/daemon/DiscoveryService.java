/*
 * Remote interface through which device stacks are registered and unregistered, looked up by
 * address or friendly name, listed, discovered by an inquiring stack with an access code and
 * connected to one another. It also lets event listeners subscribe and returns boot parameters per
 * address. Because it extends Remote, every method declares RemoteException, and any call may fail
 * in transit.
 */
package com.soltaren.impronto.simulator.daemon;

import com.soltaren.impronto.simulator.event.RemoteEventListener;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.impronto.simulator.vstack.VStackBootParameters;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

import javax.bluetooth.BluetoothConnectionException;

public abstract interface DiscoveryService
    extends Remote
{

  public abstract void registerDevice(RemoteVStack device)
      throws RemoteException;

  public abstract void unregisterDevice(RemoteVStack device)
      throws RemoteException;

  public abstract RemoteVStack findDeviceByAddress(String address)
      throws RemoteException;

  public abstract RemoteVStack findDeviceByName(String friendlyName)
      throws RemoteException;

  public abstract Map getDiscoverableDevices()
      throws RemoteException;

  public abstract RemoteVStack[] discoverDevices(RemoteVStack inquirer,
                                                 int accessCode)
      throws RemoteException;

  /**
   * Besides remote failures, a connection attempt can fail with BluetoothConnectionException,
   * which callers must handle separately.
   */
  public abstract RemoteVStack connectBaseband(RemoteVStack from,
                                               String toAddress)
      throws RemoteException, BluetoothConnectionException;

  public abstract java.util.Map getAllDevices()
      throws RemoteException;

  public abstract void registerEventListener(RemoteEventListener
                                             listener)
      throws RemoteException;

  public abstract void unregisterEventListener(RemoteEventListener
                                               listener)
      throws RemoteException;

  public abstract VStackBootParameters getVStackBootParameters(String address)
      throws RemoteException;

}
