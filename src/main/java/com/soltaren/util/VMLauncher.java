package com.soltaren.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Starts a class in a new VM with this VM's java executable and class path.
 */
public class VMLauncher {

    /**
     * @param props pairs of system property name and value; pairs with a null value are left out
     */
    public static Process launch(String className, String[][] props) throws IOException {
        Vector cmd = new Vector();
        cmd.addElement(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.addElement("-cp");
        cmd.addElement(System.getProperty("java.class.path"));
        for (int i = 0; i < props.length; i++) {
            if (props[i][1] != null)
                cmd.addElement("-D" + props[i][0] + "=" + props[i][1]);
        }
        cmd.addElement(className);
        String[] args = new String[cmd.size()];
        cmd.copyInto(args);
        return Runtime.getRuntime().exec(args);
    }

    /**
     * Reads and discards a child process's output on a daemon thread, then closes it, so the child
     * never blocks on a full pipe.
     */
    public static void drain(final InputStream in) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                byte[] buf = new byte[1024];
                try {
                    while (in.read(buf) != -1) {}
                } catch (IOException e) {
                } finally {
                    try { in.close(); } catch (IOException e) {}
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
