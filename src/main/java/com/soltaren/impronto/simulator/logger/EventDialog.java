/*
 * A modal dialog lets the user choose which event classes to keep, with one checkbox per named
 * class and one tab per protocol. The constructor copies the caller's list into a private list.
 * Each checkbox listener adds its class to that list or removes it as the box is toggled. OK or
 * Cancel sets the cancelled flag and disposes the dialog, and getEvents then returns the edited
 * list, or null after Cancel.
 */
package com.soltaren.impronto.simulator.logger;

import com.soltaren.impronto.simulator.event.baseband.BasebandEvent;
import com.soltaren.impronto.simulator.event.bcc.BCCEvent;
import com.soltaren.impronto.simulator.event.l2cap.L2CAPEvent;
import com.soltaren.impronto.simulator.event.rfcomm.RFCommEvent;
import com.soltaren.impronto.simulator.event.sdp.SDPEvent;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Dialog displayed when filtering current event types
 */

public class EventDialog extends JDialog {

  public EventDialog(JFrame frame, List ev) {

    // Passing true makes the dialog modal, so showing it blocks the caller until the dialog is
    // disposed.
    super(frame, "Interesting Events", true);

    // The field initialiser has already created the list, so edits change this copy and never the
    // caller's list.
    events.addAll(ev);

    JTabbedPane tabs = new JTabbedPane();
    tabs.setPreferredSize(new Dimension(200,200));

    JPanel l2cap = makeCheckBoxPanel(l2capEvents, events);
    tabs.addTab("L2CAP", null, l2cap, "Link layer events");

    JPanel rfcomm = makeCheckBoxPanel(rfcommEvents, events);
    tabs.addTab("RFComm", null, rfcomm, "Serial events");

    JPanel sdp = makeCheckBoxPanel(sdpEvents, events);
    tabs.addTab("SDP", null, sdp, "Service discovery events");

    JPanel baseband = makeCheckBoxPanel(basebandEvents, events);
    tabs.addTab("Baseband", null, baseband, "Baseband events");

    JPanel bcc = makeCheckBoxPanel(bccEvents, events);
    tabs.addTab("BCC", null, bcc, "BCC events");

    tabs.setSelectedIndex(0);

    Container contentPane = getContentPane();
    contentPane.setLayout(new BorderLayout());

    contentPane.add(tabs, BorderLayout.CENTER);

    JPanel buttonPane = new JPanel();
    buttonPane.setLayout(new FlowLayout());

    JButton ok = new JButton("OK");
    ok.setMnemonic(KeyEvent.VK_O);
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancelled = false;
        dispose();
      }
    });
    buttonPane.add(ok);

    JButton cancel = new JButton("Cancel");
    cancel.setMnemonic(KeyEvent.VK_C);
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // A null list from getEvents tells the caller that the dialog was cancelled.
        cancelled = true;
        dispose();
      }
    });
    buttonPane.add(cancel);

    contentPane.add(buttonPane, BorderLayout.SOUTH);
    contentPane.validate();

    pack();

  }

  public List getEvents() { return cancelled ? null : events; }

  private JPanel
  makeCheckBoxPanel(final Map map, final List events) {

    JPanel panel = new JPanel();
    // Zero rows with one column stacks the boxes vertically, one row per map entry.
    panel.setLayout(new GridLayout(0, 1));

    // The boxes appear in the map's iteration order.
    Iterator i = map.entrySet().iterator();

    while (i.hasNext()) {

      final Map.Entry entry = (Map.Entry) i.next();
      final String name = (String) entry.getKey();
      final Class clazz = (Class) entry.getValue();

      JCheckBox checkbox = new JCheckBox(name);
      // A box starts ticked only when its class is already in the list, for example because the
      // caller passed it in.
      checkbox.setSelected(events.contains(clazz));

      checkbox.addActionListener(new CheckBoxListener(clazz));

      panel.add(checkbox);

    }

    return panel;

  }


  private class CheckBoxListener implements ActionListener {

    private Class clazz;

    CheckBoxListener(Class clazz) {
    this.clazz = clazz;
    }

    public void actionPerformed(ActionEvent e) {

      JCheckBox cb = (JCheckBox) e.getSource();
      boolean selected = cb.isSelected();

      // The contains checks keep each class in the list at most once.
      if (selected && !events.contains(clazz)) { events.add(clazz); }
      else if (!selected && events.contains(clazz)) { events.remove(clazz); }

    }

  }

  private List events = new ArrayList();

  /**
   * The flag starts false, so closing the window without pressing either button still returns the
   * edited list.
   */
  private boolean cancelled = false;

  /**
   * Each map goes from a display name, used as the checkbox label, to an event Class, and is read
   * once when this class initialises.
   */
  static Map l2capEvents = L2CAPEvent.getEvents();
  static Map rfcommEvents = RFCommEvent.getEvents();
  static Map sdpEvents = SDPEvent.getEvents();
  static Map basebandEvents = BasebandEvent.getEvents();
  static Map bccEvents = BCCEvent.getEvents();

}
