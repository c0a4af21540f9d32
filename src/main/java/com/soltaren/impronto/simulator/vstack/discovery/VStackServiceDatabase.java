package com.soltaren.impronto.simulator.vstack.discovery;

import com.soltaren.impronto.discovery.LocalServiceRecord;
import com.soltaren.impronto.discovery.ServiceDatabase;
import com.soltaren.impronto.simulator.event.sdp.SDPEvent;
import com.soltaren.impronto.simulator.event.sdp.ServiceModifiedEvent;
import com.soltaren.impronto.simulator.event.sdp.ServiceOfferedEvent;
import com.soltaren.impronto.simulator.event.sdp.ServiceWithdrawnEvent;
import com.soltaren.impronto.simulator.vstack.LocalVStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * A class for implementing a local service database for a local
 * Bluetooth simulator virtual stack.
 * <p/>
 * The current implementation does not order search results in any
 * meaningful way.
 */
public class VStackServiceDatabase
    implements ServiceDatabase {

    /**
     * minimum record handle allocated by database
     */
    public static final long MIN_RECORD_HANDLE = 0x10000L;
    /**
     * maximum record handle allocated by database
     */
    public static final long MAX_RECORD_HANDLE = 0xFFFFFFFFL;

    /* the database */
    HashMap db = new HashMap();

    /* next record handle value */
    long nextSRH = MIN_RECORD_HANDLE + 1L;

    /**
     * Creates a local service record
     */
    public com.soltaren.impronto.discovery.LocalServiceRecord
        createRecord(int type) {
        // A handle is used up when the record is created, even if the record is never stored with
        // updateRecord.
        LocalServiceRecord record = new VStackLocalServiceRecord(type);
        record.setServiceRecordHandle(getNextServiceRecordHandle());
        return record;
    }

    /**
     * Update a local service record.
     *
     */
    public synchronized void updateRecord(com.soltaren.impronto.discovery.LocalServiceRecord
        rec) {

        // Rejects null, records from other databases, and a record whose handle is unset (-1).
        if (rec == null) {
            throw new NullPointerException();
        }
        if (!(rec instanceof VStackLocalServiceRecord)) {
            throw new IllegalArgumentException("service record is not from local " +
                "service database");
        }
        if (rec.getServiceRecordHandle() == -1) {
            throw new IllegalArgumentException("the ServiceRecordHandle attribute " +
                "is missing");
        }
        VStackLocalServiceRecord vssr = (VStackLocalServiceRecord) rec;
        Long handle = new Long(vssr.getServiceRecordHandle());

        /* generate event which will be used to notify listeners that a
        service has been offered or modified */
        Object[] eventParams = {vssr};
        SDPEvent event = null;
        // Must run before the put below: an already stored handle makes this a modification,
        // otherwise an offer.
        if (db.get(handle) == null) {
            event = new ServiceOfferedEvent(eventParams);
        }
        else {
            event = new ServiceModifiedEvent(eventParams);
        }

        /* put current state of service record in database (use
        deepcopy() to ensure isolation of service record state)  */
        db.put(handle, vssr.deepcopy());

        /* let listeners know about the offer/modification */
        notifyEvent(event);
    }

    /**
     * Remove a local service record.
     *
     */
    public synchronized void removeRecord(com.soltaren.impronto.discovery.LocalServiceRecord
        rec) {
        // An unknown handle is ignored by the map, but a withdrawn event is still sent.
        db.remove(new Long(rec.getServiceRecordHandle()));
        notifyEvent(new ServiceWithdrawnEvent(new Object[]{(VStackLocalServiceRecord) rec}));
    }

    /**
     * Returns the next available service record handle, or throws a
     * <code>RuntimeException</code> if no more service record
     * handles can be allocated.
     *
     */
    private synchronized long getNextServiceRecordHandle() {
        // The check comes before the increment, so MAX_RECORD_HANDLE itself is never issued.
        // Handles start at MIN_RECORD_HANDLE + 1, so the first is 0x10001 and the last is
        // 0xFFFFFFFE.
        if (nextSRH == MAX_RECORD_HANDLE) {
            throw new RuntimeException("out of service record handles");
        }
        return nextSRH++;
    }

    /**
     * Find any local service records matching the UUID set provided
     * and return their handles.
     *
     */
    public synchronized long[] getMatchingRecords(javax.bluetooth.UUID[] uuidSet) {
        // A null set throws NullPointerException and an empty set throws IllegalArgumentException;
        // neither is treated as matching nothing.
        if (uuidSet == null) {
            throw new NullPointerException();
        }
        if (uuidSet.length == 0) {
            throw new IllegalArgumentException();
        }
        Vector matches = new Vector();
        // Results follow HashMap iteration order, so callers must not rely on their order.
        Iterator it = db.values().iterator();
        while (it.hasNext()) {
            VStackLocalServiceRecord record = (VStackLocalServiceRecord) it.next();
            if (record.matchesServiceSearch(uuidSet)) {
                matches.add(new Long(record.getServiceRecordHandle()));
            }
        }
        long[] ret = new long[matches.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = ((Long) matches.get(i)).longValue();
        }
        return ret;
    }

    /**
     * Get all local service records.
     *
     */
    public synchronized VStackLocalServiceRecord[] getAllRecords() {
        // These are the stored copies themselves, so changes made through them alter database
        // state without an event.
        VStackLocalServiceRecord[] records = new VStackLocalServiceRecord[db.size()];
        int i = 0;
        Iterator it = db.values().iterator();
        while (it.hasNext()) {
            records[i++] = (VStackLocalServiceRecord) it.next();
        }
        return records;
    }

    /**
     * Return requested attribute values for the specified service
     * record, if available.
     *
     */
    public synchronized javax.bluetooth.DataElement[]
        getAttributeValues(long recordHandle, int[] attrIDs) {
        // Both bounds are inclusive. The range is checked before null attrIDs, so a bad handle
        // wins.
        if ((recordHandle < MIN_RECORD_HANDLE) || (recordHandle >
            MAX_RECORD_HANDLE)) {
            throw new IllegalArgumentException("bad record handle");
        }
        if (attrIDs == null) {
            throw new java.lang.NullPointerException();
        }
        VStackLocalServiceRecord record =
            (VStackLocalServiceRecord) db.get(new Long(recordHandle));
        if (record == null) {
            throw new IllegalArgumentException("no such record");
        }
        /*
         * a <code>DataElement</code> is returned for each element in
         * the requested attribute list, even if the attribute is not
         * defined for that service record (in which case the entry
         * is whatever the record yields for it)
         */
        javax.bluetooth.DataElement[] ret =
            new javax.bluetooth.DataElement[attrIDs.length];
        for (int i = 0; i < ret.length; i++) {
            // There is one entry per requested ID, in request order; a repeated ID yields repeated
            // entries.
            ret[i] = record.getAttributeValue(attrIDs[i]);
        }
        return ret;
    }

    /**
     * convenience method for simplifying generation of events to
     * registered SDP listener
     *
     */
    private static void notifyEvent(SDPEvent event) {
	// Listeners are notified while this database's lock is still held, since every caller is
	// synchronized.
	LocalVStack.getEventManager().notify(event);
    }
}
