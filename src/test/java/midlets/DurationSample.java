package midlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/**
 * A sample MIDlet in MicroEmulator that makes one Display call for the duration typed: its start
 * soft key, then "stop" and "exit" (Menu).
 */
public abstract class DurationSample {

    private final String midlet;
    private final String startKey;
    private final String call;

    /** The MIDlet class, the label of its start soft key and the Display call it makes. */
    protected DurationSample(String midlet, String startKey, String call) {
        this.midlet = midlet;
        this.startKey = startKey;
        this.call = call;
    }

    @Before
    public void start() {
        Phone.start(midlet);
    }

    @Test
    public void startRunsForTheTypedDuration() {
        Phone.type("250");
        Phone.press(startKey);
        assertEquals(Arrays.asList(new String[] {call + " 250"}), RecordingDevice.calls);
    }

    @Test
    public void stopRunsForZero() {
        Phone.press("stop");
        assertEquals(Arrays.asList(new String[] {call + " 0"}), RecordingDevice.calls);
    }

    @Test
    public void emptyFieldRunsNothing() {
        Phone.type("");
        Phone.press(startKey);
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
