/*
 * Runs the MIDlet through MicroEmulator's own start rather than the Phone's stepped frames, so the
 * splash and game thread run in real time and tests can only poll. Name order makes job01 launch
 * first and keep the MIDlet in a static field for job20, which launches it itself when run alone.
 * Polling reads private fields by reflection and gives up after a bounded number of sleeps.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.get;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.GameMIDlet;

/** Jobs 1 and 20 on the real flow: MicroEmulator starts, pauses and resumes the MIDlet; the splash and the game thread run on their own. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchTest {
    /**
     * Shared between the two tests; null until job01 has run.
     */
    private static GameMIDlet midlet;

    static boolean await(Object o, String field, Object value) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart (about 10 s), stopping once the field is the same
        // object as value or equals it; the result is a last equals check.
        for (int i = 0; i < 200 && get(o, field) != value && !value.equals(get(o, field)); i++) {
            Thread.sleep(50);
        }
        return value.equals(get(o, field));
    }

    @Test
    public void job01_startAppShowsThreeLogosThenTheTitleRunByTheGameThread() throws Exception {
        long start = System.currentTimeMillis();
        midlet = Phone.launch();
        AppManager splash = AppManager.getInstance();
        Display display = Display.getDisplay(midlet);
        // Up to a second for startApp to put the splash on the display.
        for (int i = 0; i < 20 && display.getCurrent() == null; i++) {
            Thread.sleep(50);
        }
        assertSame(splash, display.getCurrent());
        Image[] logos = (Image[]) get(splash, "logoImages");
        assertEquals(3, logos.length);
        for (int i = 0; i < logos.length; i++) {
            assertTrue("logo" + (i + 1), logos[i] != null);
        }
        MainCanvas canvas = (MainCanvas) get(midlet, "gameCanvas");
        // Up to 10 s for the splash to hand over to the canvas; at least 2500 ms must have passed.
        for (int i = 0; i < 200 && display.getCurrent() != canvas; i++) {
            Thread.sleep(50);
        }
        assertSame(canvas, display.getCurrent());
        assertTrue("about a second per logo", System.currentTimeMillis() - start >= 2500);
        assertTrue(((Thread) get(canvas, "gameThread")).isAlive());
        GameData data = (GameData) get(canvas, "gameData");
        assertSame(data.getState(3), get(canvas, "currentScreen"));
        // Waits for pressReady, which the loop sets while painting the title; FIRE must then reach
        // the menu.
        assertTrue("the title gets ready as the loop paints it", await(data.getState(3), "pressReady", Boolean.TRUE));
        canvas.keyPressed(Phone.FIRE);
        canvas.keyReleased(Phone.FIRE);
        assertTrue(await(canvas, "currentScreen", data.getState(4)));
    }

    /** A key as the phone gives it, then time for the game thread to take it and draw the result. */
    static void key(MainCanvas canvas, int... keys) throws InterruptedException {
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i]);
            canvas.keyReleased(keys[i]);
            // Waits up to a second for the game thread to clear keyPending, then 150 ms more for
            // it to update and draw.
            for (int k = 0; k < 100 && ((Boolean) get(canvas, "keyPending")).booleanValue(); k++) {
                Thread.sleep(10);
            }
            Thread.sleep(150);
        }
    }

    @Test
    public void job20_pauseAppPausesTheBattleAndStartAppShowsItAgain() throws Exception {
        if (midlet == null) {
            job01_startAppShowsThreeLogosThenTheTitleRunByTheGameThread();
        }
        MainCanvas canvas = (MainCanvas) get(midlet, "gameCanvas");
        GameData data = (GameData) get(canvas, "gameData");
        Screen chapters = data.getState(7), warRoom = data.getState(6);
        // FIRE opens the story and F2 skips to chapter select.
        key(canvas, Phone.FIRE, Phone.RIGHT_SOFT);
        assertTrue(await(canvas, "currentScreen", chapters));
        // Each RIGHT is awaited through shownChapter, 0 then 1, before the next key.
        key(canvas, Phone.RIGHT);
        assertTrue(await(chapters, "shownChapter", Integer.valueOf(0)));
        key(canvas, Phone.RIGHT);
        assertTrue(await(chapters, "shownChapter", Integer.valueOf(1)));
        key(canvas, Phone.FIRE, Phone.RIGHT_SOFT);
        assertTrue(await(canvas, "currentScreen", warRoom));
        assertTrue("its help", await(get(warRoom, "dialog"), "visible", Boolean.TRUE));
        // F2 closes the help and F1 starts the battle, whose screenState 1 is awaited.
        key(canvas, Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
        GameView battle = (GameView) data.getState(5);
        assertTrue(await(canvas, "currentScreen", battle));
        assertTrue(await(battle, "screenState", Integer.valueOf(1)));

        // Called directly, pauseApp switches the battle straight to its pause menu, state 4.
        Phone.access(midlet).pauseApp();
        assertEquals("the pause menu", 4, Phone.num(battle, "screenState"));
        Display display = Display.getDisplay(midlet);
        // Another Displayable takes the display; startApp must bring the canvas back within 2 s,
        // still on the paused battle.
        display.setCurrent(new Form("call"));
        Phone.access(midlet).startApp();
        for (int i = 0; i < 40 && display.getCurrent() != canvas; i++) {
            Thread.sleep(50);
        }
        assertSame(canvas, display.getCurrent());
        assertSame(battle, get(canvas, "currentScreen"));
        assertEquals(4, Phone.num(battle, "screenState"));
        key(canvas, Phone.FIRE);
        assertEquals("and it plays on", 1, Phone.num(battle, "screenState"));

        // restartGame and showCanvas replace the canvas; the new one must have a game thread.
        midlet.restartGame();
        midlet.showCanvas();
        assertTrue("a game made anew runs on its own thread", get(get(midlet, "gameCanvas"), "gameThread") != null);
    }
}
