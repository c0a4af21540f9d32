/*
 * Tests the Bluetooth URL handlers behind Connector.open. This VM is the server device Server,
 * read from a device file in a temp config dir, and a Peer child VM is the client. Server-side
 * notifiers are opened here; accept serves them on background threads, and each test asks Peer
 * through its standard input to search, connect, hold, release or flood. Peer, the address and the
 * security input are set up once and shared by all tests, so each test closes its notifiers in
 * finally. Served threads reply in upper case, which shows that the data made the round trip.
 */
package com.soltaren.io.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltaren.impronto.ImprontoConnection;
import com.soltaren.impronto.ImprontoLocalDevice;
import com.soltaren.impronto.rfcomm.ImprontoRFCommConnectionNotifier;
import com.soltaren.impronto.simulator.vstack.LocalVStack;
import com.soltaren.impronto.simulator.vstack.SecurityInput;
import com.soltaren.impronto.test.Simulation;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Bluetooth URLs opened through Connector.open on two simulated devices: this VM is the server
 * device "Server" (device file with security mode 2), a child VM running Peer is the client.
 */
public class BluetoothUrlTest {

    /**
     * 30 hex digits. Each test appends two more to get a full 32-digit UUID for its notifier.
     */
    static final String UUID = "1b0fa11a5ba5e11eb1ce5a5a5a5a00";

    /**
     * The Peer VM and this device's address are set once in startDevices and used by every test.
     */
    static Simulation.Child peer;
    static String address;

    @BeforeClass
    public static void startDevices() throws Exception {
        // a device file as the Manager's BeanWriter writes it
        File dir = Files.createTempDirectory("impronto").toFile();
        // The file fixes this device's address and its security mode "Services enforce security",
        // which the btobl2 test expects to read as mode 2.
        FileWriter w = new FileWriter(new File(dir, "Server.xml"));
        w.write("<device bluetoothAddress=\"00a0c9000005\"\n"
                + "        friendlyName=\"Server\"\n"
                + "        isConnectable=\"true\"\n"
                + "        deviceClass=\"Miscellaneous,No minor device\"\n"
                + "        serviceClasses=\"\"\n"
                + "        discoveryMode=\"General discoverable\"\n"
                + "        securityMode=\"Services enforce security\">\n"
                + "</device>\n");
        w.close();
        // The dir is passed in so the discovery service reads the file written above.
        Simulation.startDiscoveryService(dir);
        // The name must be set before getLocalDevice so that this VM takes on the Server device
        // from the file.
        System.setProperty("impronto.localdevice.friendlyname", "Server");
        address = LocalDevice.getLocalDevice().getBluetoothAddress();
        // Answers every PIN prompt with 1234 and grants every authorisation. 1234 is also the
        // argument Peer is started with.
        LocalVStack.getLocalVStack().setSecurityInput(new SecurityInput() {
            public String getUserSecret(String prompt) {
                return "1234";
            }

            public boolean isAuthorised(String prompt) {
                return true;
            }
        });
        peer = Simulation.start("Client", Peer.class.getName(), "1234");
        // Peer printing a line with address marks it as up before any test sends it a command.
        peer.expect("address", 20000);
    }

    @AfterClass
    public static void stopDevices() {
        // peer is null if startDevices failed before Peer was started.
        if (peer != null)
            peer.stop();
    }

    /** Runs one Peer command and returns what it printed. */
    static String peer(String command) throws InterruptedException {
        // run notes the output length, sends the command and waits 30 s for an end line after that
        // point. It returns only the new text, so every Peer command must finish by printing end.
        return peer.run(command, "end\n", 30000);
    }

    /** The other device's service search for uuid: the URL of the record found, or null. */
    static String search(String uuid) throws InterruptedException {
        String out = peer("search " + address + " " + uuid);
        int i = out.indexOf("url ");
        // Returns null when Peer printed no url line, that is, when no record was found.
        return i == -1 ? null : out.substring(i + 4, out.indexOf('\n', i));
    }

    /** Accepts connections in the background (which publishes the record) and hands each on. */
    static void accept(final Connection notifier, final Thread[] served) throws InterruptedException {
        // One accept for each slot in served. Each connection is stored at its index so that the
        // test can reach the server side of it.
        Thread t = new Thread() {
            public void run() {
                try {
                    for (int i = 0; i < served.length; i++) {
                        // The notifier's type chooses the accept call. Any type that is neither
                        // L2CAP nor stream is cast to SessionNotifier and answered by an empty
                        // OBEX handler.
                        if (notifier instanceof L2CAPConnectionNotifier)
                            served[i] = new Served(((L2CAPConnectionNotifier) notifier).acceptAndOpen());
                        else if (notifier instanceof StreamConnectionNotifier)
                            served[i] = new Served(((StreamConnectionNotifier) notifier).acceptAndOpen());
                        else
                            served[i] = new Served(((SessionNotifier) notifier).acceptAndOpen(new ServerRequestHandler() {}));
                        // A Served thread is started right away, so the next acceptAndOpen can
                        // block while this one is served.
                        served[i].start();
                    }
                } catch (Exception e) {
                    // the test closed the notifier
                }
            }
        };
        t.setDaemon(true);
        t.start();
        // A 300 ms head start, so that acceptAndOpen is already waiting, and its record published,
        // before the test searches. This is a matter of timing only.
        Thread.sleep(300);
    }

