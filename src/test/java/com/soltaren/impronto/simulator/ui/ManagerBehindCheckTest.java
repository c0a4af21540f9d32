/*
 * Builds once for the whole class the Manager's main frame with its network view, tree view,
 * property tabs and dialogs, wired as the Manager's constructor wires them, then connects both
 * views to a discovery service started in a temporary configuration directory. Each test starts
 * simulated devices as child processes through device(), drives Swing on the event thread through
 * Gui, and checks both what the views show and what the remote stack reports through the proxy.
 * Because the static frame, views and proxy are shared by all tests, every test must leave the
 * service without devices; stopDevices runs after each test and waits until the device list is
 * empty.
 */
package com.soltaren.impronto.simulator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltaren.impronto.configuration.Configuration;
import com.soltaren.impronto.simulator.ServiceClassBean;
import com.soltaren.impronto.simulator.daemon.DiscoveryServiceFactory;
import com.soltaren.impronto.simulator.daemon.DiscoveryServiceImpl;
import com.soltaren.impronto.simulator.daemon.DiscoveryServiceProxy;
import com.soltaren.impronto.simulator.event.baseband.BasebandEvent;
import com.soltaren.impronto.simulator.event.bcc.BCCEvent;
import com.soltaren.impronto.simulator.event.l2cap.L2CAPEvent;
import com.soltaren.impronto.simulator.event.rfcomm.RFCommEvent;
import com.soltaren.impronto.simulator.event.sdp.SDPEvent;
import com.soltaren.impronto.simulator.logger.EventDialog;
import com.soltaren.impronto.simulator.logger.GraphicalLoggingPanel;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.impronto.simulator.vstack.ShutdownCommand;
import com.soltaren.impronto.simulator.vstack.UpdateStackCommand;
import com.soltaren.impronto.simulator.vstack.VStackBean;
import com.soltaren.impronto.simulator.vstack.VStackPeer;
import com.soltaren.impronto.simulator.vstack.VStackPreKnown;
import com.soltaren.impronto.test.Simulation;
import com.soltaren.impronto.tools.btshell.BtShell;
import com.soltaren.util.reflect.BeanReader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What follows the Manager's licence check, set up as its constructor sets it up (views and
 * dialogs, registry, discovery service, proxy), each menu job done as the Manager's action does it.
 * Devices run in VMs of their own.
 */
public class ManagerBehindCheckTest {

    /**
     * The main window that Gui.click and the dialogs are tied to; shared by every test.
     */
    static JFrame frame;
    static DeviceProperties deviceProperties;
    static NetworkView networkView;
    static TreeView treeView;
    static DiscoveryServiceProxy dsp;
    static HostDialog hostDialog;
    static RunDialog runDialog;
    static EventDialog eventDialog;
    /**
     * The event classes of the five protocol families, handed to EventDialog, to the logging
     * panels and to the Manager built by reflection.
     */
    static List events = new ArrayList();
    static int bufSize = 100;
    /**
     * Written by the selection listener on the event thread and read by test threads that poll it,
     * hence volatile.
     */
    static volatile String selectedDevice;
    static File configDir;
    /**
     * An instance field, so each test starts with an empty list of the child processes that
     * stopDevices ends.
     */
    List children = new ArrayList();

