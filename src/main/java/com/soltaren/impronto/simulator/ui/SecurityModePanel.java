/*
 * Panel for picking a security mode from the names SecurityModeBean lists, keeping the current
 * choice as the label's text.
 */
package com.soltaren.impronto.simulator.ui;

import com.soltaren.impronto.simulator.SecurityModeBean;
import com.soltaren.util.ui.Editable;

/**
 *  ImprontoSim UI panel for controlling the security mode
 */

public class SecurityModePanel extends ModePanel {

    public SecurityModePanel() {
        super(SecurityModeBean.getModeNames(), "Security Mode");
    }

   public void setSelected(Editable editable) {
        SecurityModeBean securityMode = (SecurityModeBean) editable;
        getLabel().setText(securityMode.toString());
    }

    public Editable getSelected() {
        // Rebuilds a bean from whatever text the label shows.
        return new SecurityModeBean(getLabel().getText());
    }
}
