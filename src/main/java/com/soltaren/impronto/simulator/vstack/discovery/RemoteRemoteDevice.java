package com.soltaren.impronto.simulator.vstack.discovery;

import com.soltaren.impronto.baseband.LinkKey;

import java.io.IOException;
import java.rmi.Remote;

/** 
 *  Helper interface that makes the vstack's remote device available remotely, exposing
 *  the same API as the local object.
 *  @see VStackDiscoveryAgent
 */
public interface RemoteRemoteDevice extends Remote {

    /**
     *  {@link com.soltaren.impronto.simulator.vstack.discovery.VStackRemoteDevice#setTrusted(boolean)}
     */
    public void setTrusted(boolean trusted) throws IOException;

    /**
     *  {@link com.soltaren.impronto.simulator.vstack.discovery.VStackRemoteDevice#isTrusted()}
     */
    public boolean isTrustedDevice() throws IOException;

    /**
     *  {@link com.soltaren.impronto.simulator.vstack.discovery.VStackRemoteDevice#bond()}
     */
    public void bond() throws IOException;

    /**
     *  {@link com.soltaren.impronto.simulator.vstack.discovery.VStackRemoteDevice#isBonded()}
     */
    public boolean isBonded() throws IOException;

    /**
     *  {@link com.soltaren.impronto.simulator.vstack.discovery.VStackRemoteDevice#getLinkKey()}
     */
    public LinkKey getLinkKey() throws IOException;

    /**
     *  {@link com.soltaren.impronto.simulator.vstack.discovery.VStackRemoteDevice#removeLinkKey()}
     */
    public LinkKey removeLinkKey() throws IOException;

}
