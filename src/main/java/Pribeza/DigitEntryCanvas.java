/*
 * A full-screen page viewer: it shows a rendered page image under a title strip with a coloured
 * state badge, and in mode 6 it collects up to four digits as a page number to jump to. show()
 * picks the mode, swaps the command set and fills the badge, header and body images from the
 * shared app.renderer. paint() then lays those images out for the current mode. Keys and taps move
 * scrollY one text line at a time within bounds and edit the digit buffer. Commands set app.state
 * and hand control back to the AppController.
 */
package Pribeza;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class DigitEntryCanvas extends Canvas implements CommandListener {
  /**
   * Badge top is 2 + font height - barHeight/2, so the badge's top half overlaps the bottom of the
   * title strip, which is 2 + font height tall.
   */
  short titleOffset;
  short barHeight;

  AppController app;
  Image stateImage;
  Image pageImage;
  Image headerImage;
  Image upArrow;
  Image downArrow;
  Font font;

  int width;
  int height;
  /**
   * Top y of the page image. It starts at barHeight + titleOffset + 2, just under the badge.
   * Scrolling down lowers it, and UP never raises it past that start.
   */
  int scrollY;
  int accentColor;

  /**
   * Mode 0 to 6, set by show(). It chooses the commands, accent colour and paint layout.
   */
  byte mode;

  /**
   * Digits typed on the keypad, capped at four characters by keyRepeated.
   */
  StringBuffer digits = new StringBuffer();

  Command nextCommand;
  Command prevCommand;
  Command markCommand;
  Command exitCommand;
  Command goCommand;
  Command backCommand;
  Command clearCommand;

  Command okCommand;
  Command yesCommand;
  Command noCommand;

  /**
   * Example: with a renderer fontHeight of 12 and a font height of 14, barHeight is 14 and
   * titleOffset is 2 + 14 - 7 = 9.
   */
  DigitEntryCanvas(AppController appController) {
    app = appController;
    width = app.screenWidth;
    height = app.screenHeight;
    this.setCommandListener(this);

    font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    barHeight = (short) (app.renderer.fontHeight + 2);
    titleOffset = (short) (2 + font.getHeight() - barHeight / 2);

    // Each arrow PNG is read into the same 200-byte array, and its first 147 bytes are decoded. A
    // missing resource or an IOException returns before any command below is created.
    try {
      byte[] imageData = new byte[200];
      InputStream input = this.getClass().getResourceAsStream("b.png");
      if (input == null)
        return;
      input.read(imageData);
      input.close();
      upArrow = Image.createImage(imageData, 0, 147);

      input = this.getClass().getResourceAsStream("c.png");
      if (input == null)
        return;
      input.read(imageData);
      input.close();
      downArrow = Image.createImage(imageData, 0, 147);
    } catch (IOException e) {
      return;
    }

    // init default state commands
    nextCommand = new Command("Next", Command.SCREEN, 0);
    prevCommand = new Command("Prev", Command.SCREEN, 1);
    markCommand = new Command("Mark", Command.SCREEN, 2);
    exitCommand = new Command("Exit", Command.EXIT, 3);

    // init screen specific commands
    okCommand = new Command("OK", Command.SCREEN, 0);
    yesCommand = new Command("Yes", Command.SCREEN, 0);
    noCommand = new Command("No", Command.STOP, 1);
    goCommand = new Command("Go", Command.OK, 0);
    backCommand = new Command("Back", Command.BACK, 10);
    clearCommand = new Command("Clear", Command.SCREEN, 1);
  }

  /**
   * The supplied image is the page body for modes 0 to 5. Mode 6 replaces it with rendered text.
   */
  final void show(Image image, byte screenMode) {
    pageImage = image;
    mode = screenMode;
    this.clearCommands();

    // Each call resets scrolling to the resting position.
    scrollY = barHeight + titleOffset + 2;

    // A mode outside 0 to 6 keeps the previous accentColor and adds no commands.
    switch (screenMode) {
      case 0:
        accentColor = 0x8CEE8C;
        this.addCommand(nextCommand);
        this.addCommand(prevCommand);
        this.addCommand(markCommand);
        this.addCommand(exitCommand);
        break;
      case 1:
        accentColor = 0x8CEE8C;
        this.addCommand(okCommand);
        break;
      case 2:
        accentColor = 0xF6F683;
        this.addCommand(yesCommand);
        this.addCommand(noCommand);
        break;
      case 3:
        accentColor = 0xFF7799;
        this.addCommand(okCommand);
        break;
      case 4:
        accentColor = 0xFFCCFF;
        this.addCommand(okCommand);
        break;
      case 5:
        accentColor = 0xFFCCFF;
        this.addCommand(okCommand);
        break;
      case 6:
        accentColor = 0xD0D0FF;
        this.addCommand(goCommand);
        this.addCommand(backCommand);
        this.addCommand(clearCommand);
        break;
    }

    // Mode 6 renders two blocks: a 50 px header on the bar colour, then the body at the screen
    // width less 10 px on white.
    if (screenMode == 6) {
      byte[][] textPack = {
          {63, 90, 62, -32, 63, 34, -46, -46, -46, -31},
          {72, 124, 83, 46, 23, -32, 73, 119, 113, 34, -32, 80, 106, 46, 44, -32, 81, 98, 90, -32, 70, 106,
              44, -32, 46, 39, -32, 62, 39, 46, 44, -32, 77, 125, 126, 88, -58, -31}
      };

      // These renderer fields are shared state, so each is set before drawing rather than relying
      // on earlier values.
      app.renderer.height = app.renderer.fontHeight;
      app.renderer.width = 50;
      app.renderer.rightToLeft = true;

      app.renderer.background = 0xD0D0FF;

      app.renderer.drawText(textPack[0], (short) 0, (short) textPack[0].length);
      // The buffer is read right after each drawText, before the next call, so each image holds
      // its own call's result.
      headerImage = app.renderer.buffer;

      app.renderer.width = (short) (width - 10);
      app.renderer.background = 0xFFFFFF;
      app.renderer.drawText(textPack[1], (short) 0, (short) textPack[1].length);
      pageImage = app.renderer.buffer;
    } else if (screenMode != 0) {
      byte[][] textPack = {
          {64, 126, 83, 60},
          {65, 83, 82, 126, 88},
          {70, 97, 83},
          {46, 39, 38, 125, 124, 83},
          {44, 46, 63, 83, 46, 23},
          {1, 5, 5, 8, 8, 9},
          {63, 90, 62, -32, 63, 34, -46, -46, -46, -31},
          {72, 124, 83, 46, 23, -32, 73, 119, 113, 34, -32, 80, 106, 46, 44, -32, 81, 98, 90, -32, 70, 106,
              44, -32, 46, 39, -32, 62, 39, 46, 44, -32, 77, 125, 126, 88, -58, -31}
      };

      app.renderer.height = app.renderer.fontHeight;
      app.renderer.width = 40;
      app.renderer.rightToLeft = true;

      app.renderer.background = accentColor;

      // Row screenMode - 1 holds the badge text, so mode 1 uses row 0.
      app.renderer.drawText(textPack[screenMode - 1], (short) 0, (short) textPack[screenMode - 1].length);
      stateImage = app.renderer.buffer;
    }

    this.repaint();
  }

  /**
   * All ten commands are removed so that show() starts from an empty set. Removing a command that
   * is not present has no effect in MIDP.
   */
  private void clearCommands() {
    this.removeCommand(nextCommand);
    this.removeCommand(prevCommand);
    this.removeCommand(markCommand);
    this.removeCommand(exitCommand);
    this.removeCommand(okCommand);
    this.removeCommand(yesCommand);
    this.removeCommand(noCommand);
    this.removeCommand(goCommand);
    this.removeCommand(backCommand);
    this.removeCommand(clearCommand);
  }

  /**
   * The box is four zero-widths plus 10 px of padding. For example, an 8 px digit gives a 42 px
   * box.
   */
  protected final void paint(Graphics g) {
    int badgeX = 0;
    int boxWidth = font.charWidth('0') * 4 + 10;
    g.setFont(font);
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, width, height);

    // The header is right-aligned 5 px from the edge. The digit box is centred 10 px below the
    // body.
    if (mode == 6) {
      g.setColor(0xD0D0FF);
      g.fillRect(0, 0, width, barHeight);
      g.drawImage(headerImage, width - 5, 1, Graphics.RIGHT | Graphics.TOP);
      g.drawImage(pageImage, width - 5, scrollY, Graphics.RIGHT | Graphics.TOP);
      g.drawRect(width / 2 - boxWidth / 2,
          scrollY + pageImage.getHeight() + 10,
          boxWidth,
          2 + font.getHeight());
      g.setColor(0x0);
      g.drawString(digits.toString(), width / 2, scrollY + pageImage.getHeight() + 11, Graphics.TOP | Graphics.HCENTER);
    } else {
      // The page is drawn first, then the title area is painted over it in white. Scrolled content
      // is therefore hidden beneath the bar.
      if (pageImage != null)
        g.drawImage(pageImage, width / 2 + 3, scrollY, Graphics.TOP | Graphics.HCENTER);
      g.fillRect(0, 0, width, barHeight + titleOffset + 2);
      g.setColor(0x99AAFF);
      g.fillRect(0, 0, width, 2 + font.getHeight());
      g.setColor(0xFFFFFF);
      if (mode == 0) {
        g.setColor(0xBBBBAA);
        g.drawImage(headerImage, 2, 1, Graphics.LEFT | Graphics.TOP);
        // The 100 px rounded badge starts 40 px off the left edge, so only a tab shows. The grey
        // copy one pixel lower acts as its shadow.
        badgeX = -40;
        g.fillRoundRect(badgeX, titleOffset + 1, 100 + 1, barHeight, barHeight, barHeight);
        g.setColor(accentColor);
        g.fillRoundRect(badgeX, titleOffset, 100, barHeight, barHeight, barHeight);
        g.drawImage(stateImage, 25, titleOffset + 1, Graphics.TOP | Graphics.HCENTER);
      } else {
        g.setColor(0xFFFFFF);
        g.drawString("Pribeza",
            5, 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xBBBBAA);
        // Here the badge starts 60 px from the right edge and runs past it.
        badgeX = width - 60;
        g.fillRoundRect(badgeX, titleOffset + 1, 100 - 1, barHeight, barHeight, barHeight);
        g.setColor(accentColor);
        g.fillRoundRect(badgeX, titleOffset, 100, barHeight, barHeight, barHeight);
        g.drawImage(stateImage, width - 30, titleOffset + 1, Graphics.TOP | Graphics.HCENTER);
      }
    }

    // This uses the same test as DOWN: the page still extends past the bottom of the screen.
    if (pageImage.getHeight() > height - scrollY)
      g.drawImage(upArrow, 1, height - 8, Graphics.TOP | Graphics.LEFT);

    // This uses the same test as UP: the content has been scrolled above its resting position.
    if (scrollY < barHeight + titleOffset + 2)
      g.drawImage(downArrow, 1, barHeight + titleOffset + 2, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Delegating makes a single press behave like one repeat step.
   */
  protected final void keyPressed(int keyCode) {
    keyRepeated(keyCode);
  }

  protected final void keyRepeated(int keyCode) {
    String keyname = null;
    // UP and DOWN move by one renderer line, using the same bounds that paint uses for the arrows.
    // LEFT and RIGHT act as Prev and Next only in mode 0.
    switch (this.getGameAction(keyCode)) {
      case UP:
        if (scrollY < barHeight + titleOffset + 2)
          scrollY += app.renderer.fontHeight;
        break;
      case DOWN:
        if (pageImage.getHeight() > height - scrollY)
          scrollY -= app.renderer.fontHeight;
        break;
      case LEFT:
        if (mode == 0)
          this.commandAction(prevCommand, this);
        break;
      case RIGHT:
        if (mode == 0)
          this.commandAction(nextCommand, this);
        break;
    }

    // The raw key code is checked separately. A number key that also maps to a game action
    // therefore scrolls and types at once. Digits are appended in every mode, not only mode 6.
    switch (keyCode) {
      case KEY_NUM0:
        if (digits.length() < 4)
          digits.append('0');
        break;
      case KEY_NUM1:
        if (digits.length() < 4)
          digits.append('1');
        break;
      case KEY_NUM2:
        if (digits.length() < 4)
          digits.append('2');
        break;
      case KEY_NUM3:
        if (digits.length() < 4)
          digits.append('3');
        break;
      case KEY_NUM4:
        if (digits.length() < 4)
          digits.append('4');
        break;
      case KEY_NUM5:
        if (digits.length() < 4)
          digits.append('5');
        break;
      case KEY_NUM6:
        if (digits.length() < 4)
          digits.append('6');
        break;
      case KEY_NUM7:
        if (digits.length() < 4)
          digits.append('7');
        break;
      case KEY_NUM8:
        if (digits.length() < 4)
          digits.append('8');
        break;
      case KEY_NUM9:
        if (digits.length() < 4)
          digits.append('9');
        break;
      // Key code -8 deletes the last digit.
      case -8:
        if (digits.length() > 0)
          digits.delete(digits.length() - 1, digits.length());
        break;
      default:
        // The key name is looked up only when there is a digit to delete. Names containing CLEAR
        // or BACK_SPACE act as delete.
        if (digits.length() > 0) {
          keyname = getKeyName(keyCode).toUpperCase();
          if (keyname.indexOf("CLEAR") != -1
              || keyname.indexOf("BACK_SPACE") != -1)
            digits.delete(digits.length() - 1, digits.length());
        }
        break;
    }

    this.repaint();
  }

  /**
   * Dropping these references lets the images be collected.
   */
  private void releaseImages() {
    pageImage = null;
    stateImage = null;
    headerImage = null;
  }

  public final void commandAction(Command c, Displayable d) {
    // Image references are dropped before any command that leaves this screen runs, so they can be
    // collected while the next screen is built. Clear stays here and still paints them.
    if (!c.equals(clearCommand))
      releaseImages();

    // OK, Exit and Back all set state 0 and show the default page.
    if (c.equals(okCommand)) {
      app.state = 0;
      app.showPage(null);
      return;
    }

    // Next and Prev set states 1 and 2 and let the controller act on them. They are also reached
    // from the RIGHT and LEFT keys in mode 0.
    if (c.equals(nextCommand)) {
      app.state = 1;
      app.processState();
      return;
    }

    if (c.equals(prevCommand)) {
      app.state = 2;
      app.processState();
      return;
    }

    if (c.equals(markCommand)) {
      app.showNameForm();
      return;
    }

    if (c.equals(exitCommand)) {
      app.state = 0;
      app.showPage(null);
      return;
    }

    if (c.equals(goCommand)) {
      // The four-digit cap keeps the page number at or below 9999. Leading zeros parse normally,
      // so "0042" becomes 42. No digits asks for page 0, which is out of range.
      app.gotoPage(digits.length() == 0 ? 0 : Integer.parseInt(digits.toString()));
      return;
    }

    if (c.equals(clearCommand)) {
      digits.delete(0, digits.length());
      this.repaint();
      return;
    }

    if (c.equals(backCommand)) {
      app.state = 0;
      app.showPage(null);
      return;
    }
  }

  /**
   * The leftmost 16 px work as a scroll strip. Taps outside it are ignored.
   */
  protected final void pointerPressed(int x, int y) {
    if (x < 16) {
      // The threshold is half the space left after the badge, plus its height. For example, with
      // height 200 and a badge 14 px tall, it is 93 + 14 = 107. Taps below it scroll one way and
      // taps above scroll the other, matching DOWN and UP. Mode 6 has no badge, so its header
      // label, one line tall as well, stands in for it.
      Image badge = mode == 6 ? headerImage : stateImage;
      if (y > (height - badge.getHeight()) / 2 + badge.getHeight()) {
        if (pageImage.getHeight() > height - scrollY)
          scrollY -= app.renderer.fontHeight;
      } else {
        if (scrollY < barHeight + titleOffset + 2)
          scrollY += app.renderer.fontHeight;
      }
      this.repaint();
    }
  }
}
