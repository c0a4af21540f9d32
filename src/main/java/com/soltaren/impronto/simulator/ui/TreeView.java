/*
 * Shows the devices of the simulated Bluetooth network as a tree: the root holds one node per
 * device name, each device holds one node per SDP service record handle, and each handle holds one
 * text line per attribute. run reconciles the device nodes with getDevices by dropping vanished
 * devices and adding new ones, giving each new stack the security callback and creating a
 * ServiceListener for it. Each ServiceListener first offers the stack's current records, then
 * turns offered, modified and withdrawn events into offer and withdraw calls on the Swing thread.
 * Every edit to the nodes happens while holding the root node's lock, and only device rows are
 * passed on to setSelected.
 */
package com.soltaren.impronto.simulator.ui;

import com.soltaren.impronto.discovery.DataElementHelper;
import com.soltaren.impronto.simulator.event.AbstractEvent;
import com.soltaren.impronto.simulator.event.ActiveEventListener;
import com.soltaren.impronto.simulator.event.sdp.ServiceModifiedEvent;
import com.soltaren.impronto.simulator.event.sdp.ServiceOfferedEvent;
import com.soltaren.impronto.simulator.event.sdp.ServiceWithdrawnEvent;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.impronto.simulator.vstack.SecurityInput;
import com.soltaren.impronto.simulator.vstack.discovery.VStackLocalServiceRecord;
import com.soltaren.util.rmi.RuntimeRemoteException;

import java.awt.Dimension;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.bluetooth.DataElement;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 * ImprontoSim UI panel which displays remote Bluetooth SDP service records in a tree.
 *
 */

public class TreeView extends DeviceView {

