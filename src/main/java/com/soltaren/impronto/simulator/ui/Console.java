package com.soltaren.impronto.simulator.ui;

import com.soltaren.impronto.configuration.Configuration;
import com.soltaren.impronto.simulator.daemon.DiscoveryServiceFactory;
import com.soltaren.impronto.simulator.daemon.DiscoveryServiceImpl;
import com.soltaren.impronto.simulator.daemon.DiscoveryServiceProxy;
import com.soltaren.impronto.simulator.event.AbstractEvent;
import com.soltaren.impronto.simulator.event.EventListener;
import com.soltaren.util.LVerifier;
import com.soltaren.util.rmi.RuntimeRemoteException;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import org.apache.log4j.Logger;

/**
 * The Console class is a primary application class. It starts the
 * discovery service and logs the events it reports.
 */
public class Console {

    private static Logger log = Logger.getLogger(Console.class.getName());
    
    /**
     * Initialise the application.
     * <ul>
     * <li>Verify the license. See {@link com.soltaren.util.LVerifier}
     * for further details.</li>
     * <li>Check the VM version.</li>
     * <li>Start the RMI registry.</li>
     * <li>Start the discovery service.</li>
     * <li>Connect to the discovery service and log its events.</li>
     * </ul>
     */
    public static void main(String[] args) {
    	
        log.debug( "Verifying license" );               
        if (! LVerifier.verifyLicense()) {
            log.error("License verification failed!");
            System.exit(-1);            
        }

        log.debug("Checking VM version");
        // Takes the first three characters of the version string, up to the first character that is
        // not a digit or dot, and parses them as a float. For example, "1.4.2_05" gives "1.4", which
        // parses to 1.4. A version string shorter than three characters makes substring throw.
        String vmVersion = System.getProperty("java.vm.version").substring(0, 3).replaceFirst("[^0-9.].*", "");
        float version = Float.parseFloat(vmVersion);
        // 1.299 is used rather than 1.3 because "1.3" parses to a float just below the double 1.3,
        // and would fail a check against 1.3.
        if (version < 1.299) {
            log.error("VM is too old!");
            System.exit(-1);                        
        }
        
        log.debug("Starting RMI Registry");
        Configuration c = Configuration.getConfiguration();
        // parseInt throws NumberFormatException when the property value is not an integer, and
        // nothing here catches it.
        int rmiPort = Integer.parseInt(c.getProperty("impronto.discovery.rmi.registry.port") );        
        try {
            // A registry failure is only logged, so startup goes on and can use a registry already
            // running on that port.
            createRegistry(rmiPort);
        }
        catch (RuntimeRemoteException e) {
            log.warn("Error starting RMI registry. Is it already running?", e);
        }
                
        log.debug("Starting Discovery Service");
        try {
            // The service is started before the connect step below, because that step looks the
            // service up.
            newDiscoveryService().start();
        }
        catch (IOException e) {
            log.error("Starting discovery service", e);
            System.exit(-1);
        }
                        
        log.debug("Connecting to discovery service");
        try {
            // Once this succeeds, every event the service reports is logged at debug level.
            setDiscoveryService(DiscoveryServiceProxy.getProxyForService(DiscoveryServiceFactory.connect() ) );
        }
        catch (RuntimeRemoteException e) {
            log.error("Connecting to discovery service", e);
            System.exit(-1);                        
        }
        
        log.debug("Initialisation complete");
    }
    
    /**
     * The anonymous listener only logs the event's toString.
     */
    private static void setDiscoveryService(DiscoveryServiceProxy ds) {
        ds.registerEventListener(new EventListener() {
            public void onEvent(AbstractEvent event) {
                log.debug( event.toString() ); 
            }
        });
    }

    // Remote failures are rethrown unchecked as RuntimeRemoteException.
    private static Registry createRegistry(int port) throws RuntimeRemoteException {
        try {
            return LocateRegistry.createRegistry(port);
        }
        catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
    }

    // Remote failures are rethrown unchecked, so they bypass the IOException handler.
    private static DiscoveryServiceImpl newDiscoveryService() throws IOException, RuntimeRemoteException {
        try {
            return new DiscoveryServiceImpl();
        }
        catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
    }
}
