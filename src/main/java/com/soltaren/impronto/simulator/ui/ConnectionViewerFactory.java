/*
 * Builds a read-only BeanViewer for a connection bean and picks the L2CAP or the RFCOMM layout
 * from the bean's runtime class. Each layout pairs a map of property names to display captions
 * with a map of properties that use a custom label component. The viewer already holds the given
 * bean when returned.
 */
package com.soltaren.impronto.simulator.ui;

import com.soltaren.impronto.simulator.vstack.ConnectionVO;
import com.soltaren.impronto.simulator.vstack.l2cap.L2CAPConnectionVO;
import com.soltaren.impronto.simulator.vstack.rfcomm.RFCommConnectionVO;
import com.soltaren.util.ui.BeanViewer;

import java.util.HashMap;
import java.util.Map;

public class ConnectionViewerFactory
{
    public static BeanViewer getViewer(ConnectionVO conn)
    {
        // A new map is built on each call because the L2CAP branch adds an entry that must not
        // carry over to an RFCOMM viewer.
        Map userDefs = new HashMap();
        userDefs.put("linkState", LinkStateLabel.class);

        BeanViewer viewer;
        if (conn instanceof L2CAPConnectionVO)
        {
            userDefs.put("connectionState", ConnectionStateLabel.class);

            viewer = new BeanViewer(L2CAPConnectionVO.class, userDefs, l2capNames);
        }
        else
        {
            viewer = new BeanViewer(RFCommConnectionVO.class, userDefs, rfcommNames);
        }

        viewer.setBean(conn);
        return viewer;

    }


    private ConnectionViewerFactory()
    {
    }


    /**
     * Captions keyed by property name; both maps share the common connection properties, and only
     * this one has PSM, MTU and connection-state entries.
     */
    private static Map l2capNames = new HashMap();
    static
    {
        l2capNames.put("bytesSent","Bytes Sent");
        l2capNames.put("bytesReceived","Bytes Received");
        l2capNames.put("initiator","Initiator");
        l2capNames.put("remoteFriendlyName","Remote Friendly-Name");
        l2capNames.put("localAddress","Local Bluetooth Address");
        l2capNames.put("remoteAddress","Remote Bluetooth Address");
        l2capNames.put("listeningPSM","Listening PSM");
        l2capNames.put("connectionState","Connection State");
        l2capNames.put("receiveMTU","Receive MTU");
        l2capNames.put("transmitMTU","Transmit MTU");
        l2capNames.put("linkState","Link State");
    }

    /**
     * The RFCOMM captions swap the PSM and MTU entries for the service channel ID.
     */
    private static Map rfcommNames = new HashMap();
    static
    {
        rfcommNames.put("bytesSent","Bytes Sent");
        rfcommNames.put("bytesReceived","Bytes Received");
        rfcommNames.put("initiator","Initiator");
        rfcommNames.put("remoteFriendlyName","Remote Friendly-Name");
        rfcommNames.put("localAddress","Local Bluetooth Address");
        rfcommNames.put("remoteAddress","Remote Bluetooth Address");
        rfcommNames.put("SCID","Service Channel ID");
        rfcommNames.put("linkState","Link State");
    }
}
