package com.soltaren.impronto.baseband;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A Base-band Controller that can set up ACL Links to other Bluetooth devices.
 */
public abstract class LinkManager {
  /*
   * Get the ACLLink for the given BlueTooth address from the list.
   */
  public AclLink getAclLink(String bdaddr) {
    // Returns null when no link is registered for the address.
    return (AclLink) links.get(bdaddr);
  }

  /*
   * Create an ACLLink to the given BlueTooth address.
   */
  public abstract AclLink createAclLink(String bdaddr, boolean authenticate)
      throws IOException;

  /*
   * Remove an ACLLink to the given BlueTooth address.
   */
  public void removeAclLink(String addr) {
    links.remove(addr);
  }

  /*
   * Add an ACL Link.
   */
  public void addAclLink(String addr, AclLink link) {
    // Replaces any link already registered under the same address.
    links.put(addr, link);
  }

  /*
   * Close all the ACLLinks.
   */
  public void shutdown() {
    // Every link is closed before the table is cleared, so no closed-over link stays registered.
    for (Enumeration e = links.elements(); e.hasMoreElements();)
      ((AclLink) e.nextElement()).close();
    links.clear();
  }

  private Hashtable links = new Hashtable();
}
