/*
 * Boots this VM as the device "Tester" and starts child VMs running EchoDevice, all registered
 * with one discovery service that the tests then use. boot writes Tester's device file and sets
 * the friendly-name property before the first LocalDevice.getLocalDevice call. It then starts the
 * shared "Echo" child, which offers its echo services. Other tests start short-lived children with
 * BARE, end them with quit, and use `children` so that stopAll can still stop any left running.
 * The tests work on devices in two ways: through this VM's stack (inquiry, service search, L2CAP
 * and RFCOMM connections, the link manager) and through RemoteVStack handles from the discovery
 * service (state, commands, security input, peers).
 */
package com.soltaren.impronto.simulator.vstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltaren.impronto.ImprontoLocalDevice;
import com.soltaren.impronto.baseband.AclLink;
import com.soltaren.impronto.baseband.LinkManager;
import com.soltaren.impronto.discovery.BlockingDiscoveryListener;
import com.soltaren.impronto.simulator.DeviceClassBean;
import com.soltaren.impronto.simulator.SecurityModeBean;
import com.soltaren.impronto.simulator.ServiceClassBean;
import com.soltaren.impronto.simulator.daemon.DiscoveryServiceImpl;
import com.soltaren.impronto.simulator.daemon.DiscoveryServiceProxy;
import com.soltaren.impronto.simulator.event.AbstractEvent;
import com.soltaren.impronto.simulator.event.ActiveEventListener;
import com.soltaren.impronto.simulator.event.RemoteEventListener;
import com.soltaren.impronto.simulator.event.rfcomm.ReceiveEvent;
import com.soltaren.impronto.simulator.event.sdp.DeviceServiceClassChangeEvent;
import com.soltaren.impronto.test.Simulation;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Simulated devices registered with one discovery service: this VM is the device "Tester", booted
 * from its device file with a lower-case address; the others are EchoDevice VMs.
 */
public class DevicesTest {

    /**
     * Kept in lower case so that bootsFromDeviceFile can check that the booted address keeps the
     * case written in the file; the Echo side reports it in upper case.
     */
    static final String TESTER = "00aabbccdd01";
    /**
     * Any argument at all makes EchoDevice skip serve(), so these children only boot, print their
     * address and READY, and offer no services.
     */
    static final String[] BARE = {"bare"};

    /**
     * Shared by every test; devices are looked up here by name or address.
     */
    static DiscoveryServiceImpl ds;
    static File configDir;
    /**
     * Every child started through start() goes in here before it is awaited, so stopAll stops it
     * even if it never became ready or a test failed before quitting it.
     */
    static List children = new ArrayList();
    static Simulation.Child echo;
    /**
     * Parsed once from the Echo child's ADDRESS line and reused by the inquiry and service tests.
     */
    static String echoAddress;

    @BeforeClass
    public static void boot() throws Exception {
        ds = Simulation.startDiscoveryService(null);
        // Device files are written into the directory named by this property, so it must be set by
        // the time this line runs.
        configDir = new File(System.getProperty("impronto.discovery.configdir"));
        // Worked values checked by bootsFromDeviceFile: "Audio/Video,Headphones" gives major class
        // 0x400 and minor 24, "Audio" gives service bit 0x200000, and "Services enforce security"
        // gives security mode 2.
        writeDeviceFile("Tester", TESTER, "Audio/Video,Headphones", "Audio", "Services enforce security");
        // This must come before getLocalDevice below, because that first call boots the local
        // device and the device file was just written for this name.
        System.setProperty("impronto.localdevice.friendlyname", "Tester");
        LocalDevice.getLocalDevice();
        // No arguments, so Echo runs serve() and offers the L2CAP and RFCOMM echo services.
        echo = start("Echo", new String[0]);
        echoAddress = addressOf(echo);
    }

    @AfterClass
    public static void stopAll() {
        // Stops every child ever started, including those already ended by quit.
        for (Iterator i = children.iterator(); i.hasNext(); )
            ((Simulation.Child) i.next()).stop();
    }

