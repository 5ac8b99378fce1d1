/*
 * JUnit tests that drive stage battles through the Phone harness by key presses and frame steps.
 * They check spawning, the tower picker and building, each tower kind and tactic, upgrades and
 * sales, the pause menu, the win and lose panels and the tutorial. Helpers set up each situation:
 * quiet empties a stage of waves so that only placed units act, besideTheRoad and cursorTo find
 * and reach a buildable tile, and within steps frames until a Check holds. Battle states are
 * compared as numbers, and the assertion messages name them, such as 3 for the picker, 5 for
 * placing and 12 once won. Units and towers come from BattleRulesTest's static helpers.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.BattleRulesTest.kill;
import static unnamed.BattleRulesTest.soldier;
import static unnamed.BattleRulesTest.tower;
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

/** Jobs 11-18: the battle, driven by its keys. */
public class BattleJobsTest {
    @After
    public void firstRunBack() {
        // job12 sets this static flag to false, and JUnit runs all test methods in one JVM, so the
        // setting would otherwise carry into later tests.
        GameData.firstRun = true;
    }

    /** No waves and no end to the opening countdown: a field where only the test's towers and units act. */
    static Phone quiet(int stage) {
        Phone p = new Phone().battle(stage).play();
        WaveData[] waves = (WaveData[]) get(p.view(), "waves");
        // With every wave's count at 0 no unit spawns, and the opening countdown's lifeTime is
        // made so large that it does not run out during a test.
        for (int i = 0; i < waves.length; i++) {
            waves[i].count = 0;
        }
        ((Countdown) ((ConditionChain) get(p.view(), "scenario")).current).lifeTime = Integer.MAX_VALUE / 2;
        return p;
    }

    /** A land tile with road on its left and room on its right. */
    static int[] besideTheRoad(GameView v) {
        // Rows are scanned top to bottom and columns left to right, starting at 1 and stopping
        // before the last column so that both neighbours exist; tile 0 is land and 1 is road. The
        // first match is returned, so repeated calls on an unchanged map give the same tile.
        for (int row = 0; row < num(v, "mapRows"); row++) {
            for (int col = 1; col < v.mapCols - 1; col++) {
                if (BattleRulesTest.tile(v, col, row) == 0 && BattleRulesTest.tile(v, col - 1, row) == 1) {
                    return new int[] {col, row};
                }
            }
        }
        // A stage with no such tile fails the calling test here.
        throw new AssertionError("no land beside the road");
    }

    static void cursorTo(Phone p, int col, int row) {
        GameView v = p.view();
        int ts = GameView.tileSize;
        // The cursor's tile is its pixel position divided by tileSize; presses move it toward the
        // target column first, then the row, and the loop relies on each press moving it that way.
        while (v.cursorX / ts != col) {
            p.press(v.cursorX / ts < col ? RIGHT : LEFT);
        }
        while (v.cursorY / ts != row) {
            p.press(v.cursorY / ts < row ? DOWN : UP);
        }
    }

    /** FIRE on an empty tile opens the picker (after its fade), FIRE takes the kind shown, FIRE builds. */
    static void build(Phone p, int[] at) {
        cursorTo(p, at[0], at[1]);
        p.press(FIRE).pass(6);
        assertEquals("the picker", 3, p.battleState());
        p.press(FIRE, FIRE);
    }

    private static String dialogText(GameView v) {
        Object dialog = get(v, "dialog");
        // Reads the dialog's private fields by reflection; a hidden dialog gives null, so callers
        // that compare it or call startsWith on it fail.
        return ((Boolean) get(dialog, "visible")).booleanValue() ? ((String[]) get(dialog, "lines"))[0] : null;
    }

