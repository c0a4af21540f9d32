/*
 * Starts SampleSetFullScreenMode, presses "full" and then "normal", and after each press waits
 * until the canvas shows the device display's full or normal width and height. It finally checks
 * that Phone no longer reports full screen.
 */
package midlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;

/**
 * SampleSetFullScreenMode in MicroEmulator: "full" on a soft key; "normal" in the Menu, which a
 * full-screen canvas does not show (see Phone.press).
 */
public class SampleSetFullScreenModeTest {

    @Test
    public void fullAndNormalSwitchTheCanvasWhichShowsItsSize() {
        Phone.start("SampleSetFullScreenMode");
        DeviceDisplay screen = DeviceFactory.getDevice().getDeviceDisplay();
        Phone.press("full");
        waitForText("w = " + screen.getFullWidth(), "h = " + screen.getFullHeight());
        Phone.press("normal");
        waitForText("w = " + screen.getWidth(), "h = " + screen.getHeight());
        assertFalse(Phone.fullScreen());
    }

    private static void waitForText(String w, String h) {
        final java.util.List text = Arrays.asList(new String[] {w, h});
        Phone.waitFor("canvas showing " + text, new Phone.Condition() {
            public boolean holds() {
                // The screen text must be exactly these two lines in this order; any extra line
                // keeps the wait going.
                return Phone.screenText().equals(text);
            }
        });
    }
}
