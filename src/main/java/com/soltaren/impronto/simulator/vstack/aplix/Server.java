/*
 * Registers the five aplix classes with an RPC server, each wrapped in a
 * ReflectiveInvocationHandler and keyed by "aplix/" plus its class name, so remote calls addressed
 * to that name are handled against that class.
 */
package com.soltaren.impronto.simulator.vstack.aplix;

import com.soltaren.kxmlrpc.ReflectiveInvocationHandler;
import com.soltaren.kxmlrpc.RpcServer;

public class Server {

  public static void initialise(RpcServer server) {
    server.registerInvocationHandler("aplix/ServiceDatabase",
      new ReflectiveInvocationHandler(ServiceDatabase.class));
    server.registerInvocationHandler("aplix/LinkManager",
      new ReflectiveInvocationHandler(LinkManager.class));
    server.registerInvocationHandler("aplix/DeviceManager",
      new ReflectiveInvocationHandler(DeviceManager.class));
    server.registerInvocationHandler("aplix/ServiceDiscovery",
      new ReflectiveInvocationHandler(ServiceDiscovery.class));
    server.registerInvocationHandler("aplix/ConnectionManager",
      new ReflectiveInvocationHandler(ConnectionManager.class));
  }

}
