package com.soltaren.impronto.simulator.event;

/**
 * Interface for local event listeners. Any class wishing to receive event
 * notifications must implement this interface and be registered with an
 * {@link EventManagerProxy EventManagerProxy}.
 */
public interface EventListener {
	/**
	 * Same as method signature for remote event listener. Types are
	 * promoted to remove concerns of remoting.
	 */
	public void onEvent(AbstractEvent event);
}
