/*
 * Base for L2CAP events: each holds a name, params and the L2CAPConnectionVO it concerns, and the
 * class keeps a static registry from action names to its seven subclasses. Only classes in this
 * package can call the package-private constructor.
 */
package com.soltaren.impronto.simulator.event.l2cap;

import com.soltaren.impronto.simulator.event.AbstractEvent;
import com.soltaren.impronto.simulator.vstack.l2cap.L2CAPConnectionVO;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class L2CAPEvent extends AbstractEvent implements Serializable {

	L2CAPConnectionVO connectionVO;

    /**
     * The connectionVO is stored as given and returned unchanged by getConnectionState.
     */
    L2CAPEvent(String name, Object[] params, L2CAPConnectionVO connectionVO) {
        super(name, params);
        this.connectionVO = connectionVO;
    }

    public L2CAPConnectionVO getConnectionState() {
        return connectionVO;
    }

    /**
     * Returns the live map, not a copy, so a caller's put also changes what getClasses returns.
     */
    public static Map getEvents() {
        return events;
    }

    public static Collection getClasses() {
        return events.values();
    }

    static Map events = new HashMap();

    static {
        // Keys are bare actions such as "accept", without the "l2cap-" prefix that every subclass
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
