/*
 * RFCOMM event named "rfcomm-accept" that holds the accepted connection's RFCommConnectionVO and
 * params.
 */
package com.soltaren.impronto.simulator.event.rfcomm;

import com.soltaren.impronto.simulator.vstack.rfcomm.RFCommConnectionVO;

public class AcceptEvent extends RFCommEvent {

    public AcceptEvent(Object[] params, RFCommConnectionVO connectionVO) {
        super("rfcomm-accept", params, connectionVO);
    }
}
