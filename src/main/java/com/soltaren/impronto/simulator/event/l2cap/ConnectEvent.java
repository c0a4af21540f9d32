/*
 * L2CAP event named "l2cap-connect" with its L2CAPConnectionVO; isOpenEvent returns true so it is
 * classed as an opening event.
 */
package com.soltaren.impronto.simulator.event.l2cap;

import com.soltaren.impronto.simulator.vstack.l2cap.L2CAPConnectionVO;

public class ConnectEvent extends L2CAPEvent {

    public ConnectEvent(Object[] params, L2CAPConnectionVO connectionVO) {
        super("l2cap-connect", params, connectionVO);

    }

    public boolean isOpenEvent() {

        return true;

    }
}
