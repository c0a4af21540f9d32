/*
 * Turns connections into server-registered references and back. Marshall wraps L2CAP and stream
 * connections in skeleton objects before the inherited registration under a fresh OID. Unmarshall
 * looks the reference up and unwraps such a skeleton to the real connection. The invocation
 * handler chosen for an L2CAP target rewrites receive replies so that the caller also gets the
 * filled buffer.
 */
package com.soltaren.impronto.simulator.j2me.marshaller.server;

import com.soltaren.impronto.simulator.j2me.skel.L2CAPConnection_Skel;
import com.soltaren.impronto.simulator.j2me.skel.StreamConnection_Skel;
import com.soltaren.kxmlrpc.ReflectiveInvocationHandler;
import com.soltaren.kxmlrpc.RpcServer;
import com.soltaren.kxmlrpc.XmlRpcException;
import com.soltaren.kxmlrpc.XmlRpcResponse;

import java.util.Vector;

import javax.bluetooth.L2CAPConnection;
import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;

/**
 * This marshaller converts between a javax.microedition.io.Connection and its marshalled reference.
 * 
 */
public class ConnectionMarshaller extends OIDMarshaller {

  class L2CAPConnectionInvocationHandler extends ReflectiveInvocationHandler {
    public L2CAPConnectionInvocationHandler(L2CAPConnection conn) {
      super(conn);
    }

    public XmlRpcResponse handleInvocation(String f, Vector params)
        throws Throwable {
      XmlRpcResponse retval = super.handleInvocation(f, params);
      // receive fills its first argument in place, so the reply becomes the pair of that argument
      // and the returned count, for example a buffer and 5.
      if (f.equals("receive")) {
        retval = new XmlRpcResponse(new Object[] { params.elementAt(0),
            retval.getResponse() });
      }
      return retval;
    }
  }

  /**
   * Constructs a ConnectionMarshaller for the given server.
   */
  public ConnectionMarshaller(RpcServer server) {
    super(connectionClass, server);
  }
  /**
   * Resolved once when the class loads; a missing class surfaces as NoClassDefFoundError and this
   * class then fails to initialize.
   */
  static Class connectionClass = classForName("javax.microedition.io.Connection");
  
  /**
   * Returns a Connection given a JavaRPC reference to a connection.
   */
  public Object unmarshall(Object o) throws XmlRpcException {
    Connection skel = (Connection) super.unmarshall(o);
    // Marshall stored a skeleton, so the caller gets the wrapped connection rather than the
    // skeleton itself.
    if (skel instanceof L2CAPConnection_Skel) {
      return ((L2CAPConnection_Skel) skel).getTarget();
    } else if (skel instanceof StreamConnection_Skel) {
      return ((StreamConnection_Skel) skel).getTarget();
    }
    // Any other connection was registered as it is, so it is returned directly.
    return skel;
  }

  /**
   * Returns a JavaRPC reference to the given Connection.
   */
  public Object marshall(Object o) throws XmlRpcException {
    if (o instanceof L2CAPConnection) {
      return super.marshall(new L2CAPConnection_Skel(((L2CAPConnection) o)));
    } else if (o instanceof StreamConnection) {
      return super.marshall(new StreamConnection_Skel(((StreamConnection) o)));
    } else {
      return super.marshall(o);
    }
  }

  @Override
  protected ReflectiveInvocationHandler createReflectiveInvocationHandler(
      Object o) {
    if (o instanceof L2CAPConnection) {
      return new L2CAPConnectionInvocationHandler((L2CAPConnection) o);
    }
    return new ReflectiveInvocationHandler(o);
  }
  
  //Checkstyle: stop
  static Class classForName(String className) throws NoClassDefFoundError {
    try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        // Rethrown as an Error, which needs no throws clause, so static field initializers can
        // call this method.
        throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
}
