/*
 * Stand-in for the IBM J9 VM's part in javax.microedition.io.Connector.open: for scheme S it
 * creates com.ibm.oti.connection.S.Connection, hands it the text after "S:" through
 * setParameters and returns getTarget(). Here MicroEmulator's Connector is the connection
 * framework, so this is a MicroEmulator ConnectorDelegate registered for the Bluetooth schemes.
 */
package com.ibm.oti.connection;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

public class PluginConnector extends ConnectorAdapter {

    static final String[] SCHEMES = { "btspp", "btl2cap", "btstrl2cap", "btgoep", "btobl2" };

    /**
     * Makes Connector.open reach the plug-ins of the Bluetooth schemes; called again, it only
     * registers them anew.
     */
    public static void register() {
        PluginConnector connector = new PluginConnector();
        for (int i = 0; i < SCHEMES.length; i++)
            ImplFactory.registerGCF(SCHEMES[i], connector);
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        int colon = name.indexOf(':');
        CreateConnection plugin;
        try {
            plugin = (CreateConnection) Class.forName(
                    "com.ibm.oti.connection." + name.substring(0, colon) + ".Connection").newInstance();
        } catch (Exception ex) {
            throw new ConnectionNotFoundException(name);
        }
        plugin.setParameters(name.substring(colon + 1), mode, timeouts);
        return plugin.getTarget();
    }
}
