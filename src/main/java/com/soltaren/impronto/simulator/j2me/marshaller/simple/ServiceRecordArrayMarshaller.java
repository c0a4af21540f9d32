/*
 * Converts ServiceRecord arrays element by element, giving each record to whichever marshaller
 * XmlRpc has registered for ServiceRecord. The wire form is an Object[] of per-record encodings in
 * the same order, and unmarshall returns a ServiceRecord[] of equal length.
 */
package com.soltaren.impronto.simulator.j2me.marshaller.simple;

import com.soltaren.kxmlrpc.Marshaller;
import com.soltaren.kxmlrpc.XmlRpc;
import com.soltaren.kxmlrpc.XmlRpcException;
import com.soltaren.util.J2MEUtil;

import javax.bluetooth.ServiceRecord;

public class ServiceRecordArrayMarshaller implements Marshaller {

	public ServiceRecordArrayMarshaller(){

	}

	public Class getSupportedClass() {
		// The name uses the JVM array-class form, so it resolves to ServiceRecord[] rather than to
		// the element class.
		return J2MEUtil.classForName("[Ljavax.bluetooth.ServiceRecord;");
	}
	
	public Object marshall(Object value) throws XmlRpcException {
		ServiceRecord[] records=(ServiceRecord[])value;
		Object[] marshalled=new Object[records.length];
		// The element marshaller is looked up on every call, so it must be registered with XmlRpc
		// before any array passes through here.
		Marshaller m=XmlRpc.findMarshaller(J2MEUtil.classForName("javax.bluetooth.ServiceRecord"));
		for(int i=0;i<records.length;i++){
			marshalled[i]=m.marshall(records[i]);
		}
		return marshalled;
	}
	
	public Object unmarshall(Object value) throws XmlRpcException {
		ServiceRecord[] ret=null;
		Object[] r=(Object[])value;
		ret=new ServiceRecord[r.length];
		Marshaller m=XmlRpc.findMarshaller(J2MEUtil.classForName("javax.bluetooth.ServiceRecord"));
		for(int i=0;i<ret.length;i++){
			ret[i]=(ServiceRecord)m.unmarshall(r[i]);
		}
		return ret;
	}
}
