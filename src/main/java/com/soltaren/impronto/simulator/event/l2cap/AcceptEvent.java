/*
 * L2CAP event named "l2cap-accept" that holds the L2CAPConnectionVO of the accepted connection
 * with its params.
 */
package com.soltaren.impronto.simulator.event.l2cap;

import com.soltaren.impronto.simulator.vstack.l2cap.L2CAPConnectionVO;

public class AcceptEvent extends L2CAPEvent {

    public AcceptEvent(Object[] params, L2CAPConnectionVO connectionVO) {
        super("l2cap-accept", params, connectionVO);
    }

}
