/*
 * Sends a Bluetooth UUID as its string form and rebuilds it from that string, choosing the short
 * or the long UUID constructor.
 */
package com.soltaren.impronto.simulator.j2me.marshaller.simple;

import com.soltaren.impronto.util.BluetoothConstants;
import com.soltaren.kxmlrpc.Marshaller;
import com.soltaren.kxmlrpc.XmlRpcException;
import com.soltaren.util.J2MEUtil;

import javax.bluetooth.UUID;

public class UUIDMarshaller implements Marshaller {

	/**
	 * constructor
	 */
	public UUIDMarshaller()
	{

	}

	public Class getSupportedClass()
	{
		return J2MEUtil.classForName("javax.bluetooth.UUID");
	}

	public Object marshall(Object argValue) throws XmlRpcException
	{
		return ((UUID)argValue).toString();
	}

	public Object unmarshall(Object argValue) throws XmlRpcException
	{
		String str=(String)argValue;
		
		// a UUID built on the Bluetooth base value is restored as a short UUID
		if(str.endsWith(BluetoothConstants.BASEVALUE_UUID.toString().substring(8))){
			// When the string ends with the base value's text after its first eight characters,
			// those first eight hex digits become a short UUID. Otherwise the whole string is
			// parsed as a 128-bit UUID.
			return new UUID(str.substring(0,8),true);
		}
		else{
			return new UUID(str,false);
		}
	}
}
