/*
 * Runs the text-entry screens that temporarily replace the game canvas. setMode picks a numeric or
 * free-text Form holding one TextField, or a full TextBox, and shows it. Select returns to the
 * canvas and passes this object and the mode to callback; Cancel returns without notifying.
 * Screens and commands are created lazily and reused across calls. GameState.useDisplay decides
 * whether screens are switched through Display directly or through MyMIDlet.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextEditScreen implements CommandListener, ItemCommandListener {
    /**
     * Called only on Select, with the current mode, so one listener can tell apart several edit
     * purposes.
     */
    public TextEditListener callback;
    private byte mode;
    private Form form;
    private TextBox textBox;
    private TextField textField;
    private Alert alert;
    /**
     * The device maps these command types to its soft keys.
     */
    private Command backCommand = new Command("Назад", Command.BACK, 0);
    private Command selectCommand = new Command("Выбрать", Command.OK, 0);
    private Command cancelCommand = new Command("Отмена", Command.CANCEL, 0);
    /**
     * Static and shared across instances; when non-null it prefills the TextBox in TextBox modes,
     * and setMode never clears it.
     */
    public static String savedText = null;

    /**
     * prepareForm calls this before using the form field directly, so the Form always exists by
     * then.
     */
    private Form getForm() {
        if (this.form == null) {
            this.form = new Form(null);
            this.form.setCommandListener(this);
        }
        return this.form;
    }

    public final TextBox getTextBox() {
        if (this.textBox == null) {
            // The TextBox is created with a maximum size of 100. setMode narrows the size to 50
            // before use.
            this.textBox = new TextBox(null, null, 100, TextField.ANY);
            this.textBox.setCommandListener(this);
        }
        return this.textBox;
    }

    public final TextField getTextField() {
        if (this.textField == null) {
            // The 16-character limit matches the size that prepareForm sets again on every use.
            this.textField = new TextField(null, null, 16, TextField.ANY);
        }
        return this.textField;
    }

    private Alert getAlert() {
        if (this.alert == null) {
            this.alert = new Alert(null);
        }
        return this.alert;
    }

    /**
     * The first switch builds the content and the second shows it. Modes 9, 11, 13 and 14 use the
     * TextBox; 3, 10 and 12 use a numeric form; 1, 2, 4, 5 and 6 use a free-text form. Any other
     * mode shows the Form as it was left, or an empty one the first time.
     */
    public final void setMode(byte newMode) {
        this.mode = newMode;
        switch (newMode) {
            case 3:
            case 10:
            case 12:
                prepareForm(null, TextField.NUMERIC);
                break;
            case 9:
            case 11:
            case 13:
            case 14:
                getTextBox();
                // Select is removed before being added again so repeated calls do not depend on
                // what an earlier mode left on the TextBox.
                this.textBox.removeCommand(this.selectCommand);
                this.textBox.removeCommand(this.backCommand);
                // Clearing first means the shrink to 50 never truncates old text. A savedText
                // longer than 50 characters would make setString throw IllegalArgumentException
                // under MIDP rules.
                this.textBox.setString("");
                this.textBox.setTitle("Редактирование");
                this.textBox.setMaxSize(50);
                if (savedText != null) {
                    this.textBox.setString(savedText);
                }
                this.textBox.addCommand(this.selectCommand);
                this.textBox.addCommand(this.cancelCommand);
                break;
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
                prepareForm(null, TextField.ANY);
                break;
        }
        switch (this.mode) {
            case 9:
            case 11:
            case 13:
            case 14:
                // Both branches show the same screen; only the route to the display differs.
                if (GameState.useDisplay) {
                    Display.getDisplay(GameState.midlet).setCurrent(getTextBox());
                    return;
                } else {
                    MyMIDlet.midlet.showScreen(getTextBox());
                    return;
                }
            default:
                if (GameState.useDisplay) {
                    Display.getDisplay(GameState.midlet).setCurrent(getForm());
                    return;
                } else {
                    MyMIDlet.midlet.showScreen(getForm());
                    return;
                }
        }
    }

    /**
     * Each call empties the Form and resets the field to empty at 16 characters, so nothing
     * carries over from the previous mode.
     */
    private void prepareForm(String str, int constraints) {
        getForm().deleteAll();
        this.form.removeCommand(this.selectCommand);
        this.form.removeCommand(this.backCommand);
        getTextField().setMaxSize(16);
        getTextField().setString(null);
        // If the platform rejects the constraints, the exception is swallowed and the field keeps
        // its earlier constraints.
        try {
            getTextField().setConstraints(constraints);
        } catch (Exception e) {
        }
        this.form.addCommand(this.selectCommand);
        this.form.addCommand(this.cancelCommand);
        this.form.append(this.textField);
    }

    /**
     * On Select, the text comes from the TextField whenever that field has ever been created, and
     * from the TextBox otherwise.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.selectCommand) {
            String string;
            if (this.textField != null) {
                string = this.textField.getString();
            } else {
                string = this.textBox.getString();
            }
            if (string != null) {
                boolean valid = true;
                if (string.length() < 0) {
                    valid = false;
                    getAlert().setTitle("Ошибки");
                    getAlert().setString("Слишком коротким, в длину, между вкладом правильно в 5-12!");
                    getAlert().setTimeout(2000);
                    getAlert().setType(AlertType.INFO);
                    if (GameState.useDisplay) {
                        Display.getDisplay(GameState.midlet).setCurrent(this.alert, this.form);
                    } else {
                        MyMIDlet.midlet.display.setCurrent(this.alert, this.form);
                    }
                }
                // The canvas is restored before the callback runs, so a callback that opens
                // another editor through setMode replaces the canvas again.
                if (valid) {
                    if (GameState.useDisplay) {
                        Display.getDisplay(GameState.midlet).setCurrent(GameState.canvas);
                        GameState.canvas.setFullScreenMode(true);
                    } else {
                        MyMIDlet.midlet.showGame();
                    }
                    if (this.callback != null) {
                        this.callback.onEditFinished(this, this.mode);
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
        // Cancel returns to the game without calling the callback, so the caller gets no result
        // for an aborted edit.
        if (command == this.cancelCommand) {
            if (GameState.useDisplay) {
                Display.getDisplay(GameState.midlet).setCurrent(GameState.canvas);
                GameState.canvas.setFullScreenMode(true);
            } else {
                MyMIDlet.midlet.showGame();
            }
        }
    }

    /**
     * Inserting at size() appends the item's label to the end of the TextBox text.
     */
    public final void commandAction(Command command, Item item) {
        getTextBox().insert(item.getLabel(), getTextBox().size());
    }
}
