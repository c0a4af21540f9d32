/*
 * Raises a simulator event naming the service whenever the base ServiceManager reports a
 * registration or deregistration. A single instance is created eagerly when the class loads, and
 * callers reach it through getInstance.
 */
package com.soltaren.impronto.simulator.vstack.bcc;

import com.soltaren.impronto.bcc.Service;
import com.soltaren.impronto.bcc.ServiceManager;
import com.soltaren.impronto.simulator.event.bcc.ServiceRegisterEvent;
import com.soltaren.impronto.simulator.event.bcc.ServiceUnregisterEvent;
import com.soltaren.impronto.simulator.vstack.LocalVStack;

/**
 * A simulation support class for ServiceManager to generate events as Registration
 * and Deregistration occur.
 * 
 *
 */
public class VStackServiceManager extends ServiceManager {

	protected void onRegistration(Service service) {
    LocalVStack.getLocalVStack().
      getEventManager().notify(new ServiceRegisterEvent(new Object[] {service.getServiceName()}));
	}

	protected void onDeregistration(Service service) {
    LocalVStack.getLocalVStack().
      getEventManager().notify(new ServiceUnregisterEvent(new Object[] {service.getServiceName()}));
	}

  /**
   * Built during class initialisation, so getInstance never returns null.
   */
  private static VStackServiceManager singleton = new VStackServiceManager();


  public static VStackServiceManager getInstance() {
    return singleton;
  }
}
