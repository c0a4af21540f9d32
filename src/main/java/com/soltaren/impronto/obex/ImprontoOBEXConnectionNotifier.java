/*
 * Wraps a stream connection notifier so it serves OBEX sessions. Each acceptAndOpen waits on the
 * lower notifier for a raw stream connection. It then wraps that connection, the application's
 * request handler and an optional authenticator in an ImprontoOBEXConnectionHandler, starts the
 * handler and returns it as the session's connection. getLowerLayer exposes the wrapped notifier.
 * Once close has run, every later accept fails with an IOException.
 */
package com.soltaren.impronto.obex;

import com.soltaren.io.protocol.ProtocolLayer;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.obex.Authenticator;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

public final class ImprontoOBEXConnectionNotifier implements SessionNotifier, ProtocolLayer {

    public ImprontoOBEXConnectionNotifier(StreamConnectionNotifier notifier) {
        this.notifier = notifier;
    }

    public Connection getLowerLayer() {
        return notifier;
    }

    public Connection acceptAndOpen(ServerRequestHandler handler) throws IOException {
        // Delegates with a null authenticator.
        return this.acceptAndOpen(handler, null);
    }

    public Connection acceptAndOpen(ServerRequestHandler handler, Authenticator authenticator) throws IOException {
        
    	OBEX.raiseNullPointerException(handler);
        OBEX.raiseIOExceptionIf(isClosed, "notifier is closed");
        // Blocks until the lower notifier hands over a stream connection.
        StreamConnection connection = notifier.acceptAndOpen();
        ImprontoOBEXConnectionHandler connectionHandler = null;
        try {
            connectionHandler = new ImprontoOBEXConnectionHandler(handler,
                                                                  authenticator,
                                                                  connection);
        } finally {
            // If the handler constructor throws, connectionHandler stays null, so the accepted
            // connection is closed here rather than left open. An IOException from that close is
            // swallowed, so the constructor's exception is the one that propagates.
            if (connectionHandler == null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        }
        connectionHandler.start();

        return connectionHandler;
    }

    public synchronized void close() throws IOException {
        // The flag is set only after notifier.close returns, so a close that throws can be
        // retried, while repeated successful calls do nothing.
        if (!isClosed) {
            notifier.close();
            isClosed = true;
        }
    }

    // Members
    boolean isClosed = false;
    StreamConnectionNotifier notifier;
}
