/*
 * Rethrows a NotBoundException unchecked, keeping only its message.
 */
package com.soltaren.util.rmi;

import java.rmi.NotBoundException;

public class RuntimeNotBoundException extends RuntimeException {
	public RuntimeNotBoundException(NotBoundException nbe) {
		super(nbe.getMessage());
	}
}
