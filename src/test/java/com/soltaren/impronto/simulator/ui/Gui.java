package com.soltaren.impronto.simulator.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: finds windows and components as a user sees them and presses buttons on the event
 * thread. Every wait is bounded.
 */
public class Gui {

    public static <T> T onEdt(final Callable<T> c) throws Exception {
        if (SwingUtilities.isEventDispatchThread())
            return c.call();
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicReference<Exception> error = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    result.set(c.call());
                } catch (Exception e) {
                    error.set(e);
                }
            }
        });
        if (error.get() != null)
            throw error.get();
        return result.get();
    }

    public static void waitUntil(String what, long millis, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!onEdt(() -> condition.getAsBoolean())) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    static String title(Window w) {
        if (w instanceof Frame) return ((Frame) w).getTitle();
        if (w instanceof Dialog) return ((Dialog) w).getTitle();
        return null;
    }

    /** Waits up to millis for a showing window with this title. */
    public static Window window(final String title, long millis) throws Exception {
        final AtomicReference<Window> found = new AtomicReference<Window>();
        waitUntil("window \"" + title + "\"", millis, () -> {
            Window[] ws = Window.getWindows();
            for (int i = 0; i < ws.length; i++)
                if (ws[i].isShowing() && title.equals(title(ws[i]))) {
                    found.set(ws[i]);
                    return true;
                }
            return false;
        });
        return found.get();
    }

    /** The first component of this type under c whose text (button, label, menu item) is text. */
    public static <T extends Component> T find(Component c, Class<T> type, String text) {
        if (type.isInstance(c) && (text == null || text.equals(text(c))))
            return type.cast(c);
        Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
            : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (int i = 0; i < children.length; i++) {
            T t = find(children[i], type, text);
            if (t != null) return t;
        }
        return null;
    }

    /** Every component of this type under c, in order. */
    public static List findAll(Component c, Class type) {
        List found = new ArrayList();
        if (type.isInstance(c))
            found.add(c);
        if (c instanceof Container) {
            Component[] children = ((Container) c).getComponents();
            for (int i = 0; i < children.length; i++)
                found.addAll(findAll(children[i], type));
        }
        return found;
    }

    static String text(Component c) {
        if (c instanceof AbstractButton) return ((AbstractButton) c).getText();
        if (c instanceof JLabel) return ((JLabel) c).getText();
        return null;
    }

    /** The message of the option pane shown in w. */
    public static String message(Window w) throws Exception {
        return onEdt(() -> String.valueOf(find(w, JOptionPane.class, null).getMessage()));
    }

    /** Presses the button labelled text in w, later on the event thread (w may be modal). */
    public static void click(final Window w, final String text) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                AbstractButton b = find(w, AbstractButton.class, text);
                if (b == null)
                    throw new AssertionError("no " + text + " in " + title(w));
                b.doClick(0);
            }
        });
    }

    /**
     * Starts a thread that waits for the window titled title, then presses the buttons named in
     * turn; for modal dialogs that the test thread or an action is about to show.
     */
    public static Thread clickWhenShown(final String title, final String... buttons) {
        Thread t = new Thread() {
            public void run() {
                try {
                    Window w = window(title, 20000);
                    for (int i = 0; i < buttons.length; i++) {
                        click(w, buttons[i]);
                        SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Starts a thread that waits for the window titled title, then does action on the event thread. */
    public static Thread clickWhenShownDo(final String title, final java.util.function.Consumer<Window> action) {
        Thread t = new Thread() {
            public void run() {
                try {
                    final Window w = window(title, 20000);
                    onEdt(() -> {
                        action.accept(w);
                        return null;
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return t;
    }
}
