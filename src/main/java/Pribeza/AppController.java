/*
 * Drives the reader's screens from one state byte. The constructor builds the renderer, loads its
 * glyphs, derives the page size from the screen and font, initialises the navigator and renders
 * the header label. Page moves and jumps call the navigator, then either render the fetched page
 * through showCurrentPage or turn the navigator's status into a message through loadMessage; both
 * end in showPage, which picks the canvas from state. The renderer is shared: each caller sets its
 * width, height, background and direction before drawing and takes the result from its buffer
 * field.
 */
package Pribeza;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

final class AppController {
   Pribeza_2 midlet;
   MenuCanvas menuCanvas;
   DigitEntryCanvas readerCanvas;
   int screenWidth;
   int screenHeight;
   TextRenderer renderer;
   /**
    * Selects the screen in showPage and, after a failure, carries the error code that loadMessage
    * turns into text; loadMessage always leaves it at 2 or 4.
    */
   byte state;
   PageNavigator navigator;
   NameForm nameForm;
   /**
    * Scratch space for toDigits; ten places hold any non-negative int.
    */
   byte[] digits = new byte[10];
   Image headerImage = null;

   int[] palette = {0, 16777215, 13619199, 10994143, 13314491, 16777096, 13434815, 8627843, 15987639, 11513609, 15859894, 10630791, 13684991, 5658282, 16764032, 11173177, 16764159, 10033049, 12303291};

   public AppController(Pribeza_2 midlet, int width, int height) {
      this.midlet = midlet;
      this.screenWidth = width;
      this.screenHeight = height;
      this.renderer = new TextRenderer();
      // Used only for the page size below; it comes back as 10 when glyph loading fails.
      int averageWidth = this.renderer.loadGlyphs();
      this.menuCanvas = new MenuCanvas(this);
      this.readerCanvas = new DigitEntryCanvas(this);
      // Number of text bytes that roughly fill one screen.
      short pageSize = (short)((width - this.renderer.fontHeight - 13) * (height - 30) / (this.renderer.fontHeight * averageWidth));
      // With width 176, height 208, fontHeight 15 and average width 6: (176 - 15 - 13) * 178 / 90
      // = 292 bytes. The 13 and 30 match the margins showCurrentPage draws with.
      this.navigator = new PageNavigator();
      // pageSize is set before init because init sizes the reader buffer and pageData at twice it,
      // and maxLength makes drawWrapped cut each page at that same size.
      this.navigator.pageSize = pageSize;
      this.renderer.maxLength = this.navigator.pageSize;
      this.navigator.init();
      // Drawn once here and handed to readerCanvas on every page view; it is drawn before the
      // failure check, so the header exists even when init failed.
      this.drawHeader();
      // A failed init leaves its status code in state.
      if (this.navigator.status != 0) {
         this.state = this.navigator.status;
      }

   }

   /**
    * Shows the given image on the screen chosen by state: 0 is the menu, 1 the reader with a
    * page-number strip and the header, and any other value the reader in mode state - 1, so state
    * 4 gives mode 3.
    */
   final void showPage(Image image) {
      Canvas canvas;
      switch(this.state) {
      case 0:
         this.menuCanvas.showMode((byte)0);
         canvas = this.menuCanvas;
         break;
      case 1:
         // The page image arrives as a parameter before this draw replaces renderer.buffer, so it
         // is not lost. Digits come least significant first and right-to-left drawing puts the
         // first one at the right edge, so page 123 reads 123.
         byte[] pageDigits = this.toDigits(this.navigator.currentPage);
         this.renderer.background = 9236108;
         this.renderer.width = 45;
         this.renderer.height = this.renderer.fontHeight;
         this.renderer.rightToLeft = true;
         this.renderer.drawText(pageDigits, (short)0, (short)pageDigits.length);
         this.readerCanvas.stateImage = this.renderer.buffer;
         this.readerCanvas.headerImage = this.headerImage;
         this.readerCanvas.show(image, (byte)0);
         canvas = this.readerCanvas;
         break;
      default:
         this.readerCanvas.show(image, (byte)(this.state - 1));
         canvas = this.readerCanvas;
      }

      Display.getDisplay(this.midlet).setCurrent(canvas);
   }

