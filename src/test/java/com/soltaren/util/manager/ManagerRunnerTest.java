/*
 * Runs ManagerRunner with a temporary configuration directory, a temporary licence file, an empty
 * third argument and "3", capturing standard output while startUp runs. A daemon watcher polls
 * until managerProcess is set, waits 1.5 s and records whether the process is alive. The test
 * checks the printed command line for both -D options, the kill message, that the Manager was
 * running and that it ends within 10 s.
 */
package com.soltaren.util.manager;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * ManagerRunner starts the Manager in a VM of its own with the configuration directory and licence
 * path given, and ends it after the seconds given.
 */
public class ManagerRunnerTest {

    @Test(timeout = 60000)
    public void startsTheManagerAndEndsItAfterTheTimeGiven() throws Exception {
        File dir = Files.createTempDirectory("devices").toFile();
        File licence = File.createTempFile("licence", ".txt");
        final ManagerRunner runner = new ManagerRunner(new String[] {dir.getPath(), licence.getPath(), "", "3"});
        // A one-element array lets the anonymous thread hand its result back to the test.
        final boolean[] alive = new boolean[1];
        Thread watcher = new Thread() {
            public void run() {
                try {
                    while (runner.managerProcess == null)
                        Thread.sleep(50);
                    Thread.sleep(1500);
                    alive[0] = runner.managerProcess.isAlive();
                } catch (InterruptedException e) {
                }
            }
        };
        // As a daemon, the watcher cannot keep the VM alive if managerProcess is never set.
        watcher.setDaemon(true);
        watcher.start();
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            runner.startUp();
        } finally {
            System.setOut(stdout);
        }
        String said = out.toString();
        // The spaces on both sides make the match cover the whole path as one argument.
        assertTrue(said, said.indexOf(" -Dimpronto.discovery.configdir=" + dir.getPath() + " ") != -1);
        assertTrue(said, said.indexOf(" -DLICENSE_PATH=" + licence.getPath() + " ") != -1);
        assertTrue(said, said.indexOf("Killed the run-manager child process") != -1);
        assertTrue("the Manager was running", alive[0]);
        assertTrue(runner.managerProcess.waitFor(10, TimeUnit.SECONDS));
    }
}
