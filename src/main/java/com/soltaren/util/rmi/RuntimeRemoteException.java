/*
 * Rethrows a RemoteException unchecked, keeping its message and copying its detail cause into a
 * public field.
 */
package com.soltaren.util.rmi;

import java.rmi.RemoteException;

public class RuntimeRemoteException extends RuntimeException {
    public Throwable detail;

    public RuntimeRemoteException(RemoteException re) {
      super(re.getMessage());
      detail=re.detail;
    }
}
