package com.soltaren.impronto.simulator.vstack;

import com.soltaren.impronto.simulator.event.RemoteEventListener;
import com.soltaren.impronto.simulator.vstack.baseband.RemoteLinkManager;
import com.soltaren.impronto.simulator.vstack.discovery.VStackLocalServiceRecord;
import com.soltaren.impronto.simulator.vstack.l2cap.RemoteL2CAPConnectionManager;
import com.soltaren.impronto.simulator.vstack.rfcomm.RemoteRFCommConnectionManager;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

import javax.bluetooth.DataElement;
import javax.bluetooth.UUID;

/**
 * Remote interface of a virtual stack. RMI requires every method here to declare RemoteException
 * or a superclass of it. LocalVStack_Stub mirrors each signature and keys each call by its method
 * hash, so any change here must be carried into the stub as well. Results that are not Remote
 * objects, such as the Lists, arrays and VStackVO, reach the caller as copies, so changing them on
 * the client does not affect the stack. The connection and link managers are returned as Remote
 * types instead. execute declares Exception, so callers must be ready for any checked exception a
 * command throws. setSecurityInput hands the stack a Remote SecurityInput, through which the stack
 * asks the caller for secrets and authorisation.
 */
public interface RemoteVStack extends Remote {

    /**
     * Returns the VStackState.
     * 
     * @return VStackState
     */
    VStackVO getStackState() throws RemoteException;

    /**
     * Returns the list of peer devices.
     * 
     * @return list of peer devices.
     */
    List getPeerDevices() throws RemoteException;

    /**
     * Returns the list of pre-known devices.
     * 
     * @return the pre-known devices.
     */
    List getPreKnownDevices() throws RemoteException;

    /**
     * Sets the security mode of the stack.
     * 
     * @param value
     *            the security mode for the stack.
     * @rmi.exception java.io.IOException
     */
    void setSecurityMode(int value) 
        throws RemoteException, IOException;

    /**
     * Returns the security mode of the stack.
     * 
     * @return The security mode as int.
     */
    int getSecurityMode() throws RemoteException;

    /**
     * Sets the security input.
     * 
     * @param remoteSecurityInput
     *            The security input object used to retrieve user
     *            security data.
     * @rmi.exception java.io.IOException
     */
    public void setSecurityInput(SecurityInput remoteSecurityInput)
            throws IOException, RemoteException;

    /**
     * Returns the security input.
     * 
     * @return security input
     */
    public SecurityInput getSecurityInput()
        throws RemoteException; 

    /**
     * @rmi.alias com.soltaren.impronto.simulator.vstack.l2cap.RemoteL2CAPConnectionManager
     * Returns the connection manager.
     * 
     * @return connection manager.
     */
    RemoteL2CAPConnectionManager getRemoteL2CAPConnectionManager()
        throws RemoteException; 

    /**
     * @rmi.alias com.soltaren.impronto.simulator.vstack.rfcomm.RemoteRFCommConnectionManager
     * Returns the connection manager.
     * 
     * @return connection manager.
     */
    RemoteRFCommConnectionManager getRemoteRFCommConnectionManager()
        throws RemoteException; 

    /**
     * @rmi.alias com.soltaren.impronto.simulator.vstack.baseband.RemoteLinkManager
     * Returns the link manager.
     * 
     * @return link manager.
     */
    RemoteLinkManager getRemoteLinkManager() 
        throws RemoteException;  

    /**
     * Returns the connections.
     * 
     * @param id
     *            Connection id
     *   
     * @return connections.
     */
    List getConnections(String id)
        throws RemoteException; 

    /**
     * Returns the connections.
     * 
     * @return list of connections names.
     */
    List getConnectedDeviceNames()
        throws RemoteException; 

    /**
     * Executes a command.
     * 
     * @param command
     *            command
     * @throws RemoteException
     * @throws Exception 
     */
    void execute(StackCommand command) 
        throws RemoteException, Exception; 

    /**
     * Searches for the service on the remote device with the given uuid.
     * 
     * @param uuidList
     *            List of uuids for which to scan.
     * 
     * @return Handles for the list of services.
     * @rmi.exception java.rmi.RemoteException
     */
    long[] requestServiceSearch(
        UUID[] uuidList) throws RemoteException; 

    /**
     * Returns the service records for service of this stack.
     * 
     * @return Service records.
     * @rmi.exception java.rmi.RemoteException
     */
    VStackLocalServiceRecord[] getServiceRecords() 
        throws RemoteException; 

    /**
     * Get the values for the specified service attributes.
     * 
     * @param svcRecHandle
     *            serviceRecordHandle identifying service record in this device.
     * @param attributeList
     *            Set of attribute attributeIDs to retrieve from service record.
     * @return The attribute values for the specified attributes.
     * @rmi.exception RemoteException
     */
    DataElement[] requestServiceRecordAttributeValues(
        long svcRecHandle,
        int[] attributeList) throws RemoteException; 

    /**
     * Registers the event listener.
     * 
     * @param eventListener
     *            The event listener.
     * @param eventClasses
     *            the event classes to receive, or null for all events.
     * @throws RemoteException
     */
    void registerEventListener(
        RemoteEventListener eventListener,
        List eventClasses) throws RemoteException; 

    /**
     * Unregister the eventlistener.
     * 
     * @param eventListener
     *            The event listener.
     */
    void unregisterEventListener(RemoteEventListener eventListener) 
        throws RemoteException; 

}
