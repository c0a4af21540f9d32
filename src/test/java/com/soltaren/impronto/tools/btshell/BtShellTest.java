/*
 * Runs btshell end to end: one discovery service, started in this VM for the whole class, and
 * shells that shell() starts in VMs of their own. Each shell is given its first commands on its
 * command line, is then fed further commands on standard input, and has its replies matched in its
 * collected output. Every shell is added to children so that stopShells kills it after the test.
 * address() and find() lift values such as a device address or a service id out of one shell's
 * output, so that another shell can be pointed at them.
 */
package com.soltaren.impronto.tools.btshell;

import static org.junit.Assert.assertTrue;

import com.soltaren.impronto.simulator.daemon.DiscoveryServiceImpl;
import com.soltaren.impronto.test.Simulation;
import com.soltaren.impronto.test.Simulation.Child;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * btshell on simulated devices, each shell in a VM of its own, driven through its command line
 * and its standard input.
 */
public class BtShellTest {

    /**
     * Given as the UUID argument of sdp search, in 32 hex digits; the search test expects Dev2's
     * l2cap echo server to be found under it.
     */
    static final String ECHO_CLASS_ID = "7C3434CC00001000800000805F9B34FB";

    /**
     * Shared by every test in the class: it is started before the first test and stopped after the
     * last.
     */
    static DiscoveryServiceImpl ds;
    /**
     * JUnit 4 makes a new instance for each test method, so this list starts empty in every test
     * and holds only that test's shells.
     */
    List children = new ArrayList();

    @BeforeClass
    public static void startDiscoveryService() throws Exception {
        // A null directory makes a fresh empty config dir. The call also sets the system
        // properties that Simulation.start passes on to each shell VM.
        ds = Simulation.startDiscoveryService(null);
    }

    @AfterClass
    public static void stopDiscoveryService() {
        ds.stop();
    }

    @After
    public void stopShells() {
        // Only the shell VMs are killed here; the discovery service keeps running for the
        // following tests.
        for (int i = 0; i < children.size(); i++)
            ((Child) children.get(i)).stop();
    }

    Child shell(String name, String... commands) throws Exception {
        // The commands become the VM's arguments, and the shell runs them at start. A null name
        // starts the shell without a friendly-name property.
        Child c = Simulation.start(name, BtShell.class.getName(), commands);
        children.add(c);
        return c;
    }

