package com.soltaren.kxmlrpc;

import java.io.IOException;
import java.io.InputStream;

/**
 *  This interface defines a parser that understands responses from
 *  an XML-RPC server, or requests from a client.
 */

public interface Parser {

    /**
     *  Parses the XML-RPC method call request on the specified
     *  <CODE>InputStream</CODE>.
     *
     *  @param istream a stream to parse for an XML-RPC method call request
     *  @return an <CODE>XmlRpcCall</CODE> construct
     *  @exception XmlRpcException if a parsing error occured
     *  @exception IOException as required by the underlying Input Stream
     */
    public XmlRpcCall parseCall(InputStream istream)
        throws XmlRpcException, IOException;

    /**
     *  Parses the XML-RPC method call response on the specified
     *  <CODE>InputStream</CODE>.
     *
     *  @param istream a stream to parse for an XML-RPC method call response
     *  @return an <CODE>XmlRpcResponse</CODE> construct
     *  @exception XmlRpcException if a parsing error occured
     *  @exception IOException as required by the underlying Input Stream
     */
    public XmlRpcResponse parseResponse(InputStream istream)
        throws XmlRpcException, IOException;

}