    public TreeView(SecurityInput s) {
		
        setPreferredSize(new Dimension(250, 250));
        security = s;
                
        // Initialize the widget appearance, etc.  
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        renderer.setBackground(Colours.networkBG);
        renderer.setBackgroundNonSelectionColor(Colours.treeBG);
        renderer.setBackgroundSelectionColor(Colours.treeBG);
        renderer.setTextSelectionColor(Colours.selected); 
        renderer.setTextNonSelectionColor(Colours.TreeUnselected);
        tree.setCellRenderer(renderer);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            
            public void valueChanged(TreeSelectionEvent e) {
            
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) 
                            tree.getLastSelectedPathComponent();
                // Level 0 is the Devices root and level 1 holds the device nodes, so clicking a
                // service or attribute row leaves the selection unchanged.
                if (node != null && node.getLevel() == 1) {
                    
                    setSelected(node.toString());
                }
            }
        });
        scroller.setPreferredSize(super.getPreferredSize());
        tree.setBackground(Colours.treeBG);
        add(scroller);
    }
    
    public JComponent getPanel() {
    
        return scroller;
    }
    
    /**
     * Adds one child named by the record handle, then one line per attribute under it; offer calls
     * remove first so each handle appears once.
     */
    private void add(DefaultMutableTreeNode device, VStackLocalServiceRecord r) {
        
        // The decimal handle text is the node's identity; remove finds the node by comparing
        // against this same string.
        String s = new Long(r.getServiceRecordHandle()).toString();
        DefaultMutableTreeNode service = new DefaultMutableTreeNode(s);
        device.add(service);
        
        int[] attributeIDs = r.getAttributeIDs();
        for (int a = 0; a < attributeIDs.length; a++) {
        
            int attr = attributeIDs[a];
            DataElement e = r.getAttributeValue(attr);
        
            String n = VStackLocalServiceRecord.getAttributeName(attr);
            // An attribute with no known name falls back to hex without leading zeros, e.g. ID 256
            // shows as 0x100.
            if (n == null) {            
                n = "0x" + Integer.toHexString(attr);
            }           
            String name = n + ": " + DataElementHelper.toString(e);
            service.add(new DefaultMutableTreeNode(name));
        }
    }
    
    private void remove(DefaultMutableTreeNode device, VStackLocalServiceRecord r) {
        
        String service = new Long(r.getServiceRecordHandle()).toString();
        
        // Only the first child with that handle is removed; a handle with no node leaves the
        // device unchanged.
        for (Enumeration e = device.children(); e.hasMoreElements();) {
        
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
            if (n.toString().equals(service)) {
            
                device.remove(n);
                break;
            }
        }
    }
    
    /**
     * Reached both from a ServiceListener's own run and, through invokeLater, from the Swing
     * thread; the lock on top keeps it from interleaving with run or withdraw.
     */
    void offer(DefaultMutableTreeNode device, VStackLocalServiceRecord r) {
        
        log.debug("service offered by device " + (String) device.getUserObject());
        synchronized(top) {
        
            // Removing first makes an offered or modified record replace its old node, so a
            // repeated offer never duplicates a handle.
            remove(device, r);
            add(device, r);
            
            // The nodes were changed directly rather than through the model, so the model must
            // announce the new subtree for the JTree to show it.
            model.nodeStructureChanged(device);
            tree.repaint();
        }
    }
    
    void withdraw(DefaultMutableTreeNode device, VStackLocalServiceRecord r) {
        
        log.debug("service withdrawn by device " + (String) device.getUserObject());
            
        synchronized(top) {
            
            remove(device, r);
            model.nodeStructureChanged(device);
            tree.repaint();
        }
    }
    
    public void onSelectionChange(String prev, String curr) {
        
        // A null current value clears the tree's selection; the previous value is not used.
        if (curr == null) {
        
            tree.clearSelection();
        }
        else {
        
            synchronized(top) {
            
                // Find and highlight any matching Node
                if (top.getChildCount() > 0) {
                
                    // Only device nodes are compared, so a name that matches a service or
                    // attribute line is never selected, and nothing is selected when no device
                    // matches.
                    DefaultMutableTreeNode n = (DefaultMutableTreeNode) top.getFirstChild();
                    while (n != null) {
                    
                        DefaultMutableTreeNode next = n.getNextSibling();
                        String name = (String) n.getUserObject();
                        
                        if (name.equals(curr)) {
                        
                            // Select by path so rows of expanded devices above do not shift it.
                            tree.setSelectionPath(new TreePath(n.getPath()));
                            break;
                        }
                        
                        n = next;
                    }
                }
            }
        }   
        tree.repaint();
    }
    
    //  Polls the devices on the Bluetooth interface, and populates the tree with their
    //  SDP service records. Requests for local SDP service records are notified
    //  using ActiveEvents  
    public void run() {
    
        // The current set of devices in our network
        Map devs = getDevices();     
    
        // Make a note of the current selection (just in case it's removed)
        DefaultMutableTreeNode selnode = null;
    
        // Holds the root's lock for the whole reconcile, so offer and withdraw cannot edit a
        // device node while it is being pruned or added.
        synchronized(top) {
        
            // Prune devices that have gone away 
            if (top.getChildCount() > 0) {
            
                // Read before pruning so the selected device can be found again after the reload.
                String selection = getSelected();
            
                DefaultMutableTreeNode n = (DefaultMutableTreeNode) top.getFirstChild();
                while (n != null) {
                
                    DefaultMutableTreeNode next = n.getNextSibling();
                    String name = (String) n.getUserObject();
                
                    // A device missing from getDevices loses its node and has its listener
                    // terminated; a device still present is taken out of devs, so only new devices
                    // are left for the loop below.
                    if (devs.get(name) == null) {
                    
                        ServiceListener s = (ServiceListener) serviceListeners.remove(name);
                        if (s != null) {
                        
                            // Cancel our listener
                            s.terminate();
                        }
                        
                        // Kill it
                        top.remove(n);                     
                    } 
                    else {
                    
                        devs.remove(name);
                        
                        // Remember which one was selected, so we can re-select it
                        if (name.equals(selection)) {
                        
                            selnode = n;
                        }
                    }
                    n = next;
                }
            }
            
            // At this point, all that's left is new devices - not in the tree
            for (Iterator i = devs.entrySet().iterator(); i.hasNext();) {
            
                Map.Entry entry = (Map.Entry) i.next();
                
                String name = (String) entry.getKey();
                RemoteVStack stack = (RemoteVStack) entry.getValue();

				// send our security callback to the stack.
				sendSecurityInput(stack, security);
                                    
                DefaultMutableTreeNode device = new DefaultMutableTreeNode(name);
                // Listen for service changes
                serviceListeners.put(name, new ServiceListener(stack, device));
                top.add(device);
            }
            
            // One reload announces all the direct node edits made above; the earlier selection is
            // re-applied afterwards.
            model.reload();
            
            // Set selection (if it still exists)
            if (selnode != null) {
            
                // Row 0 is the root, so a device at child index 2 maps to row 3; this counts
                // device rows only, with none expanded above it.
                tree.setSelectionRow(1 + model.getIndexOfChild(top, selnode));
            }
            
            tree.repaint();
        }
    }

    // Remote failures surface as RuntimeRemoteException; other I/O errors pass through unchecked.
    private void sendSecurityInput(RemoteVStack stack, SecurityInput securityInput) {

        try {
            stack.setSecurityInput(securityInput);
        }
        catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
        catch (IOException ex) {
            throw TreeView.<RuntimeException>sneakyThrow(ex);
        }
    }

    /**
     * The cast to T is unchecked and erased, so the original Throwable is thrown as is, and
     * because the caller fixes T as RuntimeException the compiler requires no throws clause. The
     * method never returns; its return type only lets a caller write throw before the call.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
    /**
     * One per device, created by run and terminated by run when its device disappears.
     */
    class ServiceListener extends ActiveEventListener {
        // For listening for service record change events from the device

        private DefaultMutableTreeNode node;
        private RemoteVStack stack;
        
        ServiceListener(RemoteVStack stack, DefaultMutableTreeNode node) {
        
            this.node = node;
            this.stack = stack;
            // Subscribes to the three SDP event classes listed in serviceEvents for this stack.
            setDeviceEvents(stack, serviceEvents);
        }
        
        /**
         * Offers the stack's current records before handing control to the inherited run, so
         * existing services are in the tree before any event is handled.
         */
        public void run() {
        
            // We get our initial set of service records before entering the main
            // loop and listening for changes.
            VStackLocalServiceRecord[] records = requestServiceRecords(stack);
            for (int i = 0; i < records.length; i++) {
            
                offer(node, records[i]);
            }      
            super.run();
        }

        /**
         * Wraps RemoteException as RuntimeRemoteException so run, which declares no checked
         * exceptions, can propagate it.
         */
        private VStackLocalServiceRecord[] requestServiceRecords(RemoteVStack target) {

            try {
                return target.getServiceRecords();
            }
            catch (RemoteException ex) {
                throw new RuntimeRemoteException(ex);
            }
        }
        
        public void onEvent(final AbstractEvent e) {        
        
            // The first call parameter is cast to the affected record; the tree change itself is
            // deferred to the Swing thread.
            final VStackLocalServiceRecord r = 
                            (VStackLocalServiceRecord) e.getCallParameters()[0];
            log.debug("ServiceListener notified of " + e.getClass().getName());
        
            SwingUtilities.invokeLater(new Runnable() {
            
                public void run() {
                
                    // A modified record is treated like an offered one, since offer replaces the
                    // node for that handle.
                    if (e instanceof ServiceOfferedEvent || 
                        e instanceof ServiceModifiedEvent) {
                    
                        offer(node, r);
                    }
                    else if (e instanceof ServiceWithdrawnEvent) {
                    
                        withdraw(node, r);
                    }
                }
            });
        }
    }   
    
    /**
     * Root at level 0; its lock guards every change to the tree's nodes.
     */
    private DefaultMutableTreeNode top = new DefaultMutableTreeNode("Devices");
    private JTree tree = new JTree(top);
    private JScrollPane scroller = new JScrollPane(tree);
    /**
     * The cast holds because a JTree built from a root node creates a DefaultTreeModel.
     */
    private DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
    /**
     * Maps each device name to its ServiceListener; entries are added and removed only in run.
     */
    private Map serviceListeners = new HashMap();   // Devices to listeners on that device
    private SecurityInput security;

	private static Logger log = Logger.getLogger(TreeView.class.getName());
    
	/**
	 * Event classes that every ServiceListener subscribes to, filled once when the class loads.
	 */
	private static List serviceEvents = new ArrayList();
	static {
		serviceEvents.add(ServiceOfferedEvent.class);
		serviceEvents.add(ServiceWithdrawnEvent.class);
		serviceEvents.add(ServiceModifiedEvent.class);
	}
	
}
