package com.soltaren.impronto.simulator.vstack;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Callback through which the stack obtains user secrets and authorisation. Because it is Remote,
 * each call may cross RMI and fail with RemoteException.
 */
public interface SecurityInput extends Remote {

    /**
     * Returns the user secret for this user.
     * 
     * @param user
     *            user
     * @return user secret
     * @rmi.exception java.rmi.RemoteException
     */
    String getUserSecret(String user) throws RemoteException;

    /**
     * Checks if user is authorised.
     * 
     * @param user
     *            user
     * @return true if the user is authorised
     * @rmi.exception java.rmi.RemoteException
     */
    boolean isAuthorised(String user) throws RemoteException;

}
