/*
 * Prints Bluetooth discovery events from the javax.bluetooth callbacks to a given PrintStream, and
 * keeps a done flag that a caller can poll with isDone. Each discovered device is printed from its
 * own PrintDevice thread, while service records and completion codes are printed on the callback
 * thread. The flag starts false and is set true by either completion callback, whatever the result
 * code.
 */
package com.soltaren.impronto.tools.btshell;

import java.io.IOException;
import java.io.PrintStream;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public class LoggingDiscoveryListener implements DiscoveryListener {
    PrintStream out;
    boolean done;

    public LoggingDiscoveryListener(PrintStream out) {
	this.out = out;
	setDone(false);
    }
    
    /**
     * Runs the name lookup off the callback thread, since getFriendlyName(true) contacts the
     * remote device and can block; lines from several of these threads may appear in any order.
     */
    static class PrintDevice extends Thread {
        private final LoggingDiscoveryListener listener;
        private RemoteDevice device;
        private DeviceClass classOfDevice;
        public PrintDevice(LoggingDiscoveryListener listener, RemoteDevice dev, DeviceClass cod) {
            this.listener = listener;
            // Rejects a null device or class here, on the callback thread, rather than failing
            // later inside run.
            if (dev == null || cod == null) {
                throw new NullPointerException();
            }
            this.device = dev;
            this.classOfDevice = cod;
        }

        public void run() {
            String name;
            try {
                name = device.getFriendlyName(true);
            } catch (IOException ex) {
                // A failed lookup still prints the address and class, with this placeholder as the
                // name.
                name = "unknown: " + "IOException";
            }
            listener.out.println("discovered device: " + device.getBluetoothAddress() + " (" + name + ") [" + classOfDevice.toString() + "]");
        }
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass dc) {
        PrintDevice devPrinter=new PrintDevice(this,device,dc);
        devPrinter.start();
    }
    
    public void servicesDiscovered(int transID, ServiceRecord[] records) {
	for (int i = 0; i < records.length; i++) {
	    out.println("discovered service: "+records[i].toString());
	}
    }

    public void inquiryCompleted(int type) {
	switch (type) {
	case DiscoveryListener.INQUIRY_COMPLETED:
	    out.println("device discovery complete");
	    break;
	case DiscoveryListener.INQUIRY_ERROR:
	    // An inquiry error prints nothing but still reaches setDone.
	    break;
	case DiscoveryListener.INQUIRY_TERMINATED:
	    out.println("device discovery terminated");
	    break;
	}
	setDone(true);
    }

    public void serviceSearchCompleted(int transID, int respCode) {
	switch (respCode) {
	case DiscoveryListener.SERVICE_SEARCH_COMPLETED:
	    out.println("service discovery complete");
	    break;
	case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE:
	    break;
	case DiscoveryListener.SERVICE_SEARCH_ERROR:
	    out.println("service discovery error");
	    break;
	case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS:
	    out.println("service discovery no records");
	    break;
	case DiscoveryListener.SERVICE_SEARCH_TERMINATED:
	    out.println("service discovery terminated");
	    break;
	}
	setDone(true);
    }
    
    /**
     * Synchronized so a polling thread sees the value written by the callback threads.
     */
    public synchronized boolean isDone() { return done; }
    synchronized void setDone(boolean done) {
	this.done = done;
    }
}
