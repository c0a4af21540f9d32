package com.soltaren.impronto.bcc;

import com.soltaren.impronto.baseband.LinkKey;
import com.soltaren.impronto.discovery.ImprontoRemoteDevice;
import com.soltaren.impronto.impl.DeviceFactory;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.bluetooth.RemoteDevice;

/**
 * Abstract class for managing remote devices.
 */
public abstract class DeviceManager {
  protected DeviceManager() {
    preknownDevices = new Hashtable();
    peerDevices = new Hashtable();
  }

  /*
   * Remove a preknown device.
   */
  public void removePreknownDevice(String bdaddr) {
    preknownDevices.remove(bdaddr);
  }

  /*
   * Get all preknown devices. If there are no preknown devices, this will
   * return null.
   */
  public RemoteDevice[] getPreknownDevices() {
    // Returns null, not an empty array, when there are no preknown devices.
    int n = preknownDevices.size();
    RemoteDevice[] a;
    if (n > 0) {
      Enumeration e = preknownDevices.elements();
      a = new RemoteDevice[n];
      // The size was read before enumerating, so the table must not change while the array is
      // filled.
      for (int i = 0; i < n; i++)
        a[i] = (RemoteDevice) e.nextElement();
      return a;
    } else
      return null;
  }

  /*
   * Remove a peer device.
   */
  public void removePeerDevice(String bdaddr) throws IOException {
    // DeviceFactory is called only when this manager held a record for the address.
    Peer p = (Peer) peerDevices.remove(bdaddr);
    if (p != null)
      DeviceFactory.removeDevice(bdaddr);
  }

  /*
   * Get a RemoteDevice for the given address, or null if there is not one.
   */
  public ImprontoRemoteDevice getPeerDevice(String bdaddr)
      throws IOException {
    // Only addresses that were given a link key have a Peer record, so only those are returned.
    Peer p = (Peer) peerDevices.get(bdaddr);
    if (p == null)
      return null;
    else
      return DeviceFactory.getRemoteDevice(bdaddr);
  }

  /*
   * Set the link-key for a remote device.
   */
  public void setLinkKey(String bdaddr, LinkKey key) {
    // The first key for an address creates its Peer. Later keys overwrite the key in place.
    Peer p = (Peer) peerDevices.get(bdaddr);
    if (p == null)
      peerDevices.put(bdaddr, new Peer(key, bdaddr));
    else
      p.key = key;
  }

  /*
   * Get the link-key for the given remote address.
   */
  public LinkKey getLinkKey(String bdaddr) {
    Peer p = (Peer) peerDevices.get(bdaddr);
    return p != null ? p.key : null;
  }

  /*
   * Remove the link-key for a remote device.
   */
  public void removeLinkKey(String bdaddr) {
    // Clears the key but keeps the Peer, so getPeerDevice still finds the address while getLinkKey
    // returns null.
    Peer p = (Peer) peerDevices.get(bdaddr);
    if (p != null)
      p.key = null;
  }

  /*
   * Store of a peer device.
   */
  private static class Peer implements java.io.Serializable {
    Peer(LinkKey key, String bdaddr) {
      this.key = key;
      this.bdaddr = bdaddr;
    }

    LinkKey key;
    String bdaddr;
  }

  protected Hashtable preknownDevices, peerDevices;
}
