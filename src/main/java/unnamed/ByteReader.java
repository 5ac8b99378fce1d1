package unnamed;

public final class ByteReader {

    private byte[] data = null;
    private int offset = 0;

    public ByteReader(byte[] data1) {
        data = data1;
    }

    public final int readBits(int bitCount) {

        if (offset + bitCount > data.length) {
            return 0;
        }
        int result = 0;
        for (int i = 0; i < bitCount; i++) {
            result |= (0xFF & data[offset + i]) << ((bitCount - i - 1) << 3);
        }
        offset += bitCount;
        return result;
    }
}
