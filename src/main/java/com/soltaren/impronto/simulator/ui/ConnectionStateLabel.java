/*
 * A ModeLabel that passes three fixed connection-state names, Listening, Connected and Closed, in
 * that order, to its superclass.
 */
package com.soltaren.impronto.simulator.ui;

public class ConnectionStateLabel
    extends ModeLabel
{
    public ConnectionStateLabel()
    {
        super(states);
    }



    private static String[] states = new String[] { "Listening",
                                                    "Connected",
                                                    "Closed"
                                                  };
}
