package com.soltaren.impronto.simulator.event.sdp;

import com.soltaren.impronto.simulator.event.AbstractEvent;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for the simulator's SDP events. The static block maps readable labels to the concrete
 * event classes.
 */
public class SDPEvent extends AbstractEvent implements Serializable {
  
  SDPEvent(String name, Object[] params) {
    super(name, params);
  }
  
  public static Map getEvents() {
    return events;
  }
  
  private static Map events = new HashMap();
  
  static Class serviceOfferedEventClass;  
  static Class serviceWithdrawnEventClass;
  static Class serviceModifiedEventClass;
  static Class deviceServiceClassChangeEventClass;
  
  
  /**
   * Returns the map's live value view, so later changes to the registry show through it.
   */
  public static Collection getClasses() {
    return events.values();
  }

  static {
  
	// Class.forName on a subclass does not rerun this block, because SDPEvent is already
	// initializing on this thread.
	if (serviceOfferedEventClass == null){
		serviceOfferedEventClass = classForName("com.soltaren.impronto.simulator.event.sdp.ServiceOfferedEvent");
	}
    events.put("service offered", serviceOfferedEventClass );
    if (serviceWithdrawnEventClass == null){
    	serviceWithdrawnEventClass = classForName("com.soltaren.impronto.simulator.event.sdp.ServiceWithdrawnEvent");
    }
    events.put("service withdrawn", serviceWithdrawnEventClass );
    if (serviceModifiedEventClass == null){
    	serviceModifiedEventClass = classForName("com.soltaren.impronto.simulator.event.sdp.ServiceModifiedEvent");
    }
    events.put("service modified", serviceModifiedEventClass );
    if (deviceServiceClassChangeEventClass == null){
    	deviceServiceClassChangeEventClass = classForName("com.soltaren.impronto.simulator.event.sdp.DeviceServiceClassChangeEvent");
    }

    events.put("service class changed", deviceServiceClassChangeEventClass );
  }
  
  //Checkstyle: stop
  static Class classForName(String className) throws NoClassDefFoundError {
	  // A missing class is rethrown as NoClassDefFoundError. That is an unchecked Error, so
	  // SDPEvent fails to initialize without the static block handling a checked exception.
	  try {
	      return Class.forName(className);
	    } catch (ClassNotFoundException e) {
	      throw new NoClassDefFoundError(e.getMessage());
	    } 
  }
}