    /** served[i] once the background accept has handed it on. */
    static Served awaitServed(Served[] served, int i) throws InterruptedException {
        // Polls at most 100 times at 50 ms, which is about 5 s, and returns null if the slot is
        // still empty.
        for (int n = 0; n < 100 && served[i] == null; n++)
            Thread.sleep(50);
        return served[i];
    }

    /** Answers one line (stream) or one packet (L2CAP) in upper case. */
    static class Served extends Thread {
        final Connection conn;
        /**
         * Written by the Served thread. The MTU test reads it after Peer has received its reply,
         * by which time the thread has stored it.
         */
        int transmitMTU;

        Served(Connection conn) {
            this.conn = conn;
            setDaemon(true);
        }

        public void run() {
            try {
                if (conn instanceof L2CAPConnection) {
                    L2CAPConnection c = (L2CAPConnection) conn;
                    transmitMTU = c.getTransmitMTU();
                    // The buffer is sized to the receive MTU so that one whole packet fits. Only
                    // the n bytes received are echoed.
                    byte[] buf = new byte[c.getReceiveMTU()];
                    int n = c.receive(buf);
                    c.send(new String(buf, 0, n).toUpperCase().getBytes());
                } else if (conn instanceof StreamConnection) {
                    InputStream in = ((StreamConnection) conn).openInputStream();
                    OutputStream out = ((StreamConnection) conn).openOutputStream();
                    // Echoes byte by byte up to and including the first newline, then flushes
                    // once. Each byte is upper-cased as a char.
                    for (int b; (b = in.read()) != -1; ) {
                        out.write(Character.toUpperCase((char) b));
                        if (b == '\n')
                            break;
                    }
                    out.flush();
                }
            } catch (Exception e) {
                // the test closed the connection
            }
        }
    }

    @Test
    public void streamServersArePublishedOnAcceptFoundAndOpened() throws Exception {
        String[] schemes = {"btspp", "btstrl2cap"};
        for (int i = 0; i < schemes.length; i++) {
            // The suffixes are 10 for btspp and 11 for btstrl2cap.
            String uuid = UUID + "1" + i;
            Connection server = Connector.open(schemes[i] + "://localhost:" + uuid + ";name=Echo");
            try {
                // Before any accept the search must find nothing, because the record is published
                // on accept.
                assertEquals(null, search(uuid));
                accept(server, new Thread[1]);
                String url = search(uuid);
                // Only the scheme, the upper-case address and the colon are checked; the channel
                // or PSM after them is not.
                assertTrue(url, url.startsWith(schemes[i] + "://" + address.toUpperCase() + ":"));
                String out = peer("stream " + url + " hello");
                assertTrue(out, out.contains("got HELLO"));
            } finally {
                server.close();
            }
        }
    }

    @Test
    public void l2capSendAndReceiveWithTheMtusAskedFor() throws Exception {
        String uuid = UUID + "20";
        // The server asks for a receive MTU of 512.
        Connection server = Connector.open("btl2cap://localhost:" + uuid + ";receivemtu=512");
        try {
            Served[] served = new Served[1];
            accept(server, served);
            String url = search(uuid);
            assertTrue(url, url.startsWith("btl2cap://" + address.toUpperCase() + ":"));
            // The client asks for a receive MTU of 300 and a transmit MTU of 200. Peer must report
            // "mtu 200 300".
            String out = peer("l2cap " + url + ";receivemtu=300;transmitmtu=200 hello");
            assertTrue(out, out.contains("mtu 200 300"));
            assertTrue(out, out.contains("got HELLO"));
            // The server's transmit MTU must come out at 300, the client's receive MTU, rather
            // than at its own 512.
            assertEquals(300, served[0].transmitMTU);
        } finally {
            server.close();
        }
    }

