/*
 * Pairs up to ten text bytes and their count with a book offset.
 */
package Pribeza;

public final class IndexEntry {
    public byte[] data = new byte[10];
    public int offset;
    public byte length;
}
