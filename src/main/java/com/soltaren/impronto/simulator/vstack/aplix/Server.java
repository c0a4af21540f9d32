package com.soltaren.impronto.simulator.vstack.aplix;

import com.soltaren.kxmlrpc.ReflectiveInvocationHandler;
import com.soltaren.kxmlrpc.RpcServer;

public class Server {

  public static void initialise(RpcServer server) {
    server.registerInvocationHandler("aplix/ServiceDatabase",
      new ReflectiveInvocationHandler((serviceDatabaseClass == null)
        ? (serviceDatabaseClass = classForName("com.soltaren.impronto.simulator.vstack.aplix.ServiceDatabase"))
        : serviceDatabaseClass
    ));
    server.registerInvocationHandler("aplix/LinkManager",
      new ReflectiveInvocationHandler((linkManagerClass == null)
        ? (linkManagerClass = classForName("com.soltaren.impronto.simulator.vstack.aplix.LinkManager"))
        : linkManagerClass
    ));
    server.registerInvocationHandler("aplix/DeviceManager",
      new ReflectiveInvocationHandler((deviceManagerClass == null)
        ? (deviceManagerClass = classForName("com.soltaren.impronto.simulator.vstack.aplix.DeviceManager"))
        : deviceManagerClass
    ));
    server.registerInvocationHandler("aplix/ServiceDiscovery",
      new ReflectiveInvocationHandler((serviceDiscoveryClass == null)
        ? (serviceDiscoveryClass = classForName("com.soltaren.impronto.simulator.vstack.aplix.ServiceDiscovery"))
        : serviceDiscoveryClass
    ));
    server.registerInvocationHandler("aplix/ConnectionManager",
      new ReflectiveInvocationHandler((connectionManagerClass == null)
        ? (connectionManagerClass = classForName("com.soltaren.impronto.simulator.vstack.aplix.ConnectionManager"))
        : connectionManagerClass
    ));
  }

  static Class serviceDatabaseClass;
  static Class linkManagerClass;
  static Class deviceManagerClass;
  static Class serviceDiscoveryClass;
  static Class connectionManagerClass;
  
  static Class classForName(String className)
    throws NoClassDefFoundError {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
