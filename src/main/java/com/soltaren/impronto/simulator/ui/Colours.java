/*
 * Shared colour constants used by the simulator's UI panels, dialogs and status bar; the class
 * cannot be created.
 */
package com.soltaren.impronto.simulator.ui;

import java.awt.Color;

class Colours
{
    static Color labelText = Color.black;
    static Color propertiesBG = new Color(193,193,193);
    static Color splashBG = Color.white;
    static Color logoBG = Color.white;
    static Color networkBG = new Color(136, 162, 204);
    static Color treeBG = new Color(195, 208, 229);
    static Color connection = new Color(48,51,102);
    static Color selected = new Color(142,20,36);
    static Color TreeUnselected = Color.black;
    static Color NetworkUnselected = Color.white;
    /**
     * Both fields point to the same Color object, and reassigning the source field later does not
     * change the copy.
     */
    static Color NetworkCircle = NetworkUnselected;
    static Color statusBG = networkBG;
    static Color statusText = Color.black;

    private Colours()
    {
    }

}
