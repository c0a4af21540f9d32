package javax.microedition.lcdui;

import java.util.Enumeration;

import midlets.RecordingDevice;

import org.microemu.device.DeviceFactory;

/**
 * Test display for MicroEmulator 2.0.4 (in this package because Display has no public
 * constructor). MicroEmulator's Display answers flashBacklight with false and leaves
 * setCurrentItem empty, so neither call reaches the device; this one passes both to
 * RecordingDevice, and rejects a null item with the NullPointerException that MIDP 2.0 specifies
 * for setCurrentItem. Everything else is MicroEmulator's Display.
 */
public class RecordingDisplay extends Display {

    public RecordingDisplay() {
        super();
    }

    public boolean flashBacklight(int duration) {
        return device().flashBacklight(duration);
    }

    /**
     * Noted as the item's label and the title and command labels of the screen that holds it, e.g.
     * "Select1: on dummy Form [Back]".
     */
    public void setCurrentItem(Item item) {
        if (item == null) {
            device().setCurrentItem(null);
            throw new NullPointerException();
        }
        Screen owner = item.getOwner();
        StringBuffer commands = new StringBuffer();
        for (Enumeration e = owner.getCommands().elements(); e.hasMoreElements(); ) {
            commands.append(commands.length() == 0 ? "" : ", ");
            commands.append(((Command) e.nextElement()).getLabel());
        }
        device().setCurrentItem(item.getLabel() + " on " + owner.getTitle() + " [" + commands + "]");
        super.setCurrentItem(item);
    }

    private static RecordingDevice device() {
        return (RecordingDevice) DeviceFactory.getDevice();
    }
}
