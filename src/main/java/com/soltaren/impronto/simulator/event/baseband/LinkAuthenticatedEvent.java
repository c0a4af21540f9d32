/*
 * Baseband event registered as "link authenticated" but named "authenticate link".
 */
package com.soltaren.impronto.simulator.event.baseband;

public class LinkAuthenticatedEvent extends BasebandEvent {
	public LinkAuthenticatedEvent(Object[] paramVals) {
		super("authenticate link", paramVals);
	}
}
