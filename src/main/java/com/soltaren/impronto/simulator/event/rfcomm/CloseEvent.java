/*
 * RFCOMM event named "rfcomm-close" with its RFCommConnectionVO; isCloseEvent returns true so it
 * is classed as closing.
 */
package com.soltaren.impronto.simulator.event.rfcomm;

import com.soltaren.impronto.simulator.vstack.rfcomm.RFCommConnectionVO;

public class CloseEvent extends RFCommEvent {

    public CloseEvent(Object[] params, RFCommConnectionVO connectionVO) {
        super("rfcomm-close", params, connectionVO);
    }

    public boolean isCloseEvent() {
        
        return true;

    }
}
