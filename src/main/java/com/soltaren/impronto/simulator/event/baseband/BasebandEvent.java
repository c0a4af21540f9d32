/*
 * Registers the baseband event subclasses under lookup names, and passes each subclass's fixed
 * name and parameter values to AbstractEvent through a package-private constructor.
 */
package com.soltaren.impronto.simulator.event.baseband;

import com.soltaren.impronto.simulator.event.AbstractEvent;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class BasebandEvent extends AbstractEvent implements Serializable {

	BasebandEvent(String eventName, Object[] paramVals) {
		super(eventName, paramVals);
	}

	/**
	 * Returns the live shared map, not a copy.
	 */
	public static Map getEvents() {
		return events;
	}

	public static Collection getClasses() {
		return events.values();
	}

	/**
	 * Declared before the static block so that it exists when the block fills it.
	 */
	static Map events = new HashMap();

	// Event names mapped to the classes that implement them
	static {
		events.put("connect", ConnectEvent.class);
		events.put("detach", DetachEvent.class);
		events.put("create link key", CreateLinkKeyEvent.class);
		events.put("remove link key", RemoveLinkKeyEvent.class);
		events.put("link authenticated", LinkAuthenticatedEvent.class);
		events.put("link encrypted", LinkEncryptedEvent.class);
	}
}
