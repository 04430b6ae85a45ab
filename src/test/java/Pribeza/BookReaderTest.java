/*
 * Checks the window that BookReader.readChunk fills through a 200-byte buffer against the same
 * bytes taken straight from JobsTest.book. Each check seeks by setting position, reads one chunk
 * and compares status, chunkLength and the leading bytes of the buffer.
 */
package Pribeza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** BookReader.readChunk: the window of the book that each page is drawn from. */
public class BookReaderTest {
    byte[] book;
    BookReader reader;

    @Before
    public void openBook() throws Exception {
        book = JobsTest.book();
        reader = new BookReader();
        // With 200 bytes the window moves in halves of 100 bytes, so every position used below is
        // a multiple of 100.
        reader.bufferSize = 200;
        reader.allocateBuffer();
        reader.open();
        assertEquals(book.length, reader.totalLength);
    }

    void assertChunk(int position, int length) {
        reader.position = position;
        reader.readChunk();
        assertEquals(0, reader.status);
        assertEquals(length, reader.chunkLength);
        assertArrayEquals(Arrays.copyOfRange(book, position, position + length),
                Arrays.copyOf(reader.buffer, length));
    }

    @Test
    public void readsForwardByHalfBuffersAndJumps() {
        assertChunk(0, 200);
        assertChunk(100, 200);
        // A step of less than half a buffer still moves the window on by half.
        reader.position = 150;
        reader.readChunk();
        assertChunk(1000, 200);
    }

    @Test
    public void stepsBack() {
        assertChunk(1000, 200);
        assertChunk(900, 200);
    }

    @Test
    public void theLastChunksAreShortAndPastTheEndIsStatus4() {
        int end = book.length;
        // Rounds the length down to a multiple of 100: for a 12345-byte book last is 12300, so the
        // chunk at 12200 holds 145 bytes and the one at 12300 holds 45.
        int last = end / 100 * 100;
        assertChunk(last - 100, end - last + 100);
        assertChunk(last, end - last);
        reader.position = end + 100;
        reader.readChunk();
        assertEquals(4, reader.status);
    }
}
