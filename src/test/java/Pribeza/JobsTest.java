/*
 * Drives the whole MIDlet through Phone, one test per feature: the splash and main menu, reading
 * and turning pages, scrolling, bookmarks, going to a page, the information and message screens,
 * and quitting. Every action goes through Phone.run on the host's event thread, which also paints
 * the current canvas, so each assertion sees the state after queued screen changes have taken
 * effect. Page n starts at byte (n - 1) * pageSize of the book. Messages appear on the reader
 * canvas, and OK on them returns to the main menu, which assertMessage checks.
 */
package Pribeza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** One test for each of the program's jobs, each driving the MIDlet as its host does. */
public class JobsTest {

    /**
     * Reads all of book.chs and subtracts 49 from each byte, giving the bytes that BookReader and
     * PageNavigator expose, as the reader and page tests compare them with this array; available()
     * is taken as the whole length of the resource.
     */
    static byte[] book() throws Exception {
        DataInputStream in = new DataInputStream(JobsTest.class.getResourceAsStream("book.chs"));
        byte[] book = new byte[in.available()];
        in.readFully(book);
        for (int i = 0; i < book.length; i++) {
            book[i] -= 49;
        }
        return book;
    }

    /**
     * Copies the pixels row by row, so the pixel at (x, y) sits at y * width + x, which the screen
     * checks below use.
     */
    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /** Draws text as the information and message screens do. */
    static int[] drawnAsAMessage(Phone phone, byte[] text, int length) {
        // The renderer is the engine's shared one, so its size and background are set here before
        // drawing and the result is read back from renderer.buffer.
        TextRenderer renderer = phone.engine.renderer;
        phone.run(() -> {
            // A box two font lines plus 2 pixels tall and 13 pixels narrower than the screen; item
            // 3's screen and the code-12 message are compared with text drawn at this size.
            renderer.height = (short) (renderer.fontHeight * 2 + 2);
            renderer.width = (short) (phone.engine.screenWidth - 13);
            renderer.background = 0xffffff;
            renderer.drawText(text, (short) 0, (short) length);
        });
        return pixels(renderer.buffer);
    }

    /**
     * Checks that a message is on the reader canvas in the given mode, then presses OK and
     * requires the main menu in mode 0, so the phone is ready for the next step.
     */
    static void assertMessage(Phone phone, int mode) {
        assertSame(phone.reader, phone.current());
        assertEquals(mode, phone.reader.mode);
        phone.run(() -> phone.reader.commandAction(phone.reader.okCommand, phone.reader));
        assertSame(phone.menu, phone.current());
        assertEquals(0, phone.menu.mode);
    }

    /** The screen of the MIDlet that is still starting, found while startApp runs. */
    static Displayable startingScreen() throws Exception {
        // MIDletBridge keeps its contexts in a private static map, reached by reflection, since
        // Phone has not yet returned the MIDlet while startApp runs.
        Field contexts = MIDletBridge.class.getDeclaredField("midletContexts");
        contexts.setAccessible(true);
        try {
            // The key set is copied before looping because startup may change the map; a change
            // during the copy throws, is caught below and gives null, so the caller simply polls
            // again.
            for (Object midlet : new ArrayList<>(((Map<?, ?>) contexts.get(null)).keySet())) {
                if (midlet instanceof Pribeza_2) {
                    DisplayAccess display = MIDletBridge.getMIDletAccess((Pribeza_2) midlet).getDisplayAccess();
                    if (display != null && display.getCurrent() instanceof SplashCanvas) {
                        return display.getCurrent();
                    }
                }
            }
        } catch (RuntimeException concurrentChange) {
        }
        return null;
    }

