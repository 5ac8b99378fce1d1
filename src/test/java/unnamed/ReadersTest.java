/*
 * Builds byte files with Bytes in the layout each reader expects and checks the values read. Most
 * tests also place a marker byte after the records and read it to prove the reader stopped exactly
 * at their end. Readers that need the game use one Phone made before the tests: its battle view
 * serves the condition and tactic readers, and its device the images. The sprite tests write their
 * .dat, .ent, .rec and PNG files among the test classes so they load as classpath resources.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The byte readers, on files built here the way the stage, tower, enemy, tactic and sprite files are laid out. */
public class ReadersTest {
    /**
     * Built once; its battle view, state 5, serves the condition and tactic tests.
     */
    private static Phone phone;

    @BeforeClass
    public static void phone() {
        phone = new Phone();
    }

    @Test
    public void littleEndianReaderReadsNumbersAndSelfCountedUtf16Strings() {
        // The count of 8 covers its own two bytes plus three UTF-16 units, the last 00 00, which
        // readString drops.
        LittleEndianReader r = new Bytes().u16(0x1234).u8(0xfe)
                .u16(8).u16('A', 'B', 0)          // "AB" with its 00 00 inside the count
                .str("\u4e2d").str(null).u8(7, 8).reader();
        assertEquals(0x1234, r.readUnsigned(2));
        // 0xfe comes back as -2, so readByte is signed.
        assertEquals(-2, r.readByte());
        assertEquals("AB", r.readString());
        assertEquals("\u4e2d", r.readString());
        // str(null) writes a count of 2 with no characters, which reads back as null.
        assertNull(r.readString());
        // Only 07 08 remain, so a four-byte read returns 0 and leaves them for the next read.
        assertEquals("past the end: 0, and nothing is consumed", 0, r.readUnsigned(4));
        assertEquals(0x0807, r.readUnsigned(2));
    }

    /** One tower record as TowerType.readFrom reads it; pad = bytes left over inside the record. */
    private static Bytes tower(Bytes file, int id, String name, int levels, int[] percent, int bpv, int[][] grid, int pad) {
        // A tower record: id, three strings, zero words and bytes, facing count 4, a zero, level
        // count, splash radius 30, three damage percents, a zero word, grid rows and columns, then
        // bytes per value.
        Bytes body = new Bytes().u8(id).str(name).str("desc" + id).str(null).u16(0, 0).u8(0, 0).u8(4).u8(0).u8(levels)
                .u16(30).u8(percent[0], percent[1], percent[2]).u16(0).u16(grid.length, grid[0].length).u8(bpv);
        for (int[] row : grid) {
            for (int v : row) {
                body.u8(v & 0xff);
                if (bpv == 2) {
                    // With two bytes per value the high byte follows the low one, so 300 and 320
                    // fit.
                    body.u8(v >> 8);
                }
            }
        }
        // Bytes that are never read; readFrom must skip them by the record length to reach the
        // next tower.
        for (int i = 0; i < pad; i++) {
            body.u8(0xee);
        }
        byte[] b = body.bytes();
        // The length counts its own two bytes as well as the body.
        file.u16(b.length + 2);
        for (byte x : b) {
            file.u8(x & 0xff);
        }
        return file;
    }

    @Test
    public void towerTypeReadsTowerRecordsAndSkipsToTheNextByItsLength() {
        // Header of four bytes, one byte, then the tower count 2, which the loop below reads
        // before the records.
        Bytes file = new Bytes().u32(0).u8(0).u8(2);
        tower(file, 0, "\u673a\u67aa", 2, new int[] {100, 50, 0}, 2, new int[][] {{10, 20}, {300, 320}}, 3);
        tower(file, 1, "gun", 1, new int[] {1, 2, 3}, 1, new int[][] {{7}}, 0);
        LittleEndianReader r = file.reader();
        r.readUnsigned(4);
        r.readByte();
        TowerType[] towers = new TowerType[r.readByte()];
        for (int i = 0; i < towers.length; i++) {
            towers[i] = new TowerType();
            towers[i].readFrom(r);
        }
        assertEquals("\u673a\u67aa", towers[0].name);
        assertEquals("desc0", towers[0].description);
        assertEquals(4, towers[0].facingCount);
        assertEquals(2, towers[0].levelCount);
        assertEquals(30, towers[0].splashRadius);
        // Three percents in the file become four, the fourth a copy of the second: 100, 50, 0
        // becomes 100, 50, 0, 50.
        assertArrayEquals("class 3 (ships) takes the vehicle value", new int[] {100, 50, 0, 50}, towers[0].damagePercent);
        assertEquals(320, towers[0].stats[TowerType.RANGE][1]);
        assertEquals(1, towers[1].id);
        assertEquals("gun", towers[1].name);
        // Reading the second tower right proves the three padding bytes of the first were skipped.
        assertArrayEquals(new int[] {1, 2, 3, 2}, towers[1].damagePercent);
        assertEquals(7, towers[1].stats[TowerType.DAMAGE][0]);
    }

