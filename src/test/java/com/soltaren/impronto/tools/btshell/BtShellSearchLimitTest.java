package com.soltaren.impronto.tools.btshell;

import com.soltaren.impronto.simulator.daemon.DiscoveryServiceImpl;
import com.soltaren.impronto.test.Simulation;
import com.soltaren.impronto.test.Simulation.Child;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * An l2cap echo client that finds more devices than a device may search at once (12) must still
 * end: the search that cannot start is not waited for.
 */
public class BtShellSearchLimitTest {

    DiscoveryServiceImpl ds;
    List children = new ArrayList();

    @After
    public void stop() {
        for (int i = 0; i < children.size(); i++)
            ((Child) children.get(i)).stop();
        if (ds != null)
            ds.stop();
    }

    @Test
    public void l2capEchoClientEndsWhenASearchCannotStart() throws Exception {
        ds = Simulation.startDiscoveryService(null);
        for (int i = 1; i <= 13; i++)
            children.add(Simulation.start("Dev" + i, BtShell.class.getName(), "info"));
        for (int i = 0; i < children.size(); i++)
            ((Child) children.get(i)).expect("\tname: ", 60000);
        Child shell = Simulation.start("Shell1", BtShell.class.getName(), "l2cap echo-client 1234 10");
        children.add(shell);
        shell.expect("failed to start service search: exceeded search limit 12", 30000);
        shell.expect("service not found", 30000);
    }
}
