package com.soltaren.impronto.simulator.vstack.aplix;

import com.soltaren.impronto.baseband.AclLink;
import com.soltaren.impronto.discovery.DataElementHelper;
import com.soltaren.impronto.impl.DeviceFactory;
import com.soltaren.impronto.simulator.vstack.LocalVStack;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.impronto.simulator.vstack.discovery.VStackRemoteDevice;
import com.soltaren.util.rmi.RuntimeRemoteException;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;

/**
 * Contains utility methods dealing with ServiceDiscovery on Aplix.
 */

public class ServiceDiscovery {

    /**
     * Plain remote call with the arguments reordered for the target; a RemoteException reaches the
     * caller unchanged, and requestAttributeValues is its only caller.
     */
    private static DataElement[] requestAttributeValuesRaw(int[] attrSet, long handle, RemoteVStack target) throws RemoteException {
        return target.requestServiceRecordAttributeValues(handle, attrSet);
    }

    /**
     * Rewraps RemoteException as RuntimeRemoteException, which the catch of Exception in
     * retrieveAttributes turns into status -2.
     */
    private static DataElement[] requestAttributeValues(RemoteVStack target, long handle, int[] attrSet) throws RuntimeRemoteException {
        try {
            return requestAttributeValuesRaw(attrSet, handle, target);
        } catch (java.rmi.RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
    }

    /**
     * Retrieves attributes of a given service record on a remote device
     * @param bdaddr The BT address of the remote device.
     * @param handle The handle of the service record
     * @param attrids An array containing the attribute IDs to retrieve
     * @return The attributes of the given service record, stored in a Hashtable.
     * This Hashtable contains 3 keys:
     * "status": A java.lang.Integer status. The following values can be returned:
     * - 0 : no error,
     * - -1 : an IOException occured in gettting a remote VStack.
     * - -2: an Exception occured while grabbing the attributes.
     * "length": A java.lang.Integer containing the length of the marshalled bytes
     * "bytes":  A byte array containing the bytes of the attributes.
     */
    public static Hashtable retrieveAttributes (String bdaddr, int handle, int[] attrids) {

        Hashtable ret = new Hashtable();
        int status = 0;

        VStackRemoteDevice device = (VStackRemoteDevice) DeviceFactory.getRemoteDevice(bdaddr);
        RemoteVStack stack = null;
        try {
            stack = device.getRemoteVStack();
        } catch (IOException ex) {
            status = -1;
        }

        if (stack != null) {
            try {
                // The DataElements that are holding the values will be bundled into
                // a Sequence. Therefore add them to the sequence.
                DataElement[] attributes = requestAttributeValues(stack, handle, attrids);
                DataElement seq = new DataElement(DataElement.DATSEQ);
                // Assumes the returned array lines up index for index with attrids. Null entries
                // are dropped, so the sequence holds ID and value pairs only for attributes that
                // exist. For example, IDs {0, 1, 4} with a null at index 1 give [0, v0, 4, v4].
                for (int i = 0; i < attributes.length; i++) {
                    if (attributes[i] != null) {
                        seq.addElement(new DataElement(DataElement.U_INT_2, attrids[i]));
                        seq.addElement(attributes[i]);
                    }
                }
                // Marshall the DataElement sequence.
                byte[] marshalled = DataElementHelper.marshall(seq);
                // length and bytes are set only on success; with status -1 or -2 the table holds
                // status alone.
                ret.put("length", new java.lang.Integer(marshalled.length));
                ret.put("bytes", marshalled);
            } catch (Exception e) {
                status = -2;
            }
        }
        // status is always present, and stays 0 only when the stack was reached and marshalling
        // finished.
        ret.put("status", new java.lang.Integer(status));
        return ret;
    }

    /**
     * Method for starting a SDP search
     * @param bdaddr The BT address of the remote device to query
     * @param attrset Array with attributeIDs to retrieve
     * @param uuidset Array with Service UUIDs to search for.
     * @param lsnr A DiscoveryListener that will handle events such as a ServiceRecord
     * has been found.
     * @return A transactionID for the search.
     */
    public static int searchServices(String bdaddr, int[] attrset, UUID[] uuidset, DiscoveryListener lsnr) throws BluetoothStateException {
        // The search runs on the local stack's discovery agent, and the returned ID comes straight
        // from that agent.
        RemoteDevice dev = AclLink.getRemoteDevice(bdaddr);
        return LocalVStack.getLocalVStack().getDiscoveryAgent().searchServices(attrset, uuidset, dev, lsnr);
    }
}
