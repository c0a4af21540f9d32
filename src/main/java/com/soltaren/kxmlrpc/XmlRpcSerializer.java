package com.soltaren.kxmlrpc;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes calls and responses as standard XML-RPC text (methodCall, methodResponse, fault) in
 * UTF-8, the format XmlRpcParser reads back. null and Long, which plain XML-RPC lacks, travel as
 * <nil/> and <i8>.
 */
public class XmlRpcSerializer implements Serializer {

  public XmlRpcSerializer() {}

  public void serialize(XmlRpcCall call, OutputStream os)
    throws XmlRpcException, IOException {

    Writer w = new OutputStreamWriter(os, "UTF-8");

    w.write("<?xml version=\"1.0\"?>\n");
    w.write("<methodCall><methodName>");
    w.write(escape(call.getMethodName()));
    w.write("</methodName><params>");

    for (Enumeration e = call.getParameters().elements(); e.hasMoreElements(); ) {
      w.write("<param>");
      writeValue(e.nextElement(), w);
      w.write("</param>");
    }

    w.write("</params></methodCall>\n");
    // Flushed, not closed: the stream may be a socket or System.out.
    w.flush();

  }

  public void serialize(XmlRpcResponse resp, OutputStream os)
    throws XmlRpcException, IOException {

    Writer w = new OutputStreamWriter(os, "UTF-8");

    w.write("<?xml version=\"1.0\"?>\n");
    w.write("<methodResponse>");
    if (resp.isFaultResponse()) {
      w.write("<fault>");
      writeValue(resp.getResponse(), w);
      w.write("</fault>");
    }
    else {
      w.write("<params><param>");
      writeValue(resp.getResponse(), w);
      w.write("</param></params>");
    }
    w.write("</methodResponse>\n");
    w.flush();

  }

  private void writeValue(Object o, Writer w)
    throws XmlRpcException, IOException {
    w.write("<value>");
    writeObject(o, w);
    w.write("</value>");
  }

  private void writeObject(Object o, Writer w)
    throws XmlRpcException, IOException {

    // The same order and the same marshaller rules as BinarySerializer.writeObject.
    if (o == null) {
      w.write("<nil/>");
    }
    else if (o instanceof Integer) {
      w.write("<i4>" + o + "</i4>");
    }
    else if (o instanceof Long) {
      w.write("<i8>" + o + "</i8>");
    }
    else if (o instanceof Boolean) {
      w.write("<boolean>" + (((Boolean) o).booleanValue() ? "1" : "0") + "</boolean>");
    }
    else if (o instanceof String) {
      w.write("<string>" + escape((String) o) + "</string>");
    }
    else if (o instanceof XmlRpcDouble) {
      w.write("<double>" + o + "</double>");
    }
    else if (o instanceof Date) {
      w.write("<dateTime.iso8601>" + formatDate((Date) o) + "</dateTime.iso8601>");
    }
    else if (o instanceof byte[]) {
      w.write("<base64>" + java.util.Base64.getEncoder().encodeToString((byte[]) o) + "</base64>");
    }
    else if (o instanceof Hashtable) {
      writeStruct((Hashtable) o, w);
    }
    else if (o instanceof Object[]) {
      writeArray((Object[]) o, w);
    }
    else if (o instanceof Enumeration) {
      writeArray((Enumeration) o, w);
    }
    else if (o instanceof Vector) {
      writeArray(((Vector) o).elements(), w);
    }
    else {
      writeObject(BinarySerializer.marshall(o), w);
    }
  }

  private void writeStruct(Hashtable h, Writer w)
    throws XmlRpcException, IOException {
    w.write("<struct>");
    // Member names are text in XML-RPC, so keys are written with toString().
    for (Enumeration e = h.keys(); e.hasMoreElements(); ) {
      Object key = e.nextElement();
      w.write("<member><name>" + escape(key.toString()) + "</name>");
      writeValue(h.get(key), w);
      w.write("</member>");
    }
    w.write("</struct>");
  }

  private void writeArray(Object[] oa, Writer w)
    throws XmlRpcException, IOException {
    w.write("<array><data>");
    for (int i = 0; i < oa.length; i++) {
      writeValue(oa[i], w);
    }
    w.write("</data></array>");
  }

  private void writeArray(Enumeration e, Writer w)
    throws XmlRpcException, IOException {
    w.write("<array><data>");
    for (; e.hasMoreElements(); ) {
      writeValue(e.nextElement(), w);
    }
    w.write("</data></array>");
  }

  /**
   * XML-RPC's dateTime.iso8601 form, yyyymmddThh:mm:ss in local time. Milliseconds are dropped.
   */
  static String formatDate(Date d) {
    Calendar c = Calendar.getInstance();
    c.setTime(d);
    return pad(c.get(Calendar.YEAR), 4)
      + pad(c.get(Calendar.MONTH) + 1, 2)
      + pad(c.get(Calendar.DAY_OF_MONTH), 2)
      + "T" + pad(c.get(Calendar.HOUR_OF_DAY), 2)
      + ":" + pad(c.get(Calendar.MINUTE), 2)
      + ":" + pad(c.get(Calendar.SECOND), 2);
  }

  private static String pad(int n, int digits) {
    String s = String.valueOf(n);
    while (s.length() < digits) {
      s = "0" + s;
    }
    return s;
  }

  /**
   * Escapes the characters XML gives a meaning to; a carriage return is written as a character
   * reference so that the parser's line-end handling does not turn it into a line feed.
   */
  static String escape(String s) {
    StringBuffer buf = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
      case '<':
        buf.append("&lt;");
        break;
      case '>':
        buf.append("&gt;");
        break;
      case '&':
        buf.append("&amp;");
        break;
      case '\r':
        buf.append("&#13;");
        break;
      default:
        buf.append(c);
      }
    }
    return buf.toString();
  }

}