    static void writeDeviceFile(String name, String address, String deviceClass, String serviceClasses,
            String securityMode) throws Exception {
        // The file is named after the device; children started under the same name share it, as
        // the Twin test shows.
        FileWriter w = new FileWriter(new File(configDir, name + ".xml"));
        // Values are pasted into the XML without escaping, so callers must not pass quotes, < or
        // &.
        w.write("<device bluetoothAddress=\"" + address + "\" friendlyName=\"" + name + "\" isConnectable=\"true\""
            + " deviceClass=\"" + deviceClass + "\" serviceClasses=\"" + serviceClasses + "\""
            + " discoveryMode=\"General discoverable\" securityMode=\"" + securityMode + "\"/>\n");
        w.close();
    }

    static Simulation.Child start(String name, String[] args) throws Exception {
        // The name given here is the device name used to find its device file; the class run is
        // always EchoDevice.
        Simulation.Child c = Simulation.start(name, EchoDevice.class.getName(), args);
        children.add(c);
        // EchoDevice prints READY only after serve() has waited for its records to be advertised,
        // so a service search may follow at once; the wait gives up after 30 seconds.
        c.expect("READY", 30000);
        return c;
    }

    static String addressOf(Simulation.Child c) {
        String out = c.output();
        // "ADDRESS " is 8 characters long, and the 12 characters after it are the address. For
        // example, output "ADDRESS 00AABBCCDD10\nREADY" gives i = 8 and the result "00AABBCCDD10".
        // This depends on start() having seen READY, which EchoDevice prints after the address.
        int i = out.indexOf("ADDRESS ") + 8;
        return out.substring(i, i + 12);
    }

    /** Ends a device the way its user would: its input ends and it exits, unregistering itself. */
    static void quit(Simulation.Child c) throws Exception {
        // Closing the child's standard input ends EchoDevice's read loop, so it calls System.exit
        // and unregisters.
        c.process.getOutputStream().close();
        // The result of the wait is ignored; stop() follows in either case.
        c.process.waitFor(10, TimeUnit.SECONDS);
        c.stop();
    }

    static VStackPeer peer(List peers, String address) {
        for (Iterator i = peers.iterator(); i.hasNext(); ) {
            VStackPeer p = (VStackPeer) i.next();
            // The match ignores case because addresses reach here in both cases, for example
            // lower-case TESTER and upper-case "00AABBCCDD20". Returns null when no peer matches.
            if (p.getBluetoothAddress().equalsIgnoreCase(address))
                return p;
        }
        return null;
    }

    @Test(timeout = 60000)
    public void bootsFromDeviceFile() throws Exception {
        LocalDevice local = LocalDevice.getLocalDevice();
        // The address is compared exactly, so this also checks that the file's lower case is kept.
        assertEquals(TESTER, local.getBluetoothAddress());
        DeviceClass dc = local.getDeviceClass();
        assertEquals(0x400, dc.getMajorDeviceClass());
        assertEquals(24, dc.getMinorDeviceClass()); // Headphones
        assertEquals(0x200000, dc.getServiceClasses());
        // 2 is the mode written as "Services enforce security".
        assertEquals(2, LocalVStack.getLocalVStack().getSecurityMode());
    }

    @Test(timeout = 60000)
    public void secondDeviceFromTheSameFileGetsTheNextAddress() throws Exception {
        // The device file gives an upper-case address, and both Twin children read it.
        writeDeviceFile("Twin", "00AABBCCDD10", "Computer,Laptop", "", "Always enforce security");
        Simulation.Child first = start("Twin", BARE);
        Simulation.Child second = start("Twin", BARE);
        try {
            // The first child keeps the file's address exactly as written.
            assertEquals("00AABBCCDD10", addressOf(first));
            assertEquals("00aabbccdd11", addressOf(second));
            RemoteVStack twin1 = ds.findDeviceByAddress("00aabbccdd11");
            // 3 is the mode written as "Always enforce security".
            assertEquals(3, twin1.getSecurityMode()); // before the device has used security
            assertEquals("Twin1", twin1.getStackState().getFriendlyName());
            // a proxy made after they registered finds them by address too
            assertEquals(twin1, DiscoveryServiceProxy.getProxyForService(ds).findDeviceByAddress("00aabbccdd11"));
        } finally {
            quit(first);
            quit(second);
        }
    }

