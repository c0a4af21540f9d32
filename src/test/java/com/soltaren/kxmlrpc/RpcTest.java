/*
 * Tests the validator handler served by BinaryRpcServer and HTTPRpcServer. serve registers the
 * handler under "validator1", records the server and runs it on its own thread; closeServers
 * closes every recorded server after each test. Servers are built with port 0, and clients connect
 * through getPort. call, struct and norm build requests and turn results into collections that
 * equals can compare by content. Other tests round-trip every value type through both
 * serializer/parser pairs, watch the binary server's connection listener and the client's pool,
 * and check that the HTTP server waits for a late body.
 */
package com.soltaren.kxmlrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltaren.util.io.StreamConnectionPool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The validator suite served by BinaryRpcServer and HTTPRpcServer and called through the project's
 * clients, and the two wire formats.
 */
public class RpcTest {

    /**
     * JUnit 4 creates a new instance for each test method, so this list holds only the servers of
     * the running test.
     */
    List servers = new ArrayList();

    /**
     * The handler is registered before run starts. Exceptions from run are swallowed, so a failed
     * or closed server ends its thread silently and shows up only as client errors.
     */
    RpcServer serve(final RpcServer server) {
        server.registerInvocationHandler("validator1", new ValidatorInvocationHandler());
        servers.add(server);
        new Thread() {
            public void run() {
                try {
                    server.run();
                } catch (Exception e) {
                }
            }
        }.start();
        return server;
    }

    @After
    public void closeServers() {
        for (Iterator it = servers.iterator(); it.hasNext(); )
            ((RpcServer) it.next()).close();
    }

    /**
     * Takes alternating keys and values, so an odd-length array throws
     * ArrayIndexOutOfBoundsException and a repeated key keeps its last value. Hashtable rejects
     * null keys and values.
     */
    static Hashtable struct(Object[] keysAndValues) {
        Hashtable h = new Hashtable();
        for (int i = 0; i < keysAndValues.length; i += 2)
            h.put(keysAndValues[i], keysAndValues[i + 1]);
        return h;
    }

    /**
     * Sends exactly one parameter. A fault fails the test with the method name and the fault
     * struct in the message.
     */
    static Object call(RpcClient client, String method, Object arg) throws Exception {
        XmlRpcCall c = new XmlRpcCall(method);
        c.add(arg);
        XmlRpcResponse r = client.invoke(c);
        assertFalse(method + ": " + r.getResponse(), r.isFaultResponse());
        return r.getResponse();
    }

    /** Arrays, Vectors and blobs as lists and structs as maps, so that equals compares contents. */
    static Object norm(Object o) {
        // A byte[] becomes a list of Byte, so {1, 2, -1} gives [1, 2, -1]. A Vector is turned into
        // an array and goes through the Object[] branch, so a Vector and an array with the same
        // elements normalise to equal lists. A Hashtable becomes a HashMap with normalised values
        // and unchanged keys. Any other value is returned as is, so Integer 1 and Long 1 still
        // differ.
        List l = new ArrayList();
        if (o instanceof byte[]) {
            for (int i = 0; i < ((byte[]) o).length; i++)
                l.add(new Byte(((byte[]) o)[i]));
            return l;
        }
        if (o instanceof Vector)
            o = ((Vector) o).toArray();
        if (o instanceof Object[]) {
            for (int i = 0; i < ((Object[]) o).length; i++)
                l.add(norm(((Object[]) o)[i]));
            return l;
        }
        if (o instanceof Hashtable) {
            Map m = new HashMap();
            for (Iterator it = ((Hashtable) o).entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                m.put(e.getKey(), norm(e.getValue()));
            }
            return m;
        }
        return o;
    }