    private static Bytes enemy(Bytes b, int unitClass, int stealth, int entries, int offsetX) {
        // Enemy record: a word, a byte, three strings, zero words and bytes, class, stealth flag
        // and a zero, a word, the entry count, a word and a byte, a two-byte pair per entry, then
        // the offsets.
        b.u16(0).u8(0).str("n").str(null).str("x").u16(0, 0).u8(0, 0, 0, 0).u8(unitClass, stealth, 0).u16(0).u16(entries).u16(0).u8(0);
        for (int i = 0; i < entries; i++) {
            b.u8(i, 0xff);
        }
        // Only the low byte of offsetX is written, so -4 goes in as 0xfc and must read back as -4.
        return b.u8(offsetX & 0xff, 3);
    }

    @Test
    public void enemyTypeReadsEnemyRecordsByteForByte() {
        // A stealthy class-2 enemy with two entries, then a class-3 one with none, then 0x55 to
        // show the second read stopped at its end.
        LittleEndianReader r = enemy(enemy(new Bytes(), 2, 1, 2, -4), 3, 0, 0, 5).u8(0x55).reader();
        EnemyType plane = new EnemyType(), ship = new EnemyType();
        plane.read(r);
        ship.read(r);
        assertEquals(2, plane.unitClass);
        assertTrue(plane.stealthy);
        assertEquals(-4, plane.offsetX);
        assertEquals(3, ship.unitClass);
        assertFalse(ship.stealthy);
        assertEquals(5, ship.offsetX);
        assertEquals(3, ship.offsetY);
        assertEquals(0x55, r.readByte());
    }

    private static Bytes wave(Bytes b, int type, int count, int health, int speed, int reward, int damage, int spawn, int formation) {
        // The length 21 counts itself: 2 + 2 + 4 + 6 + 7 bytes; health takes four bytes, so 70000
        // fits.
        return b.u16(21).u8(type, count).u32(health).u16(0, 0, 0).u8(0, speed, reward, damage, spawn, 0, formation);
    }

    @Test
    public void waveDataReadsTheTwentyOneByteWaveRecord() {
        LittleEndianReader r = wave(wave(new Bytes(), 4, 12, 70000, 60, 200, 3, 9, 2), 1, 2, 5, 10, 1, 1, 0, 0).reader();
        WaveData w = new WaveData(6), next = new WaveData(7);
        w.readFrame(r);
        next.readFrame(r);
        assertEquals(6, w.id);
        assertEquals(4, w.enemyType);
        assertEquals(12, w.count);
        // The count is copied into total and remaining.
        assertEquals(12, w.total);
        assertEquals(12, w.remaining);
        assertEquals(70000, w.health);
        assertEquals(60, w.speed);
        assertEquals(200, w.reward);
        assertEquals(3, w.damage);
        assertEquals(9, w.spawnIndex);
        assertEquals(2, w.formation);
        assertEquals(1, next.enemyType);
        assertEquals(2, next.count);
        assertEquals(5, next.health);
    }

    @Test
    public void conditionChainReadsCountdownAndWaveCountThenEndsWhenTheLastIsMet() {
        // After the count 2 come bytes 1 and 5 with the four-byte 60, then bytes 0 and 3, each
        // group ending in an empty string, and 0x66 follows.
        LittleEndianReader r = new Bytes().u8(2).u8(1).u8(5).u32(60).str(null).u8(0).u8(3).str(null).u8(0x66).reader();
        ConditionChain chain = new ConditionChain();
        chain.read(r);
        assertEquals("the stream stays in step", 0x66, r.readByte());

        GameView view = (GameView) phone.state(5);
        assertFalse(chain.evaluate(view));
        Countdown countdown = (Countdown) chain.current;
        // Seconds become milliseconds: 5 gives a 5000 ms delay and 60 a 60000 ms life time.
        assertEquals(5000, countdown.delay);
        assertEquals(60000, countdown.lifeTime);
        assertFalse(chain.evaluate(view));
        assertSame(countdown, chain.current);
        // Moving the start 75 s back passes the 5 s delay plus 60 s life, so the chain moves on to
        // the wave condition.
        countdown.startTime -= 75000;
        assertFalse(chain.evaluate(view));
        assertTrue(chain.current instanceof CountCondition);
        view.currentWave = 2;
        assertFalse(chain.evaluate(view));
        // Wave 3 meets the last condition, so evaluate now returns true.
        view.currentWave = 3;
        assertTrue(chain.evaluate(view));
    }

