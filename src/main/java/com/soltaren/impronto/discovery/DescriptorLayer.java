/*
 * Represents one layer as a UUID plus parameter elements and converts it to and from a DATSEQ
 * whose first element is that UUID. parseDescriptorLayer returns null for anything else: an
 * element that is not a sequence, an empty sequence, or a sequence led by something other than a
 * UUID. toDataElement rebuilds the same shape, so a parsed layer round-trips.
 */
package com.soltaren.impronto.discovery;

import java.util.Enumeration;

import javax.bluetooth.DataElement;
import javax.bluetooth.UUID;

public class DescriptorLayer {



    public UUID uuid;
    public DataElement[] params;



    /**
     * Rejects null arguments. The fields are public, so they can still be reassigned later.
     */
    public DescriptorLayer(UUID uuid, DataElement[] params) {
        if (uuid == null || params == null) {
            throw new NullPointerException();
        }
        this.uuid = uuid;
        this.params = params;
    }



    public static DescriptorLayer parseDescriptorLayer(DataElement de) {
        if (de == null) {
            throw new NullPointerException();
        }
        if (de.getDataType() != DataElement.DATSEQ) {
            return null;
        }

        int size = de.getSize();
        if (size == 0) {
            return null;
        }

        Enumeration e = (Enumeration)de.getValue();
        de = (DataElement)e.nextElement();
        if (de.getDataType() != DataElement.UUID) {
            return null;
        }

        // getSize counts the sequence's children, so [UUID, U_INT_1 3] gives a one-slot params
        // array holding the integer.
        DataElement[] params = new DataElement[size - 1];

        int i = 0;
        while (e.hasMoreElements()) {
            params[i] = (DataElement)e.nextElement();
            i++;
        }

        UUID uuid = (UUID)de.getValue();

        return new DescriptorLayer(uuid, params);
    }



    public DataElement toDataElement() {
        DataElement de = new DataElement(DataElement.DATSEQ);

        de.addElement(new DataElement(DataElement.UUID, uuid));

        for (int i = 0; i < params.length; i++) {
            de.addElement(params[i]);
        }

        return de;
    }
}
