package com.soltaren.impronto.discovery;

import javax.bluetooth.DiscoveryListener;

/**
 * Defines the operations to be supported by the protocol
 * layer device inquiry transaction.
 */
public interface DeviceInquiryTransaction {

    /**
     * Used to find out whether the transaction was canceled before
     * or not.
     *
     * @return true if the transaction was canceled.
     */
    boolean isCancelled();

    /**
     * Cancel the inquiry.
     *
     * @return true if the transaction was successfull.
     *         false if it was already cancelled.
     */
    boolean cancel();

    /**
     * Retrieve the listener associated with this transaction.
     */
    DiscoveryListener getDiscoveryListener();

    /**
     * Start the transaction.
     */
    void start();

    /**
     * Return the access code of the transaction.
     *
     * @return the access code that this query is run on.
     */
    int getAccessCode();
}
