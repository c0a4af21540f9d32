/*
 * Drives SampleSetCurrentItem by typing an index into its field and pressing "Do", then checks
 * either the items RecordingDevice.calls logged or the Error alert the MIDlet shows; errorAlert
 * waits for that alert, checks its title and returns its text.
 */
package midlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;

import org.junit.Before;
import org.junit.Test;

/** SampleSetCurrentItem in MicroEmulator: "Do" on a soft key, with the index typed in the field. */
public class SampleSetCurrentItemTest {

    @Before
    public void start() {
        Phone.start("SampleSetCurrentItem");
    }

    @Test
    public void doAsksTheDisplayForTheTypedItem() {
        Phone.type("10");
        Phone.press("Do");
        Phone.type("11");
        Phone.press("Do");
        // Each "Do" logs one entry, "setCurrentItem " plus the item's string form, in press order,
        // so indexes 10 and 11 must give exactly these two entries.
        assertEquals(Arrays.asList(new String[] {
                "setCurrentItem String3: on setCurrentItem sample [Do, exit]",
                "setCurrentItem Select1: on dummy Form [Back]"}), RecordingDevice.calls);
    }

    @Test
    public void emptyIndexShowsTheErrorAlert() {
        Phone.type("");
        Phone.press("Do");
        assertTrue(errorAlert().indexOf("NumberFormatException") >= 0);
        // An unparseable index fails before the display is asked, so nothing is logged.
        assertTrue(RecordingDevice.calls.isEmpty());
    }

    @Test
    public void indexOutOfRangeShowsTheErrorAlert() {
        Phone.type("21");
        Phone.press("Do");
        assertTrue(errorAlert().indexOf("NullPointerException") >= 0);
        // Index 21 still reaches the display, with a null item, before the alert appears.
        assertEquals(Arrays.asList(new String[] {"setCurrentItem null"}), RecordingDevice.calls);
    }

    private static String errorAlert() {
        // Polls until an Alert is current, so the cast below cannot fail.
        Phone.waitFor("alert", new Phone.Condition() {
            public boolean holds() {
                return Phone.current() instanceof Alert;
            }
        });
        Alert alert = (Alert) Phone.current();
        assertEquals("Error", alert.getTitle());
        return alert.getString();
    }
}
