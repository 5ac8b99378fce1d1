/*
 * Reads unsigned big-endian integers of a chosen byte width from a byte array, advancing a cursor;
 * a read past the end returns 0 and leaves the cursor unchanged.
 */
package unnamed;

public final class BigEndianReader {

    private byte[] data = null;
    private int offset = 0;

    public BigEndianReader(byte[] data) {
        this.data = data;
    }

    public final int readUnsigned(int byteCount) {

        if (offset + byteCount > data.length) {
            return 0;
        }
        int result = 0;
        for (int i = 0; i < byteCount; i++) {
            // Byte i lands byteCount-i-1 bytes up, so bytes 01 02 with width 2 give 0x0100 | 0x02
            // = 0x0102.
            result |= (0xFF & data[offset + i]) << ((byteCount - i - 1) << 3);
        }
        offset += byteCount;
        return result;
    }
}
