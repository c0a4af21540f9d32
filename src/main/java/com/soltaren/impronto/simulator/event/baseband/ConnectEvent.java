/*
 * Baseband event named "baseband-connect" that reports itself as an open event.
 */
package com.soltaren.impronto.simulator.event.baseband;

public class ConnectEvent extends BasebandEvent {
	public ConnectEvent(Object[] paramVals) {
		super("baseband-connect", paramVals);
	}

	public boolean isOpenEvent() {
		return true;
	}
}
