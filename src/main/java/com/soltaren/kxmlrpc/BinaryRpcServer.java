/*
 * Serves binary-format calls over TCP with one handler per accepted socket. Each handler loops on
 * the same socket, reading a call, invoking it and writing the response, until an I/O or protocol
 * exception ends the loop. It then closes the socket and notifies any connection listener.
 * Failures inside the invoked method become fault responses and don't end the connection. The
 * serializer and parser are static and shared by all handlers.
 */
package com.soltaren.kxmlrpc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class BinaryRpcServer extends RpcServer {

  private static Serializer serializer = new BinarySerializer();
  private static Parser parser = new BinaryParser();

  /* --- */

  public BinaryRpcServer(int port, boolean threadPerConnection) 
    throws IOException {
    super(port, threadPerConnection);
  }

  protected ConnectionHandler createConnectionHandler(Socket socket) {
    return new BinaryConnectionHandler(socket);
  }

  class BinaryConnectionHandler extends ConnectionHandler {

    public BinaryConnectionHandler(Socket socket) {
      super(socket);
    }

    public void run() {
      try {
        // The loop ends only by exception; a client closing its socket surfaces as an EOFException
        // from parseCall, which is the normal way a connection ends.
        while (true) {
          handleConnection(socket);
          callsHandled++;
        }
      }
      catch (XmlRpcException t) {
        // terminate
      }
      catch (IOException t) {
        // terminate
      }
      finally {
        try {
          socket.getInputStream().close();
          socket.getOutputStream().close();
          socket.close();
        }
        catch (IOException ex) {
          // Ignore.
        }
      }
      // Runs after the socket is closed, whichever exception ended the loop.
      ConnectionListener listener = getConnectionListener();
      if (listener != null) {
        listener.onConnectionClose(socket);
      }
    }

    void handleConnection(Socket socket) throws IOException, XmlRpcException {
      InputStream is = socket.getInputStream();
      OutputStream os = socket.getOutputStream();

      XmlRpcResponse response = null;

      XmlRpcCall call = parser.parseCall(is);

      if (trace) {
        new XmlRpcSerializer().serialize(call, System.err);
      }

      // Every Throwable, Errors included, is caught so the client still gets a reply and the
      // connection stays open.
      try {
        response = invoke(call);
      }
      catch (Throwable t) {
        t.printStackTrace(System.err);

        // Try to find a marshaller for this exception class
        Marshaller m = XmlRpc.findMarshaller(t.getClass());
        // A marshaller registered for the exception class produces a structured fault value; if
        // marshalling throws, the generic fault below is used instead.
        if (m != null) {
          try {
            response = new XmlRpcResponse(true, m.marshall(t));
          }
          catch (Throwable tt) {
            // Marshalling failed - leave response as null
            tt.printStackTrace(System.err);
          }
        }

        // If response wasn't initialized, send a generic error response
        if (response == null) {
          // The generic fault carries code -1 and text such as "java.lang.IllegalStateException:
          // busy".
          response = new XmlRpcResponse(-1, t.getClass().getName() +
                                        ": " + t.getMessage());
        }
      }

      serializer.serialize(response, os);
      if (trace) {
        new XmlRpcSerializer().serialize(response, System.err);
      }
      // The response must leave before the next parseCall blocks waiting on this socket.
      os.flush();

    }

  }

  void fail(String why) throws IOException {
    throw new IOException(why);
  }

  void malformed() throws IOException {
    throw new IOException("malformed Binary request");
  }

  /* --- */


  public static void main(String[] args) throws IOException {
    if (args.length != 1) {
      System.err.println("usage: BinaryRpcServer <port>");
      System.exit(1);
    }
    try {
      BinaryRpcServer server = 
        new BinaryRpcServer(Integer.parseInt(args[0]), true);
      server.registerInvocationHandler("validator1", new ValidatorInvocationHandler());
      System.out.println("starting RPC validation suite server on port " +
      		 args[0]);
      server.run();
    }
    catch (NumberFormatException ex) {
      System.err.println("error: invalid port: " + args[0]);
      System.exit(1);
    }   
  }

  public void close() {
    System.out.println("BinaryRpcServer.close()");

    super.close();
  }

}
