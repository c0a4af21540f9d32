package midlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** SampleVibrate in MicroEmulator: "start" (soft key), "stop" and "exit" (Menu). */
public class SampleVibrateTest {

    @Before
    public void start() {
        Phone.start("SampleVibrate");
    }

    @Test
    public void startVibratesForTheTypedDuration() {
        Phone.type("250");
        Phone.press("start");
        assertEquals(Arrays.asList(new String[] {"vibrate 250"}), RecordingDevice.calls);
    }

    @Test
    public void stopVibratesForZero() {
        Phone.press("stop");
        assertEquals(Arrays.asList(new String[] {"vibrate 0"}), RecordingDevice.calls);
    }

    @Test
    public void emptyFieldVibratesNothing() {
        Phone.type("");
        Phone.press("start");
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
