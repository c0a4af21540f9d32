/*
 * Value object describing one simulated RFCOMM connection: the ConnectionVO base holds byte
 * counts, the initiator, both friendly names, both addresses and the ACL link, and this subclass
 * adds the SCID.
 */
package com.soltaren.impronto.simulator.vstack.rfcomm;

import com.soltaren.impronto.baseband.AclLink;
import com.soltaren.impronto.simulator.vstack.ConnectionVO;

public class RFCommConnectionVO extends ConnectionVO {
    private Integer SCID;

    public RFCommConnectionVO(int SCID, int bytesSent, int bytesReceived, String initiator,
            String localFriendlyName, String remoteFriendlyName, String localBluetoothAddress,
            String remoteBluetoothAddress, AclLink link) {
        super(bytesSent, bytesReceived, initiator, localFriendlyName,
                remoteFriendlyName, localBluetoothAddress, remoteBluetoothAddress,
                link);
        // The int SCID is boxed once so getSCID can return it as an Integer.
        this.SCID = new Integer(SCID);
    }

    public Integer getSCID() {
        return SCID;
    }
}
