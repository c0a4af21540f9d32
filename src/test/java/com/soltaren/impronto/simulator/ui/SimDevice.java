package com.soltaren.impronto.simulator.ui;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.bluetooth.LocalDevice;

/**
 * A simulated device for the tests: boots its local device (which registers with the discovery
 * service), says "ready ADDRESS NAME" and waits until "quit" or the end of its standard input.
 * System properties found in a class-path resource simdevice.properties (put there by a test that
 * starts it from a jar) are set first.
 */
public class SimDevice {
    public static void main(String[] args) throws Exception {
        InputStream props = SimDevice.class.getResourceAsStream("/simdevice.properties");
        if (props != null) {
            Properties p = new Properties();
            p.load(props);
            System.getProperties().putAll(p);
        }
        LocalDevice local = LocalDevice.getLocalDevice();
        System.out.println("ready " + local.getBluetoothAddress() + " " + local.getFriendlyName());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.equals("quit"); )
            ;
        System.exit(0);
    }
}
