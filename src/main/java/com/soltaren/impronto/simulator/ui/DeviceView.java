/*
 * Shared state behind all device views: static lists of views and selection listeners, one
 * discovery event listener created by the first view, and one selected device name guarded by the
 * class lock. Any discovery event queues every view's run on the Swing event thread. Each
 * selection change queues an onSelectionChange call to every listener with the old and new names.
 * Views register themselves on construction and are never removed.
 */
package com.soltaren.impronto.simulator.ui;

import com.soltaren.impronto.simulator.daemon.DiscoveryServiceProxy;
import com.soltaren.impronto.simulator.event.AbstractEvent;
import com.soltaren.impronto.simulator.event.EventListener;
import com.soltaren.impronto.simulator.event.hci.DeviceUnregisteredEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public abstract class DeviceView extends JPanel implements Runnable, SelectionListener {
	DeviceView() {
		viewers.add(this);
		addSelectionListener(this);
		if (eventListener == null)
			eventListener = new HCIEventListener();
	}

	class HCIEventListener implements EventListener {
		public void onEvent(AbstractEvent event) {
			// If the unregistered device is the one currently selected, the selection is cleared.
			// Its name is the event's second call parameter.
			if (event instanceof DeviceUnregisteredEvent) {
				Object[] params = event.getCallParameters();
				String deviceName = (String) params[1];
				synchronized (DeviceView.class) {
					if (deviceName.equals(selected))
						setSelected(null);
				}
			}
			// Every event, of any type, reruns the views.
			rerunViews();
		}

		void rerunViews() {
			Iterator i = viewers.iterator();
			while (i.hasNext())
				SwingUtilities.invokeLater((Runnable) i.next());
		}

		void setDiscoveryService(DiscoveryServiceProxy proxy) {
			// Setting the same proxy again does nothing, so the listener is registered once. When
			// switching, it leaves the old proxy first, and the views show the new one's devices.
			if (dsp != proxy) {
				if (dsp != null)
					dsp.unregisterEventListener(this);
				dsp = proxy;
				dsp.registerEventListener(this);
				rerunViews();
			}
		}

		DiscoveryServiceProxy dsp;
	}

	void setDiscoveryService(DiscoveryServiceProxy proxy) {
		eventListener.setDiscoveryService(proxy);
	}

	/**
	 * Null until setDiscoveryService is first called, and getDevices needs it set.
	 */
	DiscoveryServiceProxy getDiscoveryService() {
		return eventListener.dsp;
	}

	JComponent getPanel() {
		return this;
	}

	/**
	 * A copy is returned so callers can change it freely.
	 */
	Map getDevices() {
		return new HashMap(getDiscoveryService().getDevices());
	}

	public static void addSelectionListener(SelectionListener listener) {
		selectionListeners.add(listener);
	}

	protected void setSelected(final String selected) {
		synchronized (DeviceView.class) {
			final String previous = DeviceView.selected;
			// Passing the same reference again queues nothing. Otherwise each listener, this view
			// included, gets its own notification later on the event thread.
			if (selected != previous) {
				DeviceView.selected = selected;
				Iterator i = selectionListeners.iterator();
				while (i.hasNext()) {
					SelectionListener listener = (SelectionListener) i.next();
					SwingUtilities.invokeLater(new NotifySelection(listener, selected, previous));
				}
			}
		}
	}

	class NotifySelection implements Runnable {
		NotifySelection(SelectionListener listener, String selected, String previous) {
			this.listener = listener;
			this.selected = selected;
			this.previous = previous;
		}

		public void run() {
			listener.onSelectionChange(previous, selected);
		}

		final String previous;
		final String selected;
		final SelectionListener listener;
	}

	protected String getSelected() {
		synchronized (DeviceView.class) {
			return selected;
		}
	}

	public abstract void run();

	public abstract void onSelectionChange(String previous, String current);

	static Logger log = Logger.getLogger(DeviceView.class.getName());

	private static List viewers = new ArrayList();
	private static List selectionListeners = new ArrayList();
	private static HCIEventListener eventListener;
	private static String selected = null;

}
