/*
 * Device panel that edits a VStackBean through the shared static bean editor and keeps a tab title
 * in step with the bean's friendly name.
 */
package com.soltaren.impronto.simulator.ui;

import com.soltaren.impronto.simulator.vstack.VStackBean;
import com.soltaren.util.ui.BeanEditor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;

class PassiveDevice extends Device {
    PassiveDevice(ChangeListener listener,VStackBean bean,final JTabbedPane tabs) {
        super(listener);

        bean.addPropertyChangeListener(new TabTitleListener(tabs));

        BeanEditor e = DeviceBeanEditorFactory.getStaticEditor();
        e.setBean(bean);
        setEditor(e);
    }

    class TabTitleListener implements PropertyChangeListener {
        final JTabbedPane tabs;

        public void propertyChange(PropertyChangeEvent e) {
            if (e.getPropertyName().equals("friendlyName")) {
                // The title set is that of whichever tab is selected when the change arrives.
                tabs.setTitleAt(tabs.getSelectedIndex(),(String)e.getNewValue());
            }
            // Listeners are notified on every property change, not only on a rename.
            fireChange();
        }

        TabTitleListener(JTabbedPane tabs) {
            this.tabs = tabs;
        }
    }
}