    @Test
    public void job11_fireStartsTheWavesWhichLeaveTheSpawnTilesUnderTheHud() {
        // From the chapter screen: two RIGHT presses, each followed by 20 frames, then FIRE and
        // three soft-key presses reach the battle view of stage 1, as the next assertions check.
        Phone p = FrontEndTest.chapters().press(RIGHT).frames(20).press(RIGHT).frames(20).press(FIRE, RIGHT_SOFT, RIGHT_SOFT, LEFT_SOFT);
        GameView v = p.view();
        assertSame(v, p.screen());
        assertEquals(1, v.stageId);
        // tileTypes holds one entry per map cell.
        assertEquals(num(v, "mapRows") * v.mapCols, ((short[]) get(v, "tileTypes")).length);
        // Thirty frames without play() must spawn nothing.
        p.pass(30);
        assertEquals("nothing comes before FIRE", 0, v.enemyLayer.count());
        p.play();
        // After play(), the first unit is expected within 30 frames.
        for (int i = 0; i < 30 && v.enemyLayer.count() == 0; i++) {
            p.pass(1);
        }
        Soldier first = (Soldier) v.enemyLayer.get(0);
        assertSame(((WaveData[]) get(v, "waves"))[0], first.stageData);
        int col = first.gridX, row = first.gridY;
        // Tile type 4 is a spawn tile; 60 frames later the unit must stand on road, type 1.
        assertEquals("on a spawn tile", 4, BattleRulesTest.tile(v, col, row));
        p.pass(60);
        assertTrue("it has left it", first.gridX != col || first.gridY != row);
        assertEquals("along the road", 1, BattleRulesTest.tile(v, first.gridX, first.gridY));
        long countdown = ((Long) get(v, "waveDeadline")).longValue();
        p.pass(20);
        // waveDeadline falls by 2 over 20 frames, one unit per ten frames.
        assertEquals("the HUD countdown runs", countdown - 2, ((Long) get(v, "waveDeadline")).longValue());
        assertEquals("", p.errors());
    }

    @Test
    public void job12_thePickerOffersTheChaptersTowersAndBuildsWhereTheTileAllows() {
        // The picker is checked with firstRun off; firstRunBack restores the flag.
        GameData.firstRun = false;
        Phone p = quiet(1);
        GameView v = p.view();
        int[] land = besideTheRoad(v);
        // Starts on the road tile to the left of the land, so the first placement attempt below
        // falls on road.
        cursorTo(p, land[0] - 1, land[1]);
        p.press(FIRE).pass(6);
        int[] kinds = new int[5];
        // Five RIGHT presses read the kind after each step; the sequence wraps from 9 back to 0,
        // so kind 0 is shown when FIRE takes it.
        for (int i = 0; i < kinds.length; i++) {
            kinds[i] = num(p.press(RIGHT).view(), "currentTowerType");
        }
        assertArrayEquals("chapter 2 opens these", new int[] {1, 7, 8, 9, 0}, kinds);
        // cost is kind 0's level-0 price, the price of the tower placed next.
        int money = v.money, cost = ((TowerType[]) get(v, "towerTypes"))[0].stats[TowerType.COST][0];
        p.press(FIRE);
        assertEquals("placing", 5, p.battleState());
        // FIRE while placing on the road tile builds nothing; RIGHT then moves onto the land,
        // where FIRE builds.
        p.press(FIRE);
        assertEquals("not on the road", 0, v.towerLayer.count());
        p.press(RIGHT, FIRE);
        assertEquals(1, v.towerLayer.count());
        assertEquals(money - cost, v.money);
        assertEquals(land[0], ((Tower) v.towerLayer.get(0)).getX() / GameView.tileSize);
        // One short of the price, so the next attempt must bring up the refusal dialog and leave
        // the tower count at 1.
        v.money = cost - 1;
        p.press(RIGHT, FIRE).pass(6).press(FIRE);
        assertTrue(dialogText(v).startsWith("\u60a8\u7684\u91d1\u94b1\u4e0d\u8db3"));
        assertEquals(1, v.towerLayer.count());
        assertEquals("", p.errors());
    }

    /** Passes frames until the condition on the field holds; false if it never does. */
    interface Check {
        boolean holds();
    }

