/*
 * Sends calls as XML over HTTP POST and parses the XML reply, opening a new Connector connection
 * for each call. Static initializers pick the URL scheme and flags from the runtime: a system
 * property pads Content-Length, and a class probe switches the scheme. invoke serializes into
 * memory first so the length header can be set, then writes the body, checks the status and parses
 * the reply. Streams and the connection are closed in finally on every path.
 */
package com.soltaren.kxmlrpc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HTTPRpcClient extends RpcClient {

  static String version = "kxmlrpc/1.0";
  static boolean bug4485901 = false;

  static {
    // Only the value "true", after trimming, turns the flag on.
    String p = System.getProperty("com.soltaren.kxmlrpc.bug4485901");
    if (p != null && p.trim().equals("true")) {
      bug4485901 = true;
    }
  }

  static String scheme = "http";
  static boolean alwaysClose = false;

  static {
    try {
      Class.forName("com.ibm.oti.connection.http.Connection");
      scheme = "rococo_http";
    }
    catch (Throwable t) {
      scheme = "http";
    }
    try {
      Class.forName("com.sun.cldc.io.j2se.http.Protocol");
      // Set only when the probed class is present.
      alwaysClose = true;
    }
    catch (Throwable t) {}
  }

  private static Serializer serializer = new XmlRpcSerializer();
  private static Parser parser = new com.soltaren.kxmlrpc.XmlRpcParser();

  /* --- */

  String uri;

  /* --- */

  public HTTPRpcClient(String host, int port, String uri) {
    super(host, port);
    setURI(uri);
  }

  /* --- */

  public XmlRpcResponse invoke(XmlRpcCall call) 
    throws IOException, XmlRpcException {
    HttpConnection conn = null;
    OutputStream os = null;
    InputStream is = null;
    XmlRpcResponse resp;
    ByteArrayOutputStream data = new ByteArrayOutputStream();

    try {
      conn =
        (HttpConnection) Connector.open(
          scheme
            + "://"
            + getHost()
            + ":"
            + getPort()
            + getURI());
      serializer.serialize(call, data);
      conn.setRequestMethod(HttpConnection.POST);
      conn.setRequestProperty("User-Agent", version);
      conn.setRequestProperty("Host", getHost());
      conn.setRequestProperty("Content-Type", "text/xml");
      if (bug4485901) {
        // With the flag on, the declared length is 2 more than the body, so a 100-byte body is
        // announced as 102.
        conn.setRequestProperty(
          "Content-Length",
          "" + (data.size() + 2));
      }
      else {
        conn.setRequestProperty(
          "Content-Length",
          "" + data.size());
      }

      os = conn.openOutputStream();
      os.write(data.toByteArray());
      os.close();

      int rc;
      // Any status other than 200 becomes an IOException after a one-second pause, and the body is
      // never parsed.
      if ((rc = conn.getResponseCode()) != HttpConnection.HTTP_OK) {
        System.err.flush();
        try {
          Thread.sleep(1000);
        }
        catch (Throwable t) {}

        throw new IOException("unexpected HTTP response code: " + rc);
      }

      is = conn.openInputStream();
      resp = parser.parseResponse(is);
    }
    finally {
      // Each close is guarded on its own, so a failure closing one resource doesn't stop the
      // others; os may already be closed here.
      try {
        if (os != null) {
          os.close();
        }
      }
      catch (IOException ex) {}

      try {
        if (is != null) {
          is.close();
        }
      }
      catch (IOException ex) {}

      try {
        if (conn != null) {
          conn.close();
        }
      }
      catch (IOException ex) {}
    }
    return resp;
  }

  public void setURI(String uri) {
    if (uri == null) {
      // Null is rejected here so the URL built in invoke never ends in "null".
      throw new NullPointerException();
    }
    this.uri = uri;
  }

  public String getURI() {
    return uri;
  }

  /* --- */

  public static void main(String[] args) throws IOException, XmlRpcException {
    if (args.length < 4) {
      System.err.println(
        "usage: HTTPRpcClient "
          + "<host> <port> <uri> <methodName> <arg>...");
      System.exit(0);
    }
    // The first three arguments are host, port and URI; the method name and its arguments follow.
    String[] newargs = new String[args.length - 3];
    System.arraycopy(args, 3, newargs, 0, newargs.length);
    RpcClient.main(
      new HTTPRpcClient(args[0], Integer.parseInt(args[1]), args[2]),
      newargs);
  }

}
