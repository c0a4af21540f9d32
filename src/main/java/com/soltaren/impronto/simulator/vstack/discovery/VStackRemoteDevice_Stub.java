/*
 * Client-side RMI proxy for RemoteRemoteDevice: each call is forwarded through the RemoteRef given
 * at construction to the exported remote object, and the reply is cast back to the declared return
 * type. Exporting a VStackRemoteDevice with UnicastRemoteObject.exportObject(Remote) yields an
 * instance of this class, and that instance is what other processes hold. The static Method
 * fields, looked up once at class initialization, and the long hash passed with each call together
 * name the operation for the remote side. Besides the inherited ref, instances keep no state of
 * their own.
 */
package com.soltaren.impronto.simulator.vstack.discovery;

import com.soltaren.impronto.baseband.LinkKey;

import java.io.IOException;
import java.lang.reflect.Method;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class VStackRemoteDevice_Stub extends RemoteStub implements RemoteRemoteDevice {
    /**
     * The stub is itself serialized when passed over RMI, so both sides must load a class with
     * this same value.
     */
    private static final long serialVersionUID = 2L;
    /**
     * Shared by all instances and only read after the static block has filled them; each is passed
     * to ref.invoke together with its matching hash.
     */
    private static Method $method_bond_0;
    private static Method $method_getLinkKey_1;
    private static Method $method_isBonded_2;
    private static Method $method_isTrustedDevice_3;
    private static Method $method_removeLinkKey_4;
    private static Method $method_setTrusted_5;

    static {
        // The methods are looked up once per class. A renamed or re-typed interface method makes
        // class initialization fail with NoSuchMethodError.
        try {
            $method_bond_0 = RemoteRemoteDevice.class.getMethod("bond");
            $method_getLinkKey_1 = RemoteRemoteDevice.class.getMethod("getLinkKey");
            $method_isBonded_2 = RemoteRemoteDevice.class.getMethod("isBonded");
            $method_isTrustedDevice_3 = RemoteRemoteDevice.class.getMethod("isTrustedDevice");
            $method_removeLinkKey_4 = RemoteRemoteDevice.class.getMethod("removeLinkKey");
            $method_setTrusted_5 = RemoteRemoteDevice.class.getMethod("setTrusted", boolean.class);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }

    /**
     * RMI supplies the reference when it builds the stub, and every method below calls through it.
     */
    public VStackRemoteDevice_Stub(RemoteRef ref) {
        super(ref);
    }

    public void bond() throws IOException {
        try {
            // The long identifies the operation to the remote side and must stay matched to the
            // method's signature there.
            ref.invoke(this, $method_bond_0, null, 6582974920842690591L);
        } catch (RuntimeException e) {
            // RuntimeExceptions and IOExceptions, RemoteException included, pass through
            // unchanged. Any other checked exception is wrapped in UnexpectedException, itself a
            // RemoteException. Every method here follows this pattern.
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public LinkKey getLinkKey() throws IOException {
        try {
            // The method takes no arguments, so null is passed; a null key sent back by the remote
            // side stays null, since the cast accepts null.
            return (LinkKey) ref.invoke(this, $method_getLinkKey_1, null, -8177184546936783930L);
        } catch (RuntimeException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public boolean isBonded() throws IOException {
        try {
            // The remote result arrives as a Boolean and is unwrapped here.
            return ((Boolean) ref.invoke(this, $method_isBonded_2, null, 6309883924471590056L)).booleanValue();
        } catch (RuntimeException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public boolean isTrustedDevice() throws IOException {
        try {
            return ((Boolean) ref.invoke(this, $method_isTrustedDevice_3, null, -8855151116705091723L)).booleanValue();
        } catch (RuntimeException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public LinkKey removeLinkKey() throws IOException {
        try {
            // The key is cleared on the remote object, and this stub holds no copy of it, so every
            // call reaches the remote side.
            return (LinkKey) ref.invoke(this, $method_removeLinkKey_4, null, -5260020588234394923L);
        } catch (RuntimeException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void setTrusted(boolean trusted) throws IOException {
        try {
            // The boolean travels boxed as the only argument.
            ref.invoke(this, $method_setTrusted_5, new Object[]{Boolean.valueOf(trusted)}, -8868314993601154147L);
        } catch (RuntimeException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
}
