/*
 * Receives Bluetooth discovery callbacks and queues each one as an Object[] whose first slot is
 * one of the event-code Integers, so that another thread can take them in arrival order through
 * getNextEvent. Every method is synchronized on the instance, which is also the monitor used by
 * wait and notify. The started flag is set by either start callback and tells the consumer whether
 * waiting is worthwhile.
 */
package com.soltaren.impronto.simulator.j2me.skel;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public class DiscoveryListener_Skel implements DiscoveryListener {
	String oid;
	Vector queue=new Vector();
	boolean started=false;

	/**
	 * Event codes placed in the first slot of each queued array; the slots after it depend on the
	 * event.
	 */
	public static Integer INQUIRY_COMPLETE_EVENT=new Integer(0);
	public static Integer DEVICE_DISCOVERED_EVENT=new Integer(1);
	public static Integer SERVICE_SEARCH_COMPLETE_EVENT=new Integer(2);
	public static Integer SERVICES_DISCOVERED_EVENT=new Integer(3);

	public DiscoveryListener_Skel(String oid) {
		this.oid=oid;
	}

	public synchronized void inquiryStarted() {
		started=true;
	}

	public synchronized void serviceSearchStarted() {
		started=true;
	}

	public synchronized void inquiryCompleted(int code) {
		queue.addElement(new Object[]{INQUIRY_COMPLETE_EVENT,new Integer(code)});
		notify();
	}

	public synchronized void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
		queue.addElement(new Object[]{DEVICE_DISCOVERED_EVENT,device,deviceClass});
		notify();
	}

	public synchronized void serviceSearchCompleted(int id, int code) {
		queue.addElement(new Object[]{SERVICE_SEARCH_COMPLETE_EVENT,new Integer(id),new Integer(code)});
		notify();
	}

	public synchronized void servicesDiscovered(int id, ServiceRecord[] records) {
		
		// Unlike serviceSearchCompleted, the id comes after the payload here: {code, records, id}.
		queue.addElement(new Object[]{SERVICES_DISCOVERED_EVENT,records,new Integer(id)});
		notify();
	}

	public synchronized Object getNextEvent() throws InterruptedException{
		 while (true){
			 if (queue.size() != 0) {
			 	Object event=queue.elementAt(0);
			 	queue.removeElementAt(0);
			 	return event;
			 }

			 // Wakes on notify or after five seconds. If no inquiry or service search has started
			 // by then, getNextEvent returns null instead of blocking. Once started is true, the
			 // loop keeps waiting until an event arrives.
			 wait(5000);
			 if(!started) return null;
		 }
	}
}
