/*
 * Builds two BeanEditor instances over the VStackBean class, which differ only in which components
 * render particular properties. Each call creates a fresh override map, keyed by either a property
 * name or a fully qualified bean class name, that points to the component class used for it. The
 * map is passed along with the shared propertyNames label map. The static editor lets the
 * Bluetooth address be edited, while the dynamic one shows the address and friendly name as
 * read-only labels.
 */
package com.soltaren.impronto.simulator.ui;

import com.soltaren.util.ui.BeanEditor;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;

/**
 * The device bean editor factory provides static and dynamic
 * editors for device beans.
 */
public class DeviceBeanEditorFactory {

    public static BeanEditor getStaticEditor() {

        // A new map per call, so the two editors never share override entries; the bean-type keys
        // route nested bean properties to their dedicated panels.
        Map userDefs = new HashMap();
        userDefs.put("bluetoothAddress", com.soltaren.impronto.simulator.ui.BluetoothAddressField.class);
        userDefs.put("com.soltaren.impronto.simulator.DeviceClassBean", com.soltaren.impronto.simulator.ui.DeviceClassPanel.class);
        userDefs.put("com.soltaren.impronto.simulator.DiscoveryModeBean", com.soltaren.impronto.simulator.ui.DiscoveryModePanel.class);
        userDefs.put("com.soltaren.impronto.simulator.ServiceClassBean", com.soltaren.impronto.simulator.ui.ServiceClassPanel.class);
        userDefs.put("com.soltaren.impronto.simulator.SecurityModeBean", com.soltaren.impronto.simulator.ui.SecurityModePanel.class);

        return new BeanEditor(com.soltaren.impronto.simulator.vstack.VStackBean.class, userDefs, propertyNames);
    }

    /**
     * Read-only display component: a plain label in the shared label colour, so the dynamic editor
     * shows the value without letting it change.
     */
    public static class Immutable extends JLabel {
        public Immutable() {
            setForeground(Colours.labelText);
        }
    }

    public static BeanEditor getDynamicEditor() {

        Map userDefs = new HashMap();
        userDefs.put("bluetoothAddress", com.soltaren.impronto.simulator.ui.DeviceBeanEditorFactory.Immutable.class);
        userDefs.put("friendlyName", com.soltaren.impronto.simulator.ui.DeviceBeanEditorFactory.Immutable.class);
        userDefs.put("com.soltaren.impronto.simulator.DeviceClassBean", com.soltaren.impronto.simulator.ui.DeviceClassPanel.class);
        userDefs.put("com.soltaren.impronto.simulator.DiscoveryModeBean", com.soltaren.impronto.simulator.ui.DiscoveryModePanel.class);
        userDefs.put("com.soltaren.impronto.simulator.ServiceClassBean", com.soltaren.impronto.simulator.ui.ServiceClassPanel.class);
        userDefs.put("com.soltaren.impronto.simulator.SecurityModeBean", com.soltaren.impronto.simulator.ui.SecurityModePanel.class);

        return new BeanEditor(com.soltaren.impronto.simulator.vstack.VStackBean.class, userDefs, propertyNames);
    }

    /**
     * No instances are made; only the static methods are used.
     */
    private DeviceBeanEditorFactory() {}

    /**
     * Maps property names to display labels. The static block fills it once at class load, before
     * any factory method can run, and every editor is handed this same instance.
     */
    private static Map propertyNames = new HashMap();
    
    static
    {
        propertyNames.put("bluetoothAddress", "Bluetooth Address");
        propertyNames.put("friendlyName", "Friendly Name");
        propertyNames.put("deviceClass", "Device Class");
        propertyNames.put("serviceClasses", "Service Classes");
        propertyNames.put("discoveryMode", "Discovery Mode");
        propertyNames.put("isConnectable", "Connectable");
        propertyNames.put("securityMode", "Security Mode");
    }    
}
