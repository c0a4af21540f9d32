package com.soltaren.impronto.util.swing;

import com.soltaren.impronto.discovery.DataElementHelper;
import com.soltaren.impronto.discovery.ImprontoServiceRecord;
import com.soltaren.impronto.util.BluetoothConstants;

import java.awt.Component;
import java.awt.Font;
import java.util.Hashtable;

import javax.bluetooth.DataElement;
import javax.bluetooth.ServiceRecord;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * SDPTree provides a UI to browse a database of
 * discovered service records.
 * The method {@link #add(String)} is used to add a device.
 * The method {@link #add(DefaultMutableTreeNode,ServiceRecord)} is used
 * to add a service record to a device.
 */
public final class SDPTree extends JTree implements TreeSelectionListener, BluetoothConstants {

    /**
     * Looks up each node's font in the tree's fonts map. The renderer component is reused for
     * every row, so the font is set on every call, with SansSerif 12 when none is set.
     */
    private static final class DeviceRenderer extends DefaultTreeCellRenderer {

	public Component getTreeCellRendererComponent (JTree tree, Object value,
                                                       boolean sel, boolean exp, boolean leaf, int row, boolean hasFocus) {

	    super.getTreeCellRendererComponent (tree, value, sel, exp, leaf, row, hasFocus);
	    Font f = (Font)sdpTree.fonts.get (value);
	    if (f != null)
		setFont (f);
	    else
            	setFont (new Font ("SansSerif", Font.PLAIN, 12));
	    return this;
	}

	DeviceRenderer (SDPTree sdpTree) {
	   this.sdpTree = sdpTree;
	}

	private final SDPTree sdpTree;
    }


    /**
     * Construct a SDPTree.
     */
    public SDPTree () {

	// Single selection keeps selection to one node, which getRecord relies on.
	getSelectionModel().setSelectionMode (TreeSelectionModel.SINGLE_TREE_SELECTION);
	model = (DefaultTreeModel)getModel ();
	model.setRoot (top);
	addTreeSelectionListener (this);
	setCellRenderer (new DeviceRenderer (this));
    }

    public void valueChanged (TreeSelectionEvent e) {

	DefaultMutableTreeNode n = (DefaultMutableTreeNode)this.getLastSelectedPathComponent ();
	if (n != null) {
	    // Only level-2 nodes (services under devices) become the selection. Selecting other nodes
	    // keeps the previous service.
	    int l = n.getLevel ();
	    if (l == 2)
		selection = n;
	}
    }

    private Hashtable fonts = new Hashtable ();

    /**
     * Root node type constant.
     */
    public static final int ROOT = 0;

    /**
     * Device node type constant.
     */
    public static final int DEVICE = 1;

    /**
     * Service node type constant.
     */
    public static final int SERVICE = 2;

    /**
     * Attribute node type constant.
     */
    public static final int ATTRIBUTE = 3;

    /**
     * Set the font to use when rendering this node.
     * 
     * @param node
     *            the node.
     * @param font
     *            the new font; may be null.
     */
    public void setFont (final DefaultMutableTreeNode node, Font font) {

	// The map can be changed from any thread; the tree update itself is queued for the event
	// thread.
	synchronized (fonts) {
	    if (font == null) {
		fonts.remove (node);
	    } else {
		fonts.put (node, font);
	    }
	}
	SwingUtilities.invokeLater (new Runnable () {
	    public void run () {

		synchronized (node) {
		    model.nodeChanged (node);
		    repaint ();
		}
	    }
	});
    }

    /**
     * Add a new device to the browser.
     * 
     * @param name
     *            the device name.
     * @return the node for the new device.
     */
    public DefaultMutableTreeNode add (String name) {

	// The node is returned at once but attached later on the event thread. invokeLater runs tasks
	// in order, so a later add(node, record) runs after the attach.
	final DefaultMutableTreeNode node = new DefaultMutableTreeNode (name);

	SwingUtilities.invokeLater (new Runnable () {
	    public void run () {

		synchronized (top) {
		    top.add (node);

		    model.nodeChanged (top);
		    model.reload ();
		    repaint ();
		}
	    }
	});
	return node;
    }

    /**
     * Retitle the given node in the browser.
     * 
     * @param node
     *            the node to be retitled.
     * @param name
     *            the new name.
     */
    public void setName (final DefaultMutableTreeNode node, final String name) {

	SwingUtilities.invokeLater (new Runnable () {
	    public void run () {

		synchronized (node) {
		    node.setUserObject (name);
		    model.nodeChanged (node);
		    repaint ();
		}
	    }
	});
    }

    /**
     * Remove the node and all children nodes from the browser.
     * 
     * @param node
     *            the node to be removed.
     */
    public void remove (DefaultMutableTreeNode node) {

	// Unlike the other mutators, this runs on the calling thread rather than being queued.
	synchronized (top) {

	    node.removeFromParent ();

	    model.nodeChanged (top);
	    model.reload ();
	    repaint ();
	}
    }

    /**
     * Add the given service record to the specified device node. This method
     * expands the given parent node.
     * <p>
     * When adding the record the service attributes of the record are added
     * together with their values.
     * 
     * @param n
     *            the parent node for the service record.
     * @param record
     *            the service record.
     */
    public void add (final DefaultMutableTreeNode n, ServiceRecord record) {

	final ImprontoServiceRecord r = (ImprontoServiceRecord)record;

	DataElement dlang = record.getAttributeValue (PRIMARY_LANGUAGE_BASE + SERVICE_NAME);
	// Attribute 0x100, when present, must hold a String and becomes the title; otherwise the
	// record handle in hex is used.
	final String name = dlang == null ? Long.toHexString (r.getServiceRecordHandle ()) : (String)dlang.getValue ();

	SwingUtilities.invokeLater (new Runnable () {
	    public void run () {

		synchronized (top) {
		    // The record is kept under its own node, which getRecord looks up from the selection.
		    DefaultMutableTreeNode service = new DefaultMutableTreeNode (name);
		    services.put (service, r);
		    n.add (service);

		    int[] attrs = r.getAttributeIDs ();
		    for (int a = 0; a < attrs.length; a++) {
			int attr = attrs[a];
			String name = ImprontoServiceRecord.getAttributeName (attr);
			if (name == null) {
			    name = new StringBuffer ().append ("0x").append (Integer.toHexString (attr)).toString ();
			}
			name = new StringBuffer ().append (name).append (": ").append (DataElementHelper.toString (r
					.getAttributeValue (attr))).toString ();
			service.add (new DefaultMutableTreeNode (name));
		    }
		    expandPath (new TreePath (n.getPath ()));

		    model.nodeStructureChanged (n);
		    repaint ();
		}
	    }
	});
    }

    /**
     * Retrieve the service record associated with the current selection.
     * 
     * @return the <code>ServiceRecord</code>; may be null.
     */
    public ServiceRecord getRecord () {

	// Null when no service node has been selected yet.
	if (selection == null)
	    return null;

	return (ServiceRecord)services.get (selection);
    }

    private DefaultMutableTreeNode top = new DefaultMutableTreeNode ("Devices");
    private DefaultMutableTreeNode selection;
    private DefaultTreeModel model;
    private Hashtable services = new Hashtable ();
}
