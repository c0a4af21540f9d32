/*
 * Runs a command-driven Bluetooth client in a child VM. main reads standard input a line at a
 * time, splits each line on single spaces and dispatches on the first word to search, stream,
 * l2cap, obex or flood, or to the static held vector for "hold" and "release". Each command ends
 * with "end" whether it worked or threw, so the parent can read the replies in lock step. Any
 * Throwable is printed with its stack trace and an "error" line instead of ending the loop.
 * Connections from "hold" stay open across commands until "release".
 */
package com.soltaren.io.protocol;

import com.soltaren.impronto.discovery.BlockingDiscoveryListener;
import com.soltaren.impronto.simulator.vstack.LocalVStack;
import com.soltaren.impronto.simulator.vstack.SecurityInput;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.obex.Authenticator;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.PasswordAuthentication;

/**
 * A client device for the tests, run in a child VM: reads one command a line from standard input
 * and prints what it saw, ending each command with "end".
 * <pre>
 * search ADDR UUID [ATTR]      prints "url URL" for each record found, and "attr VALUE"
 * stream URL TEXT              sends TEXT and a newline, prints "got LINE"
 * l2cap URL TEXT               prints "mtu TRANSMIT RECEIVE", sends TEXT, prints "got TEXT"
 * obex URL [PASSWORD]          connect, put, get, setpath, delete, disconnect: prints the codes
 * hold URL                     opens a connection and keeps it open until "release" closes all
 * flood URL                    sends one-byte L2CAP packets, printing "sent N", until "send failed"
 * </pre>
 * An argument is the PIN that this device's user enters when asked.
 */
public class Peer {

    /**
     * Connections opened by "hold", oldest first. "release" closes the front one and then removes
     * it, so a close that throws leaves that connection and all later ones here and goes to main's
     * catch.
     */
    static Vector held = new Vector();

