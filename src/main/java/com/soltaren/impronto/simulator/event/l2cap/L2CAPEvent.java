package com.soltaren.impronto.simulator.event.l2cap;

import com.soltaren.impronto.simulator.event.AbstractEvent;
import com.soltaren.impronto.simulator.vstack.l2cap.L2CAPConnectionVO;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for L2CAP events. Subclasses pass prefixed names such as "l2cap-send", while events keys
 * the same classes by bare names such as "send".
 */
public class L2CAPEvent extends AbstractEvent implements Serializable {

	/**
	 * Package-private, so same-package code can read it without the getter. Serializing an event
	 * requires this value to be serializable or null.
	 */
	L2CAPConnectionVO connectionVO;

    /**
     * Package-private: only classes in this package can call it.
     */
    L2CAPEvent(String name, Object[] params, L2CAPConnectionVO connectionVO) {
        super(name, params);
        this.connectionVO = connectionVO;
    }

    /**
     * Returns the value as stored. The constructor does not check it, so it may be null.
     */
    public L2CAPConnectionVO getConnectionState() {
        return connectionVO;
    }

    /**
     * Returns the shared mutable map, so callers' changes affect every later lookup.
     */
    public static Map getEvents() {
        return events;
    }

    /**
     * A live view: it reflects any later change to events.
     */
    public static Collection getClasses() {
        return events.values();
    }

    /**
     * Wraps the checked exception in an Error so a missing class aborts initialization of this
     * class.
     */
    static Class loadClass(String className) throws NoClassDefFoundError {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Static, so it is never written out with a serialized event.
     */
    static Map events = new HashMap();
    static Class acceptEventClass;
    static Class closeEventClass;
    static Class notifierCloseEventClass;
    static Class connectEventClass;
    static Class listenEventClass;
    static Class receiveEventClass;
    static Class sendEventClass;

    static {
        // The cache fields are still null here, so each class is loaded once and stored.
        events.put("accept", acceptEventClass == null
                ? (acceptEventClass = loadClass("com.soltaren.impronto.simulator.event.l2cap.AcceptEvent"))
                : acceptEventClass
            );
        events.put("close", closeEventClass == null
                ? (closeEventClass = loadClass("com.soltaren.impronto.simulator.event.l2cap.CloseEvent"))
                : closeEventClass
	        );
		events.put("notifier-close", notifierCloseEventClass == null
				? (notifierCloseEventClass = loadClass("com.soltaren.impronto.simulator.event.l2cap.NotifierCloseEvent"))
				: notifierCloseEventClass
			);
		events.put("connect", connectEventClass == null
				? (connectEventClass = loadClass("com.soltaren.impronto.simulator.event.l2cap.ConnectEvent"))
				: connectEventClass
	        );
        events.put("listen", listenEventClass == null
	            ? (listenEventClass = loadClass("com.soltaren.impronto.simulator.event.l2cap.ListenEvent"))
	            : listenEventClass
        	);
		events.put("receive", receiveEventClass == null
				? (receiveEventClass = loadClass("com.soltaren.impronto.simulator.event.l2cap.ReceiveEvent"))
				: receiveEventClass
			);
		events.put("send", sendEventClass == null
				? (sendEventClass = loadClass("com.soltaren.impronto.simulator.event.l2cap.SendEvent"))
				: sendEventClass
			);
	}


}
