package com.soltaren.impronto.simulator.ui;

import java.awt.Window;

/**
 * Runs the Manager as a user would, reporting on standard output what it shows: its main window,
 * then the licence refusal, whose OK it presses. Started in a VM of its own by LicenceCheckTest.
 */
public class ManagerLicenceRun {
    public static void main(String[] args) throws Exception {
        Thread watcher = new Thread() {
            public void run() {
                try {
                    Window frame = Gui.window("Bluetooth Simulation Console -- localhost", 30000);
                    System.out.println("window: " + Gui.title(frame));
                    Window refusal = Gui.window("License Verification failure", 30000);
                    System.out.println("message: " + Gui.message(refusal));
                    Gui.click(refusal, "OK");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
        Manager.main(args);
    }
}