    @Test
    public void updateRecordOfAPublishedRecordIsSeenBySearch() throws Exception {
        String uuid = UUID + "30";
        Connection server = Connector.open("btspp://localhost:" + uuid + ";name=Before");
        try {
            accept(server, new Thread[1]);
            // The name given in the URL, Before, is expected back as the attribute Peer prints for
            // the argument 100.
            assertTrue(peer("search " + address + " " + uuid + " 100").contains("attr Before"));
            ServiceRecord record = LocalDevice.getLocalDevice().getRecord(server);
            // 0x100 is the service-name attribute under the primary language base, the attribute
            // that name= fills.
            record.setAttributeValue(0x100, new DataElement(DataElement.STRING, "After"));
            // The search below must see After only because of this call.
            LocalDevice.getLocalDevice().updateRecord(record);
            String out = peer("search " + address + " " + uuid + " 100");
            assertTrue(out, out.contains("attr After"));
        } finally {
            server.close();
        }
    }

    /** Also catches the slip of ImprontoRemoteDevice, which unwrapped only one protocol layer. */
    @Test
    public void authenticateAuthorizeEncryptOnAnOpenBtobl2Connection() throws Exception {
        // Mode 2 comes from the security mode in the device file.
        assertEquals(2, LocalVStack.getLocalVStack().getSecurityMode());
        String uuid = UUID + "40";
        Connection server = Connector.open("btobl2://localhost:" + uuid);
        try {
            Served[] served = new Served[1];
            accept(server, served);
            // hold keeps Peer's connection open across commands until release.
            peer("hold " + search(uuid));
            Connection conn = awaitServed(served, 0).conn;
            // The remote device of the server-side connection is the client.
            RemoteDevice client = RemoteDevice.getRemoteDevice(conn);
            assertFalse(client.isAuthenticated());
            // Authentication, authorisation and encryption all run on the open connection, and the
            // security input set up in startDevices answers their prompts.
            assertTrue(client.authenticate());
            assertTrue(client.authorize(conn));
            assertTrue(client.encrypt(conn, true));
            assertTrue(client.isAuthenticated());
            assertTrue(client.isAuthorized(conn));
            assertTrue(client.isEncrypted());
        } finally {
            // Runs in finally, so Peer lets go of the connection even when an assertion failed.
            // This happens before the notifier closes.
            peer("release");
            server.close();
        }
    }

    @Test
    public void urlRulesOfTheHandlers() throws Exception {
        // Each pair is a URL and the exact IllegalArgumentException message expected for it. In
        // the last pair, the first character of the address is replaced by +.
        String[][] bad = {
            {"btl2cap://" + address + ":10", "bad PSM"},
            {"btspp://localhost:" + UUID + "50;master=true;Master=false", "duplicate key"},
            {"btgoep://" + address + ":1;colour=blue", "invalid parameter: colour"},
            {"btstrl2cap://localhost:" + UUID + "50;receivemtu=0", "invalid receive MTU"},
            {"btobl2://" + address + ":1001;authorize=true", "cannot authorize"},
            {"btspp://" + address + ":-1", "bad channel"},
            {"btl2cap://" + address + ":-100", "bad PSM"},
            {"btspp://+" + address.substring(1) + ":1", "bad address: +" + address.substring(1)},
        };
        for (int i = 0; i < bad.length; i++) {
            try {
                Connector.open(bad[i][0]);
                fail(bad[i][0]);
            } catch (IllegalArgumentException e) {
                // The URL is the assertion message, so a failure shows which case went wrong.
                assertEquals(bad[i][0], bad[i][1], e.getMessage());
            }
        }
    }

    /** The strl2cap output stream sent only whole MTUs, so a close without flush lost the tail. */
    @Test
    public void strl2capOutputClosedWithoutFlushSendsWhatWasWritten() throws Exception {
        String uuid = UUID + "90";
        final StreamConnectionNotifier server = (StreamConnectionNotifier) Connector.open("btstrl2cap://localhost:" + uuid);
        try {
            Thread t = new Thread() {
                public void run() {
                    try {
                        StreamConnection conn = server.acceptAndOpen();
                        InputStream in = conn.openInputStream();
                        // Reads up to the end of the client's line before replying.
                        while (in.read() != '\n')
                            ;
                        OutputStream out = conn.openOutputStream();
                        out.write("HELLO\n".getBytes());
                        // Closed without a flush. Peer must still get HELLO.
                        out.close();
                        in.close();
                        conn.close();
                    } catch (Exception e) {
                        // the test closed the notifier
                    }
                }
            };
            t.setDaemon(true);
            t.start();
            // The same head start as in accept, so the server is waiting before the search.
            Thread.sleep(300);
            String out = peer("stream " + search(uuid) + " hello");
            assertTrue(out, out.contains("got HELLO"));
        } finally {
            server.close();
        }
    }

