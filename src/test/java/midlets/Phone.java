package midlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Graphics2D;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.CommandUI;

/**
 * A MIDlet run by MicroEmulator without a window (org.microemu.app.Headless, on RecordingDevice),
 * and the keys of its phone.
 */
final class Phone {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private static final long WAIT_MILLIS = 5000;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet class as Headless does (which adds --rms memory) and waits for its screen. */
    static void start(String midletClass) {
        RecordingDevice.calls.removeAllElements();
        Headless.main(new String[] {"--device", RecordingDevice.class.getName(),
                "--appclassloader", "system", "--quiet", midletClass});
        assertTrue(DeviceFactory.getDevice() instanceof RecordingDevice);
        assertEquals(midletClass, MIDletBridge.getCurrentMIDlet().getClass().getName());
        waitFor("the first screen of " + midletClass, new Condition() {
            public boolean holds() {
                return current() != null;
            }
        });
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The screen shown, or null while MicroEmulator switches MIDlets. */
    static Displayable current() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        if (access == null || access.getDisplayAccess() == null)
            return null;
        return access.getDisplayAccess().getCurrent();
    }

    static boolean fullScreen() {
        return DeviceFactory.getDevice().getDeviceDisplay().isFullScreenMode();
    }

    /** What the user types into the text field of the current form. */
    static void type(String text) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(text);
                return;
            }
        }
        fail("no text field on " + form.getTitle());
    }

    /**
     * Gives the current screen's command with this label as the user would: its soft key, or
     * MicroEmulator's Menu soft key, the DOWN key to the command and the SELECT key. A
     * full-screen canvas gets the soft keys as plain key codes in MicroEmulator, so there the
     * command goes straight to DisplayAccess.commandAction, where a soft key would have delivered it.
     */
    static void press(final String label) {
        final Displayable screen = current();
        Command command = command(label);
        if (fullScreen()) {
            display().commandAction(command, screen);
            return;
        }
        SoftButton soft = softButton(label);
        if (soft != null) {
            click((J2SEButton) soft);
            return;
        }
        click((J2SEButton) softButton("Menu"));
        waitFor("the Menu", new Condition() {
            public boolean holds() {
                return current() != screen && current() instanceof List;
            }
        });
        final List menu = (List) current();
        // Until the screen under the Menu has been hidden, its text field still takes the keys.
        settle();
        for (int i = 0; !menu.getString(menu.getSelectedIndex()).equals(label); i++) {
            assertTrue(label + " not in the Menu", i < menu.size());
            final int selected = menu.getSelectedIndex();
            click(button("DOWN"));
            waitFor("DOWN in the Menu", new Condition() {
                public boolean holds() {
                    return menu.getSelectedIndex() != selected;
                }
            });
        }
        // The phone's SELECT key, not the Select soft key: MicroEmulator runs the first on its event
        // thread, while the second can lose the Menu's choice to the event thread reshowing the screen.
        click(button("SELECT"));
        waitFor("the Menu to close", new Condition() {
            public boolean holds() {
                return current() != menu;
            }
        });
    }

    /** The strings the current screen draws when MicroEmulator paints it. */
    static Vector screenText() {
        final Vector text = new Vector();
        int width = DeviceFactory.getDevice().getDeviceDisplay().getFullWidth();
        int height = DeviceFactory.getDevice().getDeviceDisplay().getFullHeight();
        J2SEMutableImage image = new J2SEMutableImage(width, height);
        Graphics2D g = (Graphics2D) image.getImage().getGraphics();
        g.setClip(0, 0, width, height);
        display().paint(new J2SEDisplayGraphics(g, image) {
            public void drawString(String s, int x, int y, int anchor) {
                text.addElement(s);
                super.drawString(s, x, y, anchor);
            }
        });
        return text;
    }

    /** Waits until MicroEmulator's event thread has handled what was queued before. */
    static void settle() {
        final Vector done = new Vector();
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                done.addElement(this);
            }
        });
        waitFor("MicroEmulator's event thread", new Condition() {
            public boolean holds() {
                return !done.isEmpty();
            }
        });
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                fail("no " + what + " within " + WAIT_MILLIS + " ms");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static Command command(String label) {
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (Enumeration e = commands.elements(); e.hasMoreElements(); ) {
            Command command = ((CommandUI) e.nextElement()).getCommand();
            if (command.getLabel().equals(label))
                return command;
        }
        fail("no command " + label + " on " + current());
        return null;
    }

    private static SoftButton softButton(String label) {
        for (Enumeration e = device().getSoftButtons().elements(); e.hasMoreElements(); ) {
            SoftButton button = (SoftButton) e.nextElement();
            if (button.getCommand() != null && button.getCommand().getLabel().equals(label))
                return button;
        }
        return null;
    }

    private static J2SEButton button(String name) {
        for (Enumeration e = device().getButtons().elements(); e.hasMoreElements(); ) {
            J2SEButton button = (J2SEButton) e.nextElement();
            if (button.getName().equals(name))
                return button;
        }
        fail("no key " + name);
        return null;
    }

    /** Press and release, as J2SEInputMethod gets them from the Swing phone's keys and mouse. */
    private static void click(J2SEButton button) {
        assertNotNull(button);
        J2SEInputMethod input = (J2SEInputMethod) device().getInputMethod();
        input.buttonPressed(button, '\0');
        input.buttonReleased(button, '\0');
    }

    private static Device device() {
        return DeviceFactory.getDevice();
    }
}
