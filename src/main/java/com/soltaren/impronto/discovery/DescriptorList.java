/*
 * Holds DescriptorStack objects in a Vector and converts them to and from one DataElement. On
 * input, a DATALT is read as one stack per child, and any other element is wrapped as a single
 * stack. toDataElement mirrors this: one stack is emitted bare, and several are placed inside a
 * DATALT. getConnectionURL asks the stacks in their stored order.
 */
package com.soltaren.impronto.discovery;

import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.DataElement;

public class DescriptorList extends Vector {



    public Enumeration getStacks() {
        return elements();
    }




    /**
     * A null notify throws. Otherwise the first non-null URL from the stacks wins, and null is
     * returned when no stack gives one.
     */
    public String getConnectionURL(String notify) {
        if (notify == null) {
            throw new NullPointerException();
        }

        String url = null;
        Enumeration e = getStacks();
        while (e.hasMoreElements()) {
            DescriptorStack stack = (DescriptorStack)e.nextElement();
            url = stack.getConnectionURL(notify);
            if (url != null) {
                break;
            }
        }

        return url;
    }




    public static DescriptorList parseDescriptorList(DataElement de) {
        if (de == null) {
            throw new NullPointerException();
        }

        DescriptorList list = new DescriptorList();

        if (de.getDataType() != DataElement.DATALT) {
            // Wrapping lets the loop below treat a lone stack and a list of stacks the same way.
            DataElement wrapper = new DataElement(DataElement.DATALT);
            wrapper.addElement(de);
            de = wrapper;
        }

        Enumeration e = (Enumeration)de.getValue();
        while (e.hasMoreElements()) {
            DescriptorStack stack =
                DescriptorStack.parseDescriptorStack((DataElement)e.nextElement());

            // A single stack that fails to parse rejects the whole list.
            if (stack == null) {
                return null;
            }
            list.addElement(stack);
        }

        // A DATALT with no children yields null, not an empty list.
        return (list.size() == 0) ? null : list;
    }




    public DataElement toDataElement() {
        if (size() == 0) {
            // An empty list has no encoding and throws RuntimeException.
            throw new RuntimeException("empty descriptor list");
        } else if (size() == 1) {
            return ((DescriptorStack)elementAt(0)).toDataElement();
        }

        DataElement de = new DataElement(DataElement.DATALT);
        Enumeration e = getStacks();
        while (e.hasMoreElements()) {
            de.addElement(((DescriptorStack)e.nextElement()).toDataElement());
        }

        return de;
    }
}
