/*
 * Keeps the reading page and the bookmark table in memory and persists them in the record store
 * named by storeName, which must be set before open. open() loads both records or creates them;
 * save and load convert between IndexEntry arrays and the byte table; addEntry and removeEntry
 * edit the table in place; close() writes both records back. Slots are used from the front, and
 * the first slot with a zero length byte ends the table.
 */
package Pribeza;

import javax.microedition.rms.RecordStore;

/**
 * Record 1 holds a two-byte page and record 2 the 700-byte bookmark table. Status 5 is open
 * failure, 6 close failure and 7 table full.
 */
public final class SaveStore {
    RecordStore store = null;
    public byte status = 0;
    public short page;
    public String storeName;
    int index;
    // 50 entries of 14 bytes: length, 3-byte offset, 10 bytes of text
    public byte[] records = null;
    IndexEntry[] entries;

    public final boolean open() {
        try {
            store = RecordStore.openRecordStore(storeName, true);
            byte[] pageBytes = new byte[2];
            records = new byte[700];
            // A store without both records is treated as new: they are created, page is set to 1,
            // and false is returned.
            if (store.getNextRecordID() < 3) {
                pageBytes[0] = -128;
                pageBytes[1] = -127;
                store.addRecord(pageBytes, 0, 2);
                store.addRecord(records, 0, 700);
                page = 1;
                status = 0;
                return false;
            }
            store.getRecord(1, pageBytes, 0);
            store.getRecord(2, records, 0);
            // For example, bytes -128, -127 give page 0*256 + 1 = 1.
            page = (short) ((pageBytes[0] + 128) * 256 + (pageBytes[1] + 128));
            status = 0;
            return true;
        } catch (Exception e) {
            status = 5;
            return false;
        }
    }

    public final void save(IndexEntry[] bookmarks) {
        if (bookmarks == null) {
            return;
        }
        // Opens the store on first use, and gives up if opening fails.
        if (store == null) {
            open();
            if (status != 0) {
                return;
            }
        }
        if (records == null) {
            records = new byte[700];
        }
        // Each entry fills a 14-byte slot, with its offset split into three bytes minus 128; for
        // example 70000 gives 1, 17, 112, stored as -127, -111, -16.
        byte count = (byte) bookmarks.length;
        index = 0;
        while (index < count) {
            records[index * 14] = bookmarks[index].length;
            int offset = bookmarks[index].offset;
            records[index * 14 + 1] = (byte) (offset / 65536 - 128);
            offset %= 65536;
            records[index * 14 + 2] = (byte) (offset / 256 - 128);
            records[index * 14 + 3] = (byte) (offset % 256 - 128);
            System.arraycopy(bookmarks[index].data, 0, records, index * 14 + 4, 10);
            index++;
        }
        // Zero length bytes mark the unused slots, because load and addEntry stop at the first
        // one.
        for (int i = count; i < 50; i++) {
            records[i * 14] = 0;
        }
        status = 0;
    }

    public final void load() {
        index = 0;
        // Counts the filled slots before the first zero length byte.
        while (index < 700 && records[index] != 0) {
            index += 14;
        }
        index /= 14;
        entries = new IndexEntry[index];
        for (index = 0; index < entries.length; index++) {
            entries[index] = new IndexEntry();
            entries[index].length = records[index * 14];
            entries[index].offset = (records[index * 14 + 1] + 128) * 65536
                    + (records[index * 14 + 2] + 128) * 256
                    + records[index * 14 + 3] + 128;
            System.arraycopy(records, index * 14 + 4, entries[index].data, 0, 10);
        }
        status = 0;
    }

    public final void addEntry(byte[] text, int offset) {
        index = 0;
        byte[] entry = new byte[14];
        // Stored text is capped at ten bytes, the size of IndexEntry.data.
        entry[0] = (byte) (text.length > 10 ? 10 : text.length);
        entry[1] = (byte) (offset / 65536 - 128);
        offset %= 65536;
        entry[2] = (byte) (offset / 256 - 128);
        entry[3] = (byte) (offset % 256 - 128);
        // The bytes are negated in the caller's array itself, before they are copied.
        for (index = 0; index < text.length; index++) {
            text[index] *= -1;
        }
        System.arraycopy(text, 0, entry, 4, entry[0]);
        // Finds the first free slot.
        for (index = 0; index < 700 && records[index] != 0; index += 14) {
        }
        if (index == 700) {
            status = 7;
            return;
        }
        System.arraycopy(entry, 0, records, index, 14);
        status = 0;
    }

    public final void removeEntry(byte i) {
        // Shifts every later slot down by one and clears the last slot; status is left unchanged.
        for (index = i * 14; index < 686; index++) {
            records[index] = records[index + 14];
        }
        for (index = 686; index < 700; index++) {
            records[index] = 0;
        }
    }

    /**
     * The page and table reach the record store only here.
     */
    public final void close() {
        if (store == null) {
            return;
        }
        try {
            byte[] pageBytes = new byte[2];
            // Inverse of the decoding in open: each byte is stored minus 128.
            pageBytes[0] = (byte) (page / 256 - 128);
            pageBytes[1] = (byte) (page % 256 - 128);
            store.setRecord(1, pageBytes, 0, 2);
            store.setRecord(2, records, 0, 700);
            store.closeRecordStore();
            status = 0;
            // Clearing store makes the next save reopen it.
            store = null;
        } catch (Exception e) {
            status = 6;
            try {
                store.closeRecordStore();
            } catch (Exception closeFailure) {
            }
        }
    }
}
