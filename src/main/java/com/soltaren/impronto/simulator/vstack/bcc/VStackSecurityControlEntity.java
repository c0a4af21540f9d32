/*
 * Answers pairing-PIN and service-authorisation questions by building a prompt and passing it to
 * an attached SecurityInput. When no input is attached, fixed answers are used instead: the string
 * "No PIN Code" for a PIN, and false, a denial, for authorisation. RemoteException from the input
 * is rethrown unchecked as RuntimeRemoteException, so callers see no checked exception.
 */
package com.soltaren.impronto.simulator.vstack.bcc;

import com.soltaren.impronto.simulator.vstack.LocalVStack;
import com.soltaren.impronto.simulator.vstack.SecurityInput;
import com.soltaren.util.rmi.RuntimeRemoteException;

import java.rmi.RemoteException;

public class VStackSecurityControlEntity {

        SecurityInput securityInput;

        /**
         * Package-private, so instances are created within this package, as VStackSecurityManager
         * does.
         */
        VStackSecurityControlEntity() {
        }

        public void setSecurityInput(SecurityInput securityInput) {
                this.securityInput = securityInput;
        }

        public SecurityInput getSecurityInput() {
                return securityInput;
        }

        /**
         *
         * @param BD_ADDR the address of the remote device
         * @return the PIN code
         */
        public String getPINCode(String BD_ADDR) {
                // The prompt names both sides; for local address A and peer B it reads "A Pairing
                // with B. Please enter the PIN:".
                String localAddress = LocalVStack.getLocalVStack().getBluetoothAddress().toString();
                if (securityInput != null) {
                        return getUserSecretOrThrow(securityInput, localAddress + " Pairing with " + BD_ADDR + ". Please enter the PIN:");
                }
                return "No PIN Code";
        }

        public boolean isAuthorised(String BD_ADDR, String serviceName) {
                if (securityInput != null) {
                        // For peer B and service S the prompt reads "Device: B is trying to access
                        // Service: S. Is this authorised?"
                        return isAuthorisedOrThrow(securityInput, "Device: " + BD_ADDR + " is trying to access Service: " + serviceName + ". Is this authorised?");
                } else {
                        // With no input attached, every access request is denied.
                        return false;
                }
        }

    private String getUserSecretRemote(SecurityInput target, String prompt) throws RemoteException {
        return target.getUserSecret(prompt);
    }
    private boolean isAuthorisedRemote(String prompt, SecurityInput target) throws RemoteException {
        return target.isAuthorised(prompt);
    }


    private String getUserSecretOrThrow(SecurityInput target, String prompt) throws RuntimeRemoteException {
        try {
            return getUserSecretRemote(target, prompt);
        } catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
    }
    /**
     * Note that isAuthorisedRemote takes its arguments as (prompt, target), the reverse of this
     * method.
     */
    private boolean isAuthorisedOrThrow(SecurityInput target, String prompt) throws RuntimeRemoteException {
        try {
            return isAuthorisedRemote(prompt, target);
        } catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
    }
}
