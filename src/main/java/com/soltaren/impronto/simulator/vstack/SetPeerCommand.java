/*
 * Bonds the stack it runs on with the stored address by passing the address and false to the link
 * manager, which must be a VStackLinkManager or the cast fails with ClassCastException.
 */
package com.soltaren.impronto.simulator.vstack;

import com.soltaren.impronto.simulator.vstack.baseband.VStackLinkManager;

import java.io.IOException;

/**
 * Sets the peer.
 *
 */
public class SetPeerCommand implements StackCommand {

    /**
     * Set only by the constructor and read each time the command runs.
     */
    private String btAddress;

    /**
     * Constructor.
     * 
     * @param btAddress
     *            bt device address
     */
    public SetPeerCommand(String btAddress) {
        super();
        this.btAddress = btAddress;
    }

    /**
     * @see StackCommand#execute(LocalVStack)
     */
    public void execute(LocalVStack stack) throws IOException {
        ((VStackLinkManager) stack.getLinkManager()).bond(btAddress, false);
    }
}
