/*
 * Converts between int[] and an Object[] of Integer, element by element in both directions, so int
 * arrays can be marshalled and unmarshalled for XML-RPC.
 */
package com.soltaren.impronto.simulator.j2me.marshaller.simple;

import com.soltaren.kxmlrpc.Marshaller;
import com.soltaren.kxmlrpc.XmlRpcException;
import com.soltaren.util.J2MEUtil;

public class IntArrayMarshaller implements Marshaller {

	public IntArrayMarshaller(){

	}

	public Class getSupportedClass() {
		// "[I" is the JVM class name for int[], so this marshaller handles int arrays.
		return J2MEUtil.classForName("[I");
	}
	
	public Object marshall(Object value) throws XmlRpcException {
		int[] values=(int[])value;
		Object[] marshalled=new Object[values.length];
		for(int i=0;i<values.length;i++){
			marshalled[i]=new Integer(values[i]);
		}
		return marshalled;
	}
	
	public Object unmarshall(Object value) throws XmlRpcException {
		int[] ret=null;
		Object[] r=(Object[])value;
		ret=new int[r.length];
		for(int i=0;i<ret.length;i++){
			// Every element must be an Integer, or the cast throws ClassCastException.
			ret[i]=((Integer)r[i]).intValue();
		}
		return ret;
	}
}
