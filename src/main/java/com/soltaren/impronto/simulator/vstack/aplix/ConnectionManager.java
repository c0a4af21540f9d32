/*
 * Static entry points that drive the local virtual stack's L2CAP and RFCOMM layers: client
 * connects, server listeners, accepts, reads, writes, peer lookup and close. Each call gets the
 * stack through a lazily cached LocalVStack and casts its connection managers to the vstack types.
 * A listen call creates a fresh service record and returns a Hashtable holding the notifier and
 * its assigned PSM or channel. An accept call first copies attributes into that record from a
 * ServiceDatabase record with the same protocol and channel/PSM, so such a record must be
 * registered beforehand for anything to be copied.
 */
package com.soltaren.impronto.simulator.vstack.aplix;

import com.soltaren.impronto.discovery.ImprontoServiceRecord;
import com.soltaren.impronto.l2cap.ImprontoL2CAPConnectionNotifier;
import com.soltaren.impronto.rfcomm.ImprontoRFCommConnectionNotifier;
import com.soltaren.impronto.simulator.vstack.ConnectionVO;
import com.soltaren.impronto.simulator.vstack.LocalVStack;
import com.soltaren.impronto.simulator.vstack.discovery.VStackLocalServiceRecord;
import com.soltaren.impronto.simulator.vstack.l2cap.VStackL2CAPConnection;
import com.soltaren.impronto.simulator.vstack.l2cap.VStackL2CAPConnectionManager;
import com.soltaren.impronto.simulator.vstack.rfcomm.VStackRFCommConnection;
import com.soltaren.impronto.simulator.vstack.rfcomm.VStackRFCommConnectionManager;
import com.soltaren.util.rmi.RuntimeRemoteException;

