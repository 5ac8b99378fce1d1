/*
 * Tests that GameData's progress survives a save and load through the emulator record store
 * "mapInfor", which creating a Phone makes available. Each test clears the static firstRun flag
 * before touching GameData, and the @After method sets it back so later tests start from the same
 * shared static state. The first test checks that reset restores starting values; the second
 * changes every saved field, saves, wipes the fields in memory, loads, and compares.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** GameData saved to and loaded from the emulator's record store "mapInfor". */
public class SaveTest {
    @After
    public void firstRunBack() {
        // firstRun is static, so without this a test's cleared flag would leak into whichever test
        // runs next.
        GameData.firstRun = true;
    }

    @Test
    public void aFreshStoreGivesTheStartingProgress() throws Exception {
        new Phone();
        GameData.firstRun = false;
        GameData.setHonour(5);
        GameData.save();
        GameData.reset();
        RecordStore store = RecordStore.openRecordStore("mapInfor", false);
        // After save then reset the store holds exactly nine records, so the records are
        // overwritten in place rather than added on each write.
        assertEquals("rewritten, not appended", 9, store.getNumRecords());
        store.closeRecordStore();
        // The honour of 5 saved just before reset is discarded; reset brings it back to 30.
        assertEquals("starting honour", 30, GameData.getHonour());
        assertEquals(0, GameData.getMaxLevel());
        assertEquals(0, GameData.getScore());
        assertArrayEquals(new int[4], GameData.getUpgradeLevels());
        assertArrayEquals(new byte[10], GameData.getUnlockedTactics());
        assertArrayEquals(new byte[20], GameData.getUnlockedEnemies());
        assertArrayEquals(new byte[4], GameData.getTowerCapUpgrades());
        assertArrayEquals(new byte[] {0, 1, 1}, GameData.notes);
    }

    @Test
    public void everythingSavedComesBackOnLoad() throws Exception {
        new Phone();
        GameData.firstRun = false;
        GameData.reset();
        GameData.setHonour(300);
        GameData.setUpgradeLevels(new int[] {1, 2, 3, 4});
        GameData.addScoreIfEmpty(3, 0, 25);
        GameData.unlockTactic(6, 1);
        GameData.unlockEnemy(19);
        GameData.setMaxLevel(4);
        GameData.setTowerCapUpgrades(new byte[] {1, 0, 1, 0});
        GameData.markCell(3, 0, (byte) 1);
        GameData.notes[2] = 0;
        GameData.save();

        GameData.setHonour(0);
        GameData.setUpgradeLevels(new int[4]);
        // score and maxLevel have no plain setters, so Phone.set writes the fields directly.
        Phone.set(GameData.class, "score", Integer.valueOf(0));
        Phone.set(GameData.class, "maxLevel", Integer.valueOf(0));
        ((byte[]) Phone.get(GameData.class, "cells"))[9] = 0;
        GameData.getUnlockedTactics()[6] = 0;
        GameData.getUnlockedEnemies()[19] = 0;
        GameData.getTowerCapUpgrades()[0] = 0;
        GameData.load();

        assertEquals(300, GameData.getHonour());
        assertArrayEquals(new int[] {1, 2, 3, 4}, GameData.getUpgradeLevels());
        assertEquals(25, GameData.getScore());
        assertEquals(1, GameData.getUnlockedTactics()[6]);
        assertEquals(1, GameData.getUnlockedEnemies()[19]);
        assertEquals(4, GameData.getMaxLevel());
        assertArrayEquals(new byte[] {1, 0, 1, 0}, GameData.getTowerCapUpgrades());
        assertEquals(0, GameData.notes[2]);
        GameData.addScoreIfEmpty(3, 0, 100);
        // markCell(3, 0) was restored by load, so adding a score for that cell again is refused
        // and the score stays 25.
        assertEquals("the cell stays marked", 25, GameData.getScore());
        byte[] main = Phone.record(4);
        // 300 is 1 * 256 + 44, so the four big-endian bytes are 0, 0, 1, 44.
        assertArrayEquals("honour first, big-endian", new byte[] {0, 0, 1, 44}, new byte[] {main[0], main[1], main[2], main[3]});
        assertEquals("the record asked for", main[0], SaveStorage.readByte("mapInfor", 4));
        assertArrayEquals("the range asked for", new byte[] {1, 44}, SaveStorage.readRecord("mapInfor", 4, 2, 4));
    }
}