    /**
     * The condition is checked before each frame and once after the loop, so a condition already
     * true costs no frames, and the result is the state after at most frames frames.
     */
    static boolean within(Phone p, int frames, Check c) {
        for (int i = 0; i < frames && !c.holds(); i++) {
            p.pass(1);
        }
        return c.holds();
    }

    @Test
    public void job13_eachTowerKindDoesItsWorkOnTheUnitsItCanReach() {
        final Phone p = quiet(1);
        final GameView v = p.view();
        int[] land = besideTheRoad(v);
        // Centre of the land tile in pixels; the test units stand 8 and 12 pixels to its right,
        // and their grid cell is set to that tile.
        final int ts = GameView.tileSize, x = land[0] * ts + ts / 2, y = land[1] * ts + ts / 2;
        // Enemy type for each tower kind, by index: kind 2 gets type 6, kinds 4 and 5 get 11,
        // radar kind 7 gets the hidden type 1, anti-air kind 9 gets the plane type 16, and the
        // rest get 0.
        int[] unitFor = {0, 0, 6, 0, 11, 11, 0, 1, 0, 16};
        for (int kind = 0; kind < 10; kind++) {
            final Tower t = tower(v, kind, x, y);
            final Soldier s = soldier(v, unitFor[kind], x + 8, y), other = soldier(v, unitFor[kind], x + 12, y);
            s.gridX = other.gridX = land[0];
            s.gridY = other.gridY = land[1];
            Check c;
            switch (kind) {
                // Kind 1 is judged on the further unit. Kind 3 must set burning, kinds 5 and 6
                // must leave a ready mine on the road tile left of the land, kind 7 must reveal,
                // kind 8 must slow, and all other kinds must damage the nearer unit.
                case 1: c = () -> num(other, "health") < other.maxHealth; break;
                case 3: c = () -> s.isBurning; break;
                case 5: case 6: c = () -> { Mine m = v.mines[land[1] * v.mapCols + land[0] - 1]; return m != null && m.ready; }; break;
                case 7: c = () -> !s.hidden; break;
                case 8: c = () -> s.isSlowDown && s.slowDown > 0; break;
                default: c = () -> num(s, "health") < s.maxHealth; break;
            }
            assertTrue("tower kind " + kind, within(p, 40, c));
            // Each kind's tower, units and mine slot are cleared, so the next kind starts on an
            // empty field.
            v.towerLayer.remove(t);
            v.enemyLayer.remove(s);
            v.enemyLayer.remove(other);
            v.mines[land[1] * v.mapCols + land[0] - 1] = null;
        }
        tower(v, 0, x, y);
        final Soldier weak = soldier(v, 0, x + 8, y);
        // Health 1 so that one hit kills; the expected gain of 7 is the reward soldier() gives
        // every unit.
        Phone.set(weak, "health", Integer.valueOf(1));
        int money = v.money;
        assertTrue(within(p, 40, () -> weak.isDead));
        assertEquals("a kill pays its reward", money + 7, v.money);
        assertEquals("", p.errors());
    }

    @Test
    public void job14_anUpgradeTakesTimeAndMoneyAndSellingRefundsHalf() {
        Phone p = quiet(1);
        GameView v = p.view();
        build(p, besideTheRoad(v));
        Tower t = (Tower) v.towerLayer.get(0);
        // cost holds one price per level: cost[0] to build and cost[1] to upgrade to level 1.
        int[] cost = t.towerData.stats[TowerType.COST];
        // Money is set after building, so only the upgrade and the sale appear in the totals.
        v.money = 1000;
        p.press(FIRE);
        assertEquals("the info panel", 6, p.battleState());
        // FIRE in the info panel starts the upgrade: cost[1] is charged at once, while the level
        // stays 0 until the upgrade finishes within 60 frames.
        p.press(FIRE);
        assertTrue(t.upgrading);
        assertEquals(0, t.level);
        assertEquals(1000 - cost[1], v.money);
        assertTrue(within(p, 60, () -> t.level == 1));
        assertFalse(t.upgrading);
        p.press(FIRE, LEFT_SOFT);
        // Half of all spent on the tower, with integer division: costs of 15 and 20 give 17.
        int refund = (cost[0] + cost[1]) / 2;
        assertEquals("\u60a8\u5c06\u83b7\u5f97\u91d1\u94b1\uff1a" + refund + "\uff0c\u662f\u5426\u51fa\u552e", dialogText(v));
        p.press(LEFT_SOFT);
        assertEquals(0, v.towerLayer.count());
        assertEquals(1000 - cost[1] + refund, v.money);
        assertEquals(1, p.battleState());
        assertEquals("", p.errors());
    }

