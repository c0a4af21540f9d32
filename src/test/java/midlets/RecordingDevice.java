package midlets;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.RecordingDisplay;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.UIFactory;

/**
 * MicroEmulator's default phone (J2SEDevice, started with --device) that notes what a MIDlet asks
 * of the phone's hardware. Display.vibrate reaches a MicroEmulator device by itself and answers
 * false; flashBacklight and setCurrentItem never leave MicroEmulator's Display, so each MIDlet gets
 * a RecordingDisplay that hands them here.
 */
public class RecordingDevice extends J2SEDevice {

    /** The calls in order, e.g. "vibrate 250", "flashBacklight 0", "setCurrentItem null". */
    public static final Vector calls = new Vector();

    private boolean giving = false;

    public boolean vibrate(int duration) {
        calls.addElement("vibrate " + duration);
        return super.vibrate(duration);
    }

    public boolean flashBacklight(int duration) {
        calls.addElement("flashBacklight " + duration);
        return false;
    }

    public void setCurrentItem(String item) {
        calls.addElement("setCurrentItem " + item);
    }

    /**
     * Every screen a MIDlet builds asks the device for its UI factory, and the sample MIDlets build
     * one before they call Display.getDisplay. A MIDlet that has no display yet is given a
     * RecordingDisplay here, which Display.getDisplay then returns.
     */
    public synchronized UIFactory getUIFactory() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        if (!giving && access != null && access.getDisplayAccess() == null) {
            giving = true;
            try {
                access.setDisplayAccess(accessOf(new RecordingDisplay()));
            } finally {
                giving = false;
            }
        }
        return super.getUIFactory();
    }

    private static DisplayAccess accessOf(Display display) {
        try {
            Field accessor = Display.class.getDeclaredField("accessor");
            accessor.setAccessible(true);
            return (DisplayAccess) accessor.get(display);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
