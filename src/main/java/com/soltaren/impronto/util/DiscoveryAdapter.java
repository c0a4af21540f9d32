package com.soltaren.impronto.util;

import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * A help class for performing Inquiries and Service Searches.
 */
public class DiscoveryAdapter implements DiscoveryListener {

    /**
     * Reads the limit on concurrent service searches once; a property value that is not a decimal
     * integer makes parseInt throw NumberFormatException.
     */
    public DiscoveryAdapter ()
        throws BluetoothStateException {
	    device = LocalDevice.getLocalDevice ();
	    maxTrans = Integer.parseInt (device.getProperty ("bluetooth.sd.trans.max")); //读取transaction最大值
            agent  = device.getDiscoveryAgent ();
    }

    /**
     * Start an inquiry.
     *
     * @param access the access code; one of: GIAC, LIAC or a
     *  user-defined code within the range 0x9e8b00 and 0x9e8b3f.
     *
     * @return true the inquiry started successfully.
     *
     * @throws BluetoothStateException if the inquiry could not be started.
     */
    public boolean startInquiry (int access)
        throws BluetoothStateException {

	// The flag comes straight from the agent; when it is false, waitDevices returns at once
	// instead of waiting.
	inquiring = agent.startInquiry (access, this);
    	return inquiring;
    }

    /**
     * Cancel an inquiry. If this is the currently active
     * inquiry, it is cancelled.
     *
     * @return the result of the cancellation, or true
     *  if no inquiry is currently active.
     */
    public boolean cancelInquiry () {

	// Clears the flag and wakes waiters before asking the agent to cancel, so waitDevices and
	// waitServices do not stay blocked on an inquiry that is being dropped.
	if (inquiring) {
    	    inquiryCompleted (DiscoveryListener.INQUIRY_COMPLETED);
	    return agent.cancelInquiry (this);
	}
	return true;
    }

    /**
     * Waits for at most one notification. deviceDiscovered also calls notifyAll, so this can
     * return while the inquiry is still running. The result is the live list, not a copy.
     */
    public synchronized Vector waitDevices () {

	if (inquiring) {
            try { wait (); }
	    catch (InterruptedException e) { // ignore
	    }
	}
	return devices;
    }

    public synchronized Vector waitServices () {

	// Loops until the inquiry has ended and every started search has been removed by
	// serviceSearchCompleted, which notifies each time.
	while (inquiring || searches.size() > 0) {
            try { wait (); }
	    catch (InterruptedException e) { // ignore
	    }
	}
	return services;
    }

    public synchronized boolean isInquiring () {

    	return inquiring;
    }

    /**
     * Return the devices known to the discovery agent.
     *
     * @param option which devices to return (cached or pre-known).
     *
     * @return the <b>RemoteDevice</b> list; may be null.
     *
     * @see RemoteDevice
     */
    RemoteDevice[] retrieveDevices (int option) {

	return agent.retrieveDevices (option);
    }

    private synchronized void checkTransactions () {

        // Blocks while maxTrans searches are outstanding. wait releases this lock, so
        // serviceSearchCompleted can remove an entry and notify.
        while (searches.size() >= maxTrans) {
	    try {
	    	wait ();
	    }
	    catch (InterruptedException e) { // ignore
	    }
        }
    }

    public synchronized void searchServices (UUID[] services) {
        searchServices (null, services);
    }

    /**
     * Set the service filter to apply when
     * inquiring for devices. This causes a Service
     * search to be done on each device following discovery.
     */
    public synchronized void searchServices (int attrs[], UUID[] services) {
        // Only stores the filter. deviceDiscovered then starts a search on each new device while
        // serviceUUIDs is non-null. Null attrs uses the overload without attribute IDs.
        this.attrs = attrs;
	serviceUUIDs = services;
    }

    /**
     * Helper class for managing service searches.
     */
    public class ServiceSearchAdapter {
	ServiceSearchAdapter (RemoteDevice device) {
	    this.device = device;
	}

	public RemoteDevice getDevice () {
	    return device;
	}

