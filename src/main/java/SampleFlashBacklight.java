/*
 * Shows a form with a numeric duration field and three commands, and drives the backlight from
 * them. The constructor builds the form, registers this MIDlet as its command listener and fetches
 * the Display. startApp then puts the form on screen. Each command press reaches commandAction,
 * which starts flashing for the entered milliseconds, stops it, or ends the MIDlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/*
 * MIDP2.0 Display.flashBacklight() sample program.
 */
public class SampleFlashBacklight extends MIDlet implements CommandListener {
  private Display display;
  private Form form = new Form("flashBacklight sample");

  private Command startCommand = new Command("flash", Command.OK, 1);
  private Command stopCommand = new Command("stop", Command.CANCEL, 1);
  private Command exitCommand = new Command("exit", Command.EXIT, 1);

  /**
   * Numeric-only input, prefilled with 1000, so a press of flash without editing asks for one
   * second of flashing.
   */
  private final TextField tf = new TextField("flash duration", "1000", 100, TextField.NUMERIC);

  public SampleFlashBacklight() {
    form.append(tf);
    form.addCommand(startCommand);
    form.addCommand(stopCommand);
    form.addCommand(exitCommand);
    form.setCommandListener(this);

    display = Display.getDisplay(this);
  }

  public void commandAction(Command c, Displayable d) {
    if (c == startCommand) {
      try {
        // Text that is not an integer, such as an empty field, makes the press do nothing, because
        // the parse error is swallowed.
        display.flashBacklight(Integer.parseInt(tf.getString()));
      } catch (NumberFormatException e) {
      }
    } else if (c == stopCommand) {
      // A duration of zero tells the display to stop any flashing in progress.
      display.flashBacklight(0);
    } else if (c == exitCommand) {
      notifyDestroyed();
    }
  }

  protected void startApp() {
    display.setCurrent(form);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }
}