    @Test(timeout = 30000)
    public void clientsPrintCallAndResponseFromBothServers() throws Exception {
        int binary = serve(new BinaryRpcServer(0, true)).getPort();
        int http = serve(new HTTPRpcServer(0, true, true)).getPort();
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both clients print to standard output, which is captured with autoflush. The finally
        // restores it even when a client's main throws.
        System.setOut(new PrintStream(out, true));
        try {
            BinaryRpcClient.main(new String[] {"localhost", "" + binary, "validator1.simpleStructReturnTest", "5"});
            // The argument holds two '<', one '>', one '&', one apostrophe and one quote, matching
            // the counts asserted below. The escaped form expected at 305 replaces '<', '>' and
            // '&' but leaves both quote characters as they are.
            HTTPRpcClient.main(new String[] {"localhost", "" + http, "/RPC2", "validator1.countTheEntities", "<a&b>'\"<"});
        } finally {
            System.setOut(stdout);
        }
        String s = out.toString("UTF-8");
        assertTrue(s, s.contains("<methodName>validator1.simpleStructReturnTest</methodName><params><param><value><i4>5</i4></value></param></params>"));
        // simpleStructReturnTest with 5 returns 5 times 10, 100 and 1000: 50, 500 and 5000.
        assertTrue(s, s.contains("<member><name>times10</name><value><i4>50</i4></value></member>"));
        assertTrue(s, s.contains("<member><name>times100</name><value><i4>500</i4></value></member>"));
        assertTrue(s, s.contains("<member><name>times1000</name><value><i4>5000</i4></value></member>"));
        assertTrue(s, s.contains("<value><string>&lt;a&amp;b&gt;'\"&lt;</string></value>"));
        assertTrue(s, s.contains("<member><name>ctLeftAngleBrackets</name><value><i4>2</i4></value></member>"));
        assertTrue(s, s.contains("<member><name>ctRightAngleBrackets</name><value><i4>1</i4></value></member>"));
        assertTrue(s, s.contains("<member><name>ctAmpersands</name><value><i4>1</i4></value></member>"));
        assertTrue(s, s.contains("<member><name>ctApostrophes</name><value><i4>1</i4></value></member>"));
        assertTrue(s, s.contains("<member><name>ctQuotes</name><value><i4>1</i4></value></member>"));
    }

    @Test(timeout = 30000)
    public void validatorSuiteOverBothProtocols() throws Exception {
        // One client per protocol, each talking to its own newly started server.
        RpcClient[] clients = {
            new BinaryRpcClient("localhost", serve(new BinaryRpcServer(0, true)).getPort()),
            new HTTPRpcClient("localhost", serve(new HTTPRpcServer(0, true, true)).getPort(), "/RPC2")};
        Hashtable stooges = struct(new Object[] {"moe", new Integer(1), "larry", new Integer(2), "curly", new Integer(3)});
        Date date = new Date(1085000000000L);
        Object[] manyTypes = {new Integer(-7), Boolean.TRUE, "s", XmlRpcDouble.valueOf("2.25"), date, new byte[] {1, 2, -1}};
        for (int i = 0; i < clients.length; i++) {
            RpcClient c = clients[i];
            // The curly members of the two structs add up: 2 + 3 = 5.
            assertEquals(new Integer(5), call(c, "validator1.arrayOfStructsTest", new Object[] {
                struct(new Object[] {"curly", new Integer(2), "moe", new Integer(9)}), struct(new Object[] {"curly", new Integer(3)})}));
            // moe + larry + curly = 1 + 2 + 3 = 6.
            assertEquals(new Integer(6), call(c, "validator1.easyStructTest", stooges));
            Hashtable echo = struct(new Object[] {"a", "b", "n", struct(new Object[] {"x", new Integer(1)})});
            assertEquals(echo, call(c, "validator1.echoStructTest", echo));
            XmlRpcCall many = new XmlRpcCall("validator1.manyTypesTest");
            for (int j = 0; j < manyTypes.length; j++)
                many.add(manyTypes[j]);
            // invoke is called directly because the call has six parameters. Both sides go through
            // norm, since byte[] and Object[] compare by identity.
            assertEquals(norm(manyTypes), norm(c.invoke(many).getResponse()));
            // "first" joined to "last" gives "firstlast"; the middle element is not used.
            assertEquals("firstlast", call(c, "validator1.moderateSizeArrayCheck", new Object[] {"first", "middle", "last"}));
            // The stooges struct is found under the path 2000, 04, 01, so the sum is 6 again.
            assertEquals(new Integer(6), call(c, "validator1.nestedStructTest", struct(new Object[] {
                "2000", struct(new Object[] {"04", struct(new Object[] {"01", stooges})})})));
            // an unknown method, with no marshaller for the exception: fault -1 "class: message"
            XmlRpcResponse fault = c.invoke(new XmlRpcCall("validator1.nosuch"));
            assertTrue(fault.isFaultResponse());
            assertEquals(struct(new Object[] {"faultCode", new Integer(-1),
                "faultString", "com.soltaren.kxmlrpc.XmlRpcException: unknown method: nosuch"}), fault.getResponse());
        }
    }

