package com.soltaren.kxmlrpc;

import java.util.Hashtable;

/**
 * The result of an XML-RPC call: either a return value or a fault.
 *
 */
public class XmlRpcResponse
{
  boolean fault;
  Object response;

  /**
   * A plain (non-fault) response carrying the given return value.
   */
  public XmlRpcResponse(Object response)
  { this(false, response); }

  public XmlRpcResponse(boolean fault, Object response)
  {
    this.fault = fault;
    this.response = response;
  }

  /**
   * A fault whose value is the standard struct {faultCode, faultString}.
   */
  public XmlRpcResponse(int faultCode, String faultString)
  {
    Hashtable h = new Hashtable();
    h.put("faultCode", new Integer(faultCode));
    h.put("faultString", faultString);
    this.fault = true;
    this.response = h;
  }

  public boolean
  isFaultResponse()
  { return fault; }

  public Object
  getResponse()
  { return response; }
}
