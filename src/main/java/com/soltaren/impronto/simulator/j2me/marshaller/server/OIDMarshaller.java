package com.soltaren.impronto.simulator.j2me.marshaller.server;

import com.soltaren.impronto.util.UUIDUtil;
import com.soltaren.kxmlrpc.Marshaller;
import com.soltaren.kxmlrpc.ReflectiveInvocationHandler;
import com.soltaren.kxmlrpc.RpcServer;
import com.soltaren.kxmlrpc.XmlRpcException;

/**
 * A generic Marshaller implementation that returns instances encapsulated in
 * ReflectiveInvocationHandlers registered with the server. The return value is
 * the OID generated when the object is registered at the server.
 */
public class OIDMarshaller implements Marshaller {

  RpcServer server;

  Class clazz;

  int counter;

  /**
   * Constructs an OIDMarshaller for the given server, dealing with a
   * given class.
   */
  public OIDMarshaller(Class clazz, RpcServer server) {
    // Both are required; a null argument fails at construction rather than on the first marshall.
    if (clazz == null || server == null)
      throw new NullPointerException();
    this.clazz = clazz;

    this.server = server;
    counter = 0xdeadbeef;
  }

  /**
   * Synchronized so concurrent callers never receive the same value. The returned hex string is
   * the value before the increment.
   */
  synchronized String getCounter() {
    return Integer.toHexString(counter++);
  }

  public Class getSupportedClass() {
    return clazz;
  }

  protected ReflectiveInvocationHandler createReflectiveInvocationHandler(
      Object o) {
    return new ReflectiveInvocationHandler(o);
  }

  public Object marshall(Object o) throws XmlRpcException {
    // Each call registers a fresh handler under a new UUID, so marshalling the same object twice
    // yields two different references.
    String oid = UUIDUtil.generateUUID().toString();
    // The target name is set to the oid before registration, so the handler carries its own
    // reference.
    ReflectiveInvocationHandler h = createReflectiveInvocationHandler(o);
    // Checkstyle: stop
    h.setTargetName(oid);
    // Checkstyle: stop
    server.registerInvocationHandler(oid, h);
    return (oid);
  }

  public Object unmarshall(Object o) throws XmlRpcException {
    // The reference must already be registered by marshall. A handler without a target instance
    // stands for a class, so its Class is returned instead.
    ReflectiveInvocationHandler handler = (ReflectiveInvocationHandler) server
        .getInvocationHandler((String) o);
    // Checkstyle: stop
    if (handler.getTarget() == null)
      return handler.getTargetClass();
    return handler.getTarget();
    // Checkstyle: stop
  }
}
