/*
 * Runs OBEX sessions between this VM and a child VM running Peer. This VM registers services
 * through Connector.open and answers them with a logging Handler; the child finds each service by
 * a service search and drives it by text commands. Setup names this device, starts the child and
 * waits for its output. Each session test opens a notifier, hands it to serve, which accepts
 * clients on a daemon thread, then asks the peer to search and connect. It then compares the
 * peer's printed response codes with the handler's log.
 */
package com.soltaren.impronto.obex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltaren.impronto.test.Simulation;
import com.soltaren.io.protocol.Peer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.obex.Authenticator;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.PasswordAuthentication;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * OBEX over btgoep and btobl2 on two simulated devices: this VM serves, a child VM running Peer
 * is the client.
 */
public class ObexTest {

    /**
     * Base of the service UUIDs; each test appends two characters of its own ("10", "11", "20",
     * "30"), so no two services share a UUID.
     */
    static final String UUID = "1b0fa11a5ba5e11eb1ce5a5a5a5a01";
    /**
     * Header identifier given to getHeader for the object name the peer sends, such as note.txt or
     * folder.
     */
    static final int NAME = 0x01;

    static Simulation.Child peer;
    static String address;

    @BeforeClass
    public static void startDevices() throws Exception {
        Simulation.startDiscoveryService(null);
        System.setProperty("impronto.localdevice.friendlyname", "ObexServer");
        // Bluetooth address of this VM's simulated device; search sends it to the peer, and the
        // URL check expects it.
        address = LocalDevice.getLocalDevice().getBluetoothAddress();
        peer = Simulation.start("ObexClient", Peer.class.getName());
        // Blocks up to 20 seconds until the child has printed "address", so no command is sent
        // before it is ready.
        peer.expect("address", 20000);
    }

    @AfterClass
    public static void stopDevices() {
        // Null when start failed, leaving nothing to stop.
        if (peer != null)
            peer.stop();
    }

    /** Runs one Peer command and returns what it printed. */
    static String peer(String command) throws InterruptedException {
        // "end\n" marks where the command's output ends, and 30000 is the limit in milliseconds.
        return peer.run(command, "end\n", 30000);
    }

    /** Keeps what is put and gives it back on get; logs every request. */
    static class Handler extends ServerRequestHandler {
        /**
         * A StringBuffer because the session threads append to it while the test thread reads it
         * afterwards.
         */
        final StringBuffer log = new StringBuffer();
        /**
         * One-shot: when set, the next onConnect answers with a challenge and clears the flag, so
         * the client's retry is let through.
         */
        boolean challenge;
        /**
         * Body of the last put, sent back unchanged by onGet.
         */
        byte[] stored;

        public int onConnect(HeaderSet request, HeaderSet reply) {
            log.append("connect;");
            if (challenge) {
                challenge = false;
                // Realm "files", no user ID required, full access; the peer prints the realm as
                // "challenge files".
                reply.createAuthenticationChallenge("files", false, true);
                return 0xC1; // unauthorized
            }
            // The peer prints this code as "a0".
            return 0xA0;
        }

        public void onAuthenticationFailure(byte[] userName) {
            // The test expects "failure peer;" here after a response that did not match the
            // authenticator's password.
            log.append("failure " + new String(userName) + ";");
        }

        public void onDisconnect(HeaderSet request, HeaderSet reply) {
            log.append("disconnect;");
        }

        public int onSetPath(HeaderSet request, HeaderSet reply, boolean backup, boolean create) {
            try {
                // Logs the name header and both flags, e.g. "setpath folder false true;".
                log.append("setpath " + request.getHeader(NAME) + " " + backup + " " + create + ";");
            } catch (Exception e) {
                // An exception becomes part of the log, so a failing handler shows up in the
                // assertion on the log.
                log.append(e);
            }
            return 0xA0;
        }

        public int onDelete(HeaderSet request, HeaderSet reply) {
            try {
                log.append("delete " + request.getHeader(NAME) + ";");
            } catch (Exception e) {
                log.append(e);
            }
            return 0xA0;
        }

