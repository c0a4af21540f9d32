/*
 * BCC event named "service-register", registered under the key "register service".
 */
package com.soltaren.impronto.simulator.event.bcc;

public class ServiceRegisterEvent extends BCCEvent {
	public ServiceRegisterEvent(Object[] paramVals) {
		super("service-register", paramVals);
	}
}
