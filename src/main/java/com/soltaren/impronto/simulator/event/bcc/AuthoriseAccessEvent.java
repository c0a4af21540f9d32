/*
 * BCC event named "authorise-access" with its parameters, registered as "authorise access".
 */
package com.soltaren.impronto.simulator.event.bcc;

public class AuthoriseAccessEvent extends BCCEvent {
	public AuthoriseAccessEvent(Object[] paramVals) {
		super("authorise-access", paramVals);
	}
}
