package com.soltaren.impronto.discovery;

import com.soltaren.impronto.ImprontoLocalDevice;
import com.soltaren.impronto.util.BluetoothConstants;

import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Shared discovery logic. Subclasses supply the transactions and the preknown devices. Each agent
 * allows one device inquiry at a time and at most getSDTransMax() concurrent service searches.
 */
public abstract class ImprontoDiscoveryAgent implements BluetoothConstants {

    /**
     * Wraps each application listener so agent bookkeeping runs before the callback. Any Throwable
     * the application throws is printed instead of reaching the thread that delivers
     * notifications.
     */
    public class DiscoveryAgentListener implements DiscoveryListener {

        /** User's listener */
        DiscoveryListener target;

        public DiscoveryAgentListener(DiscoveryListener target) {
            this.target = target;
        }

        public DiscoveryListener getTarget() {
            return target;
        }

        public void inquiryCompleted(int type) {
            synchronized (ImprontoDiscoveryAgent.this) {
                // Cleared before the callback so the application can start a new inquiry from
                // inside inquiryCompleted.
                ImprontoDiscoveryAgent.this.inquiry = null;
            }

            try {
                target.inquiryCompleted(type);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
            synchronized (ImprontoDiscoveryAgent.this) {
                // Checked under the agent lock, before the cache is touched, so a null never
                // enters the cache or reaches the application.
                if (device == null || deviceClass == null) {
                    throw new NullPointerException();
                }

                /**
                 * Re-discovery requirement: we do not send a double
                 * copy of the same remote device in the same enquiry
                 * if the remote device re-appears.
                 */
                if (!deviceCache.contains(device)) {
                    // contains() compares with equals, so the cache holds each device once. A
                    // repeated report is not passed to the application.
                    deviceCache.addElement(device);
                } else {
                    return;
                }
            }

            try {
                target.deviceDiscovered(device, deviceClass);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        /**
         * Forward the set of service records to the listener
         * while trying to trap any uncatched exceptions thrown
         * from its servicesDiscovered() method.
         *
         * @param transID ID of transaction running this search
         * @param records array of new service records
         */
        public void servicesDiscovered(int transID, ServiceRecord[] records) {

            try {
                target.servicesDiscovered(transID, records);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        /**
         * Forward the notification of a completed service search
         * to the listener while trying to trap any uncatched exceptions
         * thrown from its serviceSearchCompleted() method.
         *
         * Also, this method updates the pool of service search transaction
         * objects by removing the running ones.
         *
         * @param transID ID of transaction running this search
         * @param code service search completion code
         */
        public void serviceSearchCompleted(int transID, int code) {

            // update pool to remove the thread
            if (serviceSearches.remove(new Integer(transID)) == null) {
                // Removed before the callback so the listener can start another search within the
                // limit. An unknown ID throws here, and the application is then never notified.
                throw new RuntimeException("internal error: unknown transaction ID: " + transID);
            }

            try {
                target.serviceSearchCompleted(transID, code);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Holds all service searches. Each time a service search is started,
     * it gets its transaction ID from the method getNextServiceSearchTransactionID().
     */
    protected Hashtable serviceSearches = new Hashtable();

    /**
     * Set to ensure only one device inquiry per stack can be run
     * concurrently.
     */
    protected DeviceInquiryTransaction inquiry;

    /** Used to store new units found in enquiries */
    protected Vector deviceCache = new Vector();

    /**
     * Somehow retrieve a list of preknown devices, as a result
     * from the INQUIRY_CACHED option. If there are no preknown
     * devices, null should be returned instead.
     */
    protected abstract RemoteDevice[] getPreknownDevices();

    /**
     * Is for checking whether the access code is within
     * the valid range <i>0x9e8b00-0x9e8b3f</i>.
     *
     * @param accessCode access code to check the validity of
     * @return true if valid, otherwise false.
     */
    public static boolean isValidAccessCode(int accessCode) {
        // This covers 64 codes, 0x9E8B00 to 0x9E8B3F inclusive. 0x9E8B33 (GIAC) lies inside it.
        return accessCode >= 0x9E8B00 && accessCode <= 0x9E8B3F;

    }

    /**
     * Called from the application to start a device inquiry.
     */
    public synchronized boolean startInquiry(int accessCode, DiscoveryListener lsnr) throws BluetoothStateException {

        // check for obvious erros to be thrown
        if (!isValidAccessCode(accessCode)) {
            throw new IllegalArgumentException("invalid access code");
        }

        if (lsnr == null) {
            throw new NullPointerException();
        }

        if (inquiry != null) {
            throw new BluetoothStateException("already in discovery mode");
        }

        // create implementation-specific device inquiry transaction
        inquiry = createDeviceInquiryTransaction(accessCode, new DiscoveryAgentListener(lsnr));

        // inquiry was set while this method holds the lock, so concurrent callers already see the
        // agent as busy. A null transaction leaves inquiry null and keeps the previous cache for
        // CACHED.
        if (inquiry != null) {
            // remove old records from cache
            deviceCache.removeAllElements();

            // start transaction.. notifications take place
            // in the device inquiry thread.
            inquiry.start();

            return true;
        }

        // we failed to initialise theh device inquiry
        // thread for some reason
        return false;
    }

    /**
     * Called from the application to stop a device inquiry
     */
    public synchronized boolean cancelInquiry(DiscoveryListener lsnr) {
        if (lsnr == null) {
            throw new NullPointerException();
        }

        if (inquiry == null) {
            return false;
        }

        // Only the listener that started the inquiry may cancel it, compared by identity. The cast
        // relies on the transaction returning the DiscoveryAgentListener it was created with.
        if (((DiscoveryAgentListener) inquiry.getDiscoveryListener()).getTarget() != lsnr) {
            return false;
        }

        if (inquiry.isCancelled()) {
            return false;
        }

        return inquiry.cancel();
    }

    /**
     * The default attributes, attribute IDs 0x0000 to 0x0004
     * (ServiceRecordHandle through ProtocolDescriptorList).
     */
    private static int[] defaultAttrs = new int[]{SERVICE_RECORD_HANDLE, SERVICE_CLASS_ID_LIST,
        SERVICE_RECORD_STATE, SERVICE_ID, PROTOCOL_DESCRIPTOR_LIST};

    /**
     * Start a service search on a given range of UUIDs
     * on a remote device.
     *
     * @param attrs the attributes to retrieve
     * @param ids the UUIDs to match
     * @param d the remote device
     * @param lsnr the result listener
     */
    public int searchServices(int[] attrs, UUID[] ids, RemoteDevice d, DiscoveryListener lsnr) throws BluetoothStateException {
        // must be known to exist.
        if (ids == null || d == null || lsnr == null) {
            throw new NullPointerException();
        }

        // cant be zero
        if (ids.length == 0) {
            throw new IllegalArgumentException("query pattern is zero length");
        }

        // check valid attribute IDs
        if (attrs != null) {
            // IDs are checked before merging. The caller's array is never modified: a merged copy
            // replaces it only when defaults are missing. A null attrs instead passes on the
            // shared static defaultAttrs array itself.
            ImprontoServiceRecord.checkAttributeIDSet(attrs);

            // add every default attribute that is not already requested
            int need = 0;
            int[] a = new int[defaultAttrs.length];

            for (int j = 0; j < defaultAttrs.length; j++) {
                int i;
                for (i = 0; i < attrs.length; i++) {
                    if (attrs[i] == defaultAttrs[j]) {
                        break;
                    }
                }

                // missing attribute.. put it in a
                if (i == attrs.length) {
                    a[need++] = defaultAttrs[j];
                }
            }

            // Requested IDs keep their order and missing defaults are appended. For example,
            // {0x0100, 0x0001} becomes {0x0100, 0x0001, 0x0000, 0x0002, 0x0003, 0x0004}.
            if (need > 0) {
                int[] newAttrs = new int[attrs.length + need];
                int i;

                for (i = 0; i < attrs.length; i++) {
                    newAttrs[i] = attrs[i];
                }

                for (int j = 0; j < need; j++) {
                    newAttrs[j + i] = a[j];
                }

                attrs = newAttrs;
            }
        } else {
            // no attributes requested, use the default ones
            attrs = defaultAttrs;
        }

        // check ids
        Vector allUUIDs = new Vector();

        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == null) {
                throw new NullPointerException();
            }

            // Vector.contains uses equals, so two UUID objects with the same value count as
            // duplicates. All argument checks finish before any search state changes.
            if (allUUIDs.contains(ids[i])) {
                throw new IllegalArgumentException("duplicate uuid " + ids[i]);
            }

            allUUIDs.addElement(ids[i]);
        }

        // The limit check, ID allocation and registration happen under one lock, so two concurrent
        // calls cannot both pass the limit.
        synchronized (serviceSearches) {
            // prevent too many simultaneous service searches
            if (serviceSearches.size() >= getSDTransMax()) {
                throw new BluetoothStateException("exceeded search limit " + getSDTransMax());
            }

            // get a new transaction ID to hand to the callback
            int transID = getNextServiceSearchTransactionID();

            // run it
            ServiceSearchTransaction trans = createServiceSearchTransaction(transID, attrs, ids, d, new DiscoveryAgentListener(lsnr));

            if (trans == null) {
                throw new BluetoothStateException("internal error: failed to create search transaction");
            }

            if (trans.getTransactionID() != transID) {
                throw new BluetoothStateException("internal error: bad search transaction ID " + trans.getTransactionID() + " != " + transID);
            }

            // Registered before start() so a serviceSearchCompleted arriving at once finds the ID.
            // When creation fails above, the ID already taken is not reused.
            serviceSearches.put(new Integer(trans.getTransactionID()), trans);

            // starts at once in the service the search transaction
            // object
            trans.start();
            return trans.getTransactionID();
        }
    }

    /**
     * Attempt to stop the service search, if possible.
     *
     * @param transID service search identifier given
     *        from searchServices().
     * @return true if canceled, otherwise false.
     */
    public boolean cancelServiceSearch(int transID) {

        ServiceSearchTransaction trans = (ServiceSearchTransaction) serviceSearches.get(new Integer(transID));

        // a bit misleading.. but its how the spec says it
        // is. "silent" if no such transaction id
        if (trans == null) {
            // Completed searches are removed from the table, so their IDs also return false here.
            return false;
        }

        if (trans.isCancelled()) {
            return false;
        }

        return trans.cancel();
    }

    /**
     * Obtain transaction instance. Returns null if the transaction could not
     * be prepared.
     *
     * @param transID transaction ID
     * @param attrs attribute IDs to retrieve
     * @param ids the UUID patterns to match
     * @param d the remote device
     * @param lsnr the result listener
     * @exception BluetoothStateException if transaction fails, no matter what the reason.
     */
    protected abstract ServiceSearchTransaction createServiceSearchTransaction(int transID,
            int[] attrs,
            UUID[] ids,
            RemoteDevice d,
            DiscoveryListener lsnr) throws BluetoothStateException;

    /**
     * Obtain transaction instance. Returns null if the transaction could not
     * be prepared.
     *
     * @param accessCode Specifies which IAC to use
     * @param lsnr the result listener
     * @exception BluetoothStateException if transaction fails, no matter what the reason
     */
    protected abstract DeviceInquiryTransaction createDeviceInquiryTransaction(int accessCode, DiscoveryListener lsnr) throws BluetoothStateException;

    /**
     * Maximum number of simultaneous service searches allowed.
     */
    public int getSDTransMax() {
        return ImprontoLocalDevice.getImprontoLocalDevice().getBluetoothSDTransMax();
    }

    // FIXME this is a counter at moment.. not ideal if millions of them are launched
    private int nextSSTID = 1;

    private synchronized int getNextServiceSearchTransactionID() {
        return nextSSTID++;
    }

    /** Serializes concurrent selectService() calls. */
    protected Object selectServiceLock = new Object();

    /**
     * <p>Returns the service URL for the specified service UUID at
     * a discoverable <code>RemoteDevice</code>. If more
     * than one discoverable <code>RemoteDevice</code> is discovered the
     * <code>RemoteDevice</code> returned may vary from call to call.</p>
     *
     * <p>The service url should be ready for a connection, unlike the
     * JSR82 specification, which talks about further service search
     * attributes.</p>
     *
     * <p>Prior to performing the search, the LocalDevice shall perform a device
     * inquiry. Concurrent <code>selectService</code> calls are serialized.</p>
     *
     * @param uuid - service UUID of the desired service
     * @param security - one of the following:
     * <ul>
     * <li><code>NOAUTHENTICATE_NOENCRYPT</code></li>
     * <li><code>AUTHENTICATE_NOENCRYPT</code></li>
     * <li><code>AUTHENTICATE_ENCRYPT</code></li>
     * </ul>
     * @param master - if true the service attributes must allow a master
     * connection.
     * @return <code>String</code>representing the service for the requested UUID,
     * or null if one of the following conditions is true:
     * <ul>
     * <li>No <code>RemoteDevice</code>s were discovered </li>
     * <li>No <code>RemoteDevice</code>s supported the requested service</li>
     * </ul>
     * @exception NullPointerException if <code>uuid</code> is <code>null</code>
     * @exception IllegalArgumentException if <code>security</code> is not one
     * of the allowed values
     * @exception BluetoothStateException - if the error occurred
     */
    public String selectService(UUID uuid, int security, boolean master) throws BluetoothStateException {
        String url = null;

        if (uuid == null) {
            throw new NullPointerException();
        }

        switch (security) {
            case ServiceRecord.NOAUTHENTICATE_NOENCRYPT:
            case ServiceRecord.AUTHENTICATE_NOENCRYPT:
            case ServiceRecord.AUTHENTICATE_ENCRYPT:
                break;
            default:
                throw new IllegalArgumentException("unknown authentication/encryption settings requested");
        }

        // This serializes only selectService callers. startInquiry still throws
        // BluetoothStateException if any other inquiry is running.
        synchronized (selectServiceLock) {
            // look for nearby devices

            BlockingDiscoveryListener lsnr = new BlockingDiscoveryListener();

            if (!startInquiry(DiscoveryAgent.GIAC, lsnr)) {
                throw new BluetoothStateException("failed to start device inquiry");
            }

            RemoteDevice devices[];

            // wait for the inquiry result, retrying if interrupted
            while (true) {
                try {
                    // null means the inquiry found no devices. An InterruptedException only
                    // restarts the wait.
                    if ((devices = lsnr.getRemoteDevices()) == null) {
                        return null;
                    }
                    break;
                } catch (InterruptedException ex) {
                    // keep waiting
                }
            }

            // Devices are searched one at a time, in the order the listener returned them, and the
            // first non-null URL wins.
            for (int i = 0; i < devices.length; i++) {
                url = selectService(devices[i], uuid, security, master);
                if (url != null) {
                    break;
                }
            }

            return url;
        }
    }

    /**
     * Search a single device for the service and return the connection
     * URL of the first matching record, or null if none matched.
     */
    private String selectService(RemoteDevice device, UUID uuid, int security, boolean master) throws BluetoothStateException {
        BlockingDiscoveryListener lsnr;
        ServiceRecord[] records;

        lsnr = new BlockingDiscoveryListener();
        // null attrs requests the defaults 0x0000 to 0x0004, which include the
        // ProtocolDescriptorList the connection URL is built from.
        searchServices(null,
                new UUID[]{uuid},
                device,
                lsnr);

        // wait for the search result, retrying if interrupted
        while (true) {
            try {
                // The loop repeats only after an interrupt.
                if ((records = lsnr.getServiceRecords()) == null) {
                    return null;
                }
            } catch (InterruptedException ex) {
                continue;
            }

            // use the first matching record
            if (records.length > 0) {
                // Only the first record is used. If it gives no URL for these settings, null is
                // returned without trying the others.
                return records[0].getConnectionURL(security, master);
            }

            return null;
        }
    }

    /**
     * Get a list of devices known by this discovery agent.
     *
     * @param option <code>PREKNOWN</code> or <code>CACHED</code>
     * @return list of devices found or previously found; null if no
     * devices found.
     * @exception IllegalArgumentException thrown if <code>option</code> is
     * not valid.
     */
    public RemoteDevice[] retrieveDevices(int option) {
        switch (option) {
            case DiscoveryAgent.CACHED:
                synchronized (this) {
                    RemoteDevice[] devices = null;

                    // An empty cache gives null, not a zero-length array. The array is a copy, so
                    // later inquiries do not change it.
                    if (deviceCache.size() > 0) {
                        devices = new RemoteDevice[deviceCache.size()];
                        deviceCache.copyInto(devices);
                    }

                    return devices;
                }

            case DiscoveryAgent.PREKNOWN:
                // Returned as the subclass gives it, outside the agent lock.
                return getPreknownDevices();

            default:
                throw new IllegalArgumentException("invalid option");
        }
    }
}
