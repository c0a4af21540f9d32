package com.soltaren.impronto.simulator.event.rfcomm;

import com.soltaren.impronto.simulator.event.AbstractEvent;
import com.soltaren.impronto.simulator.vstack.rfcomm.RFCommConnectionVO;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for RFCOMM events. Subclasses pass prefixed names such as "rfcomm-send", while events keys
 * the same classes by bare names such as "send".
 */
public class RFCommEvent extends AbstractEvent implements Serializable {

	/**
	 * Private, unlike the matching field in L2CAPEvent. Serializing an event requires it to be
	 * serializable or null.
	 */
	private RFCommConnectionVO connectionVO;

    /**
     * Package-private: only classes in this package can call it.
     */
    RFCommEvent(String name, Object[] params, RFCommConnectionVO connectionVO) {
        super(name, params);
        this.connectionVO = connectionVO;
    }

    /**
     * Returns the value as stored. The constructor does not check it, so it may be null.
     */
    public RFCommConnectionVO getConnectionState() {
        return connectionVO;
    }

    /**
     * Returns the map itself, not a copy, even though the field is private.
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
    private static Map events = new HashMap();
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
                ? (acceptEventClass = loadClass("com.soltaren.impronto.simulator.event.rfcomm.AcceptEvent"))
                : acceptEventClass
            );
        events.put("close", closeEventClass == null
            ? (closeEventClass = loadClass("com.soltaren.impronto.simulator.event.rfcomm.CloseEvent"))
            : closeEventClass
	        );
		events.put("notifier-close", notifierCloseEventClass == null
				? (notifierCloseEventClass = loadClass("com.soltaren.impronto.simulator.event.rfcomm.NotifierCloseEvent"))
				: notifierCloseEventClass
			);
		events.put("connect", connectEventClass == null
				? (connectEventClass = loadClass("com.soltaren.impronto.simulator.event.rfcomm.ConnectEvent"))
				: connectEventClass
	        );
		events.put("listen", listenEventClass == null
				? (listenEventClass = loadClass("com.soltaren.impronto.simulator.event.rfcomm.ListenEvent"))
				: listenEventClass
		    );
		events.put("receive", receiveEventClass == null
				? (receiveEventClass = loadClass("com.soltaren.impronto.simulator.event.rfcomm.ReceiveEvent"))
				: receiveEventClass
			);
		events.put("send", sendEventClass == null
				? (sendEventClass = loadClass("com.soltaren.impronto.simulator.event.rfcomm.SendEvent"))
				: sendEventClass
			);
	}
    

}
