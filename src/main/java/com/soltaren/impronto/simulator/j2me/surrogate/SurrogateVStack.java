package com.soltaren.impronto.simulator.j2me.surrogate;

import com.soltaren.impronto.configuration.Configuration;
import com.soltaren.impronto.simulator.j2me.marshaller.server.ConnectionMarshaller;
import com.soltaren.impronto.simulator.j2me.marshaller.server.DiscoveryListenerMarshallerServer;
import com.soltaren.impronto.simulator.j2me.marshaller.server.InputStreamMarshaller;
import com.soltaren.impronto.simulator.j2me.marshaller.server.OIDMarshaller;
import com.soltaren.impronto.simulator.j2me.marshaller.simple.BluetoothConnectionExceptionMarshaller;
import com.soltaren.impronto.simulator.j2me.marshaller.simple.DataElementMarshaller;
import com.soltaren.impronto.simulator.j2me.marshaller.simple.DeviceClassMarshaller;
import com.soltaren.impronto.simulator.j2me.marshaller.simple.IntArrayMarshaller;
import com.soltaren.impronto.simulator.j2me.marshaller.simple.ServiceRecordArrayMarshaller;
import com.soltaren.impronto.simulator.j2me.marshaller.simple.ThrowableMarshaller;
import com.soltaren.impronto.simulator.j2me.marshaller.simple.UUIDArrayMarshaller;
import com.soltaren.impronto.simulator.j2me.marshaller.simple.UUIDMarshaller;
import com.soltaren.impronto.simulator.vstack.aplix.Server;
import com.soltaren.kxmlrpc.BinaryRpcServer;
import com.soltaren.kxmlrpc.ConnectionListener;
import com.soltaren.kxmlrpc.HTTPRpcServer;
import com.soltaren.kxmlrpc.ReflectiveInvocationHandler;
import com.soltaren.kxmlrpc.RpcServer;
import com.soltaren.kxmlrpc.XmlRpc;
import com.soltaren.util.io.LazyFileOutputStream;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Vector;

/**
 * Main class for the surrogate virtual stack process.
 *
 * <p>The {@link SurrogateVStack#main(String[]) main} method registers RPC
 * marshallers (found under
 * <code>com.soltaren.impronto.simulator.j2me.marshaller.server</code>
 * and <code>marshaller.simple</code>) and invocation handlers for the
 * Bluetooth and connector classes, prints the server port, redirects the
 * standard streams to files named after that port and runs the RPC
 * server.</p>
 *
 */

public class SurrogateVStack {

  /**
   * Shared by main and by nothing else in this class; read once when the class is initialised.
   */
  private static Configuration config = Configuration.getConfiguration();

  /**
   * Main entry point for the surrogate virtual stack process.
   *
   * @param args Command-line arguments.
   *
   * @throws IOException If an I/O failure occurs.
   */
  public static void main (String[] args) throws IOException {

    // A missing property means no keep-alive interval, so the surrogate persists.
    String intervalProp = config.getProperty(
            "impronto.keepalive.interval");
        
    /*
     * Validate and parse keep alive interval property. Zero is an accepted interval, 
     * meaning the surrogate will run in persistance mode. 
     * An unparsable or negative value ends the process.
     */
    int interval = 0;
    if (intervalProp != null) {
      try {
        interval = Integer.parseInt(intervalProp);
      }
      catch (NumberFormatException ex) { 
        ex.printStackTrace();  
        return;
      }
      if (interval < 0) { return; }
      // Clearing the string makes zero take the same persistent path as an absent property.
      if (interval == 0) { intervalProp = null; }
    }
      
    boolean persist = (intervalProp == null);
    // A persistent surrogate runs the binary server without a thread per connection; a keep-alive
    // surrogate gets one thread per connection.
    boolean threadPerConnection = !persist;
          
    RpcServer server;
    // Any value, even an empty one, selects the HTTP server; only an absent property keeps the
    // binary one.
    if (config.getProperty("impronto.discovery.xmlrpc.usehttp") == null) 
      server = new BinaryRpcServer(0, threadPerConnection); 
    else 
      server = new HTTPRpcServer(0, true, true);

    XmlRpc.registerMarshaller(new ThrowableMarshaller());
    XmlRpc.registerMarshaller(
            new  BluetoothConnectionExceptionMarshaller());
    XmlRpc.registerMarshaller(new UUIDArrayMarshaller());
    XmlRpc.registerMarshaller(new IntArrayMarshaller());
    // The assignments inside these calls fill the static class fields that the invocation handlers
    // below reuse, so each marshaller registration must stay ahead of the handler that reads its
    // field.
    XmlRpc.registerMarshaller(new OIDMarshaller(localDeviceClass = 
        classForName("javax.bluetooth.LocalDevice"), server));
    XmlRpc.registerMarshaller(new OIDMarshaller(discoveryAgentClass = 
        classForName("javax.bluetooth.DiscoveryAgent"), server));
    XmlRpc.registerMarshaller(new OIDMarshaller(remoteDeviceClass = 
        classForName("javax.bluetooth.RemoteDevice"), server));
    XmlRpc.registerMarshaller(new ServiceRecordArrayMarshaller());
    XmlRpc.registerMarshaller(new OIDMarshaller(serviceRecordClass =
        classForName("javax.bluetooth.ServiceRecord"), server));
    XmlRpc.registerMarshaller(new ConnectionMarshaller(server));
    XmlRpc.registerMarshaller(new InputStreamMarshaller(server));
    XmlRpc.registerMarshaller(new OIDMarshaller(outputStreamClass =
        classForName("java.io.OutputStream"), server));
    XmlRpc.registerMarshaller(new UUIDMarshaller());
    XmlRpc.registerMarshaller(new DataElementMarshaller());
    XmlRpc.registerMarshaller(new DeviceClassMarshaller());
    XmlRpc.registerMarshaller(new DiscoveryListenerMarshallerServer(
        server)); 

    // Uses localDeviceClass as assigned in the marshaller registration above; it is null if that
    // order is changed.
    server.registerInvocationHandler("javax/bluetooth/LocalDevice", 
        new ReflectiveInvocationHandler(localDeviceClass));
    server.registerInvocationHandler("javax/bluetooth/RemoteDevice",
        new ReflectiveInvocationHandler(remoteDeviceClass));
    server.registerInvocationHandler(
        "javax/microedition/io/Connector", 
        new ReflectiveInvocationHandler(connectorClass = 
            classForName("javax.microedition.io.Connector")));
    server.registerInvocationHandler(
            "XmlRpcInfo", new ReflectiveInvocationHandler(
            new XmlRpcInfo(server)));
    server.registerInvocationHandler(
        "system", new ReflectiveInvocationHandler(
        new SystemHandler(server)));

    // Probing with Class.forName first means an absent Aplix server ends in the
    // ClassNotFoundException caught below, and Server.initialise is skipped.
    try { 
      Class.forName(
              "com.soltaren.impronto.simulator.vstack.aplix.Server");
      Server.initialise(server);
    } 
    catch (ClassNotFoundException ex) { /* the Aplix server is optional */ }
          
    // The server was created with port 0; this reads back the port it reports.
    int port = server.getPort();

    // This is the only line written to the original standard output, before the streams are closed
    // below.
    System.out.println(port);
    
    System.out.close();
    System.err.close();
    System.in.close();
    System.setIn(null);
    // Output goes to a file named after the port, e.g. port 4711 gives "4711.out"; if it cannot be
    // opened, System.out becomes null.
    try {System.setOut(new PrintStream(new LazyFileOutputStream(
        "" + port + ".out"))); }
    catch (IOException ex) { System.setOut(null); }
    try { System.setErr(new PrintStream(new LazyFileOutputStream(
        "" + port + ".err"))); }
    catch (IOException ex) { System.setErr(null); }
            
    // The reaper is started and registered as connection listener before server.run, which blocks
    // this thread.
    SurrogateVStackReaper reaper = new SurrogateVStackReaper(server);
    reaper.setInterval(interval);             
    reaper.setPersist(persist);
    reaper.start();                
    server.setConnectionListener(reaper);
             
    server.run();
  }

