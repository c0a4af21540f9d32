package com.soltaren.kxmlrpc;

/**
 * Wrapper for XML-RPC double types, keeping the number in string form.
 *
 */
public class XmlRpcDouble
{
  /**
   * Canonical "[-]int.frac" text, for example "7.5". equals compares this text, so values should
   * come from valueOf.
   */
  String number;
  XmlRpcDouble(String number)
  {this.number = number;}

  public String getNumber()
  {return number;}

  public String toString()
  { return getNumber(); }

  /*
   * Parses a decimal number. Leading and trailing zeros are stripped.
   * If more than 1 decimal point is found an exception is thrown.
   *
   * This method accepts the format:
   * " ["+" | "-"]? Digit* ("." Digit*)? "
   *
   * @param s String to interpret as an XmlRpcDouble.
   * @return an XmlRpcDouble object holding the value represented by the String.
   * @throws NullPointerException if <var>s</var> is null.
   * @throws NumberFormatException if <var>s</var> cannot be parsed as an XmlRpcDouble.
   */
  public static XmlRpcDouble
  valueOf(String s) throws NumberFormatException
  {
    int digits = 0;
    boolean dpseen = false;
    StringBuffer ip = new StringBuffer(), fp = new StringBuffer();
    char sign = '+';

    // Check for null and "" string.
    if (s == null)
      throw new NullPointerException();
    if (s.length() == 0)
      throw new NumberFormatException(s);

     // Check for leading +/-. Only allowed at start
    for (int i=0;i<s.length();i++)
    {
      char c = s.charAt(i);
      // A sign is allowed only at index 0, so "+-1" and "1-" throw.
      if ((c == '+' || c == '-') && i == 0)
        sign = c;
      else if (c =='.')
      {
        if (dpseen)
          throw new NumberFormatException(s);
        dpseen = true;
      }
      else if (Character.isDigit(c))
      {
        ++digits;
        if (dpseen)
          fp.append(c);
        else
          ip.append(c);
      }
      else
        throw new NumberFormatException();
    }

    // There must be some digits somewhere.
    if (digits == 0)
      throw new NumberFormatException();

    // remove leading and trailing zero's
    stripLeadingZeros(ip);
    stripTrailingZeros(fp);

    // if ip is blank, set it to "0"
    if (ip.length() == 0) ip.append('0');

    // if fp is blank, set it to "0" too
    if (fp.length() == 0) fp.append('0');

    // if the sign is negative, add it to front of the ip part
    if (sign == '-') ip.insert(0, sign);

    String ret = ip + "." + fp;
    // "-0", "-.00" and similar would give "-0.0". They are mapped to "0.0" so they equal positive
    // zero.
    if (ret.equals("-0.0")) ret = "0.0";    //special exception

    return new XmlRpcDouble(ret);
  }

  /**
   * Strips leading (initial) zeros from the StringBuffer, for the valueOf function.
   *
   * @param buf the StringBuffer to strip initial zeros from.
   */
  static void
  stripLeadingZeros(StringBuffer buf)
  {
    while (buf.length() > 0 && buf.charAt(0) == '0')
      buf.deleteCharAt(0);
  }

  /**
   * Strips trailing (final) zeros from the StringBuffer, for the valueOf function.
   *
   * @param buf the StringBuffer to strip final zeros from.
   */
  static void
  stripTrailingZeros(StringBuffer buf)
  {
    while (buf.length() > 0 && buf.charAt(buf.length()-1) == '0')
      buf.deleteCharAt(buf.length()-1);
  }

  public boolean
  equals(Object o)
  {
    // Textual comparison. Because valueOf canonicalizes, "1.50" and "01.5" are equal.
    if (o instanceof XmlRpcDouble)
      return (((XmlRpcDouble)o).getNumber().equals(getNumber()));
    return false;
  }
};
