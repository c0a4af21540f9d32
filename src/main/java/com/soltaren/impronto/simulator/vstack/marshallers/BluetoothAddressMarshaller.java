/*
 * Marshaller that carries Bluetooth addresses as plain strings: marshalling sends the value's
 * toString, and unmarshalling casts the incoming object back to String.
 */
package com.soltaren.impronto.simulator.vstack.marshallers;

import com.soltaren.kxmlrpc.Marshaller;
import com.soltaren.kxmlrpc.XmlRpcException;

public class BluetoothAddressMarshaller implements Marshaller {
    String addr = "123123";
    public Class getSupportedClass() {
        return addr.getClass();
    }   
    public Object marshall(Object o) throws XmlRpcException {
        return o.toString();
    }
    public Object unmarshall(Object o) throws XmlRpcException {
        String s = (String) o;
        return s;
    }
}
