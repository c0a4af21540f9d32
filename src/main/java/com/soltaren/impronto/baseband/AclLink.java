package com.soltaren.impronto.baseband;

import com.soltaren.impronto.ImprontoConnection;
import com.soltaren.impronto.ImprontoLocalDevice;

import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.RemoteDevice;

/**
 * A class representing the ACL Link to a remote BlueTooth device.
 */
public abstract class AclLink {

  /**
   * RemoteDevice's constructor is protected, so this nested subclass is how this package builds
   * one from an address.
   */
  private static class PeerDevice extends RemoteDevice {
    PeerDevice(String bdaddr) {
      super(bdaddr);
    }
  }

  /**
   * Every call builds a new object, so two calls with the same address give distinct instances.
   */
  public static RemoteDevice getRemoteDevice(String bdaddr) {
    return new PeerDevice(bdaddr);
  }

  protected AclLink(String remoteAddress) {
    remoteDevice = getRemoteDevice(remoteAddress);
  }

  /*
   * Get the RemoteDevice.
   */
  public RemoteDevice getRemoteDevice() {
    return remoteDevice;
  }

  /*
   * Get the remote address.
   */
  public String getRemoteAddress() {
    return remoteDevice.getBluetoothAddress();
  }

  /*
   * Test if the link is authenticated.
   */
  public abstract boolean isAuthenticated();

  /*
   * Test if the link is encrypted.
   */
  public abstract boolean isEncrypted();

  /*
   * Authenticate the link.
   */
  public boolean authenticate() {
    // The stack is asked only when the link is not already authenticated.
    return isAuthenticated() || stackAuthenticate();
  }

  /*
   * Authenticate the link with the BT stack.
   */
  protected abstract boolean stackAuthenticate();

  /*
   * Set the encryption of the link on or off.
   */
  public boolean encrypt(ImprontoConnection conn, boolean doEncrypt)
      throws BluetoothConnectionException {
    getRemoteAddress();

    if (doEncrypt) {
      // Stack encryption is requested only if the link is not yet encrypted. The connection is
      // recorded only when that succeeds or is not needed.
      if (!isEncrypted() && !stackEncrypt(true)) return false;

      // The duplicate check keeps each connection listed once, so a single removal in decrypt
      // clears it.
      if (!encryptedConns.contains(conn)) encryptedConns.addElement(conn);
    } else {
      if (isEncrypted()) {
        // security mode 3 forbids switching encryption off
        if (ImprontoLocalDevice.getImprontoLocalDevice().getBTSecurityManager()
            .getSecurityMode() == 3)
          throw new BluetoothConnectionException(
              2,
              "Encryption cannot be turned off in security mode 3");

        // Encryption is switched off in the stack only when the last encrypted connection has
        // left.
        return decrypt(conn);
      }
    }
    return true;
  }

  /*
   * Drop the connection from the encrypted set and turn encryption off once
   * no encrypted connection is left.
   */
  private boolean decrypt(ImprontoConnection conn) {
    // Short-circuits, so the stack is called only when conn was in the set and no other encrypted
    // connection remains. Otherwise the result is false.
    return encryptedConns.removeElement(conn) && encryptedConns.isEmpty()
        && stackEncrypt(false);
  }

  /*
   * Encrypt the link.
   */
  protected abstract boolean stackEncrypt(boolean enable);

  /*
   * Add a new connection to this AclLink.
   */
  public void addConnection(ImprontoConnection conn) {
    conns.addElement(conn);
  }

  /*
   * Remove a connection from this AclLink.
   * 
   * If after removing this connection the AclLink has zero connections, remove
   * it from the LinkManager.
   */
  public void removeConnection(ImprontoConnection conn) {
    // The connection's encryption claim is dropped before the connection itself is removed.
    decrypt(conn);
    conns.removeElement(conn);
    // When the last connection leaves, the link is unregistered from the LinkManager under its
    // remote address.
    if (conns.size() == 0)
      ImprontoLocalDevice.getImprontoLocalDevice().getLinkManager()
          .removeAclLink(getRemoteAddress());
  }

  /*
   * Get the connections of this AclLink.
   */
  public Enumeration connections() {
    return conns.elements();
  }

  /*
   * Get the role of the local device in this AclLink.
   */
  public abstract boolean isMaster();

  /*
   * Close the AclLink. The default implementation does nothing.
   */
  public void close() {
  }

  private RemoteDevice remoteDevice;
  private Vector conns = new Vector();
  private Vector encryptedConns = new Vector();
}
