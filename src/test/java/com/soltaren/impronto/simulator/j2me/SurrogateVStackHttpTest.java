/*
 * Starts the discovery service with HTTP transport, has it launch a surrogate for "Phone1", and
 * plays the phone over HTTP. Method names are built from the object ids the surrogate returns. A
 * bad inquiry access code must come back as an XML-RPC fault naming the exception class and its
 * message.
 */
package com.soltaren.impronto.simulator.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltaren.impronto.simulator.daemon.DiscoveryServiceImpl;
import com.soltaren.impronto.test.Simulation;
import com.soltaren.kxmlrpc.HTTPRpcClient;
import com.soltaren.kxmlrpc.RpcClient;
import com.soltaren.kxmlrpc.XmlRpcCall;
import com.soltaren.kxmlrpc.XmlRpcResponse;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

/**
 * With impronto.discovery.xmlrpc.usehttp set, the discovery service and the surrogate serve
 * XML-RPC over HTTP; an exception thrown by the stack reaches the phone as a fault.
 */
public class SurrogateVStackHttpTest {

    /**
     * Kept for tearDown, which stops the service and removes the surrogate's output files.
     */
    DiscoveryServiceImpl ds;
    int port;

    @After
    public void tearDown() throws Exception {
        SurrogateVStackTest.stop(ds, port);
    }

    @Test(timeout = 60000)
    public void phoneOverHttpGetsStackExceptionAsFault() throws Exception {
        // Set before startDiscoveryService, so the service starts with HTTP.
        System.setProperty("impronto.discovery.xmlrpc.usehttp", "true");
        ds = Simulation.startDiscoveryService(null);
        // The discovery service's XML-RPC port is read from the property after the start.
        RpcClient toDs = new HTTPRpcClient("localhost", Integer.parseInt(System.getProperty("impronto.discovery.xmlrpc.port")), "/RPC2");
        // The reply is the port of the launched surrogate.
        port = ((Integer) SurrogateVStackTest.call(toDs, "DiscoveryService.launchSurrogateVStack", new Object[] {"Phone1"})).intValue();

        RpcClient phone = new HTTPRpcClient("localhost", port, "/RPC2");
        // Returns an id; calls on that object are named "<id>.<method>".
        String local = (String) SurrogateVStackTest.call(phone, "javax/bluetooth/LocalDevice.getLocalDevice");
        assertEquals("Phone1", SurrogateVStackTest.call(phone, local + ".getFriendlyName"));
        String agent = (String) SurrogateVStackTest.call(phone, local + ".getDiscoveryAgent");
        XmlRpcCall bad = new XmlRpcCall(agent + ".startInquiry");
        bad.add(new Integer(0)); // neither GIAC nor LIAC
        bad.add("lsnr1");
        XmlRpcResponse fault = phone.invoke(bad);
        assertTrue(fault.isFaultResponse());
        // A fault's response is a Hashtable holding faultClass and faultString.
        Hashtable h = (Hashtable) fault.getResponse();
        assertEquals("java.lang.IllegalArgumentException", h.get("faultClass"));
        assertEquals("invalid access code", h.get("faultString"));
    }
}
