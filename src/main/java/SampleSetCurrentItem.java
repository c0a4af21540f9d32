/*
 * Lets the user type an index into a table of 21 items and jump focus to that item. The table is
 * split across two forms, and the constructors of SampleForm and TestForm fill it in. Pressing Do
 * parses the index and passes the matching item to Display.setCurrentItem. That call makes the
 * form holding the item current, so an index of 11 or more switches to the dummy form. TestForm's
 * Back command returns to the data form. Any exception from the parse or the call is shown in an
 * error alert instead of ending the MIDlet.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/*
 * MIDP2.0 Display.setCurrentItem() sample program.
 */

public class SampleSetCurrentItem extends MIDlet {
  private Display display;

  /**
   * At most two digits, so the parsed index is never above 99 and the range check below only has
   * to reject 21 to 99.
   */
  private TextField indexField = new TextField("Item index(0-20):", "0", 2, TextField.NUMERIC);
  /**
   * Slot 0 is indexField. Slots 1-10 alternate stringItems and textFields in dataForm, and slots
   * 11-20 alternate choiceGroups and stringItems in dummyForm.
   */
  private Item[] items = new Item[21];
  /**
   * Each field is appended to dataForm right after the string item with the same index, 0 to 4.
   */
  private TextField[] textFields = {
      new TextField("String1:", "hello", 15, TextField.ANY),
      new TextField("String2:", "world", 15, TextField.ANY),
      new TextField("numeric1:", "31", 4, TextField.NUMERIC),
      new TextField("numeric2:", "130", 7, TextField.NUMERIC),
      new TextField("String3:", "other form", 10, TextField.ANY),
  };
  /**
   * Items 0 to 4 are placed in dataForm and items 5 to 9 in dummyForm, so none of them is appended
   * to two forms.
   */
  private StringItem[] stringItems = {
      new StringItem(null, "-dammy 1-"),
      new StringItem(null, "-dammy 2-"),
      new StringItem(null, "-dammy 3-"),
      new StringItem(null, "-dammy 4-"),
      new StringItem(null, "-dammy 5-"),
      new StringItem(null, "-dammy 6-"),
      new StringItem(null, "-dammy 7-"),
      new StringItem(null, "-dammy 8-"),
      new StringItem(null, "-dammy 9-"),
      new StringItem(null, "-dammy 10-"),
  };
  private String[] choiceLabels = {"dammy1", "dammy2"};
  /**
   * All five groups offer the same two choices from choiceLabels.
   */
  private ChoiceGroup[] choiceGroups = {
      new ChoiceGroup("Select1:", ChoiceGroup.EXCLUSIVE, choiceLabels, null),
      new ChoiceGroup("Select2:", ChoiceGroup.EXCLUSIVE, choiceLabels, null),
      new ChoiceGroup("Select3:", ChoiceGroup.EXCLUSIVE, choiceLabels, null),
      new ChoiceGroup("Select4:", ChoiceGroup.EXCLUSIVE, choiceLabels, null),
      new ChoiceGroup("Select5:", ChoiceGroup.EXCLUSIVE, choiceLabels, null),
  };

  private Command doCommand = new Command("Do", "Do setCurrentItem()", Command.SCREEN, 1);
  private Command exitCommand = new Command("exit", Command.EXIT, 1);

  /**
   * Field initializers run in declaration order, so the arrays above already exist when this
   * form's constructor reads them and fills items.
   */
  private SampleForm dataForm = new SampleForm("setCurrentItem sample");
  // Built only so its items fill the upper half of the items array
  private TestForm dummyForm = new TestForm("dummy Form");

  public SampleSetCurrentItem() {
    display = Display.getDisplay(this);
  }

  protected void startApp() {
    display.setCurrent(dataForm);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }

  private class SampleForm extends Form implements CommandListener {

    public SampleForm(String title) {
      super(title);
      addCommand(doCommand);
      addCommand(exitCommand);
      setCommandListener(this);
      append(indexField);
      items[0] = indexField;
      for (int i = 0; i < textFields.length; i++) {
        append(stringItems[i]);
        append(textFields[i]);
        // For example, i = 4 puts stringItems[4] at 9 and textFields[4] at 10.
        items[i * 2 + 1] = stringItems[i];
        items[i * 2 + 2] = textFields[i];
      }
    }

    public void commandAction(Command c, Displayable s) {
      if (c == doCommand) {
        try {
          int index = Integer.parseInt(indexField.getString());
          // An index in 21 to 99, such as 25, falls to the else branch.
          if (index >= 0 && items.length > index) {
            display.setCurrentItem(items[index]);
          } else {
            // A null item makes setCurrentItem throw NullPointerException, so an out-of-range
            // index ends in the error alert.
            display.setCurrentItem(null);
          }
        } catch (Throwable e) {
          Alert alert = new Alert("Error",
              "Unexpect exception occurred. \n" +
              e.toString(),
              null, AlertType.ERROR);
          // When dismissed, the alert returns to the screen that was current before it, normally
          // dataForm.
          display.setCurrent(alert);
        }
      } else if (c == exitCommand) {
        notifyDestroyed();
      }
    }
  }

  private class TestForm extends Form implements CommandListener {
    private Command backCommand = new Command("Back", Command.BACK, 1);

    public TestForm(String title) {
      super(title);
      addCommand(backCommand);
      setCommandListener(this);
      for (int i = 0; i < choiceGroups.length; i++) {
        append(choiceGroups[i]);
        // The offset 5 selects the second half of stringItems; for example, i = 0 appends "-dammy
        // 6-".
        append(stringItems[5 + i]);
        // For example, i = 4 stores choiceGroups[4] at slot 19 and stringItems[9] at slot 20, the
        // last slot.
        items[i * 2 + 11] = choiceGroups[i];
        items[i * 2 + 12] = stringItems[5 + i];
      }
    }

    public void commandAction(Command c, Displayable s) {
      if (c == backCommand) {
        display.setCurrent(dataForm);
      }
    }
  }
}
