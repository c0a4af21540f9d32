/*
 * Maps a BluetoothConnectionException to a fault-style table with the keys faultCode, faultString
 * and faultClass, and builds a new exception from such a table. The exception's status code
 * travels as faultCode.
 */
package com.soltaren.impronto.simulator.j2me.marshaller.simple;

import com.soltaren.kxmlrpc.Marshaller;
import com.soltaren.kxmlrpc.XmlRpcException;
import com.soltaren.util.J2MEUtil;

import java.util.Hashtable;

import javax.bluetooth.BluetoothConnectionException;

public class BluetoothConnectionExceptionMarshaller implements Marshaller {

	/**
	 * constructor
	 */
	public BluetoothConnectionExceptionMarshaller(){

	}

	public Class getSupportedClass() {
		return J2MEUtil.classForName("javax.bluetooth.BluetoothConnectionException");
	}
	
	public Object marshall(Object value) throws XmlRpcException {
		BluetoothConnectionException ex=(BluetoothConnectionException)value;
		Hashtable table=new Hashtable();
		table.put("faultCode",new Integer(ex.getStatus()));
		table.put("faultString",ex.getMessage());
		table.put("faultClass",ex.getClass().getName());
		return table;
	}
	
	public Object unmarshall(Object argValue) throws XmlRpcException {
		Hashtable dict = (Hashtable) argValue;
		// faultCode must be present as an Integer, or intValue throws. faultClass is not read
		// here, so the result is always a BluetoothConnectionException.
		Integer code=(Integer)dict.get("faultCode");
		return new BluetoothConnectionException(code.intValue(),(String)dict.get("faultString"));
	}
}
