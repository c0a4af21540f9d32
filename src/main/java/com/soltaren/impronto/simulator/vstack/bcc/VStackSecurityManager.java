package com.soltaren.impronto.simulator.vstack.bcc;

import com.soltaren.impronto.bcc.BTSecurityManager;
import com.soltaren.impronto.bcc.Service;
import com.soltaren.impronto.impl.DeviceFactory;
import com.soltaren.impronto.simulator.daemon.DiscoveryServiceImpl;
import com.soltaren.impronto.simulator.event.bcc.AuthoriseAccessEvent;
import com.soltaren.impronto.simulator.event.bcc.DenyAccessEvent;
import com.soltaren.impronto.simulator.event.bcc.SecurityModeChangeEvent;
import com.soltaren.impronto.simulator.vstack.LocalVStack;
import com.soltaren.impronto.simulator.vstack.discovery.VStackRemoteDevice;

import java.io.IOException;
import java.util.List;

/**
 * Security manager for the simulator, holding security mode, pairing and
 * discoverability settings.
 *
 */
public class VStackSecurityManager extends BTSecurityManager {

  /** The bluetooth friendly name information */
  private String friendlyName;

  /** The local address of the bluetooth device */
  private String localAddress;

  /** The current security mode. */
  private int securityMode;

  /** The pairing allowed mode. */
  private boolean pairingAllowed;

  /** Whether the local device is discoverable. */
  private boolean isDiscoverable;

  /** The current user interface that can support security decisions */
  private VStackSecurityControlEntity user;


  /**
   * Pairing starts allowed and discoverability starts false. One control entity is created here
   * and kept for the manager's lifetime.
   */
  public VStackSecurityManager(String friendlyName, String localAddress, int securityMode, String configDir, List preknown) {
    this.friendlyName = friendlyName;
    this.localAddress = localAddress;
    this.securityMode = securityMode;
    this.pairingAllowed = true;
    this.user = new VStackSecurityControlEntity();
  }


  public void setSecurityMode(int securityMode) throws IOException {
    // reject if have some services that require security outstanding

    if (this.securityMode == securityMode) {
      return;
    }
    // Only a switch to NEVER_ENFORCE_SECURITY is refused while services are registered; any other
    // change is always allowed.
    if (securityMode == DiscoveryServiceImpl.NEVER_ENFORCE_SECURITY) {
      if (VStackServiceManager.getInstance().servicesRegistered()) {
        throw new IOException("There are outstanding services requiring security - please close them first");
      }
    }

    // everything is ok - go ahead with the change...
    LocalVStack.getLocalVStack().
      getEventManager().notify(new SecurityModeChangeEvent(
          new Object[] {(new Integer(this.securityMode)), (new Integer(securityMode))}));
    // The event carries the old mode, then the new one, so it must be sent before the field
    // changes.
    this.securityMode = securityMode;
  }

  /**
   * Returns the security control entity
   */
  public VStackSecurityControlEntity getSecurityControlEntity() {
    return user;
  }

  /**
   * Returns the default security mode
   */
  public int getSecurityMode() {
    return securityMode;
  }

  public void setDiscoverability(boolean isDiscoverable) {
    this.isDiscoverable = isDiscoverable;
  }

  public boolean getDiscoverability() {
    return this.isDiscoverable;
  }

  public boolean isPairingAllowed() {
    return pairingAllowed;
  }

  public void setPairingAllowed(boolean pairingAllowed) {
    this.pairingAllowed = pairingAllowed;
  }

  public boolean isTrustedDevice(String bdaddr) {
    // Looks the device up through DeviceFactory rather than the peer list, so any address gets an
    // answer.
    VStackRemoteDevice dev = (VStackRemoteDevice) DeviceFactory.getRemoteDevice(bdaddr);
    return dev.isTrusted();
  }

  public boolean checkAuthorisation(String BD_ADDR, Service srv) {
    return authorise(BD_ADDR, srv);
  }

  protected boolean authorise(String BD_ADDR, Service service) {
    boolean response;

    // first check if the device is on the peer device list
    LocalVStack local = LocalVStack.getLocalVStack();
    VStackRemoteDevice device = null;
    // An IOException is treated like an absent peer: device stays null and access is denied.
    try {
      device = (VStackRemoteDevice) local.getVStackDeviceManager().getPeerDevice(BD_ADDR);
    }
    catch (IOException ex) {
      // nothing
    }

    // Non-peers are denied without asking the user.
    if (device == null) {
      LocalVStack.getEventManager().notify(new DenyAccessEvent(
          new Object[] {BD_ADDR, service.getServiceName()}));
      return false;
    }

    // check with the user
    response = user.isAuthorised(BD_ADDR, service.getServiceName());
    if (!response) {
        LocalVStack.getEventManager().notify(new DenyAccessEvent(
            new Object[] {BD_ADDR, service.getServiceName()}));
        return false;
    }
    LocalVStack.getEventManager().notify(new AuthoriseAccessEvent(
        new Object[] {BD_ADDR, service.getServiceName()}));
    return true;
  }
}
