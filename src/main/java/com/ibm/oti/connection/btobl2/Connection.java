/*
 * Lets one object serve as either an OBEX session notifier or an OBEX client session by forwarding
 * to whichever one the per-instance protocol handler opened. setParameters joins the module and
 * key/value pairs into a URL, opens it and files the result by type. Every other method depends on
 * that stored result: server calls need the notifier and client calls need the client session.
 */
package com.ibm.oti.connection.btobl2;

import com.ibm.oti.connection.CreateConnection;
import com.soltaren.io.protocol.btobl2.ProtocolHandler;

import java.io.IOException;

import javax.obex.Authenticator;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

public class Connection implements CreateConnection, SessionNotifier, ClientSession {

    /**
     * Each instance has its own handler, created in the instance initializer.
     */
    private ProtocolHandler handler;

    private SessionNotifier sessionNotifier;

    private ClientSession clientSession;

    public Connection() {
        super();
    }

    /**
     * Checks the notifier first. If setParameters never stored a result, this fails with a
     * RuntimeException instead of returning null.
     */
    public javax.microedition.io.Connection getTarget() {
        if (sessionNotifier != null) {
            return sessionNotifier;
        } else if (clientSession != null) {
            return clientSession;
        }
        throw new RuntimeException("internal error");
    }

    public void setParameters(String module, int mode, boolean timeouts) throws IOException {
        // Passing no parameters leaves the URL equal to the module string.
        setParameters(module, new String[][] { }, mode, timeouts);
    }

    public void setParameters(String module, String[][] params, int mode, boolean timeouts) throws IOException {
        javax.microedition.io.Connection conn;
        StringBuffer url = new StringBuffer();
        url.append(module);
        // For example, module "x" with rows {"a","1"} and {"b","2"} yields "x;a=1;b=2". Only the
        // first two entries of each row are read, so each row must have at least two.
        for (int i = 0; i < params.length; i++) {
            url.append(";" + params[i][0] + "=" + params[i][1]);
        }
        conn = handler.open(url.toString(), mode, timeouts);
        // A result that implements both interfaces is stored only as a notifier. Anything else is
        // reported as an IOException carrying its class name.
        if (conn instanceof SessionNotifier) {
            sessionNotifier = (SessionNotifier)conn;
        } else if (conn instanceof ClientSession) {
            clientSession = (ClientSession)conn;
        } else {
            throw new IOException(conn.getClass().getName());
        }
    }

    public void close() throws IOException {
        // Closes each stored object that is present, so if both fields were filled, both get
        // closed.
        if (sessionNotifier != null) {
            sessionNotifier.close();
        }
        if (clientSession != null) {
            clientSession.close();
        }
    }

    public javax.microedition.io.Connection acceptAndOpen(ServerRequestHandler handler)
            throws IOException {
        // Needs a notifier from setParameters; with only a client session, the field is null and
        // this throws NullPointerException.
        return sessionNotifier.acceptAndOpen(handler);
    }

    public javax.microedition.io.Connection acceptAndOpen(ServerRequestHandler handler, Authenticator authenticator)
            throws IOException {
        return sessionNotifier.acceptAndOpen(handler, authenticator);
    }

    public void setAuthenticator(Authenticator authenticator) {
        // This and the later client methods pass straight through to the client session, which
        // setParameters must have opened.
        clientSession.setAuthenticator(authenticator);
    }

    public HeaderSet createHeaderSet() {
        return clientSession.createHeaderSet();
    }

    public void setConnectionID(long id) {
        clientSession.setConnectionID(id);
    }

    public long getConnectionID() {
        return clientSession.getConnectionID();
    }

    public HeaderSet connect(HeaderSet headers) throws IOException {
        return clientSession.connect(headers);
    }

    public HeaderSet disconnect(HeaderSet headers) throws IOException {
        return clientSession.disconnect(headers);
    }

    public HeaderSet setPath(HeaderSet headers, boolean backup, boolean create)
            throws IOException {
        return clientSession.setPath(headers, backup, create);
    }

    public HeaderSet delete(HeaderSet headers) throws IOException {
        return clientSession.delete(headers);
    }

    public Operation get(HeaderSet headers) throws IOException {
        return clientSession.get(headers);
    }

    public Operation put(HeaderSet headers) throws IOException {
        return clientSession.put(headers);
    }

    {
        // Runs during construction before the constructor body, so the handler exists before any
        // setParameters call.
        handler = new ProtocolHandler();
    }
}
