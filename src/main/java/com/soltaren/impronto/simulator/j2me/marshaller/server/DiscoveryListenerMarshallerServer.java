package com.soltaren.impronto.simulator.j2me.marshaller.server;

import com.soltaren.impronto.simulator.j2me.skel.DiscoveryListener_Skel;
import com.soltaren.kxmlrpc.Marshaller;
import com.soltaren.kxmlrpc.ReflectiveInvocationHandler;
import com.soltaren.kxmlrpc.RpcServer;
import com.soltaren.kxmlrpc.XmlRpcException;
import com.soltaren.util.J2MEUtil;

import javax.bluetooth.DiscoveryListener;

/**
 * This marshaller converts an RPC reference into a javax.bluetooth.DiscoveryListener.
 * It is used when a DiscoveryListener is passed as an argument; the server then
 * works with a skeleton object that implements DiscoveryListener as well.
 * 
 */
public class DiscoveryListenerMarshallerServer implements Marshaller {
	
  RpcServer server;
  
  /**
   * Constructs a DiscoveryListenerMarshaller for the given server.
   */
  public DiscoveryListenerMarshallerServer(RpcServer server) {
    this.server = server;
  }

  /**
   * Resolved by name on every call rather than cached.
   */
  public Class getSupportedClass() {
    return J2MEUtil.classForName("javax.bluetooth.DiscoveryListener");
   }

  /**
   * Not supported; always throws a RuntimeException.
   */
  public Object marshall(Object o) throws XmlRpcException {
    throw new RuntimeException("cannot marshall javax.bluetooth.DiscoveryListener");
  }
  
  
  /**
   * Returns a DiscoveryListener given an RPC reference to a DiscoveryListener. This method is
   * used when the DiscoveryListener is passed as an argument to a method call. 
   * If no invocation handler is registered for the reference yet, a skeleton
   * listener is created and registered with the server; otherwise the known
   * listener is returned.
   */
  public Object unmarshall(Object o) throws XmlRpcException {
	//Retrieve existing invocation handler.
    String oid = (String) o;
    // Reusing the registered handler keeps one listener per oid, so repeated calls with the same
    // reference reach the same object.
    ReflectiveInvocationHandler handler = (ReflectiveInvocationHandler) server.getInvocationHandler(oid);
    
    DiscoveryListener lsnr;
    
    //If it was not found, then observer object is created and registered with the server. 
    if (handler == null) {
      // The skeleton is built from the same oid it is registered under.
      lsnr = new DiscoveryListener_Skel(oid);
      // Registered before returning, so the next unmarshall of this oid takes the else branch and
      // gets this listener back.
      server.registerInvocationHandler(oid, new ReflectiveInvocationHandler(lsnr));
    } else {
      lsnr = (DiscoveryListener)handler.getTarget();
    }
    return lsnr;
  }
}
