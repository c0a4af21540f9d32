/*
 * Creates the SDP event named sdp-change, handing its parameters straight to SDPEvent.
 */
package com.soltaren.impronto.simulator.event.sdp;

public class ServiceModifiedEvent extends SDPEvent {

  public ServiceModifiedEvent(Object[] params) {
    // Checkstyle: stop
    super("sdp-change", params);
    // Checkstyle: resume
  }

}
