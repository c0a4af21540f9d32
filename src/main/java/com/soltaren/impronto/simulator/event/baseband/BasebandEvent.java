package com.soltaren.impronto.simulator.event.baseband;

import com.soltaren.impronto.simulator.event.AbstractEvent;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the baseband event types; the static map keys each subclass by a registry name.
 */
public class BasebandEvent extends AbstractEvent implements Serializable {

	/**
	 * Package-private, so only subclasses in this package can extend it.
	 */
	BasebandEvent(String eventName, Object[] paramVals) {
		super(eventName, paramVals);
	}

	/**
	 * Returns the live map, not a copy, so changes made by callers affect every later lookup.
	 */
	public static Map getEvents() {
		return events;
	}

	public static Collection getClasses() {
		return events.values();
	}

	/**
	 * Rethrows as an Error because a static initializer cannot throw checked exceptions. A missing
	 * class then fails initialization of this class.
	 */
	static Class loadClass(String className) throws NoClassDefFoundError {
		Class clazz = null;
		try {
			clazz = Class.forName(className);
		} catch (ClassNotFoundException ce) {
			throw new NoClassDefFoundError(ce.getMessage());
		}
		return clazz;
	}

	static Map events = new HashMap();

	static Class connectEventClass;

	static Class detachEventClass;

	static Class createLinkKeyEventClass;

	static Class removeLinkKeyEventClass;

	static Class linkAuthenticatedEventClass;

	static Class linkEncryptedEventClass;

	// Event names mapped to the classes that implement them
	static {
		// Loading subclasses here works because this thread is already initializing their
		// superclass.
		events.put("connect",
				connectEventClass == null ? (connectEventClass = BasebandEvent
						.loadClass("com.soltaren.impronto.simulator.event.baseband.ConnectEvent"))
						: connectEventClass);
		events.put("detach",
				detachEventClass == null ? (detachEventClass = BasebandEvent
						.loadClass("com.soltaren.impronto.simulator.event.baseband.DetachEvent"))
						: detachEventClass);
		events
				.put(
						"create link key",
						createLinkKeyEventClass == null ? (createLinkKeyEventClass = BasebandEvent
								.loadClass("com.soltaren.impronto.simulator.event.baseband.CreateLinkKeyEvent"))
								: createLinkKeyEventClass);
		events
				.put(
						"remove link key",
						removeLinkKeyEventClass == null ? (removeLinkKeyEventClass = BasebandEvent
								.loadClass("com.soltaren.impronto.simulator.event.baseband.RemoveLinkKeyEvent"))
								: removeLinkKeyEventClass);
		events
				.put(
						"link authenticated",
						linkAuthenticatedEventClass == null ? (linkAuthenticatedEventClass = BasebandEvent
								.loadClass("com.soltaren.impronto.simulator.event.baseband.LinkAuthenticatedEvent"))
								: linkAuthenticatedEventClass);
		events
				.put(
						"link encrypted",
						linkEncryptedEventClass == null ? (linkEncryptedEventClass = BasebandEvent
								.loadClass("com.soltaren.impronto.simulator.event.baseband.LinkEncryptedEvent"))
								: linkEncryptedEventClass);
	}
}
