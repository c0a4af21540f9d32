/*
 * Base for RFCOMM events: each holds a name, params and the RFCommConnectionVO it concerns, and
 * the class keeps a private static registry from action names to its seven subclasses. Only
 * classes in this package can call the package-private constructor.
 */
package com.soltaren.impronto.simulator.event.rfcomm;

import com.soltaren.impronto.simulator.event.AbstractEvent;
import com.soltaren.impronto.simulator.vstack.rfcomm.RFCommConnectionVO;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RFCommEvent extends AbstractEvent implements Serializable {

	/**
	 * Set once in the constructor and returned unchanged by getConnectionState.
	 */
	private RFCommConnectionVO connectionVO;

    RFCommEvent(String name, Object[] params, RFCommConnectionVO connectionVO) {
        super(name, params);
        this.connectionVO = connectionVO;
    }

    public RFCommConnectionVO getConnectionState() {
        return connectionVO;
    }

    /**
     * The map is private, so this is its only way out, but it is the live map; a put through it
     * also shows up in getClasses.
     */
    public static Map getEvents() {
        return events;
    }

    public static Collection getClasses() {
        return events.values();
    }

    /**
     * The static block below must stay after this declaration, because Java rejects calls on a
     * static field declared further down.
     */
    private static Map events = new HashMap();

    static {
        // Keys are bare actions such as "accept", without the "rfcomm-" prefix that every subclass
        // passes as its event name.
        events.put("accept", AcceptEvent.class);
        events.put("close", CloseEvent.class);
        events.put("notifier-close", NotifierCloseEvent.class);
        events.put("connect", ConnectEvent.class);
        events.put("listen", ListenEvent.class);
        events.put("receive", ReceiveEvent.class);
        events.put("send", SendEvent.class);
	}
    

}
