/*
 * Keeps the simulator's table of peer devices, restoring it from a serialized Hashtable file at
 * construction and writing it back on close, and exports itself over RMI as a RemoteDeviceManager.
 * The constructor registers preknown addresses, restores or creates the table, records the static
 * instance and exports the object; close persists the table and unexports it, so close is meant to
 * be the last call. Peer additions, removals and link-key changes raise simulator events and
 * delegate the bookkeeping to the base DeviceManager. Device objects handed out come from
 * DeviceFactory by address, and trust flags live on those objects rather than in the table.
 */
package com.soltaren.impronto.simulator.vstack.bcc;

import com.soltaren.impronto.baseband.AclLink;
import com.soltaren.impronto.baseband.LinkKey;
import com.soltaren.impronto.bcc.DeviceManager;
import com.soltaren.impronto.discovery.ImprontoRemoteDevice;
import com.soltaren.impronto.impl.DeviceFactory;
import com.soltaren.impronto.simulator.event.baseband.CreateLinkKeyEvent;
import com.soltaren.impronto.simulator.event.baseband.RemoveLinkKeyEvent;
import com.soltaren.impronto.simulator.event.bcc.PeerDeviceAddEvent;
import com.soltaren.impronto.simulator.event.bcc.PeerDeviceRemoveEvent;
import com.soltaren.impronto.simulator.vstack.LocalVStack;
import com.soltaren.impronto.simulator.vstack.VStackPreKnown;
import com.soltaren.impronto.simulator.vstack.discovery.VStackRemoteDevice;
import com.soltaren.util.rmi.RuntimeRemoteException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteStub;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.RemoteDevice;

/**
 * This implementation of the DeviceManager is suitable for the simulator. It
 * persists peer devices to disk as a serialized object file.
 */
public class VStackDeviceManager extends DeviceManager implements RemoteDeviceManager {

  /** The name of the file for persisting peer devices */
  String devicesFilename;

  /** Flag to indicate if the peer devices were restored from the file on disk */
  boolean restored = false;

  /** Singleton instance */
  private static VStackDeviceManager instance;

  public VStackDeviceManager(String devicesFilename, List preknown) {
    this.devicesFilename = devicesFilename;

    // Each list element must be a VStackPreKnown, or the cast throws ClassCastException; a null
    // list skips preknown setup entirely.
    if (preknown != null) {
      Object[] preknownArray = preknown.toArray();
      for (int i = 0; i < preknownArray.length; i++) {
        VStackPreKnown current = (VStackPreKnown) preknownArray[i];
        createPreknownDevice(current.getBluetoothAddress());
      }
    }

    FileInputStream inputStream = null;
    String filename = getDevicesFilename();
    // A missing file leaves inputStream null, so the manager starts with an empty table instead of
    // failing.
    try {
      inputStream = new FileInputStream(filename);
    }
    catch (FileNotFoundException exception) {
      //Ignore
    }

    if (inputStream != null) {
      try {
        ObjectInputStream objectStream = new ObjectInputStream(inputStream);
        // Any read or cast failure is swallowed and leaves restored false, so the check below
        // replaces peerDevices with a fresh empty table.
        peerDevices = (Hashtable) objectStream.readObject();
        restored = true;
      }
      catch (Exception exception) {
        //Ignore
      }
      finally {
        try { inputStream.close(); } catch (IOException exception) { }
      }
    }

    if (!restored) {
      peerDevices = new Hashtable();
    }

    // The static instance is set before export, so if export throws RuntimeRemoteException,
    // getInstance still returns this half-initialised manager.
    instance = this;
    exportObjectOrThrow(this);
  }

  public VStackRemoteDevice createDevice(String addr, String friendlyName) {
    return (VStackRemoteDevice) DeviceFactory.getRemoteDevice(addr);
  }

  /**
   * The add event is sent before the device object is fetched, so listeners learn of the peer
   * first.
   */
  public VStackRemoteDevice createPeerDevice(String BD_ADDR, String friendlyName) {

    LocalVStack.getLocalVStack().getEventManager().notify(new PeerDeviceAddEvent(new Object[] {BD_ADDR, friendlyName}));

    return createDevice(BD_ADDR, friendlyName);
  }


  public void removePeerDevice(String BD_ADDR) throws IOException {

    // Removal and its event happen only for a known address; an unknown address is a silent no-op.
    ImprontoRemoteDevice device = super.getPeerDevice(BD_ADDR);
    if (device != null) {
      super.removePeerDevice(BD_ADDR);
      LocalVStack.getLocalVStack().getEventManager().notify(new PeerDeviceRemoveEvent(new Object[] {BD_ADDR}));
    }
  }

