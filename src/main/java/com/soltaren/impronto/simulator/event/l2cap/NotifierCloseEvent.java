/*
 * L2CAP event named "l2cap-notifier-close" with its L2CAPConnectionVO; isCloseEvent returns true,
 * so it is classed with CloseEvent as closing.
 */
package com.soltaren.impronto.simulator.event.l2cap;

import com.soltaren.impronto.simulator.vstack.l2cap.L2CAPConnectionVO;

public class NotifierCloseEvent extends L2CAPEvent {

	public NotifierCloseEvent(Object[] params, L2CAPConnectionVO connectionVO) {
		super("l2cap-notifier-close", params, connectionVO);
	}	
	
	public boolean isCloseEvent() {
		
		return true;

	}	
}
