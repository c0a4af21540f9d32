/*
 * Names the SDP event sdp-service-class-change and passes the given parameters unchanged to
 * SDPEvent.
 */
package com.soltaren.impronto.simulator.event.sdp;

public class DeviceServiceClassChangeEvent extends SDPEvent {

  public DeviceServiceClassChangeEvent(Object[] params) {
    // Checkstyle: stop
    super("sdp-service-class-change", params);
    // Checkstyle: resume
  }
}
