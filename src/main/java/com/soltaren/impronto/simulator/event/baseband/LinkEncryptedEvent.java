/*
 * Baseband event registered as "link encrypted" but named "encrypt link".
 */
package com.soltaren.impronto.simulator.event.baseband;

public class LinkEncryptedEvent extends BasebandEvent {
	public LinkEncryptedEvent(Object[] paramVals) {
		super("encrypt link", paramVals);
	}
}
