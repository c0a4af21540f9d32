/*
 * Base class for BCC events that keeps a private static registry of lookup names to subclasses and
 * passes each subclass's name and parameter values on to AbstractEvent.
 */
package com.soltaren.impronto.simulator.event.bcc;

import com.soltaren.impronto.simulator.event.AbstractEvent;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class BCCEvent extends AbstractEvent implements Serializable {

	BCCEvent(String eventName, Object[] paramVals) {
		super(eventName, paramVals);
	}

	/**
	 * Returns the live shared map, not a copy.
	 */
	public static Map getEvents() {
		return events;
	}

	/**
	 * A view backed by the map, in no fixed order.
	 */
	public static Collection getClasses() {
		return events.values();
	}

	/**
	 * Must stay above the static block, which fills it during class initialisation.
	 */
	private static Map events = new HashMap();

	// Event names mapped to the classes that implement them
	static {
		// Keys use spaces, while the subclasses pass hyphenated names to super.
		events.put("friendly name change", FriendlyNameChangeEvent.class);
		events.put("security mode change", SecurityModeChangeEvent.class);
		events.put("authorise access", AuthoriseAccessEvent.class);
		events.put("deny access", DenyAccessEvent.class);
		events.put("register service", ServiceRegisterEvent.class);
		events.put("unregister service", ServiceUnregisterEvent.class);
		events.put("add peer", PeerDeviceAddEvent.class);
		events.put("remove peer", PeerDeviceRemoveEvent.class);
		events.put("trust peer", PeerDeviceTrustEvent.class);
		events.put("distrust peer", PeerDeviceDistrustEvent.class);
	}
}
