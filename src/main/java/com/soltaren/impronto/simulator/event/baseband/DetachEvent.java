/*
 * Baseband event named "baseband-detach" that reports itself as a close event.
 */
package com.soltaren.impronto.simulator.event.baseband;

public class DetachEvent extends BasebandEvent {
	public DetachEvent(Object[] paramVals) {
		super("baseband-detach", paramVals);
	}

	public boolean isCloseEvent() {
		return true;
	}
}
