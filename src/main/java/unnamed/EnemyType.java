/*
 * Reads one enemy type record from a little-endian reader in a fixed field order, discarding most
 * values and keeping only the unit class, the stealth flag, a table of byte pairs and an X/Y
 * offset.
 */
package unnamed;

/**
 * 敌人类型的数据。
 */
public final class EnemyType {
    public static int count = 0;
    public  int  unitClass;
    public  int offsetX, offsetY;
    public  boolean stealthy;
    private int[][] entries;

    
    public final boolean read(LittleEndianReader reader) {
        reader.readUnsigned(2);
        reader.readByte();
        reader.readString();
        reader.readString();
        reader.readString();
        reader.readUnsigned(2);
        reader.readUnsigned(2);
        reader.readByte();
        reader.readByte();
        reader.readByte();
        reader.readByte();
        unitClass = reader.readByte();
        stealthy = (reader.readByte() == 1);
        reader.readByte();
        reader.readUnsigned(2);
        // This two-byte value sizes the pair table, and each entry takes two single-byte reads, so
        // every read here must stay in this exact order.
        int entryCount = reader.readUnsigned(2);
        reader.readUnsigned(2);
        reader.readByte();
        entries = new int[entryCount][];
        for (int j = 0; j < entryCount; j++) {
            entries[j] = new int[2];
            entries[j][0] = reader.readByte();
            entries[j][1] = reader.readByte();
        }
        offsetX = reader.readByte();
        offsetY = reader.readByte();
        return true;
    }
}
