/*
 * RFCOMM event named "rfcomm-connect" with its RFCommConnectionVO; isOpenEvent returns true so it
 * is classed as an opening event.
 */
package com.soltaren.impronto.simulator.event.rfcomm;

import com.soltaren.impronto.simulator.vstack.rfcomm.RFCommConnectionVO;

public class ConnectEvent extends RFCommEvent {

    public ConnectEvent(Object[] params, RFCommConnectionVO connectionVO) {
        super("rfcomm-connect", params, connectionVO);
    }
    

     public boolean isOpenEvent() {
        
        return true;

    }
    
}
