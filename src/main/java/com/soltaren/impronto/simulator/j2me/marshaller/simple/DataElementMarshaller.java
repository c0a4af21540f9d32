/*
 * Converts Bluetooth DataElement values to and from a table that holds the numeric type under
 * "type" and the payload under "value". Integer types up to 8 bytes travel as a Long, BOOL as a
 * Boolean, and NULL has no value. Every other type sends whatever getValue returns. unmarshall
 * reverses this: it decodes UUIDs from their marshalled form and recurses into the nested tables
 * of alternatives and sequences.
 */
package com.soltaren.impronto.simulator.j2me.marshaller.simple;

import com.soltaren.kxmlrpc.Marshaller;
import com.soltaren.kxmlrpc.XmlRpcException;
import com.soltaren.util.J2MEUtil;

import java.util.Hashtable;

import javax.bluetooth.DataElement;

public class DataElementMarshaller implements Marshaller {
	/**
	 * Used only in unmarshall to decode UUID payloads; marshall sends UUID values through the
	 * default branch unchanged.
	 */
	static Marshaller uuidMarshaller=new UUIDMarshaller();

	/**
	 * constructor
	 */
	public DataElementMarshaller()
	{

	}

	public Class getSupportedClass()
	{
		return J2MEUtil.classForName("javax.bluetooth.DataElement");
	}
	
	public Object marshall(Object argValue) throws XmlRpcException
	{
		DataElement e = (DataElement) argValue;
		Hashtable v = new Hashtable();
		v.put("type", new Integer(e.getDataType()));
		switch (e.getDataType()) {
			case DataElement.NULL :
				break;
			case DataElement.U_INT_1:
			case DataElement.U_INT_2:
			case DataElement.U_INT_4:
			case DataElement.INT_1:
			case DataElement.INT_2:
			case DataElement.INT_4:
			case DataElement.INT_8:
				// getLong covers every listed signed and unsigned width, so one Long field serves
				// them all; on unmarshall, the type code restores the width.
				v.put("value", new Long(e.getLong()));
				break;
			case DataElement.BOOL :
				v.put("value", new Boolean(e.getBoolean()));
				break;
			default :
				v.put("value", e.getValue());
				break;
		}
		return v;
	}
	
	public Object unmarshall(Object argValue) throws XmlRpcException
	{
		Hashtable dict = (Hashtable) argValue;
		int type = ((Integer) dict.get("type")).intValue();
		DataElement e;
		switch (type) {
			case DataElement.NULL :
				e = new DataElement(DataElement.NULL);
				break;
			case DataElement.U_INT_1:
			case DataElement.U_INT_2:
			case DataElement.U_INT_4:
			case DataElement.INT_1:
			case DataElement.INT_2:
			case DataElement.INT_4:
			case DataElement.INT_8:
				e = new DataElement(type, ((Long) dict.get("value")).longValue());
				break;
			case DataElement.BOOL :
				e = new DataElement(((Boolean) dict.get("value")).booleanValue());
				break;
			case DataElement.UUID :
				e = new DataElement(type, uuidMarshaller.unmarshall(dict.get("value")));
				break;
			case DataElement.DATALT :
			case DataElement.DATSEQ :
				// Each array entry is itself an element table, decoded by recursion and appended
				// in order; an empty array yields an empty container of the same type.
				Object[] ae=(Object[])dict.get("value");
				e = new DataElement(type);
				for(int i=0;i<ae.length;i++){
					e.addElement((DataElement)unmarshall(ae[i]));
				}
				break;
			
			default :
				// Remaining types, such as strings and URLs, pass the stored value straight to the
				// DataElement constructor with their type code.
				e = new DataElement(type, dict.get("value"));
				break;
		}
		return e;
	}
}
