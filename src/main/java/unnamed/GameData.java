/*
 * Keeps the player's saved progress in static fields and builds each screen once, handing the
 * screens out by state id through getState. save writes the progress to the "mapInfor" record
 * store as records 4 to 9. load reads the same records back in the same order, so the two methods
 * must change together. reset recreates the default records and then loads them. The unlock, cell
 * and level helpers change the shared arrays that save persists.
 */
package unnamed;

public final class GameData
{
    private Screen loadingScreen;
    private static int score;
    private Screen towerUpgradeScreen;
    private Screen storyScreen;
    private Screen briefingScreen;
    private MainCanvas context;
    private Screen titleScreen;
    private Screen optionMenu;
    private Screen gameView;
    private Screen chapterSelect;
    private static byte[] towerCapUpgrades;
    public static boolean firstRun;
    private static int honour;
    /**
     * Thirty-three progress cells, three per tx column; 0 means unmarked, and markCell sets a cell
     * to 1.
     */
    private static byte[] cells;
    public static byte[] notes;
    public static final String dataKey;
    private static byte[] unlockedTactics;
    private static int[] upgradeLevels;
    private static int maxLevel;
    private static byte[] unlockedEnemies;
    /**
     * These array sizes must match the record lengths that initStore creates, because load copies
     * exactly these lengths out of the records.
     */
    static
    {
        GameData.score = 0;
        GameData.firstRun = true;
        GameData.honour = 0;
        GameData.maxLevel = 0;
        GameData.cells = new byte[33];
        GameData.unlockedEnemies = new byte[20];
        GameData.unlockedTactics = new byte[10];
        GameData.upgradeLevels = new int[4];
        GameData.towerCapUpgrades = new byte[4];
        GameData.notes = new byte[3];
        dataKey = getSequence();

    }

    private static String getSequence()
    {
        StringBuffer sequence = new StringBuffer();
        sequence.append(-3);
        sequence.append(-1);
        sequence.append(-4);
        sequence.append(-3);
        sequence.append(-1);
        sequence.append(-3);
        sequence.append(-1);
        sequence.append(-3);
        sequence.append(-1);
        sequence.append(-4);
        sequence.append(-3);
        sequence.append(-4);
        sequence.append(-1);
        sequence.append(-4);
        sequence.append(-3);
        sequence.append(-7);
        return sequence.toString();
    }

    public GameData(final MainCanvas view)
    {
        this.context = view;
        this.loadingScreen = new LoadingScreen(this);
        this.titleScreen = new TitleScreen(this);
        this.optionMenu = new OptionMenu(this);
        this.gameView = new GameView(this);
        this.towerUpgradeScreen = new TowerUpgradeScreen(this);
        this.chapterSelect = new ChapterSelect(this);
        this.briefingScreen = new BriefingScreen(this);
        this.storyScreen = new StoryScreen(this);
    }

    public static int getScore()
    {
        return score;
    }

    public static void addScoreIfEmpty(final int tx, final int ty, final int points)
    {
        // Uses the same index as markCell: tx = 2 and ty = 1 give cell 7. An out-of-range cell
        // keeps state -1 and scores nothing; only an unmarked cell (0) adds points.
        final int index = ty + tx * 3;
        int state = -1;

        if (index >= 0 && index < cells.length)
        {
            state = cells[index];
        }

        if (state == 0)
        {
            score += points;
        }
    }

    public final Screen getState(final int stateId)
    {
        Screen screen = null;

        // Ids 1 and 3 to 9 map to screens. Any other id, including 2, yields null.
        switch (stateId)
        {
        case 1:
            screen = this.loadingScreen;
            break;

        case 3:
            screen = this.titleScreen;
            break;

        case 4:
            screen = this.optionMenu;
            break;

        case 5:
            screen = this.gameView;
            break;

        case 6:
            screen = this.towerUpgradeScreen;
            break;

        case 7:
            screen = this.chapterSelect;
            break;

        case 8:
            screen = this.briefingScreen;
            break;

        case 9:
            screen = this.storyScreen;
            break;
        default:
        	break;
        }

        return screen;
    }

    public final MainCanvas getContext()
    {
        return this.context;
    }

    public final LoadingScreen getLoadingScreen()
    {
        return (LoadingScreen) this.loadingScreen;
    }

    public static byte[] getUnlockedEnemies()
    {
        return unlockedEnemies;
    }

    public static void unlockEnemy(final int type)
    {
        // Saves only on the first unlock of a type, so repeated calls cause no writes. An
        // out-of-range type throws.
        if (unlockedEnemies[type] == 0)
        {
            unlockedEnemies[type] = 1;
            save();
        }
    }

