/*
 * Encodes any Throwable as a fault table holding code 0, its class name and its message, and turns
 * such a table back into an exception object.
 */
package com.soltaren.impronto.simulator.j2me.marshaller.simple;

import com.soltaren.kxmlrpc.Marshaller;
import com.soltaren.kxmlrpc.XmlRpcException;
import com.soltaren.util.J2MEUtil;

import java.util.Hashtable;

public class ThrowableMarshaller implements Marshaller {

	public ThrowableMarshaller(){

	}

	public Class getSupportedClass() {
		return J2MEUtil.classForName("java.lang.Throwable");
	}
	
	public Object marshall(Object value) throws XmlRpcException {
		Throwable ex=(Throwable)value;
		Hashtable table=new Hashtable();
		table.put("faultCode",new Integer(0));
		table.put("faultClass",ex.getClass().getName());
		// A missing message is sent as the text "null", because a Hashtable rejects null values.
		if(ex.getMessage()==null){
			table.put("faultString","null");
		}
		else{
			table.put("faultString",ex.getMessage());
		}
		return table;
	}
	
	public Object unmarshall(Object value) throws XmlRpcException {
		Hashtable dict = (Hashtable) value;
		Throwable t;
		try {
			// Builds the instance by reflection through the no-argument constructor, so the
			// received faultString is not applied to it. If the class is unknown, abstract or
			// lacks that constructor, the catch returns a RuntimeException whose message is the
			// class name, ": " and the fault text.
			Class cls=Class.forName((String) dict.get("faultClass"));
			t=(Throwable)cls.newInstance();
		}
		catch (Throwable ex) {
			t = new RuntimeException(dict.get("faultClass")+": "+dict.get("faultString"));
		}
		return t;
	}
}
