/*
 * Stand-in for the IBM J9 VM's connection plug-in interface: the VM's Connector creates
 * com.ibm.oti.connection.<scheme>.Connection for a URL, hands it the rest of the URL through
 * setParameters and returns getTarget(). Only the members the plug-ins implement.
 */
package com.ibm.oti.connection;

import java.io.IOException;

public interface CreateConnection {

    javax.microedition.io.Connection getTarget();

    void setParameters(String name, int mode, boolean timeouts) throws IOException;

    void setParameters(String name, String[][] args, int mode, boolean timeouts) throws IOException;
}
