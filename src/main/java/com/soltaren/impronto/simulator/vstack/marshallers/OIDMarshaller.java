/*
 * Marshaller that turns any object into an outbound-only identifier string and refuses
 * unmarshalling with an XmlRpcException. The identifier is the object's runtime class name with
 * every dot and dollar sign replaced by a slash, then a slash and the next counter value in hex.
 */
package com.soltaren.impronto.simulator.vstack.marshallers;

import com.soltaren.kxmlrpc.Marshaller;
import com.soltaren.kxmlrpc.XmlRpcException;

public class OIDMarshaller implements Marshaller {
    int counter;
    Class clazz;
    public OIDMarshaller(Class clazz) {
        if(clazz == null)
            throw new NullPointerException();
        
        this.clazz = clazz;
        counter = 0xdeadbeef;
    }
    /**
     * Synchronized so concurrent marshall calls never get the same counter value; past
     * Integer.MAX_VALUE the int wraps to negative, which toHexString prints as unsigned hex.
     */
    synchronized String getCounter() {
        return Integer.toHexString(counter++);
    }
    public Class getSupportedClass() {
        return clazz;
    }
    /**
     * For example, an instance of a.b.Outer$Inner marshals to a/b/Outer/Inner/ followed by the
     * counter in hex.
     */
    public Object marshall(Object o) throws XmlRpcException {
        String oid = o.getClass().getName();
        oid = oid.replace('.', '/');
        oid = oid.replace('$', '/');
        oid += "/"+getCounter();
        return oid;
    }
    public Object unmarshall(Object o) throws XmlRpcException {
        throw new XmlRpcException("unmarshall not supported");
    }
}
