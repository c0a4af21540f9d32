package com.soltaren.impronto.simulator.vstack;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Callback through which the stack obtains user secrets and authorisation. Because it is Remote,
 * each call may cross RMI and fail with RemoteException.
 */
public interface SecurityInput extends Remote {

    /**
     * Asks the user for a secret, such as a PIN.
     * 
     * @param prompt
     *            the question shown to the user
     * @return user secret
     * @rmi.exception java.rmi.RemoteException
     */
    String getUserSecret(String prompt) throws RemoteException;

    /**
     * Asks the user whether an access is authorised.
     * 
     * @param prompt
     *            the question shown to the user
     * @return true if the user authorises it
     * @rmi.exception java.rmi.RemoteException
     */
    boolean isAuthorised(String prompt) throws RemoteException;

}
