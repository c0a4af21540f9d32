/*
 * Label that swaps a numeric index for its name from a fixed list and shows any other text
 * unchanged.
 */
package com.soltaren.impronto.simulator.ui;

import javax.swing.JLabel;

class ModeLabel extends JLabel {
    ModeLabel(String[] strings) {
        this.strings = strings;
    }

    public void setText(String text) {
        try {
            int value = Integer.parseInt(text);
            // With LinkStateLabel, "1" shows "Authenticated", while "3" or "secure" shows as
            // given.
            if (value < strings.length) {
                text = strings[value];
            }
        } catch (NumberFormatException nfe) {
        }
        super.setText(text);
    }

    private String[] strings;
}
