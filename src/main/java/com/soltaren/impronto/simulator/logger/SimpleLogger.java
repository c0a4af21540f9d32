/*
 * Command-line event logger that finds a device by the name given as its first argument and prints
 * every event it receives to standard output. The constructor connects to the discovery service,
 * looks up the device and ends the process with status -1 if none is found. It then subscribes to
 * the event classes of the L2CAP, RFCOMM, HCI, baseband and SDP layers.
 */
package com.soltaren.impronto.simulator.logger;

import com.soltaren.impronto.simulator.daemon.DiscoveryService;
import com.soltaren.impronto.simulator.daemon.DiscoveryServiceFactory;
import com.soltaren.impronto.simulator.event.AbstractEvent;
import com.soltaren.impronto.simulator.event.ActiveEventListener;
import com.soltaren.impronto.simulator.event.baseband.BasebandEvent;
import com.soltaren.impronto.simulator.event.hci.HCIEvent;
import com.soltaren.impronto.simulator.event.l2cap.L2CAPEvent;
import com.soltaren.impronto.simulator.event.rfcomm.RFCommEvent;
import com.soltaren.impronto.simulator.event.sdp.SDPEvent;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.util.rmi.RuntimeRemoteException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SimpleLogger extends ActiveEventListener {

    /**
     * Named after the device, so its messages carry the name that was looked up.
     */
    Logger log;
    public SimpleLogger(String friendlyName) {
        this.log = Logger.getLogger(friendlyName);
        DiscoveryService discovery = DiscoveryServiceFactory.connect();
        RemoteVStack stack = findDeviceByNameOrThrow(discovery, friendlyName);
        // null comes from findDeviceByNameOrThrow when discovery rejects the name with
        // IllegalArgumentException.
        if (stack == null) {
            log.error("SimpleLoggerImpl: could not find device");
            System.exit(-1);
        }

        List events = new ArrayList();
        events.addAll(L2CAPEvent.getClasses());
        events.addAll(RFCommEvent.getClasses());
        events.addAll(HCIEvent.getClasses());
        events.addAll(BasebandEvent.getClasses());
        events.addAll(SDPEvent.getClasses());
        setDeviceEvents(stack, events);
    }
    public void onEvent(AbstractEvent event) {
	System.out.println(event.toString());
    }
    public static void main(String args[]) {
        // With no argument, the empty name is passed to discovery unchanged.
        String friendlyName = (args.length >= 1) ? args[0] : "";
        new SimpleLogger(friendlyName);
    }

    private RemoteVStack findDeviceByNameImpl(String friendlyName, DiscoveryService discovery) throws RemoteException {
        return discovery.findDeviceByName(friendlyName);
    }

    /**
     * A RemoteException is rethrown unchecked, which stops construction, while an unknown name
     * becomes null so the constructor can report it and exit.
     */
    private RemoteVStack findDeviceByNameOrThrow(DiscoveryService discovery, String friendlyName) throws RuntimeRemoteException {
        try {
    	    return findDeviceByNameImpl(friendlyName, discovery);
        } catch(RemoteException ex) {
    	    throw new RuntimeRemoteException(ex);
        } catch(IllegalArgumentException ex) {
            return null;    // the discovery service knows no device of that name
        }

    }
}
