/*
 * BCC event named "peer-device-remove", registered under the key "remove peer".
 */
package com.soltaren.impronto.simulator.event.bcc;

public class PeerDeviceRemoveEvent extends BCCEvent {
	public PeerDeviceRemoveEvent(Object[] paramVals) {
		super("peer-device-remove", paramVals);
	}
}