        public int onPut(Operation op) {
            try {
                InputStream in = op.openInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Copies the body one byte at a time until read returns -1 at the end of the
                // stream.
                for (int c; (c = in.read()) != -1; )
                    body.write(c);
                stored = body.toByteArray();
                // body.toString decodes with the platform default charset, giving e.g. "put
                // note.txt put body;".
                log.append("put " + op.getReceivedHeaders().getHeader(NAME) + " " + body + ";");
                op.close();
            } catch (Exception e) {
                log.append(e);
            }
            return 0xA0;
        }

        public int onGet(Operation op) {
            try {
                log.append("get " + op.getReceivedHeaders().getHeader(NAME) + ";");
                // The peer prints the type sent here, as in "get a0 text/plain".
                HeaderSet headers = createHeaderSet();
                headers.setHeader(HeaderSet.TYPE, "text/plain");
                op.sendHeaders(headers);
                OutputStream out = op.openOutputStream();
                // Sends what the last put stored.
                out.write(stored);
                out.close();
                op.close();
            } catch (Exception e) {
                log.append(e);
            }
            return 0xA0;
        }
    }

    /** Serves one client for each handler, one after the other. */
    static void serve(final SessionNotifier server, final Handler[] handlers, final Authenticator auth) throws InterruptedException {
        Thread t = new Thread() {
            public void run() {
                try {
                    // Each accepted connection is cast to Thread and joined for up to 30 seconds.
                    // The next handler's client is accepted only after the previous session ends
                    // or that wait runs out. Any exception, including the one raised when the
                    // notifier is closed, ends the loop.
                    for (int i = 0; i < handlers.length; i++)
                        ((Thread) server.acceptAndOpen(handlers[i], auth)).join(30000);
                } catch (Exception e) {
                    // the test closed the notifier
                }
            }
        };
        // A daemon thread, so a thread still blocked in acceptAndOpen cannot keep the VM alive.
        t.setDaemon(true);
        t.start();
        // Gives the thread time to reach acceptAndOpen before the peer is asked to search and
        // connect.
        Thread.sleep(300);
    }

    /** The other device's service search for uuid: the URL of the record found. */
    static String search(String uuid) throws InterruptedException {
        String out = peer("search " + address + " " + uuid);
        int i = out.indexOf("url ");
        assertTrue(out, i != -1);
        return out.substring(i + 4, out.indexOf('\n', i));
    }

    @Test
    public void sessionOverBtgoepAndBtobl2() throws Exception {
        String[] schemes = {"btgoep", "btobl2"};
        for (int i = 0; i < schemes.length; i++) {
            String uuid = UUID + "1" + i;
            SessionNotifier server = (SessionNotifier) Connector.open(schemes[i] + "://localhost:" + uuid);
            try {
                Handler handler = new Handler();
                serve(server, new Handler[] {handler}, null);
                String url = search(uuid);
                // Compared in upper case, so letter case in the address part does not matter.
                assertTrue(url, url.toUpperCase().startsWith((schemes[i] + "://" + address + ":").toUpperCase()));
                String out = peer("obex " + url);
                // The peer connects, puts, gets the body back with type text/plain, sets a path,
                // deletes and disconnects, printing each response code.
                assertTrue(out, out.contains("connect a0\nput a0\nget a0 text/plain put body\nsetpath a0\ndelete a0\ndisconnect a0\n"));
                assertEquals("connect;put note.txt put body;get note.txt;setpath folder false true;delete note.txt;disconnect;",
                        handler.log.toString());
            } finally {
                // Closes this scheme's notifier before the next one is opened.
                server.close();
            }
        }
    }

