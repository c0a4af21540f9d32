/*
 * Reports whether a value is one of the built-in XML-RPC value types, and keeps a process-wide
 * list of Marshaller objects for other classes. Registration orders that list so a marshaller for
 * a subclass sits ahead of one for its superclass, and findMarshaller takes the first entry whose
 * supported class is assignable from the queried class.
 */
package com.soltaren.kxmlrpc;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * XML-RPC type checks and the registry of custom marshallers.
 *
 */
public class XmlRpc
{
  /**
   * Shared through the static methods; order matters because findMarshaller returns the first
   * match.
   */
  static Vector marshallers = new Vector();

  public static boolean
  isXmlRpcType(Object o)
  {
    // A null argument matches none of these checks and so yields false.
    if (o instanceof Integer)
      return true;

    if (o instanceof Boolean)
      return true;

    if (o instanceof String)
      return true;

    if (o instanceof XmlRpcDouble)
      return true;

    if (o instanceof Date)
      return true;

    if (o instanceof byte[])
      return true;

    if (o instanceof Hashtable)
      return true;

    if (o instanceof Object[])
      return true;

    if (o instanceof Vector)
      return true;

    if (o instanceof Enumeration)
      return true;

    return false;
  }

  public static void
  registerMarshaller(Marshaller m)
  {
    Marshaller existingM;
    for (int i=0;i<marshallers.size();i++)
    {
      existingM = (Marshaller)marshallers.elementAt(i);

      if (existingM.getSupportedClass().equals(m.getSupportedClass()))
        throw new IllegalArgumentException("a marshaller is already registered for "
                                           + m.getSupportedClass().getName());

      // subclasses go before their superclasses so the most specific match is found first
      if (existingM.getSupportedClass().isAssignableFrom(m.getSupportedClass()))
      {
        // Example: with a Number marshaller at index 0, registering one for Integer inserts it at
        // index 0, so an Integer lookup finds it before the Number one.
        marshallers.insertElementAt(m, i);
        return;
      }
    }

    // No existing entry is a superclass of the new class, so it goes last.
    marshallers.addElement(m);
  }

  public static void
  unregisterMarshaller(Marshaller m)
  {
    for (int i=0;i<marshallers.size();i++)
      if (marshallers.elementAt(i).equals(m))
      {
        marshallers.removeElementAt(i);
        return;
      }

    throw new IllegalArgumentException("the custom serializer specified has not been registered");
  }

  public static Marshaller
  findMarshaller(Class clazz)
  {
    Marshaller m;
    for (int i=0;i<marshallers.size();i++)
    {
      m = (Marshaller)marshallers.elementAt(i);
      if (m.getSupportedClass().isAssignableFrom(clazz))
        return m;
      if (m.getSupportedClass().equals(clazz))
        return m;
    }
    return null;
  }
}
