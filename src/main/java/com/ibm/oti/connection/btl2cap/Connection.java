/*
 * Puts an L2CAP connection or notifier, opened by this instance's protocol handler, behind the
 * connection-creation interface, and serves as both by delegating to it. setParameters must run
 * first: it builds the URL, opens it and keeps the result in the notifier or the connection field
 * according to its concrete type. acceptAndOpen uses the notifier field, while the MTU, send,
 * receive and ready calls use the connection field. Most steps also print a trace line to standard
 * output.
 */
package com.ibm.oti.connection.btl2cap;

import com.ibm.oti.connection.CreateConnection;
import com.soltaren.impronto.l2cap.ImprontoL2CAPConnection;
import com.soltaren.impronto.l2cap.ImprontoL2CAPConnectionNotifier;
import com.soltaren.io.protocol.btl2cap.ProtocolHandler;

import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;

public class Connection implements CreateConnection, L2CAPConnectionNotifier, L2CAPConnection {
    ImprontoL2CAPConnectionNotifier notifier;
    ImprontoL2CAPConnection connection;
    private ProtocolHandler handler = new ProtocolHandler();

    public Connection() {        
        System.out.println("Calling constructor of com.ibm.oti.connection.btl2cap.Connection");
    }



    /**
     * @see com.ibm.oti.connection.CreateConnection#getTarget()
     */
    public javax.microedition.io.Connection getTarget() {
        // Returns null when neither field has been set, and returns the notifier when both are
        // set.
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
        System.out.println("Calling setParameters() in com.ibm.oti.connection.btl2cap.Connection");        
        javax.microedition.io.Connection c;
        int i;
        StringBuffer url = new StringBuffer();
        url.append(name);
        // Each row adds ";key=value" from its first two entries. For example, name "x" with rows
        // {"a","1"} and {"b","2"} gives "x;a=1;b=2", and an empty table leaves just the name.
        for (i = 0; i < args.length; i++) {
            url.append(";" + args[i][0] + "=" + args[i][1]);
        }
        c = handler.open(url.toString(), mode, timeouts);
        // Only the handler's own notifier and connection types are kept. Any other result becomes
        // an IOException that names its class.
        if (c instanceof ImprontoL2CAPConnectionNotifier) {
            notifier = (ImprontoL2CAPConnectionNotifier)c;
        }
        else if (c instanceof ImprontoL2CAPConnection) {
            connection = (ImprontoL2CAPConnection)c;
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
    public L2CAPConnection acceptAndOpen() throws IOException {
        // Requires a notifier from setParameters. The accepted connection is returned as the
        // notifier gives it, not wrapped in this class.
        return notifier.acceptAndOpen();
    }
    
    public void close() throws IOException {
        if (notifier != null) {
            notifier.close();
        }
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Reads the MTU from the connection once for the trace message and again for the return value.
     */
    public int getTransmitMTU() throws IOException {        
        System.out.println("Calling getTransmitMTU() method in com.ibm.oti.connection.l2cap.Connection, MTU = "+connection.getTransmitMTU());       
        return connection.getTransmitMTU();
    }

    public int getReceiveMTU() throws IOException {       
        System.out.println("Calling getReceiveMTU() method in com.ibm.oti.connection.l2cap.Connection, MTU = "+connection.getReceiveMTU());        
        return connection.getReceiveMTU();
    }

    public void send(byte[] data) throws IOException {       
        System.out.println("Calling send() method in com.ibm.oti.connection.l2cap.Connection");        
        // Prints each byte on its own line, so a 100-byte packet adds 100 lines of output before
        // it is sent.
        for (int i = 0; i < data.length; i++)           
            System.out.println("Data to be sent - " + data[i]);

        // With no connection, the data is not sent and no exception is raised; only a message is
        // printed.
        if (connection == null)
            System.out.println("com.ibm.oti.connection.btl2cap.Connection.connection == null");
        else {
            System.out.println("com.ibm.oti.connection.btl2cap.Connection.connection != null");
            connection.send(data);
        }
    }

    public int receive(byte[] inBuf) throws IOException {        
        System.out.println("Calling receive() method in com.ibm.oti.connection.l2cap.Connection");        
        // Stays 0 when there is no connection, so the caller sees zero bytes received rather than
        // an error.
        int returnVal=0;
        if (connection == null)
            System.out.println("com.ibm.oti.connection.btl2cap.Connection.connection == null");
        else {
            System.out.println("com.ibm.oti.connection.btl2cap.Connection.connection != null");
            returnVal = connection.receive(inBuf);
        }

        return returnVal;
    }

    public boolean ready() throws IOException {        
        System.out.println("Calling ready () method in com.ibm.oti.connection.l2cap.Connection");
        boolean returnVal=false;

        // Reports false when no connection has been opened, instead of failing.
        if(connection != null)
            returnVal = connection.ready();
        else
            returnVal = false;

        return returnVal;
    }
}
