/*
 * Registers L2CAP connections with the RPC server under generated references, each served by a
 * handler that rewrites receive replies to include the filled buffer.
 */
package com.soltaren.impronto.simulator.j2me.marshaller.server;

import com.soltaren.kxmlrpc.ReflectiveInvocationHandler;
import com.soltaren.kxmlrpc.RpcServer;
import com.soltaren.kxmlrpc.XmlRpcResponse;

import java.util.Vector;

import javax.bluetooth.L2CAPConnection;

/**
 * This marshaller converts between a javax.bluetooth.L2CAPConnection and its
 * marshalled reference.
 * 
 */
public class L2CAPConnectionMarshaller extends OIDMarshaller {

  class L2CAPConnectionInvocationHandler extends ReflectiveInvocationHandler {
    public L2CAPConnectionInvocationHandler(L2CAPConnection conn) {
      super(conn);
    }

    public XmlRpcResponse handleInvocation(String f, Vector params)
        throws Throwable {
      XmlRpcResponse retval = super.handleInvocation(f, params);
      // receive writes into its first argument, so the reply carries that argument and the
      // returned length; other methods keep their plain result.
      if (f.equals("receive")) {
        retval = new XmlRpcResponse(new Object[] { params.elementAt(0),
            retval.getResponse() });
      }
      return retval;
    }
  }

  /**
   * Constructs a L2CAPConnectionMarshaller for the given server.
   */
  public L2CAPConnectionMarshaller(RpcServer server) {
    super(l2capConnectionClass, server);
  }
  //Checkstyle: stop
  static Class l2capConnectionClass = classForName("javax.bluetooth.L2CAPConnection");

  @Override
  protected ReflectiveInvocationHandler createReflectiveInvocationHandler(
      Object o) {
    // Because of this cast, only L2CAP connections can be marshalled here; any other type raises
    // ClassCastException.
    return new L2CAPConnectionInvocationHandler((L2CAPConnection) o);
  }
  
  //Checkstyle: stop
  static Class classForName(String className) throws NoClassDefFoundError {
    try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        // Thrown as an Error so that the static initializer of l2capConnectionClass needs no try
        // block.
        throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
