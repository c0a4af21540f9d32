package com.soltaren.impronto.bcc;

import com.soltaren.impronto.ImprontoConnection;
import com.soltaren.impronto.ImprontoLocalDevice;
import com.soltaren.impronto.baseband.AclLink;
import com.soltaren.impronto.baseband.LinkManager;

import java.io.IOException;

import javax.bluetooth.BluetoothConnectionException;
import javax.microedition.io.Connection;

/**
 * A BTSecurityManager is the core of the security model. It should manage all
 * security aspects of the BlueTooth stack.
 */
public abstract class BTSecurityManager {

  /*
   * Create the BTSecurityManager and get references to the ServiceManager and
   * LinkManager.
   */
  protected BTSecurityManager() {
    // The managers are captured once, so the local device must already provide them when this is
    // constructed.
    ImprontoLocalDevice local = ImprontoLocalDevice.getImprontoLocalDevice();
    serviceManager = local.getServiceManager();
    linkManager = local.getLinkManager();
  }

  /*
   * Set the security mode.
   */
  public abstract void setSecurityMode(int mode) throws IOException;

  /*
   * Get the security mode.
   */
  public abstract int getSecurityMode();

  /*
   * Register a Service.
   */
  public void registerService(Service service, Connection connection)
      throws IOException {
    // Mode 1 refuses services that need authentication or encryption. Authorisation counts too,
    // because it implies authentication.
    if (getSecurityMode() == 1
        && (service.requiresAuthentication() || service
            .requiresEncryption()))
      throw new BluetoothConnectionException(
          2, "Service "
              + service.getServiceName()
              + " requires security, and the device is in Security Mode 1 (no security)");
    serviceManager.registerService(service, connection);
  }

  /*
   * Deregister a Service.
   */
  public void deregisterService(Connection connection) throws IOException {
    serviceManager.deregisterService(connection);
  }

  /*
   * Check if a given channel can be accessed.
   */
  public void access(ImprontoConnection conn, Service service)
      throws IOException {
    AclLink link = conn.getAclLink();

    // A service that needs only authorisation passes this check. It still fails in mode 1, because
    // it requires authentication and authenticate throws.
    if (getSecurityMode() == 1 && service.requiresBasebandSecurity())
      throw new BluetoothConnectionException(
          2,
          "Security is required and the device is in Security Mode 1 (no security)");
    String bdaddr = link.getRemoteAddress();

    // Checks run in the order authentication, authorisation, encryption. The first failure throws
    // and skips the later steps.
    if (service.requiresAuthentication() && !authenticate(link))
      throw new BluetoothConnectionException(
          2, "Authentication of " + bdaddr + " failed");

    // Authorisation is looked up through the connection's notifier, not the connection itself.
    if (service.requiresAuthorisation()
        && !authorise(conn.getNotifier(), bdaddr))
      throw new BluetoothConnectionException(
          2, "Authorisation of " + bdaddr + " failed");

    if (service.requiresEncryption() && !encrypt(conn, true))
      throw new BluetoothConnectionException(
          2, "Encryption of the link to " + bdaddr + " failed");
  }

  /*
   * Authenticate a link. This will only succeed if the BlueTooth device can be
   * authenticated.
   */
  public boolean authenticate(AclLink link) throws IOException {
    // In mode 1 this throws instead of returning false.
    if (getSecurityMode() == 1)
      throw new BluetoothConnectionException(
          2,
          "The device is in Security Mode 1, and will not initiate any security procedures");
    return link.authenticate();
  }

  public boolean authenticate(String bdaddr) throws IOException {
    // Only an existing link is authenticated. No link is created here.
    AclLink link = linkManager.getAclLink(bdaddr);
    if (link == null)
      throw new IOException("No ACL Link to " + bdaddr);
    return authenticate(link);
  }

  /*
   * Set the encryption of the link.
   */
  public boolean encrypt(ImprontoConnection conn, boolean encryptionOn)
      throws IOException {
    AclLink link = conn.getAclLink();

    if (link == null)
      throw new IOException("There is no Acl Link to the given device");

    // Only switching encryption on is refused in mode 1. Switching it off is still passed to the
    // link.
    if (encryptionOn && (getSecurityMode() == 1))
      throw new BluetoothConnectionException(
          2,
          "The device is in Security Mode 1, and will not initiate any security procedures");

    return link.encrypt(conn, encryptionOn);
  }

  /*
   * Platform specific authorisation of a device for a service.
   */
  protected abstract boolean authorise(String bdaddr, Service service)
      throws IOException;

  /*
   * Authorise a connection over a particular service, taking a Connection and
   * remote device address.
   */
  public boolean authorise(Connection notifier, String bdaddr)
      throws IOException {
    // An unknown notifier throws, unlike a refused authorisation, which returns false.
    Service service = serviceManager.find(notifier);

    if (service == null) // not found
      throw new BluetoothConnectionException(1);

    // check if already authorised.
    if (service.authorised(bdaddr))
      return true;

    // not previously authorised.
    if (authorise(bdaddr, service)) {
      // add to set of authorised devices for the service.
      service.addAuthorised(bdaddr);
      // The address was cached on the service, so later requests from it skip the platform check.
      return true;
    }
    return false;
  }

  /*
   * Is the given device authorised on this profile?
   */
  public boolean isAuthorised(Connection connection, String remoteAddress) {
    // A trusted device counts as authorised even when no service is registered for the connection.
    Service service = serviceManager.find(connection);
    if (service != null)
      if (service.authorised(remoteAddress))
        return true;
    return isTrustedDevice(remoteAddress);
  }

  public abstract boolean isTrustedDevice(String addr);

  /*
   * Is the ACL Link authenticated between the local and remote devices?
   */
  public boolean isAuthenticated(AclLink link) {
    // A missing link reads as not authenticated rather than as an error.
    return link == null ? false : link.isAuthenticated();
  }

  public boolean isAuthenticated(String remoteAddress) {
    return isAuthenticated(linkManager.getAclLink(remoteAddress));
  }

  /*
   * Get the encryption state of the ACL Link.
   */
  public boolean isEncrypted(AclLink link) {
    return link == null ? false : link.isEncrypted();
  }

  public boolean isEncrypted(String remoteAddress) {
    return isEncrypted(linkManager.getAclLink(remoteAddress));
  }

  protected ServiceManager serviceManager;
  protected LinkManager linkManager;
}
