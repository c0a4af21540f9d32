/*
 * Keeps handle-keyed local service records mirrored in the vstack service database, filled from
 * marshalled attribute lists. A record must first come from createRecord; its handle then goes
 * inside the bytes passed to registerRecord or updateRecord, and unregisterRecord drops it from
 * both places. The public methods and copyRecord synchronize on the class, and copyRecord lets
 * ConnectionManager fill a notifier's record from a registered one with the same channel or PSM.
 */
package com.soltaren.impronto.simulator.vstack.aplix;

import com.soltaren.impronto.discovery.DataElementHelper;
import com.soltaren.impronto.discovery.DescriptorLayer;
import com.soltaren.impronto.discovery.DescriptorStack;
import com.soltaren.impronto.discovery.ImprontoServiceRecord;
import com.soltaren.impronto.discovery.LocalServiceRecord;
import com.soltaren.impronto.simulator.vstack.LocalVStack;
import com.soltaren.impronto.simulator.vstack.discovery.VStackLocalServiceRecord;
import com.soltaren.impronto.simulator.vstack.discovery.VStackServiceDatabase;
import com.soltaren.impronto.util.BluetoothConstants;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.bluetooth.DataElement;

public class ServiceDatabase implements BluetoothConstants {

  /**
   * The new record starts with the L2CAP server protocol; its own handle attribute, narrowed to
   * int, becomes the key in records.
   */
  public static synchronized int createRecord() {
    VStackServiceDatabase sdb = getSDDB();
    LocalServiceRecord record = sdb.createRecord(ImprontoServiceRecord.SERVER_PROTOCOL_L2CAP);
    DataElement deh = record.getAttributeValue(SERVICE_RECORD_HANDLE);
    int handle = (int)deh.getLong();
    records.put(new Integer(handle), record);
    return handle;
  }

  /**
   * recBytes must unmarshall to a sequence of alternating attribute ID and value elements. The
   * first pass stops once both the handle and the protocol are known. The protocol follows the
   * descriptor list's layer count: 1 gives L2CAP, 2 or 3 give SPP, and any other count leaves -1.
   * An unknown handle returns -1 with no change; otherwise every attribute except the handle is
   * copied in and the record is pushed to the stack database.
   */
  public static synchronized int registerRecord(byte recBytes[]) {
    VStackServiceDatabase sdb = getSDDB();
    DataElement r = DataElementHelper.unmarshall(recBytes);
    int handle = -1;
    int protocol = -1;
    loop: for (Enumeration e = (Enumeration)r.getValue(); e.hasMoreElements(); ) {
      DataElement de = (DataElement)e.nextElement();
      int a = (int)de.getLong();
      de = (DataElement)e.nextElement();
      if (a == SERVICE_RECORD_HANDLE) {
        handle = (int)de.getLong();
        if (protocol != -1) break loop;
      } else if (a == PROTOCOL_DESCRIPTOR_LIST) {
        // the number of protocol layers tells the server protocol
        Enumeration p = (Enumeration)de.getValue();
        int protos = 0;
        for (; p.hasMoreElements(); ++protos) {
          p.nextElement();
        }
        switch (protos) {
          case 1:
            protocol = ImprontoServiceRecord.SERVER_PROTOCOL_L2CAP;
            break;
          case 2:
          case 3:
            protocol = ImprontoServiceRecord.SERVER_PROTOCOL_SPP;
            break;
          default:
            break;
        }
        if (handle != -1) break loop;
      }
    }
    LocalServiceRecord record = (LocalServiceRecord)records.get(new Integer(handle));
    if (record == null) {
      return -1;
    }
    record.setServerProtocol(protocol);
    for (Enumeration e = (Enumeration)r.getValue(); e.hasMoreElements(); ) {
      DataElement de = (DataElement)e.nextElement();
      int a = (int)de.getLong();
      de = (DataElement)e.nextElement();
      if (a != SERVICE_RECORD_HANDLE) {
        record.setAttributeValue(a, de);
      }
    }
    sdb.updateRecord(record);
    records.put(new Integer(handle), record);
    return handle;
  }

  /**
   * Returns -1 for an unknown handle; otherwise removes the record locally and from the stack
   * database and returns 0.
   */
  public static synchronized int unregisterRecord(int handle) {
    Integer key = new Integer(handle);
    LocalServiceRecord record = (LocalServiceRecord)records.remove(key);
    if (record == null) {
      return -1;
    }
    getSDDB().removeRecord(record);
    return 0;
  }

  /**
   * Unlike registerRecord, this does not recompute the server protocol. Every current attribute
   * except the handle is set to null first, so one left out of the new bytes ends up null rather
   * than keeping its old value.
   */
  public static synchronized int updateRecord(int handle, byte recBytes[]) {
    Integer key = new Integer(handle);
    if (!records.containsKey(key)) {
      return -1;
    }
    LocalServiceRecord record = (LocalServiceRecord)records.get(key);
    DataElement r = DataElementHelper.unmarshall(recBytes);
    int attrs[] = record.getAttributeIDs();
    for (int i = 0; i < attrs.length; ++i) {
      int a = attrs[i];
      if (a != SERVICE_RECORD_HANDLE) {
        record.setAttributeValue(a, null);
      }
    }
    for (Enumeration e = (Enumeration)r.getValue(); e.hasMoreElements(); ) {
      DataElement de = (DataElement)e.nextElement();
      int a = (int)de.getLong();
      de = (DataElement)e.nextElement();
      if (a != SERVICE_RECORD_HANDLE) {
        record.setAttributeValue(a, de);
      }
    }
    getSDDB().updateRecord(record);
    return 0;
  }

  /**
   * Package-private and, unlike the other methods, not synchronized; returns null for an unknown
   * handle.
   */
  static LocalServiceRecord getRecord(int handle) {
    Integer key = new Integer(handle);
    return (LocalServiceRecord)records.get(key);
  }

  /**
   * descriminator is a channel or PSM. For each record with the same server protocol and a
   * descriptor list, the layer at index protocol minus one is parsed and its first parameter
   * compared. If several records match, the copy comes from whichever the Hashtable iteration
   * reaches first; with no match, record is unchanged.
   */
  static synchronized void copyRecord(int descriminator, VStackLocalServiceRecord record) {
    // copy from the first registered record with the same protocol and channel/PSM
    for (Iterator i = records.values().iterator(); i.hasNext(); ) {
      VStackLocalServiceRecord r = (VStackLocalServiceRecord)i.next();
      int protocol = r.getServerProtocol();
      if (protocol == record.getServerProtocol()) {
        DataElement p = r.getProtocolDescriptorList();
        if (p != null) {
          DescriptorStack s = DescriptorStack.parseDescriptorStack(p);
          DescriptorLayer l = (DescriptorLayer)s.elementAt(protocol - 1);
          int d = (int)l.params[0].getLong();
          if (d == descriminator) {
            record.copyFrom(r);
            return;
          }
        }
      }
    }
  }

  private static VStackServiceDatabase getSDDB() {
    if (sddb == null) {
      LocalVStack stack = LocalVStack.getLocalVStack();
      sddb = (VStackServiceDatabase)stack.getServiceDatabase();
    }
    return sddb;
  }

  private static Map records = new Hashtable();

  private static VStackServiceDatabase sddb = null;
  
}
