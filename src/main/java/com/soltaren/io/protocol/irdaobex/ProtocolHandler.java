/*
 * Opens an IrDA connection by delegating to the "ircomm:" protocol with an OBEX IAS lookup
 * appended when none is given, then wraps the result for OBEX use.
 */
package com.soltaren.io.protocol.irdaobex;

import com.soltaren.impronto.obex.ImprontoOBEXConnection;
import com.soltaren.impronto.obex.ImprontoOBEXConnectionNotifier;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class ProtocolHandler extends com.soltaren.io.protocol.ProtocolHandler {

  public Connection open(String name, int mode, boolean timeouts) throws IOException {

    // A lowercased copy is used, so the ";ias=" check and the "//localhost" test below match any input
    // case.
    String lowerName = name.toLowerCase();

    if (lowerName.indexOf(";ias=") == -1) {
      name = name + ";ias=OBEX,OBEX:IrXfer";
    }

    Connection conn = Connector.open("ircomm:" + name, mode, timeouts);

    // Targets starting with "//localhost" are opened as a server, so the connection is cast to a
    // notifier; any other target is wrapped as a client stream connection.
    if (lowerName.startsWith("//localhost")) {
      return new ImprontoOBEXConnectionNotifier((StreamConnectionNotifier) conn);
    } 
    return new ImprontoOBEXConnection((StreamConnection)conn);
  
  }

}
