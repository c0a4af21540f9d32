/*
 * Converts a Bluetooth DeviceClass to a table of its service-class, major and minor fields, and
 * builds a DeviceClass from such a table.
 */
package com.soltaren.impronto.simulator.j2me.marshaller.simple;

import com.soltaren.kxmlrpc.Marshaller;
import com.soltaren.kxmlrpc.XmlRpcException;
import com.soltaren.util.J2MEUtil;

import java.util.Hashtable;

import javax.bluetooth.DeviceClass;

public class DeviceClassMarshaller implements Marshaller {

	/**
	 * constructor
	 */
	public DeviceClassMarshaller(){

	}

	public Class getSupportedClass() {
		return J2MEUtil.classForName("javax.bluetooth.DeviceClass");
	}
	
	public Object marshall(Object value) throws XmlRpcException {
		DeviceClass cla=(DeviceClass)value;
		Hashtable table=new Hashtable();
		table.put("serviceClass",new Integer(cla.getServiceClasses()));
		table.put("majorDeviceClass",new Integer(cla.getMajorDeviceClass()));
		table.put("minorDeviceClass",new Integer(cla.getMinorDeviceClass()));
		return table;
	}
	
	public Object unmarshall(Object argValue) throws XmlRpcException {
		Hashtable dict=(Hashtable)argValue;
		Integer service=(Integer)dict.get("serviceClass");
		Integer major=(Integer)dict.get("majorDeviceClass");
		Integer minor=(Integer)dict.get("minorDeviceClass");
		// The three getters return masked parts of one class record, so OR-ing them restores the
		// original value. Each key must be present, or intValue throws on null.
		return new DeviceClass(service.intValue()|major.intValue()|minor.intValue());
	}

}
