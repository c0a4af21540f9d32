/*
 * OrPanel for a service class that hands callers a new ServiceClassBean rebuilt from the selected
 * bean's integer value, not the bean the panel returns.
 */
package com.soltaren.impronto.simulator.ui;

import com.soltaren.impronto.simulator.ServiceClassBean;
import com.soltaren.util.ui.Editable;
import com.soltaren.util.ui.OrPanel;

/**
 *  ImprontoSim UI panel for controlling the service class
 */

public class ServiceClassPanel extends OrPanel {

    public ServiceClassPanel() {
        super(new ServiceClassBean());
    }

    public Editable getSelected() {
        ServiceClassBean bean = (ServiceClassBean)  super.getSelected();
        return new ServiceClassBean(bean.toInt());
    }           
}
