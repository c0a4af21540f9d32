/*
 * BCC event named "peer-device-add", registered under the key "add peer".
 */
package com.soltaren.impronto.simulator.event.bcc;

public class PeerDeviceAddEvent extends BCCEvent {
	public PeerDeviceAddEvent(Object[] paramVals) {
		super("peer-device-add", paramVals);
	}
}
