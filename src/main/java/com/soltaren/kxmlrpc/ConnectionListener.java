/*
 * Callback told when a server socket connection opens and closes.
 */
package com.soltaren.kxmlrpc;

import java.net.Socket;

public interface ConnectionListener {

  public void onConnectionOpen(Socket socket);

  public void onConnectionClose(Socket socket);

}