    @Test
    public void job15_eachTacticTakesEffectThenCoolsDownAndALockedOneDoesNot() {
        final Phone p = quiet(1);
        final GameView v = p.view();
        // Key 35 moves the selection from 0 to 1, and two presses of 42 then go back past 0 to the
        // last tactic, so 42 steps backward with wrap-around.
        p.press(35);
        assertEquals(1, v.selectedTactic);
        p.press(42, 42);
        assertEquals(v.tactics.length - 1, v.selectedTactic);
        for (int i = 0; i < v.tactics.length; i++) {
            // Steps forward with key 35 until tactic i is selected.
            while (v.selectedTactic != i) {
                p.press(35);
            }
            final Tactic t = v.tactics[i];
            while (v.enemyLayer.count() > 0) {
                v.enemyLayer.remove(v.enemyLayer.get(0));
            }
            int[] land = besideTheRoad(v);
            // A type-0 unit and a type-1 unit on the land tile, at pixel positions equal to the
            // tile indices times 20.
            final Soldier man = soldier(v, 0, land[0] * 20, land[1] * 20), hidden = soldier(v, 1, land[0] * 20, land[1] * 20);
            man.gridX = hidden.gridX = land[0];
            man.gridY = hidden.gridY = land[1];
            // Tactic 2 gets four more units, enough for a batch.
            for (int k = 0; t.id == 2 && k < 4; k++) {
                soldier(v, 0, land[0] * 20, land[1] * 20); // a whole batch for the bombardment
            }
            // baseHp is lowered to 10, so a healing effect shows as a rise above 10.
            Phone.set(v, "baseHp", Integer.valueOf(10));
            final int money = v.money;
            // Key 48 fires the selected tactic; a non-zero state means it took.
            p.press(48);
            assertNotEquals("tactic " + t.id + " fires", 0, t.state);
            Check effect;
            switch (t.id) {
                case 1: effect = () -> man.isBurning; break;
                case 3: effect = () -> !hidden.hidden; break;
                case 4: effect = () -> man.isSlowDown && man.slowDown == 100; break;
                case 5: effect = () -> num(v, "baseHp") > 10; break;
                // Tactic 6 is judged by kill rewards: the two units at 7 each, doubled, give 2 * 7
                // * 2 = 28.
                case 6: kill(v); effect = () -> v.money == money + 2 * 7 * 2; break;
                default: effect = () -> num(man, "health") < man.maxHealth; break;
            }
            assertTrue("tactic " + t.id + " takes effect", within(p, 200, effect));
            // State 2, the cool-down, counts only once the effect object is gone; state 0 means
            // ready again.
            assertTrue("tactic " + t.id + " cools down, its effect over", within(p, 1000, () -> t.state == 2 && get(t, "effect") == null));
            assertTrue(within(p, 1000, () -> t.state == 0));
        }
        // With the selected tactic marked locked in the static unlock table, key 48 must leave it
        // at state 0; the flag is set back to 1 so later tests find it unlocked.
        GameData.getUnlockedTactics()[v.tactics[v.selectedTactic].id] = 0;
        p.press(48);
        assertEquals("locked", 0, v.tactics[v.selectedTactic].state);
        GameData.getUnlockedTactics()[v.tactics[v.selectedTactic].id] = 1;
        assertEquals("", p.errors());
    }

