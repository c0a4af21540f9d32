package com.soltaren.impronto.simulator.vstack.discovery;

import com.soltaren.impronto.discovery.ImprontoDiscoveryAgent;
import com.soltaren.impronto.discovery.RemoteServiceRecord;
import com.soltaren.impronto.discovery.ServiceSearchTransaction;
import com.soltaren.impronto.simulator.j2me.skel.DiscoveryListener_Skel;
import com.soltaren.impronto.simulator.vstack.LocalVStack;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.impronto.util.BluetoothConstants;

import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * For carrying out SDP service searches.
 */
public class VStackServiceSearchTransaction extends Thread
    implements ServiceSearchTransaction {

    /**
     * Creates a <code>ServiceSearchTransaction</code> for invoking a
     * service search on a remote device.
     */
    public VStackServiceSearchTransaction(int transID,
					  int[] attrSet,
					  UUID[] uuids,
					  RemoteDevice device,
					  DiscoveryListener listener) {
	this.transID = transID;
	this.attrSet = attrSet;
	this.uuids = uuids;
	// The device is re-resolved by address and cast; a factory result of another type fails here
	// with ClassCastException.
	this.device = (VStackRemoteDevice)
	    com.soltaren.impronto.impl.DeviceFactory.
	    getRemoteDevice(device.getBluetoothAddress());
	this.listener = listener;
	this.setName("VStackServiceSearchTransaction." + transID);
	// Daemon, so a search still running does not keep the VM alive.
	this.setDaemon(true);
    }

    boolean cancelled = false;
    int transID;
    int[] attrSet;
    UUID[] uuids;
    VStackRemoteDevice device;
    DiscoveryListener listener;

    /**
     * get the transaction ID
     *
     */
    public int getTransactionID() {
	/* returns the transaction ID */
	return transID;
    }

    /**
     * attempt to cancel the transaction.
     *
     */
    public synchronized boolean cancel() {
	// This always succeeds, but it only takes effect at the next check in run(), between records.
	cancelled = true;
	return true;
    }

    /**
     * check if the transaction has been cancelled or not
     *
     */
    public synchronized boolean isCancelled() {
	return cancelled;
    }

    /**
     * An interrupt is swallowed and only shortens the delay.
     */
    private void sleep(int time) {
        try {
            Thread.sleep(time);
        }
        catch (InterruptedException e) {
        }
    }

    /**
     * run a service search, and notify the specified
     * <code>DiscoveryListener</code> when search is finished.
     *
     */
    public void run() {
	// If the listener or its target is not of the expected type, the start notification is
	// skipped.
	try {
	    /*
	     * notify service search start -- note that we ignore the
	     * possibility that the listener is not a
	     * DiscoveryAgentListener.
	     */
	    ((DiscoveryListener_Skel)
	     ((ImprontoDiscoveryAgent.DiscoveryAgentListener) listener).
	     getTarget()).serviceSearchStarted();
	}
	catch (ClassCastException e) {
	}

	/* simulate delay attendant in conducting a service discovery */
	sleep(250);

        /* Attempt to establish a baseband connection (if necessary)
         * before requesting the service search from the remote device */
        long[] handles = null;
        try {
	    /* establish a low-level link to target device (if such
	       does not already exist) */
	    LocalVStack localDevice = LocalVStack.getLocalVStack();
	    localDevice.getLinkManager().
		createAclLink(device.getBluetoothAddress().
				       toString(),
			      false);

            /* Ask remote device to perform service search for the
             * given UUIDs */
	    handles = requestServiceSearch(device.getRemoteVStack(),
					   uuids);
        }
        catch (java.io.IOException e) {
            e.printStackTrace();
            listener.serviceSearchCompleted(getTransactionID(),
	                                    DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE);
            return;
        }
        catch (com.soltaren.util.rmi.RuntimeRemoteException e) {
            e.printStackTrace();
            listener.serviceSearchCompleted(getTransactionID(),
	                                    DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE);
            return;
        }

        /*
         * Convert the array of <code>long</code> representing record
         * handles into an array of remote service records
         */
        RemoteServiceRecord[] records =
	    new RemoteServiceRecord[handles.length];
        for (int i = 0; i < handles.length; i++) {
            records[i] = new VStackRemoteServiceRecord(handles[i],
	                                            device);
        }

        /*
	 * Loop through each record, gather the requested attributes
	 * and return each record in a separate callback if the
	 * search has not been canceled
         */
        for (int i = 0; i < records.length && !isCancelled(); i++) {
	    /* simulate delay due to attendant link state change */
	    sleep(250);
            // A failed fetch drops only that record; no callback is sent for it and the search
            // still ends as completed.
            try {
                /* Always populate the record with the default attributes
                 * (these should be received regardless of the
                 * user-specified attr set) */
                records[i].populateRecord(BluetoothConstants.DEFAULT_ATTRIBUTES);
		/* Get user-specified attributes */
                if (attrSet != null) {
                    // User attributes are fetched after the defaults, in a second request.
                    records[i].populateRecord(attrSet);
                }
		/* Send the record to the requestor */
		listener.servicesDiscovered(getTransactionID(),
					    new ServiceRecord[] {records[i]});
            }
            catch (java.io.IOException e) {
                /* ignore */
            }
            catch (com.soltaren.util.rmi.RuntimeRemoteException e) {
                /* ignore */
            }
        }

        /*
         * Report whether the search was canceled, found no services
         * or completed normally.
         */
	if (isCancelled()) {
	    // Cancellation is checked first, so a cancel after the last record still reports
	    // TERMINATED.
	    listener.serviceSearchCompleted(getTransactionID(),
					    DiscoveryListener.SERVICE_SEARCH_TERMINATED);
	}
	else if (records.length == 0) {
	    // Reported only when the remote search returned no handles, not when every record fetch
	    // failed.
	    listener.serviceSearchCompleted(getTransactionID(),
					    DiscoveryListener.SERVICE_SEARCH_NO_RECORDS);
	}
	else {
	    listener.serviceSearchCompleted(getTransactionID(),
					    DiscoveryListener.SERVICE_SEARCH_COMPLETED);
	}
    }

    private long[] invokeRequestServiceSearch(RemoteVStack target, UUID[] uuids)
                     throws java.rmi.RemoteException {
	return target.requestServiceSearch(uuids);
    }

    private long[] requestServiceSearch(RemoteVStack target, UUID[] uuids)
                     throws com.soltaren.util.rmi.RuntimeRemoteException {
	try {
	    return invokeRequestServiceSearch(target, uuids);
	}
	catch (java.rmi.RemoteException e) {
	    throw new com.soltaren.util.rmi.RuntimeRemoteException(e);
	}
    }
}
