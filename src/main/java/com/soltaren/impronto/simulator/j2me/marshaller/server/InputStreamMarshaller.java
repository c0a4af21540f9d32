/*
 * Registers input streams with the RPC server under generated references. Every stream gets a
 * handler that adds the read buffer to the replies of read calls made with arguments.
 */
package com.soltaren.impronto.simulator.j2me.marshaller.server;

import com.soltaren.kxmlrpc.ReflectiveInvocationHandler;
import com.soltaren.kxmlrpc.RpcServer;
import com.soltaren.kxmlrpc.XmlRpcResponse;

import java.io.InputStream;
import java.util.Vector;

/**
 * This marshaller converts between a java.io.InputStream and its marshalled reference.
 * 
 */
public class InputStreamMarshaller extends OIDMarshaller {

  class InputStreamInvocationHandler extends ReflectiveInvocationHandler {
    public InputStreamInvocationHandler(InputStream conn) {
      super(conn);
    }

    public XmlRpcResponse handleInvocation(String f, Vector params)
        throws Throwable {
      XmlRpcResponse retval = super.handleInvocation(f, params);
      // A read with a buffer fills that buffer in place, so the reply pairs the buffer with the
      // count. The no-argument read returns a single value and is left unchanged.
      if (f.equals("read") && params.size() > 0) {
        retval = new XmlRpcResponse(new Object[] { params.elementAt(0),
            retval.getResponse() });
      }
      return retval;
    }
  }

  /**
   * Constructs a InputStreamMarshaller for the given server.
   */
  public InputStreamMarshaller(RpcServer server) {
    super(inputStreamClass, server);
  }
  // Checkstyle: stop
  static Class inputStreamClass = classForName("java.io.InputStream");

  @Override
  protected ReflectiveInvocationHandler createReflectiveInvocationHandler(
      Object o) {
    return new InputStreamInvocationHandler((InputStream) o);
  }
 
  //Checkstyle: stop
  static Class classForName(String className) throws NoClassDefFoundError {
    try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        // An Error lets the static field initializer call this method without a try block.
        throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
