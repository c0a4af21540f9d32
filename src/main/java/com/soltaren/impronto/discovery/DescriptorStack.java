package com.soltaren.impronto.discovery;

import com.soltaren.impronto.util.BluetoothConstants;

import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.DataElement;

/**
 * A structure designed to wrap descriptor stacks. Has previsions
 * to make connection strings.
 */
public class DescriptorStack extends Vector implements BluetoothConstants {

    /**
     * Get an enumeration of layer objects.
     */
    Enumeration getLayers() {
        return elements();
    }

    /**
     * Find a suitable URL for connecting to the service. Is not ideal,
     * could be improved. It returns a stack with the following precendence:
     *  - GOEP
     *  - STR-L2CAP
     *  - RFCOMM
     *  - L2CAP
     *
     * @param addr the device address
     * @return connection string
     */
    public String getConnectionURL(String addr) {
        String url;

        if (addr == null) {
            throw new NullPointerException();
        }

        // Order matters. A GOEP stack (L2CAP, RFCOMM, OBEX) also passes the SPP test. A stack with
        // L2CAP and a PSM, then STR-L2CAP, also passes the plain L2CAP test. So the more specific
        // patterns are tried first, and null means no pattern fits.
        if ((url = getGOEPConnectionURL(addr)) != null) {
            return url;
        }

        if ((url = getStreamL2CAPConnectionURL(addr)) != null) {
            return url;
        }

        if ((url = getSPPConnectionURL(addr)) != null) {
            return url;
        }

        if ((url = getL2CAPConnectionURL(addr)) != null) {
            return url;
        }

        return null;
    }

    /**
     * Parse a record from its data element value representation.
     *
     * @param de the protocol descriptor list
     * @exception NullPointerException if <code>de</code> is null
     */
    public static DescriptorStack parseDescriptorStack(DataElement de) {
        Enumeration e;
        DescriptorLayer layer;

        if (de == null) {
            throw new NullPointerException();
        }

        // Anything other than a sequence is not a descriptor list, so it gives null rather than an
        // exception.
        if (de.getDataType() != DataElement.DATSEQ) {
            return null;
        }

        e = (Enumeration) de.getValue();

        DescriptorStack stack = new DescriptorStack();

        while (e.hasMoreElements()) {
            layer = DescriptorLayer.parseDescriptorLayer((DataElement) e.nextElement());
            // One unparsable layer rejects the whole stack, so a returned stack never holds
            // partial data.
            if (layer == null) {
                return null;
            }
            stack.addElement(layer);
        }

        // An empty sequence also gives null, so a parsed stack always has at least one layer.
        if (stack.size() == 0) {
            return null;
        }

        return stack;
    }

    private String getL2CAPConnectionURL(String addr) {
        DescriptorLayer layer;

        if (size() == 0) {
            return null;
        }

        /* first layer must be L2CAP */
        layer = (DescriptorLayer) elementAt(0);

        if (!layer.uuid.equals(L2CAP_UUID)) {
            return null;
        }

        /* must have a single parameter, the PSM */
        if (layer.params.length != 1) {
            return null;
        }

        /* expects uint16 */
        if (layer.params[0].getDataType() != DataElement.U_INT_2) {
            return null;
        }

        return "btl2cap://" + addr +
                    ":" + Integer.toHexString((int) layer.params[0].getLong());
    }

    private String getSPPConnectionURL(String addr) {
        DescriptorLayer layer;

        if (size() < 2) {
            return null;
        }

        /* first layer must be L2CAP */
        layer = (DescriptorLayer) elementAt(0);

        if (!layer.uuid.equals(L2CAP_UUID)) {
            return null;
        }

        /* second must be RFCOMM */
        layer = (DescriptorLayer) elementAt(1);

        if (!layer.uuid.equals(RFCOMM_UUID)) {
            return null;
        }

        /* must have a single parameter, the channel id */
        if (layer.params.length != 1) {
            return null;
        }

        /* expects uint8 */
        if (layer.params[0].getDataType() != DataElement.U_INT_1) {
            return null;
        }

        // The channel is printed in decimal, unlike PSMs: channel 12 gives ":12".
        return "btspp://" + addr +
                    ":" + Integer.toString((int) layer.params[0].getLong());
    }

