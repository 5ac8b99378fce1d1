/*
 * Holds one tower type and fills it from a binary record. readFrom reads the record's length, id,
 * name, description, facingCount, levelCount, splash radius, three damage percentages and a stats
 * table, discarding the other fields, then moves the reader to the next record. The static indices
 * name rows of stats.
 */
package unnamed;

public final class TowerType {

    /** 属性表 stats 的行号；持续时间以 10 个动画周期计，减速 100 为定身，定身为几率（百分比） */
    public static int DAMAGE;
    public static int RANGE;
    public static int FIRE_RATE;
    public static int COST;
    public static int MAX_TARGETS;
    public static int DURATION;
    public static int SLOW_RATE;
    public static int STUN_RATE;

    public int[][] stats;
    public int splashRadius;
    public int[] damagePercent = new int[4];
    public int facingCount;
    public int id;
    public String name;
    
    public String description;
    public int levelCount;

    
    
    static {
        DAMAGE = 0;
        RANGE = 1;
        FIRE_RATE = 2;
        COST = 3;
        MAX_TARGETS = 4;
        DURATION = 8;
        SLOW_RATE = 9;
        STUN_RATE = 10;
    }

    public final boolean readFrom(LittleEndianReader reader) {

        // The length is measured from the record's first byte, so start plus recordLength marks
        // the next record.
        int start = reader.offset;
        int recordLength = reader.readUnsigned(2);
        id = reader.readUnsigned(1);
        name = reader.readString();
        description = reader.readString();
        reader.readString();
        reader.readUnsigned(2);
        reader.readUnsigned(2);
        reader.readUnsigned(1);
        reader.readUnsigned(1);
        facingCount = reader.readUnsigned(1);
        reader.readUnsigned(1);
        levelCount = reader.readUnsigned(1);
        splashRadius = reader.readUnsigned(2);
        damagePercent[0] = reader.readUnsigned(1);
        damagePercent[1] = reader.readUnsigned(1);
        damagePercent[2] = reader.readUnsigned(1);
        // Slot 3 reuses slot 1's value.
        damagePercent[3] = damagePercent[1];
        reader.readUnsigned(2);
        // The table holds rows by columns values of valueSize bytes each, so a 3 by 4 table of
        // 2-byte values takes 24 bytes.
        int rows = reader.readUnsigned(2);
        int columns = reader.readUnsigned(2);
        byte valueSize = reader.readByte();
        stats = new int[rows][];
        for (int i = 0; i < rows; i++) {
            stats[i] = new int[columns];
            for (int j = 0; j < columns; j++) {
                stats[i][j] = reader.readUnsigned(valueSize);
            }
        }
        // The offset is forced to the record boundary whatever the fields consumed, clamped to the
        // last byte of data; the method returns true in every case.
        start += recordLength;
        if (start >= reader.data.length) {
            start = reader.data.length - 1;
        }
        reader.offset = start;
        return true;
    }
}
