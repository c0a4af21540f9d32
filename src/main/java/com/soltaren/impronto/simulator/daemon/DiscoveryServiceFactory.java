/*
 * Connects to the discovery service through the RMI registry. Host, port and binding name come
 * from the configuration unless the caller gives them, and they are joined into a
 * "//host:port/name" URL for Naming.lookup. Failures surface as unchecked exceptions, so callers
 * need no throws clauses.
 */
package com.soltaren.impronto.simulator.daemon;

import com.soltaren.impronto.configuration.Configuration;
import com.soltaren.util.rmi.RuntimeRemoteException;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import org.apache.log4j.Logger;

public class DiscoveryServiceFactory
{
  public static DiscoveryService connect()
  {
    Configuration configuration = Configuration.getConfiguration();
    String host = configuration.getProperty("impronto.discovery.rmi.registry.host");
    // A missing or non-numeric port property makes parseInt throw NumberFormatException before any
    // lookup is tried.
    int port = Integer.parseInt(configuration.getProperty("impronto.discovery.rmi.registry.port"));
    String name = configuration.getProperty("impronto.discovery.rmi.name");
    return connect(host, port, name);
  }

  public static DiscoveryService connect(String host,
                                         int port)
  {
    Configuration configuration = Configuration.getConfiguration();
    String name = configuration.getProperty("impronto.discovery.rmi.name");
    return connect(host, port, name);
  }

  public static DiscoveryService connect(String host,
                                         int port,
                                         String name)
  {
    try {
      log.debug("Naming.lookup - " + host + ":" + port + "/" + name);
      // For example, host "localhost", port 1099 and name "discovery" give
      // "//localhost:1099/discovery". The cast throws ClassCastException if the bound object does
      // not implement DiscoveryService.
      return (DiscoveryService)lookup("//" + host + ":" + port + "/" + name);
    }
    catch (NotBoundException ex) {
      // Only the text of the exception is kept; the exception itself is not chained as a cause.
      throw new RuntimeException(ex.toString());
    }
    catch (MalformedURLException ex) {
      throw new RuntimeException(ex.toString());
    }
  }

  private static Remote
      lookup(String url)
      throws NotBoundException,
             MalformedURLException,
             RuntimeRemoteException
  {
    try {
      return lookupAround(url);
    }
    catch (RemoteException ex) {
      throw new RuntimeRemoteException(ex);
    }
  }

  private static Remote
      lookupAround(String url)
      throws NotBoundException,
             RemoteException,
             MalformedURLException
  {
    return Naming.lookup(url);
  }

  private final static Logger log = Logger.getLogger(DiscoveryServiceFactory.class);
}
