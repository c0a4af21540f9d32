/*
 * Launches a surrogate for "Phone1" through the discovery service and calls JSR-82 methods on it
 * over BinaryRpcClient, naming each remote object by the id returned. The main test checks
 * registration, inquiry events and a fault for a second inquiry. It also checks that hanging up on
 * the surrogate closes its server and that hanging up on the discovery service unregisters the
 * device. Other tests check that skeletons keep one data channel port, how the throwable
 * marshaller rebuilds exceptions, and that data element strings round trip.
 */
package com.soltaren.impronto.simulator.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltaren.impronto.discovery.DataElementHelper;
import com.soltaren.impronto.simulator.daemon.DiscoveryServiceImpl;
import com.soltaren.impronto.simulator.j2me.marshaller.simple.ThrowableMarshaller;
import com.soltaren.impronto.simulator.j2me.skel.L2CAPConnection_Skel;
import com.soltaren.impronto.simulator.j2me.skel.StreamConnection_Skel;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.impronto.test.Simulation;
import com.soltaren.kxmlrpc.BinaryRpcClient;
import com.soltaren.kxmlrpc.RpcClient;
import com.soltaren.kxmlrpc.XmlRpcCall;
import com.soltaren.kxmlrpc.XmlRpcResponse;
import com.soltaren.util.io.StreamConnectionPool;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * A phone played by BinaryRpcClient: it asks the discovery service (in this VM) for a surrogate
 * stack, then makes its JSR-82 calls through the surrogate's port. This VM is the device
 * "Other" that the phone's inquiry finds.
 */
public class SurrogateVStackTest {

    /**
     * Set by the test and stopped by tearDown.
     */
    DiscoveryServiceImpl ds;
    /**
     * The last surrogate's port, used by tearDown to remove its files; 0 skips that.
     */
    int port;

    @After
    public void tearDown() throws Exception {
        stop(ds, port);
    }

    /** Stops the discovery service and the surrogate it launched last, and removes its output. */
    static void stop(DiscoveryServiceImpl ds, int port) throws Exception {
        // Then, for a nonzero port, retries every 100 ms for up to 5 seconds until port.out and
        // port.err are each absent or deleted.
        if (ds != null)
            ds.stop(); // also destroys the surrogate's VM
        // the surrogate VM writes into the working directory of the discovery service's VM
        for (long end = System.currentTimeMillis() + 5000; port != 0 && System.currentTimeMillis() < end; Thread.sleep(100))
            if ((!new File(port + ".out").exists() || new File(port + ".out").delete())
                && (!new File(port + ".err").exists() || new File(port + ".err").delete()))
                break;
    }

    /**
     * Adds the arguments in order; a fault fails the test with its response in the message,
     * otherwise the response is returned.
     */
    static Object call(RpcClient client, String method, Object[] args) throws Exception {
        XmlRpcCall c = new XmlRpcCall(method);
        for (int i = 0; i < args.length; i++)
            c.add(args[i]);
        XmlRpcResponse r = client.invoke(c);
        assertFalse(method + " gave a fault: " + r.getResponse(), r.isFaultResponse());
        return r.getResponse();
    }

    static Object call(RpcClient client, String method) throws Exception {
        return call(client, method, new Object[0]);
    }

    /** Closes the phone's pooled connection to localhost:port. */
    static void hangUp(int port) throws Exception {
        // Takes the connection that BinaryRpcClient pools for this URL and closes it, so the
        // server sees the client leave.
        StreamConnectionPool pool = BinaryRpcClient.getPool();
        pool.close(pool.take("socket://localhost:" + port));
    }