    @Test
    public void job16_thePauseMenuContinuesShowsHintsTacticsAndHelpRestartsAndQuits() {
        Phone p = quiet(1);
        GameView v = p.view();
        build(p, besideTheRoad(v));
        // LEFT_SOFT opens the pause menu (state 4), and FIRE on its first item continues the
        // battle.
        p.press(LEFT_SOFT);
        assertEquals(4, p.battleState());
        p.press(FIRE);
        assertEquals("continue", 1, p.battleState());
        // Each step reopens the menu and goes one item further down: mission hints (10), tactic
        // intro (13), the help text, then restart.
        p.press(LEFT_SOFT, DOWN, FIRE);
        assertEquals("mission hints", 10, p.battleState());
        p.press(RIGHT_SOFT, LEFT_SOFT, DOWN, FIRE);
        assertEquals("tactic intro", 13, p.battleState());
        p.press(RIGHT_SOFT, DOWN, FIRE);
        assertTrue("help", dialogText(v).startsWith("\u672c\u6b21\u6218\u5f79"));
        p.press(RIGHT_SOFT, DOWN, FIRE);
        assertEquals("\u60a8\u786e\u5b9a\u8981\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u5417\uff1f", dialogText(v));
        // Declining the restart returns to the menu with the tower kept; accepting keeps the same
        // view but clears the towers and build mode.
        p.press(RIGHT_SOFT);
        assertEquals(4, p.battleState());
        assertEquals(1, v.towerLayer.count());
        p.press(FIRE, LEFT_SOFT);
        assertSame(v, p.screen());
        assertEquals("restarted", 0, v.towerLayer.count());
        assertFalse(v.buildMode);
        // One item up from where the menu opens is quit; confirming it shows state 4's screen.
        p.press(LEFT_SOFT, UP, FIRE);
        assertEquals("\u60a8\u786e\u5b9a\u8981\u9000\u51fa\u5f53\u524d\u6e38\u620f\u5417\uff1f", dialogText(v));
        p.press(LEFT_SOFT);
        assertSame(p.state(4), p.screen());
        assertEquals("", p.errors());
    }

    /** Stage started with its opening countdown run out, then the last wave's units killed as they come. */
    static void winByTheLastWave(Phone p, int stage) {
        GameView v = p.battle(stage).play().view();
        Countdown opening = (Countdown) ((ConditionChain) get(v, "scenario")).current;
        // Moving startTime back by lifeTime plus 20000 puts the countdown's end well in the past,
        // so it is over on the next frames.
        opening.startTime -= opening.lifeTime + 20000;
        p.pass(3);
        WaveData[] waves = (WaveData[]) get(v, "waves");
        // Jumping to the last wave, with its spawned count reset and its target set to its count,
        // makes the win wait only on that wave's units.
        v.currentWave = waves.length - 1;
        Phone.set(v, "waveSpawned", Integer.valueOf(0));
        Phone.set(v, "waveTarget", Integer.valueOf(waves[v.currentWave].count));
        // Each frame kills everything on the field and dismisses the mission-hint panel (state 10)
        // with RIGHT_SOFT, for at most 400 frames.
        for (int i = 0; i < 400 && p.battleState() != 12; i++) {
            kill(v);
            if (p.battleState() == 10) {
                p.press(RIGHT_SOFT);
            }
            p.pass(1);
        }
        assertEquals("won", 12, p.battleState());
        // Twenty more frames pass before the caller presses keys on the win panel.
        p.pass(20);
    }

    static void lose(Phone p) {
        GameView v = p.play().view();
        // With 1 hp, the first unit through an exit ends the battle; up to 3000 frames are allowed
        // for it to arrive.
        Phone.set(v, "baseHp", Integer.valueOf(1));
        for (int i = 0; i < 3000 && p.battleState() == 1; i++) {
            p.pass(1);
        }
        assertEquals("lost", 11, p.battleState());
        p.pass(20);
    }

