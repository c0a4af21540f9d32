package com.soltaren.impronto.discovery;

/**
 * The <code>ServiceSearchTransaction</code> interface represents a deferred
 * service search.
 */
public interface ServiceSearchTransaction {

    /**
     * Starts the search. Searching does not begin before start() is called,
     * so the calling thread can first obtain the transaction ID.
     */
    public void start();

    /**
     * Attempts to cancel the search transaction.
     *
     * @return <code>true</code> if the search transaction has been
     * successfully canceled, otherwise <code>false</code>.
     */
    public boolean cancel();

    /**
     * Returns the ID of this search transaction.
     *
     * @return the transaction ID representing this search.
     */
    public int getTransactionID();

    /**
     * Boolean method that allows to check if a transaction was previously 
     * cancelled.
     *
     * @return <code>true</code> if the service transaction has been cancelled 
     * otherwise <code>false</code>.
     */
    public boolean isCancelled();
}
