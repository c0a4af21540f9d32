package com.soltaren.impronto.simulator.j2me.marshaller.server;

import com.soltaren.impronto.simulator.j2me.skel.StreamConnection_Skel;
import com.soltaren.kxmlrpc.ReflectiveInvocationHandler;
import com.soltaren.kxmlrpc.RpcServer;
import com.soltaren.kxmlrpc.XmlRpcException;

import javax.microedition.io.StreamConnection;

/**
 * This marshaller converts between a javax.microedition.io.StreamConnection and its
 * marshalled reference.
 * 
 */
public class StreamConnectionMarshaller extends OIDMarshaller {

  
  /**
   * Constructs a StreamConnectionMarshaller for the given server.
   */
  public StreamConnectionMarshaller(RpcServer server) {
    super(streamConnectionClass, server);
  }
  //Checkstyle: stop
  static Class streamConnectionClass = classForName("javax.microedition.io.StreamConnection");

  /**
   * Returns a StreamConnection given a JavaRPC reference to a connection.
   */
  public Object unmarshall(Object o) throws XmlRpcException {
    // The stored target is the skeleton made in createReflectiveInvocationHandler, so this cast
    // holds for references this marshaller created.
    StreamConnection_Skel skel = (StreamConnection_Skel) super.unmarshall(o);
    return skel.getTarget();
  }
  
  @Override
  protected ReflectiveInvocationHandler createReflectiveInvocationHandler(
      Object o) {
      // The connection is wrapped in a skeleton before registration; unmarshall unwraps it again.
      return new ReflectiveInvocationHandler(new StreamConnection_Skel((StreamConnection)o));  
  }
  
  //Checkstyle: stop
  static Class classForName(String className) throws NoClassDefFoundError {
    try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
