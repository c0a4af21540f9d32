/*
 * L2CAP event named "l2cap-listen" that holds the listening connection's L2CAPConnectionVO and
 * params.
 */
package com.soltaren.impronto.simulator.event.l2cap;

import com.soltaren.impronto.simulator.vstack.l2cap.L2CAPConnectionVO;

public class ListenEvent extends L2CAPEvent {

    public ListenEvent(Object[] params, L2CAPConnectionVO connectionVO) {
        super("l2cap-listen", params, connectionVO);
    }

}