    @Test
    public void tacticRecordsOfBothKindsReadActiveTimeThenCooldown() {
        LittleEndianReader r = new Bytes().u8(0).u8(1).str("\u706b").str("burn").u8(0).u16(3, 20, 0).u8(10, 5, 4, 50, 2)
                .u8(1).u8(3).str("flare").str(null).u8(0).u16(8, 30).u8(1, 2, 10, 1, 1).u8(0x77).reader();
        GameView view = (GameView) phone.state(5);
        Tactic[] t = new Tactic[2];
        for (int i = 0; i < t.length; i++) {
            // The leading byte picks the kind, 0 a StrikeTactic and anything else a SupportTactic;
            // apply reads the rest.
            t[i] = r.readUnsigned(1) == 0 ? (Tactic) new StrikeTactic(view) : new SupportTactic(view);
            t[i].apply(r);
        }
        assertEquals(0x77, r.readByte());
        assertTrue(t[0] instanceof StrikeTactic);
        assertEquals(1, t[0].id);
        assertEquals("\u706b", t[0].title);
        assertEquals("burn", t[0].description);
        // In both kinds the first two words after the strings give active time then cooldown: 3
        // and 20, then 8 and 30.
        assertEquals(3, t[0].activeTicks);
        assertEquals(20, t[0].cooldownTicks);
        assertEquals(8, Phone.num(t[0], "effectTicks"));
        assertTrue(t[1] instanceof SupportTactic);
        assertEquals(3, t[1].id);
        assertEquals(8, t[1].activeTicks);
        assertEquals(30, t[1].cooldownTicks);
        assertEquals(Boolean.TRUE, Phone.get(t[1], "resetsOthers"));
    }

    /** An 8x8 sheet: left half red, right half blue. */
    private static void sheet(String path) throws Exception {
        // Left four columns red, right four blue, written as a PNG among the test classes.
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                img.setRGB(x, y, x < 4 ? 0xff0000 : 0x0000ff);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        Bytes.write(path, png.toByteArray());
    }

    /** The three files of a sprite family; one piece at (-8, -16) showing rect [h 8, w 4, x 4, y 0] (blue). */
    private static void family(String dir, String name, String files) throws Exception {
        // The .dat names the .ent and .rec files and holds one row of six values.
        new Bytes().utf(files + ".ent").utf(files + ".rec").table(new int[] {0, 0, 0, 0, 0, 1}).put(dir + "/" + name + ".dat");
        // The first row places a piece at (-8, -16); negatives go in as 16-bit two's complement.
        new Bytes().table(new int[] {1, 0, 0, 1, -8, -16, 0}, new int[] {1, 0, 0, 1, 0, 0, 1}).put(dir + "/" + files + ".ent");
        // Rects are h, w, x, y: the first is the blue 4x8 half, the second a 2x2 red corner.
        new Bytes().utf(files + ".png").table(new int[] {8, 4, 4, 0}, new int[] {2, 2, 0, 0}).put(dir + "/" + files + ".rec");
        sheet(dir + "/" + files + ".png");
    }

    @Test
    public void spriteAnimationReadsItsThreeFilesAndDrawsEachPieceFromItsRect() throws Exception {
        family("/testtower", "a", "a");
        SpriteAnimation map = new SpriteAnimation("/testtower", "a", true);
        assertEquals(2, map.getFrameCount(0));
        assertArrayEquals("a tower directory moves every piece 12 down", new int[] {8, 4}, map.getCachedSize(0, 0));
        assertArrayEquals(new int[] {8, 8}, map.computeSize(0, 0));
        Image screen = Image.createImage(40, 40);
        // Frame 0 at (20, 20) puts the piece at x 20 - 8 = 12 and y 20 - 16 + 12 = 16, 4 wide and
        // 8 high, so blue spans x 12 to 15 and y 16 to 23.
        map.paintFrame(screen.getGraphics(), 0, 0, 20, 20);
        int[] px = new int[40 * 40];
        screen.getRGB(px, 0, 40, 0, 0, 40, 40);
        assertEquals(0x0000ff, px[16 * 40 + 12] & 0xffffff);
        assertEquals(0x0000ff, px[23 * 40 + 15] & 0xffffff);
        assertEquals(0xffffff, px[16 * 40 + 16] & 0xffffff);
        assertEquals(0xffffff, px[24 * 40 + 12] & 0xffffff);
        // Frame 1 at (30, 0), with the same 12-pixel shift, puts red at y 12.
        map.paintFrame(screen.getGraphics(), 0, 1, 30, 0);
        screen.getRGB(px, 0, 40, 0, 0, 40, 40);
        assertEquals("frame 1 shows frame set 1", 0xff0000, px[(0 + 12) * 40 + 31] & 0xffffff);
    }

    @Test
    public void spriteLoaderReadsSoldierFilesAndSharesASheetByName() throws Exception {
        family("/soldier", "soldier98", "test");
        family("/soldier", "soldier99", "test");
        // Set before the loader is recreated; indices 98 and 99 are loaded below.
        EnemyType.count = 100;
        // Clears the singleton so getInstance builds a fresh loader; the field lookup takes a
        // Class for a static field.
        Phone.set(SpriteLoader.class, "instance", null);
        SpriteLoader loader = SpriteLoader.getInstance();
        loader.loadSprite(98);
        loader.loadSprite(99);
        SpriteData s = loader.sprites[99];
        assertEquals(1, s.animationCount);
        assertEquals(7, s.frames[0].length);
        assertEquals(4, s.rects[0].length);
        assertEquals("test.png", s.name);
        // Both families name test.png, so both sprites hold one image.
        assertSame(loader.sprites[98].image, s.image);
        // Without the tower shift the cached height is 16, the tower's 4 plus 12.
        assertArrayEquals("no tower shift here", new int[] {8, 16}, new SpriteAnimation(true, 99).getCachedSize(0, 0));
    }
}
