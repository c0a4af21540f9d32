/*
 * Base for per-socket Runnable workers; subclasses implement run over the socket passed in.
 */
package com.soltaren.kxmlrpc;

import java.net.Socket;

abstract class ConnectionHandler implements Runnable {

  protected Socket socket;

  public ConnectionHandler(Socket socket) {
    this.socket = socket;
  }

  /* --- */

  public abstract void run();

}
