package unnamed;

public final class TowerType {

    public static int TYPE_EMPTY;
    public static int TYPE_PLAIN;
    public static int TYPE_FOREST;
    public static int TYPE_ROAD;
    public static int TYPE_WATER;
    public static int TYPE_BASE;
    public static int TYPE_CITY;
    public static int TYPE_FORT;

    public int[][] terrainGrid;
    public int startPosition;
    public int[] playerCounts = new int[4];
    public int widthCount;
    public int id;
    public String name;
    
    public String description;
    public int heightCount;

    
    
    static {
        TYPE_EMPTY = 0;
        TYPE_PLAIN = 1;
        TYPE_FOREST = 2;
        TYPE_ROAD = 3;
        TYPE_WATER = 4;
        TYPE_BASE = 8;
        TYPE_CITY = 9;
        TYPE_FORT = 10;
    }

    public final boolean readFrom(LittleEndianReader reader) {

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
        widthCount = reader.readUnsigned(1);
        reader.readUnsigned(1);
        heightCount = reader.readUnsigned(1);
        startPosition = reader.readUnsigned(2);
        playerCounts[0] = reader.readUnsigned(1);
        playerCounts[1] = reader.readUnsigned(1);
        playerCounts[2] = reader.readUnsigned(1);
        playerCounts[3] = playerCounts[1];
        reader.readUnsigned(2);
        int rows = reader.readUnsigned(2);
        int columns = reader.readUnsigned(2);
        byte valueSize = reader.readByte();
        terrainGrid = new int[rows][];
        for (int i = 0; i < rows; i++) {
            terrainGrid[i] = new int[columns];
            for (int j = 0; j < columns; j++) {
                terrainGrid[i][j] = reader.readUnsigned(valueSize);
            }
        }
        start += recordLength;
        if (start >= reader.data.length) {
            start = reader.data.length - 1;
        }
        reader.offset = start;
        return true;
    }
}
