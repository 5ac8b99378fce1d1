package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Builds the little-endian files the game's readers take. */
final class Bytes {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so 0x1ff writes ff.
     */
    Bytes u8(int... values) {
        for (int i = 0; i < values.length; i++) {
            out.write(values[i]);
        }
        return this;
    }

    Bytes u16(int... values) {
        for (int i = 0; i < values.length; i++) {
            // Low byte first; >> binds tighter than &, so 0x1234 writes 34 12 and -1 writes ff ff.
            u8(values[i] & 0xff, values[i] >> 8 & 0xff);
        }
        return this;
    }

    Bytes u32(int value) {
        // Low half first: 0x12345678 writes 78 56 34 12.
        return u16(value & 0xffff, value >>> 16);
    }

    /** A LittleEndianReader string: u16 length that counts itself, then UTF-16LE; null gives the empty 02 00. */
    Bytes str(String s) {
        String t = s == null ? "" : s;
        // The length counts its own two bytes: "ab" gives 06 00 61 00 62 00.
        u16(2 + 2 * t.length());
        for (int i = 0; i < t.length(); i++) {
            u16(t.charAt(i));
        }
        return this;
    }

    /** A DataReader string: s16 length, then UTF-8. */
    Bytes utf(String s) {
        byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the char count.
        u16(b.length);
        out.write(b, 0, b.length);
        return this;
    }

    /** A SpriteAnimation/SpriteLoader table: s16 rows, each s16 length and its s16 values. */
    Bytes table(int[]... rows) {
        u16(rows.length);
        for (int i = 0; i < rows.length; i++) {
            // An empty row writes only its 00 00 count.
            u16(rows[i].length);
            u16(rows[i]);
        }
        return this;
    }

    byte[] bytes() {
        return out.toByteArray();
    }

    LittleEndianReader reader() {
        return new LittleEndianReader(bytes());
    }

    /** Writes the bytes as a classpath resource (under the test classes), returns its path. */
    String put(String path) throws IOException {
        write(path, bytes());
        return path;
    }

    static void write(String path, byte[] data) throws IOException {
        File f = new File(root(), path);
        // Creates any missing folders the resource path names.
        f.getParentFile().mkdirs();
        FileOutputStream o = new FileOutputStream(f);
        o.write(data);
        o.close();
    }

    static File root() {
        try {
            // The folder or archive that Bytes.class was loaded from; a failed URI conversion
            // fails the test.
            return new File(Bytes.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
