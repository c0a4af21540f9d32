package com.soltaren.impronto.simulator.vstack.discovery;

import com.soltaren.impronto.baseband.AclLink;
import com.soltaren.impronto.configuration.Configuration;
import com.soltaren.impronto.discovery.DeviceInquiryTransaction;
import com.soltaren.impronto.discovery.ImprontoDiscoveryAgent;
import com.soltaren.impronto.simulator.daemon.DiscoveryService;
import com.soltaren.impronto.simulator.j2me.skel.DiscoveryListener_Skel;
import com.soltaren.impronto.simulator.vstack.LocalVStack;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.impronto.simulator.vstack.VStackVO;
import com.soltaren.util.rmi.RuntimeRemoteException;

import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;

/** 
 * Performs a device inquiry by polling the discovery service for other vstacks.
 *  @see VStackDiscoveryAgent
 */
public class VStackDeviceInquiryTransaction implements DeviceInquiryTransaction, Runnable {

    /**
     * Read and written only under this object's monitor. run() holds it except inside wait(), so
     * cancel() gets in only while run() waits, before it starts, or after it ends.
     */
    boolean cancelled;
    Thread poller;
    DiscoveryListener listener;
    int accessCode;
    long endTimeMillis;

    /**
     * Creates a DiscoveryAgent/VStack tied DeviceInquiryTransaction.
     */
    public VStackDeviceInquiryTransaction(int accessCode, DiscoveryListener listener) {
        this.accessCode = accessCode;
        this.listener  = listener;
        cancelled = false;
        poller = null;
    }

    /**
     * Starts the polling thread and waits until it is running. The inquiry
     * ends after {@link #getTimeout()} seconds.
     */
    public void start() {
        poller = new Thread(this);
        poller.setDaemon(true);
        poller.setName("VStackDeviceInquiryTransaction.poller");

        // "Set" the end-time, so we don't run forever..
        endTimeMillis = System.currentTimeMillis() + getTimeout()*1000;

        // Start the poller while holding its monitor, and wait for it
        // to signal that it runs.
        synchronized(poller) {
            try {
                poller.start();
                poller.wait();
            } catch(InterruptedException ex) {
                throw new RuntimeException("InterruptedException: "+ex.getMessage());
            }
        }
    }

    /** 
     * Cancels the inquiry by interrupting the thread that is running it.
     * @return <code>true</code> once the inquiry has been cancelled.
     */
    public synchronized boolean cancel() {
        // Only start() sets poller, so cancelling before start is rejected.
        if (poller == null) {
            throw new RuntimeException("inquiry has not been started");
        }
        
        // Basically attempt to interrupt if if we could
        if (! cancelled) {
            cancelled = true;
            poller.interrupt();
        }
        return cancelled;
    }
    public synchronized boolean isCancelled() {
        return this.cancelled;
    }

    /** This method returns the DiscoveryListener associated with this
     * transaction.
     * @return the listener that corresponds to this transaction.
     */
    public DiscoveryListener getDiscoveryListener() { return listener; }

    /** 
     * Returns the timeout for running inquiries (in seconds).
     */
    public static int getTimeout() {
        // A missing or non-numeric property makes Integer.parseInt throw NumberFormatException.
        String t = Configuration.getConfiguration().getProperty("bluetooth.inquiry.time");
        return Integer.parseInt(t);
    }

    /** 
     * Returns in milliseconds the remaining time until the inquiry ends.
     */
    public long getRemainingTimeMillis() {
        // Clamped at 0 so the loop test and the wait lengths never go negative.
        long left = endTimeMillis - System.currentTimeMillis();
        return left < 0 ? 0 : left;
    }

    public int getAccessCode() {
        return accessCode;
    }

