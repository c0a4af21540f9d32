/*
 * L2CAP event named "l2cap-send" with its L2CAPConnectionVO; isTransmissionEvent returns true to
 * class it as data transfer.
 */
package com.soltaren.impronto.simulator.event.l2cap;

import com.soltaren.impronto.simulator.vstack.l2cap.L2CAPConnectionVO;

public class SendEvent extends L2CAPEvent {

	public SendEvent(Object[] params, L2CAPConnectionVO connectionVO) {
		super("l2cap-send", params, connectionVO);
	}	

	public boolean isTransmissionEvent() {
		
		return true;

	}	

}
