/*
 * HCI event for a device registration, named "device registered" and carrying the given params.
 */
package com.soltaren.impronto.simulator.event.hci;

public class DeviceRegisteredEvent extends HCIEvent {

    public DeviceRegisteredEvent(Object[] params) {
         super("device registered", params);
    }



}