   private void drawHeader() {
      byte labelLength = (byte)this.navigator.labelBytes.length;
      this.renderer.background = 10070783;
      this.renderer.width = (short)(this.screenWidth - 4);
      this.renderer.height = this.renderer.fontHeight;
      this.renderer.rightToLeft = true;
      this.renderer.drawText(this.navigator.labelBytes, (short)0, (short)labelLength);
      this.headerImage = this.renderer.buffer;
   }

   /**
    * Moves the navigator by state: 0 seeks the saved page again, 1 goes forward, 2 goes back; any
    * other value leaves it in place and acts on its last status. A nonzero status becomes the
    * state and a message, otherwise the fetched page is shown.
    */
   final void processState() {
      switch(this.state) {
      case 0:
         this.navigator.reload();
         break;
      case 1:
         this.navigator.nextPage();
         break;
      case 2:
         this.navigator.previousPage();
      }

      if (this.navigator.status != 0) {
         this.state = this.navigator.status;
         this.loadMessage();
      } else {
         this.showCurrentPage();
      }

   }

   /**
    * Saves a bookmark at the current page's start offset. On failure state 7 selects its message;
    * on success state 0 seeks the saved page again and redraws it.
    */
   final void addBookmark(String text) {
      this.navigator.addEntry(text);
      if (this.navigator.status != 0) {
         this.state = 7;
         this.loadMessage();
      } else {
         this.state = 0;
         this.processState();
      }
   }

   final void showNameForm() {
      if (this.nameForm == null) {
         this.nameForm = new NameForm(this);
      }

      Display.getDisplay(this.midlet).setCurrent(this.nameForm);
   }

   /**
    * Builds one byte row per bookmark for the menu: its text, then -31 (a zero-width break for
    * drawText) and -32 (a space), two fixed bytes, the page digits, a closing byte, and space
    * padding up to the text length plus 8.
    */
   final void showBookmarks() {
      IndexEntry[] entries = this.navigator.getRecords();
      byte[][] rows = new byte[entries.length][];

      for(int index = 0; index < entries.length; ++index) {
         rows[index] = new byte[entries[index].length + 8];
         System.arraycopy(entries[index].data, 0, rows[index], 0, entries[index].length);
         rows[index][entries[index].length] = -31;
         rows[index][entries[index].length + 1] = -32;
         rows[index][entries[index].length + 2] = -41;
         rows[index][entries[index].length + 3] = 51;
         // The page comes back from the stored offset: with pageSize 292, offset 584 gives 584 /
         // 292 + 1 = 3.
         byte[] pageDigits = this.toDigits(entries[index].offset / this.navigator.pageSize + 1);
         System.arraycopy(pageDigits, 0, rows[index], entries[index].length + 4, pageDigits.length);
         rows[index][entries[index].length + 3 + pageDigits.length + 1] = -40;
         // Example: a 5-byte entry on page 3 makes a 13-byte row; the digit lands at index 9, the
         // closing byte at 10, and pad starts at 5 + 3 + 1 = 9, raised to 11 below, so indexes 11
         // and 12 become spaces.
         byte pad = (byte)(entries[index].length + 3 + pageDigits.length);

         // Fill the rest of the row with spaces.
         for(pad = (byte)(pad + 2); rows[index].length > pad; ++pad) {
            rows[index][pad] = -32;
         }
      }

      this.menuCanvas.data = rows;
      this.menuCanvas.showMode((byte)1);
      Display.getDisplay(this.midlet).setCurrent(this.menuCanvas);
   }

   /**
    * Renders the page bytes into an image 13 pixels narrower and 30 shorter than the screen, then
    * shows it with state 1 so the page-number strip is added.
    */
   private void showCurrentPage() {
      this.renderer.rightToLeft = true;
      this.renderer.background = 16777215;
      this.renderer.width = (short)(this.screenWidth - 13);
      this.renderer.height = (short)(this.screenHeight - 30);
      this.renderer.drawWrapped(this.navigator.pageData, this.navigator.bytesRead);
      this.state = 1;
      this.showPage(this.renderer.buffer);
   }

   final void removeEntry(byte entry) {
      this.navigator.removeEntry(entry);
      this.showBookmarks();
   }

