package com.soltaren.impronto.simulator.vstack;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/** A SecurityInput, exported over RMI, that answers every prompt with one PIN and authorises all. */
public class Pin extends UnicastRemoteObject implements SecurityInput {

    private final String pin;

    public Pin(String pin) throws RemoteException {
        this.pin = pin;
    }

    public String getUserSecret(String prompt) {
        return pin;
    }

    public boolean isAuthorised(String prompt) {
        return true;
    }
}