    @Test(timeout = 60000)
    public void phoneCallsThroughSurrogate() throws Exception {
        ds = Simulation.startDiscoveryService(null);
        // Set before getLocalDevice, so this VM's device is named "Other", the device the phone's
        // inquiry should find.
        System.setProperty("impronto.localdevice.friendlyname", "Other");
        String otherAddress = LocalDevice.getLocalDevice().getBluetoothAddress();

        int dsPort = Integer.parseInt(System.getProperty("impronto.discovery.xmlrpc.port"));
        RpcClient toDs = new BinaryRpcClient("localhost", dsPort);
        // The reply is the surrogate's port, kept in the field so tearDown removes that
        // surrogate's files.
        port = ((Integer) call(toDs, "DiscoveryService.launchSurrogateVStack", new Object[] {"Phone1"})).intValue();
        // another client connects to the service and leaves before the phone's stack registers
        new Socket("localhost", dsPort).close();

        RpcClient phone = new BinaryRpcClient("localhost", port);
        String local = (String) call(phone, "javax/bluetooth/LocalDevice.getLocalDevice");
        assertEquals("Phone1", call(phone, local + ".getFriendlyName"));
        String address = (String) call(phone, local + ".getBluetoothAddress");
        // The discovery service knows Phone1 by the address the phone's stack reports, compared
        // ignoring case.
        RemoteVStack registered = ds.findDeviceByName("Phone1");
        assertEquals(address.toLowerCase(), registered.getStackState().getBluetoothAddress().toLowerCase());

        String agent = (String) call(phone, local + ".getDiscoveryAgent");
        // "lsnr1" names the listener whose events are fetched later through lsnr1.getNextEvent.
        assertEquals(Boolean.TRUE, call(phone, agent + ".startInquiry", new Object[] {new Integer(DiscoveryAgent.GIAC), "lsnr1"}));
        // a second inquiry while the first runs: the stack's exception comes back as a fault
        XmlRpcCall again = new XmlRpcCall(agent + ".startInquiry");
        again.add(new Integer(DiscoveryAgent.GIAC));
        again.add("lsnr2");
        XmlRpcResponse fault = phone.invoke(again);
        assertTrue(fault.isFaultResponse());
        assertEquals("javax.bluetooth.BluetoothStateException", ((Hashtable) fault.getResponse()).get("faultClass"));
        assertEquals("already in discovery mode", ((Hashtable) fault.getResponse()).get("faultString"));

        String found = null;
        Object[] event;
        // At most 10 events: code 1 is a discovered device with its id and class, and the first
        // other code ends the loop and must be the inquiry completion.
        for (int i = 0; ; i++) {
            assertTrue("no inquiryCompleted", i < 10);
            event = (Object[]) call(phone, "lsnr1.getNextEvent");
            if (event[0].equals(new Integer(1))) { // deviceDiscovered: device, device class
                found = (String) event[1];
                assertTrue(event[2] instanceof Hashtable);
            } else
                break;
        }
        assertEquals(new Integer(0), event[0]); // inquiryCompleted(INQUIRY_COMPLETED)
        assertEquals(new Integer(0), event[1]);
        // The discovered device is this VM, with the same address and name.
        assertEquals(otherAddress, call(phone, found + ".getBluetoothAddress"));
        // false is passed as getFriendlyName's boolean argument.
        assertEquals("Other", call(phone, found + ".getFriendlyName", new Object[] {Boolean.FALSE}));

        // the phone hangs up on the surrogate: its server closes, writing to <port>.out/.err
        hangUp(port);
        File out = new File(port + ".out");
        // Waits up to 10 seconds for port.out to exist and be non-empty.
        for (long end = System.currentTimeMillis() + 10000; !out.exists() || out.length() == 0; Thread.sleep(100))
            assertTrue("no " + out.getAbsolutePath(), System.currentTimeMillis() < end);
        // Lets the surrogate finish writing before both files are read.
        Thread.sleep(200);
        assertTrue(new String(Files.readAllBytes(out.toPath())).contains("BinaryRpcServer.close()"));
        assertTrue(new String(Files.readAllBytes(new File(port + ".err").toPath())).contains("closed " + port));

        // the phone hangs up on the discovery service: the surrogate's stack is shut down
        hangUp(dsPort);
        // Polls every 200 ms until findDeviceByName throws IllegalArgumentException for the
        // unregistered name, and fails after 15 seconds.
        for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(200)) {
            try {
                ds.findDeviceByName("Phone1");
            } catch (IllegalArgumentException gone) {
                break;
            }
            if (System.currentTimeMillis() > end)
                fail("Phone1 still registered");
        }
    }

    @Test(timeout = 10000)
    public void dataChannelPortAskedTwiceBeforeThePhoneConnects() throws Exception {
        // Every proxied method returns null, so the skeletons wrap connections that do nothing.
        InvocationHandler ignore = new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                return null;
            }
        };
        ClassLoader cl = getClass().getClassLoader();
        L2CAPConnection_Skel l2cap = new L2CAPConnection_Skel(
            (L2CAPConnection) Proxy.newProxyInstance(cl, new Class[] {L2CAPConnection.class}, ignore));
        StreamConnection_Skel stream = new StreamConnection_Skel(
            (StreamConnection) Proxy.newProxyInstance(cl, new Class[] {StreamConnection.class}, ignore));
        int l2capPort = l2cap.getDataChannelPort();
        int streamPort = stream.getDataChannelPort();
        Thread.sleep(300); // both channels now wait for the phone to connect
        // A second call while the first channel waits for the phone returns the same port instead
        // of opening another.
        assertEquals(l2capPort, l2cap.getDataChannelPort());
        assertEquals(streamPort, stream.getDataChannelPort());
        // Closing releases both waiting channels.
        l2cap.close();
        stream.close();
    }

    @Test
    public void phoneRebuildsExceptionWithoutNoArgConstructor() throws Exception {
        ThrowableMarshaller m = new ThrowableMarshaller();
        // A BluetoothStateException comes back as a Throwable whose message is the original class
        // name, ": " and the original message.
        Throwable t = (Throwable) m.unmarshall(m.marshall(new BluetoothStateException("already in discovery mode")));
        assertEquals("javax.bluetooth.BluetoothStateException: already in discovery mode", t.getMessage());
        // a class that can be rebuilt keeps its type, so the phone's catch (IOException) still works
        assertTrue(m.unmarshall(m.marshall(new IOException("connection refused"))) instanceof IOException);
    }

    @Test
    public void serviceRecordStringsRoundTrip() throws Exception {
        // A NULL element is written as "NULL".
        assertEquals("NULL", DataElementHelper.toString(new DataElement(DataElement.NULL)));
        Assume.assumeTrue("UTF-8".equals(Charset.defaultCharset().name())); // the helper uses the default charset
        DataElement name = new DataElement(DataElement.STRING, "Caf\u00e9 M\u00fcller");
        // A string with non-ASCII letters survives marshall and unmarshall unchanged.
        assertEquals("Caf\u00e9 M\u00fcller", DataElementHelper.unmarshall(DataElementHelper.marshall(name)).getValue());
    }
}