    @Test
    public void job17_winAndLosePanelsLeadOnAndTheLastChapterEndsWithTheStory() {
        FrontEndTest.freshSave();
        Phone p = new Phone();
        int honour = GameData.getHonour();
        winByTheLastWave(p, 1);
        // Winning stage 1 through its last wave adds 20 honour.
        assertEquals("the mission for the last wave pays honour", honour + 20, GameData.getHonour());
        p.press(FIRE);
        assertSame("next battle", p.state(7), p.screen());
        assertEquals("chapter 3 is open", 2, num(p.screen(), "unlockedChapter"));
        winByTheLastWave(p, 1);
        p.press(DOWN, FIRE);
        assertSame("restart", p.view(), p.screen());
        assertEquals(1, p.battleState());
        // The pause menu's quit sequence from job16 leaves this battle before stage 2 is started
        // and lost.
        p.press(LEFT_SOFT, UP, FIRE, LEFT_SOFT);
        lose(p.battle(2));
        p.press(FIRE);
        assertSame("restart", p.view(), p.screen());
        // Restarting after a loss starts again from wave 0.
        assertEquals(0, p.view().currentWave);
        lose(p);
        p.press(DOWN, FIRE);
        assertSame("menu", p.state(4), p.screen());
        // After winning stage 8, FIRE leads to screen 9 in its state 1 instead of a next battle,
        // and from there on to screen 3.
        winByTheLastWave(p, 8);
        p.press(FIRE);
        assertSame(p.state(9), p.screen());
        assertEquals("the ending", 1, num(p.screen(), "state"));
        p.until(3, 5000);
        assertSame("then the title", p.state(3), p.screen());
        assertEquals("", p.errors());
    }

    static void talk(Phone p) {
        // Presses FIRE through the dialogue while state 15 lasts, at most 60 times.
        for (int i = 0; i < 60 && p.battleState() == 15; i++) {
            p.press(FIRE);
        }
    }

    @Test
    public void job18_theTutorialTeachesTheMachineGunOnItsGreenSpot() {
        Phone p = new Phone().battle(0);
        GameView v = p.view();
        assertEquals("the lesson opens with a dialogue", 15, p.battleState());
        // After one frame the dialogue must name its speaker and hold every portrait image.
        p.frame();
        assertEquals("\u7f8e\u5c06\u519b", get(DialogBox.getInstance(), "speaker"));
        for (Object portrait : (Object[]) get(DialogBox.class, "images")) {
            assertTrue(portrait != null);
        }
        talk(p);
        p.press(FIRE).pass(3);
        talk(p);
        assertEquals(1, v.tutorialStep);
        // At tutorial step 1, FIRE leaves the battle in state 1, because building is not offered
        // yet.
        p.press(FIRE);
        assertEquals("no building yet", 1, p.battleState());
        // Waits up to 300 frames for the next dialogue, which moves the lesson to step 2.
        for (int i = 0; i < 300 && p.battleState() != 15; i++) {
            p.pass(1);
        }
        talk(p);
        assertEquals(2, v.tutorialStep);
        // Choosing a kind other than the first is refused with a dialog. After it is closed, LEFT
        // returns to the first kind, and placing away from the marked spot is refused as well.
        p.press(FIRE).pass(6).press(RIGHT, FIRE);
        assertEquals("\u60a8\u73b0\u5728\u53ea\u80fd\u9020\u673a\u67aa\u7889\u5821\uff01", dialogText(v));
        p.press(RIGHT_SOFT, LEFT, FIRE, FIRE);
        assertEquals("\u6559\u5b66\u72b6\u6001\u4e0b\u53ea\u80fd\u5728\u7eff\u8272\u533a\u57df\u5efa\u5854\u3002", dialogText(v));
        p.press(RIGHT_SOFT);
        // Tile (8, 5) is the spot this stage accepts; building kind 0 there moves the tutorial to
        // step 3.
        cursorTo(p, 8, 5);
        p.press(FIRE);
        assertEquals(1, v.towerLayer.count());
        assertEquals(0, ((Tower) v.towerLayer.get(0)).towerType);
        assertEquals(3, v.tutorialStep);
        assertEquals("", p.errors());
    }
}