  /**
   * Loads the class with the given name.
   * 
   * @throws NoClassDefFoundError If the class definition could not be found 
   *                              for the specified classname
   */
  static Class classForName(String className) throws NoClassDefFoundError {
    // Turns the checked ClassNotFoundException into an error so the call can sit inside assignment
    // expressions.
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  static Class localDeviceClass; 

  static Class discoveryAgentClass;
  static Class remoteDeviceClass;
  static Class serviceRecordClass;
  static Class outputStreamClass;
  static Class connectorClass;

  // inner classes

  /**
   * Provides XML-RPC invocation handling for RPCs sent to the named
   * <code>system</code> service.
   */
  public static class SystemHandler {
    private RpcServer server;

    SystemHandler (RpcServer server) { this.server = server; }

    /**
     * Retrieves a list of all the methods avaliable to be called through 
     * this XML-RPC service.
     * 
     * @return A list of available method names
     */
    public Vector listMethods () { return server.listMethods(); }

    /**
     * Retrieves the signature of the specified method found by the 
     * <code>methodName</code> parameter.
     * 
     * @param methodName Method name
     * 
     * @return The method signature.
     */
    public Vector methodSignature (String methodName) {
      return server.methodSignature(methodName);
    }
        
    /**
     * Retrieves help advice associated with the specified method; always
     * empty.
     * 
     * @param methodName A valid method name
     * 
     * @return The help advice
     */
    public String methodHelp (String methodName) { 
      // Always the empty string, whatever the method name.
      return "";
    }
  }

  /**
   * Provides XML-RPC invocation handling for RPCs sent to the named
   * <code>XmlRpcInfo</code> service. 
   * 
   */
  public static class XmlRpcInfo {    
    private RpcServer server;
        
    XmlRpcInfo (RpcServer server) {
      this.server = server;
    }

    /**
     * Determines if an invocation hander has been registered with the given 
     * name. 
     *
     * @param handlerName The name of the invocation handler
     * 
     * @return <code>true</code> if the name has been registered
     */
    public boolean isHandlerRegistered (String handlerName) {
      // True only when a handler was registered under exactly this name, e.g. "system" or
      // "XmlRpcInfo".
      return server.getInvocationHandler(handlerName) != null;
    }

  }

  /**
   * Counts open connections and ends the process when the count drops to zero.
   */
  private static class SurrogateVStackReaper extends 
      Thread implements ConnectionListener {
            
    SurrogateVStackReaper (RpcServer server) {
      this.server = server;
    }
    public void setPersist(boolean persist) { this.persist = persist; }   

    public void setInterval(int interval) { this.interval = interval; }
        
    public void run () {
      long calls = 0;
      setName("SurrogateVStackReaper");
      // Blocks until the server finishes; the message goes to the redirected error stream.
      server.join();
      System.err.println("joined with server");
    }

    public void onConnectionOpen (Socket connection) { connections++; }
    

    public void onConnectionClose (Socket connection) {
      connections--;
      // Ends the whole JVM, not just this thread.
      if (connections == 0) System.exit(0);
    }
        
    private int interval;
    private RpcServer server;
    private boolean persist = true;
    /**
     * Starts at 1, so the process exits only once closes outnumber opens by one.
     */
    private int connections = 1;
  }

}
