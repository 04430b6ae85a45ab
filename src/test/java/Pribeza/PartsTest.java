/*
 * Tests the pieces under the jobs on one Phone shared by the whole class: SaveStore directly under
 * store names of its own, and the engine's TextRenderer and bookmark rows through that phone.
 * Because the phone is shared, the renderer's size and any bookmark added here carry over into
 * later tests of the class.
 */
package Pribeza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on: the bookmark store, the text renderer and the list rows. */
public class PartsTest {
    static Phone phone;

    @BeforeClass
    public static void start() {
        phone = new Phone();
    }

    /**
     * A new store name must open as new, with open returning false, and start on page 1.
     */
    static SaveStore newStore(String name) {
        SaveStore store = new SaveStore();
        store.storeName = name;
        assertFalse("a new store", store.open());
        assertEquals(1, store.page);
        return store;
    }

    @Test
    public void storeKeepsTheLevelAndTheTableAcrossClose() {
        SaveStore store = newStore("keep");
        IndexEntry entry = new IndexEntry();
        entry.length = 3;
        // 70000 does not fit in 16 bits, so the check below shows an offset keeps its full value
        // across close and open.
        entry.offset = 70000;
        entry.data = new byte[]{-65, -66, -67, 0, 0, 0, 0, 0, 0, 0};
        store.save(new IndexEntry[]{entry});
        // The page is changed after save, so only close can have written the 300 that the reopened
        // store reads.
        store.page = 300;
        store.close();
        assertEquals(0, store.status);

        SaveStore again = new SaveStore();
        again.storeName = "keep";
        assertTrue(again.open());
        assertEquals(300, again.page);
        again.load();
        assertEquals(1, again.entries.length);
        assertEquals(70000, again.entries[0].offset);
        assertEquals(3, again.entries[0].length);
        assertArrayEquals(entry.data, again.entries[0].data);
    }

    @Test
    public void storeTakesFiftyEntriesAndRemovesByShifting() {
        SaveStore store = newStore("full");
        // Fills the store to its 50 entries; the 51st sets status 7 and leaves the table as it
        // was.
        for (int i = 0; i < 50; i++) {
            store.addEntry(("n" + i).getBytes(), i * 10);
            assertEquals(0, store.status);
        }
        store.addEntry("more".getBytes(), 0);
        assertEquals(7, store.status);
        store.load();
        assertEquals(50, store.entries.length);

        // Removing index 1 drops the entry at offset 10 and shifts the later ones down one place,
        // leaving 49 that run 0, 20, 30 and on to 490.
        store.removeEntry((byte) 1);
        store.load();
        assertEquals(49, store.entries.length);
        assertEquals(0, store.entries[0].offset);
        assertEquals(20, store.entries[1].offset);
        assertEquals(490, store.entries[48].offset);

        // A 12-byte name is cut to its first 10 bytes and stored negated, so the last kept byte is
        // 'j' negated.
        store.addEntry("abcdefghijkl".getBytes(), 0);
        store.load();
        assertEquals("a name is cut to 10 bytes", 10, store.entries[49].length);
        assertEquals(-'j', store.entries[49].data[9]);
    }

    /** Paints text with the shared renderer and tells which of its lines hold ink. */
    static boolean[] inkedLines(int width, int height, byte[] text) {
        // The renderer is shared with the phone, so width, height and background are set again on
        // each call.
        TextRenderer renderer = phone.engine.renderer;
        boolean[][] lines = new boolean[1][];
        phone.run(() -> {
            renderer.width = (short) width;
            renderer.height = (short) height;
            renderer.background = 0xffffff;
            renderer.drawText(text, (short) 0, (short) text.length);
            int[] rgb = JobsTest.pixels(renderer.buffer);
            // The buffer may grow past the given height, so the line count comes from its real
            // height; pixel i lies in row i / width and in line row / lineHeight.
            lines[0] = new boolean[renderer.buffer.getHeight() / renderer.lineHeight];
            for (int i = 0; i < rgb.length; i++) {
                int line = i / renderer.buffer.getWidth() / renderer.lineHeight;
                if ((rgb[i] & 0xffffff) != 0xffffff && line < lines[0].length) {
                    lines[0][line] = true;
                }
            }
        });
        return lines[0];
    }

    @Test
    public void aRunOfTextWrapsBeforeItsFirstCharacterPassesTheEdge() {
        int m = phone.engine.renderer.font.charWidth('m');
        // lineWidth is width - 1, so five m's are one pixel too wide for the line.
        boolean[] lines = inkedLines(5 * m, phone.engine.renderer.fontHeight,
                new byte[]{-'m', -'m', -'m', -'m', -'m'});
        // Four m's take 4 * m pixels and fit on the first line; the fifth would need 5 * m, so it
        // opens the second line.
        assertEquals(2, lines.length);
        assertTrue("four fit on the first line", lines[0]);
        assertTrue(lines[1]);
    }

    @Test
    public void aLineBreakAndAPictureGrowTheImage() {
        TextRenderer renderer = phone.engine.renderer;
        int line = renderer.fontHeight;
        // Byte -13 breaks the line, so "A", a break and "B" take two lines.
        assertEquals(2, inkedLines(100, line, new byte[]{-'A', -13, -'B'}).length);
        // Byte -1 followed by a number draws that picture; after a break the image grows to two
        // lines plus the picture's height.
        inkedLines(100, line, new byte[]{-13, -1, 1});
        assertEquals("the picture 1.png is 40 pixels tall", 2 * line + 40, renderer.buffer.getHeight());
        inkedLines(100, line, new byte[]{-'A', -1, 1});
        assertEquals("a picture ends a run of ASCII", line + 40, renderer.buffer.getHeight());
        // -1 followed by 9 finds no picture, so nothing is added and the image stays one line
        // tall.
        inkedLines(100, line, new byte[]{-1, 9});
        assertEquals("a missing picture is skipped", line, renderer.buffer.getHeight());
    }

    @Test
    public void aListRowHoldsTheNameThenThePageNumberAndPadding() {
        PageNavigator navigator = phone.engine.navigator;
        int chapters = navigator.getRecords().length;
        // Adds "abcde" at the start of page 42 (41 * pageSize); the entry stays in the shared
        // phone's store for later tests.
        navigator.store.addEntry("abcde".getBytes(), 41 * navigator.pageSize);
        phone.run(() -> phone.engine.showBookmarks());
        byte[][] rows = phone.menu.data;
        assertEquals(chapters + 1, rows.length);
        // The expected row is a fixed byte sequence: the name as stored, then the page number and
        // padding.
        assertArrayEquals(new byte[]{-97, -98, -99, -100, -101, -31, -32, -41, 51, 2, 4, -40, -32},
                rows[chapters]);
        // Back returns to the main menu so that the shared phone starts the next test from there.
        phone.run(() -> phone.menu.commandAction(phone.menu.backCommand, phone.menu));
    }
}
