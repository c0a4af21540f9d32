/*
 * Base for HCI events: it hands a name and params to AbstractEvent and keeps a static registry
 * from each event name to its subclass. getEvents gives the name-to-class map and getClasses only
 * the classes.
 */
package com.soltaren.impronto.simulator.event.hci;

import com.soltaren.impronto.simulator.event.AbstractEvent;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class HCIEvent extends AbstractEvent implements Serializable {

    HCIEvent(String name, Object[] params) {
        super(name, params);
    }

    public static Map getEvents() {
        return events;
    }

    public static Collection getClasses() {
        return events.values();
    }

    /**
     * Keys match the names the two subclasses pass to super. The static block below must stay
     * after this declaration, because Java rejects calls on a static field declared further down.
     */
    static Map events = new HashMap();

    static {
        events.put("device registered", DeviceRegisteredEvent.class);
        events.put("device unregistered", DeviceUnregisteredEvent.class);
    }

}
