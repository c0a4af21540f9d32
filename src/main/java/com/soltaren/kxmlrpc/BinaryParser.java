/*
 * Decodes the tagged binary format into call, response and value objects. Each value is a one-byte
 * type tag followed by its payload. parseCall and parseResponse check the framing tags and hand
 * each value to parseObject, which recurses through parseArray and parseStruct for nested
 * containers. No state is kept between calls; each entry point wraps the given stream in a new
 * DataInputStream.
 */
package com.soltaren.kxmlrpc;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class BinaryParser implements Parser, BinaryConstants {

  public XmlRpcCall parseCall(InputStream is)
    throws IOException, XmlRpcException {

    DataInputStream dis = new DataInputStream(is);

    if (dis.readByte() != TYPE_CALL_START) {
      throw new XmlRpcException("expected TYPE_CALL_START");
    }

    XmlRpcCall call = new XmlRpcCall(dis.readUTF());

    int type;

    do {
      // Parameters are read until the call end tag, so a call with no arguments is just the start
      // tag, the method name and the end tag.
      if ((type = dis.readByte()) != TYPE_CALL_END) {
        call.add(parseObject(dis, type));
      }
    } while (type != TYPE_CALL_END);

    return call;

  }

  public XmlRpcResponse parseResponse(InputStream is) 
    throws IOException, XmlRpcException {

    DataInputStream dis = new DataInputStream(is);

    int type;

    if ((type = dis.readByte()) != TYPE_RESPONSE_START && 
	type != TYPE_FAULT_START) {
      throw new XmlRpcException("expected TYPE_RESPONSE_START or TYPE_FAULT_START");
    }

    boolean fault = (type == TYPE_FAULT_START);

    // Exactly one value sits between the start and end tags, and its tag byte is read here and
    // passed straight in.
    Object ret = parseObject(dis, dis.readByte());

    if ((type = dis.readByte()) != TYPE_RESPONSE_END && 
	type != TYPE_FAULT_END) {
      throw new XmlRpcException("expected TYPE_RESPONSE_END or TYPE_FAULT_END");
    }

    return new XmlRpcResponse(fault, ret);

  }


  public Object parseObject(DataInputStream dis, int type) 
    throws IOException, XmlRpcException {

    Object ret;

    switch (type) {
    case TYPE_NULL:
      ret = null;
      break;
    case TYPE_INTEGER:
      ret = new Integer(dis.readInt());
      break;
    case TYPE_LONG:
      ret = new Long(dis.readLong());
      break;
    case TYPE_BOOLEAN:
      ret = new Boolean(dis.readBoolean());
      break;
    case TYPE_DATE:
      ret = new Date(dis.readLong());
      break;
    case TYPE_DOUBLE:
      ret = new XmlRpcDouble(dis.readUTF());
      break;
    case TYPE_STRING:
      ret = dis.readUTF();
      break;
    case TYPE_BLOB:
      ret = readBlob(dis);
      break;
    case TYPE_ARRAY_START:
      ret = parseArray(dis);
      break;
    case TYPE_STRUCT_START:
      ret = parseStruct(dis);
      break;
    default:
      throw new XmlRpcException("unexpected data type: " + type);
    }

    return ret;

  }

  private byte[] readBlob(DataInputStream dis)
    throws IOException, XmlRpcException {

    int len = dis.readInt();
    if (len < 0) {
      throw new XmlRpcException("invalid blob length: " + len);
    }

    // The buffer is capped at 8192 bytes, so a large declared length is not allocated up front;
    // 20000 bytes are read in pieces of at most 8192, 8192 and 3616. A length of 0 gives an empty
    // buffer, skips the loop and returns an empty array.
    byte[] chunk = new byte[Math.min(len, 8192)];
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
    int remaining = len;

    while (remaining > 0) {
      int n = dis.read(chunk, 0, Math.min(remaining, chunk.length));
      // read returns -1 when the stream ends before the declared length has arrived.
      if (n < 0) {
        throw new EOFException();
      }
      out.write(chunk, 0, n);
      remaining -= n;
    }

    return out.toByteArray();

  }

  private Object[] parseArray(DataInputStream dis)
    throws IOException, XmlRpcException {

    Vector v = new Vector();

    int type;

    // Nested arrays and structs consume their own end tags through the recursion, so an inner end
    // tag never stops this loop.
    while ((type = dis.readByte()) != TYPE_ARRAY_END) {
      v.addElement(parseObject(dis, type));
    }

    Object[] ret = new Object[v.size()];
    v.copyInto(ret);

    return ret;

  }

  private Hashtable parseStruct(DataInputStream dis)
    throws IOException, XmlRpcException {

    Hashtable h = new Hashtable();

    int type;

    // Entries arrive as alternating key and value; a repeated key overwrites the earlier value,
    // and a null key or value makes Hashtable.put throw NullPointerException.
    while ((type = dis.readByte()) != TYPE_STRUCT_END) {
      Object key = parseObject(dis, type);
      type = dis.readByte();
      Object value = parseObject(dis, type);
      h.put(key, value);
    }

    return h;

  }

}
