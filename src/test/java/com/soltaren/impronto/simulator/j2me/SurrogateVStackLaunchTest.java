/*
 * Two threads call launchSurrogateVStack at once, each over its own BinaryRpcClient, and each
 * surrogate must get its own nonzero port. Afterwards the test hangs up on each surrogate, waits
 * for its error file and removes its files.
 */
package com.soltaren.impronto.simulator.j2me;

import static org.junit.Assert.assertTrue;

import com.soltaren.impronto.simulator.daemon.DiscoveryServiceImpl;
import com.soltaren.impronto.test.Simulation;
import com.soltaren.kxmlrpc.BinaryRpcClient;

import java.io.File;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

/**
 * Two phones ask the discovery service (in this VM) for a surrogate stack at the same time.
 */
public class SurrogateVStackLaunchTest {

    /**
     * Stopped in tearDown with port 0, so only the service stops there; each surrogate's files are
     * removed in the test.
     */
    DiscoveryServiceImpl ds;

    @After
    public void tearDown() throws Exception {
        SurrogateVStackTest.stop(ds, 0);
    }

    @Test(timeout = 60000)
    public void twoPhonesAskForSurrogatesAtOnce() throws Exception {
        ds = Simulation.startDiscoveryService(null);
        final int dsPort = Integer.parseInt(System.getProperty("impronto.discovery.xmlrpc.port"));
        // Written by the phone threads and read only after join; 0 means the launch call failed
        // and its stack trace was printed.
        final int[] ports = new int[2];
        Thread[] phones = new Thread[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            phones[i] = new Thread(() -> {
                try {
                    ports[n] = ((Integer) SurrogateVStackTest.call(new BinaryRpcClient("localhost", dsPort),
                        "DiscoveryService.launchSurrogateVStack", new Object[] {"Phone" + n})).intValue();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            });
            phones[i].start();
        }
        for (int i = 0; i < 2; i++) {
            phones[i].join();
            if (ports[i] == 0)
                continue;
            new Socket("localhost", ports[i]).close(); // the phone hangs up: its surrogate ends
            // The surrogate writes port.err as it ends; waiting up to 10 seconds for content lets
            // stop delete a finished file.
            File err = new File(ports[i] + ".err");
            for (long end = System.currentTimeMillis() + 10000; err.length() == 0 && System.currentTimeMillis() < end; )
                Thread.sleep(100);
            // With a null service, this only removes this surrogate's files.
            SurrogateVStackTest.stop(null, ports[i]);
        }
        // Both launches succeeded, on different ports.
        assertTrue(ports[0] + " " + ports[1], ports[0] != 0 && ports[1] != 0 && ports[0] != ports[1]);
    }
}