    @Test(timeout = 30000)
    public void serializersAndParsersAgreeOnEveryType() throws Exception {
        // Covers the edges of each type: the smallest int, a long above 32 bits (1L << 40 =
        // 1099511627776), both booleans, a string with XML specials, CR, LF, tab and non-ASCII
        // characters, the empty string, empty and non-empty blobs, null, a nested struct and
        // array, and an empty array and struct.
        Object[] values = {new Integer(Integer.MIN_VALUE), new Long(1L << 40), Boolean.TRUE, Boolean.FALSE,
            "<a & b>\r\n\t'q' \"x\" \u00fc\u20ac", "", XmlRpcDouble.valueOf("-12.50"), new Date(1085000000000L),
            new byte[] {0, 1, -1, 127, -128}, new byte[0], null,
            struct(new Object[] {"k", new Integer(1), "nested", struct(new Object[] {"s", "x"}), "arr", new Object[] {"y"}}),
            new Object[] {new Integer(2), new Object[0], new Hashtable()}};
        Vector vector = new Vector();
        vector.addElement("v");
        XmlRpcCall call = new XmlRpcCall("some/handler.method");
        for (int i = 0; i < values.length; i++)
            call.add(values[i]);
        // The Vector is added apart from the array so that its conversion by norm into the same
        // list form as an array is checked too.
        call.add(vector);
        // The expected list comes from what the call stored, so only the serialize and parse step
        // is being tested.
        List expected = (List) norm(call.getParameters());
        Serializer[] serializers = {new XmlRpcSerializer(), new BinarySerializer()};
        Parser[] parsers = {new XmlRpcParser(), new BinaryParser()};
        // Index i pairs each serializer with its own parser; the two formats are never mixed.
        for (int i = 0; i < 2; i++) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            serializers[i].serialize(call, os);
            XmlRpcCall parsed = parsers[i].parseCall(new ByteArrayInputStream(os.toByteArray()));
            assertEquals("some/handler.method", parsed.getMethodName());
            assertEquals(expected, norm(parsed.getParameters()));

            // One response carries the whole values array and the other is a fault with code 4.
            XmlRpcResponse[] responses = {new XmlRpcResponse(values), new XmlRpcResponse(4, "Too many parameters.")};
            for (int j = 0; j < responses.length; j++) {
                os = new ByteArrayOutputStream();
                serializers[i].serialize(responses[j], os);
                XmlRpcResponse r = parsers[i].parseResponse(new ByteArrayInputStream(os.toByteArray()));
                assertEquals(responses[j].isFaultResponse(), r.isFaultResponse());
                assertEquals(norm(responses[j].getResponse()), norm(r.getResponse()));
            }
        }
    }

    @Test(timeout = 30000)
    public void binaryServerReportsConnectionClose() throws Exception {
        // Guarded by its own monitor, since the listener runs on server threads. A close event
        // also wakes the waiting test thread.
        final List events = new ArrayList();
        RpcServer server = serve(new BinaryRpcServer(0, true));
        server.setConnectionListener(new ConnectionListener() {
            public void onConnectionOpen(Socket s) {
                synchronized (events) {
                    events.add("open " + s.getPort());
                }
            }

            public void onConnectionClose(Socket s) {
                synchronized (events) {
                    events.add("close " + s.getPort());
                    events.notifyAll();
                }
            }
        });
        String url = "socket://localhost:" + server.getPort();
        call(new BinaryRpcClient("localhost", server.getPort()), "validator1.simpleStructReturnTest", new Integer(1));
        StreamConnectionPool pool = BinaryRpcClient.getPool();
        // Takes a connection for this URL from the client's shared pool and closes it, which ends
        // the connection on the server side.
        pool.close(pool.take(url));
        synchronized (events) {
            // Waits at most 5 s in 100 ms slices. wait releases the monitor so the listener can
            // add its events.
            for (long end = System.currentTimeMillis() + 5000; events.size() < 2 && System.currentTimeMillis() < end; )
                events.wait(100);
            assertEquals(2, events.size());
            // Both events record the client socket's port, so the close must name the same
            // connection that was opened.
            assertEquals(((String) events.get(0)).replace("open", "close"), events.get(1));
        }
    }

    @Test(timeout = 30000)
    public void binaryClientDropsConnectionAfterBadReply() throws Exception {
        // a server that answers every call with a stray byte, then a valid response
        final ServerSocket ss = new ServerSocket(0);
        // Fake server: for each connection it parses a call and writes one extra byte ahead of a
        // valid "stale" response, repeating until a parse or write fails and then closing that
        // socket. Closing ss in the finally makes accept throw, which ends this thread.
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket s = ss.accept();
                        try {
                            while (true) {
                                new BinaryParser().parseCall(s.getInputStream());
                                s.getOutputStream().write(0x7f);
                                new BinarySerializer().serialize(new XmlRpcResponse("stale"), s.getOutputStream());
                            }
                        } catch (Exception e) {
                            s.close();
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
        try {
            RpcClient client = new BinaryRpcClient("localhost", ss.getLocalPort());
            // Each call must throw XmlRpcException. A call that returned normally would have read
            // the stale response left behind by an earlier bad reply.
            for (int i = 0; i < 5; i++) { // more than the pool holds
                try {
                    client.invoke(new XmlRpcCall("validator1.simpleStructReturnTest"));
                    fail("call " + i + " returned the stale response of a bad reply");
                } catch (XmlRpcException expected) {
                }
            }
            // a connection closed while another thread waits for the full pool wakes that thread
            final StreamConnectionPool pool = new StreamConnectionPool(60000, 1);
            // The first take holds the pool's only entry here. The second take at 451 can finish
            // only once the other thread closes that entry about 300 ms later; the 30 s timeout
            // catches a hang.
            final StreamConnectionPool.PoolEntry first = pool.take("socket://localhost:" + ss.getLocalPort());
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                    }
                    pool.close(first);
                }
            }.start();
            pool.close(pool.take("socket://localhost:" + ss.getLocalPort()));
        } finally {
            // Closing the listening socket also ends the fake server thread.
            ss.close();
        }
    }

    @Test(timeout = 30000)
    public void httpServerWaitsForABodySentAfterAPause() throws Exception {
        int port = serve(new HTTPRpcServer(0, true, true)).getPort();
        XmlRpcCall c = new XmlRpcCall("validator1.countTheEntities");
        c.add("<a>");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        new XmlRpcSerializer().serialize(c, body);
        Socket s = new Socket("localhost", port);
        OutputStream os = s.getOutputStream();
        // Only the headers are sent first. Content-Length is the size of the serialized body, and
        // Connection: close makes the server close the socket after replying, so readAllBytes
        // returns.
        os.write(("POST /RPC2 HTTP/1.1\r\nContent-Type: text/xml\r\nContent-Length: " + body.size()
            + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
        os.flush();
        Thread.sleep(1500); // longer than the server's idle timeout between requests
        os.write(body.toByteArray());
        os.flush();
        String reply = new String(s.getInputStream().readAllBytes(), "UTF-8");
        s.close();
        // The argument "<a>" contains a single '<', so the count is 1.
        assertTrue(reply, reply.contains("<member><name>ctLeftAngleBrackets</name><value><i4>1</i4></value></member>"));
    }
}