    @Test(timeout = 60000)
    public void inquiryFindsEachOther() throws Exception {
        // Echo starts its own inquiry from this line while this VM runs one, so each side can find
        // the other.
        echo.send("inquiry");
        BlockingDiscoveryListener l = new BlockingDiscoveryListener();
        LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, l);
        RemoteDevice[] found = l.getRemoteDevices();
        RemoteDevice echoDevice = null;
        // If Echo is not found, echoDevice stays null and the next line fails.
        for (int i = 0; i < found.length; i++)
            if (found[i].getBluetoothAddress().equals(echoAddress))
                echoDevice = found[i];
        // With false, getFriendlyName may use a name already known instead of always asking the
        // device.
        assertEquals("Echo", echoDevice.getFriendlyName(false));
        // The Echo side prints Tester's address in upper case.
        assertTrue(echo.expect("INQUIRY DONE", 30000).indexOf("FOUND " + TESTER.toUpperCase()) != -1);
    }

    /** Also: the accepting side uses the initiator's link, and RFCOMM receive events count bytes read. */
    @Test(timeout = 60000)
    public void serviceSearchThenL2capAndRfcommEcho() throws Exception {
        BlockingDiscoveryListener l = new BlockingDiscoveryListener();
        LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(
            null, new UUID[] {EchoDevice.ECHO}, AclLink.getRemoteDevice(echoAddress), l);
        ServiceRecord[] records = l.getServiceRecords();
        // One record for each of Echo's two notifiers, which share the UUID ECHO.
        assertEquals(2, records.length);
        int psm = 0, channel = 0;
        for (int i = 0; i < records.length; i++) {
            String url = records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            String number = url.substring(url.indexOf(':', 8) + 1, url.indexOf(';'));
            if (url.startsWith("btl2cap://" + echoAddress))
                psm = Integer.parseInt(number, 16);
            else if (url.startsWith("btspp://" + echoAddress))
                channel = Integer.parseInt(number);
        }

        ImprontoLocalDevice local = ImprontoLocalDevice.getImprontoLocalDevice();
        L2CAPConnection c = local.getL2CAPConnectionManager().createL2CAPConnection(
            echoAddress, psm, 672, -1, false, false, false, 3, false);
        c.send("hello".getBytes());
        byte[] b = new byte[672];
        // L2CAP keeps packet boundaries, so a single receive gets the whole echoed packet.
        int n = c.receive(b);
        assertEquals("hello", new String(b, 0, n));
        // This VM opened the link, so it is master, and Echo accepted on that same link.
        assertTrue(local.getLinkManager().getAclLink(echoAddress).isMaster());
        c.close();

        // A one-element array, so the anonymous listener can add to a count the test reads
        // afterwards.
        final int[] counted = new int[1];
        RemoteEventListener counter = new RemoteEventListener() {
            public void notify(AbstractEvent event) {
                // For a ReceiveEvent, the third call parameter is the number of bytes read; the
                // sum over all events is compared below.
                counted[0] += ((Integer) event.getCallParameters()[2]).intValue();
            }
        };
        // Registered before the RFCOMM connection opens, so that every read of the echoed line is
        // counted.
        LocalVStack.getEventManager().registerEventListener(counter, Collections.singletonList(ReceiveEvent.class));
        try {
            StreamConnection s = local.getRFCommConnectionManager().createRFCommConnection(
                echoAddress, channel, false, false, false, 3, false);
            OutputStream out = s.openOutputStream();
            out.write("world\n".getBytes());
            out.flush();
            InputStream in = s.openInputStream();
            StringBuffer sb = new StringBuffer();
            // RFCOMM is a stream, so the echoed line may arrive in several pieces; reading stops
            // once a newline has arrived.
            while (sb.indexOf("\n") == -1) {
                n = in.read(b, 0, 64);
                sb.append(new String(b, 0, n));
            }
            assertEquals("world\n", sb.toString());
            // 6 is the length of "world\n": the bytes read are counted exactly once however the
            // reads were split.
            assertEquals(6, counted[0]);
            s.close();
        } finally {
            // Removed in finally so that later tests do not call a listener left over from this
            // one.
            LocalVStack.getEventManager().unregisterEventListener(counter);
        }
    }

    @Test(timeout = 60000)
    public void closedLinkLeavesTheLinkTable() throws Exception {
        Simulation.Child other = start("Other", BARE);
        try {
            String address = addressOf(other);
            LinkManager lm = LocalVStack.getLocalVStack().getLinkManager();
            // The link is created with a lower-case address and then looked up with the address as
            // printed, so the link table must ignore case.
            AclLink link = lm.createAclLink(address.toLowerCase(), false);
            assertEquals(link, lm.getAclLink(address));
            link.close();
            // After close, the link must be gone under either case.
            assertNull(lm.getAclLink(address.toLowerCase()));
            assertNull(lm.getAclLink(address));
        } finally {
            quit(other);
        }
    }

    @Test(timeout = 90000)
    public void bondTrustShutdownAndRestart() throws Exception {
        String keeperAddress = "00AABBCCDD20";
        // Keeper gets an upper-case address and a mode that never enforces security.
        writeDeviceFile("Keeper", keeperAddress, "Phone,Cellular", "Telephony", "Never enforce security");
        Simulation.Child keeper = start("Keeper", BARE);
        try {
            RemoteVStack k = ds.findDeviceByName("Keeper");
            // a device that has used neither security nor peers yet
            assertNull(k.getSecurityInput());
            // A device that has not yet used security has null input and no peers.
            assertTrue(k.getPeerDevices().isEmpty());

            k.setSecurityInput(new Pin("1234"));
            LocalVStack tester = LocalVStack.getLocalVStack();
            // Both sides use the same PIN, so the pairing done by SetPeerCommand succeeds.
            tester.setSecurityInput(new Pin("1234"));
            tester.execute(new SetPeerCommand(keeperAddress));
            assertNotNull(peer(k.getPeerDevices(), TESTER));
            // A newly paired peer is not trusted until SetTrustedPeerCommand is run.
            assertEquals(Boolean.FALSE, peer(tester.getPeerDevices(), keeperAddress).getIsTrusted());

            tester.execute(new SetTrustedPeerCommand(keeperAddress, Boolean.TRUE));
            assertEquals(Boolean.TRUE, peer(tester.getPeerDevices(), keeperAddress).getIsTrusted());

            // The shutdown is sent through the remote handle, and the child's VM must exit on its
            // own within 20 seconds.
            k.execute(new ShutdownCommand());
            assertTrue(keeper.process.waitFor(20, TimeUnit.SECONDS));
            try {
                // Lookup by name throws IllegalArgumentException once the device has unregistered.
                ds.findDeviceByName("Keeper");
                fail("Keeper still registered");
            } catch (IllegalArgumentException expected) {
            }

            // A restart under the same name reads the same device file. The variable is reassigned
            // so that finally quits the new process. The bond with Tester must survive the
            // restart.
            keeper = start("Keeper", BARE);
            assertNotNull(peer(ds.findDeviceByName("Keeper").getPeerDevices(), TESTER));
        } finally {
            quit(keeper);
        }
    }

    @Test(timeout = 60000)
    public void updateStackCommandReachesTheLinkManager() throws Exception {
        Simulation.Child guard = start("Guard", BARE);
        try {
            String guardAddress = addressOf(guard);
            RemoteVStack g = ds.findDeviceByName("Guard");
            UpdateStackCommand update = new UpdateStackCommand();
            // Mode 3, "Imaging,Printer" and "Rendering" are read back below as major 0x600, minor
            // 0x80 and service bit 0x040000.
            update.addUpdate("securityMode", new SecurityModeBean(3));
            update.addUpdate("deviceClass", new DeviceClassBean("Imaging,Printer"));
            update.addUpdate("serviceClasses", new ServiceClassBean("Rendering"));
            g.execute(update);
            VStackVO state = g.getStackState();
            assertEquals(3, state.getSecurityMode());
            assertEquals(0x600, state.getMajorDeviceClass());
            assertEquals(0x80, state.getMinorDeviceClass());
            assertEquals(0x040000, state.getServiceClasses());

            // A matching PIN on both sides, because in mode 3 Guard pairs as soon as a link is set
            // up.
            g.setSecurityInput(new Pin("0000"));
            LocalVStack.getLocalVStack().setSecurityInput(new Pin("0000"));

            // in mode 3 the accepting side pairs and encrypts at link setup
            AclLink link = LocalVStack.getLocalVStack().getLinkManager().createAclLink(guardAddress, false);
            assertTrue(link.isEncrypted());
            // The pairing done at link setup also records Guard as a peer of Tester.
            assertNotNull(peer(LocalVStack.getLocalVStack().getPeerDevices(), guardAddress));
        } finally {
            quit(guard);
        }
    }

    /** A device killed before it could unregister made every listing and name lookup throw. */
    @Test(timeout = 60000)
    public void aKilledDeviceIsDroppedFromListingAndLookup() throws Exception {
        Simulation.Child dead = start("Dead", BARE);
        // The process is killed so it cannot unregister, and waitFor makes sure it is gone before
        // the checks.
        dead.process.destroyForcibly().waitFor();
        // The listing is keyed by device name; the dead device must have left it.
        assertFalse(ds.getAllDevices().containsKey("Dead"));
        // Lookups of the other, live devices must still work.
        assertNotNull(ds.findDeviceByName("Echo"));
        try {
            ds.findDeviceByName("Dead");
            fail("Dead still registered");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test(timeout = 60000)
    public void activeEventListenerReceivesTheDevicesEventsOnItsThread() throws Exception {
        RemoteVStack e = ds.findDeviceByName("Echo");
        final List received = new ArrayList();
        ActiveEventListener listener = new ActiveEventListener() {
            public void onEvent(AbstractEvent event) {
                synchronized (received) {
                    // events come in on RMI threads; run(), the listener's own loop, hands them on
                    received.add(Thread.currentThread().getName());
                    received.add(event);
                    received.notifyAll();
                }
            }
        };
        // The listener registers from its own thread, so events may be missed until that thread
        // has run; hence the retry loop below.
        listener.setDeviceEvents(e, Collections.singletonList(DeviceServiceClassChangeEvent.class));
        try {
            // the listener registers on its own thread, so change the classes until an event arrives
            for (int i = 1; i <= 50; i++) {
                UpdateStackCommand update = new UpdateStackCommand();
                // Service classes alternate between 0 and 0x100000, so that each update is a real
                // change and raises an event.
                update.addUpdate("serviceClasses", new ServiceClassBean(i % 2 == 0 ? 0 : 0x100000));
                e.execute(update);
                synchronized (received) {
                    // Each round waits up to 200 ms, so 50 rounds allow about 10 seconds plus the
                    // time the updates take.
                    if (received.isEmpty())
                        received.wait(200);
                    if (!received.isEmpty())
                        break;
                }
            }
            synchronized (received) {
                // Two entries mean one event was delivered: the thread name, then the event.
                assertEquals(2, received.size());
                assertFalse((String) received.get(0), ((String) received.get(0)).startsWith("RMI"));
                assertTrue(received.get(1) instanceof DeviceServiceClassChangeEvent);
            }
        } finally {
            // Terminated in finally, so that the listener's thread and its registration do not
            // outlive the test.
            listener.terminate();
        }
    }

    /** A terminate before the listener's thread ran left it registered and receiving events. */
    @Test(timeout = 60000)
    public void activeEventListenerTerminatedAtOnceReceivesNothing() throws Exception {
        RemoteVStack e = ds.findDeviceByName("Echo");
        // Synchronized, because onEvent may run on another thread while this one reads the list.
        final List received = Collections.synchronizedList(new ArrayList());
        ActiveEventListener listener = new ActiveEventListener() {
            public void onEvent(AbstractEvent event) {
                received.add(event);
            }
        };
        listener.setDeviceEvents(e, Collections.singletonList(DeviceServiceClassChangeEvent.class));
        // Called before the listener's thread has had any chance to run.
        listener.terminate();
        // Ten real changes 200 ms apart give about 2 seconds for any event that slips through.
        for (int i = 1; i <= 10; i++) {
            UpdateStackCommand update = new UpdateStackCommand();
            update.addUpdate("serviceClasses", new ServiceClassBean(i % 2 == 0 ? 0 : 0x100000));
            e.execute(update);
            Thread.sleep(200);
        }
        assertTrue(received.toString(), received.isEmpty());
    }
}
