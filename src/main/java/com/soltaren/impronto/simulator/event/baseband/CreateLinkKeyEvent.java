/*
 * Baseband event with its parameter values, named "create link key".
 */
package com.soltaren.impronto.simulator.event.baseband;

public class CreateLinkKeyEvent extends BasebandEvent {
	public CreateLinkKeyEvent(Object[] paramVals) {
		super("create link key", paramVals);
	}
}