    public static void unlockTactic(final int index, final int bitValue)
    {
        // Out-of-range indices are ignored. Unlike unlockEnemy, this method does not save.
        if (index < 0 || index > unlockedTactics.length - 1)
        {
            return;
        }
        
        unlockedTactics[index] = 1;
    }

    public static void markCell(final int tx, final int ty, final byte val)
    {
    	final int CELL_STRIDE = 3;
    	
        // Three cells per tx; an index outside 0 to 32 is ignored.
        final int index = CELL_STRIDE * tx + ty;
        
        if (index < 0 || index >= cells.length)
            return;

        cells[index] = 1;
    }

    public static void setHonour(final int honour)
    {
    	GameData.honour = honour;
    }

    public static int[] getUpgradeLevels()
    {
        return upgradeLevels;
    }

    public static void setUpgradeLevels(final int[] levels)
    {
    	upgradeLevels = levels;
    }

    public static int getHonour()
    {
        return honour;
    }

    public static int getMaxLevel()
    {
        return maxLevel;
    }

    public static byte[] getTowerCapUpgrades()
    {
        return towerCapUpgrades;
    }

    public static void setTowerCapUpgrades(final byte[] buffer)
    {
    	towerCapUpgrades = buffer;
    }

    public static void setMaxLevel(final int lv)
    {
    	// Only ever raises the level, so a lower value never overwrites progress.
    	if (lv >= maxLevel)
    	{
    		maxLevel = lv;
    	}
    }

    public static void reset()
    {
        // Forcing the init replaces all nine records with defaults before load reads them.
        new SaveStorage().initStore(true);
        load();
    }

    public static void save()
    {
        final String STORE = "mapInfor";
        
        final DataWriter writer = new DataWriter();
        // Record 4 layout: honour, the four upgrade levels and score as ints, then one byte per
        // tactic. load reads it back in exactly this order.
        writer.writeInt(honour);

        for (int i = 0; i < upgradeLevels.length; ++i)
            writer.writeInt(upgradeLevels[i]);

        writer.writeInt(score);
        writer.writeBytes(unlockedTactics);
        byte[] data = writer.out.toByteArray();
        SaveStorage.writeRecord(STORE, 4, data);
        SaveStorage.writeRecord(STORE, 7, unlockedEnemies);

        // 将 maxLevel 写入存储区域
        SaveStorage.writeRecord(STORE, 5, new byte[] { (byte)maxLevel });

        SaveStorage.writeRecord(STORE, 8, towerCapUpgrades);
        SaveStorage.writeRecord(STORE, 6, cells);
        SaveStorage.writeRecord(STORE, 9, notes);
    }

    public static void load()
    {
        new SaveStorage().initStore(false);
        byte[] data = SaveStorage.readRecord("mapInfor", 4, 0, 0);
        final BigEndianReader reader = new BigEndianReader(data);
        honour = reader.readUnsigned(4);
        
        for (int i = 0; i < upgradeLevels.length; ++i)
            upgradeLevels[i] = reader.readUnsigned(4);
        
        score = reader.readUnsigned(4);
        
        for (int i = 0; i < unlockedTactics.length; ++i)
            unlockedTactics[i] = (byte)reader.readUnsigned(1);

        data = SaveStorage.readRecord("mapInfor", 7, 0, 0);
        // Each copy takes exactly the target array's length from the start of the record.
        System.arraycopy(data, 0, unlockedEnemies, 0, unlockedEnemies.length);
        data = SaveStorage.readRecord("mapInfor", 8, 0, 0);
        System.arraycopy(data, 0, towerCapUpgrades, 0, towerCapUpgrades.length);
        maxLevel = SaveStorage.readByte("mapInfor", 5);
        data = SaveStorage.readRecord("mapInfor", 6, 0, 0);
        System.arraycopy(data, 0, cells, 0, cells.length);
        // notes takes the returned array itself rather than a copy, and its first flag is cleared
        // on every load.
        notes = SaveStorage.readRecord("mapInfor", 9, 0, 0);
        notes[0] = 0;

        // While firstRun is set, every load lifts maxLevel to 9 and unlocks tactics 0 to 6.
        if (firstRun)
        {
            maxLevel = 9;
            unlockTactic(0, 1);
            unlockTactic(1, 1);
            unlockTactic(5, 1);
            unlockTactic(3, 1);
            unlockTactic(6, 1);
            unlockTactic(2, 1);
            unlockTactic(4, 1);
        }
    }


    public static byte[] getUnlockedTactics()
    {
        return GameData.unlockedTactics;
    }
}