    @Test
    public void startShowsTheSplashForTwoSecondsThenTheMainMenu() throws Exception {
        // One-element arrays let the watcher thread hand back the splash and the time it was seen.
        Displayable[] splash = new Displayable[1];
        long[] shown = new long[1];
        Thread watcher = new Thread(() -> {
            try {
                // Polls every 5 ms, up to 2000 tries, while the Phone constructor below starts the
                // MIDlet; shown is rewritten on each try, so it ends as the time of the try that
                // found the splash.
                for (int tries = 0; tries < 2000 && splash[0] == null; tries++) {
                    splash[0] = startingScreen();
                    shown[0] = System.currentTimeMillis();
                    Thread.sleep(5);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        // menuShown is taken once the constructor returns; it must be at least 1950 ms after the
        // splash was seen, two seconds less 50 ms of slack for the polling.
        Phone phone = new Phone();
        long menuShown = System.currentTimeMillis();
        // Waits at most one more second; the watcher stops by itself once the splash is found or
        // its tries run out, and as a daemon it cannot hold the JVM open.
        watcher.join(1000);

        assertNotNull("no splash", splash[0]);
        assertTrue(menuShown - shown[0] >= 1950);
        // Painting the splash after it has been replaced is enough to require that its logo was
        // loaded.
        phone.paint(splash[0]);
        assertNotNull("the logo from a.png", ((SplashCanvas) splash[0]).logo);
        assertSame(phone.menu, phone.current());
        assertEquals(0, phone.menu.mode);
        // The main menu has nine items, rows 0 to 8, each drawn as its own image.
        assertEquals(9, phone.menu.itemImages.length);
        assertNotNull(phone.menu.titleImage);

        // The host calls startApp again when it resumes the MIDlet after a pause.
        phone.open(0);
        AppController engine = phone.engine;
        // Item 0 was opened just above, so the reader is on screen; after a pause and a resume
        // sent through MIDletBridge as the host would send them, it must still be on screen with
        // the same controller.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        assertSame("a resume keeps the controller", engine, phone.midlet.engine);
        assertSame(phone.reader, phone.current());
    }

    @Test
    public void mainMenuKeysMoveAndWrapAndFireOrATapOpensTheItem() {
        Phone phone = new Phone();
        MenuCanvas menu = phone.menu;
        // getKeyCode maps a game action to the key code the host would deliver, so the test does
        // not depend on the key layout.
        phone.run(() -> menu.keyPressed(menu.getKeyCode(Canvas.DOWN)));
        assertEquals(1, menu.selected);
        phone.run(() -> menu.keyPressed(menu.getKeyCode(Canvas.UP)));
        // Two UPs from row 1 reach row 0 and then wrap to the last row, 8.
        phone.run(() -> menu.keyPressed(menu.getKeyCode(Canvas.UP)));
        assertEquals(8, menu.selected);
        // With row 8 selected, drawIndex 9 and a positive topItem mean the menu scrolled down so
        // that the last row is drawn.
        assertTrue("item 8 is scrolled into view", menu.drawIndex == 9 && menu.topItem > 0);
        // DOWN from row 8 wraps to row 0 and scrolls back to the top.
        phone.run(() -> menu.keyPressed(menu.getKeyCode(Canvas.DOWN)));
        assertEquals(0, menu.selected);
        assertEquals(0, menu.topItem);

        phone.run(() -> menu.keyPressed(menu.getKeyCode(Canvas.FIRE)));
        assertSame(phone.reader, phone.current());
        // exitCommand on the reader returns to the main menu, so the tap below lands on the menu.
        phone.run(() -> phone.reader.commandAction(phone.reader.exitCommand, phone.reader));
        // Five pixels below rowPositions[0][1] falls in row 1, which turns the same menu canvas
        // into the bookmarks list.
        phone.run(() -> menu.pointerPressed(40, menu.rowPositions[0][1] + 5));
        assertSame(menu, phone.current());
        assertEquals("row 1 opens the bookmarks list", 1, menu.mode);
    }

    @Test
    public void continueReadingShowsTheSavedPageWithItsNumberAndHeader() throws Exception {
        Phone phone = new Phone();
        // A fresh store starts on page 1, as newStore in PartsTest shows, so Continue opens page
        // 1.
        phone.open(0);
        assertSame(phone.reader, phone.current());
        assertEquals(0, phone.reader.mode);
        assertEquals(1, phone.engine.navigator.currentPage);
        // pageData holds two pages from the start of the current page, here the first 2 * pageSize
        // bytes of the book.
        int pageSize = phone.engine.navigator.pageSize;
        byte[] page = new byte[2 * pageSize];
        System.arraycopy(phone.engine.navigator.pageData, 0, page, 0, page.length);
        byte[] expected = new byte[2 * pageSize];
        System.arraycopy(book(), 0, expected, 0, expected.length);
        assertArrayEquals(expected, page);
        assertNotNull(phone.reader.pageImage);
        assertNotNull(phone.reader.stateImage);
        // The reader shows the engine's header image rather than one of its own.
        assertSame(phone.engine.headerImage, phone.reader.headerImage);
    }

    @Test
    public void pagesTurnWithCommandsAndKeysUpToBothEnds() {
        Phone phone = new Phone();
        DigitEntryCanvas reader = phone.reader;
        PageNavigator navigator = phone.engine.navigator;
        phone.open(0);
        // nextCommand and RIGHT each go forward one page, LEFT and prevCommand each go back one:
        // 1, 2, 3, then back to 1.
        phone.run(() -> reader.commandAction(reader.nextCommand, reader));
        assertEquals(2, navigator.currentPage);
        phone.run(() -> reader.keyPressed(reader.getKeyCode(Canvas.RIGHT)));
        assertEquals(3, navigator.currentPage);
        phone.run(() -> reader.keyPressed(reader.getKeyCode(Canvas.LEFT)));
        phone.run(() -> reader.commandAction(reader.prevCommand, reader));
        assertEquals(1, navigator.currentPage);
        assertEquals(0, reader.mode);

        // Going back from page 1 sets navigator status 10 and shows a message in mode 3.
        phone.run(() -> reader.commandAction(reader.prevCommand, reader));
        assertEquals("page 1 has no previous page", 10, navigator.status);
        assertMessage(phone, 3);

        // The last page number: with a 12100-byte book and 240-byte pages it is 12100 / 240 + 1 =
        // 51.
        int last = navigator.bookReader.totalLength / navigator.pageSize + 1;
        // The loop assumes this resumes on page 1, where the steps above left the reader.
        phone.open(0);
        for (int page = 2; page <= last; page++) {
            phone.run(() -> reader.commandAction(reader.nextCommand, reader));
            assertEquals(0, reader.mode);
        }
        assertEquals(last, navigator.currentPage);
        // Next on the last page keeps the page, sets engine state 2 and shows the end-of-book
        // message in mode 1.
        phone.run(() -> reader.commandAction(reader.nextCommand, reader));
        assertEquals(last, navigator.currentPage);
        assertEquals("end of the book", 2, phone.engine.state);
        assertMessage(phone, 1);
    }

    @Test
    public void aLongPageScrollsWithKeysAndTapsWhileTheArrowsShowThereIsMore() {
        Phone phone = new Phone();
        DigitEntryCanvas reader = phone.reader;
        phone.open(0);
        // scrollY is where the top of the page image is drawn; each step down lowers it by one
        // font line.
        int top = reader.scrollY;
        int line = phone.engine.renderer.fontHeight;
        // The page must be taller than the area below top, or there would be nothing to scroll.
        assertTrue(reader.pageImage.getHeight() > reader.height - top);
        int[] screen = pixels(phone.paint(reader));
        // The down arrow is sampled at (5, height - 6) and the up arrow at (5, top + 2); a pixel
        // that is not white means the arrow is drawn.
        assertTrue("more below: arrow at the bottom", screen[(reader.height - 6) * reader.width + 5] != 0xffffff);

        phone.run(() -> reader.keyPressed(reader.getKeyCode(Canvas.DOWN)));
        assertEquals(top - line, reader.scrollY);
        screen = pixels(phone.paint(reader));
        assertTrue("more above: arrow at the top", screen[(top + 2) * reader.width + 5] != 0xffffff);
        // A tap near the bottom of the screen scrolls down one line, as DOWN does.
        phone.run(() -> reader.pointerPressed(5, reader.height - 10));
        assertEquals(top - 2 * line, reader.scrollY);
        // Forty presses are more than the page needs, so scrolling must stop once the bottom of
        // the image is on screen.
        for (int i = 0; i < 40; i++) {
            phone.run(() -> reader.keyPressed(reader.getKeyCode(Canvas.DOWN)));
        }
        assertTrue("stops at the bottom", reader.pageImage.getHeight() <= reader.height - reader.scrollY);
        screen = pixels(phone.paint(reader));
        // At the bottom the down-arrow pixel is white again, since nothing more lies below.
        assertEquals(0xffffff, screen[(reader.height - 6) * reader.width + 5] & 0xffffff);

        // The tap near the top and the UP presses after it must bring scrollY back exactly to its
        // starting value and no further.
        phone.run(() -> reader.pointerPressed(5, 40));
        phone.run(() -> reader.keyPressed(reader.getKeyCode(Canvas.UP)));
        for (int i = 0; i < 40; i++) {
            phone.run(() -> reader.keyPressed(reader.getKeyCode(Canvas.UP)));
        }
        assertEquals("stops at the top", top, reader.scrollY);
    }

    @Test
    public void markStoresANamedBookmarkAtTheStartOfThePage() {
        Phone phone = new Phone();
        DigitEntryCanvas reader = phone.reader;
        PageNavigator navigator = phone.engine.navigator;
        phone.open(0);
        // Marking on page 2 must store the offset where page 2 starts, which is pageSize.
        phone.run(() -> reader.commandAction(reader.nextCommand, reader));
        phone.run(() -> reader.commandAction(reader.markCommand, reader));
        NameForm form = phone.engine.nameForm;
        assertSame(form, phone.current());
        // Typing the name and pressing OK happen in one step on the event thread, as the host
        // would deliver them.
        phone.run(() -> {
            form.nameField.setString("Mine");
            form.commandAction(form.okCommand, form);
        });
        assertSame(reader, phone.current());
        assertEquals(0, reader.mode);
        assertEquals(2, navigator.currentPage);
        // The new bookmark is appended as the last entry of the table.
        IndexEntry[] entries = navigator.getRecords();
        IndexEntry mine = entries[entries.length - 1];
        assertEquals(navigator.pageSize, mine.offset);
        // The stored name is the typed text with each byte negated, so negating again gives back
        // "Mine".
        assertEquals("Mine", new String(new byte[]{(byte) -mine.data[0], (byte) -mine.data[1],
                (byte) -mine.data[2], (byte) -mine.data[3]}));

        // Back on the name form cancels the mark and goes to the main menu, not to the reader.
        phone.run(() -> reader.commandAction(reader.markCommand, reader));
        phone.run(() -> form.commandAction(form.backCommand, form));
        assertSame(phone.menu, phone.current());
        assertEquals(0, phone.menu.mode);

        phone.open(0);
        // Pads the table straight through the store up to its limit of 50 entries, so the next
        // mark must fail.
        for (int i = entries.length; i < 50; i++) {
            navigator.store.addEntry("x".getBytes(), 0);
        }
        phone.run(() -> reader.commandAction(reader.markCommand, reader));
        phone.run(() -> form.commandAction(form.okCommand, form));
        // A full table sets status 7, adds nothing and shows a message in mode 3.
        assertEquals("a full table", 7, navigator.status);
        assertEquals(50, navigator.getRecords().length);
        assertMessage(phone, 3);
    }

    @Test
    public void bookmarksListOpensAndDeletesEntries() {
        Phone phone = new Phone();
        MenuCanvas menu = phone.menu;
        PageNavigator navigator = phone.engine.navigator;
        // Item 1 shows the bookmarks list in mode 1, one row image per stored entry; the store
        // starts with more than one entry.
        phone.open(1);
        assertSame(menu, phone.current());
        assertEquals(1, menu.mode);
        IndexEntry[] chapters = navigator.getRecords();
        assertTrue(chapters.length > 1);
        assertEquals(chapters.length, menu.itemImages.length);

        phone.run(() -> menu.keyPressed(menu.getKeyCode(Canvas.DOWN)));
        // Selecting row 1 opens the page holding its offset, offset / pageSize + 1: an offset of
        // 500 with 240-byte pages opens page 3.
        phone.run(() -> menu.commandAction(menu.selectCommand, menu));
        assertSame(phone.reader, phone.current());
        assertEquals(chapters[1].offset / navigator.pageSize + 1, navigator.currentPage);

        phone.run(() -> phone.reader.commandAction(phone.reader.exitCommand, phone.reader));
        phone.open(1);
        // The list opens with row 0 selected, so Delete removes the first entry and the rest move
        // up, as the offset check below shows; the list stays on screen.
        phone.run(() -> menu.commandAction(menu.deleteCommand, menu));
        assertSame(menu, phone.current());
        assertEquals(1, menu.mode);
        assertEquals(chapters.length - 1, menu.itemImages.length);
        assertEquals(chapters[1].offset, navigator.getRecords()[0].offset);
        phone.run(() -> menu.commandAction(menu.backCommand, menu));
        assertEquals(0, menu.mode);

        phone.open(1);
        // Deleting the remaining entries one by one empties the list.
        for (int i = 1; i < chapters.length; i++) {
            phone.run(() -> menu.commandAction(menu.deleteCommand, menu));
        }
        assertEquals(0, menu.data.length);
        // onEventThread runs Select without the paint pass that run adds.
        phone.onEventThread(() -> menu.commandAction(menu.selectCommand, menu));
        assertSame("Select on an empty list does nothing", menu, phone.current());
        assertEquals(1, menu.mode);
        // DOWN on an empty list must not fail, and Back still returns to the main menu.
        phone.run(() -> menu.keyPressed(menu.getKeyCode(Canvas.DOWN)));
        phone.run(() -> menu.commandAction(menu.backCommand, menu));
        assertEquals(0, menu.mode);
    }

    @Test
    public void aTapOnAScrolledListOpensTheRowUnderIt() {
        Phone phone = new Phone();
        MenuCanvas menu = phone.menu;
        PageNavigator navigator = phone.engine.navigator;
        // Pads the table to eight entries, then adds a ninth whose ten-letter name needs two
        // lines, at the start of page 6 (offset 5 * pageSize).
        for (int i = navigator.getRecords().length; i < 8; i++) {
            navigator.store.addEntry("x".getBytes(), 0);
        }
        navigator.store.addEntry("mmmmmmmmmm".getBytes(), 5 * navigator.pageSize);
        phone.open(1);
        assertTrue("the last row takes two lines", menu.itemImages[8].getHeight() > phone.engine.renderer.fontHeight);
        // UP from row 0 wraps to row 8 and scrolls the list, so the rows are no longer at their
        // unscrolled places.
        phone.run(() -> menu.keyPressed(menu.getKeyCode(Canvas.UP)));
        assertTrue(menu.topItem > 0 && menu.drawIndex == 9);
        // The tap just above yOffset must be mapped through the scroll to row 8, which opens page
        // 6.
        phone.run(() -> menu.pointerPressed(40, menu.yOffset - 5));
        assertSame(phone.reader, phone.current());
        assertEquals(6, navigator.currentPage);
    }

    @Test
    public void goToPageTakesUpToFourDigitsAndOpensThePage() {
        Phone phone = new Phone();
        DigitEntryCanvas reader = phone.reader;
        phone.open(2);
        assertSame(reader, phone.current());
        // Item 2 puts the reader in mode 6, where the number keys type a page number.
        assertEquals(6, reader.mode);
        // Five digits are pressed but at most four are kept.
        for (int key : new int[]{Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5}) {
            phone.run(() -> reader.keyPressed(key));
        }
        assertEquals("1234", reader.digits.toString());
        // Key code -8 deletes the last digit.
        phone.run(() -> reader.keyPressed(-8));
        assertEquals("123", reader.digits.toString());
        phone.run(() -> reader.commandAction(reader.clearCommand, reader));
        assertEquals("", reader.digits.toString());
        // Clear empties the digits and leaves the digit entry on screen.
        assertSame(reader, phone.current());

        phone.run(() -> reader.keyPressed(Canvas.KEY_NUM5));
        // Go with "5" opens page 5 and returns the reader to mode 0.
        phone.run(() -> reader.commandAction(reader.goCommand, reader));
        assertEquals(0, reader.mode);
        assertEquals(5, phone.engine.navigator.currentPage);

        phone.run(() -> reader.commandAction(reader.exitCommand, reader));
        phone.open(2);
        // The earlier 5 is still held, so pressing 9 gives 59, past the last page: engine state 4
        // and a message in mode 3.
        phone.run(() -> reader.keyPressed(Canvas.KEY_NUM9));
        phone.run(() -> reader.commandAction(reader.goCommand, reader));
        assertEquals("page 59 is out of range", 4, phone.engine.state);
        assertMessage(phone, 3);

        phone.open(2);
        // A tap near the bottom in this mode must not break the entry; after Clear, Go with no
        // digits fails the same way.
        phone.run(() -> reader.pointerPressed(5, reader.height - 10));
        phone.run(() -> reader.commandAction(reader.clearCommand, reader));
        phone.run(() -> reader.commandAction(reader.goCommand, reader));
        assertEquals("no digits is out of range too", 4, phone.engine.state);
        assertMessage(phone, 3);

        phone.open(2);
        // Back from the digit entry returns to the main menu.
        phone.run(() -> reader.commandAction(reader.backCommand, reader));
        assertSame(phone.menu, phone.current());
    }

    @Test
    public void informationScreensShowTheirTextsAndItem3ThePageCount() throws Exception {
        Phone phone = new Phone();
        PageNavigator navigator = phone.engine.navigator;
        // Item 3 shows the page count after the end of the book was reached, too.
        phone.open(0);
        // Jumps to the last page and goes past it, so the end-of-book state is set before the
        // information items are opened.
        phone.run(() -> phone.engine.gotoPage(navigator.bookReader.totalLength / navigator.pageSize + 1));
        phone.run(() -> phone.reader.commandAction(phone.reader.nextCommand, phone.reader));
        assertMessage(phone, 1);
        // Expected reader modes for items 3 to 7: item 5 uses mode 4, the others mode 5.
        int[] modes = {5, 5, 4, 5, 5};
        for (int item = 3; item <= 7; item++) {
            phone.open(item);
            assertEquals(modes[item - 3], phone.reader.mode);
            // Each information text is taller than a two-line message box.
            assertTrue(phone.reader.pageImage.getHeight() > 2 * phone.engine.renderer.fontHeight + 2);
            if (item == 3) {
                // Item 3 must match a fixed 179-byte text taken from a.png and drawn as a message,
                // with the page count written into it as two digit bytes, ones at 177 and tens at
                // 178.
                DataInputStream in = new DataInputStream(JobsTest.class.getResourceAsStream("a.png"));
                in.skipBytes(1430);
                byte[] text = new byte[187];
                in.readFully(text);
                // Pages rounded up: for 12100 bytes and 240-byte pages that is 51, so bytes 177
                // and 178 become 1 and 5.
                int pages = (navigator.bookReader.totalLength + navigator.pageSize - 1) / navigator.pageSize;
                // Two digit bytes can only hold counts from 10 to 99.
                assertTrue(pages > 9 && pages < 100);
                text[177] = (byte) (pages % 10);
                text[178] = (byte) (pages / 10);
                assertArrayEquals(drawnAsAMessage(phone, text, 179), pixels(phone.reader.pageImage));
            }
            assertMessage(phone, phone.reader.mode);
        }
    }

    @Test
    public void messagesShowTheirCodesAndUnknownCodesAsDigits() throws Exception {
        Phone phone = new Phone();
        // loadMessage is private, so it is called by reflection on the event thread after the
        // engine state is set to the code to show.
        Method loadMessage = AppController.class.getDeclaredMethod("loadMessage");
        loadMessage.setAccessible(true);
        int[] codes = {1, 3, 4, 5, 7, 10, 11};
        int[][] images = new int[codes.length][];
        for (int i = 0; i < codes.length; i++) {
            phone.engine.state = (byte) codes[i];
            phone.run(() -> {
                try {
                    loadMessage.invoke(phone.engine);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            images[i] = pixels(phone.reader.pageImage);
            // Code 4 shows in mode 1 and the others in mode 3.
            assertMessage(phone, codes[i] == 4 ? 1 : 3);
        }
        assertArrayEquals("codes 1, 3 and 5 share a message", images[0], images[1]);
        assertArrayEquals(images[0], images[3]);
        // Neighbouring codes in the list must look different: 4 from 5, 5 from 7, 7 from 10 and 10
        // from 11.
        for (int i = 3; i < codes.length; i++) {
            assertFalse(java.util.Arrays.equals(images[i - 1], images[i]));
        }

        // A bookmark past the end of the book cannot be opened: code 12, shown as its digits.
        phone.engine.navigator.store.addEntry("far".getBytes(), 99999);
        // Opens the list, then its last row, which is the bookmark just added.
        phone.open(1);
        phone.open(phone.menu.data.length - 1);
        // The digits come ones first, as in item 3's page count, so 12 is drawn as the bytes 2 and
        // 1.
        assertArrayEquals(drawnAsAMessage(phone, new byte[]{2, 1}, 2), pixels(phone.reader.pageImage));
        assertMessage(phone, 3);
    }

    @Test
    public void quitFromTheMenuSavesThePageAndBookmarksForTheNextStart() {
        Phone phone = new Phone();
        DigitEntryCanvas reader = phone.reader;
        phone.open(0);
        // Two turns from page 1 leave the reader on page 3, the page the next start must resume.
        phone.run(() -> reader.commandAction(reader.nextCommand, reader));
        phone.run(() -> reader.commandAction(reader.nextCommand, reader));
        phone.run(() -> reader.commandAction(reader.markCommand, reader));
        NameForm form = phone.engine.nameForm;
        phone.run(() -> {
            form.nameField.setString("Here");
            form.commandAction(form.okCommand, form);
        });
        phone.run(() -> reader.commandAction(reader.exitCommand, reader));
        int bookmarks = phone.engine.navigator.getRecords().length;
        // Row 8 of the main menu quits: the navigator is dropped and the MIDlet is destroyed, so
        // its context leaves MIDletBridge.
        phone.onEventThread(() -> {
            phone.menu.selected = 8;
            phone.menu.commandAction(phone.menu.selectCommand, phone.menu);
        });
        assertNull(phone.engine.navigator);
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));

        // The next start opens the same store and resumes from it.
        PageNavigator next = new PageNavigator();
        // A new navigator with 240-byte pages opens the same store as the next start would; reload
        // must restore page 3 and every bookmark.
        next.pageSize = 240;
        next.init();
        next.reload();
        assertEquals(0, next.status);
        assertEquals(3, next.currentPage);
        IndexEntry[] entries = next.getRecords();
        assertEquals(bookmarks, entries.length);
        // The newest bookmark is still the last entry, and its first byte is 'H' negated.
        assertEquals(-'H', entries[bookmarks - 1].data[0]);
    }

    @Test
    public void exitOnTheMainMenuQuitsToo() {
        Phone phone = new Phone();
        // exitCommand on the main menu ends the MIDlet just as the quit row does.
        phone.onEventThread(() -> phone.menu.commandAction(phone.menu.exitCommand, phone.menu));
        assertNull(phone.engine.navigator);
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));
    }
}
