/*
 * Reads two-byte little-endian values and length-prefixed UTF-8 strings from a byte array through
 * one cursor, so calls must follow the data's layout.
 */
package unnamed;

public final class DataReader {

    private byte[] data = null;
    private int position = 0;


    public DataReader(byte[] bytes) {
        data = bytes;
    }

    public final int readShort() {
        // Low byte first: bytes 0x34 0x12 give 0x1234.
        int result = (data[position] & 0xff) | (data[position + 1] << 8);
        position += 2;
        return result;
    }

    public final String readUTF() {
        int len = readShort();
        String result = null;
        try {
            result = new String(data, position, len, "UTF-8");
        } catch (Exception e) {
        	e.printStackTrace();
        }
        // Even if decoding fails and result stays null, the cursor skips len bytes so later reads
        // stay aligned.
        position += len;
        return result;
    }
}
