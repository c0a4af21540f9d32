/*
 * BCC event named "security-mode-change", registered under the key "security mode change".
 */
package com.soltaren.impronto.simulator.event.bcc;

public class SecurityModeChangeEvent extends BCCEvent {
	public SecurityModeChangeEvent(Object[] paramVals) {
		super("security-mode-change", paramVals);
	}
}
