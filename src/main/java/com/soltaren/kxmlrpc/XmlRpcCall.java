/*
 * Builds one XML-RPC request from a method name and an ordered parameter list. The constructor and
 * the setter both check the name, so an invalid name throws IllegalArgumentException. The add
 * overloads box primitives and append in call order, and getParameters returns that same Vector.
 */
package com.soltaren.kxmlrpc;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class for creating a parametrized XML-RPC call.
 *
 */
public class XmlRpcCall
{
  static String validChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_.:/\\";
  String name;
  Vector params = new Vector();

  public XmlRpcCall(String name)
  {
    setMethodName(name);
  }

  public String
  getMethodName()
  {return name;}

  public void
  setMethodName(String name)
  {
    if (! isValidMethodName(name))
      throw new IllegalArgumentException("invalid method name");
    this.name = name;
  }

  public Vector
  getParameters()
  {return params;}

  public void add(int i)
  {params.addElement(new Integer(i));}

  public void add(Integer i)
  {params.addElement(i);}

  public void add(long l)
  {params.addElement(new Long(l));}

  public void add(Long l)
  {params.addElement(l);}

  public void add(boolean b)
  {params.addElement(new Boolean(b));}

  public void add(Boolean b)
  {params.addElement(b);}

  public void add(String s)
  {params.addElement(s);}

  public void add(Date d)
  {params.addElement(d);}

  public void add(byte[] blob)
  {params.addElement(blob);}

  public void add(Hashtable h)
  {params.addElement(h);}

  public void add(Object[] array)
  {params.addElement(array);}

  public void add(Object p)
  {params.addElement(p);}

  public static boolean
  isValidMethodName(String name)
  {
    // Null and empty names are rejected; otherwise each character must appear in validChars, so
    // "system.listMethods" passes while "a b" fails on the space.
    if (name == null || name.length() == 0)
      return false;

    for (int i=name.length()-1;i>=0;i--)
      if (validChars.indexOf(name.charAt(i)) == -1)
        return false;
    return true;
  }
}
