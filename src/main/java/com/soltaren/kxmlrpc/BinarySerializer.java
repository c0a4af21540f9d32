/*
 * Encodes calls, responses and values into the tagged binary format that the parser reads.
 * writeObject dispatches on the runtime type, writing a one-byte tag and then the payload, and
 * recurses into containers through writeStruct and writeArray. A type it doesn't know is converted
 * by a registered marshaller and written again. Both serialize methods flush the stream after the
 * closing tag.
 */
package com.soltaren.kxmlrpc;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class BinarySerializer implements Serializer, BinaryConstants {

  public BinarySerializer() {}

  public void serialize(XmlRpcCall call, OutputStream os)
    throws XmlRpcException, IOException {

    DataOutputStream dos = new DataOutputStream(os);

    Vector params = call.getParameters();

    dos.writeByte(TYPE_CALL_START);
    dos.writeUTF(call.getMethodName());

    for (Enumeration e = params.elements(); e.hasMoreElements(); ) {
      writeObject(e.nextElement(), dos);
    }

    dos.writeByte(TYPE_CALL_END);
    dos.flush();

  }

  public void serialize(XmlRpcResponse resp, OutputStream os) 
    throws XmlRpcException, IOException {
    
    DataOutputStream dos = new DataOutputStream(os);

    // The fault flag picks both tags, so a fault is framed by 16 and 17 and a normal result by 14
    // and 15.
    dos.writeByte(resp.isFaultResponse() ? TYPE_FAULT_START : TYPE_RESPONSE_START);
    writeObject(resp.getResponse(), dos);
    dos.writeByte(resp.isFaultResponse() ? TYPE_FAULT_END : TYPE_RESPONSE_END);

    dos.flush();

  }

  private void writeObject(Object o, DataOutputStream os)
    throws XmlRpcException, IOException {

    if (o == null) {
      os.writeByte(TYPE_NULL);
    }
    else if (o instanceof Integer) {
      os.writeByte(TYPE_INTEGER);
      os.writeInt(((Integer) o).intValue());
    }
    else if (o instanceof Long) {
      os.writeByte(TYPE_LONG);
      os.writeLong(((Long) o).longValue());
    }
    else if (o instanceof Boolean) {
      os.writeByte(TYPE_BOOLEAN);
      os.writeBoolean(((Boolean) o).booleanValue());
    }
    else if (o instanceof String) {
      os.writeByte(TYPE_STRING);
      // writeUTF writes modified UTF-8 behind a two-byte length, so an encoding longer than 65535
      // bytes throws UTFDataFormatException.
      os.writeUTF((String) o);
    }
    else if (o instanceof XmlRpcDouble) {
      os.writeByte(TYPE_DOUBLE);
      os.writeUTF(((XmlRpcDouble) o).toString());
    }
    else if (o instanceof Date) {
      os.writeByte(TYPE_DATE);
      os.writeLong(((Date) o).getTime());
    }
    else if (o instanceof byte[]) {
      os.writeByte(TYPE_BLOB);
      // The length goes before the raw bytes so the reader knows how many to take; a 3-byte array
      // is written as tag 7, then 00 00 00 03, then the bytes.
      os.writeInt(((byte[]) o).length);
      os.write(((byte[]) o));
    }
    else if (o instanceof Hashtable) {
      writeStruct((Hashtable) o, os);
    }
    else if (o instanceof Object[]) {
      writeArray((Object[]) o, os);
    }
    else if (o instanceof Enumeration) {
      // Writing drains the Enumeration. Vectors and Enumerations are both framed as arrays, so the
      // parser returns them as Object[].
      writeArray((Enumeration) o, os);
    }
    else if (o instanceof Vector) {
      writeArray(((Vector) o).elements(), os);
    }
    else {
      // The marshalled value goes through writeObject again; marshall has already checked that it
      // is an XML-RPC type.
      writeObject(marshall(o), os);
    }
  }

  /**
   * Throws XmlRpcException when no marshaller is registered for the class, when it returns null,
   * or when its result is not an XML-RPC type.
   */
  static Object marshall(Object o) throws XmlRpcException {
    Marshaller m = XmlRpc.findMarshaller(o.getClass());
    if (m == null) {
      throw new XmlRpcException(
        "no marshaller registered for " + o.getClass().getName());
    }
    else {
      o = m.marshall(o);
      if (o == null) {
        throw new XmlRpcException("marshaller returned null");
      }
      if (!XmlRpc.isXmlRpcType(o)) {
        throw new XmlRpcException(
          "marshaller returned "
            + o.getClass().getName()
            + " (not an XML-RPC type)");
      }
    }
    return o;
  }


  private void writeStruct(Hashtable h, DataOutputStream os)
    throws XmlRpcException, IOException {
    os.writeByte(TYPE_STRUCT_START);
    // Each entry is written as key then value, matching the pairs the parser reads, in the
    // Hashtable's enumeration order.
    for (Enumeration e = h.keys(); e.hasMoreElements(); ) {
      Object key = e.nextElement();
      writeObject(key, os);
      writeObject(h.get(key), os);
    }
    os.writeByte(TYPE_STRUCT_END);
  }

  private void writeArray(Object[] oa, DataOutputStream os)
    throws XmlRpcException, IOException {
    os.writeByte(TYPE_ARRAY_START);
    for (int i = 0; i < oa.length; i++) {
      writeObject(oa[i], os);
    }
    os.writeByte(TYPE_ARRAY_END);
  }

  private void writeArray(Enumeration e, DataOutputStream os)
    throws XmlRpcException, IOException {
    os.writeByte(TYPE_ARRAY_START);
    for (; e.hasMoreElements(); ) {
      writeObject(e.nextElement(), os);
    }
    os.writeByte(TYPE_ARRAY_END);
  }

}
