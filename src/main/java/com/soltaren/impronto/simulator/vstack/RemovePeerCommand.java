/*
 * Deletes the stored link key and then the peer device entry for one address, both through the
 * device manager of the stack it runs on.
 */
package com.soltaren.impronto.simulator.vstack;

import com.soltaren.impronto.simulator.vstack.bcc.VStackDeviceManager;

import java.io.IOException;

/**
 * Removes the peer.
 *
 */
public class RemovePeerCommand implements StackCommand {
    private String btAddress;

    /**
     * Constructor.
     * 
     * @param btAddress
     *            bt address
     */
    public RemovePeerCommand(String btAddress) {
        super();
        this.btAddress = btAddress;
    }

    /**
     * @see StackCommand#execute(LocalVStack)
     */
    public void execute(LocalVStack stack) throws IOException {
        VStackDeviceManager dm = stack.getVStackDeviceManager();
        // If removing the key throws IOException, the peer entry is left in place, because the
        // second call never runs.
        dm.removeLinkKey(btAddress);
        dm.removePeerDevice(btAddress);
    }

}
