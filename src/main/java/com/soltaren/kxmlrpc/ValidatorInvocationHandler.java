package com.soltaren.kxmlrpc;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/*
 * The XML-RPC validator test suite's Validator1 calls.
 *
 */
public class ValidatorInvocationHandler implements InvocationHandler
{
  /**
   * Matching is exact and case-sensitive. Any other name throws XmlRpcException.
   */
  public XmlRpcResponse
  handleInvocation(String methodName, Vector parameters)
    throws Throwable
  {
    if (methodName.equals("arrayOfStructsTest"))
      return arrayOfStructsTest(parameters);

    if (methodName.equals("countTheEntities"))
      return countTheEntities(parameters);

    if (methodName.equals("easyStructTest"))
      return easyStructTest(parameters);

    if (methodName.equals("echoStructTest"))
      return echoStructTest(parameters);

    if (methodName.equals("manyTypesTest"))
      return manyTypesTest(parameters);

    if (methodName.equals("moderateSizeArrayCheck"))
      return moderateSizeArrayCheck(parameters);

    if (methodName.equals("nestedStructTest"))
      return nestedStructTest(parameters);

    if (methodName.equals("simpleStructReturnTest"))
      return simpleStructReturnTest(parameters);

    throw new XmlRpcException("unknown method: " + methodName);
  }

  /*
   * Takes an array containing nondistinct structs. Each struct contains
   * one member named "curly". The summation of all the values of all the
   * "curly" members is returned as an int.
   *
   */
  XmlRpcResponse
  arrayOfStructsTest(Vector params)
  {
    // Arrays arrive as Object[] and structs as Hashtable. An empty array sums to 0, and a missing
    // or non-int "curly" throws.
    Object[] structs = (Object[])params.elementAt(0);
    int sum = 0;
    for (int i=0;i<structs.length;i++)
    {
      Hashtable h = (Hashtable)structs[i];
      Integer v = (Integer)h.get("curly");
      sum += v.intValue();
    }

    return new XmlRpcResponse(new Integer(sum));
  }

  /*
   * Take a string, count the occurance of the given entity types, and return
   * a struct of counts.
   *
   */
  XmlRpcResponse
  countTheEntities(Vector params)
  {
    String text = (String)params.elementAt(0);
    Hashtable h = new Hashtable();
    int ctLeftAngleBrackets = 0;
    int ctRightAngleBrackets = 0;
    int ctAmpersands = 0;
    int ctApostrophes = 0;
    int ctQuotes = 0;
    // Characters other than these five are ignored. For example, "a<b>&" counts 1, 1, 1, 0 and 0.
    for (int i=0;i<text.length();i++)
    {
      switch (text.charAt(i))
      {
        case '<':
          ctLeftAngleBrackets++;
          break;
        case '>':
          ctRightAngleBrackets++;
          break;
        case '&':
          ctAmpersands++;
          break;
        case '\'':
          ctApostrophes++;
          break;
        case '"':
          ctQuotes++;
      }
    }
    h.put("ctLeftAngleBrackets", new Integer(ctLeftAngleBrackets));
    h.put("ctRightAngleBrackets", new Integer(ctRightAngleBrackets));
    h.put("ctAmpersands", new Integer(ctAmpersands));
    h.put("ctApostrophes", new Integer(ctApostrophes));
    h.put("ctQuotes", new Integer(ctQuotes));

    return new XmlRpcResponse(h);
  }

  /*
   * Takes a single <struct> parameter containing at least three
   * <int> elements named moe, larry, and curly. Returns the
   * summation of the values of these three members as an <int>
   *
   */
  XmlRpcResponse
  easyStructTest(Vector params)
  {
    // Other members are ignored. A missing moe, larry or curly throws NullPointerException.
    Hashtable h = (Hashtable)params.elementAt(0);

    int sum = 0;
    sum += ((Integer)h.get("moe")).intValue();
    sum += ((Integer)h.get("larry")).intValue();
    sum += ((Integer)h.get("curly")).intValue();

    return new XmlRpcResponse(new Integer(sum));
  }

  /*
   * Takes a <struct> parameter and returns it unchanged.
   *
   */
  XmlRpcResponse
  echoStructTest(Vector params)
  {
    Hashtable h = (Hashtable)params.elementAt(0);

    // The received Hashtable is returned as the result, not a copy.
    return new XmlRpcResponse(h);
  }

  /*
   * Takes a single parameter of each of the six types (<int>, <boolean>, <string>,
   * <double>, <dateTime.iso8601>, <base64>). Returns an array of these six
   * elements of the same types.
   *
   */
  XmlRpcResponse
  manyTypesTest(Vector params)
  {
    Object[] ret = new Object[6];
    // The position fixes the type: int, boolean, string, double, date, base64. A mismatch throws
    // ClassCastException.
    ret[0] = (Integer)params.elementAt(0);
    ret[1] = (Boolean)params.elementAt(1);
    ret[2] = (String)params.elementAt(2);
    // Doubles arrive as XmlRpcDouble, not as java.lang.Double.
    ret[3] = (XmlRpcDouble)params.elementAt(3);
    ret[4] = (Date)params.elementAt(4);
    ret[5] = (byte[])params.elementAt(5);

    return new XmlRpcResponse(ret);
  }

  /*
   * Takes a single array parameter. Returns the string result of
   * concatenating the first element and the last element in the array.
   *
   */
  XmlRpcResponse
  moderateSizeArrayCheck(Vector params)
  {
    Object[] array = (Object[])params.elementAt(0);

    // Starting from "" keeps the result a String. A one-element array pairs the element with
    // itself, so ["a"] gives "aa". An empty array throws.
    String result = "";
    result += (String)array[0];
    result += (String)array[array.length-1];
    return new XmlRpcResponse(result);
  }

  /*
   * Takes one parameter, a <struct>. Descends through the members
   * "2000", "04" and "01" and returns the sum of the <int> members
   * moe, larry and curly found there.
   *
   */
  XmlRpcResponse
  nestedStructTest(Vector params)
  {
    Hashtable h = (Hashtable)params.elementAt(0);

    int sum = 0;
    // Each level must be present and must be a struct, or a cast or NullPointerException follows.
    h = (Hashtable)h.get("2000");
    h = (Hashtable)h.get("04");
    h = (Hashtable)h.get("01");

    sum += ((Integer)h.get("moe")).intValue();
    sum += ((Integer)h.get("larry")).intValue();
    sum += ((Integer)h.get("curly")).intValue();

    return new XmlRpcResponse(new Integer(sum));
  }

  /*
   * Takes a single parameter, an <int>. Returns a struct containing
   * the number multiplied by 10, 100 and 1000 as times10, times100
   * and times1000.
   *
   */
  XmlRpcResponse
  simpleStructReturnTest(Vector params)
  {
    int number = ((Integer)params.elementAt(0)).intValue();
    Hashtable h = new Hashtable();
    // The products are int and wrap past Integer.MAX_VALUE. times1000 does so for inputs above
    // 2147483.
    h.put("times10", new Integer(number*10));
    h.put("times100", new Integer(number*100));
    h.put("times1000", new Integer(number*1000));

    return new XmlRpcResponse(h);
  }
}
