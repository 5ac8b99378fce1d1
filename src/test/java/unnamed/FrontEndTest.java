/*
 * Drives the front end through a Phone, one frame per key, and checks where each key sequence
 * lands. It compares the current screen with the numbered states and reads private fields such as
 * page, selectedItem and the dialog's lines by reflection. The helpers menu, chapters and warRoom
 * build on one another, and each asserts the screen it reaches, so a failure points at the first
 * step that went wrong. GameData is static and its record store lives on across tests, so tests
 * that need known progress call freshSave first, and firstRun is put back after each test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.LEFT;
import static unnamed.Phone.LEFT_SOFT;
import static unnamed.Phone.RIGHT;
import static unnamed.Phone.RIGHT_SOFT;
import static unnamed.Phone.UP;
import static unnamed.Phone.get;
import static unnamed.Phone.num;

import org.junit.After;
import org.junit.Test;

/** Jobs 2-10, 19 and 21: from the title through the menus, the story, chapter select, briefing and war room. */
public class FrontEndTest {
    @After
    public void firstRunBack() {
        // freshSave and job21 change this static flag; restoring it keeps the next test from
        // inheriting their change.
        GameData.firstRun = true;
    }

    /** The title takes FIRE once its animation has played in. */
    static Phone menu() {
        // Sixteen frames let the title play in before FIRE, so the key reaches state 4.
        Phone p = new Phone().frames(16).press(FIRE);
        assertSame(p.state(4), p.screen());
        return p;
    }

    static Phone chapters() {
        // With entry 0 selected, FIRE opens the opening story (state 9) and F2 skips it to chapter
        // select, as job04 shows.
        Phone p = menu().press(FIRE, RIGHT_SOFT);
        assertSame(p.state(7), p.screen());
        return p;
    }

    /** A fresh record store with firstRun off, so chapters and honour are as saved. */
    static void freshSave() {
        // Makes sure the emulator and its record store exist even when no Phone has been built
        // yet.
        Phone.device();
        GameData.firstRun = false;
        GameData.reset();
    }

    private static Object dialogText(Screen s) {
        Object dialog = get(s, "dialog");
        // Gives the first line only while the dialog is visible and null otherwise, so tests can
        // tell a shown dialog from a hidden one.
        return ((Boolean) get(dialog, "visible")).booleanValue() ? ((String[]) get(dialog, "lines"))[0] : null;
    }

    @Test
    public void job02_fireOnTheTitleOpensTheMainMenu() {
        Phone p = new Phone();
        assertSame(p.state(3), p.screen());
        // A new Phone starts on the title (state 3).
        p.frames(16).press(FIRE);
        assertSame(p.state(4), p.screen());
    }

    @Test
    public void job03_theMenuCyclesFiveEntriesAndFireTakesTheSelectedOne() {
        Phone p = menu();
        Screen m = p.screen();
        // 56 moves down like DOWN: from 0, DOWN, 56, DOWN, 56 reach 4, and one more DOWN wraps to
        // 0, so there are five entries.
        p.press(DOWN, 56, DOWN, 56);
        assertEquals(4, num(m, "selectedItem"));
        p.press(DOWN);
        assertEquals(0, num(m, "selectedItem"));
        // 50 moves up: from 0, UP wraps to 4, then 50, 50 give 2; UP reaches 1, whose FIRE opens
        // page 3.
        p.press(UP, 50, 50);
        assertEquals(2, num(m, "selectedItem"));
        p.press(UP, FIRE);
        assertEquals("options page", 3, num(m, "page"));
    }

    @Test
    public void job04_theOpeningStoryFadesInPageByPageThenGoesToChapterSelect() {
        Phone p = menu().press(FIRE);
        Screen story = p.state(9);
        assertSame(story, p.screen());
        assertEquals(0, num(story, "state"));
        // After 12 frames exactly one line has faded in.
        p.frames(12);
        assertEquals("the first line has faded in", 1, num(story, "revealedLines"));
        // Up to 5000 frames for the story to finish on its own; a pageIndex above 1 shows it
        // turned pages on the way.
        p.until(7, 5000);
        assertSame(p.state(7), p.screen());
        assertTrue("more than one page", num(story, "pageIndex") > 1);

        p = menu().press(FIRE, RIGHT_SOFT);
        assertSame("F2 skips", p.state(7), p.screen());
    }

