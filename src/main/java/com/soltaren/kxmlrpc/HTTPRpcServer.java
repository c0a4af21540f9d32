package com.soltaren.kxmlrpc;

import com.soltaren.util.LimitedInputStream;
import com.soltaren.util.LineReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

/**
 *  This server implements XML-RPC over HTTP.  It does not support the
 *  introspection methods required by the XML-RPC specification at
 *  <A HREF="http://www.xmlrpc.com">http://www.xmlrpc.com</A>.
 *
 *  <P>While simple, this HTTP implementation also conforms to HTTP/1.0,
 *  and complies with RFC 2616 wherever practical.  This means that
 *  HTTP pipelining and connection re-use is supported.  It also gives
 *  you a good idea of just how hard it is to get real HTTP right in a
 *  new server; if you're curious, try the HTTP/1.1 <TT>Host:</TT> header
 *  with some very old browser, and watch the sparks fly... </P>
 */

public class HTTPRpcServer extends RpcServer {

    boolean allowCONNECT;

    /**
     *  Constructs a server listening for HTTP connections on the
     *  given TCP port.
     *
     *  @param port TCP port to listen for HTTP connections on
     *  @param threadPerRequest whether to use a thread per request
     *  @param allowCONNECT allow "CONNECT ...:port HTTP/1.x" to be used
     */
     
    public HTTPRpcServer(int port, boolean threadPerRequest, boolean allowCONNECT)
        throws IOException
    {
        super(port, threadPerRequest);
        this.allowCONNECT = allowCONNECT;
    }

    boolean getAllowCONNECT() {
        return allowCONNECT;
    }
    
    /*
     *  Constructs the appropriate HTTP connection handler.
     */
    protected ConnectionHandler createConnectionHandler(Socket socket)
    {
        return new HTTPConnectionHandler(socket, this);
    }


    /*
     *  The handler for a single HTTP connection.  Because HTTP 1.1
     *  "connection re-use" is allowed, and is what clients in fact
     *  do most of the time, every connection processed needs its
     *  own thread; this is the worker thread.
     */

    static class HTTPConnectionHandler extends ConnectionHandler
    {
        String version;
        private HTTPRpcServer server;

        // constructor
        public HTTPConnectionHandler(Socket socket, HTTPRpcServer server)
        {
            super(socket);
            this.server = server;
            log().debug("HTTPConnectionHandler " + this + " socket " + socket.toString() + " constructed");
        }

        // i/o thread for this request-at-a-time connection
        public void run() {

            try {
                try {
                    socket.setSoTimeout(1000);
                } catch(SocketException e) {
                    e.printStackTrace();
                }

                while(true) {
                    int ret = handleConnection(socket);
                    server.incCallHandleCount();
                    if(ret == HTTP_PERSIST) {
                        continue;
                    } else {
                        break;
                    }
                }
            } finally {
                try {
                    socket.getInputStream().close();
                    socket.getOutputStream().close();
                    socket.close();
                } catch(IOException ex) {
                    ex.printStackTrace();
                }
            }
            ConnectionListener listener = server.getConnectionListener();
            if(listener != null) {
                listener.onConnectionClose(socket);
            }
            log().debug("HTTPConnectionHandler " + this + " socket " + socket.toString() + " finished");
        } 

