/*
 * Runs as a device for DevicesTest in its own VM and talks to the parent only through standard
 * output and standard input. main prints the address line first, so that even bare children can be
 * identified, and with no arguments it calls serve. Then it prints READY, which the parent waits
 * for. serve opens an L2CAP and an RFCOMM notifier under the same UUID and gives each a daemon
 * thread that accepts connections in a loop. It then polls up to 250 × 20 ms = 5 s for both
 * records to be advertised, so READY normally means the services can be found. Input lines other
 * than "inquiry" are ignored, and the VM exits when its input ends.
 */
package com.soltaren.impronto.simulator.vstack;

import com.soltaren.impronto.ImprontoLocalDevice;
import com.soltaren.impronto.discovery.BlockingDiscoveryListener;
import com.soltaren.impronto.l2cap.ImprontoL2CAPConnectionNotifier;
import com.soltaren.impronto.rfcomm.ImprontoRFCommConnectionNotifier;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * A simulated device for the tests, run in a VM of its own: it boots, prints its address, offers
 * an L2CAP and an RFCOMM echo service (UUID {@link #ECHO}) unless given an argument, prints
 * READY, runs an inquiry for each input line "inquiry" and ends when its input ends.
 */
public class EchoDevice {

    /**
     * The UUID that DevicesTest searches for, shared by both echo records.
     */
    public static final UUID ECHO = new UUID(0x4711);

    public static void main(String[] args) throws Exception {
        System.out.println("ADDRESS " + LocalDevice.getLocalDevice().getBluetoothAddress());
        // Any argument, such as "bare", skips the services.
        if (args.length == 0)
            serve();
        System.out.println("READY");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.equals("inquiry")) {
                BlockingDiscoveryListener l = new BlockingDiscoveryListener();
                LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, l);
                RemoteDevice[] found = l.getRemoteDevices();
                // found may be null; INQUIRY DONE is printed regardless, so the parent's expect
                // returns.
                for (int i = 0; found != null && i < found.length; i++)
                    System.out.println("FOUND " + found[i].getBluetoothAddress());
                System.out.println("INQUIRY DONE");
            }
        }
        // System.exit ends the VM at once, whatever other threads are still running.
        System.exit(0);
    }

    static void serve() throws Exception {
        ImprontoLocalDevice local = ImprontoLocalDevice.getImprontoLocalDevice();
        // The receive MTU of 672 matches what DevicesTest connects with.
        final L2CAPConnectionNotifier l2 = local.getL2CAPConnectionManager()
            .createL2CAPConnectionNotifier(ECHO, 672, -1, "L2CAP echo", false, false, false, false, 3, false);
        final StreamConnectionNotifier rf = local.getRFCommConnectionManager()
            .createRFCommConnectionNotifier(ECHO, "RFCOMM echo", false, false, false, false, 3, false);
        Thread t = new Thread() {
            public void run() {
                try {
                    for (;;) {
                        L2CAPConnection c = l2.acceptAndOpen();
                        byte[] b = new byte[c.getReceiveMTU()];
                        // Each accepted connection gets one packet echoed back at exactly the
                        // length received; the loop then waits for the next connection.
                        c.send(subarray(b, c.receive(b)));
                    }
                } catch (Exception e) {
                    // Any exception ends this server thread, and with it the L2CAP echo.
                    e.printStackTrace();
                }
            }
        };
        // Daemon threads, so they never keep the VM alive.
        t.setDaemon(true);
        t.start();
        t = new Thread() {
            public void run() {
                try {
                    for (;;) {
                        StreamConnection c = rf.acceptAndOpen();
                        InputStream in = c.openInputStream();
                        OutputStream out = c.openOutputStream();
                        // Bytes are echoed one at a time up to a newline or the end of the stream,
                        // then a newline is written in either case. For example, "world\n" gives
                        // back w, o, r, l, d and then '\n'.
                        for (int ch; (ch = in.read()) != -1 && ch != '\n'; )
                            out.write(ch);
                        out.write('\n');
                        out.flush();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.setDaemon(true);
        t.start();
        // the records are advertised by acceptAndOpen
        for (int i = 0; i < 250 && !(((ImprontoL2CAPConnectionNotifier) l2).isAdvertised()
                && ((ImprontoRFCommConnectionNotifier) rf).isAdvertised()); i++)
            Thread.sleep(20);
    }

    /**
     * Copies the first n bytes, the count returned by receive; n must be between 0 and b.length.
     */
    static byte[] subarray(byte[] b, int n) {
        byte[] r = new byte[n];
        System.arraycopy(b, 0, r, 0, n);
        return r;
    }
}