    /**
     * Polls for devices until the inquiry time has run out. If the thread is interrupted
     * by a cancellation, inquiryCompleted(DiscoveryListener.INQUIRY_TERMINATED) is reported.
     */
    public synchronized void run() {

        // Notify that the thread's started witout (an un avoidable) race condition        
        synchronized(poller) { poller.notify(); }

        // Report the start of the inquiry, if the listener wraps a skeleton
        try {
			((DiscoveryListener_Skel)((ImprontoDiscoveryAgent.DiscoveryAgentListener)listener).getTarget()).inquiryStarted();
		}
        catch (ClassCastException ex) { } // oops...! Just continue

        // Each pause is 1 ms more than min(remaining, 2500): 2501 ms with 4000 ms left, 301 ms
        // with 300 left. The extra millisecond keeps wait() from getting 0, which would wait
        // without a timeout once time has run out.
        try {
        	// Keep track of the ones that've alreay informed about
        	ArrayList found = new ArrayList();

        	// While there's time... (add 1ms to ensure we run until the end of the inquiry!)
        	while (getRemainingTimeMillis()>0) {

        		// We may have been properly interrupted -- else we'll continue
        		wait(1+Math.min(getRemainingTimeMillis(), 2500));

        		// Lookup possible device(s)
        		LocalVStack local = LocalVStack.getLocalVStack();
        		// The service is asked again on every poll. A RuntimeRemoteException here ends
        		// run() with inquiryCompleted(DiscoveryListener.INQUIRY_ERROR).
        		RemoteVStack[] devices = discoverDevices(LocalVStack.getDiscoveryService(), local, getAccessCode());

        		// Check if we've found new ones -- request the stack-state (name) if so
        		for (int i = 0; i<devices.length; i++) {
        			// Relies on equals of the returned references, so a device seen in several
        			// polls is reported once.
        			if (found.contains(devices[i])==false) {

        				// Include the device..
        				found.add(devices[i]);

        				// Get a VO of the state -- we need the device-class's
        				VStackVO state = getStackStateChecked(devices[i]);

        				// Produce the far too intricate(!) remote-device object
        				DeviceClass clazz = new DeviceClass(state.getMajorDeviceClass()|state.getMinorDeviceClass()|state.getServiceClasses());
        				// The device class is the bitwise OR of the major, minor and service class
        				// bits of the stack state.
        				listener.deviceDiscovered(AclLink.getRemoteDevice(state.getBluetoothAddress()), clazz);

        				// Wait a little...
        				wait(1+Math.min(getRemainingTimeMillis(),2500));
        			}
        		}
        	}
        }
        catch (InterruptedException ex) {
			// Reached when cancel()'s interrupt hits a wait(). An interrupt that arrives during a
			// remote call is raised by the next wait(), since wait() throws when the interrupt
			// status is already set.
			listener.inquiryCompleted(DiscoveryListener.INQUIRY_TERMINATED);
        	return;
        }
        catch (RuntimeRemoteException ex) {
        	listener.inquiryCompleted(DiscoveryListener.INQUIRY_ERROR);
        	return;
        }

        // Properly inform
        listener.inquiryCompleted(DiscoveryListener.INQUIRY_COMPLETED);
    }

    /**
     * Looks on the local station for other vstacks.
     */
    private RemoteVStack[] discoverDevicesRaw(DiscoveryService target, 
            int accessCode, RemoteVStack inquirer)
    throws RemoteException {
        return target.discoverDevices(inquirer, accessCode);
    }

    /**
     * Remotely requests a vo-snapshot of the given vstack instance.
     */
    private VStackVO getStackStateRaw(RemoteVStack target)
    throws RemoteException {
        return target.getStackState();
    }

    /**
     * @see #discoverDevicesRaw
     */
    private RemoteVStack[] discoverDevices(DiscoveryService target, RemoteVStack inquirer, int accessCode)
    throws RuntimeRemoteException {
        try {
            return discoverDevicesRaw(target, accessCode, inquirer);
        }
        catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
    }

    /**
     * @see #getStackStateRaw
     */
    private VStackVO getStackStateChecked(RemoteVStack target)
    throws RuntimeRemoteException {
        try {
            return getStackStateRaw(target);
        }
        catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
    }


}
