/*
 * Creates the SDP event named sdp-offer, handing its parameters straight to SDPEvent.
 */
package com.soltaren.impronto.simulator.event.sdp;

public class ServiceOfferedEvent extends SDPEvent {
  public ServiceOfferedEvent(Object[] params) {
    // Checkstyle: stop
    super("sdp-offer", params);
    // Checkstyle: resume
  }
}
