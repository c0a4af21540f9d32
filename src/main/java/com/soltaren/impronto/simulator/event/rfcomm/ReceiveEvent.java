/*
 * RFCOMM event named "rfcomm-receive" with its RFCommConnectionVO; isTransmissionEvent returns
 * true to class it as data transfer.
 */
package com.soltaren.impronto.simulator.event.rfcomm;

import com.soltaren.impronto.simulator.vstack.rfcomm.RFCommConnectionVO;

public class ReceiveEvent extends RFCommEvent {

	public ReceiveEvent(Object[] params, RFCommConnectionVO connectionVO) {
		super("rfcomm-receive", params, connectionVO);
	}	

	public boolean isTransmissionEvent() {
		
		return true;

	}	
		
}
