/*
 * Converts arrays of Bluetooth UUIDs. marshall copies the elements as they are into an Object[].
 * unmarshall decodes each entry through a shared UUIDMarshaller into a UUID[] of the same length.
 */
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
		UUID[] uuids=(UUID[])value;
		Object[] marshalled=new Object[uuids.length];
		for(int i=0;i<uuids.length;i++){
			marshalled[i]=uuids[i];
		}
		return marshalled;
	}
	
	public Object unmarshall(Object value) throws XmlRpcException {
		UUID[] ret=null;
		Object[] r=(Object[])value;
		ret=new UUID[r.length];
		for(int i=0;i<ret.length;i++){
			// Each entry must be a string, since UUIDMarshaller casts its input to String.
			ret[i]=(UUID)uuidMarshaller.unmarshall(r[i]);
		}
		return ret;
	}
}
