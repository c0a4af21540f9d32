/*
 * Puts an RFCOMM stream connection or notifier, opened by this instance's protocol handler, behind
 * the connection-creation interface, and serves as both by delegating. setParameters builds the
 * URL, opens it and keeps the result in the notifier or the connection field according to its
 * type. acceptAndOpen needs the notifier while the four stream openers need the connection, so
 * setParameters must succeed first.
 */
package com.ibm.oti.connection.btspp;

import com.ibm.oti.connection.CreateConnection;
import com.soltaren.impronto.rfcomm.ImprontoRFCommConnection;
import com.soltaren.impronto.rfcomm.ImprontoRFCommConnectionNotifier;
import com.soltaren.io.protocol.btspp.ProtocolHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class Connection implements CreateConnection, StreamConnectionNotifier, StreamConnection {
    ImprontoRFCommConnectionNotifier notifier;
    ImprontoRFCommConnection connection;
    private ProtocolHandler handler = new ProtocolHandler();
    /**
     * @see com.ibm.oti.connection.CreateConnection#getTarget()
     */
    public javax.microedition.io.Connection getTarget() {
        // Returns null when neither field is set, and returns the notifier when a second
        // setParameters call has filled both.
        if (notifier != null) {
            return notifier;
        }
        else if (connection != null) {
            return connection;
        }
        else {
            return null;
        }
    }

    /**
     * @see com.ibm.oti.connection.CreateConnection#setParameters(String, int, boolean)
     */
    public void setParameters(String name, int mode, boolean timeouts) throws IOException {
        setParameters(name, new String[][] { }, mode, timeouts);
    }

    /**
     * @see com.ibm.oti.connection.CreateConnection#setParameters(String, String[][], int, boolean)
     */
    public void setParameters(String name, String[][] args, int mode, boolean timeouts) throws IOException {
        javax.microedition.io.Connection c;
        int i;
        StringBuffer url = new StringBuffer();
        url.append(name);
        // Each row contributes ";key=value" from its first two entries. For example, name "x" with
        // rows {"a","1"} and {"b","2"} gives "x;a=1;b=2".
        for (i = 0; i < args.length; i++) {
            url.append(";" + args[i][0] + "=" + args[i][1]);
        }
        c = handler.open(url.toString(), mode, timeouts);
        // Only the handler's own notifier and connection types are stored. Any other result raises
        // an IOException that names its class.
        if (c instanceof ImprontoRFCommConnectionNotifier) {
            notifier = (ImprontoRFCommConnectionNotifier)c;
        }
        else if (c instanceof ImprontoRFCommConnection) {
            connection = (ImprontoRFCommConnection)c;
        }
        else {
            throw new IOException(c.getClass().getName());
        }
    }
        /**
     * Accepts the connection if the target is a notifier.
     * @return the accepted connection.
     * @exception IOException an IO error occurred
     */
    public StreamConnection acceptAndOpen() throws IOException {
        // The stream connection is returned directly from the notifier, so its streams are reached
        // through it rather than through this object's stream methods.
        return notifier.acceptAndOpen();
    }
    /**
     * @see javax.microedition.io.Connection#close()
     */
    public void close() throws IOException {
        // Closes each field independently, so both are closed if both were set.
        if (notifier != null) {
            notifier.close();
        }
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * @see javax.microedition.io.InputConnection#openInputStream()
     */
    public InputStream openInputStream() throws IOException {
        // This and the other three stream openers return whatever the stored connection's own
        // methods return, and they require setParameters to have opened a connection.
        return connection.openInputStream();
    }

    /**
     * @see javax.microedition.io.InputConnection#openDataInputStream()
     */
    public DataInputStream openDataInputStream() throws IOException {
        return connection.openDataInputStream();
    }

    /**
     * @see javax.microedition.io.OutputConnection#openOutputStream()
     */
    public OutputStream openOutputStream() throws IOException {
        return connection.openOutputStream();
    }

    /**
     * @see javax.microedition.io.OutputConnection#openDataOutputStream()
     */
    public DataOutputStream openDataOutputStream() throws IOException {
        return connection.openDataOutputStream();
    }
}