   /**
    * Accepts pages 1 to totalLength / pageSize + 1: with 1000 bytes and pageSize 292 that is 1 to
    * 4. A page outside that range or a failed read sets state 11, which loadMessage maps to its
    * last message.
    */
   final void gotoPage(int page) {
      if (page >= 1 && page <= this.navigator.bookReader.totalLength / this.navigator.pageSize + 1) {
         this.navigator.seekPage((short)page);
         if (this.navigator.status != 0) {
            this.state = 11;
            this.loadMessage();
         } else {
            this.showCurrentPage();
         }
      } else {
         this.state = 11;
         this.loadMessage();
      }
   }

   /**
    * entry indexes the array getRecords returns. A failed seek sets state 12, which has no message
    * of its own, so loadMessage shows it as the number 12.
    */
   final void openEntry(byte entry) {
      int page = this.navigator.getRecords()[entry].offset / this.navigator.pageSize + 1;
      this.navigator.seekPage((short)page);
      if (this.navigator.status != 0) {
         this.state = 12;
         this.loadMessage();
      } else {
         this.showCurrentPage();
      }
   }

   private void releaseNavigator() {
      if (this.navigator != null) {
         this.navigator.flush();
      }

   }

   /**
    * Flushes, then closes and drops the navigator and the screens; after this the controller can
    * no longer draw or change pages.
    */
   final void destroyAll() {
      this.releaseNavigator();
      this.navigator.close();
      this.navigator = null;
      this.renderer = null;
      this.menuCanvas = null;
      this.readerCanvas = null;
   }

   final void quit() {
      this.midlet.destroyApp(true);
      this.midlet = null;
   }

   /**
    * Loads text for screens 3 to 7 from the a.png resource: screen s skips offsets[s - 3] bytes
    * and reads offsets[s + 2], so screen 4 skips 1617 and reads 283. If the resource cannot be
    * read the method returns and the display stays as it was.
    */
   final void showInfoScreen(byte screen) {
      // Offsets into a.png for screens 3 to 7, followed by their lengths.
      short[] offsets = new short[]{1430, 1617, 1900, 2208, 2529, 187, 283, 308, 321, 366};

      byte[] text;
      try {
         InputStream stream = this.getClass().getResourceAsStream("a.png");
         stream.skip(offsets[screen - 3]);
         text = new byte[offsets[screen + 2]];
         stream.read(text, 0, offsets[screen + 2]);
         stream.close();
      } catch (Exception e) {
         return;
      }

      this.renderer.height = (short)(this.renderer.fontHeight * 2 + 2);
      this.renderer.width = (short)(this.screenWidth - 13);
      this.renderer.rightToLeft = true;
      this.renderer.background = 16777215;
      switch(screen) {
      case 3:
         // Only a failed init is shown here, not a code left by the last page read.
         this.navigator.status = 0;
         if (this.navigator.bookReader == null || this.navigator.bookReader.totalLength == 0) {
            this.navigator.init();
         }

         if (this.navigator.status != 0) {
            this.state = this.navigator.status;
            this.loadMessage();
            return;
         }

         // Rounds up: 1000 bytes at 292 per page gives 3 remainder 124, so 4 pages.
         int pageCount = this.navigator.bookReader.totalLength / this.navigator.pageSize;
         if (this.navigator.bookReader.totalLength % this.navigator.pageSize != 0) {
            ++pageCount;
         }

         // The page count goes into the last ten bytes of the text.
         byte[] countDigits = this.toDigits(pageCount);
         System.arraycopy(countDigits, 0, text, text.length - 10, countDigits.length);
         this.state = 6;
         // Draws only up to the last digit, so the unused part of the ten reserved bytes is not
         // drawn.
         this.renderer.drawText(text, (short)0, (short)(text.length - 10 + countDigits.length));
         this.showPage(this.renderer.buffer);
         return;
      }

      // Screen 5 shows as reader mode 4 and the others as mode 5, through showPage's state - 1.
      this.state = (byte)(screen == 5 ? 5 : 6);
      this.renderer.drawText(text, (short)0, (short)text.length);
      this.showPage(this.renderer.buffer);
   }

