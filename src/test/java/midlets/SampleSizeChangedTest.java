package midlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;

/** SampleSizeChanged in MicroEmulator: "+Title" on a soft key, the other commands in the Menu. */
public class SampleSizeChangedTest {

    private Displayable canvas;

    @Before
    public void start() {
        Phone.start("SampleSizeChanged");
        canvas = Phone.current();
    }

    @Test
    public void commandsChangeTheTitleAndTicker() {
        Phone.press("+Title");
        Phone.press("+Ticker");
        assertEquals("sizeChanged Tests", canvas.getTitle());
        assertEquals("Was sizeChanged called ?", canvas.getTicker().getString());
        Phone.press("-Title");
        Phone.press("-Ticker");
        assertNull(canvas.getTitle());
        assertNull(canvas.getTicker());
    }

    @Test
    public void canvasShowsWhetherSizeChangedWasCalled() {
        Phone.press("+Title");
        // MicroEmulator keeps a canvas's size when it gets a title, so no sizeChanged follows.
        assertEquals(Arrays.asList(new String[] {"Canvas Size", "width  = " + canvas.getWidth(),
                "height = " + canvas.getHeight(), "sizeChanged(): ", "width  = 0", "height = 0"}),
                Phone.screenText());
        // What MicroEmulator tells the current screen after the phone or its display changes size.
        Phone.display().sizeChanged();
        assertEquals(Arrays.asList(new String[] {"Canvas Size", "width  = " + canvas.getWidth(),
                "height = " + canvas.getHeight(), "sizeChanged(): called.",
                "width  = " + canvas.getWidth(), "height = " + canvas.getHeight()}),
                Phone.screenText());
    }
}
