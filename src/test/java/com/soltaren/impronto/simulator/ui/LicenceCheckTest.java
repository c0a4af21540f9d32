/*
 * Runs the Console and a Manager in separate JVMs and checks from outside that both refuse the
 * licence and exit with status 255. The Manager's output must first report its main window and
 * then the refusal message. The Console is given a licence file through a system property, and its
 * merged output must hold the refusal and not the start of its registry. Each child is ended in a
 * finally block, so a failed assertion still leaves no process behind.
 */
package com.soltaren.impronto.simulator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltaren.impronto.test.Simulation;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The licence check stays in force: no verifier definition is registered, so the Manager and the
 * Console refuse every licence and exit with -1.
 */
public class LicenceCheckTest {

    @Test(timeout = 60000)
    public void managerShowsItsWindowThenRefusesTheLicence() throws Exception {
        File dir = Files.createTempDirectory("manager").toFile();
        // The Manager runs in its own VM through ManagerLicenceRun, given the fresh temporary
        // directory.
        Simulation.Child manager = Simulation.start(null, ManagerLicenceRun.class.getName(), dir.getPath());
        try {
            manager.expect("window: Bluetooth Simulation Console -- localhost", 30000);
            manager.expect("message: License Verification failed!", 30000);
            assertTrue(manager.process.waitFor(20, TimeUnit.SECONDS));
            // The process status keeps only its low eight bits, so an exit code of -1 reads back
            // as 255.
            assertEquals(255, manager.process.exitValue());
        } finally {
            manager.stop();
        }
    }

    @Test(timeout = 60000)
    public void consoleLogsTheRefusalAndExits() throws Exception {
        // a licence file in the format LVerifier reads; no verifier knows its type
        File licence = File.createTempFile("licence", ".txt");
        // Four key=value lines in the format the existing comment names.
        PrintWriter w = new PrintWriter(licence);
        w.println("PRODUCTID=IMPR0100A");
        w.println("CUSTOMERID=CUSTOMER01");
        w.println("EXPIRYDATE=20991231");
        w.println("LICENSEKEY=0123456789ABCDEF");
        w.close();
        // stderr is merged into stdout, so the refusal is found whichever stream the Console
        // writes it to.
        Process console = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "-DLICENSE_PATH=" + licence.getPath(),
            Console.class.getName()).redirectErrorStream(true).start();
        try {
            StringBuffer out = new StringBuffer();
            BufferedReader r = new BufferedReader(new InputStreamReader(console.getInputStream()));
            // Reading to end of stream before waitFor keeps the child from blocking on a full
            // pipe, and the loop ends only once the child closes its output.
            for (String line; (line = r.readLine()) != null; )
                out.append(line).append('\n');
            assertTrue(console.waitFor(20, TimeUnit.SECONDS));
            assertTrue(out.toString(), out.indexOf("License verification failed!") != -1);
            // The absence of this line shows that the Console stopped before its registry step.
            assertTrue(out.toString(), out.indexOf("Starting RMI Registry") == -1);
            assertEquals(255, console.exitValue());
        } finally {
            // Ends the child even when an assertion failed before it exited.
            console.destroyForcibly();
        }
    }
}
