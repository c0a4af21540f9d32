/*
 * Creates the SDP event named sdp-withdraw, handing its parameters straight to SDPEvent.
 */
package com.soltaren.impronto.simulator.event.sdp;

public class ServiceWithdrawnEvent extends SDPEvent  {

  public ServiceWithdrawnEvent(Object[] params) {
    // Checkstyle: stop
    super("sdp-withdraw", params);
    // Checkstyle: resume
  }
}
