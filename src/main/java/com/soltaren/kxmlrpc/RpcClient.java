package com.soltaren.kxmlrpc;

import java.io.IOException;

/**
 *  This class defines a client you can use to send RPCs to
 *  a server.  It's transport independent.
 */

public abstract class RpcClient {

    String host;
    int port;

    public RpcClient(String host, int port) {
        setHost(host);
        setPort(port);
    }

    /**
     *  Sends the given XML-RPC method call using the particular
     *  transport this RpcClient instantiates, and returns the
     *  server's response to that call.
     */  
    abstract public XmlRpcResponse invoke(XmlRpcCall request)
        throws IOException, XmlRpcException;
    
    /**
     *  Sets the host to send calls to.
     *
     *  @param host host name to send the requests
     */
    public void setHost(String host)
    {
        if (host == null)
            throw new NullPointerException();

        host = host.trim();
        if (host.equals(""))
            throw new IllegalArgumentException("invalid host: `" + "'");

        this.host = host;
    }

    /**
     *  Returns the client's current setting for target hostname.
     */
    public String getHost()
    {
        return host;
    }

    /**
     *  Sets the port to send calls to.
     *  @param port TCP port.
     */
    public void setPort(int port)
    {
        if (port < 1)
            throw new IllegalArgumentException(
                "invalid port number: " + port);
        this.port = port;
    }

    /**
     *  Returns the client's current setting for target port.
     */
    public int getPort()
    {
        return port;
    }

    /**
     *  Builds a call from the command line arguments, sends it with the
     *  given client and prints both the request and the response.
     */

    public static void main(RpcClient client, String args[])
        throws IOException, XmlRpcException
    {
        XmlRpcCall request;
        XmlRpcResponse response;
        Serializer serializer = new XmlRpcSerializer();
        
        request = new XmlRpcCall(args[0]);
        for (int i = 1; i < args.length; i++) {
            String arg = args[i].trim();

            if (arg.equals("true"))
                request.add(new Boolean(true));
            else if (arg.equals("false"))
                request.add(new Boolean(false));
            else {
                try {

                    request.add(Integer.valueOf(arg));
                } catch (NumberFormatException ex) {

                    // not a number: send it as a string
                    request.add(arg);
                }
            }
        }
        // helps you see outgoing request
        serializer.serialize(request, System.out);
        response = client.invoke(request);
        // see what we actually got
        serializer.serialize(response, System.out);
    }
}
