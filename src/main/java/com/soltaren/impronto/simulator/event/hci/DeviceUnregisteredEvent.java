/*
 * HCI event for a device leaving, named "device unregistered" and carrying the given params.
 */
package com.soltaren.impronto.simulator.event.hci;

public class DeviceUnregisteredEvent extends HCIEvent {

    public DeviceUnregisteredEvent(Object[] params) {
        super("device unregistered", params);
    }

    

}
