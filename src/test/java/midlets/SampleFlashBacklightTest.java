package midlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** SampleFlashBacklight in MicroEmulator: "flash" (soft key), "stop" and "exit" (Menu). */
public class SampleFlashBacklightTest {

    @Before
    public void start() {
        Phone.start("SampleFlashBacklight");
    }

    @Test
    public void flashLightsForTheTypedDuration() {
        Phone.type("250");
        Phone.press("flash");
        assertEquals(Arrays.asList(new String[] {"flashBacklight 250"}), RecordingDevice.calls);
    }

    @Test
    public void stopFlashesForZero() {
        Phone.press("stop");
        assertEquals(Arrays.asList(new String[] {"flashBacklight 0"}), RecordingDevice.calls);
    }

    @Test
    public void emptyFieldFlashesNothing() {
        Phone.type("");
        Phone.press("flash");
        assertTrue(RecordingDevice.calls.isEmpty());
    }

    @Test
    public void exitDestroysTheMIDlet() {
        Phone.press("exit");
        // MicroEmulator answers notifyDestroyed by starting its Launcher in the MIDlet's place.
        Phone.waitFor("Launcher", new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
            }
        });
    }
}
