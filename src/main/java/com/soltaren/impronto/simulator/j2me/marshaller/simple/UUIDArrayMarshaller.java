package com.soltaren.impronto.simulator.j2me.marshaller.simple;

import com.soltaren.kxmlrpc.Marshaller;
import com.soltaren.kxmlrpc.XmlRpcException;
import com.soltaren.util.J2MEUtil;

import javax.bluetooth.UUID;

public class UUIDArrayMarshaller implements Marshaller {
	static Marshaller uuidMarshaller=new UUIDMarshaller();
	
	public UUIDArrayMarshaller(){

	}

	public Class getSupportedClass() {
		return J2MEUtil.classForName("[Ljavax.bluetooth.UUID;");
	}
	
	public Object marshall(Object value) throws XmlRpcException {
		UUID[] as=(UUID[])value;
		Object[] r=new Object[as.length];
		for(int i=0;i<as.length;i++){
			r[i]=as[i];
		}
		return r;
	}
	
	public Object unmarshall(Object value) throws XmlRpcException {
		UUID[] ret=null;
		Object[] r=(Object[])value;
		ret=new UUID[r.length];
		for(int i=0;i<ret.length;i++){
			ret[i]=(UUID)uuidMarshaller.unmarshall(r[i]);
		}
		return ret;
	}
}
