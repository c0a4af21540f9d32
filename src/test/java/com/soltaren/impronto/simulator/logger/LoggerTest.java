package com.soltaren.impronto.simulator.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soltaren.impronto.simulator.ServiceClassBean;
import com.soltaren.impronto.simulator.daemon.DiscoveryServiceFactory;
import com.soltaren.impronto.simulator.event.bcc.BCCEvent;
import com.soltaren.impronto.simulator.event.sdp.DeviceServiceClassChangeEvent;
import com.soltaren.impronto.simulator.ui.Gui;
import com.soltaren.impronto.simulator.ui.SimDevice;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.impronto.simulator.vstack.UpdateStackCommand;
import com.soltaren.impronto.test.Simulation;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GraphicalLogger, SimpleLogger and the log window's event filter, on a device running in a VM of
 * its own.
 */
public class LoggerTest {

    static Simulation.Child eta;
    static RemoteVStack stack;
    static int serviceClasses = 0x100000;

    @BeforeClass
    public static void startADevice() throws Exception {
        Simulation.startDiscoveryService(null);
        eta = Simulation.start("eta", SimDevice.class.getName());
        eta.expect("ready", 30000);
        stack = DiscoveryServiceFactory.connect().findDeviceByName("eta");
    }

    @AfterClass
    public static void stopTheDevice() throws Exception {
        eta.send("quit");
        eta.process.waitFor(10, TimeUnit.SECONDS);
        eta.stop();
    }

    /** Makes the device send a service class change event, with a new value each time. */
    static String serviceClassChange() throws Exception {
        serviceClasses <<= 1;
        UpdateStackCommand update = new UpdateStackCommand();
        update.addUpdate("serviceClasses", new ServiceClassBean(serviceClasses));
        stack.execute(update);
        return "sdp-service-class-change " + new DeviceServiceClassChangeEvent(new Object[] {new Integer(serviceClasses)}).getCallParametersAsString();
    }

    /** Starts a logger program as a user does, with this test's discovery service. */
    static Process program(String mainClass, String name) throws Exception {
        List cmd = new ArrayList();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        String[] keys = {"impronto.discovery.rmi.registry.host", "impronto.discovery.rmi.registry.port"};
        for (int i = 0; i < keys.length; i++)
            cmd.add("-D" + keys[i] + "=" + System.getProperty(keys[i]));
        cmd.add(mainClass);
        cmd.add(name);
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    static StringBuffer collect(final Process p) {
        final StringBuffer out = new StringBuffer();
        Thread t = new Thread() {
            public void run() {
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    for (String line; (line = r.readLine()) != null; )
                        synchronized (out) {
                            out.append(line).append('\n');
                        }
                } catch (Exception e) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return out;
    }

    @Test(timeout = 60000)
    public void simpleLoggerPrintsTheDevicesEvents() throws Exception {
        Process logger = program(SimpleLogger.class.getName(), "eta");
        StringBuffer out = collect(logger);
        try {
            // it listens once it has found the device; until then events pass unseen
            long end = System.currentTimeMillis() + 30000;
            String event;
            do {
                event = serviceClassChange();
                Thread.sleep(500);
                if (System.currentTimeMillis() > end)
                    throw new AssertionError(out.toString());
            } while (out.indexOf(event) == -1);
        } finally {
            logger.destroyForcibly();
        }
    }

    @Test(timeout = 60000)
    public void simpleLoggerCannotLocateAnUnknownName() throws Exception {
        Process logger = program(SimpleLogger.class.getName(), "nobody");
        StringBuffer out = collect(logger);
        try {
            assertTrue(logger.waitFor(30, TimeUnit.SECONDS));
            Thread.sleep(200);
            assertTrue(out.toString(), out.indexOf("could not find device") != -1);
            assertEquals(255, logger.exitValue());
        } finally {
            logger.destroyForcibly();
        }
    }

    @Test(timeout = 60000)
    public void graphicalLoggerShowsTheDevicesEvents() throws Exception {
        GraphicalLogger.startLogger(new String[] {"eta"});
        Window log = Gui.window("Logging eta", 10000);
        try {
            final JTextArea text = Gui.find(log, JTextArea.class, null);
            final String event = serviceClassChange();
            Gui.waitUntil("the event in the window", 10000, () -> text.getText().indexOf(event) != -1);
        } finally {
            log.dispose();
        }
    }

    @Test(timeout = 60000)
    public void graphicalLoggerCannotLocateAnUnknownName() throws Exception {
        final String[] message = new String[1];
        Gui.clickWhenShownDo("Error", w -> {
            try {
                message[0] = Gui.message(w);
            } catch (Exception e) {
            }
            Gui.click(w, "OK");
        });
        GraphicalLogger.startLogger(new String[] {"nobody"});
        Window log = Gui.window("Event Logger", 10000);
        log.dispose();
        assertEquals("Could not locate nobody", message[0]);
    }

    @Test(timeout = 60000)
    public void theEventFilterDialogWorksAgainAfterCancel() throws Exception {
        EventDialog dialog = new EventDialog(new JFrame(), new ArrayList(BCCEvent.getClasses()));
        Gui.clickWhenShown("Interesting Events", "Cancel");
        dialog.show();
        assertNull(dialog.getEvents());
        Gui.clickWhenShown("Interesting Events", "service class changed", "OK");
        dialog.show();
        assertNotNull(dialog.getEvents());
        assertTrue(dialog.getEvents().contains(DeviceServiceClassChangeEvent.class));
    }

    @Test(timeout = 60000)
    public void theEventFilterAppliesToAnOpenLogWindow() throws Exception {
        // a window opened for BCC events only, then Logging > Event Filter... adds an SDP event
        Gui.onEdt(() -> new GraphicalLoggingPanel("eta", stack, new ArrayList(BCCEvent.getClasses()), 100));
        Window log = Gui.window("Logging eta", 10000);
        try {
            final JTextArea text = Gui.find(log, JTextArea.class, null);
            Gui.clickWhenShown("Interesting Events", "service class changed", "OK");
            Gui.click(log, "Event Filter...");
            final Window filter = Gui.window("Interesting Events", 10000);
            Gui.waitUntil("filter closed", 10000, () -> !filter.isShowing());
            final String event = serviceClassChange();
            Gui.waitUntil("the event in the window", 10000, () -> text.getText().indexOf(event) != -1);
        } finally {
            log.dispose();
        }
    }
}
