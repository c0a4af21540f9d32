/*
 * Mode label naming link states 0 to 2, from "Insecure" to "Authenticated, Encrypted".
 */
package com.soltaren.impronto.simulator.ui;

public class LinkStateLabel extends ModeLabel {
    public LinkStateLabel() {
        super(strings);
    }
    private static String[] strings = { "Insecure", "Authenticated", "Authenticated, Encrypted" } ;
}
