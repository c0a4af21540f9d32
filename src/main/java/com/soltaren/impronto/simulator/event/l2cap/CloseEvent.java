/*
 * L2CAP event named "l2cap-close" for a connection; isCloseEvent returns true so it is classed as
 * a closing event.
 */
package com.soltaren.impronto.simulator.event.l2cap;

import com.soltaren.impronto.simulator.vstack.l2cap.L2CAPConnectionVO;

public class CloseEvent extends L2CAPEvent {

    public CloseEvent(Object[] params, L2CAPConnectionVO connectionVO) {
        super("l2cap-close", params, connectionVO);
    }

    public boolean isCloseEvent() {
        
        return true;

    }



}
