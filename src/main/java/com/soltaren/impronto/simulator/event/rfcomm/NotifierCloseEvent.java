/*
 * RFCOMM event named "rfcomm-notifier-close" with its RFCommConnectionVO; isCloseEvent returns
 * true, so it is classed with CloseEvent as closing.
 */
package com.soltaren.impronto.simulator.event.rfcomm;

import com.soltaren.impronto.simulator.vstack.rfcomm.RFCommConnectionVO;

public class NotifierCloseEvent extends RFCommEvent {

    public NotifierCloseEvent(Object[] params, RFCommConnectionVO connectionVO) {
        super("rfcomm-notifier-close", params, connectionVO);
    }

    public boolean isCloseEvent() {
        
        return true;

    }
}
