package com.soltaren.impronto.bcc;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;

/**
 * Abstract class for registering services.
 */
public abstract class ServiceManager {

  public ServiceManager() {
    services = new Hashtable();
  }

  /*
   * Register a Service.
   */
  public void registerService(Service service, Connection connection) {
    // The hook runs before the service is stored, so a throwing hook leaves it unregistered.
    onRegistration(service);
    // A second registration under the same connection replaces the first without calling
    // onDeregistration.
    services.put(connection, service);
  }

  protected abstract void onRegistration(Service service);

  /*
   * Deregister a Service.
   */
  public void deregisterService(Connection connection) {
    // The hook receives null when the connection was not registered.
    onDeregistration((Service) services.remove(connection));
  }

  protected abstract void onDeregistration(Service service);

  /*
   * Find the Service for a given Connection.
   */
  public Service find(Connection connection) {
    return (Service) services.get(connection);
  }

  /*
   * Find the Service for a given protocol and channel.
   */
  public Service find(int protocol, int channel) {
    // The table is locked so the scan sees no concurrent change. If several services share a
    // protocol and channel, the first one enumerated wins.
    synchronized (services) {
      for (Enumeration e = services.elements(); e.hasMoreElements();) {
        Service s = (Service) e.nextElement();
        if (s.matchesProfile(protocol, channel))
          return s;
      }
      return null;
    }
  }

  public boolean servicesRegistered() {
    return !services.isEmpty();
  }

  /*
   * Deregister all services.
   */
  public void deregisterAllServices() {
    // Clears the table without calling onDeregistration for each service.
    services.clear();
  }

  /*
   * The registered Services, keyed on Connection.
   */
  private Hashtable services;
}
