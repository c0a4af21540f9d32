/*
 * BCC event named "peer-device-trust", registered under the key "trust peer".
 */
package com.soltaren.impronto.simulator.event.bcc;

public class PeerDeviceTrustEvent extends BCCEvent {
	public PeerDeviceTrustEvent(Object[] paramVals) {
		super("peer-device-trust", paramVals);
	}
}
