/*
 * Converts Bluetooth address objects to and from text for the XML-RPC layer: marshall sends the
 * value's toString() form, and unmarshall returns the received string unchanged rather than
 * building an address object.
 */
package com.soltaren.impronto.simulator.j2me.marshaller.simple;

import com.soltaren.kxmlrpc.Marshaller;
import com.soltaren.kxmlrpc.XmlRpcException;
import com.soltaren.util.J2MEUtil;

public class BluetoothAddressMarshaller implements Marshaller {

	public BluetoothAddressMarshaller(){

	}

	public Class getSupportedClass() {
		return J2MEUtil.classForName("com.soltaren.impronto.BluetoothAddress");
	}
	
	public Object marshall(Object value) throws XmlRpcException {
		return value.toString();
	}
	
	public Object unmarshall(Object value) throws XmlRpcException {
		return (String)value;
	}
}
