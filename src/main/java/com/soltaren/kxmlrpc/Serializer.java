/*
 * Interface with two overloads that write either an XmlRpcCall or an XmlRpcResponse to a given
 * OutputStream.
 */
package com.soltaren.kxmlrpc;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A XmlRpcCall or XmlRpcResponse serializer.
 *
 */
public interface Serializer
{
  public void
  serialize(XmlRpcCall via, OutputStream os) throws XmlRpcException, IOException;

  public void
  serialize(XmlRpcResponse response, OutputStream os) throws XmlRpcException, IOException;
}
