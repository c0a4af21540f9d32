package com.soltaren.impronto.util;

import java.util.Random;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * UUIDUtil provides methods that aid in dealing with UUID's.
 * UUID utility methods include:
 * <ul><li>generation of UUID's based upon a well known string.
 *     <li>generation of UUID's based upon the device address and system time.
 *     <li>addition of UUID structures to Protocol Descriptor lists.
 * </ul>
 *
 */
public final class UUIDUtil {

    private UUIDUtil () {
    }

    /**
     * Add a UUID to the service record in the ProtocolDescriptorList attribute.
     *
     * @param record the service record.
     * @param uuid   the uuid to add.
     *
     * @see DataElement
     */
    static public void addToProtocolDescriptorList (ServiceRecord record, UUID uuid) {

	DataElement protocol_list = record.getAttributeValue (BluetoothConstants.PROTOCOL_DESCRIPTOR_LIST);
	// The record must already have this attribute. The new entry is a sequence holding only the
	// UUID, appended at the end of the list.
	DataElement protocol = new DataElement (DataElement.DATSEQ);
	protocol.addElement (new DataElement (DataElement.UUID, uuid));
	protocol_list.addElement (protocol);
        record.setAttributeValue (BluetoothConstants.PROTOCOL_DESCRIPTOR_LIST, protocol_list);
    }


    /**
     * Generate a UUID from the given well known word(a 32-bit short form).
     *
     * @param wellKnown the short form UUID (in string).
     *
     * @return the generated UUID.
     *
     * @see UUID
     */
    static public UUID generateUUID (String wellKnown) {

        return generateUUID32 (wellKnown);
    }

    /**
     * Generate a UUID from the given well known word(a 32-bit short form).
     *
     * @param wellKnown the short form UUID (in string).
     *
     * @return the generated UUID.
     *
     * @see UUID
     */
    static public UUID generateUUID32 (String wellKnown) {

        // Masks the string hash to unsigned 32 bits. For example, hashCode -1 gives 0xFFFFFFFF.
        // Strings with equal hashes give equal UUIDs.
        return new UUID (((long)(wellKnown.hashCode())) & 0xFFFFFFFFL);
    }

    /**
     * Generate a UUID from the given well known word(a 16-bit short form).
     */
     static public UUID generateUUID16 (String wellKnown){
         
        // Keeps the low 16 bits, so hashCode 0x12345678 gives 0x5678.
        return new UUID(((long)(wellKnown.hashCode())) & 0xFFFFL) ;
     }
     
    /**
     * Generate a UUID based upon combining the current date/time with the device address
     *      
     * @return the generated UUID, a string version of the hex representation of
     *         the UUID.
     *
     * @see UUID
     */
    static public synchronized UUID generateUUID () {

	// Synchronized because every call shares lastTS, nanoAdj, clockSeq and the uuid buffer.
	long current = getUUIDTimestamp ();

	if (current == lastTS) {
	    /*
	     * current timestamp is the same as the old one, we need
	     * to use the nanoAdj to make it unique.
	     */
	    if (nanoAdj == MAX_NANO_ADJUST) {
		/*
		 * all the nanoAdj values are exhausted,
		 * wait for the system to advance the time.
		 */
		while (true) {
		    // Busy-waits on the clock until it moves to a different millisecond.
		    current = getUUIDTimestamp ();
		    if (current != lastTS) {
		        /*
		         *  ok. the system has advanced the time for us.
		         */
		        nanoAdj = 0;
		        break;
		    }
		}
		if (current < lastTS) {
		    clockSeq = incClkSeq (clockSeq); 
	        }
	    } else {
		nanoAdj++;
	    }
	} else if (current < lastTS) {
	    /*
	     * if the system clock has been updated to an earlier time,
	     * we have to update the clock sequence number to ensure
	     * uniqueness.
	     */
	    nanoAdj = 0;
	    clockSeq = incClkSeq (clockSeq);
	} else {
	    /*
	     * A new time period. reset everything.
	     */
	    nanoAdj = 0;
	}
	// Stores the unadjusted timestamp. nanoAdj stays at most 9999, below the 10000 ticks per
	// millisecond, so adjusted values never reach the next millisecond's base.
	lastTS = current;

	/*
	 * Add the 100ns adjustment to the timestamp.
	 */
        if (nanoAdj != 0)
	    current += nanoAdj;
	
	/*
	 * apply the time limitation.
	 */
	current &= 0xFFFFFFFFFFFFFFFL;

	/*
	 * Set the version number.
	 */
	current |= 0x1000000000000000L;

	// Writes the timestamp big-endian into uuid[8..15], with the lowest byte at index 15.
	// uuid[0..5] are never written or used.
	for (int i = 0; i < 8; i++) {
	    uuid[15 - i] = (byte) ((current >> (i * 8)) & 0xFF);
        }

	/*
	 * Set the sequence number. Set the first 2 bits to 10.
	 */
	uuid [7] = (byte) (0x80 | (clockSeq >> 8) & 0x3F); 
	// uuid[6] holds the low byte of clockSeq and uuid[7] the high 6 bits. The loop below emits
	// uuid[6] first.
	uuid [6] = (byte) (clockSeq & 0xFF); 
	
	StringBuffer sb = new StringBuffer ();
	// The address is looked up once and cached; a lookup failure surfaces as RuntimeException.
	if (btAddr == null) {
	    try {
    	        btAddr = LocalDevice.getLocalDevice ().getBluetoothAddress ();
	    }
	    catch (BluetoothStateException ex) {
		throw new RuntimeException (ex.toString ());
	    }
	}
	sb.append (btAddr);

	/*
	 * Append the node.
	 */
	for (int i = 6; i < uuid.length; i++) {
	    int v = uuid [i] & 0xff;
	    // Pads to two digits, so 0x0a becomes "0a".
	    if (v <= 0xf)
		sb.append ("0");
	    sb.append (Integer.toHexString (v));
	}

	return new UUID (sb.toString (), false);
    }

    static private int MAX_CLK_SEQ = 0x3FFF;

    static private final int incClkSeq (int clockSeq) {

	// The comparison uses the value before the increment, so 0x3FFE becomes 0x3FFF and 0x3FFF
	// wraps to 0.
	if (clockSeq++ >= MAX_CLK_SEQ) {
	    clockSeq = 0;
	}
	return clockSeq;
    }

    static private final long getUUIDTimestamp () {

	long tm = System.currentTimeMillis();
    
    	/*
	 * Convert from the UNIX epoch to the start of the Gregorian calendar.
	 * System time is in Milli-Sec in Java and 100s of nano-sec in UUID.
	 */
	final long GREGORIAN_REFORM_OFFSET_MILLIS = 12219292800000L;
        tm += GREGORIAN_REFORM_OFFSET_MILLIS;
	// Millisecond 0 maps to 122192928000000000; consecutive milliseconds differ by 10000 ticks.
	tm = tm * 10000L;

	return tm;
    }

    static private final String hex (long i) {

	return Long.toString (i, 16);
    }

    /**
     * The maximum number of 100ns ticks added within one millisecond.
     */
    static private int MAX_NANO_ADJUST = 9999;

    static private final int debug = 0;
    
    static private byte uuid[];
    
    static {
     
        uuid = new byte [16];
	// Starts from a random 14-bit clock sequence.
	clockSeq = new Random ().nextInt () & MAX_CLK_SEQ;
	lastTS = 0;
    }

    static private int clockSeq;
    static private long lastTS;
    static private int nanoAdj;
    static private String btAddr;
}
