/*
 * RFCOMM event named "rfcomm-send" with its RFCommConnectionVO; isTransmissionEvent returns true
 * to class it as data transfer.
 */
package com.soltaren.impronto.simulator.event.rfcomm;

import com.soltaren.impronto.simulator.vstack.rfcomm.RFCommConnectionVO;

public class SendEvent extends RFCommEvent {

	public SendEvent(Object[] params, RFCommConnectionVO connectionVO) {
		super("rfcomm-send", params, connectionVO);
	}	

	public boolean isTransmissionEvent() {
		
		return true;

	}	

}
