/*
 * Runs the simulated device "eta" in a child VM and drives it through its RemoteVStack with
 * UpdateStackCommand, making it send service class or security mode change events. SimpleLogger
 * runs as a child program, while GraphicalLogger and its panels run in this VM, driven through Gui
 * on the event thread. Each test checks that the expected event text shows up or is filtered out.
 * ActiveEventListener, EventDialog and LoggingPanel are also exercised directly.
 */
package com.soltaren.impronto.simulator.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soltaren.impronto.simulator.ServiceClassBean;
import com.soltaren.impronto.simulator.SecurityModeBean;
import com.soltaren.impronto.simulator.daemon.DiscoveryServiceFactory;
import com.soltaren.impronto.simulator.event.AbstractEvent;
import com.soltaren.impronto.simulator.event.ActiveEventListener;
import com.soltaren.impronto.simulator.event.bcc.BCCEvent;
import com.soltaren.impronto.simulator.event.bcc.SecurityModeChangeEvent;
import com.soltaren.impronto.simulator.event.sdp.DeviceServiceClassChangeEvent;
import com.soltaren.impronto.simulator.ui.Gui;
import com.soltaren.impronto.simulator.ui.SimDevice;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.impronto.simulator.vstack.UpdateStackCommand;
import com.soltaren.impronto.test.Simulation;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GraphicalLogger, SimpleLogger and the log window's event filter, on a device running in a VM of
 * its own.
 */
public class LoggerTest {

    /**
     * Device VM shared by every test and stopped after them.
     */
    static Simulation.Child eta;
    /**
     * eta's stack as registered with the discovery service.
     */
    static RemoteVStack stack;
    /**
     * Doubled before each change so each event differs from the last: 0x200000, 0x400000 and so
     * on. The eleventh call gives Integer.MIN_VALUE, the twelfth gives 0, and later calls stay 0.
     */
    static int serviceClasses = 0x100000;

    @BeforeClass
    public static void startADevice() throws Exception {
        Simulation.startDiscoveryService(null);
        eta = Simulation.start("eta", SimDevice.class.getName());
        // Waits up to 30 seconds for the device to print "ready" before its stack is looked up.
        eta.expect("ready", 30000);
        stack = DiscoveryServiceFactory.connect().findDeviceByName("eta");
    }

    @AfterClass
    public static void stopTheDevice() throws Exception {
        // Asks the device to quit, gives it 10 seconds, then stops the child in any case.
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
        // The expected log text: the event name followed by the parameter string of an event built
        // with the new value.
        return "sdp-service-class-change " + new DeviceServiceClassChangeEvent(new Object[] {new Integer(serviceClasses)}).getCallParametersAsString();
    }

    /** Sets the device's security mode, which sends a security mode change event if it changes. */
    static void securityMode(int mode) throws Exception {
        UpdateStackCommand update = new UpdateStackCommand();
        update.addUpdate("securityMode", new SecurityModeBean(mode));
        stack.execute(update);
    }

