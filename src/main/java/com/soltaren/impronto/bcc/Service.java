/*
 * Holds a service's name, protocol and channel, three security flags, and the addresses authorised
 * for it. Equality uses name, protocol and channel, while matchesProfile compares only protocol
 * and channel; the requires methods derive from the flags which checks a caller must run.
 */
package com.soltaren.impronto.bcc;

import java.io.Serializable;
import java.util.Vector;

/**
 * A class to represent a BlueTooth service.
 */
public class Service implements Serializable {
  public Service(String name, int protocol, int channel, boolean authorisation,
      boolean authentication, boolean encryption) {
    this.name = name;
    this.protocol = protocol;
    this.channel = channel;
    authorise = authorisation;
    this.authenticate = authentication;
    this.encrypt = encryption;
  }

  /**
   * Accepts an object of this class or any subclass, and two null names count as equal.
   */
  public boolean equals(Object object) {
    if (this.getClass().isInstance(object)) {
      Service s = (Service) object;
      return (name == null ? s.getServiceName() == null : name.equals(s.getServiceName()))
          && protocol == s.getServiceProtocol()
          && channel == s.getServiceChannel();
    } else
      return false;
  }

  public String getServiceName() {
    return name;
  }

  public int getServiceProtocol() {
    return protocol;
  }

  public int getServiceChannel() {
    return channel;
  }

  public boolean matchesProfile(int protocol, int channel) {
    return this.protocol == protocol && this.channel == channel;
  }

  public boolean authorised(String bdaddr) {
    return authorised.contains(bdaddr);
  }

  /**
   * Appends without checking for duplicates, so one address can be stored twice.
   */
  public void addAuthorised(String bdaddr) {
    authorised.addElement(bdaddr);
  }

  public boolean requiresAuthorisation() {
    return authorise;
  }

  // authorisation implies authentication
  public boolean requiresAuthentication() {
    return authorise || authenticate;
  }

  public boolean requiresEncryption() {
    return encrypt;
  }

  /**
   * Ignores authorise: a service built with only authorisation set returns false here, yet true
   * from requiresAuthentication.
   */
  public boolean requiresBasebandSecurity() {
    return authenticate || encrypt;
  }

  private String name = null;
  private int protocol = -1;
  private int channel = -1;
  private boolean authorise = false;
  private boolean authenticate = false;
  private boolean encrypt = false;
  private Vector authorised = new Vector();
}