import java.io.IOException;
import java.util.Hashtable;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class ConnectionManager {

  /**
   * Opens an outgoing L2CAP connection; the two trailing constant arguments are passed unchanged
   * to the vstack manager.
   */
  public static L2CAPConnection connectL2CAP(
    String peer,
    int psm,
    int receiveMTU,
    int transmitMTU,
    boolean authenticate,
    boolean encrypt,
    boolean master)
  throws IOException {
    LocalVStack stack = getStack();
    VStackL2CAPConnectionManager m = (VStackL2CAPConnectionManager)stack.getL2CAPConnectionManager();
    return m.createL2CAPConnection(peer,
      psm,
      receiveMTU,
      transmitMTU,
      authenticate,
      encrypt,
      master,
      3,
      false
    );
  }

  /**
   * Result keys are "notifier" (the notifier, later handed to acceptL2CAP) and "psm" (its PSM
   * boxed as an Integer).
   */
  public static Hashtable listenL2CAP(
    int receiveMTU,
    int transmitMTU,
    boolean authenticate,
    boolean encrypt,
    boolean authorize,
    boolean master)
  throws IOException {
    LocalVStack stack = getStack();
    VStackL2CAPConnectionManager m = (VStackL2CAPConnectionManager)stack.getL2CAPConnectionManager();
    VStackLocalServiceRecord record = new VStackLocalServiceRecord(ImprontoServiceRecord.SERVER_PROTOCOL_L2CAP);
    Hashtable result = new Hashtable();
    ImprontoL2CAPConnectionNotifier n = m.stackCreateL2CAPConnectionNotifier(receiveMTU,
      transmitMTU,
      authenticate,
      encrypt,
      authorize,
      master,
      record,
      null,
      3,
      false
    );
    result.put("notifier", n);
    result.put("psm", new Integer(n.getPSM()));
    return result;
  }

  /**
   * Returns exactly the bytes received in one packet: with max 672 and a 20-byte packet, a new
   * 20-byte array is copied, while a full 672-byte packet returns the buffer itself.
   */
  public static byte[] readL2CAP(L2CAPConnection conn, int max) throws IOException {
    byte buf[] = new byte[max];
    int n = conn.receive(buf);
    if (n == max) {
      return buf;
    } else {
      byte nbuf[] = new byte[n];
      System.arraycopy(buf, 0, nbuf, 0, n);
      return nbuf;
    }
  }

  /**
   * Both branches cast to the vstack classes, so a connection from another implementation throws
   * ClassCastException; L2CAP is tested first, and anything of neither kind raises IOException.
   */
  public static String getPeer(Connection conn) throws IOException {
    ConnectionVO vo = null;
    if (conn instanceof L2CAPConnection) {
      VStackL2CAPConnection vsc = (VStackL2CAPConnection)conn;
      vo = vsc.getVO();
    } else if (conn instanceof StreamConnection) {
      VStackRFCommConnection vsc = (VStackRFCommConnection)conn;
      vo = vsc.getVO();
    } else {
      throw new IOException("unknown connection type");
    }
    return vo.getRemoteAddress();
  }

  public static StreamConnection connectSPP(
    String peer,
    int channel,
    boolean authenticate,
    boolean encrypt,
    boolean master)
  throws IOException {
    LocalVStack stack = getStack();
    VStackRFCommConnectionManager m = (VStackRFCommConnectionManager)stack.getRFCommConnectionManager();
    return m.createRFCommConnection(peer,
      channel,
      authenticate,
      encrypt,
      master,
      3,
      false
    );
  }

  public static void writeSPP(StreamConnection conn, byte buf[]) throws IOException {
    conn.openOutputStream().write(buf);
  }

  /**
   * A single read call, so fewer than max bytes may come back even when more follow; -1 at end of
   * stream becomes an empty array, and max 0 returns the zero-length buffer because read returns
   * 0.
   */
  public static byte[] readSPP(StreamConnection conn, int max) throws IOException {
    byte buf[] = new byte[max];
    int n = conn.openInputStream().read(buf);
    if (n == max) {
      return buf;
    } else if (n == -1) {
      // EOS
      return new byte[] {};
    } else {
      byte nbuf[] = new byte[n];
      System.arraycopy(buf, 0, nbuf, 0, n);
      return nbuf;
    }
  }

  public static int available(StreamConnection conn) throws IOException {
    return conn.openInputStream().available();
  }

  /**
   * Same result shape as listenL2CAP, except that the second key is "channel", holding the RFCOMM
   * channel number.
   */
  public static Hashtable listenSPP(
    boolean authenticate,
    boolean encrypt,
    boolean authorize,
    boolean master
  ) throws IOException {
    LocalVStack stack = getStack();
    VStackRFCommConnectionManager m = (VStackRFCommConnectionManager)stack.getRFCommConnectionManager();
    VStackLocalServiceRecord record = new VStackLocalServiceRecord(ImprontoServiceRecord.SERVER_PROTOCOL_SPP);
    ImprontoRFCommConnectionNotifier notifier = m.stackCreateRFCommConnectionNotifier(
      authenticate,
      encrypt,
      authorize,
      master,
      record,
      null,
      3,
      false
    );
    Hashtable result = new Hashtable();
    result.put("notifier", notifier);
    result.put("channel", new Integer(notifier.getChannel()));
    return result;
  }

  /**
   * The copy runs before acceptAndOpen waits for a client. If no ServiceDatabase record matches,
   * the notifier's record is left as it was.
   */
  public static StreamConnection acceptSPP(
    StreamConnectionNotifier n
  ) throws IOException {
    ImprontoRFCommConnectionNotifier notifier = (ImprontoRFCommConnectionNotifier)n;
    // fill the notifier's record from the registered record for this channel
    VStackLocalServiceRecord record = (VStackLocalServiceRecord)notifier.getServiceRecord();
    ServiceDatabase.copyRecord(notifier.getChannel(), record);
    return notifier.acceptAndOpen();
  }

  public static L2CAPConnection acceptL2CAP(
    L2CAPConnectionNotifier n
  ) throws IOException {
    ImprontoL2CAPConnectionNotifier notifier = (ImprontoL2CAPConnectionNotifier)n;
    // fill the notifier's record from the registered record for this PSM
    VStackLocalServiceRecord record = (VStackLocalServiceRecord)notifier.getServiceRecord();
    ServiceDatabase.copyRecord(notifier.getPSM(), record);
    return notifier.acceptAndOpen();
  }

  /**
   * Each stream is closed in its own try, so a failure on one does not skip the other or the
   * connection. An IOException from the final close is swallowed and a RuntimeRemoteException is
   * only printed, so this method never throws either.
   */
  public static void close(Connection conn) {
    try {
      if (conn instanceof StreamConnection) {
        StreamConnection s = (StreamConnection)conn;
        try {
          s.openInputStream().close();
        } catch (IOException ignored) {
        }
        try {
          s.openOutputStream().close();
        } catch (IOException ignored) {
        }
      }
      conn.close();
    } catch (RuntimeRemoteException rree) {
      rree.printStackTrace();
    } catch (IOException ioe) {
    }
  }

  /**
   * Fetches the LocalVStack on first use and keeps it in the field below; every later call in this
   * class reuses that instance.
   */
  private static LocalVStack getStack() {
    if (stack == null) {
      stack = LocalVStack.getLocalVStack();
    }
    return stack;
  }

  private static LocalVStack stack = null;

}
