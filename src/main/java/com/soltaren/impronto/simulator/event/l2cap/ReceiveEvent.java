/*
 * L2CAP event named "l2cap-receive" with its L2CAPConnectionVO; isTransmissionEvent returns true
 * to class it as data transfer.
 */
package com.soltaren.impronto.simulator.event.l2cap;

import com.soltaren.impronto.simulator.vstack.l2cap.L2CAPConnectionVO;

public class ReceiveEvent extends L2CAPEvent {

	public ReceiveEvent(Object[] params, L2CAPConnectionVO connectionVO) {
		super("l2cap-receive", params, connectionVO);
	}	

	public boolean isTransmissionEvent() {
		
		return true;

	}	
		
}
