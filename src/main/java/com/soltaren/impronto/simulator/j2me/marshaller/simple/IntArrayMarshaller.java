package com.soltaren.impronto.simulator.j2me.marshaller.simple;

import com.soltaren.kxmlrpc.Marshaller;
import com.soltaren.kxmlrpc.XmlRpcException;
import com.soltaren.util.J2MEUtil;

public class IntArrayMarshaller implements Marshaller {

	public IntArrayMarshaller(){

	}

	public Class getSupportedClass() {
		return J2MEUtil.classForName("[I");
	}
	
	public Object marshall(Object value) throws XmlRpcException {
		int[] as=(int[])value;
		Object[] r=new Object[as.length];
		for(int i=0;i<as.length;i++){
			r[i]=new Integer(as[i]);
		}
		return r;
	}
	
	public Object unmarshall(Object value) throws XmlRpcException {
		int[] ret=null;
		Object[] r=(Object[])value;
		ret=new int[r.length];
		for(int i=0;i<ret.length;i++){
			ret[i]=((Integer)r[i]).intValue();
		}
		return ret;
	}
}