    /**
     * Returns group 1 of the first match, so the regex needs a capturing group. If nothing
     * matches, the assertion fails and shows the whole text.
     */
    static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(regex + " in:\n" + text, m.find());
        return m.group(1);
    }

    /** The address a shell's own info gives. */
    String address(Child c) throws Exception {
        // Searches the output as it stands once the name line has appeared, so the address line
        // must already have been printed by then.
        return find("address: (\\w+)", c.expect("\tname: ", 20000));
    }

    @Test
    public void infoOnAFreshShell() throws Exception {
        Child shell = shell("Shell1", "info");
        // Waits for this line so that out holds all the info printed up to it.
        String out = shell.expect("bluetooth.connected.page: ", 20000);
        // Twelve word characters: the address printed without separators.
        find("address: (\\w{12})", out);
        assertTrue(out, out.contains("\tname: Shell1\n"));
        assertTrue(out, out.contains("\tdiscoverable: general\n"));
    }

    @Test
    public void setDiscoverableLimitedThenInfo() throws Exception {
        Child shell = shell("Shell1", "set discoverable limited");
        // The ok confirms the set before info is sent on standard input.
        shell.expect("ok\n", 20000);
        shell.send("info");
        shell.expect("\tdiscoverable: limited\n", 10000);
    }

    @Test
    public void discFindsASecondDeviceAndRetrieveCachedListsIt() throws Exception {
        // Dev2 is started first and its address read, so Shell1's inquiry has a known device to
        // report.
        String other = address(shell("Dev2", "info"));
        Child shell = shell("Shell1", "disc");
        shell.expect("discovered device: " + other + " (Dev2)", 20000);
        shell.expect("device discovery complete", 10000);
        shell.send("retrieve cached");
        // The cached list shows the address followed directly by the name in brackets.
        shell.expect(other + "[Dev2]\n", 10000);
    }

    @Test
    public void sdpSearchFindsTheOtherDevicesEchoService() throws Exception {
        Child dev = shell("Dev2", "info", "l2cap echo-server");
        String other = address(dev);
        // The search starts only after Dev2 reports that its server is up, so the record can be
        // found.
        dev.expect("started l2cap echo server", 10000);
        Child shell = shell("Shell1", "sdp search " + other + " " + ECHO_CLASS_ID);
        String out = shell.expect("service discovery complete", 30000);
        assertTrue(out, out.contains("discovered service: "));
    }

    /** The servers are given their ids; a fresh shell must start its device for them. */
    @Test
    public void l2capEcho() throws Exception {
        // The server is given the id ECB0. The test reads back the service-id it prints and hands
        // it to the client.
        String id = find("service-id=(\\w+)", shell("Dev2", "l2cap echo-server ECB0")
                .expect("started l2cap echo server", 20000));
        Child shell = shell("Shell1", "l2cap echo-client " + id + " 100");
        // With a packet size of 100, a total of 100000 bytes is 1000 packets.
        shell.expect("done: transferred 100000 byte(s)", 60000);
    }

    /** An id of digits only is first read as a number; it must still reach the echo commands. */
    @Test
    public void rfcommEcho() throws Exception {
        shell("Dev2", "rfcomm echo-server 1234").expect("started spp echo server", 20000);
        Child shell = shell("Shell1", "rfcomm echo-client 1234 10 100");
        shell.expect("done: transferred 2000 byte(s)", 60000);
    }

    /** bang never read the command's standard error, so a full error pipe hung the shell. */
    @Test
    public void bangWithMuchErrorOutputReturns() throws Exception {
        StringBuffer command = new StringBuffer("bang ls");
        for (int i = 0; i < 2000; i++)
            command.append(" /nonexistent"); // 2000 error lines, about 120 KB on standard error
        // No friendly name is needed. The version output 0.1 can only appear if the bang command
        // returned first.
        Child shell = shell(null, command.toString(), "version");
        shell.expect("0.1\n", 20000);
    }

    @Test
    public void setAndShowReceiveMtu() throws Exception {
        Child shell = shell(null, "l2cap set receivemtu 100", "l2cap show receivemtu");
        // The two replies must come back to back: ok from the set, then the value 100 from the
        // show.
        shell.expect("ok\n100\n", 20000);
    }

    @Test
    public void help() throws Exception {
        Child shell = shell(null, "l2cap help");
        // The l2cap subcommands must be listed in exactly this order. The bare ? that follows
        // lists the top-level commands, and only the first four are checked.
        shell.expect("commands:\n\techo-client\n\techo-server\n\tset\n\tshow\n", 20000);
        shell.send("?");
        shell.expect("\tabout\n\tbang\n\tcan\n\tdisc\n", 10000);
    }

    @Test
    public void unknownCommandAndMalformedArgumentsLeaveTheShellRunning() throws Exception {
        // Three bad commands in one run: an unknown name, a service id that is not valid, and an
        // unknown device. Each must be reported on its own.
        Child shell = shell("Shell1", "foo", "l2cap echo-client zz 100", "sdp search nowhere 1101");
        shell.expect("error: no such command: foo\n", 20000);
        shell.expect("usage: echo-client <service-id> <packet-size>\n", 10000);
        shell.expect("cannot find device nowhere", 20000);
        shell.send("version");
        // The prompt right before the reply shows that the shell went back to reading standard
        // input.
        shell.expect("btshell> 0.1\n", 10000);
    }

    /** A command class that cannot be made (its device does not start) is reported, not fatal. */
    @Test
    public void sdpWithoutADiscoveryServiceLeavesTheShellRunning() throws Exception {
        // freePort returns a port that nothing listens on, so the shell's RMI connection to it is
        // refused.
        Child shell = shell(null, "set rmi localhost " + Simulation.freePort() + " none",
                "sdp search 000000000000 1101");
        shell.expect("Connection refused", 20000);
        shell.send("version");
        shell.expect("btshell> 0.1\n", 10000);
    }
}
