/*
 * Form that asks for a bookmark name: a text field followed by a rendered prompt image. OK passes
 * the entered string to engine.addBookmark, and Back returns to the reading page in state 0
 * without saving. The prompt is drawn with the renderer that other screens also use, so drawPrompt
 * puts its margin back afterwards.
 */
package Pribeza;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class NameForm extends Form implements CommandListener {
    AppController engine;
    Command okCommand;
    Command backCommand;
    TextField nameField;
    Image image;

    public NameForm(AppController source) {
        super(null);
        engine = source;
        okCommand = new Command("OK", Command.OK, 0);
        backCommand = new Command("Back", Command.EXIT, 1);
        // Limited to ten characters, the same cap that SaveStore.addEntry applies to stored text.
        nameField = new TextField("Name:", null, 10, TextField.ANY);
        setCommandListener(this);
        addCommand(okCommand);
        addCommand(backCommand);
        append(nameField);
        // drawPrompt must run before append, because it is what sets image.
        drawPrompt(true);
        append(image);
    }

    private void drawPrompt(boolean invert) {
        byte[][] data = {
                {81, 83, 60, -32, 73, 119, 113, 34, -32,
                        80, 106, 46, 44, -32,
                        81, 98, 90, -32,
                        70, 106, 44, -32,
                        46, 39, -32,
                        62, 39, 46, 44, -32,
                        77, 125, 126, 88}};
        // The prompt is drawn two lines high across the full screen width, with a 10-pixel margin.
        engine.renderer.height = (short) (engine.renderer.fontHeight * 2);
        engine.renderer.width = (short) engine.screenWidth;
        engine.renderer.marginX = 10;
        engine.renderer.rightToLeft = true;
        if (invert) {
            engine.renderer.background = engine.palette[1];
            engine.renderer.drawText(data[0], (short) 0, (short) data[0].length);
        } else {
            engine.renderer.background = engine.palette[10];
            engine.renderer.drawText(data[1], (short) 0, (short) data[1].length);
        }
        image = engine.renderer.buffer;
        // The margin goes back to 0 so later drawText calls on the shared renderer are not
        // shifted.
        engine.renderer.marginX = 0;
        // createImage(Image) returns an immutable copy, so later drawing into the renderer's
        // buffer does not change the prompt.
        image = Image.createImage(image);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.equals(okCommand)) {
            // The raw field text goes to the controller; this form changes no state itself.
            engine.addBookmark(nameField.getString());
        } else {
            if (c.equals(backCommand)) {
                engine.state = 0;
                engine.showPage(null);
            }
        }
    }
}
