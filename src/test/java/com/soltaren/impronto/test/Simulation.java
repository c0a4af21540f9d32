package com.soltaren.impronto.test;

import com.soltaren.impronto.simulator.daemon.DiscoveryServiceImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.List;

/**
 * Test fixture: an RMI registry and the discovery service on free ports in this VM, and simulated
 * devices in VMs of their own (a VM holds one local device).
 */
public class Simulation {

    static final String[] PASSED_ON = {
        "impronto.discovery.rmi.registry.host", "impronto.discovery.rmi.registry.port",
        "impronto.discovery.rmi.name", "impronto.discovery.xmlrpc.port",
        "impronto.discovery.configdir", "bluetooth.inquiry.time"};

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Starts a registry and the discovery service, and points this VM (and the devices it starts)
     * at them. A null configDir makes a new empty one.
     */
    public static DiscoveryServiceImpl startDiscoveryService(File configDir) throws Exception {
        if (configDir == null)
            configDir = Files.createTempDirectory("impronto").toFile();
        int registryPort = freePort();
        System.setProperty("impronto.discovery.rmi.registry.host", "localhost");
        System.setProperty("impronto.discovery.rmi.registry.port", "" + registryPort);
        System.setProperty("impronto.discovery.xmlrpc.port", "" + freePort());
        System.setProperty("impronto.discovery.configdir", configDir.getPath());
        System.setProperty("bluetooth.inquiry.time", "2");
        LocateRegistry.createRegistry(registryPort);
        DiscoveryServiceImpl ds = new DiscoveryServiceImpl();
        ds.start();
        return ds;
    }

    /**
     * Starts mainClass with args in a new VM, as the simulated device name (null for none).
     */
    public static Child start(String name, String mainClass, String... args) throws IOException {
        List cmd = new ArrayList();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        for (int i = 0; i < PASSED_ON.length; i++)
            if (System.getProperty(PASSED_ON[i]) != null)
                cmd.add("-D" + PASSED_ON[i] + "=" + System.getProperty(PASSED_ON[i]));
        if (name != null)
            cmd.add("-Dimpronto.localdevice.friendlyname=" + name);
        cmd.add("-Dlog4j.configuration=none");
        cmd.add(mainClass);
        for (int i = 0; i < args.length; i++)
            cmd.add(args[i]);
        return new Child(new ProcessBuilder(cmd).redirectErrorStream(true).start());
    }

    /** A child VM whose output is collected and whose standard input can be written. */
    public static class Child {
        public final Process process;
        private final StringBuffer output = new StringBuffer();
        private final PrintWriter in;

        public Child(Process p) {
            process = p;
            in = new PrintWriter(p.getOutputStream(), true);
            Thread t = new Thread() {
                public void run() {
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                        for (String line; (line = r.readLine()) != null; ) {
                            synchronized (output) {
                                output.append(line).append('\n');
                                output.notifyAll();
                            }
                        }
                    } catch (IOException e) {
                    }
                }
            };
            t.setDaemon(true);
            t.start();
        }

        public void send(String line) {
            in.println(line);
        }

        public String output() {
            synchronized (output) {
                return output.toString();
            }
        }

        /** Waits up to millis for text to appear in the output; returns the output so far. */
        public String expect(String text, long millis) throws InterruptedException {
            return expect(text, 0, millis);
        }

        /** Sends line, waits up to millis for text after it; returns what was printed since. */
        public String run(String line, String text, long millis) throws InterruptedException {
            int from = output().length();
            send(line);
            return expect(text, from, millis).substring(from);
        }

        String expect(String text, int from, long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            synchronized (output) {
                while (output.indexOf(text, from) == -1) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0)
                        throw new AssertionError("no \"" + text + "\" in:\n" + output.substring(from));
                    output.wait(left);
                }
                return output.toString();
            }
        }

        public void stop() {
            process.destroyForcibly();
        }
    }
}
