package com.soltaren.kxmlrpc;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Accepts socket connections and routes XML-RPC calls to handlers keyed by the text before the
 * first dot in the method name. Subclasses decide how each connection is served through
 * createConnectionHandler.
 */
abstract public class RpcServer
{
  protected ServerSocket server;
  protected boolean threadPerConnection;
  protected Hashtable handlers;

  /**
   * Read once when the class loads. Only the exact string "true" turns tracing on.
   */
  protected static boolean trace = "true".equals(System.getProperty("kxmlrpc.trace"));

  protected long callsHandled = 0;
  protected boolean closed = false;
  protected ConnectionListener connectionListener;

  public
  RpcServer(int port, boolean threadPerConnection)
    throws IOException
  {
    // Port 0 passes this check, and ServerSocket then binds a free port, which getPort reports.
    if (port < 0)
      throw new IllegalArgumentException("invalid port: " + port);

    server = new ServerSocket(port);

    this.threadPerConnection = threadPerConnection;

    handlers = new Hashtable();
  }

  public void
  incCallHandleCount()
  { callsHandled++; }

  public int
  getPort()
  { return server.getLocalPort(); }

  public boolean
  getThreadPerConnection()
  { return threadPerConnection; }

  public long
  getCallsHandledCount()
  { return callsHandled; }

  /*
   * Returns a list (Vector) of method names collected from all
   * registered reflective invocation handlers.
   *
   */
  public Vector
  listMethods()
  {
    Vector all = new Vector();

    for (Enumeration e=handlers.elements();e.hasMoreElements();)
    {
      Object o = e.nextElement();
      if (o instanceof ReflectiveInvocationHandler)
      {
        ReflectiveInvocationHandler h = (ReflectiveInvocationHandler)o;
        for (Enumeration m=h.listMethods().elements();m.hasMoreElements();)
          all.addElement(m.nextElement());
      }
    }

    return all;
  }

  /*
   * Given a method name in "handlerName.methodName" format, find the
   * appropriate handler.
   *
   */
  private InvocationHandler
  findHandlerForMethodName(String methodName)
  {
    String handlerName;
    int pos = methodName.indexOf(".");
    if (pos < 0)
      handlerName = "$";
    else
    {
      handlerName = methodName.substring(0, pos).trim();
      methodName = methodName.substring(pos+1).trim();
    }

    return (InvocationHandler)handlers.get(handlerName);
  }

  /*
   * Given a method name in "handlerName.methodName" format, return the
   * signature of the method, or an empty Vector if no reflective handler
   * is registered for it.
   *
   */
  public Vector
  methodSignature(String methodName)
  {
    InvocationHandler h = findHandlerForMethodName(methodName);

    if (h != null
        && h instanceof ReflectiveInvocationHandler)
      return ((ReflectiveInvocationHandler)h).methodSignature(methodName);

    return new Vector();
  }

  /*
   * Returns documentation for a method.
   *
   */
  public String
  methodHelp(String methodName)
  {
    InvocationHandler h = findHandlerForMethodName(methodName);

    if (h != null
        && h instanceof ReflectiveInvocationHandler)
      return ((ReflectiveInvocationHandler)h).methodHelp(methodName);

    return "";
  }

  /*
   * Register an invocation handler for a given name, overwriting any
   * previously registered handler for the same name.
   * <p>
   * Calling this function with <code>null</code> for <code>handlerName</code>
   * specifies the default handler, used for method names that carry no
   * handler prefix.
   *
   */
  public void
  registerInvocationHandler(String handlerName, InvocationHandler handler)
  {
    // null maps to "$", the same key used for names without a handler prefix.
    if (handlerName == null) handlerName = "$";
    handlers.put(handlerName, handler);
  }

  /*
   * Removes the registered invocation handler with name <code>handlerName</code>.
   *
   */
  public void
  unregisterInvocationHandler(String handlerName)
  {
    if (handlerName == null) handlerName = "$";
    handlers.remove(handlerName);
  }

  /*
   * Returns the invocation handler with name <code>handlerName</code>.
   *
   */
  public InvocationHandler
  getInvocationHandler(String handlerName)
  { return (InvocationHandler)handlers.get(handlerName); }

  public void
  setConnectionListener(ConnectionListener connectionListener)
  {
    this.connectionListener = connectionListener;
  }

  public ConnectionListener
  getConnectionListener()
  {
    return connectionListener;
  }

  public void
  run()
    throws IOException
  {
    Socket s;
    // The loop ends when close sets closed or when accept fails.
    while(!closed)
    {
      try
      { s = server.accept(); }
      catch (IOException ex)
      {
        ex.printStackTrace();
        // Any accept failure stops the loop, including the one caused by close() shutting the
        // socket.
        break;
      }

      ConnectionHandler h = createConnectionHandler(s);
      // The listener is told about the connection before its handler starts running.
      if (connectionListener != null) connectionListener.onConnectionOpen(s);

      if (getThreadPerConnection())
        new Thread(h).start();
      else
      {
        // The handler runs on this thread, and the server then closes, so without
        // thread-per-connection only one connection is ever served.
        h.run();
        close();
      }
    }

    System.err.println("closed " + getPort());
  }

  public synchronized void
  join()
  {
    // Blocks until close() sets closed and calls notifyAll. Interrupts are ignored and waiting
    // resumes.
    while(!closed)
      try { wait(); } catch (InterruptedException ex) {}
  }

  abstract protected ConnectionHandler
  createConnectionHandler(Socket s);

  protected XmlRpcResponse
  invoke(XmlRpcCall call)
    throws Throwable
  {
    String handlerName;
    String methodName = call.getMethodName();
    // Only the first dot splits the name. For example, "a.b.c" calls handler "a" with method
    // "b.c".
    int pos = methodName.indexOf(".");
    if (pos < 0)
      handlerName = "$";
    else
    {
      handlerName = methodName.substring(0, pos).trim();
      methodName = methodName.substring(pos+1).trim();
    }

    InvocationHandler handler = (InvocationHandler)handlers.get(handlerName);
    if (handler == null)
      throw new XmlRpcException("no handler registered for method: "
                                + call.getMethodName());

    return handler.handleInvocation(methodName, call.getParameters());
  }

  public synchronized void
  close()
  {
    try
    {
      // Set before notifyAll so that waiters in join see closed as true when they wake.
      closed = true;
      server.close();
      notifyAll();
    }
    catch (IOException ex)
    { ex.printStackTrace();  }
  }
}