    @Test
    public void connectWithAnAuthenticationChallenge() throws Exception {
        String uuid = UUID + "20";
        SessionNotifier server = (SessionNotifier) Connector.open("btgoep://localhost:" + uuid);
        try {
            Handler[] handlers = {new Handler(), new Handler()};
            // Both sessions start challenged; each flag is cleared by its handler's first
            // onConnect.
            handlers[0].challenge = handlers[1].challenge = true;
            serve(server, handlers, new Authenticator() {
                // Gives no credentials when a client challenges the server.
                public PasswordAuthentication onAuthenticationChallenge(String realm, boolean userId, boolean full) {
                    return null;
                }

                public byte[] onAuthenticationResponse(byte[] userName) {
                    // Password "secret" for the user "peer", none for any other name.
                    return new String(userName).equals("peer") ? "secret".getBytes() : null;
                }
            });
            String url = search(uuid);
            // The trailing "secret" is the password the peer answers the challenge with, so its
            // second connect is accepted.
            String out = peer("obex " + url + " secret");
            assertTrue(out, out.contains("challenge files\nconnect a0\n"));
            assertTrue(out, out.contains("disconnect a0"));
            // Two connects: the challenged one and the retry with the right response.
            assertTrue(handlers[0].log.toString(), handlers[0].log.toString().startsWith("connect;connect;put"));

            out = peer("obex " + url + " wrong");
            assertTrue(out, out.contains("challenge files\n"));
            assertTrue(out, out.contains("error java.io.IOException: authentication failure"));
            // With "wrong" the response check fails, so the second handler logs one connect and a
            // failure for "peer", and the peer reports an IOException.
            assertEquals("connect;failure peer;", handlers[1].log.toString());
        } finally {
            server.close();
        }
    }

    @Test
    public void timeLengthAndBodyHeadersRoundTrip() throws Exception {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
        // clear zeroes every field, including the milliseconds, so the time is exact to the
        // second.
        c.clear();
        c.set(2005, Calendar.JANUARY, 1, 0, 30, 15); // 2004-12-31 23:30:15 UTC
        RequestHeaderSet h = new RequestHeaderSet();
        // The same instant under two header identifiers, each encoded in its own form.
        h.setHeader(0xC4, c);
        h.setHeader(0x44, c);
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so the length must survive as a long
        // beyond the int range.
        h.setHeader(HeaderSet.LENGTH, new Long(3000000000L));
        byte[] b = h.toByteArray();
        // ISO8859_1 maps each byte to one char, so the encoded time can be searched as text: the
        // instant in UTC with a Z suffix.
        assertTrue(new String(b, "ISO8859_1"), new String(b, "ISO8859_1").contains("20041231T233015Z"));
        RequestHeaderSet r = new RequestHeaderSet(b);
        assertEquals(c.getTimeInMillis(), ((Calendar) r.getHeader(0xC4)).getTimeInMillis());
        // Checked to whole seconds, the precision of that text form.
        assertEquals(c.getTimeInMillis() / 1000, ((Calendar) r.getHeader(0x44)).getTimeInMillis() / 1000);
        assertEquals(new Long(3000000000L), r.getHeader(HeaderSet.LENGTH));

        RequestHeaderSet x = new RequestHeaderSet();
        x.appendToBody("abc".getBytes(), 0, 3);
        RequestHeaderSet y = new RequestHeaderSet();
        // append carries x's body bytes into y, so y reports the 3 bytes of "abc".
        y.append(x);
        assertEquals(3, y.getBodyLength());
    }

    @Test
    public void getWhoseHandlerThrowsIsAnswered() throws Exception {
        String uuid = UUID + "30";
        SessionNotifier server = (SessionNotifier) Connector.open("btgoep://localhost:" + uuid);
        try {
            serve(server, new Handler[] {new Handler() {
                public int onGet(Operation op) {
                    // super.onGet sends the headers and body first; the exception comes after.
                    super.onGet(op);
                    throw new RuntimeException("boom");
                }
            }}, null);
            String out = peer("obex " + search(uuid));
            // The server still answers the get, with code d0, instead of leaving the peer waiting.
            assertTrue(out, out.contains("get d0"));
        } finally {
            server.close();
        }
    }
}