    /**
     * Makes the device send service class changes until one shows in the logger's text: a logger
     * listens once it has found the device and registered, in a thread of its own; until then
     * events pass unseen.
     */
    static void serviceClassChangesUntilShown(final Supplier<String> text) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        for (;;) {
            final String event = serviceClassChange();
            // Gives the event time to reach the logger before the text is checked.
            Thread.sleep(500);
            // The deadline check comes first, so a logger that never shows the event fails with
            // its current text as the message.
            if (System.currentTimeMillis() > end)
                throw new AssertionError(text.get());
            // The text is read on the event thread.
            if (Gui.onEdt(() -> text.get().indexOf(event) != -1))
                return;
        }
    }

    /** Starts a logger program as a user does, with this test's discovery service. */
    static Simulation.Child program(String mainClass, String name) throws Exception {
        List cmd = new ArrayList();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        // Only the registry host and port are passed on, so the child finds this test's discovery
        // service; its stderr is merged into the output that Child reads.
        String[] keys = {"impronto.discovery.rmi.registry.host", "impronto.discovery.rmi.registry.port"};
        for (int i = 0; i < keys.length; i++)
            cmd.add("-D" + keys[i] + "=" + System.getProperty(keys[i]));
        cmd.add(mainClass);
        cmd.add(name);
        return new Simulation.Child(new ProcessBuilder(cmd).redirectErrorStream(true).start());
    }

    @Test(timeout = 60000)
    public void simpleLoggerPrintsTheDevicesEvents() throws Exception {
        Simulation.Child logger = program(SimpleLogger.class.getName(), "eta");
        try {
            serviceClassChangesUntilShown(() -> logger.output());
        } finally {
            logger.stop();
        }
    }

    @Test(timeout = 60000)
    public void simpleLoggerCannotLocateAnUnknownName() throws Exception {
        Simulation.Child logger = program(SimpleLogger.class.getName(), "nobody");
        try {
            assertTrue(logger.process.waitFor(30, TimeUnit.SECONDS));
            // Gives the child's last output time to be read before it is checked.
            Thread.sleep(200);
            assertTrue(logger.output(), logger.output().indexOf("could not find device") != -1);
            // A logger that cannot find its device exits with status 255 after printing "could not
            // find device".
            assertEquals(255, logger.process.exitValue());
        } finally {
            logger.stop();
        }
    }

    /** Clear also waited for the lock that the listener's loop held for its whole life. */
    @Test(timeout = 60000)
    public void graphicalLoggerShowsTheDevicesEventsAndClears() throws Exception {
        GraphicalLogger.startLogger(new String[] {"eta"});
        Window log = Gui.window("Logging eta", 10000);
        try {
            final JTextArea text = Gui.find(log, JTextArea.class, null);
            serviceClassChangesUntilShown(() -> text.getText());
            Gui.click(log, "Clear");
            // Clear must empty the text, and the next event must still appear, so the listener
            // keeps running after Clear.
            Gui.waitUntil("a cleared window", 10000, () -> text.getText().isEmpty());
            final String next = serviceClassChange();
            Gui.waitUntil("the next event in the window", 10000, () -> text.getText().indexOf(next) != -1);
        } finally {
            log.dispose();
        }
    }

    /** The listener registered again only with another device, so a new filter never applied. */
    @Test(timeout = 60000)
    public void graphicalLoggerFilterAppliesWhenTheNameIsEnteredAgain() throws Exception {
        GraphicalLogger.startLogger(new String[] {"eta"});
        Window log = Gui.window("Logging eta", 10000);
        try {
            final JTextArea text = Gui.find(log, JTextArea.class, null);
            // Answers the dialog when it shows: selects two event types, then presses OK.
            Gui.clickWhenShown("Interesting Events", "service class changed", "security mode change", "OK");
            Gui.click(log, "Filter...");
            final Window filter = Gui.window("Interesting Events", 10000);
            Gui.waitUntil("filter closed", 10000, () -> !filter.isShowing());
            // Entering the name again, on the event thread, makes the listener register with the
            // new filter.
            Gui.onEdt(() -> {
                JTextField name = Gui.find(log, JTextField.class, null);
                name.setText("eta");
                name.postActionEvent();
                return null;
            });
            // Registration happens in the listener's own thread, so the mode is toggled between 1
            // and 2 until a security mode change shows.
            while (!Gui.onEdt(() -> text.getText().indexOf("security-mode-change") != -1)) {
                securityMode(1);
                securityMode(2);
                Thread.sleep(300);
            }
            // A service class change, not in the filter, is sent before the change from 2 to 3;
            // once the later event appears, the earlier one must be absent.
            final String event = serviceClassChange();
            securityMode(3);
            final String last = "security-mode-change " + new SecurityModeChangeEvent(new Object[] {new Integer(2), new Integer(3)}).getCallParametersAsString();
            Gui.waitUntil("the last security mode change", 10000, () -> text.getText().indexOf(last) != -1);
            assertEquals(-1, text.getText().indexOf(event));
        } finally {
            log.dispose();
        }
    }

    /** notify locked the queue, then woke a list that the listener's loop had swapped in. */
    @Test(timeout = 60000)
    public void everyEventQueuedIsDeliveredOnceInOrder() throws Exception {
        final List got = new ArrayList();
        ActiveEventListener listener = new ActiveEventListener() {
            public void onEvent(AbstractEvent event) {
                synchronized (got) {
                    got.add(event);
                    got.notifyAll();
                }
            }
        };
        listener.setDeviceEvents(stack, new ArrayList());
        AbstractEvent[] sent = new AbstractEvent[50000];
        // 50000 events are queued from this thread while the listener's own thread delivers them.
        for (int i = 0; i < sent.length; i++) {
            sent[i] = new AbstractEvent("event", null);
            listener.notify(sent[i]);
        }
        synchronized (got) {
            // onEvent notifies got after each add, so this wait ends once every event has arrived.
            while (got.size() < sent.length)
                got.wait();
        }
        listener.terminate();
        // List equality checks that each event arrived once, in the order sent.
        assertEquals(Arrays.asList(sent), got);
    }

    @Test(timeout = 60000)
    public void graphicalLoggerCannotLocateAnUnknownName() throws Exception {
        // An array, so the lambda can store the message.
        final String[] message = new String[1];
        // Registered before startLogger, whose error dialog for an unknown name must be answered:
        // the message is read, then OK is pressed.
        Gui.clickWhenShownDo("Error", w -> {
            try {
                message[0] = Gui.message(w);
            } catch (Exception e) {
            }
            Gui.click(w, "OK");
        });
        GraphicalLogger.startLogger(new String[] {"nobody"});
        // The logger's main window still opens and is disposed.
        Window log = Gui.window("Event Logger", 10000);
        log.dispose();
        assertEquals("Could not locate nobody", message[0]);
    }

    @Test(timeout = 60000)
    public void theEventFilterDialogWorksAgainAfterCancel() throws Exception {
        // The dialog offers the BCC event classes.
        EventDialog dialog = new EventDialog(new JFrame(), new ArrayList(BCCEvent.getClasses()));
        Gui.clickWhenShown("Interesting Events", "Cancel");
        dialog.show();
        // Cancel leaves no selection.
        assertNull(dialog.getEvents());
        Gui.clickWhenShown("Interesting Events", "service class changed", "OK");
        dialog.show();
        // A second show still works, and OK returns the selected class.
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
            // Prepares the dialog's answer before the menu item opens it.
            Gui.clickWhenShown("Interesting Events", "service class changed", "OK");
            Gui.click(log, "Event Filter...");
            final Window filter = Gui.window("Interesting Events", 10000);
            Gui.waitUntil("filter closed", 10000, () -> !filter.isShowing());
            final String event = serviceClassChange();
            // The SDP event now appears in a window opened for BCC events only.
            Gui.waitUntil("the event in the window", 10000, () -> text.getText().indexOf(event) != -1);
        } finally {
            log.dispose();
        }
    }

    /** A lowered buffer never shrank the text, and events shown with every option off dropped lines. */
    @Test(timeout = 60000)
    public void loggingPanelKeepsToItsLineCount() throws Exception {
        LoggingPanel panel = new LoggingPanel();
        JTextArea text = (JTextArea) panel.getScrollPane().getViewport().getView();
        text.setSize(400, 400); // scrolling to the last line needs a size, as in a shown window
        for (int i = 0; i < 10; i++)
            panel.onEvent(new AbstractEvent("event", null));
        // Lowering the count to 3 after 10 lines trims the text at the next event.
        panel.setLineCount(3);
        panel.onEvent(new AbstractEvent("event", null));
        // String.split drops trailing empty strings, so a final newline does not count as a line.
        assertEquals(3, text.getText().split("\n").length);
        panel.setDisplayTimestamp(false);
        panel.setDisplayEventName(false);
        panel.setDisplayParameters(false);
        // With every display option off, the events must still leave exactly 3 lines.
        panel.onEvent(new AbstractEvent("event", null));
        panel.onEvent(new AbstractEvent("event", null));
        assertEquals(3, text.getText().split("\n").length);
    }
}
