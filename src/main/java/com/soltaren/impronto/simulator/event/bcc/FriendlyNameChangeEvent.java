/*
 * BCC event named "friendly-name-change", registered under the key "friendly name change".
 */
package com.soltaren.impronto.simulator.event.bcc;

public class FriendlyNameChangeEvent extends BCCEvent {
	public FriendlyNameChangeEvent(Object[] paramVals) {
		super("friendly-name-change", paramVals);
	}
}