	public synchronized ServiceRecord[] getRecords (boolean wait) {

	    // Waits once, not in a loop. addRecords also notifies, so a waiting caller can get a
	    // partial result before the search completes.
	    if (! complete && wait) {
	    	try { wait (); }
		catch (InterruptedException e) { // ignore
		}
	    }
	    return records;
	}

	public synchronized boolean isSearching () {

	    return !complete;
	}

	public synchronized void setCompleted () {

	    complete = true;
	    notifyAll ();
	}

	synchronized void addRecords (ServiceRecord[] recs) {

	    // Builds a new array instead of growing the old one, so arrays already handed out by
	    // getRecords never change. For example, 2 existing records plus 3 new ones give 5.
	    ServiceRecord[] newRecs = new ServiceRecord[records.length + recs.length];
	    System.arraycopy (records, 0, newRecs, 0, records.length);
	    System.arraycopy (recs, 0, newRecs, records.length, recs.length);
	    records = newRecs;
	    notifyAll ();
	}

	private ServiceRecord[] records = new ServiceRecord[0];
	private boolean complete = false;
	private RemoteDevice device;
    }

    /**
     * Search for services on a particular device.
     */
    public synchronized ServiceSearchAdapter searchServices (int attrs[], UUID[] services, RemoteDevice device)
	 throws BluetoothStateException {

	// Throttles before starting, so this adapter never has more than maxTrans searches registered
	// at once.
	checkTransactions ();
	Integer sid = new Integer (agent.searchServices (attrs, services, device, this));
	ServiceSearchAdapter search = new ServiceSearchAdapter (device);
	searches.put (sid, search);
	return search;
    }

    /**
     * Search for services on a particular device.
     */
    public synchronized ServiceSearchAdapter searchServices (UUID[] services, RemoteDevice device)
	 throws BluetoothStateException {

	checkTransactions ();
	Integer sid = new Integer (agent.searchServices (null, services, device, this));
	ServiceSearchAdapter search = new ServiceSearchAdapter (device);
	searches.put (sid, search);
	return search;
    }


    //////////////////////////////////////////////////////
    // DiscoveryListener interface
    /////////////////////////////////////////////////////

    public void deviceDiscovered (RemoteDevice remote, DeviceClass clazz) {

	// The device list is locked on the Vector itself, separately from this object's monitor.
	synchronized (devices) {
	    devices.addElement (remote);
	}

	synchronized(this) {
	    // Any failure to start a search is dropped, and that device then contributes no services.
	    try {
	        if (serviceUUIDs != null)
		    if (attrs != null)
	        	searchServices (attrs, serviceUUIDs, remote);
		    else
	        	searchServices (serviceUUIDs, remote);
	    }
	    catch (Exception e) {
	    }
	    notifyAll ();
	}
    }

    /**
     * Also called directly by cancelInquiry.
     */
    public synchronized void inquiryCompleted (int type) {

    	inquiring = false;
        notifyAll ();
    }

    public synchronized void servicesDiscovered (int id, ServiceRecord[] recs) {

	Integer sid = new Integer (id);
	ServiceSearchAdapter search = (ServiceSearchAdapter)searches.get (sid);
	// The id must already be in searches; the records are appended to that search's adapter.
	search.addRecords (recs);
    }

    public void serviceSearchCompleted (int id, int type) {

	ServiceRecord[] newRecs;
	Integer sid = new Integer (id);

	synchronized (this) {
	    // Removal frees a transaction slot. setCompleted wakes callers blocked in
	    // getRecords(true).
	    ServiceSearchAdapter search = (ServiceSearchAdapter)searches.remove (sid);
	    search.setCompleted ();
	    newRecs = search.getRecords (false);
	}

	synchronized (this) {
    	    for  (int i = 0; i < newRecs.length; i++) {
		services.addElement (newRecs[i]);
	    }
	    // Wakes waitServices and any caller throttled in checkTransactions.
	    notifyAll ();
	} 
    }

    private LocalDevice device;
    private DiscoveryAgent agent;
    private boolean inquiring;
    private Vector devices  = new Vector ();
    private Vector services = new Vector ();
    private UUID[] serviceUUIDs;
    private int[] attrs;
    private Hashtable searches = new Hashtable ();
    private int maxTrans;
}
