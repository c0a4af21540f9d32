package com.soltaren.impronto.simulator.event.hci;

import com.soltaren.impronto.simulator.event.AbstractEvent;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Registry of HCI event classes, keyed by the names the subclasses pass to the constructor.
 */
public class HCIEvent extends AbstractEvent implements Serializable {

    /**
     * Package-private, so only code in this package can create or subclass it.
     */
    HCIEvent(String name, Object[] params) {
        super(name, params);
    }

    /**
     * Hands out the shared mutable map, not a copy.
     */
    public static Map getEvents() {
        return events;
    }

    public static Collection getClasses() {
        return events.values();
    }

    /**
     * Turns the checked exception into an Error so the static block can throw it. A missing class
     * then fails this class's initialization.
     */
    static Class loadClass(String className) throws NoClassDefFoundError {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    static Map events = new HashMap();
    static Class deviceRegisteredEventClass;
    static Class deviceUnregisteredEventClass;

    static {
        events.put("device registered", deviceRegisteredEventClass == null
                ? (deviceRegisteredEventClass = loadClass("com.soltaren.impronto.simulator.event.hci.DeviceRegisteredEvent"))
                : deviceRegisteredEventClass
            );
        events.put("device unregistered", deviceUnregisteredEventClass == null
                ? (deviceUnregisteredEventClass = loadClass("com.soltaren.impronto.simulator.event.hci.DeviceUnregisteredEvent"))
                : deviceUnregisteredEventClass
            );
    }

}
