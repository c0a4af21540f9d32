/*
 * Serializable action that runs against a local stack when execute is called.
 */
package com.soltaren.impronto.simulator.vstack;

import java.io.Serializable;

public interface StackCommand extends Serializable {
  public void execute(LocalVStack vstackProxy) throws Exception;
}