    /** RFCommConnectionManager.shutdown closed only every second connection and notifier. */
    @Test
    public void rfcommShutdownClosesEveryConnectionAndNotifier() throws Exception {
        // Three notifiers, but only the first two get connections. Shutdown must close both
        // connected notifiers and the idle one.
        Connection[] servers = new Connection[3];
        Served[][] served = new Served[2][1];
        for (int i = 0; i < servers.length; i++)
            servers[i] = Connector.open("btspp://localhost:" + UUID + "6" + i);
        try {
            for (int i = 0; i < served.length; i++) {
                accept(servers[i], served[i]);
                peer("hold " + search(UUID + "6" + i));
            }
            // Waits until the second connection has been handed on before shutdown.
            awaitServed(served[1], 0);
            ImprontoLocalDevice.getImprontoLocalDevice().getRFCommConnectionManager().shutdown();
            for (int i = 0; i < served.length; i++)
                assertTrue("connection " + i, ((ImprontoConnection) served[i][0].conn).isClosed());
            for (int i = 0; i < servers.length; i++)
                assertTrue("notifier " + i, ((ImprontoRFCommConnectionNotifier) servers[i]).isClosed());
        } finally {
            peer("release");
            for (int i = 0; i < servers.length; i++)
                try {
                    servers[i].close();
                } catch (RuntimeException e) {
                    // left out of the manager's list by a failed shutdown
                }
        }
    }

    /** ImprontoConnection never joined its ACL link, so closing one connection dropped the link. */
    @Test
    public void aclLinkStaysUntilItsLastConnectionCloses() throws Exception {
        String uuid = UUID + "70";
        Connection server = Connector.open("btl2cap://localhost:" + uuid);
        try {
            // Two accepts on one notifier. The two holds that follow open two connections from
            // Peer to it.
            Served[] served = new Served[2];
            accept(server, served);
            String url = search(uuid);
            peer("hold " + url);
            peer("hold " + url);
            // The client is taken from the second connection, which outlives the first.
            RemoteDevice client = RemoteDevice.getRemoteDevice(awaitServed(served, 1).conn);
            // With one connection closed, the link must still allow authentication and encryption
            // on the other.
            served[0].conn.close();
            assertTrue(client.authenticate());
            assertTrue(client.encrypt(served[1].conn, true));
            served[1].conn.close();
            // Once the last connection is closed, no ACL link to the client may remain.
            assertEquals(null, ImprontoLocalDevice.getImprontoLocalDevice().getLinkManager()
                    .getAclLink(client.getBluetoothAddress()));
        } finally {
            peer("release");
            server.close();
        }
    }

    /** A send blocked on the receiver's full queue (5 packets unread) waited forever once the receiver closed. */
    @Test(timeout = 60000)
    public void l2capSendBlockedOnAFullQueueFailsWhenTheReceiverCloses() throws Exception {
        String uuid = UUID + "90";
        Connection server = Connector.open("btl2cap://localhost:" + uuid);
        try {
            Served[] served = new Served[1];
            accept(server, served);
            // Sent without waiting for end, because the flood runs until a send fails.
            peer.send("flood " + search(uuid));
            // Served reads the first packet only, so the 7th send waits for room
            peer.expect("sent 6\n", 10000);
            // Gives the seventh send 500 ms to block before the receiver closes.
            Thread.sleep(500);
            served[0].conn.close();
            String out = peer.expect("send failed", 10000);
            // The blocked send must fail with an IOException and never report a seventh packet
            // sent.
            assertTrue(out, out.contains("send failed: java.io.IOException"));
            assertFalse(out, out.contains("sent 7"));
        } finally {
            server.close();
        }
    }

    /** The plug-ins shared one protocol handler, so opens on other threads moved its parse position. */
    @Test
    public void serversOpenedFromSeveralThreadsAtOnce() throws Exception {
        // Vector's methods are synchronized, so the five threads can add to both lists at the same
        // time.
        final Vector opened = new Vector();
        final Vector failed = new Vector();
        Thread[] threads = new Thread[5];
        for (int i = 0; i < threads.length; i++) {
            // Each thread opens its own URL, with UUID suffix 80 to 84, 20 times: 100 opens in
            // all.
            final String url = "btl2cap://localhost:" + UUID + "8" + i + ";name=Echo;receivemtu=512";
            threads[i] = new Thread() {
                public void run() {
                    for (int j = 0; j < 20; j++)
                        try {
                            opened.addElement(Connector.open(url));
                        } catch (Throwable t) {
                            failed.addElement(t);
                        }
                }
            };
            threads[i].start();
        }
        for (int i = 0; i < threads.length; i++)
            threads[i].join();
        // Every notifier opened is closed before the assertion, so a failure does not leave them
        // open.
        for (int i = 0; i < opened.size(); i++)
            ((Connection) opened.elementAt(i)).close();
        // The message lists every failure that was recorded.
        assertEquals(failed.toString(), 0, failed.size());
    }
}