    public static void main(final String[] args) throws Exception {
        // With a PIN argument, the simulated stack answers every secret prompt with that PIN and
        // grants every authorisation prompt. Without an argument, no security input is set here.
        if (args.length > 0)
            LocalVStack.getLocalVStack().setSecurityInput(new SecurityInput() {
                public String getUserSecret(String prompt) {
                    return args[0];
                }

                public boolean isAuthorised(String prompt) {
                    return true;
                }
            });
        // The address is printed before any command is read, so the first line the parent sees is
        // this device's address.
        System.out.println("address " + LocalDevice.getLocalDevice().getBluetoothAddress());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // Splitting on single spaces means TEXT cannot contain a space. A missing word, such
            // as "stream URL" with no text, raises ArrayIndexOutOfBoundsException, which comes
            // back as an error line.
            String[] w = line.split(" ");
            try {
                // The optional fourth word is read as hex, so "search ADDR UUID 100" asks for
                // attribute 256. Without it, -1 means no attribute set is passed.
                if (w[0].equals("search"))
                    search(w[1], new UUID(w[2], false), w.length > 3 ? Integer.parseInt(w[3], 16) : -1);
                else if (w[0].equals("stream"))
                    stream(w[1], w[2]);
                else if (w[0].equals("l2cap"))
                    l2cap(w[1], w[2]);
                else if (w[0].equals("obex"))
                    obex(w[1], w.length > 2 ? w[2] : null);
                else if (w[0].equals("flood"))
                    flood(w[1]);
                else if (w[0].equals("hold"))
                    held.addElement(Connector.open(w[1]));
                else if (w[0].equals("release"))
                    for (; !held.isEmpty(); held.removeElementAt(0))
                        ((Connection) held.elementAt(0)).close();
            } catch (Throwable t) {
                // The trace goes to standard output, not standard error, so it reaches the parent
                // on the same stream and before "end".
                t.printStackTrace(System.out);
                System.out.println("error " + t);
            }
            // Printed after every line, including empty or unknown commands, which match no branch
            // and do nothing.
            System.out.println("end");
        }
        // End of standard input is the only way out of the loop. exit(0) then ends the VM, even
        // with held connections still open.
        System.exit(0);
    }

    static void search(String address, UUID uuid, int attr) throws Exception {
        // RemoteDevice's constructor is protected, so an empty anonymous subclass builds the
        // device from the address.
        RemoteDevice device = new RemoteDevice(address) {};
        BlockingDiscoveryListener listener = new BlockingDiscoveryListener();
        // A null attribute set asks only for the default attributes; otherwise the single
        // requested ID is added.
        LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(
                attr == -1 ? null : new int[] {attr}, new UUID[] {uuid}, device, listener);
        ServiceRecord[] records = listener.getServiceRecords();
        // The null test covers a listener that yields no record array, and then only "end"
        // follows.
        for (int i = 0; records != null && i < records.length; i++) {
            // Each URL is built without authentication or encryption and with master set to false.
            System.out.println("url " + records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
            // value stays null when no attribute was asked for or the record lacks it, and then no
            // "attr" line is printed.
            DataElement value = attr == -1 ? null : records[i].getAttributeValue(attr);
            if (value != null)
                System.out.println("attr " + value.getValue());
        }
    }

    static void stream(String url, String text) throws Exception {
        StreamConnection conn = (StreamConnection) Connector.open(url);
        OutputStream out = conn.openOutputStream();
        InputStream in = conn.openInputStream();
        // The newline marks the end of the message. Bytes use the platform charset, and on the way
        // back each byte is cast to char, so only single-byte characters round-trip intact.
        out.write((text + "\n").getBytes());
        out.flush();
        StringBuffer got = new StringBuffer();
        // Reading stops at the first newline or at end of stream, so a peer that closes without a
        // newline still produces a "got" line.
        for (int c; (c = in.read()) != -1 && c != '\n'; )
            got.append((char) c);
        System.out.println("got " + got);
        conn.close();
    }

    static void l2cap(String url, String text) throws Exception {
        L2CAPConnection conn = (L2CAPConnection) Connector.open(url);
        System.out.println("mtu " + conn.getTransmitMTU() + " " + conn.getReceiveMTU());
        conn.send(text.getBytes());
        // The buffer is sized to the receive MTU, the largest packet the connection accepts. One
        // receive returns one packet of n bytes.
        byte[] buf = new byte[conn.getReceiveMTU()];
        int n = conn.receive(buf);
        System.out.println("got " + new String(buf, 0, n));
        conn.close();
    }

    static void flood(String url) throws Exception {
        L2CAPConnection conn = (L2CAPConnection) Connector.open(url);
        try {
            // The count starts at 1, so "sent N" is the number of packets accepted so far. Only an
            // IOException from send ends the loop here; any other exception goes to main's catch.
            for (int i = 1; ; i++) {
                conn.send(new byte[1]);
                System.out.println("sent " + i);
            }
        } catch (java.io.IOException e) {
            System.out.println("send failed: " + e);
        }
    }

    static void obex(String url, final String password) throws Exception {
        ClientSession session = (ClientSession) Connector.open(url);
        // With a password, any challenge is printed with its realm and answered with user name
        // "peer" and that password.
        if (password != null)
            session.setAuthenticator(new Authenticator() {
                public PasswordAuthentication onAuthenticationChallenge(String realm, boolean userId, boolean full) {
                    System.out.println("challenge " + realm);
                    return new PasswordAuthentication("peer".getBytes(), password.getBytes());
                }

                public byte[] onAuthenticationResponse(byte[] userName) {
                    return null;
                }
            });
        // The finally closes the session even when one of the steps throws.
        try {
            obex(session);
        } finally {
            session.close();
        }
    }

    /**
     * Runs a fixed sequence on one session and prints each response code in hex: connect, put
     * note.txt, get it back, setpath into "folder", delete note.txt, disconnect. The delete is
     * sent after setpath, so it names note.txt in the new folder.
     */
    static void obex(ClientSession session) throws Exception {
        HeaderSet reply = session.connect(null);
        System.out.println("connect " + Integer.toHexString(reply.getResponseCode()));

        HeaderSet headers = session.createHeaderSet();
        headers.setHeader(0x01, "note.txt"); // Name
        Operation put = session.put(headers);
        OutputStream out = put.openOutputStream();
        out.write("put body".getBytes());
        // Closing the output stream ends the put body before the response code is read.
        out.close();
        System.out.println("put " + Integer.toHexString(put.getResponseCode()));
        put.close();

        headers = session.createHeaderSet();
        headers.setHeader(0x01, "note.txt");
        Operation get = session.get(headers);
        InputStream in = get.openInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1; )
            body.write(c);
        // The body is read to end of stream. The type is printed as getType returns it, so a
        // missing type shows as "null".
        System.out.println("get " + Integer.toHexString(get.getResponseCode()) + " " + get.getType() + " " + body);
        get.close();

        headers = session.createHeaderSet();
        headers.setHeader(0x01, "folder");
        // false means no backing up to the parent, and true asks for the folder to be created if
        // it is absent.
        System.out.println("setpath " + Integer.toHexString(session.setPath(headers, false, true).getResponseCode()));

        headers = session.createHeaderSet();
        headers.setHeader(0x01, "note.txt");
        System.out.println("delete " + Integer.toHexString(session.delete(headers).getResponseCode()));

        System.out.println("disconnect " + Integer.toHexString(session.disconnect(null).getResponseCode()));
    }
}
