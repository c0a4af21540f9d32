/*
 * BCC event named "service-unregister", registered under the key "unregister service".
 */
package com.soltaren.impronto.simulator.event.bcc;

public class ServiceUnregisterEvent extends BCCEvent {
	public ServiceUnregisterEvent(Object[] paramVals) {
		super("service-unregister", paramVals);
	}
}
