/*
 * Base for SDP events whose subclasses fix an event name and pass their parameters to
 * AbstractEvent; a static map lists the four subclass types by readable label.
 */
package com.soltaren.impronto.simulator.event.sdp;

import com.soltaren.impronto.simulator.event.AbstractEvent;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SDPEvent extends AbstractEvent implements Serializable {
  
  SDPEvent(String name, Object[] params) {
    super(name, params);
  }
  
  public static Map getEvents() {
    return events;
  }
  
  private static Map events = new HashMap();
  
  
  public static Collection getClasses() {
    return events.values();
  }

  static {
    // Static code runs in text order, so this block runs after the events field initializer;
    // placed above it, the map would still be null here.
    events.put("service offered", ServiceOfferedEvent.class );
    events.put("service withdrawn", ServiceWithdrawnEvent.class );
    events.put("service modified", ServiceModifiedEvent.class );

    events.put("service class changed", DeviceServiceClassChangeEvent.class );
  }
}