    @BeforeClass
    public static void setUpAsTheManagerDoes() throws Exception {
        // Both the discovery service and DeviceProperties use this directory, so a device file
        // saved here is what a booting device of that name is given.
        configDir = Files.createTempDirectory("devices").toFile();
        // before the licence check
        frame = new JFrame();
        frame.setTitle(Manager.appName + " -- localhost");
        SecurityDialog securityDialog = new SecurityDialog(frame);
        // Applying device properties reruns both views, so they redraw from the discovery service.
        deviceProperties = new DeviceProperties(frame, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                networkView.run();
                treeView.run();
            }
        });
        networkView = new NetworkView();
        treeView = new TreeView(securityDialog);
        // select() waits on this listener, which makes selectedDevice follow whatever device the
        // views select.
        DeviceView.addSelectionListener(new SelectionListener() {
            public void onSelectionChange(String prev, String curr) {
                selectedDevice = curr;
            }
        });
        JSplitPane deviceViews = new JSplitPane(JSplitPane.VERTICAL_SPLIT, networkView.getPanel(), treeView.getPanel());
        frame.setContentPane(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, deviceViews, deviceProperties));
        frame.pack();
        // The frame is shown before any connection is made, the order the Manager keeps before its
        // licence check.
        frame.setVisible(true);
        // behind it: registry and discovery service, the proxy, the views, the dialogs
        Simulation.startDiscoveryService(configDir);
        // The one proxy that both views and most tests read from.
        dsp = DiscoveryServiceProxy.getProxyForService(DiscoveryServiceFactory.connect());
        networkView.setDiscoveryService(dsp);
        treeView.setDiscoveryService(dsp);
        Configuration configuration = Configuration.getConfiguration();
        // Seeded from the configuration; parseInt throws if the registry port property is absent
        // or not a number.
        hostDialog = new HostDialog(frame, "RMI Registry",
            configuration.getProperty("impronto.discovery.rmi.registry.host"),
            Integer.parseInt(configuration.getProperty("impronto.discovery.rmi.registry.port")),
            configuration.getProperty("impronto.discovery.rmi.name"));
        runDialog = new RunDialog(frame, "Run Program");
        events.addAll(L2CAPEvent.getClasses());
        events.addAll(RFCommEvent.getClasses());
        events.addAll(SDPEvent.getClasses());
        events.addAll(BasebandEvent.getClasses());
        events.addAll(BCCEvent.getClasses());
        // EventDialog gets the list only after all five families have been added.
        eventDialog = new EventDialog(frame, events);
        // Manager.main with a configuration directory
        deviceProperties.setConfig(configDir);
    }

    /** Ends the devices as a user would (their shutdown hook unregisters them). */
    @After
    public void stopDevices() throws Exception {
        // Each child is sent "quit" and given up to 10 s to exit, then stopped, so a device that
        // ignores quit is still ended.
        for (Iterator i = children.iterator(); i.hasNext(); ) {
            Simulation.Child c = (Simulation.Child) i.next();
            c.send("quit");
            c.process.waitFor(10, TimeUnit.SECONDS);
            c.stop();
        }
        // The device unregisters in its shutdown hook, so the test waits on the service rather
        // than only on the processes.
        Gui.waitUntil("no devices", 10000, () -> dsp.getDevices().isEmpty());
    }

    Simulation.Child device(String name) throws Exception {
        Simulation.Child c = Simulation.start(name, SimDevice.class.getName());
        // Recorded before the ready wait, so a device that never becomes ready is still ended by
        // stopDevices.
        children.add(c);
        c.expect("ready", 30000);
        return c;
    }

    /** Waits until the network view, the tree view and the device tabs all show name, or none does. */
    static void waitShown(final String name, final boolean shown) throws Exception {
        // Each check is compared with shown, so one wait serves both appearance and removal, and
        // all three views must agree within the same pass on the event thread.
        Gui.waitUntil(name + (shown ? " shown" : " gone"), 20000, () ->
            (Gui.find(networkView, JButton.class, name) != null) == shown
            && (treeNode(name) != null) == shown
            && (tabs().indexOfTab(name) != -1) == shown);
    }

    static Object treeNode(String name) {
        // Only the root's direct children are searched, matched by their toString; null when none
        // matches.
        JTree tree = Gui.find(treeView.getPanel(), JTree.class, null);
        Object root = tree.getModel().getRoot();
        for (int i = 0; i < tree.getModel().getChildCount(root); i++)
            if (name.equals(tree.getModel().getChild(root, i).toString()))
                return tree.getModel().getChild(root, i);
        return null;
    }

    static JTabbedPane tabs() {
        return Gui.find(deviceProperties, JTabbedPane.class, null);
    }

    /** The editor of the labelled property in the device tab shown. */
    static Component editor(String label) {
        // The property tab lays each row out as a label and its editor in one parent, so component
        // 1 of the label's parent is the editor; a label missing from the tab throws
        // NullPointerException.
        Container tab = (Container) tabs().getSelectedComponent();
        JLabel l = Gui.find(tab, JLabel.class, label);
        return l.getParent().getComponent(1);
    }

    static void type(final String label, final String text) throws Exception {
        Gui.onEdt(() -> {
            JTextField field = (JTextField) editor(label);
            field.setText(text);
            // Fires the field's action listeners as Enter would, which commits the typed value to
            // the tab.
            field.postActionEvent();
            return null;
        });
    }

    static void select(final String name) throws Exception {
        Gui.onEdt(() -> {
            // A click on the device's button in the network view does the selecting; the wait then
            // needs both the listener and the selected tab title to name the device.
            Gui.find(networkView, JButton.class, name).doClick(0);
            return null;
        });
        Gui.waitUntil(name + " selected", 10000, () ->
            name.equals(selectedDevice) && name.equals(tabs().getTitleAt(tabs().getSelectedIndex())));
    }

    @Test(timeout = 60000)
    public void viewsFollowADeviceAndShutdownEndsIt() throws Exception {
        Simulation.Child alpha = device("alpha");
        waitShown("alpha", true);
        select("alpha");
        // Device > Shutdown
        final RemoteVStack vs = dsp.findDeviceByName(selectedDevice);
        // Device > Shutdown does the same on the device named by the selection.
        vs.execute(new ShutdownCommand());
        assertTrue(alpha.process.waitFor(20, TimeUnit.SECONDS));
        waitShown("alpha", false);
        // Once alpha is gone, the selection no longer names it.
        assertTrue(!"alpha".equals(selectedDevice));
    }

    @Test(timeout = 60000)
    public void aDeviceThatHasGoneCannotBeLocated() {
        // Logging > Start and Device > Shutdown say "Could not locate" on this exception
        try {
            // A name that is not registered makes findDeviceByName throw IllegalArgumentException
            // rather than return null.
            dsp.findDeviceByName("gone");
            fail();
        } catch (IllegalArgumentException e) {
        }
    }

    @Test(timeout = 60000)
    public void shutdownAllEndsEveryDevice() throws Exception {
        Simulation.Child b1 = device("beta1");
        Simulation.Child b2 = device("beta2");
        waitShown("beta1", true);
        waitShown("beta2", true);
        // The loop walks a copy taken before any shutdown, and a failure on one device is printed
        // so the rest are still shut down.
        final Vector devices = new Vector(dsp.getDevices().values());
        for (Iterator it = devices.iterator(); it.hasNext(); )
            try {
                ((RemoteVStack) it.next()).execute(new ShutdownCommand());
            } catch (Throwable t) {
                t.printStackTrace();
            }
        assertTrue(b1.process.waitFor(20, TimeUnit.SECONDS));
        assertTrue(b2.process.waitFor(20, TimeUnit.SECONDS));
        waitShown("beta1", false);
        waitShown("beta2", false);
        assertTrue(dsp.getDevices().isEmpty());
    }

    @Test(timeout = 60000)
    public void applyChangesReachesTheDevice() throws Exception {
        device("gamma");
        waitShown("gamma", true);
        select("gamma");
        Gui.onEdt(() -> {
            // Ticking Audio in the Service Classes editor marks the tab as changed, which enables
            // Apply Changes; the next wait relies on that.
            Gui.find(editor("Service Classes"), JCheckBox.class, "Audio").doClick(0);
            return null;
        });
        final JButton apply = Gui.find(deviceProperties, JButton.class, "Apply Changes");
        Gui.waitUntil("Apply Changes enabled", 5000, () -> apply.isEnabled());
        Gui.onEdt(() -> {
            apply.doClick(0);
            return null;
        });
        RemoteVStack gamma = dsp.findDeviceByName("gamma");
        // With Audio as the only box ticked, the stack's service classes read back as 0x200000.
        assertEquals(0x200000, gamma.getStackState().getServiceClasses());
    }

    @Test(timeout = 60000)
    public void aLogWindowShowsTheDevicesEvents() throws Exception {
        device("delta");
        waitShown("delta", true);
        select("delta");
        // Logging > Start
        final RemoteVStack stack = dsp.findDeviceByName(selectedDevice);
        // Built on the event thread; the panel opens a window titled "Logging " plus the device
        // name, which the next line waits for.
        Gui.onEdt(() -> new GraphicalLoggingPanel(selectedDevice, stack, events, bufSize));
        Window log = Gui.window("Logging delta", 10000);
        try {
            final JTextArea text = Gui.find(log, JTextArea.class, null);
            UpdateStackCommand update = new UpdateStackCommand();
            // 0x400000 is 4194304 in decimal, the form in which the log text is searched for it.
            update.addUpdate("serviceClasses", new ServiceClassBean(0x400000));
            stack.execute(update);
            Gui.waitUntil("the event in the log window", 10000, () -> text.getText().indexOf("4194304") != -1);
        } finally {
            // Disposing in finally keeps this window from being found by later window searches
            // even when the wait timed out.
            log.dispose();
        }
    }

    @Test(timeout = 60000)
    public void configureDiscoveryServiceCancelKeepsTheConnection() throws Exception {
        // Configure > Discovery Service... then Cancel: no host, so the Manager does not connect
        Gui.clickWhenShown("RMI Registry", "Cancel");
        hostDialog.show();
        // After Cancel there is no host name, so the Manager keeps its current connection.
        assertNull(hostDialog.getHostName());
        // ... then OK: the Manager connects to the host, port and RMI name given
        Gui.clickWhenShown("RMI Registry", "OK");
        hostDialog.show();
        // OK keeps the seeded settings, so a second proxy made from them reaches the same service
        // and sees the same device names.
        assertEquals("localhost", hostDialog.getHostName());
        DiscoveryServiceProxy other = DiscoveryServiceProxy.getProxyForService(
            DiscoveryServiceFactory.connect(hostDialog.getHostName(), hostDialog.getPort(), hostDialog.getRMIName()));
        assertEquals(dsp.getDevices().keySet(), other.getDevices().keySet());
    }

    /** TreeView announced a changed node only, so a record offered under an open device did not show. */
    @Test(timeout = 60000)
    public void aServiceOfferedShowsUnderTheOpenDevice() throws Exception {
        // Runs BtShell as device kappa with one echo-server command; sending the same command
        // again later offers a second record.
        Simulation.Child shell = Simulation.start("kappa", BtShell.class.getName(), "l2cap echo-server");
        children.add(shell);
        waitShown("kappa", true);
        final DefaultMutableTreeNode kappa = (DefaultMutableTreeNode) treeNode("kappa");
        // The record arrives after the node appears, so the node is expanded only once it has
        // exactly one child.
        Gui.waitUntil("the first record", 20000, () -> kappa.getChildCount() == 1);
        final JTree tree = Gui.find(treeView.getPanel(), JTree.class, null);
        Gui.onEdt(() -> {
            tree.expandPath(new TreePath(kappa.getPath()));
            return null;
        });
        shell.send("l2cap echo-server");
        // getRowForPath gives -1 for a node the tree does not display, so this holds only when
        // both records are shown under the expanded node, not merely present in the model.
        Gui.waitUntil("both records shown", 20000, () -> kappa.getChildCount() == 2
            && tree.getRowForPath(new TreePath(((DefaultMutableTreeNode) kappa.getChildAt(0)).getPath())) != -1
            && tree.getRowForPath(new TreePath(((DefaultMutableTreeNode) kappa.getChildAt(1)).getPath())) != -1);
    }

    /**
     * A Manager past its constructor and licence check, with the members that its listener uses;
     * logNext is Logging > New Devices.
     */
    static Manager managerPastTheCheck(JCheckBoxMenuItem logNext) throws Exception {
        // newConstructorForSerialization makes a Manager without running any Manager constructor,
        // so there is no frame and no licence check; only the fields set below hold values, and
        // the rest stay null, false or zero.
        Manager manager = (Manager) sun.reflect.ReflectionFactory.getReflectionFactory()
            .newConstructorForSerialization(Manager.class, Object.class.getDeclaredConstructor()).newInstance();
        // Each pair names a private Manager field and its value; getDeclaredField throws
        // NoSuchFieldException for a name Manager lacks.
        Object[][] members = {{"logNext", logNext},
            {"stopAllDevices", new JMenuItem()}, {"events", events}, {"bufSize", new Integer(bufSize)}};
        for (int i = 0; i < members.length; i++) {
            Field f = Manager.class.getDeclaredField((String) members[i][0]);
            f.setAccessible(true);
            f.set(manager, members[i][1]);
        }
        return manager;
    }

    /** The Manager stayed registered with the service it left; the views showed it until its next event. */
    @Test(timeout = 60000)
    public void configureDiscoveryServiceSwitchesTheManagerAndItsViews() throws Exception {
        // a second discovery service, bound under another name in the same registry
        String port = System.getProperty("impronto.discovery.xmlrpc.port");
        // Set only for the start of the second service, so that it binds as "other" on a free
        // XML-RPC port of its own.
        System.setProperty("impronto.discovery.rmi.name", "other");
        System.setProperty("impronto.discovery.xmlrpc.port", "" + Simulation.freePort());
        Simulation.Child otherService = Simulation.start(null, DiscoveryServiceImpl.class.getName());
        // Restored straight away, so code that reads these properties afterwards sees the original
        // name and port.
        System.clearProperty("impronto.discovery.rmi.name");
        System.setProperty("impronto.discovery.xmlrpc.port", port);
        DiscoveryServiceProxy other = null;
        // Up to 101 attempts 200 ms apart (100 sleeps, about 20 s) while the other service starts;
        // the exception from the last failed attempt is rethrown.
        for (int i = 0; other == null; i++)
            try {
                other = DiscoveryServiceProxy.getProxyForService(DiscoveryServiceFactory.connect(
                    "localhost", Integer.parseInt(System.getProperty("impronto.discovery.rmi.registry.port")), "other"));
            } catch (RuntimeException e) {
                if (i == 100)
                    throw e;
                Thread.sleep(200);
            }
        JCheckBoxMenuItem logNext = new JCheckBoxMenuItem("New Devices", true);
        Manager manager = managerPastTheCheck(logNext);
        Method setDiscoveryService = Manager.class.getDeclaredMethod("setDiscoveryService", DiscoveryServiceProxy.class);
        setDiscoveryService.setAccessible(true);
        // Connects the Manager to dsp through its own method, so it gets device events; logNext
        // being on means a log window for each new device.
        setDiscoveryService.invoke(manager, dsp);
        device("theta");
        waitShown("theta", true);
        try {
            // Configure > Discovery Service... to the other service, then back
            setDiscoveryService.invoke(manager, other);
            networkView.setDiscoveryService(other);
            treeView.setDiscoveryService(other);
            waitShown("theta", false);
            // Reconnects the Manager to dsp; the finally block moves the views back whether or not
            // the switch succeeded.
            setDiscoveryService.invoke(manager, dsp);
        } finally {
            networkView.setDiscoveryService(dsp);
            treeView.setDiscoveryService(dsp);
            otherService.stop();
        }
        waitShown("theta", true);
        // Logging > New Devices is on: one log window for a device that registers
        device("iota");
        // The window for iota opens only because the Manager is connected to dsp and New Devices
        // is on.
        Gui.window("Logging iota", 10000);
        // The pause leaves time for a second window to open before logging is turned off and the
        // Manager stops listening, so a duplicate would be counted.
        Thread.sleep(1000);
        logNext.setState(false);
        // No further event reaches the Manager, so no new window can open while the windows are
        // counted.
        dsp.unregisterEventListener(manager);
        List logs = new ArrayList();
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++)
            if (windows[i].isShowing() && "Logging iota".equals(Gui.title(windows[i])))
                logs.add(windows[i]);
        for (int i = 0; i < logs.size(); i++)
            ((Window) logs.get(i)).dispose();
        assertEquals(1, logs.size());
    }

    /** Types secret into the next security prompt (from either device of a bond) and presses OK. */
    static void answerSecurityPrompt(String secret) throws Exception {
        // Each side of a bond raises its own prompt under this title, so calling this twice
        // answers both in turn.
        final Window prompt = Gui.window("Enter Security Information", 20000);
        Gui.onEdt(() -> {
            Gui.find(prompt, JTextField.class, null).setText(secret);
            return null;
        });
        Gui.click(prompt, "OK");
        // Waiting for the close keeps the next call from finding this same prompt, since window()
        // returns the first showing window with the title.
        Gui.waitUntil("prompt closed", 10000, () -> !prompt.isShowing());
    }

    static VStackPeer peer(RemoteVStack stack, int i) throws Exception {
        // The i-th entry of the stack's peer list; an index beyond the list throws.
        return (VStackPeer) stack.getPeerDevices().get(i);
    }

    @Test(timeout = 90000)
    public void peersDiscoverBondTrustAndRemove() throws Exception {
        device("p1");
        // The ready line holds the address after "ready ": from "ready 00A0B0C0D0E0 zeta" the two
        // splits give "00A0B0C0D0E0".
        String p2address = device("p2").expect("ready", 1000).split("ready ")[1].split(" ")[0];
        waitShown("p1", true);
        waitShown("p2", true);
        select("p1");
        RemoteVStack p1 = dsp.findDeviceByName("p1");
        // Device > Peers... then Add...: the devices p1 discovers
        Gui.click(frame, "Peers...");
        // The Peers button is found in the frame; its window is titled after the selected device.
        final Window peers = Gui.window("Peers of p1", 10000);
        Gui.click(peers, "Add...");
        final Window discovered = Gui.window("Devices discovered", 20000);
        Gui.onEdt(() -> {
            JList list = Gui.find(discovered, JList.class, null);
            for (int i = 0; i < list.getModel().getSize(); i++)
                if (String.valueOf(list.getModel().getElementAt(i)).startsWith("p2: ")) {
                    // the user's click on the entry
                    list.setSelectedIndex(i);
                    java.awt.Rectangle r = list.getCellBounds(i, i);
                    list.dispatchEvent(new java.awt.event.MouseEvent(list, java.awt.event.MouseEvent.MOUSE_CLICKED,
                        System.currentTimeMillis(), 0, r.x + 1, r.y + 1, 1, false));
                }
            return null;
        });
        Gui.click(discovered, "OK");
        // bonding asks each side for the PIN
        answerSecurityPrompt("1234");
        answerSecurityPrompt("1234");
        // The peer table is looked up once on the event thread and then polled.
        final JTable table = Gui.onEdt(() -> Gui.find(peers, JTable.class, null));
        Gui.waitUntil("p2 in the peer table", 20000, () -> table.getRowCount() == 1);
        // Compared without regard to case, so the ready line and the stack may differ in letter
        // case.
        assertEquals(p2address.toLowerCase(), peer(p1, 0).getBluetoothAddress().toLowerCase());
        // trust
        Gui.onEdt(() -> {
            // Setting the Trusted cell through the table is what reaches p1's stack, which the
            // next line reads back.
            table.setValueAt(Boolean.TRUE, 0, table.getColumn("Trusted").getModelIndex());
            return null;
        });
        assertEquals(Boolean.TRUE, peer(p1, 0).getIsTrusted());
        // remove
        Gui.onEdt(() -> {
            table.setRowSelectionInterval(0, 0);
            return null;
        });
        Gui.click(peers, "Remove");
        // Remove acts on the selected row, which is why row 0 is selected first.
        Gui.waitUntil("p2 removed", 10000, () -> table.getRowCount() == 0);
        assertTrue(p1.getPeerDevices().isEmpty());
        // Done closes the Peers window, so later window searches do not find it.
        Gui.click(peers, "Done");
    }

    @Test(timeout = 60000)
    public void runProgramStartsADeviceThatRegisters() throws Exception {
        // a program jar as a user would make one: its classes on its Class-Path; the registry of
        // this test is on a free port, so the jar carries that for SimDevice
        File jar = new File(configDir, "program.jar");
        // The Class-Path entries are file URIs of this VM's class path separated by spaces, so the
        // jar run with -jar can load SimDevice and everything it uses.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, SimDevice.class.getName());
        StringBuffer classPath = new StringBuffer();
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        for (int i = 0; i < entries.length; i++)
            classPath.append(new File(entries[i]).toURI()).append(' ');
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString().trim());
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
        // The jar carries this VM's registry host and port, XML-RPC port and configuration
        // directory; setProperty throws NullPointerException if any of these properties is unset.
        out.putNextEntry(new ZipEntry("simdevice.properties"));
        Properties p = new Properties();
        String[] keys = {"impronto.discovery.rmi.registry.host", "impronto.discovery.rmi.registry.port",
            "impronto.discovery.xmlrpc.port", "impronto.discovery.configdir"};
        for (int i = 0; i < keys.length; i++)
            p.setProperty(keys[i], System.getProperty(keys[i]));
        p.store(out, null);
        out.close();
        // Device > Run Program...: the JAR file and the friendly name, then OK
        final String path = jar.getPath();
        // Started before show, which blocks while the modal dialog is open; it fills the first two
        // text fields in layout order, the jar path and then the friendly name.
        new Thread() {
            public void run() {
                try {
                    final Window dialog = Gui.window("Run Program", 10000);
                    Gui.onEdt(() -> {
                        List fields = Gui.findAll(dialog, JTextField.class);
                        ((JTextField) fields.get(0)).setText(path);
                        ((JTextField) fields.get(1)).setText("epsilon");
                        return null;
                    });
                    Gui.click(dialog, "OK");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        runDialog.show();
        String friendlyName = runDialog.getFriendlyName();
        assertEquals("epsilon", friendlyName);
        // The Manager's own command line, with the friendly name passed as the system property
        // named by Manager.nameProperty.
        String[] commandLine = {"java", "-D" + Manager.nameProperty + "=" + friendlyName, "-jar", runDialog.getPath()};
        final Process program = Runtime.getRuntime().exec(commandLine);
        try {
            waitShown("epsilon", true);
            dsp.findDeviceByName("epsilon").execute(new ShutdownCommand());
            assertTrue(program.waitFor(20, TimeUnit.SECONDS));
        } finally {
            // Ends the program even when the shutdown command failed or the wait timed out.
            program.destroy();
        }
    }

    /** Opens the Pre-known... dialog of the tab shown and does what edit asks in it, then Done. */
    static void editPreKnown(final String title, final java.util.function.Consumer<JTable> edit) throws Exception {
        // Gui.click posts the press for later, so this thread can go on to wait for the modal
        // dialog it opens.
        Gui.click(frame, "Pre-known...");
        final Window dialog = Gui.window(title, 10000);
        Gui.onEdt(() -> {
            edit.accept(Gui.find(dialog, JTable.class, null));
            return null;
        });
        Gui.click(dialog, "Done");
        // Waiting for the close keeps the next call from finding this dialog again.
        Gui.waitUntil("pre-known dialog closed", 10000, () -> !dialog.isShowing());
    }

    static boolean saveEnabled() throws Exception {
        // Save Changes is enabled only while the tab shown holds unsaved edits, as the
        // open-then-remove steps below check.
        return Gui.onEdt(() -> Gui.find(deviceProperties, JButton.class, "Save Changes").isEnabled());
    }

    @Test(timeout = 60000)
    public void aDeviceFileIsMadeSavedReadBackAndEdited() throws Exception {
        // File > New Device, then its name, address and a pre-known device
        Gui.onEdt(() -> {
            // Opens a fresh tab; type then commits each field of that tab.
            deviceProperties.newDevice();
            return null;
        });
        type("Friendly Name", "zeta");
        type("Bluetooth Address", "00A0B0C0D0E0");
        editPreKnown("Devices pre-known by zeta", table -> {
            // The first pass only adds an empty row; the second pass edits row 0 in the reopened
            // dialog.
            Gui.click(SwingUtilities.getWindowAncestor(table), "Add");
        });
        editPreKnown("Devices pre-known by zeta", table -> {
            // the address typed into its cell key by key, then Enter
            table.editCellAt(0, table.getColumn("Bluetooth Address").getModelIndex());
            JTextField cell = (JTextField) table.getEditorComponent();
            // Typed one character at a time as keystrokes would be; the cell must still be editing
            // before Enter commits it.
            for (int i = 0; i < 12; i++)
                cell.replaceSelection("001122334455".substring(i, i + 1));
            assertTrue(table.isEditing());
            cell.postActionEvent();
            // The Label cell is set through the table without opening an editor.
            table.setValueAt("friend", 0, table.getColumn("Label").getModelIndex());
        });
        // File > Save Device
        assertTrue(saveEnabled());
        Gui.onEdt(() -> {
            deviceProperties.save();
            return null;
        });
        // The file is named after the friendly name, with .xml, in the configuration directory.
        File file = new File(configDir, "zeta.xml");
        assertTrue(file.exists());
        // the discovery service reads it when a device of that name boots
        Simulation.Child zeta = device("zeta");
        // The ready line carries the address and name from the saved file, which shows that the
        // service applied the file at boot.
        assertTrue(zeta.output(), zeta.output().indexOf("ready 00A0B0C0D0E0 zeta") != -1);
        RemoteVStack stack = dsp.findDeviceByName("zeta");
        assertEquals("001122334455", ((VStackPreKnown) stack.getPreKnownDevices().get(0)).getBluetoothAddress());
        waitShown("zeta", true);
        // Ends zeta now so the file can be reopened with no device running; clearing the list
        // leaves nothing for the call after the test.
        stopDevices();
        children.clear();
        // File > Edit Device...: the file opens unmodified; removing its pre-known device makes it savable
        Gui.clickWhenShownDo("Open", w -> {
            JFileChooser chooser = Gui.find(w, JFileChooser.class, null);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        Gui.onEdt(() -> {
            deviceProperties.open();
            return null;
        });
        assertEquals("zeta", Gui.onEdt(() -> tabs().getTitleAt(tabs().getSelectedIndex())));
        // A freshly opened file holds no unsaved changes, so Save Changes must be disabled.
        assertTrue(!saveEnabled());
        editPreKnown("Devices pre-known by zeta", table -> {
            table.setRowSelectionInterval(0, 0);
            Gui.click(SwingUtilities.getWindowAncestor(table), "Remove");
        });
        assertTrue(saveEnabled());
        Gui.onEdt(() -> {
            deviceProperties.save();
            return null;
        });
        // The saved file is read back through the bean reader rather than through the UI.
        BeanReader reader = VStackBean.getReader();
        reader.setConfigFile(file);
        VStackBean saved = (VStackBean) reader.readBeans();
        assertEquals("00A0B0C0D0E0", saved.getBluetoothAddress());
        assertTrue(saved.getPreKnown().isEmpty());
    }
}