   // Renders the message for the current error state; unknown codes are shown as numbers.
   private void loadMessage() {
      byte[][] messages = new byte[][]{{73, 119, 113, 34, 24, -32, 76, 107, 103, -32, 62, 67, 106, 44, -32, 81, 88, 39, 46, 44, -46},
              {80, 97, 83, 79, 25, 34, 24, -32, 39, 82, 105, -32, 77, 109, 83, 40, -32, 63, 34, -32, 64, 83, 82, 83,
              61, -32, 46, 71, 126, 88, -32, 13, 63, 83, -32, 15, 46, 47, 62, 24, -32, 80, 106, 75, 120, 126, 86, -32,
              63, 90, 39, 24, -32, 72, 124, 83, -32, 13, 79, 97, 119, 83, -32, 81, 98, 90, 39, 42, -32, 70, 106, 44,
              -32, 46, 39, -32, 67, 27, 86, -32, 39, 46, 39, 82, 34, -32, 70, 88, 80, 83, 42, -32, 62, -32, 80, 113,
              117, 106, 79, 83, 42, -32, 80, 119, 126, 88, 65, 90, -32, 13, 63, 90, 39, 24, -32, 80, 83, -32, 39, 46,
              71, 83, 59, -32, 81, 124, 83, 82, 126, 88, -46, -13, -99, -111, -110, -116, -97, -99, -116, -64, -65,
              -115, -97, -110, -65, -102, -122, -97, -114, -46, -99, -111, -109, -13, 63, 90, 39, 24, -32, 70, 90, 82,
              88, -32, 44, 82, 122, 90, -32, 80, 113, 117, 106, 79, 83, 42, -32, 63, 34, -32, 75, 90, 62, 72, 122, 83,
              23, -32, 38, 83, 24, -32, 80, 25, 109, 107, 90, -32, 80, 90, 39, 67, 25, 34, -32, 75, 90, 80, 83, 82,
              126, 88, -46},
              {79, 97, 119, 83, -32, 81, 90, 60, -32, 39, 75, 91, 39, 46, -32, 46, 39, -32, 80, 111, 88, 44, 39, -32,
              81, 117, 84, -32, 81, 124, 83, 82, 126, 88, -46},
              {72, 124, 83, -32, 80, 35, 65, 106, 39, 81, 126, 88, -32, 69, 88, 39, 77, 110, 90, -32, 0, 5, -32, -34,
              -31, -32, 73, 119, 113, 34, -32, 80, 27, 104, -34, -31, -32, 44, 39, 72, 109, 34, -32, 63, 83, 72, 126,
              88, -46},
              {73, 119, 113, 34, -32, 80, 106, 46, 44, -32, 81, 98, 90, -32, 62, 67, 106, 44, -32, 81, 88, 39, 46, 44,
              -46}};
      byte[] message;
      // Messages start in a two-line area; longer text grows the image downward as drawText wraps.
      this.renderer.height = (short)(this.renderer.fontHeight * 2 + 2);
      this.renderer.width = (short)(this.screenWidth - 13);
      this.renderer.rightToLeft = true;
      this.renderer.background = 16777215;
      // Codes 1, 3 and 5 share one message. Every branch resets state to 4 except code 4, which
      // goes to 2, so showPage gives code 4's message reader mode 1 and all the others mode 3.
      switch(this.state) {
      case 1:
      case 3:
      case 5:
         this.state = 4;
         message = messages[2];
         this.renderer.drawText(message, (short)0, (short)message.length);
         break;
      case 4:
         this.state = 2;
         message = messages[1];
         this.renderer.drawText(message, (short)0, (short)message.length);
         break;
      case 7:
         this.state = 4;
         message = messages[3];
         this.renderer.drawText(message, (short)0, (short)message.length);
         break;
      case 10:
         this.state = 4;
         message = messages[0];
         this.renderer.drawText(message, (short)0, (short)message.length);
         break;
      case 11:
         this.state = 4;
         message = messages[4];
         this.renderer.drawText(message, (short)0, (short)message.length);
         break;
      default:
         message = this.toDigits(this.state);
         this.renderer.drawText(message, (short)0, (short)message.length);
         this.state = 4;
         break;
      }

      this.showPage(this.renderer.buffer);
   }

   // Splits a number into its decimal digits, least significant first.
   private byte[] toDigits(int value) {
      byte count = 0;

      for(; value > 9; value /= 10) {
         this.digits[count] = (byte)(value % 10);
         ++count;
      }

      this.digits[count] = (byte)value;
      // Example: 1234 gives {4, 3, 2, 1} and 0 gives {0}. The result is a fresh array, so callers
      // may keep it while digits is reused.
      byte[] result = new byte[count + 1];
      System.arraycopy(this.digits, 0, result, 0, count + 1);
      return result;
   }
}