    @Test
    public void job05_optionsResetRewritesTheRecordStoreAfterF1() throws Exception {
        Phone p = menu();
        Screen m = p.screen();
        GameData.setHonour(77);
        GameData.save();
        // DOWN and FIRE open options, the next FIRE asks to reset, and F2 declines, so the saved
        // 77 stays.
        p.press(DOWN, FIRE, FIRE, RIGHT_SOFT);
        assertEquals("F2 cancels", 77, GameData.getHonour());
        // FIRE asks again and F1 confirms; byte 3 of record 4 holding 30 shows the reset reached
        // the store, not just memory.
        p.press(FIRE, LEFT_SOFT);
        assertEquals("\u521d\u59cb\u5316\u6210\u529f\u3002", dialogText(m));
        assertEquals(30, GameData.getHonour());
        byte[] main = Phone.record(4);
        assertEquals(30, main[3]);
        // F2 closes the dialog and a second F2 leaves options for page 0 of the same menu screen.
        p.press(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(0, num(m, "page"));
        assertSame(p.state(4), p.screen());
    }

    @Test
    public void job06_helpAndAboutScrollTheirTextsAndF2GoesBack() {
        Phone p = menu();
        Screen m = p.screen();
        p.press(DOWN, DOWN, FIRE);
        assertEquals(1, num(m, "page"));
        // Entry 2 opens page 1; the y of scrollPosition falls over five frames.
        int y = ((int[]) get(m, "scrollPosition"))[1];
        p.frames(5);
        assertTrue(((int[]) get(m, "scrollPosition"))[1] < y);
        // F2 returns to the menu with entry 2 still selected, so DOWN and FIRE open entry 3, page
        // 2.
        p.press(RIGHT_SOFT, DOWN, FIRE);
        assertEquals(2, num(m, "page"));
        y = ((int[]) get(m, "scrollPosition"))[1];
        p.frames(5);
        assertTrue(((int[]) get(m, "scrollPosition"))[1] < y);
        p.press(RIGHT_SOFT);
        assertEquals(0, num(m, "page"));
    }

    @Test
    public void job07_exitEndsTheMidlet() {
        // UP from entry 0 wraps to entry 4, whose FIRE sets the MIDlet's destroyed field.
        Phone p = menu().press(UP, FIRE);
        assertEquals(Boolean.TRUE, get(p.midlet, "destroyed"));
    }

    @Test
    public void job08_chapterSelectMovesOverNineChaptersAndOpensOnlyUnlockedOnes() {
        freshSave();
        // With a saved maximum of 1, chapter 2 stays closed.
        GameData.setMaxLevel(1);
        GameData.save();
        Phone p = chapters().press(RIGHT_SOFT);
        assertSame("F2 goes back", p.state(4), p.screen());
        p.press(FIRE, RIGHT_SOFT);
        Screen c = p.screen();
        assertEquals(1, num(c, "selectedChapter"));
        // From chapter 1, RIGHT reaches 2, where FIRE shows a dialog instead of opening it; 20
        // frames run after each move.
        p.press(RIGHT).frames(20).press(FIRE);
        assertEquals("\u5f53\u524d\u5173\u5361\u672a\u6fc0\u6d3b", dialogText(c));
        // F2 closes the dialog; 52 then LEFT step from 2 to 0, so 52 moves left, and one more LEFT
        // wraps 0 to 8.
        p.press(RIGHT_SOFT, 52).frames(20).press(LEFT).frames(20);
        assertEquals(0, num(c, "selectedChapter"));
        p.press(LEFT).frames(20);
        assertEquals("nine chapters, wrapping", 8, num(c, "selectedChapter"));
        // 54 moves right, wrapping 8 to 0; RIGHT reaches chapter 1, and F1 opens its briefing and
        // sets the battle view's stageId.
        p.press(54).frames(20).press(RIGHT).frames(20).press(LEFT_SOFT);
        assertSame(p.state(8), p.screen());
        assertEquals(1, BriefingScreen.chapterIndex);
        assertEquals(1, ((GameView) p.state(5)).stageId);
    }

    @Test
    public void job09_theBriefingShowsTheChaptersStoryThenF2OpensTheWarRoom() {
        Phone p = chapters().press(LEFT).frames(20).press(LEFT).frames(20).press(FIRE);
        Screen brief = p.state(8);
        assertSame(brief, p.screen());
        // The seventh '$' entry of storyTalk.txt is what this briefing must show; its first line
        // is the text before the first '#'.
        String entry = GraphicsUtil.split(GraphicsUtil.readText(this, "/conversation/storyTalk.txt"), '$')[6];
        String[] lines = (String[]) get(brief, "lines");
        assertEquals(entry.substring(0, entry.indexOf('#')), lines[0]);
        p.frames(40);
        assertTrue(num(brief, "revealedLines") >= 2);
        p.press(RIGHT_SOFT);
        assertSame(p.state(6), p.screen());
    }

    static Phone warRoom() {
        Phone p = chapters().press(FIRE, RIGHT_SOFT);
        assertSame(p.state(6), p.screen());
        return p;
    }

    @Test
    public void job10_theWarRoomSellsUpgradesForHonourShowsTheEncyclopediaAndF1StartsTheBattle() {
        // freshSave gives known honour and upgrade levels for the purchases below.
        freshSave();
        Phone p = warRoom();
        Screen w = p.screen();
        assertTrue("its help opens on the first visit", dialogText(w) != null);
        p.press(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals("\u9700\u8981\u8363\u8a8910\u3002\u662f\u5426\u5347\u7ea7\uff1f", dialogText(w));
        // F1 buys; after DOWN, F2 and F1 a second purchase, upgrade 0 is at level 2 and 5 honour
        // is left.
        p.press(LEFT_SOFT, DOWN, RIGHT_SOFT, LEFT_SOFT);
        assertEquals(5, GameData.getHonour());
        assertEquals(2, GameData.getUpgradeLevels()[0]);
        // A closed entry gets a dialog instead of an offer.
        p.press(RIGHT, RIGHT_SOFT);
        assertEquals("\u5c1a\u672a\u5f00\u542f", dialogText(w));
        // F2 closes it; UP, UP and RIGHT switch to mode 1, where F2 leaves the mode as it is.
        p.press(RIGHT_SOFT, UP, UP, RIGHT);
        assertEquals("the encyclopedia", 1, num(w, "mode"));
        p.press(RIGHT_SOFT);
        assertEquals(1, num(w, "mode"));
        p.press(DOWN);
        // Twenty RIGHT presses bring selectedIndex back to 0, so the list wraps after twenty
        // enemies.
        for (int i = 0; i < 20; i++) {
            p.press(RIGHT);
        }
        assertEquals("twenty enemies", 0, num(w, "selectedIndex"));
        GameData.unlockEnemy(0);
        GameData.unlockEnemy(1);
        int[] first = new int[1], second = new int[1];
        // The pixel at (88, 110) is sampled before and after RIGHT between the two unlocked
        // enemies.
        p.frame().screenImage.getRGB(first, 0, 1, 88, 110, 1, 1);
        p.press(RIGHT).screenImage.getRGB(second, 0, 1, 88, 110, 1, 1);
        assertNotEquals("each enemy plays its own animation", first[0], second[0]);
        p.press(LEFT_SOFT);
        assertSame(p.state(5), p.screen());
    }

    @Test
    public void aDialogBreaksAShortTextAtTheMarkerAndShowsWithoutText() {
        Phone.device();
        PopupDialog dialog = new PopupDialog();
        // The text breaks at '$'; null text still makes the dialog visible.
        dialog.show(-1, "A$B", 4, null);
        assertArrayEquals(new String[] {"A", "B"}, (String[]) get(dialog, "lines"));
        dialog.show(-1, null, 4, null);
        assertTrue(dialog.isVisible());
    }

    @Test
    public void job19_progressIsKeptWhenTheGameStartsAgain() {
        freshSave();
        // One purchase is saved; zeroing honour and levels in memory, then building a new Phone,
        // must bring back what the store holds.
        warRoom().press(RIGHT_SOFT, RIGHT_SOFT, LEFT_SOFT);
        GameData.setHonour(0);
        GameData.setUpgradeLevels(new int[4]);
        new Phone();
        assertEquals(20, GameData.getHonour());
        assertArrayEquals(new int[] {1, 0, 0, 0}, GameData.getUpgradeLevels());
    }

    @Test
    public void job21_theKeySequenceOnTheMenuTogglesFirstRun() {
        Phone p = menu();
        int[] keys = {LEFT, UP, RIGHT, LEFT, UP, LEFT, UP, LEFT, UP, RIGHT, LEFT, RIGHT, UP, RIGHT, LEFT};
        // With firstRun off, reset closes every chapter.
        p.press(keys).press(RIGHT_SOFT);
        assertFalse(GameData.firstRun);
        GameData.reset();
        assertEquals("every chapter closes", 0, GameData.getMaxLevel());
        // The UP before the keys breaks the sequence, so F2 leaves firstRun alone.
        p.press(UP).press(keys).press(RIGHT_SOFT);
        assertFalse("a wrong sequence does nothing", GameData.firstRun);
        p.press(keys).press(RIGHT_SOFT);
        assertTrue(GameData.firstRun);
        GameData.reset();
        assertEquals("every chapter opens", 9, GameData.getMaxLevel());
    }
}
