/*
 * Rule-level JUnit tests on the shipped stages. They set up situations directly in a battle view,
 * reading and writing private fields by reflection and placing towers and units with the static
 * helpers here, which BattleJobsTest also imports. They check that a unit walks one road tile at a
 * time to an exit and costs the base its damage, tower targeting by range, class and reveal,
 * missile damage scaled by class, wave clearing and forcing, and the win and lose conditions.
 * firstRunBack resets the static GameData flag after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.get;
import static unnamed.Phone.num;

import org.junit.After;
import org.junit.Test;

/** The rules the battle jobs rest on, on the shipped stages: the walk to the exit, targeting, a wave cleared, win and lose. */
public class BattleRulesTest {
    @After
    public void firstRunBack() {
        GameData.firstRun = true;
    }

    static int tile(GameView v, int col, int row) {
        // Only the low four bits carry the tile type (0 land, 1 road, 4 spawn, 5 exit as these
        // tests use them); the array is row-major, indexed row * mapCols + col.
        return ((short[]) get(v, "tileTypes"))[row * v.mapCols + col] & 0xF;
    }

    static Tower tower(GameView v, int kind, int x, int y) {
        // Added straight to towerLayer with a 20×20 rect, bypassing the picker.
        Tower t = new Tower(v, new Rect(x, y, 20, 20), ((TowerType[]) get(v, "towerTypes"))[kind]);
        v.towerLayer.add(t);
        return t;
    }

    /** A unit of an enemy type from the stage's enemy file, standing at (x, y). */
    static Soldier soldier(GameView v, int type, int x, int y) {
        // Fixed stats keep results predictable: 1000 health, speed 50, reward 7 (the figure
        // BattleJobsTest's reward checks use) and five units in the wave.
        WaveData w = new WaveData(0);
        w.enemyType = type;
        w.count = w.total = w.remaining = 5;
        w.health = 1000;
        w.speed = 50;
        w.reward = 7;
        // Taken from Soldier's instance pool and reset before it joins the enemy layer.
        Soldier s = Soldier.getFreeInstance(v, new Rect(x, y, 0, 0), w, type);
        s.reset();
        v.enemyLayer.add(s);
        return s;
    }

    static Object[] targets(Tower t) {
        Layer l = (Layer) get(t, "targets");
        Object[] o = new Object[l.count()];
        // Copies only the first count() entries of the layer's backing array, the live targets.
        System.arraycopy(l.items.data, 0, o, 0, o.length);
        return o;
    }

    static void kill(GameView v) {
        for (int i = 0; i < v.enemyLayer.count(); i++) {
            Soldier s = (Soldier) v.enemyLayer.get(i);
            // Hits each unit for its full maxHealth, with no source.
            s.onHit(s.maxHealth, null);
        }
    }

    /** Battle of stage 1 started, its opening countdown run out, so waves are counted as the CountCondition sees them. */
    static Phone counting() {
        Phone p = new Phone().battle(1).play();
        // Moving the opening countdown's start back by lifeTime plus 20000 ends it; three frames
        // later the chain must have moved on to the CountCondition that tracks waves.
        ConditionChain chain = (ConditionChain) get(p.view(), "scenario");
        ((Countdown) chain.current).startTime -= ((Countdown) chain.current).lifeTime + 20000;
        p.pass(3);
        assertTrue(chain.current instanceof CountCondition);
        return p;
    }

    @Test
    public void aSoldierWalksOnlyOnTheRoadUntilItLeavesByAnExit() {
        Phone p = new Phone().battle(1).play();
        GameView v = p.view();
        for (int i = 0; i < 30 && v.enemyLayer.count() == 0; i++) {
            p.pass(1);
        }
        Soldier s = (Soldier) v.enemyLayer.get(0);
        // hp records baseHp before each frame, so after the loop it holds the value from before
        // the frame in which the unit left.
        int col = s.gridX, row = s.gridY, hp = 0, damage = s.stageData.damage, steps = 0;
        assertEquals(4, tile(v, col, row));
        while (s.isInUse() && steps++ < 3000) {
            hp = num(v, "baseHp");
            p.pass(1);
            // Each change of cell must be a single orthogonal step onto road (1) or an exit (5).
            if (s.isInUse() && (s.gridX != col || s.gridY != row)) {
                assertEquals("one tile at a time", 1, Math.abs(s.gridX - col) + Math.abs(s.gridY - row));
                col = s.gridX;
                row = s.gridY;
                int type = tile(v, col, row);
                assertTrue("on the road at " + col + "," + row + ": " + type, type == 1 || type == 5);
            }
        }
        assertEquals("left by the exit", 5, tile(v, col, row));
        assertTrue("the base loses its damage", hp - num(v, "baseHp") >= damage);
        assertEquals("", p.errors());
    }

