/*
 * BCC event named "deny-access" with its parameters, registered as "deny access".
 */
package com.soltaren.impronto.simulator.event.bcc;

public class DenyAccessEvent extends BCCEvent {
	public DenyAccessEvent(Object[] paramVals) {
		super("deny-access", paramVals);
	}
}
