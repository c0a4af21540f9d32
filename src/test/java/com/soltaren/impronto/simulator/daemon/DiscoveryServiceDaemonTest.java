/*
 * Starts DiscoveryServiceImpl in a child VM against an RMI registry created here on a free port.
 * It polls that registry until the service is bound, then asks the service for the boot parameters
 * of a new device.
 */
package com.soltaren.impronto.simulator.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.soltaren.impronto.simulator.vstack.VStackBootParameters;
import com.soltaren.impronto.test.Simulation;

import java.rmi.NotBoundException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import org.junit.Test;

/**
 * The standalone daemon, started as its users start it, in a VM of its own.
 */
public class DiscoveryServiceDaemonTest {

    @Test(timeout = 60000)
    public void daemonBindsInARunningRegistry() throws Exception {
        int port = Simulation.freePort();
        // The registry lives in this VM; its port and a free XML-RPC port are set as properties
        // before the child starts.
        Registry registry = LocateRegistry.createRegistry(port);
        System.setProperty("impronto.discovery.rmi.registry.port", "" + port);
        System.setProperty("impronto.discovery.xmlrpc.port", "" + Simulation.freePort());
        Simulation.Child daemon = Simulation.start(null, DiscoveryServiceImpl.class.getName());
        try {
            DiscoveryService ds = null;
            // Up to 150 lookups 100 ms apart, about 15 seconds, while the child starts and binds.
            for (int i = 0; ds == null && i < 150; i++) {
                try {
                    ds = (DiscoveryService) registry.lookup("impronto.DiscoveryService");
                } catch (NotBoundException e) {
                    Thread.sleep(100);
                }
            }
            // On failure, the message is the daemon's output.
            assertNotNull(daemon.output(), ds);
            VStackBootParameters p = ds.getVStackBootParameters("Nobody");
            assertEquals("Nobody", p.getFriendlyName());
            // The address comes back as a 12-character string.
            assertEquals(12, p.getBluetoothAddress().length());
        } finally {
            daemon.stop();
        }
    }
}
