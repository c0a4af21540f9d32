/*
 * Declares the RMI-callable operations on the simulator's peer device table: looking up and
 * removing a peer by Bluetooth address, and listing all peers or only trusted ones.
 */
package com.soltaren.impronto.simulator.vstack.bcc;

import com.soltaren.impronto.discovery.ImprontoRemoteDevice;

import java.io.IOException;
import java.rmi.Remote;
import java.util.Enumeration;

public interface RemoteDeviceManager extends Remote {

  public ImprontoRemoteDevice getPeerDevice(String BD_ADDR) throws IOException;

  public void removePeerDevice(String BD_ADDR) throws IOException;

  public Enumeration getPeerDevices() throws IOException;

  public Enumeration getTrustedDevices() throws IOException;
}