        int handleConnection(Socket socket) {
            LineReader reader = null;
            OutputStreamWriter writer = null; // for output headers
            String xml = null;
            XmlRpcCall call = null;
            XmlRpcResponse response = null;
            boolean close = false; // keep re-using connection?
            boolean bodyRead = false; // request body consumed?
            InputStream httpIS = null;
            OutputStream httpOS = null;

            /* 
             *  Read the incoming HTTP request, construct the
             *  corresponding XmlRpcCall object and invoke it.
             */
            
            try {
                String line;
                int contentLength = -1;

                httpIS = socket.getInputStream();
                httpOS = socket.getOutputStream();

                reader = new LineReader(httpIS);
                writer = new OutputStreamWriter(httpOS);

                // request line:  POST <uri>?<ignored> HTTP/1.x
                if ((line = reader.readLine()) == null)
                    return HTTP_CLOSE;
                socket.setSoTimeout(0); // a request has begun: wait for the rest of it
                line = line.trim().toUpperCase();
                if (!line.endsWith("HTTP/1.0") && !line.endsWith("HTTP/1.1"))
                    fail("unsupported HTTP version");

                // accept legacy SSL "CONNECT", to keep browsers off back
                // ... of course, this is hacking in HTTP-land; be wary!
                if (line.startsWith("CONNECT ")
                           && server.getAllowCONNECT()) {

                    // send response
                    line = "HTTP/1.0 200 OK\r\n\r\n";
                    writer.write(line, 0, line.length());

                    // discard headers, hoping for an empty line
                    while(true) {
                    
                        line = reader.readLine();
                        if (line == null)
                            malformed();
                        if (line.equals(""))
                            break;
                    }
                    writer.flush();
                    
                    // and then a new "POST" request line
                    line = reader.readLine();
                }

                // request line - insist it be a "POST"
                if (!line.startsWith("POST "))
                    fail("unsupported HTTP method (POST only)");

                // Headers:  at least insist on Content-Length,
                // and a non-empty header+value pair

                while(true) {
                    if ((line = reader.readLine()) == null)
                        malformed();
                    if (line.equals(""))
                        break;

                    String key;
                    String value;
                    int pos;
                    line = line.toLowerCase();
                    if ((pos = line.indexOf(":")) == -1)
                        malformed();

                    key = line.substring(0, pos).trim();
                    value = line.substring(pos + 1).trim();
                    if (key.equals("") || value.equals(""))
                        malformed();

                    // negative length == error
                    if (key.equals("content-length")) {
                        try {
                            contentLength = Integer.parseInt(value);
                            if (contentLength < 0)
                                throw new NumberFormatException();
                        } catch (NumberFormatException ex) {
                            fail("invalid Content-Length header");
                        }
                    }

                    if (key.equals("connection") && value.equals("close"))
                        close = true;
                }
                if (contentLength == -1)
                    fail("no Content-Length specified");

                // arbitrary protection against massive inputs
                // changing this arbitrary limit probably wise...
                if (contentLength == 0 || contentLength > 10 * 1024 * 1024)
                    fail("invalid Content-Length (out of range: "
                              + contentLength + ")");

                LimitedInputStream lis;

                lis = new LimitedInputStream(httpIS, contentLength);

                call = parser.parseCall(lis);
                bodyRead = true;
                socket.setSoTimeout(1000);
                if(trace) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    new XmlRpcSerializer().serialize(call, os);
                    log().debug(os.toString());
                }

                // invoke it
                response = server.invoke(call);
            } catch (SocketTimeoutException st) {
                return HTTP_PERSIST;
            } catch (SocketException se) {
                se.printStackTrace();
                log().debug("caught ", se);
                return HTTP_CLOSE;
            } catch (Throwable t) {
                log().warn("caught throwable", t);
                t.printStackTrace();
                if (!bodyRead)
                    close = true;
                // reading, parsing or the invocation failed ...
                Marshaller m = XmlRpc.findMarshaller(t.getClass());

                if (m != null) {
                    try {
                        response = new XmlRpcResponse(true, m.marshall(t));
                    } catch (Throwable tt) {
                        log().warn("creating response exception", tt);
                        // exception in exception marshaller ...
                    }
                }
                if (response == null) {
                    response = new XmlRpcResponse(-1, t.getClass().getName()
                                    + ": " + t.getMessage());
                }
            }

            /* 
             *  Form an HTTP response from the given XmlRpcResponse object,
             *  and send the thing back to the client.
             */
            try {
                ByteArrayOutputStream os = new ByteArrayOutputStream();

                try {
                    serializer.serialize(response, os);
                } catch (Throwable t) {
                    // this is a (serious) error that should never happen....
                    os.reset();
                    os.write(("error: " + t.toString()).getBytes());
                }

                writer.write("HTTP/1.1 200 OK\r\n");
                writer.write("Content-Type: text/xml\r\n");
                writer.write("Server: kxmlrpc/1.0\r\n");
                writer.write("Content-Length: " + os.size() + "\r\n");
                writer.write("\r\n");
                writer.flush();
                httpOS.write(os.toByteArray());
                httpOS.flush();
                if(trace) {
                    log().debug(os.toString());
                }
            } catch (Throwable t) {
                log().warn("writing response", t);
                t.printStackTrace();
                close = true;
            }
            return close ? HTTP_CLOSE : HTTP_PERSIST;
        }
    }

    static final private int HTTP_CLOSE = 0;
    static final private int HTTP_PERSIST = 1;

    static void fail(String why) throws IOException {
        throw new IOException(why);
    }

    static void malformed() throws IOException {
        fail("malformed HTTP request");
    }
    
    // simple text based server
    public static void main(String args[]) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: XmlRpcServer <port>");
            System.exit(1);
        }
        try {

            HTTPRpcServer server
                = new HTTPRpcServer(Integer.parseInt(args[0]), true, true);
            server.registerInvocationHandler("validator1",
                    new ValidatorInvocationHandler());
            System.out.println(
                "starting XML-RPC validation suite server on port " + args[0]);
            server.run();

        } catch (NumberFormatException ex) {

            System.err.println("error: invalid port: " + args[0]);
            System.exit(1);
        }
    }

    private static Logger log() {
        if(logger == null) {
            logger = Logger.getLogger(HTTPRpcServer.class.getName());
        }
        return logger;
    }
    private static Logger logger = null;

    private static Serializer serializer = new XmlRpcSerializer();
    private static Parser parser = new XmlRpcParser();
}
