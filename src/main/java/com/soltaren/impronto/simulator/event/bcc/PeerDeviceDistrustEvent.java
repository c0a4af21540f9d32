/*
 * BCC event named "peer-device-distrust", registered under the key "distrust peer".
 */
package com.soltaren.impronto.simulator.event.bcc;

public class PeerDeviceDistrustEvent extends BCCEvent {
	public PeerDeviceDistrustEvent(Object[] paramVals) {
		super("peer-device-distrust", paramVals);
	}
}
