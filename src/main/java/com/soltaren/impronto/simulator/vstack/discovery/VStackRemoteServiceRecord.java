/*
 * Represents a service record held by a simulated remote stack. The constructor stores the record
 * handle as an attribute, and attribute lookups are forwarded to the remote stack over RMI. A
 * checked RemoteException is rethrown as an unchecked RuntimeRemoteException, and an
 * IllegalArgumentException from the remote call is reported as an IOException.
 */
package com.soltaren.impronto.simulator.vstack.discovery;

import com.soltaren.impronto.discovery.RemoteServiceRecord;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;

import javax.bluetooth.DataElement;

public class VStackRemoteServiceRecord extends RemoteServiceRecord {

    private VStackRemoteDevice remote;

    public VStackRemoteServiceRecord(long handle,
				     VStackRemoteDevice remote) {
        // The superclass is given the device that AclLink maps to the remote stack's Bluetooth
        // address.
        super(com.soltaren.impronto.baseband.AclLink.
	      getRemoteDevice(remote.getBluetoothAddress()));
        this.remote = remote;

        // Records the handle under the service-record-handle attribute as an unsigned 4-byte
        // element.
        attrs.put(new Integer(SERVICE_RECORD_HANDLE),
                  new javax.bluetooth.DataElement(javax.bluetooth.DataElement.U_INT_4,
                              handle));
    }

    /**
     * Implementation of the javax.bluetooth.ServiceRecord method
     * getAttributeValues; fetches the values from the remote stack.
     */
    protected javax.bluetooth.DataElement[] getAttributeValues(int[]
        attrIDs)
        throws java.io.IOException {
        try {
            return requestServiceRecordAttributeValues(remote.getRemoteVStack(),
                this.getServiceRecordHandle(),
                attrIDs);
        }
        catch (IllegalArgumentException e) {
            // A rejected handle is treated as a record deleted since the search.
            throw new java.io.IOException("service record has been deleted");
        }
    }

    private DataElement[] invokeRequestServiceRecordAttributeValues(int[] attrSet,
        RemoteVStack target, long handle)
        throws java.rmi.RemoteException {
        return target.requestServiceRecordAttributeValues(handle,
            attrSet);
    }

    private DataElement[] requestServiceRecordAttributeValues(
        RemoteVStack target, long handle, int[] attrSet)
        throws com.soltaren.util.rmi.RuntimeRemoteException {
        try {
            return invokeRequestServiceRecordAttributeValues(attrSet,
                target, handle);
        }
        catch (java.rmi.RemoteException e) {
            // Wrapping lets callers avoid declaring RemoteException.
            throw new com.soltaren.util.rmi.RuntimeRemoteException(e);
        }
    }
}
