package com.soltaren.kxmlrpc;

/**
 * Thrown when parsing or other errors occur.
 *
 */
public class XmlRpcException extends Exception
{
  /**
   * Checked exception. It is also thrown by RpcServer.invoke when no handler is registered.
   */
  public
  XmlRpcException()
  { super(); }

  public
  XmlRpcException(String msg)
  { super(msg); }
}
