package com.soltaren.impronto.simulator.vstack.discovery;

import com.soltaren.impronto.discovery.LocalServiceRecord;

import java.util.Enumeration;
import java.util.Iterator;

import javax.bluetooth.DataElement;
import javax.bluetooth.UUID;

/**
 * This class represents a ServiceRecord installed on the local stack.
 *
 * @see javax.bluetooth.ServiceRecord
 */
public class VStackLocalServiceRecord extends LocalServiceRecord {
	
	/** Creates a new instance of VStackLocalServiceRecord */
	public VStackLocalServiceRecord(final int protocol) {
		// Attribute 0x0002 starts at 0 as U_INT_4, and update() counts up from there.
		super(protocol);
		
		// Set the service record state to its initial value
		setAttributeValue(SERVICE_RECORD_STATE, new DataElement(DataElement.U_INT_4, 0));	
	
	}
	public VStackLocalServiceRecord() {
		this(SERVER_PROTOCOL_L2CAP);
	}
	
	/**
	 * Increments the service record state, if it is set.
	 */
	public void update() {
		
		// Get the current record state
		DataElement de = getAttributeValue(SERVICE_RECORD_STATE);
		// Nothing happens if the attribute has been removed.
		if (de != null) {
			
			long cor = de.getLong();
			cor++;
            // A U_INT_4 holds 0 to 4294967295. Incrementing past the top makes this constructor
            // throw IllegalArgumentException rather than wrap.
            de = new DataElement(DataElement.U_INT_4, cor);
			setAttributeValue(SERVICE_RECORD_STATE, de);
		}
	}
	
	/**
	 * Returns a deep copy of <b>this</b> service record
	 */
	public synchronized VStackLocalServiceRecord deepcopy() {
		// Keeps the server protocol. Every attribute, 0x0002 included, then replaces the initial
		// value with a copy.
		VStackLocalServiceRecord deepcopy = new VStackLocalServiceRecord(getServerProtocol());
		Iterator it = attrs.keySet().iterator();
		while(it.hasNext()) {
			Integer id = (Integer)it.next();
			// Runs under this record's monitor while iterating attrs, like matchesServiceSearch.
			deepcopy.setAttributeValueUnchecked(id, this.deepcopy((DataElement)attrs.get(id)));
		}
		return deepcopy;	
	}
	
	/**
	 * Returns a deep copy of the given DataElement
	 */
	public DataElement deepcopy(DataElement de) {
		
		// A null element, even one nested in a sequence, aborts the whole copy.
		if (de==null) {
			throw new NullPointerException();

		} else {
		
		// Based on its type -- copy it 
		switch(de.getDataType()) {
			
		// Sequences and alternatives are rebuilt element by element, recursively, so no nested
		// element is shared with the source.
		case DataElement.DATSEQ:
		case DataElement.DATALT: {
			DataElement ret = new DataElement(de.getDataType());
			for (Enumeration en = (Enumeration)de.getValue();en.hasMoreElements();) {
				ret.addElement(deepcopy((DataElement)en.nextElement()));
			}				
			return ret;				

		}
		case DataElement.BOOL: return new DataElement(de.getBoolean());

		case DataElement.NULL: return new DataElement(DataElement.NULL);

		case DataElement.INT_1:		
		case DataElement.INT_2:
		case DataElement.INT_4:
		case DataElement.INT_8:
		case DataElement.U_INT_1:
		case DataElement.U_INT_2:                
		case DataElement.U_INT_4:
			return new DataElement(de.getDataType(), de.getLong());			
				
		// getLong() does not accept these types, so they are rebuilt from getValue().
		case DataElement.U_INT_8:
		case DataElement.U_INT_16:
		case DataElement.INT_16:
		case DataElement.UUID:
		case DataElement.STRING:
		case DataElement.URL:
			return new DataElement(de.getDataType(), de.getValue());			
		}		
		
		// Then; arrive we never should 
		throw new IllegalArgumentException("unknown data type");
	  }
	}		
	
	/**
	 * Decides if this service-record matches a given service search.
	 */	
	public synchronized boolean matchesServiceSearch(UUID[] serviceClassUUIDs) {
		
		// Match argument
		if (serviceClassUUIDs == null) {
			throw new NullPointerException();
		} else {
			// An empty search would count 0 matches out of 0 and succeed, so it is rejected.
			if (serviceClassUUIDs.length == 0) {
				throw new IllegalArgumentException("invalid search pattern");
			}		
		}
		
		 // The number of matched uuids
		int matches = 0;
		
		// Count each uuid that is contained in any of the attributes
		for (int i = 0; i < serviceClassUUIDs.length; i++) {
			// Every UUID needs some attribute holding it at any depth. For {A, B}, A in one
			// attribute and B in another gives 2 of 2 and matches; without B it gives 1 of 2 and
			// fails.
			UUID[] single = {serviceClassUUIDs[i]};
			for(Iterator it = attrs.values().iterator();it.hasNext();) {
				if (matchesServiceSearch((DataElement)it.next(), single)) {
					matches++;
					// Each UUID counts at most once, so the total reaches the array length only
					// when all are found.
					break;
				}
			}
		}
		
		// If there was matches for every uuid --> we have a match
		return matches == serviceClassUUIDs.length;
		
	}	
	
	/**
	 * Auxiliary service search; checks whether the element is or contains one of the uuids
	 */
	private boolean matchesServiceSearch(DataElement seq, UUID[] pat) {
		
		// Based on the type returned...
		switch(seq.getDataType()) {
			
		case DataElement.DATSEQ:		
		case DataElement.DATALT:
			
			// Lookup through each of the contained elements
			Enumeration en = (Enumeration) seq.getValue();		
	
			// Recurse -- return on the first match
			while(en.hasMoreElements()) {
				if (matchesServiceSearch((DataElement)en.nextElement(), pat)) {
					return true;
				}
			}			
			break;
			
		// Any other element type never matches. UUIDs compare with equals.
		case DataElement.UUID: for (int i = 0; i<pat.length; i++) {
			if (seq.getValue().equals(pat[i])) {
				return true;
			}
		}
	}		
		
		// No uuid matched
		return false;
	}
	
	public void remove() {
	}
        
	/**
	 * Sets each attribute of remote by ID; IDs held only by this record are kept.
	 */
	public void copyFrom(VStackLocalServiceRecord remote) {
		int[] ids = remote.getAttributeIDs();
		for (int i = 0; i < ids.length; i++) {
			int id = ids[i];
                        this.setAttributeValueUnchecked(id, remote.getAttributeValue(id));
		}
	}

}