  public void createPreknownDevice(String bdaddr) {
    // Marks the shared DeviceFactory object for this address as preknown, and records AclLink's
    // RemoteDevice for it in the base class's preknownDevices map.
    VStackRemoteDevice remoteDevice = (VStackRemoteDevice) DeviceFactory.getRemoteDevice(bdaddr);
    remoteDevice.setPreknown(true);
    RemoteDevice rd = AclLink.getRemoteDevice(bdaddr);
    preknownDevices.put(bdaddr, rd);
  }


  // -- API notifications for the simulator --

  public void setLinkKey(String BD_ADDR, LinkKey key) {
    // The event goes out before the base class stores the key; removeLinkKey below follows the
    // same order.
    LocalVStack.getLocalVStack().getEventManager().notify(new CreateLinkKeyEvent(new Object[] {BD_ADDR}));
    super.setLinkKey(BD_ADDR, key);
  }

  public void removeLinkKey(String BD_ADDR) {
    LocalVStack.getLocalVStack().getEventManager().notify(new RemoveLinkKeyEvent(new Object[] {BD_ADDR}));
    super.removeLinkKey(BD_ADDR);
  }

  public String getAuthenticationPIN(String BD_ADDR) {
    // The PIN is whatever the security control entity returns, which falls back to a fixed string
    // when no SecurityInput is attached.
    return LocalVStack.getLocalVStack().getVStackSecurityManager().getSecurityControlEntity().getPINCode(BD_ADDR);
  }

  /** Closes this device manager, persisting the list of devices to disk. */
  public void close() {
    // A table that was restored is always written back, even when now empty, so removed peers are
    // cleared from disk. A fresh manager that never gained a peer writes nothing and creates no
    // file.
    if (!peerDevices.isEmpty() || restored) {
      FileOutputStream outputStream = null;
      String filename = getDevicesFilename();
      try {
        outputStream = new FileOutputStream(filename);
      }
      catch (FileNotFoundException exception) {
        //Ignore
      }

      if (outputStream != null) {
        try {
          ObjectOutputStream objectStream = new ObjectOutputStream(outputStream);
          // The whole Hashtable is serialized in one object. Write errors are ignored, so a failed
          // save is silent.
          objectStream.writeObject(peerDevices);
        }
        catch (Exception exception) {
          //Ignore
        }
        finally {
          try { outputStream.close(); } catch (IOException exception) { }
        }
      }
    }

    //As we are a Remote Object, unexport and release resources
    try {
      // With force false, RMI unexports only when no calls are pending or in progress. The boolean
      // result is not checked.
      UnicastRemoteObject.unexportObject(this, false);
    }
    catch (NoSuchObjectException exception) {
      //Ignore
    }
  }

  private String getDevicesFilename() {
    return devicesFilename;
  }

  public Enumeration getPeerDevices() {
    // The table's keys are copied into a Vector, so the enumeration returned is a snapshot. Each
    // address is mapped through DeviceFactory, not taken from the table's values.
    Vector peers = new Vector();
    Enumeration p = peerDevices.keys();
    while (p.hasMoreElements()) {
      String addr = (String) p.nextElement();
      peers.addElement(DeviceFactory.getRemoteDevice(addr));
    }
    return peers.elements();
  }

  public void setTrusted(RemoteDevice device, boolean trusted) throws BluetoothStateException {
    // Trust is set on the DeviceFactory object for the address, so getTrustedDevices sees it only
    // if that address is also a key in the peer table.
    VStackRemoteDevice vs = (VStackRemoteDevice) DeviceFactory.getRemoteDevice(device.getBluetoothAddress());
    vs.setTrusted(trusted);
  }

  public Enumeration getTrustedDevices() {
    Vector trustedDevices = new Vector();
    Enumeration e = getPeerDevices();
    while (e.hasMoreElements()) {
      // Every peer from getPeerDevices must be a VStackRemoteDevice for this cast to succeed.
      VStackRemoteDevice d = (VStackRemoteDevice) e.nextElement();
      if (d.isTrusted()) {
        trustedDevices.addElement(d);
      }
    }

    return trustedDevices.elements();
  }

  /**
   * Returns null until a manager has been constructed; each new construction replaces the previous
   * instance.
   */
  public static VStackDeviceManager getInstance() {
    return instance;
  }


  private Remote exportObjectRemote(Remote obj) throws RemoteException {
        return UnicastRemoteObject.exportObject(obj, 0);
    }
  /**
   * Wraps the checked RemoteException so the constructor can export without declaring it.
   */
  private Remote exportObjectOrThrow(Remote obj) throws RuntimeRemoteException {
        try {
            return exportObjectRemote(obj);
        } catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
  }
}
