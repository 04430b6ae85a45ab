/*
 * Streams the book text from the book.chs resource into a fixed-size window, and reads the book
 * length and an index table from a.png. open() gets the stream and totalLength, readChunk()
 * refills buffer around the requested position, and readIndex() parses the entry table that
 * follows the title. Results are reported through status instead of exceptions: 0 success, 1 open
 * or index failure, 2 close failure, 3 read failure, 4 past the end. Set bufferSize before the
 * first allocateBuffer or readChunk, because buffer is created from it once and never resized.
 */
package Pribeza;

import java.io.IOException;
import java.io.InputStream;

public final class BookReader {
    /**
     * Decoded text of the current window; buffer[0] matches stream offset lastPosition.
     */
    public byte[] buffer = null;
    byte status = 0;
    short bufferSize = 0;
    /**
     * Count of valid bytes after the last read, or -1 at the end of the stream; 0 forces readChunk
     * to start a fresh window.
     */
    short chunkLength = 0;
    short offset;
    int totalLength = 0;
    /**
     * Absolute offset the caller asks for; readChunk overwrites it with the distance to skip.
     */
    int position;
    int lastPosition = 0;
    int chunkSize;
    InputStream stream;

    /**
     * A buffer that already exists is kept, so changing bufferSize afterwards has no effect.
     */
    public final void allocateBuffer() {
        if (buffer == null) {
            buffer = new byte[bufferSize];
        }
        status = 0;
    }

    public final void open() {
        stream = getClass().getResourceAsStream("book.chs");
        status = 0;
        if (stream == null) {
            status = 1;
        } else {
            try {
                // the total book length is stored as three bytes after the title inside a.png
                InputStream is = getClass().getResourceAsStream("a.png");
                is.skip(2895);
                // The first byte read is the title length plus 128; skipping that many bytes
                // passes over the title.
                is.skip(is.read() - 128);
                byte[] tmp = new byte[3];
                is.read(tmp, 0, 3);
                // Each byte is stored minus 128, big-endian; for example -128, -127, -128 give
                // 0*65536 + 1*256 + 0 = 256.
                totalLength = (tmp[0] + 128) * 65536 + (tmp[1] + 128) * 256 + tmp[2] + 128;
                is.close();
            } catch (IOException e) {
                status = 1;
            }
        }
    }

    public final void close() {
        if (stream != null) {
            try {
                stream.close();
                status = 0;
            } catch (IOException e) {
                status = 2;
            }
        }
    }

    public final void readChunk() {
        if (buffer == null) {
            buffer = new byte[bufferSize];
        }
        if (stream == null) {
            open();
            if (status != 0) {
                return;
            }
        }
        if (totalLength < position) {
            status = 4;
            return;
        }
        try {
            // Nothing read yet, so the window starts at the requested position.
            if (chunkLength == 0) {
                lastPosition = position;
                chunkSize = bufferSize;
                offset = 0;
            } else if (position <= lastPosition) {
                lastPosition = position;
                chunkSize = bufferSize;
                offset = 0;
                stream.close();
                stream = getClass().getResourceAsStream("book.chs");
            } else if (lastPosition + bufferSize / 2 >= position) {
                offset = (short) (bufferSize / 2);
                System.arraycopy(buffer, offset, buffer, 0, offset);
                chunkSize = offset;
                lastPosition += offset;
                position = 0;
            } else {
                chunkSize = position;
                position = position - (lastPosition + bufferSize);
                lastPosition = chunkSize;
                chunkSize = bufferSize;
                offset = 0;
            }
            stream.skip(position);
            chunkLength = (short) stream.read(buffer, offset, chunkSize);
            // After a slide that read exactly chunkSize bytes, the kept half is added, so 500 read
            // plus 500 kept gives 1000.
            chunkLength += offset == chunkSize && chunkLength != -1 ? offset : 0;
            // undo the byte shift applied to the stored text
            for (int i = offset; i < chunkLength; i++) {
                buffer[i] -= 49;
            }
            // If the stream ends early but totalLength is larger, the remaining length is taken
            // from lastPosition after a slide (skip 0), otherwise from the skip amount.
            if (chunkLength == -1 && totalLength > position) {
                chunkLength = (short) (totalLength - (position == 0 ? lastPosition : position));
            }
            if (chunkLength == -1) {
                status = 4;
            } else {
                status = 0;
            }
        } catch (IOException e) {
            status = 3;
        }
    }

    public final IndexEntry[] readIndex() {
        InputStream is = getClass().getResourceAsStream("a.png");
        try {
            // skip the title and the three length bytes, then read the entry table
            is.skip(2895);
            // Minus 125 rather than 128 also skips the three length bytes after the title.
            is.skip(is.read() - 125);
            byte count = (byte) (is.read() - 128);
            byte[] tmp = new byte[3];
            IndexEntry[] entries = new IndexEntry[count];
            for (byte i = 0; i < entries.length; i++) {
                entries[i] = new IndexEntry();
                entries[i].length = (byte) (is.read() - 128);
                // data holds ten bytes, so a larger length throws, and the catch below then
                // returns null.
                is.read(entries[i].data, 0, entries[i].length);
                is.read(tmp, 0, 3);
                entries[i].offset = (tmp[0] + 128) * 65536 + (tmp[1] + 128) * 256 + tmp[2] + 128;
            }
            is.close();
            status = 0;
            return entries;
        } catch (Exception e) {
            try {
                is.close();
            } catch (Exception closeFailure) {
            }
            status = 1;
            return null;
        }
    }
}