    @Test
    public void towersTakeTheNearestUnitTheirClassCanHitWithinRangeAndScaleDamageByClass() {
        GameView v = new Phone().battle(1).view();
        Tower mg = tower(v, 0, 100, 100), aa = tower(v, 9, 100, 100), radar = tower(v, 7, 100, 100);
        Soldier hidden = soldier(v, 1, 102, 100), plane = soldier(v, 16, 104, 100);
        // man stands exactly range away and is taken, while far is one pixel further and is not;
        // the machine gun ignores the hidden unit and the plane.
        Soldier man = soldier(v, 0, 100, 100 + mg.range), far = soldier(v, 0, 100 - mg.range - 1, 100);
        mg.updateTargeting();
        assertEquals("not the hidden one, not the plane, not the one out of range", 1, targets(mg).length);
        assertSame(man, targets(mg)[0]);
        Soldier second = soldier(v, 0, 100, 100 + mg.range);
        // Raising this level's target limit to 2 lets the tower take the next unit on its list;
        // the limit goes back to 1 before the other towers are checked.
        mg.towerData.stats[TowerType.MAX_TARGETS][mg.level] = 2;
        mg.updateTargeting();
        assertSame("a tower of two targets takes one further down the list", second, targets(mg)[1]);
        mg.towerData.stats[TowerType.MAX_TARGETS][mg.level] = 1;
        aa.updateTargeting();
        assertSame(plane, targets(aa)[0]);
        radar.updateTargeting();
        assertSame(hidden, targets(radar)[0]);
        // Once the radar has fired, a fresh machine gun takes the revealed unit, which at 2 pixels
        // is the nearest.
        radar.fire();
        assertFalse("the radar reveals it", hidden.hidden);
        Tower mg2 = tower(v, 0, 100, 100);
        mg2.updateTargeting();
        assertSame(hidden, targets(mg2)[0]);
        assertTrue(far.isInUse());

        aa.fire();
        Missile shot = (Missile) v.effectLayer.get(v.effectLayer.count() - 1);
        // The missile's damage is the tower's damage times damagePercent[2] / 100, the percentage
        // for the plane's class.
        assertEquals(aa.damage * aa.towerData.damagePercent[2] / 100, num(shot, "damage"));
        v.enemyLayer.remove(plane);
        // The plane leaves the field and is freed before the missile's 120 steps run, so the
        // missile's landing must not mark it dead.
        plane.free();
        for (int i = 0; i < 120; i++) {
            shot.run();
        }
        assertFalse("a shot landing after its unit has left does nothing", plane.isDead);
    }

    @Test
    public void aWaveIsClearedOnceAllItsUnitsHaveComeAndGoneEvenWhenEachDiesBeforeTheNextComes() {
        Phone p = counting();
        GameView v = p.view();
        WaveData[] waves = (WaveData[]) get(v, "waves");
        for (int wave = v.currentWave, last = wave + 2; wave < last; wave++) {
            // Each frame clears the field, so every unit dies before the next arrives, until the
            // whole wave has spawned.
            for (int i = 0; i < 2000 && num(v, "waveSpawned") < waves[wave].count; i++) {
                kill(v);
                p.pass(1);
            }
            kill(v);
            assertEquals("all of wave " + wave + " came", waves[wave].count, num(v, "waveSpawned"));
            p.pass(5);
            // Five frames later the wave is still current, because dead units still on the field
            // keep it from clearing.
            assertEquals("dead units still lie on the field", wave, v.currentWave);
            int money = v.money;
            for (int i = 0; i < 30 && v.currentWave == wave; i++) {
                // money keeps the value from the frame before the wave changes, so the check below
                // compares with the 5% bonus on it; for example, 200 becomes 210.
                money = v.money;
                p.pass(1);
            }
            assertEquals(wave + 1, v.currentWave);
            assertEquals(GraphicsUtil.applyBonus(money, 5), v.money);
            assertEquals(waves[wave + 1].count, num(v, "waveTarget"));
            assertTrue("the next wave counts from its first unit", num(v, "waveSpawned") <= 1);
        }
        assertEquals("", p.errors());
    }

    @Test
    public void theOpeningCountdownForcesTheNextWaveOnlyOnceTheLastHasSentAllItsUnits() {
        Phone p = new Phone().battle(1).play();
        GameView v = p.view();
        WaveData[] waves = (WaveData[]) get(v, "waves");
        // A large baseHp keeps the battle from being lost within 900 frames.
        Phone.set(v, "baseHp", Integer.valueOf(10000));
        for (int f = 0; f < 900 && p.battleState() != 12; f++) {
            if (p.battleState() == 10) {
                p.press(Phone.RIGHT_SOFT);
            }
            // The wave index and spawned count are read before each frame; whenever the index
            // changes, the wave just ended must have sent all its units.
            int wave = v.currentWave, sent = num(v, "waveSpawned");
            p.pass(1);
            if (v.currentWave != wave && wave < waves.length) {
                assertEquals("units of wave " + wave + " when wave " + v.currentWave + " began", waves[wave].count, sent);
            }
        }
    }

    @Test
    public void theBattleIsWonOnlyOnceTheLastConditionIsMetAndLostWhenExitsTakeTheLastHp() {
        Phone.device();
        GameData.firstRun = false;
        GameData.reset();
        Phone p = new Phone().battle(1).play();
        GameView v = p.view();
        // A currentWave past the last wave leaves only the opening countdown standing between the
        // battle and a win.
        v.currentWave = ((WaveData[]) get(v, "waves")).length;
        p.pass(30);
        assertEquals("not while the opening countdown runs", 1, p.battleState());
        Countdown opening = (Countdown) ((ConditionChain) get(v, "scenario")).current;
        opening.startTime -= opening.lifeTime + 20000;
        p.pass(10);
        assertEquals("won", 12, p.battleState());
        assertEquals("the next chapter opens", 2, GameData.getMaxLevel());
        // The saved record must hold the same chapter number.
        assertEquals("and is saved", 2, Phone.record(5)[0]);

        p = new Phone().battle(1).play();
        v = p.view();
        // With baseHp 1 and wave damage 3, baseHp must end at 0 and not go below zero.
        Phone.set(v, "baseHp", Integer.valueOf(1));
        ((WaveData[]) get(v, "waves"))[0].damage = 3;
        for (int i = 0; i < 3000 && p.battleState() == 1; i++) {
            p.pass(1);
        }
        assertEquals("lost", 11, p.battleState());
        assertEquals(0, num(v, "baseHp"));
        assertEquals("", p.errors());
    }
}
