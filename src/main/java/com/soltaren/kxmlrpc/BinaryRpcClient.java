/*
 * Sends calls in the binary format over socket connections taken from one pool shared by all
 * instances. The static initializer reads the pool's age and size limits from configuration when
 * the class loads. Each invoke takes an entry for its socket URL, writes the call, reads one
 * response and then returns the entry or closes it.
 */
package com.soltaren.kxmlrpc;

import com.soltaren.impronto.configuration.Configuration;
import com.soltaren.util.io.StreamConnectionPool;

import java.io.IOException;

public class BinaryRpcClient extends RpcClient {

  private static Serializer serializer = new BinarySerializer();
  private static Parser parser = new BinaryParser();

  private static StreamConnectionPool pool;

  static {
    int keepAlive = Integer.parseInt(Configuration.getConfiguration().getProperty("impronto.socket.pool.maxage"));
    int maxPoolSize = Integer.parseInt(Configuration.getConfiguration().getProperty("impronto.socket.pool.maxsize"));

    // The pool gets 5000 more than the configured maximum age, so 30000 becomes 35000. A missing
    // property makes parseInt fail while the class loads.
    pool = new StreamConnectionPool(keepAlive + 5 * 1000, maxPoolSize);
  }

  /* --- */

  private String url;

  /* --- */

  public BinaryRpcClient(String host, int port) {
    super(host, port);
    url = "socket://" + host + ":" + port;
  }

  /* --- */

  public static StreamConnectionPool getPool() {
    return pool;
  }

  public XmlRpcResponse invoke(XmlRpcCall call)     
    throws IOException, XmlRpcException {

    // The entry goes back to the pool only after a complete exchange; if serializing or parsing
    // throws, it is closed and leaves the pool instead.
    StreamConnectionPool.PoolEntry entry = getPool().take(url);
    boolean completed = false;
    try {
      serializer.serialize(call, entry.os);
      XmlRpcResponse response = parser.parseResponse(entry.is);
      completed = true;
      return response;
    }
    finally {
      if (completed) {
        getPool().put(entry);
      } else {
        getPool().close(entry);
      }
    }
  }

  /* --- */

  public static void main(String[] args) throws IOException, XmlRpcException {
    if (args.length < 3) {
      System.err.println("usage: BinaryRpcClient " + 
			 "<host> <port> <methodName> <arg>...");
      System.exit(0);
    }
    // Host and port are dropped, so "h 9000 m a" passes ["m", "a"] on as method name and argument.
    String[] newargs = new String[args.length-2];
    System.arraycopy(args, 2, newargs, 0, newargs.length);
    RpcClient.main(new BinaryRpcClient(args[0], Integer.parseInt(args[1])), 
		   newargs);
  }

}
