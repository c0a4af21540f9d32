package com.soltaren.impronto.discovery;

import javax.bluetooth.ServiceRegistrationException;

/**
 * Service record database interface. This interface defines the methods to
 * implement in order to create, update and remove local service records in
 * the SDDB.
 */
public interface ServiceDatabase {

    /**
     * Creates a LocalServiceRecord instance. The service record returned can be
     * configured to the new service specific needs and can be used to register
     * a service in the service database.
     * 
     * @param protocol
     *            Protocol value
     * @return The new local service record object
     * @exception javax.bluetooth.ServiceRegistrationException
     *                if unable to create the service record
     */
    public LocalServiceRecord createRecord(int protocol)
            throws ServiceRegistrationException;

    /**
     * Modifies the entries in the SDDB database to match the values set in the
     * specified ServiceRecord.
     * 
     * @param rec
     *            the modified <code>ServiceRecord</code>
     * @exception javax.bluetooth.ServiceRegistrationException
     *                if the <code>ServiceRecord</code> can not be updated in the
     *                SDDB
     */
    public void updateRecord(LocalServiceRecord rec)
            throws ServiceRegistrationException;

    /**
     * Removes the service record from the SDDB.
     * 
     * @param rec
     *            the <code>ServiceRecord</code> that no longer needs to be
     *            advertised in the SDDB
     * @exception javax.bluetooth.ServiceRegistrationException
     *                if the <code>ServiceRecord</code> can not be removed from
     *                the SDDB
     */
    public void removeRecord(LocalServiceRecord rec)
            throws ServiceRegistrationException;

}
