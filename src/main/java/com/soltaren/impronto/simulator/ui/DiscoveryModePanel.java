/*
 * Discovery-mode selector that shows a DiscoveryModeBean as label text and builds a new bean from
 * whatever the label shows.
 */
package com.soltaren.impronto.simulator.ui;

import com.soltaren.impronto.simulator.DiscoveryModeBean;
import com.soltaren.util.ui.Editable;

public class DiscoveryModePanel extends ModePanel {
    public DiscoveryModePanel() {
        super(DiscoveryModeBean.getModeNames(), "Discovery Mode");
    }

    public void setSelected(Editable editable) {
        DiscoveryModeBean discoveryMode = (DiscoveryModeBean) editable;
        getLabel().setText(discoveryMode.toString());
    }

    /**
     * The label holds the last menu choice or the text last set.
     */
    public Editable getSelected() {
        return new DiscoveryModeBean(getLabel().getText());
    }
}
