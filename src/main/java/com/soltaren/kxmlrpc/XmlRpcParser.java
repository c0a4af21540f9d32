package com.soltaren.kxmlrpc;

import com.soltaren.util.kxml.ExtendedXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads standard XML-RPC text (methodCall, methodResponse, fault) in UTF-8, as written by
 * XmlRpcSerializer, with <nil/> and <i8> for null and Long. Structs become Hashtables, arrays
 * Object[] and doubles XmlRpcDouble. Malformed XML surfaces as an IOException
 * (org.kxml.io.ParseException), bad values as XmlRpcException.
 */
public class XmlRpcParser implements Parser {

  public XmlRpcCall parseCall(InputStream is)
    throws XmlRpcException, IOException {

    ExtendedXmlParser p = new ExtendedXmlParser(new InputStreamReader(is, "UTF-8"));

    p.readStartTag("methodCall");
    XmlRpcCall call = new XmlRpcCall(p.readTextInTag("methodName").trim());

    // <params> may be left out when there are no parameters.
    if (p.peekStartTag("params")) {
      p.readStartTag("params");
      while (p.peekStartTag("param")) {
        p.readStartTag("param");
        call.add(parseValue(p));
        p.readEndTag("param");
      }
      p.readEndTag("params");
    }

    p.readEndTag("methodCall");
    readToEnd(p);

    return call;

  }

  public XmlRpcResponse parseResponse(InputStream is)
    throws XmlRpcException, IOException {

    ExtendedXmlParser p = new ExtendedXmlParser(new InputStreamReader(is, "UTF-8"));

    p.readStartTag("methodResponse");

    boolean fault = p.peekStartTag("fault");
    Object ret;

    // A response holds exactly one value, either as its only parameter or as the fault.
    if (fault) {
      p.readStartTag("fault");
      ret = parseValue(p);
      p.readEndTag("fault");
    }
    else {
      p.readStartTag("params");
      p.readStartTag("param");
      ret = parseValue(p);
      p.readEndTag("param");
      p.readEndTag("params");
    }

    p.readEndTag("methodResponse");
    readToEnd(p);

    return new XmlRpcResponse(fault, ret);

  }

  /**
   * Reads on to the end of the document, so the body is consumed up to the end of its stream.
   */
  private void readToEnd(ExtendedXmlParser p) throws IOException {
    while (p.read().getType() != 8) {
    }
  }

  private Object parseValue(ExtendedXmlParser p)
    throws XmlRpcException, IOException {

    p.readStartTag("value");

    // Text right inside <value> is a string when no type tag follows; whitespace around a type tag
    // is ignored.
    String text = p.readText();
    Object ret;

    if (p.peek().getType() != 64) {
      ret = text;
    }
    else {
      String type = p.peek().getName();

      if (type.equals("nil")) {
        p.readStartTag("nil");
        p.readEndTag("nil");
        ret = null;
      }
      else if (type.equals("struct")) {
        ret = parseStruct(p);
      }
      else if (type.equals("array")) {
        ret = parseArray(p);
      }
      else {
        ret = parseSimple(type, p.readTextInTag(type));
      }
    }

    p.readEndTag("value");

    return ret;

  }

  private Object parseSimple(String type, String text)
    throws XmlRpcException {

    try {
      if (type.equals("i4") || type.equals("int")) {
        return new Integer(Integer.parseInt(text.trim()));
      }
      if (type.equals("i8")) {
        return new Long(Long.parseLong(text.trim()));
      }
      if (type.equals("boolean")) {
        if (text.trim().equals("1")) {
          return Boolean.TRUE;
        }
        if (text.trim().equals("0")) {
          return Boolean.FALSE;
        }
        throw new XmlRpcException("invalid boolean: " + text);
      }
      if (type.equals("string")) {
        return text;
      }
      if (type.equals("double")) {
        return XmlRpcDouble.valueOf(text.trim());
      }
      if (type.equals("dateTime.iso8601")) {
        return parseDate(text.trim());
      }
      if (type.equals("base64")) {
        return java.util.Base64.getMimeDecoder().decode(text.trim());
      }
    }
    catch (IllegalArgumentException ex) {
      // NumberFormatException is one, and so is a bad base64 text.
      throw new XmlRpcException("invalid " + type + ": " + text);
    }

    throw new XmlRpcException("unexpected data type: " + type);

  }

  /**
   * yyyymmddThh:mm:ss in local time, the form XmlRpcSerializer writes.
   */
  static Date parseDate(String s) throws XmlRpcException {
    if (s.length() != 17 || s.charAt(8) != 'T' || s.charAt(11) != ':' || s.charAt(14) != ':') {
      throw new XmlRpcException("invalid dateTime.iso8601: " + s);
    }
    Calendar c = Calendar.getInstance();
    c.clear();
    c.set(Integer.parseInt(s.substring(0, 4)),
          Integer.parseInt(s.substring(4, 6)) - 1,
          Integer.parseInt(s.substring(6, 8)),
          Integer.parseInt(s.substring(9, 11)),
          Integer.parseInt(s.substring(12, 14)),
          Integer.parseInt(s.substring(15, 17)));
    return c.getTime();
  }

  private Hashtable parseStruct(ExtendedXmlParser p)
    throws XmlRpcException, IOException {

    Hashtable h = new Hashtable();

    p.readStartTag("struct");
    // A repeated name keeps the last value. A <nil/> value makes Hashtable.put throw
    // NullPointerException, as in BinaryParser.
    while (p.peekStartTag("member")) {
      p.readStartTag("member");
      String name = p.readTextInTag("name");
      Object value = parseValue(p);
      h.put(name, value);
      p.readEndTag("member");
    }
    p.readEndTag("struct");

    return h;

  }

  private Object[] parseArray(ExtendedXmlParser p)
    throws XmlRpcException, IOException {

    Vector v = new Vector();

    p.readStartTag("array");
    p.readStartTag("data");
    while (p.peekStartTag("value")) {
      v.addElement(parseValue(p));
    }
    p.readEndTag("data");
    p.readEndTag("array");

    Object[] ret = new Object[v.size()];
    v.copyInto(ret);

    return ret;

  }

}
