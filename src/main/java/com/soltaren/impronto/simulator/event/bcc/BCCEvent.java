package com.soltaren.impronto.simulator.event.bcc;

import com.soltaren.impronto.simulator.event.AbstractEvent;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the BCC event types; the static map keys each subclass by a space-separated name.
 */
public class BCCEvent extends AbstractEvent implements Serializable {

	/**
	 * Package-private, so only subclasses in this package can extend it.
	 */
	BCCEvent(String eventName, Object[] paramVals) {
		super(eventName, paramVals);
	}

	/**
	 * Returns the live HashMap itself, so callers share its changes and its unspecified iteration
	 * order.
	 */
	public static Map getEvents() {
		return events;
	}

	/**
	 * The values view is backed by the map, so it follows later puts and removes.
	 */
	public static Collection getClasses() {
		return events.values();
	}

	/**
	 * Rethrows as an Error because a static initializer cannot throw checked exceptions. A missing
	 * class then leaves BCCEvent unusable.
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

	/**
	 * Private, but getEvents still hands out this same instance.
	 */
	private static Map events = new HashMap();

	static Class friendlyNameChangeEventClass;

	static Class securityModeChangeEventClass;

	static Class authoriseAccessEventClass;

	static Class denyAccessEventClass;

	static Class serviceRegisterEventClass;

	static Class serviceUnregisterEventClass;

	static Class peerDeviceAddEventClass;

	static Class peerDeviceRemoveEventClass;

	static Class peerDeviceTrustEventClass;

	static Class peerDeviceDistrustEventClass;

	// Event names mapped to the classes that implement them
	static {
		// Each put also stores the loaded class in its field. Keys use spaces, while the
		// subclasses pass hyphenated names to super.
		events
				.put(
						"friendly name change",
						friendlyNameChangeEventClass == null ? (friendlyNameChangeEventClass = BCCEvent
								.loadClass("com.soltaren.impronto.simulator.event.bcc.FriendlyNameChangeEvent"))
								: friendlyNameChangeEventClass);
		events
				.put(
						"security mode change",
						securityModeChangeEventClass == null ? (securityModeChangeEventClass = BCCEvent
								.loadClass("com.soltaren.impronto.simulator.event.bcc.SecurityModeChangeEvent"))
								: securityModeChangeEventClass);
		events
				.put(
						"authorise access",
						authoriseAccessEventClass == null ? (authoriseAccessEventClass = BCCEvent
								.loadClass("com.soltaren.impronto.simulator.event.bcc.AuthoriseAccessEvent"))
								: authoriseAccessEventClass);
		events
				.put(
						"deny access",
						denyAccessEventClass == null ? (denyAccessEventClass = BCCEvent
								.loadClass("com.soltaren.impronto.simulator.event.bcc.DenyAccessEvent"))
								: denyAccessEventClass);
		events
				.put(
						"register service",
						serviceRegisterEventClass == null ? (serviceRegisterEventClass = BCCEvent
								.loadClass("com.soltaren.impronto.simulator.event.bcc.ServiceRegisterEvent"))
								: serviceRegisterEventClass);
		events
				.put(
						"unregister service",
						serviceUnregisterEventClass == null ? (serviceUnregisterEventClass = BCCEvent
								.loadClass("com.soltaren.impronto.simulator.event.bcc.ServiceUnregisterEvent"))
								: serviceUnregisterEventClass);
		events
				.put(
						"add peer",
						peerDeviceAddEventClass == null ? (peerDeviceAddEventClass = BCCEvent
								.loadClass("com.soltaren.impronto.simulator.event.bcc.PeerDeviceAddEvent"))
								: peerDeviceAddEventClass);
		events
				.put(
						"remove peer",
						peerDeviceRemoveEventClass == null ? (peerDeviceRemoveEventClass = BCCEvent
								.loadClass("com.soltaren.impronto.simulator.event.bcc.PeerDeviceRemoveEvent"))
								: peerDeviceRemoveEventClass);
		events
				.put(
						"trust peer",
						peerDeviceTrustEventClass == null ? (peerDeviceTrustEventClass = BCCEvent
								.loadClass("com.soltaren.impronto.simulator.event.bcc.PeerDeviceTrustEvent"))
								: peerDeviceTrustEventClass);
		events
				.put(
						"distrust peer",
						peerDeviceDistrustEventClass == null ? (peerDeviceDistrustEventClass = BCCEvent
								.loadClass("com.soltaren.impronto.simulator.event.bcc.PeerDeviceDistrustEvent"))
								: peerDeviceDistrustEventClass);
	}
}
