/*
 * RFCOMM event named "rfcomm-listen" that holds the listening connection's RFCommConnectionVO and
 * params.
 */
package com.soltaren.impronto.simulator.event.rfcomm;

import com.soltaren.impronto.simulator.vstack.rfcomm.RFCommConnectionVO;

public class ListenEvent extends RFCommEvent {

   public ListenEvent(Object[] params, RFCommConnectionVO connectionVO) {
       super("rfcomm-listen", params, connectionVO);
   }
	
}