    private String getGOEPConnectionURL(String addr) {
        DescriptorLayer layer;
        DataElement de;

        if (size() < 3) {
            return null;
        }

        /* first layer must be L2CAP */
        layer = (DescriptorLayer) elementAt(0);

        if (!layer.uuid.equals(L2CAP_UUID)) {
            return null;
        }

        /* third layer must be OBEX */
        layer = (DescriptorLayer) elementAt(2);

        if (!layer.uuid.equals(OBEX_UUID)) {
            return null;
        }

        /* second must be RFCOMM, or round 2 with STR-L2CAP */
        layer = (DescriptorLayer) elementAt(1);

        if (layer.uuid.equals(RFCOMM_UUID)) {
            /* must have a single parameter, the server channel id */
            if (layer.params.length != 1) {
                return null;
            }

            de = layer.params[0];

            /* expects uint8 */
            if (de.getDataType() != DataElement.U_INT_1) {
                return null;
            }

            return "btgoep://" + addr +
                        ":" + Integer.toString((int) de.getLong());
        } else if (layer.uuid.equals(STRL2CAP_UUID)) {
            /* go round 2 */
            layer = (DescriptorLayer) elementAt(0);

            if (layer.params.length != 1) {
                return null;
            }

            de = layer.params[0];

            /* expects uint16 */
            if (de.getDataType() != DataElement.U_INT_2) {
                return null;
            }

            return "btobl2://" + addr +
                            ":" +
                            Integer.toHexString((int) de.getLong());
        } else {
            return null;
        }
    }

    private String getStreamL2CAPConnectionURL(String addr) {
        DescriptorLayer layer;

        if (size() < 2) {
            return null;
        }

        /* second layer must be STR-L2CAP */
        layer = (DescriptorLayer) elementAt(1);

        if (!layer.uuid.equals(STRL2CAP_UUID)) {
            return null;
        }

        /* first must be L2CAP */
        layer = (DescriptorLayer) elementAt(0);

        if (!layer.uuid.equals(L2CAP_UUID)) {
            return null;
        }

        /* must have a single parameter, the PSM */
        if (layer.params.length != 1) {
            return null;
        }

        /* expects uint16 */
        if (layer.params[0].getDataType() != DataElement.U_INT_2) {
            return null;
        }

        return "btstrl2cap://" + addr +
                    ":" + Integer.toHexString((int) layer.params[0].getLong());
    }

    /**
     * Convert the stack into a protocol descriptor list. For internal
     * use mainly.
     */
    public DataElement toDataElement() {
        // Stacks from parseDescriptorStack are never empty, but one built with the constructor or
        // emptied through Vector methods can be.
        if (size() == 0) {
            throw new RuntimeException("empty descriptor stack");
        }

        DataElement de = new DataElement(DataElement.DATSEQ);
        Enumeration e = getLayers();

        while (e.hasMoreElements()) {
            de.addElement(((DescriptorLayer) e.nextElement()).toDataElement());
        }

        return de;
    }

    /**
     * Create a basic RFCOMM descriptor.
     * @param ch the RFCOMM channel
     */
    public static DescriptorStack createRFCOMMDescriptorStack(int ch) {
        DescriptorStack stack = new DescriptorStack();
        // This L2CAP layer carries no PSM, so getConnectionURL on this stack can only succeed
        // through the SPP rule, giving a btspp URL.
        stack.addElement(new DescriptorLayer(L2CAP_UUID, new DataElement[0]));
        stack.addElement(new DescriptorLayer(RFCOMM_UUID, new DataElement[]{new DataElement(DataElement.U_INT_1, ch)}));

        return stack;
    }

    /**
     * Create a basic L2CAP descriptor.
     * @param psm the L2CAP PSM
     */
    public static DescriptorStack createL2CAPDescriptorStack(int psm) {
        DescriptorStack stack = new DescriptorStack();
        stack.addElement(new DescriptorLayer(L2CAP_UUID, new DataElement[]{new DataElement(DataElement.U_INT_2, psm)}));
        return stack;
    }
}
