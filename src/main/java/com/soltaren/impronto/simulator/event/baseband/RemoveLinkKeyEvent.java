/*
 * Baseband event whose registry key and name are both "remove link key".
 */
package com.soltaren.impronto.simulator.event.baseband;

public class RemoveLinkKeyEvent extends BasebandEvent {
	public RemoveLinkKeyEvent(Object[] paramVals) {
		super("remove link key", paramVals);
	}
}
