package com.soltaren.impronto.simulator.ui;

/**
 *  Listens for UI events
 */

public interface SelectionListener {

    /* Where either prev or curr can be null */
    public void onSelectionChange(String prev, String curr);
}
