/*
 * Checks the service browser dialog, run in this VM as device Browser, against two echo devices in
 * child VMs that share the name Same. show runs on its own thread. The test finds the SDP tree
 * inside the dialog and waits until the wait cursor is gone, which it takes as the end of the
 * search. It then reads the tree on the event thread, selects each device's L2CAP echo entry in
 * turn and records its URL. Finally it clicks OK and compares getURL with the last selection.
 */
package com.soltaren.impronto.util.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltaren.impronto.simulator.ui.Gui;
import com.soltaren.impronto.simulator.vstack.EchoDevice;
import com.soltaren.impronto.test.Simulation;

import java.awt.Cursor;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * The service picker on a device "Browser", with two nearby devices that are both named "Same" and
 * offer the same echo services.
 */
public class ServiceBrowserTest {

    @Test(timeout = 90000)
    public void givesTheUrlOfTheServiceChosen() throws Exception {
        // This must come before getLocalDevice, so the local device finds the registry through the
        // properties it sets.
        Simulation.startDiscoveryService(null);
        System.setProperty("impronto.localdevice.friendlyname", "Browser");
        // The local device is made here, named Browser, before the children start.
        LocalDevice.getLocalDevice();
        Simulation.Child first = Simulation.start("Same", EchoDevice.class.getName());
        Simulation.Child second = Simulation.start("Same", EchoDevice.class.getName());
        try {
            first.expect("READY", 30000);
            second.expect("READY", 30000);
            final ServiceBrowser browser = new ServiceBrowser(null, "Services", new UUID[] {EchoDevice.ECHO});
            // show runs off the test thread and is joined after the OK click, so the test can
            // drive the dialog while show is still running.
            Thread shown = new Thread(browser::show);
            shown.start();
            final SDPTree tree = Gui.find(browser, SDPTree.class, null);
            Gui.waitUntil("the search done", 30000,
                () -> browser.getContentPane().getCursor().getType() != Cursor.WAIT_CURSOR);
            // The tree model and the selection are read and changed on the event dispatch thread
            // only.
            final String[] urls = Gui.onEdt(() -> {
                DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
                assertEquals(2, root.getChildCount());
                String[] u = new String[2];
                for (int d = 0; d < 2; d++) {
                    DefaultMutableTreeNode device = (DefaultMutableTreeNode) root.getChildAt(d);
                    assertEquals("Same", device.getUserObject());
                    // each device is shown open on its services
                    assertTrue(tree.isExpanded(new TreePath(device.getPath())));
                    for (int s = 0; s < device.getChildCount(); s++)
                        if (((DefaultMutableTreeNode) device.getChildAt(s)).getUserObject().equals("L2CAP echo"))
                            tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) device.getChildAt(s)).getPath()));
                    // Selecting a node makes getRecord return that service's record; the URL is
                    // asked for without master and with security option 0.
                    u[d] = tree.getRecord().getConnectionURL(0, false);
                }
                return u;
            });
            // The two devices have the same name, yet they must yield different URLs.
            assertFalse(urls[0].equals(urls[1]));
            Gui.click(browser, "OK");
            shown.join(10000);
            // The loop selected device 1's entry last, so OK must return urls[1].
            assertEquals(urls[1], browser.getURL());
        } finally {
            first.stop();
            second.stop();
        }
    }
}
