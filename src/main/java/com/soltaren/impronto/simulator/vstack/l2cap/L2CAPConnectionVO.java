/*
 * Value object describing one L2CAP connection. It adds the listening PSM, connection state and
 * both MTUs to the byte counts, names, addresses and link held by ConnectionVO. The primitive
 * arguments are boxed into Integer fields exposed by getters.
 */
package com.soltaren.impronto.simulator.vstack.l2cap;

import com.soltaren.impronto.baseband.AclLink;
import com.soltaren.impronto.simulator.vstack.ConnectionVO;

public class L2CAPConnectionVO extends ConnectionVO {

    /**
     * Values expected in connectionState.
     */
    public static final int STATE_LISTENING = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_CLOSED = 2;

    Integer listeningPSM;
    Integer connectionState;

    Integer receiveMTU;
    Integer transmitMTU;

    public L2CAPConnectionVO(String localAddress, String remoteAddress,
			     int listeningPSM, int connectionState,
			     String initiator, String localName,
			     String remoteName, int bytesSent,
			     int bytesReceived, int receiveMTU, int transmitMTU, AclLink link) {
        // The superclass takes these arguments in a different order than this constructor's
        // parameters.
        super(bytesSent, bytesReceived, initiator, localName, remoteName, localAddress, remoteAddress, link);
        this.listeningPSM = new Integer(listeningPSM);
        this.connectionState = new Integer(connectionState);
	this.receiveMTU = new Integer(receiveMTU);
	this.transmitMTU = new Integer(transmitMTU);
    }

    public Integer getListeningPSM() {
	return listeningPSM;
    }

    public Integer getConnectionState() {
	return connectionState;
    }

    public Integer getReceiveMTU() {
	return receiveMTU;
    }

    public Integer getTransmitMTU() {
	return transmitMTU;
    }
}
