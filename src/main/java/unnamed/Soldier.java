/*
 * Pooled enemy units for a tile-based tower-defence level: each one walks the map, takes hits and
 * status effects from towers, and draws itself with its death, knock-back, stun, slow, burn and
 * reward effects. getFreeInstance hands out an instance from a shared static pool, and
 * reset(level, ...) fills it from a WaveData entry. The game then drives move (position, turning,
 * mines, effect timers), paint and drawBackground (drawing) and onHit (damage, reward, boss alert,
 * status effects) on it. Sprites and the level reference are static, so all soldiers share them.
 * free returns an instance to the pool by restoring every field to its initial value.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a single enemy soldier that walks along the map.  Each soldier
 * keeps its animation state, health information and status effects.
 * Instances are pooled and reused.
 */
public final class Soldier extends Drawable {

    /** Set from outside; cleared when the soldier is freed.  */
    public boolean flagged;

    /** Current level driving this soldier.  */
    private static GameView level;

    /** Pooled instances.  */
    private static ObjectPool pool;

    /** Current tile column.  */
    public int gridX;

    /** Current tile row.  */
    public int gridY;

    /** Delay before the pending turn is taken.  */
    private int moveDelay;

    /** Time at which the pending turn was scheduled.  */
    private long moveStartTime;

    /** Direction to turn into after the delay; 4 means none.  */
    private int pendingDir = 4;

    /** Category of enemy; selects the death effect.  */
    public int unitClass;

    /**
     * True while the soldier's own sprite is not drawn in paint; reset copies it from stealthy.
     */
    public boolean hidden;

    /** Whether the enemy type is stealthy; hidden starts from it.  */
    public boolean stealthy;

    /** Type identifier used to pick assets and stats.  */
    public int typeId;

    /** Gold awarded when defeated.  */
    private int value;

    /** True when enemy reached one of the target tiles.  */
    public boolean inCircle;

    /** Maximum health at spawn.  */
    public int maxHealth;

    /** Current health.  */
    private int health;

    public int deadTicks;

    /** Shared soldier sprites indexed by type.  */
    public static SpriteAnimation[] soldiers;

    /** Animated death effect sprite ("dead").  */
    private static SpriteAnimation deadEff;

    /** Animated explosion sprite ("baozha").  */
    private static SpriteAnimation boomEff;

    /** Animated fire effect when soldier burns.  */
    private static SpriteAnimation f_fire;

    /** Effect shown while the soldier is slowed.  */
    private static SpriteAnimation smokeEff;

    /** Stun icon and reward icon.  */
    private static Image faintBlk, moneyBlk;

    // Animation state
    private int animationState, actFrame, actTime, extraCount, moveAccum;

    // Status flags and timers
    public boolean isDead;

    /**
     * While true, move returns early until level.animTick reaches stunEffct; onHit also skips a
     * new chance-based stun while it is set.
     */
    private boolean isStunned;

    /** Tick at which the stun ends.  */
    private int stunEffct;
    /**
     * Milliseconds per one-pixel step at the spawn speed; slow-down and boss speed changes are
     * computed from it and move restores it when a slow ends.
     */
    private int orignMoveSpeed;
    /**
     * Slow rate in percent from the tower, where 0 leaves the speed unchanged and 100 turns the
     * slow into a stun.
     */
    public int slowDown;
    public boolean isSlowDown;

    /** Tick at which the slow-down effect ends.  */
    public int slowDownContinueTime;

    public boolean isBurning;
    private boolean burnPending;

    /** Damage of one burn tick.  */
    public int fireOnceDamage;

    /** Tick at which the burn effect ends.  */
    public int burnContinueTime;

    /** Frame counter of the floating reward text.  */
    private int floatCount = 100;
    /**
     * Milliseconds of elapsed time per one-pixel step; a larger value means a slower soldier, and
     * move divides by it.
     */
    private int moveSpeed;
    /**
     * Leftover milliseconds that did not make a full step, carried between move calls so that
     * small time slices still add up to movement.
     */
    private long moveRemainder;

    /** Last movement timestamp.  */
    private long lastTime;

    /** Percentage of reward the player receives when killed.  */
    public int bstValue = 100;

    /** Number of frames the knock-back animation runs.  */
    private int playMax = 0;

    /** Frames of the knock-back animation played so far.  */
    private int playNum = 0;

    /** Whether this soldier can be knocked back.  */
    private boolean canBeatBack = false;

    /** True while the knock-back animation is playing.  */
    public boolean isMustPlay = false;
    /**
     * Set once the knock-back has played, so a soldier is knocked back at most once until free
     * clears the flag.
     */
    private boolean isMustPlayFinished = false;

    /** Health at or below which a knock-back may start.  */
    private int beatBackByMissel = -1;

    /** Chance in percent that a hit starts the knock-back.  */
    private int beatBackByMisselFPct = -1;

    /**
     * Milliseconds per step used by a boss (wave enemyType 2) once half of its wave is gone; reset
     * sets it to half of moveSpeed, which doubles the walking speed.
     */
    private int boundaryMoveSpeed = 1;
    private boolean useMaxPlayNum = false;

    /** Stage configuration this soldier belongs to.  */
    public WaveData stageData;

    /**
     * Is Free?
     */
    private boolean m_free;

    /**
     * 乱数生成器
     */
    private static final Random random;

    /**
     * Size in pixels of one reward glyph in the money image; drawBackground uses it both for the
     * coin cell and for the digit spacing.
     */
    private static final int MONEY_ICON_WIDTH = 7;

    private static final int MONEY_ICON_HEIGHT = 8;

    static {
        // Twenty soldiers are built up front; each constructor calls free, so all of them start
        // unused.
        pool = new ObjectPool(20, 10);
        for (int i = 0; i < 20; i++) {
            pool.add(new Soldier(i));
        }
        random = new Random();
    }

    /**
     * A soldier counts as in use from reset(level, ...) until free.
     */
    public final boolean isInUse() {
        return !m_free;
    }

    /**
     * Scans the pool for the first free soldier and initialises it. If none is free, ten new
     * soldiers are appended and the first of them, at the old size, is used. For example, with 20
     * soldiers all busy, the pool grows to 30 and the soldier at index 20 is returned. The scan
     * variable ends on the last element when nothing is free, so the m_free check below is needed
     * as well as the null check; an empty pool leaves it null and also takes the growth path.
     */
    public static Soldier getFreeInstance(GameView level, Rect loc, WaveData item, int type) {
        int size = Soldier.pool.size;
        Soldier free = null;
        for (int i = 0; i < size; i++) {
            free = (Soldier) Soldier.pool.get(i);
            if (free.m_free)
                break;
        }

        if (free != null && free.m_free) {
            free.reset(level, loc, item, type);
            // Logs the pool index of the soldier handed out.
            System.out.println("兵编号：" + Soldier.pool.indexOf(free));
            return free;
        }

        // No free soldier left: grow the pool
        for (int i = 0; i < 10; i++) {
            Soldier.pool.add(new Soldier(size + i));
        }

        Soldier added = (Soldier) Soldier.pool.get(size);
        added.reset(level, loc, item, type);

        System.out.println("兵编号：" + Soldier.pool.indexOf(added));
        return added;
    }

    /**
     * Returns every pooled soldier to the free state, for example when a level restarts.
     */
    public static void resetAll() {
        int size = Soldier.pool.size;
        for (int i = 0; i < size; i++) {
            Soldier free = (Soldier) Soldier.pool.get(i);
            free.free();
        }
    }

    /**
     * Restores every field to its initial value and marks the soldier free. facing becomes 4,
     * which is not one of the walk directions 0 to 3, so the first setDirection after a reuse
     * never takes its early return and it recomputes the bounds.
     */
    public final void free() {
        this.facing = 4;
        this.stageData = null;
        this.flagged = false;
        this.gridX = 0;
        this.gridY = 0;
        this.moveDelay = 0;
        this.moveStartTime = 0L;
        this.pendingDir = 4;
        this.unitClass = 0;
        this.hidden = false;
        this.stealthy = false;
        this.typeId = 0;
        this.value = 0;
        this.inCircle = false;
        this.maxHealth = 0;
        this.health = 0;
        this.deadTicks = 0;
        this.animationState = 0;
        this.actFrame = 0;
        this.actTime = 0;
        this.extraCount = 0;
        this.moveAccum = 0;
        this.isDead = false;
        this.isStunned = false;
        this.stunEffct = 0;
        this.orignMoveSpeed = 0;
        this.slowDown = 0;
        this.isSlowDown = false;
        this.slowDownContinueTime = 0;
        this.isBurning = false;
        this.burnPending = false;
        this.fireOnceDamage = 0;
        this.burnContinueTime = 0;
        this.floatCount = 100;
        this.moveSpeed = 0;
        this.moveRemainder = 0L;
        this.lastTime = 0L;
        this.bstValue = 100;
        this.playMax = 0;
        this.playNum = 0;
        this.canBeatBack = false;
        this.isMustPlay = false;
        this.isMustPlayFinished = false;
        this.beatBackByMissel = -1;
        this.beatBackByMisselFPct = -1;
        this.boundaryMoveSpeed = 1;
        this.useMaxPlayNum = false;
        this.m_free = true;
    }

    /**
     * Constructor.
     *
     * @param index Index of soldier.
     */
    private Soldier(int index) {
        // Starting from free() makes a new instance indistinguishable from a recycled one.
        free();
    }

    /**
     * Initialise the object.
     *
     * @param level Level data.
     * @param loc   Location.
     * @param item  Stage data.
     * @param type  Type identifier of this soldier.
     */
    private void reset(GameView level, Rect loc,
            WaveData item, int type) {

        // Takes the spawn rectangle. The static level is overwritten here, so all soldiers work
        // against the level of the most recent spawn.
        this.bounds.setBounds(loc.x, loc.y, loc.width, loc.height);
        Soldier.level = level;
        this.typeId = type;
        this.stageData = item;
        this.maxHealth = this.health = item.health;
        this.value = item.reward;

        // unitClass must be set before loadAssets, because that method picks the death-effect
        // sprites by this.unitClass.
        this.unitClass = Soldier.level.enemyTypes[type].unitClass;
        this.hidden = this.stealthy = Soldier.level.enemyTypes[type].stealthy;

        loadAssets(type);

        // item.speed must not be zero or this division throws ArithmeticException. Example: speed
        // 50 gives 100 ms per pixel, and the boss speed becomes 100 * 50 / 100 = 50 ms per pixel.
        orignMoveSpeed = moveSpeed = 5000 / item.speed;
        boundaryMoveSpeed = moveSpeed * 50 / 100;

        // Only wave enemy type 0 can be knocked back: once health falls to half of maxHealth (300
        // gives 150), each tower hit has a 50% chance to start a 30-frame knock-back.
        if (item.enemyType == 0) {
            this.canBeatBack = true;
            this.beatBackByMissel = this.maxHealth >> 1;
            this.beatBackByMisselFPct = 50;
            this.playMax = 30;
        }

        this.m_free = false;
    }

    /**
     * Reset the internal timer for movement.
     */
    public final void reset() {
        // lastTime is 0 after free and reset(level, ...) does not set it, so this must run before
        // the first move. Otherwise the first move would measure the elapsed time from 0 and jump
        // the soldier far along its path.
        TimeSource.getInstance();
        lastTime = TimeSource.currentTimeMillis();
    }

    /**
     * Render the soldier and all associated visual effects.
     *
     * @param g Graphics context.
     */
    public final void paint(Graphics g) {
        // Nothing is drawn until some sprite set has been created by loadAssets or ensureSprites.
        if (Soldier.soldiers == null) {
            return;
        }

        // Off screen only the knock-back animation advances
        if (this.bounds.x < -this.bounds.width || this.bounds.x > DeviceScreen.WIDTH
                || this.bounds.y < -this.bounds.height || this.bounds.y > DeviceScreen.HEIGHT) {
            // The knock-back counter keeps advancing off screen, so an isMustPlay soldier that
            // walked out of view still finishes the knock-back and can move again.
            drawFlyBoom(g);
            return;
        }

        drawFlyBoom(g);

        // During the knock-back only that animation is drawn; the body, health bar and effect
        // icons are skipped.
        if (this.canBeatBack && this.isMustPlay) {
            return;
        }

        if (this.isDead) {
            // actTime counts paint calls since death and is clamped to the last frame, so the
            // death effect stops on its final frame instead of looping. unitClass 0 uses sequence
            // 0 of the dead sprite, and classes 1 and 2 use sequence 1 of the explosion.
            this.actTime++;
            switch (this.unitClass) {
                case 0:
                    this.actTime = this.actTime >= Soldier.deadEff.getFrameCount(0) - 1 ? Soldier.deadEff
                            .getFrameCount(0) - 1 : this.actTime;
                    Soldier.deadEff.paint(g, 0, this.actTime, this.bounds.x, this.bounds.y + 5);
                    break;
                case 1:
                    this.actTime = this.actTime >= Soldier.boomEff.getFrameCount(1) - 1 ? Soldier.boomEff
                            .getFrameCount(1) - 1 : this.actTime;
                    Soldier.boomEff.paint(g, 1, this.actTime, this.bounds.x, this.bounds.y);
                    break;
                case 2:
                    this.actTime = this.actTime >= Soldier.boomEff.getFrameCount(1) - 1 ? Soldier.boomEff
                            .getFrameCount(1) - 1 : this.actTime;
                    Soldier.boomEff
                            .paint(g, 1, this.actTime, this.bounds.x, this.bounds.y);
                    break;
                default:
                    break;
            }
        } else if (!this.hidden) {
            // Sprite arrays are indexed by changeMapIndex, not by the raw type id, because several
            // types share one animation.
            final SpriteAnimation sprite = Soldier.soldiers[changeMapIndex(this.typeId)];
            sprite.paint(g, this.animationState, this.actFrame, this.bounds.x,
                    this.bounds.y);
        }
        // Health bar: green above half, yellow above a quarter, red below
        if (!this.isDead) {
            int x, y;
            final SpriteAnimation sprite = Soldier.soldiers[changeMapIndex(this.typeId)];
            final int[] size = sprite.getCachedSize(this.animationState, this.actFrame);
            // Both sides are scaled by 100 and compared to half and a quarter of maxHealth. With
            // maxHealth 100: health 60 gives 6000 > 5000, so green; 50 gives 5000, which is not
            // above half, so yellow; 25 gives 2500, which is not above a quarter, so red.
            if ((this.health * 100) > (this.maxHealth * 100 / 2)
                    && (this.health * 100) <= (this.maxHealth * 100)) {
                g.setColor(0x00FF00);
            } else if ((this.health * 100) <= (this.maxHealth * 100 / 2)
                    && (this.health * 100) > (this.maxHealth * 100 / 4)) {
                g.setColor(0xFFFF00);
            } else {
                g.setColor(0xFF0000);
            }
            x = this.bounds.x - 10;
            // Places the bar 5 pixels above the top of the current frame, whose height comes from
            // the sprite's cached size.
            y = this.bounds.y - size[1] - 2 - 3;
            // Fill width is proportional to health on a 20-pixel bar: 60 of 100 gives 12 pixels.
            // The black outline is drawn after the fill so it frames it.
            g.fillRect(x, y, 20 * this.health / this.maxHealth, 2);
            g.setColor(0x000000);
            g.drawRect(x, y, 20, 2);
        }
        if (this.isStunned && !this.isDead) {
            // The stun icon image holds three 18x13 cells side by side; animTick % 3 picks one, so
            // the icon cycles through them.
            GraphicsUtil.drawRegion(g, this.bounds.x - 5, this.bounds.y - 13,
                    Soldier.faintBlk, (level.animTick % 3) * 18, 0,
                    18, 13, Graphics.LEFT | Graphics.TOP);
        }
        if (this.isSlowDown && !this.isDead) {
            if (Soldier.smokeEff != null) {
                // extraCount is shared by the slow and burn effects. Adding a random 0 to 10 and
                // taking % 2 picks frame 0 or 1 of the effect, giving a flicker.
                this.extraCount++;
                Soldier.smokeEff.paint(g, 0, (this.extraCount + GraphicsUtil.random(0, 10)) % 2,
                        this.bounds.x, this.bounds.y + 5);
            }
        }
        if (this.isBurning && !this.isDead) {
            if (Soldier.f_fire != null) {
                this.extraCount++;
                Soldier.f_fire.paint(g, 0, (this.extraCount + GraphicsUtil.random(0, 10)) % 2,
                        this.bounds.x, this.bounds.y + 5);
            }
        }
    }

    /**
     * Draw the floating reward text when a soldier is defeated.
     *
     * @param g Graphics context.
     */
    public final void drawBackground(Graphics g) {
        // floatCount is 0 right after death and rises by one per call, so the coin and amount are
        // drawn for 10 calls and climb 2 pixels each time (y offset 0, 2, ..., 18). Its initial
        // value of 100 keeps the text hidden until onHit resets it.
        if (this.isDead && this.floatCount < 10) {
            GraphicsUtil.drawRegion(g, this.bounds.x, this.bounds.y
                            - (this.floatCount << 1), Soldier.moneyBlk,
                    0, 80, MONEY_ICON_WIDTH, MONEY_ICON_HEIGHT,
                    Graphics.LEFT | Graphics.TOP);
            // The amount shown is value after onHit has already scaled it by bstValue, so it
            // matches the gold that was added.
            GraphicsUtil.drawNumber(g, Soldier.moneyBlk, this.value + "", this.bounds.x + MONEY_ICON_WIDTH, this.bounds.y
                    - (this.floatCount << 1), MONEY_ICON_WIDTH,
                    MONEY_ICON_HEIGHT);
            this.floatCount++;
        }
    }

    /**
     * Free sprites that are not used by the waves up to the current one.
     *
     * @param waves Wave data of the current stage.
     */
    public static void releaseUnused(WaveData[] waves) {
        // Marks the sprite sets needed by every wave from 0 through level.currentWave that still
        // has units (count > 0) and releases all other loaded sprite sets. waves must have at
        // least currentWave + 1 entries.
        if (Soldier.soldiers == null || Soldier.level == null) {
            return;
        }
        final boolean[] keep = new boolean[Soldier.soldiers.length];
        for (int index = 0; index < Soldier.soldiers.length; index++) {
            keep[index] = false;
        }
        for (int index = 0; index < level.currentWave + 1; index++) {
            if (waves[index].count > 0) {
                keep[changeMapIndex(waves[index].enemyType)] = true;
            }
        }
        for (int index = 0; index < keep.length; index++) {
            // Prints the keep table, one line per sprite slot.
            System.out.println(index + ":" + keep[index]);
        }
        for (int index = 0; index < Soldier.soldiers.length; index++) {
            // Applying changeMapIndex to the loop index means shared slots, such as 13 for types
            // 14 and 15, are checked more than once. The null check skips a slot that an earlier
            // pass already released.
            if (Soldier.soldiers[changeMapIndex(index)] == null) {
                continue;
            }
            if (!keep[changeMapIndex(index)]) {
                Soldier.soldiers[changeMapIndex(index)].release();
                Soldier.soldiers[changeMapIndex(index)] = null;
            }
        }
    }

    /**
     * Ensure that sprites for the specified waves are loaded.
     *
     * @param waves Wave data.
     */
    public static void ensureSprites(WaveData[] waves) {
        // Unused sprites are released first so that memory is freed before new sets are loaded.
        // The loop below then loads the sprite of every wave in the array, not only up to the
        // current wave.
        Soldier.releaseUnused(waves);
        if (Soldier.soldiers == null) {
            Soldier.soldiers = new SpriteAnimation[EnemyType.count];
        }
        for (int index = 0; index < waves.length; index++) {
            if (Soldier.soldiers[changeMapIndex(waves[index].enemyType)] == null) {
                SpriteLoader.getInstance().loadSprite(changeMapIndex(waves[index].enemyType));
                Soldier.soldiers[changeMapIndex(waves[index].enemyType)] = new SpriteAnimation(true,
                        changeMapIndex(waves[index].enemyType));
            }
        }
    }

    /**
     * 怪物类型转为动画索引类型
     */
    public static int changeMapIndex(final int type) {
        // Some enemy types reuse another type's animation. For example, types 14 and 15 both draw
        // with set 13 and type 9 with set 10; unlisted types map to themselves.
        switch (type) {
            case 9:
                return 10;
            case 13:
                return 11;
            case 14:
            case 15:
                return 13;
            case 17:
                return 16;
            case 18:
                return 19;
            default:
                return type;
        }
    }

    /**
     * Load sprites used by the soldier. Effect sprites are shared between
     * all soldiers.
     *
     * @param soldierType Type identifier.
     * @return True if assets were loaded successfully.
     */
    private boolean loadAssets(int soldierType) {
        // Called from reset(level, ...) for each spawn. The type's own sprite is loaded once and
        // kept in the shared array. The death or explosion effect is chosen by this.unitClass, and
        // the smoke, fire, stun and money images are shared by all soldiers. Any exception is
        // printed and reported as false, which reset ignores.
        if (Soldier.soldiers == null) {
            Soldier.soldiers = new SpriteAnimation[EnemyType.count];
        }
        try {
            // Records the enemy type as unlocked in the game data each time one spawns.
            GameData.unlockEnemy(soldierType);
            if (Soldier.soldiers[changeMapIndex(soldierType)] == null) {
                SpriteLoader.getInstance().loadSprite(changeMapIndex(soldierType));
                Soldier.soldiers[changeMapIndex(soldierType)] = new SpriteAnimation(true, changeMapIndex(
                        soldierType));
            }
            if (Soldier.deadEff == null && this.unitClass == 0) {
                Soldier.deadEff = new SpriteAnimation("/soldier", "dead", true);
            }
            if (Soldier.boomEff == null && this.unitClass == 1) {
                Soldier.boomEff = new SpriteAnimation("/missile", "baozha", true);
            }
            if (this.unitClass == 2) {
                Soldier.boomEff = new SpriteAnimation("/missile", "baozha", true);
            }
            if (Soldier.smokeEff == null) {
                Soldier.smokeEff = new SpriteAnimation("/missile", "yanchanshen", true);
            }
            if (Soldier.f_fire == null) {
                Soldier.f_fire = new SpriteAnimation("/missile", "fire", true);
            }
            Soldier.faintBlk = AppManager.loadImage(Soldier.faintBlk, "/b_faint.png");
            Soldier.moneyBlk = AppManager.loadImage(Soldier.moneyBlk, "/add_money.png");
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Change the walking direction and the animation sequence.
     *
     * @param state Direction state.
     */
    public final void setDirection(int state) {
        // The early return when facing already equals state keeps actFrame and the bounds
        // unchanged if move asks for the current direction again.
        if (this.facing == state) {
            return;
        }
        this.animationState = state;
        this.facing = state;
        if (Soldier.soldiers != null) {
            // Width and height are taken from the frame shown in the new sequence, so the bounds
            // follow sprites whose size differs by direction.
            this.bounds.height = Soldier.soldiers[changeMapIndex(this.typeId)].computeSize(
                    this.animationState, this.actFrame)[1];
            this.bounds.width = Soldier.soldiers[changeMapIndex(this.typeId)].computeSize(
                    this.animationState, this.actFrame)[0];
        }
    }

    /**
     * Update soldier movement and path following logic.
     *
     * @param areaIsReachable Map tiles; a low nibble of 1 marks a walkable tile.
     * @param mapCols         Map width in tiles.
     * @param mapRows         Map height in tiles.
     * @param xs              Target tile columns.
     * @param ys              Target tile rows.
     * @return True if the soldier has reached the target.
     */
    public final boolean move(short[] areaIsReachable, int mapCols, int mapRows, int[] xs, int[] ys) {
        // lastTime is refreshed while the knock-back plays, so the time spent in it is not turned
        // into a burst of movement when walking resumes.
        if (this.isMustPlay) {
            TimeSource.getInstance();
            this.lastTime = TimeSource.currentTimeMillis();
            return false;
        }
        // A boss (wave enemyType 2) switches to the faster boundary speed once half of its wave is
        // gone. For example, with total 10 this happens when remaining is 5 or fewer.
        if (this.stageData.enemyType == 2 && this.stageData.remaining <= (this.stageData.total >> 1)) {
            this.moveSpeed = this.boundaryMoveSpeed;
        }

        if (this.isStunned) {
            // Class 3 keeps animating in place while stunned; other classes freeze on their
            // current frame.
            if (this.unitClass == 3) {
                this.actFrame = (this.actFrame + 1)
                        % Soldier.soldiers[changeMapIndex(this.typeId)].getFrameCount(this.animationState);
            }
            // Stun and effect timers are measured in level.animTick units, and onHit sets them as
            // the current tick plus DURATION * 10.
            if (this.stunEffct > level.animTick) {
                return false;
            }
            this.isStunned = false;
        }
        if (this.isSlowDown) {
            // A 100% slow multiplies the step time by 100 and becomes a stun that lasts until the
            // slow's end tick. A partial slow divides by the remaining percentage: orignMoveSpeed
            // 100 with slowDown 25 gives 10000 / 75 = 133 ms per pixel.
            if (this.slowDown == 100) { // full slow-down works as a stun
                this.moveSpeed = this.orignMoveSpeed * 100;
                this.isStunned = true;
                this.stunEffct = this.slowDownContinueTime;
            } else if (this.slowDown == 0) {
                this.moveSpeed = this.orignMoveSpeed;
            } else {
                this.moveSpeed = (this.orignMoveSpeed * 100) / (100 - this.slowDown);
            }

            // When the slow expires, speed returns to the spawn value, even if the boss speed-up
            // was active before.
            if (this.slowDownContinueTime <= level.animTick) {
                this.isSlowDown = false;
                this.moveSpeed = this.orignMoveSpeed;
            }
        }
        if (this.isBurning) {
            if (this.burnContinueTime <= level.animTick) {
                this.isBurning = false;
            }
        }
        int col = this.gridX;
        int row = this.gridY;
        boolean atTarget = false;
        // The target test uses the tile reached at the end of the previous move, before this call
        // moves the soldier. A match sets inCircle, and the soldier stops moving.
        for (int i = 0; i < xs.length; i++) {
            if (col == xs[i] && row == ys[i]) {
                atTarget = true;
                break;
            }
        }
        if (atTarget) {
            this.inCircle = true;
            return true;
        }

        TimeSource.getInstance();
        final long now = TimeSource.currentTimeMillis();
        // Converts elapsed time into whole pixel steps and carries the rest. With moveSpeed 100
        // and 250 ms elapsed, 2 steps are taken and 50 ms is carried; once the carry reaches 100
        // one extra step is added and the carry is reset to 0, dropping anything above 100.
        long movementIterator = (now - this.lastTime) / this.moveSpeed;
        this.moveRemainder += ((now - this.lastTime) % this.moveSpeed);
        if (this.moveRemainder >= this.moveSpeed) {
            movementIterator += 1;
            this.moveRemainder = 0;
        }
        this.lastTime = now;
        int movementFrame = (int) movementIterator;

        // Trigger a mine lying on the current tile
        int floor = ((this.bounds.y - level.mapOffsetY) / GameView.tileSize) * level.mapCols
                + ((this.bounds.x - level.mapOffsetX) / GameView.tileSize);
        floor = floor < 0 ? 0 : floor;
        floor = floor >= level.mines.length ? level.mines.length - 1 : floor;
        if (this.unitClass != 2 && level.mines[floor] != null && level.mines[floor].ready) {
            Missile missile = Missile.acquire(
                    level.mines[floor].source, this, GraphicsUtil.div(
                            level.mines[floor].damage
                                    * level.mines[floor].damagePercent[this.unitClass],
                            100));
            level.effectLayer.add(missile);
            level.mines[floor].ready = false;
        }
        int dir, nextX, nextY, candidateDir;
        // A turn chosen earlier is applied once its delay in milliseconds has passed. Until then
        // pendingDir stays set and the soldier moves along both directions, giving a diagonal cut
        // across the corner.
        if (this.moveDelay > 0) {
            TimeSource.getInstance();
            if (this.moveStartTime + this.moveDelay <= TimeSource.currentTimeMillis()) {
                this.setDirection(this.pendingDir);
                this.moveDelay = 0;
                this.pendingDir = 4;
            }
        }
        if (this.pendingDir != 4) {
            // While a turn is pending the step is cut to two thirds so that the diagonal is not
            // faster, for example 3 pixels become 2.
            movementFrame = (movementFrame << 1) / 3;
        }
        this.moveAccum += movementFrame;
        // moveAccum counts pixels moved; when it reaches 20 the excess is taken off this step and
        // the count restarts. For example, 18 + 4 = 22 leaves a step of 4 - 2 = 2.
        if (this.moveAccum >= 20) {
            movementFrame -= this.moveAccum - 20;
            this.moveAccum = 0;
        }
        if (Soldier.soldiers != null) {
            final int count = Soldier.soldiers[changeMapIndex(this.typeId)].getFrameCount(this.animationState);
            this.actFrame = (this.actFrame + 1) % count;
            // The position before moving is kept so that a pending turn can be undone back to it
            // if this step crosses a tile border.
            final int currX = this.getX(), currY = this.getY();
            // Directions are 0 up, 1 right, 2 down, 3 left; 4 means none and does not move.
            switch (this.facing) {
                case 0:
                    this.setY(this.getY() - movementFrame);
                    break;
                case 1:
                    this.setX(this.getX() + movementFrame);
                    break;
                case 2:
                    this.setY(this.getY() + movementFrame);
                    break;
                case 3:
                    this.setX(this.getX() - movementFrame);
                    break;
                default:
                    break;
            }
            switch (this.pendingDir) {
                case 0:
                    this.setY(this.getY() - movementFrame);
                    break;
                case 1:
                    this.setX(this.getX() + movementFrame);
                    break;
                case 2:
                    this.setY(this.getY() + movementFrame);
                    break;
                case 3:
                    this.setX(this.getX() - movementFrame);
                    break;
                default:
                    break;
            }
            if (this.pendingDir != 4) {
                // Crossing a tile border during a diagonal would leave the grid line, so the
                // soldier is put back at its old position and takes the turn at once.
                if (((currX - level.mapOffsetX) / GameView.tileSize != (this.getX() - level.mapOffsetX)
                        / GameView.tileSize)
                        || ((currY - level.mapOffsetY) / GameView.tileSize != (this.getY() - level.mapOffsetY)
                        / GameView.tileSize)) { // crossed into another tile: take the turn now
                    this.setX(currX);
                    this.setY(currY);
                    this.setDirection(this.pendingDir);
                    this.moveDelay = 0;
                    this.pendingDir = 4;
                }
            }
        }
        final int newX = (this.getX() - level.mapOffsetX) / GameView.tileSize, newY = (this
                .getY() - level.mapOffsetY) / GameView.tileSize;
        // Only one grid coordinate is updated per call, with X first. If the tile did not change,
        // the call returns here, so the path logic below runs only when a new tile is entered.
        if (newX != this.gridX) {
            this.gridX = newX;
        } else if (newY != this.gridY) {
            this.gridY = newY;
        } else {
            return false;
        }
        if (this.unitClass == 2) {
            // Steers towards the first target through the map's centre lines
            dir = this.facing;
            nextX = xs[0];
            nextY = ys[0];
            if (this.gridX == mapCols / 2 || this.gridY == mapRows / 2
                    || nextX == this.gridX || nextY == this.gridY) {

                if (nextX == this.gridX && (dir == 2 || dir == 0)) {
                    this.setDirection(dir);
                } else if (nextY == this.gridY && (dir == 3 || dir == 1)) {
                    this.setDirection(dir);
                } else if (nextX == this.gridX || nextY == this.gridY) {
                    if (nextX > this.gridX) {
                        dir = 1;
                        this.setDirection(dir);
                    } else if (nextX < this.gridX) {
                        dir = 3;
                        this.setDirection(dir);
                    } else if (nextY > this.gridY) {
                        dir = 2;
                        this.setDirection(dir);
                    } else {
                        dir = 0;
                        this.setDirection(dir);
                    }
                } else if (nextX != this.gridX && nextY != this.gridY) {
                    if (mapRows / 2 == this.gridY && (dir == 3 || dir == 1)) {
                        this.setDirection(dir);
                    } else if (mapCols / 2 == this.gridX
                            && (dir == 0 || dir == 2)) {
                        this.setDirection(dir);
                    } else if (nextX == mapCols || nextX == 0) {
                        this.setDirection(dir);
                    } else if (mapRows / 2 == this.gridY) {
                        if (nextX > this.gridX) {
                            dir = (dir + 3) % 4;
                        } else {
                            dir = (dir + 1) % 4;
                        }
                        this.setDirection(dir);
                    } else if (mapCols / 2 == this.gridX) {
                        if (nextY > this.gridY) {
                            dir = (dir + 1) % 4;
                        } else {
                            dir = (dir + 3) % 4;
                        }
                        this.setDirection(dir);
                    } else {
                        this.setDirection(dir);
                    }
                } else {
                    this.setDirection(dir);
                }

            } else {
                this.setDirection(dir);
            }
        } else if (this.pendingDir == 4) {
            // Try straight on, then right, then left
            candidateDir = this.facing;
            // Tries the current direction, then (facing + 1) % 4 (a clockwise turn), then (facing
            // + 3) % 4 (an anticlockwise turn); the i == 1 step adds 2 to go from the first turn
            // to the other. If none of the three is walkable, the last increment wraps back to
            // facing, so the soldier keeps its direction.
            for (int i = 0; i < 3; i++) {
                dir = candidateDir;
                nextX = this.gridX;
                nextY = this.gridY;
                if (dir == 0) { // up
                    nextY--;
                } else if (dir == 2) { // down
                    nextY++;
                } else if (dir == 3) { // left
                    nextX--;
                } else if (dir == 1) { // right
                    nextX++;
                }
                short typeTerrain;
                // An index past the map or the array counts as walkable (1), so a soldier at the
                // edge walks straight on instead of turning.
                if (nextY * mapCols + nextX >= areaIsReachable.length) {
                    typeTerrain = 1;
                } else {
                    typeTerrain = ((nextY * mapCols + nextX >= mapCols * mapRows || nextY
                            * mapCols + nextX < 0) ? 1 : areaIsReachable[nextY * mapCols
                            + nextX]);
                }
                if ((typeTerrain & 0x000F) == 1) {
                    break;
                }
                if (i == 1) {
                    candidateDir = (candidateDir + 2) % 4;
                } else {
                    candidateDir = (candidateDir + 1) % 4;
                }
            }
            dir = candidateDir;
            if (dir != this.facing) {
                // Turn after a random part of a tile
                final Random random = new Random();
                // The turn is delayed by a random distance of half a tile up to just under a full
                // tile, converted to milliseconds by the step time. With tileSize 16 and moveSpeed
                // 100, the delay is 8 to 15 pixels, or 800 to 1500 ms. A delay of at least 1 keeps
                // the moveDelay > 0 check working.
                moveDelay = Math.abs(random.nextInt()) % GameView.tileSize / 2
                        + GameView.tileSize / 2;
                moveDelay = this.moveSpeed * moveDelay;
                if (moveDelay == 0) {
                    moveDelay = 1;
                }
                TimeSource.getInstance();
                moveStartTime = TimeSource.currentTimeMillis();
                this.pendingDir = dir;
            }
            return false;
        }
        return false;
    }

    /**
     * Play the knock-back animation while it is running.
     *
     * @param g Graphics context.
     */
    private void drawFlyBoom(Graphics g) {
        // Each paint call advances the knock-back frame counter. The animation runs at a quarter
        // of the paint rate (actTime >> 2) on sequence 1 of the dead effect and wraps around.
        // After playMax calls, isMustPlay is cleared, isMustPlayFinished is set, and movement
        // resumes.
        if (this.canBeatBack && this.isMustPlay && !this.isMustPlayFinished) {
            this.actTime++;
            this.actTime = this.actTime > ((Soldier.deadEff.getFrameCount(1) - 1) << 2) ? 0 : this.actTime;
            Soldier.deadEff.paint(g, 1, this.actTime >> 2, this.bounds.x, this.bounds.y + 5);
            this.playNum++;
            if (this.playNum >= this.playMax) {
                this.playNum = 0;
                this.isMustPlay = false;
                this.isMustPlayFinished = true;
            }
        }
    }

    /**
     * Apply damage and the status effect of the bullet that hit.
     *
     * @param damage Damage dealt.
     * @param tower  Tower whose shot hit, may be null.
     */
    public final void onHit(int damage, Tower tower) {
        // Hits on a dead soldier or on a pooled, unused instance are ignored, so the death reward
        // is paid only once.
        if (this.isDead || !this.isInUse()) {
            return;
        }
        this.health -= damage;
        if (this.health <= 0) {
            this.health = 0;
            this.isDead = true;
            // Death sets facing to 0, so after the next reuse setDirection(0) would return early;
            // free sets facing to 4 again before then.
            this.facing = 0;
            // The selected support tactic gets this soldier before the reward is scaled by
            // bstValue, which is a percentage: value 30 with bstValue 150 pays 45. The money total
            // is capped at 9999.
            Tactic tactic = level.tactics[level.selectedTactic];
            if (tactic instanceof SupportTactic) {
                ((SupportTactic) tactic).applyBonus(this);
            }
            this.value = this.value * this.bstValue / 100;
            level.money += this.value;
            if (level.money >= 9999) {
                level.money = 9999;
            }
            this.floatCount = 0;
            // For some stage ids, killing the soldier of one specific wave entry id claims and
            // unlocks a level reward: slot 1 for stages 4 and 7, slot 0 for the others listed.
            switch (level.stageId) {
                case 0:
                    if (this.stageData.id == 11) {
                        level.rewardClaimed[0] = true;
                        level.unlockReward(0);
                    }
                    break;
                case 1:
                    if (this.stageData.id == 7) {
                        level.rewardClaimed[0] = true;
                        level.unlockReward(0);
                    }
                    break;
                case 2:
                    if (this.stageData.id == 11) {
                        level.rewardClaimed[0] = true;
                        level.unlockReward(0);
                    }
                    break;
                case 4:
                    if (this.stageData.id == 24) {
                        level.rewardClaimed[1] = true;
                        level.unlockReward(1);
                    }
                    break;
                case 5:
                    if (this.stageData.id == 14) {
                        level.rewardClaimed[0] = true;
                        level.unlockReward(0);
                    }
                    break;
                case 6:
                    if (this.stageData.id == 10) {
                        level.rewardClaimed[0] = true;
                        level.unlockReward(0);
                    }
                    break;
                case 7:
                    if (this.stageData.id == 24) {
                        level.rewardClaimed[1] = true;
                        level.unlockReward(1);
                    }
                    break;
                case 8:
                    if (this.stageData.id == 19) {
                        level.rewardClaimed[0] = true;
                        level.unlockReward(0);
                    }
                    break;
                default:
                    break;
            }
            // The wave's remaining count drops once per kill. For a boss wave the alert turns on
            // when half or fewer remain and turns off when none remain.
            this.stageData.remaining--;
            if (this.stageData.enemyType == 2 && this.stageData.remaining <= (this.stageData.total >> 1)) {
                level.setBossAlert(true);
            }
            if (this.stageData.enemyType == 2 && this.stageData.remaining == 0) {
                level.setBossAlert(false);
            }
            return;
        }
        // Hits without a tower deal damage only: no knock-back roll and no status effect.
        if (tower == null) {
            return;
        }
        // Knock-back is rolled only while the soldier is still alive, has not been knocked back
        // yet and is at or below the health threshold set in reset.
        if (this.canBeatBack && !this.isMustPlayFinished && this.health <= this.beatBackByMissel
                && GraphicsUtil.random(0, 100) < this.beatBackByMisselFPct) {
            this.isMustPlay = true;
        }
        if (tower.towerType != 5 && tower.towerType != 6) {
            // A fire hit does not renew a burn that is already running. A new burn stores
            // maxHealth / 20 (5% of full health) as the per-tick damage and lasts DURATION * 10
            // animation ticks.
            if (tower.towerType == 3) { // fire
                if (this.isBurning) {
                    return;
                }
                this.isBurning = true;
                this.fireOnceDamage = this.maxHealth / 20;
                this.burnContinueTime = level.animTick
                        + tower.towerData.stats[TowerType.DURATION][tower.level] * 10;
                String message = "火焰缠身。持续时间：" + tower.towerData.stats[TowerType.DURATION][tower.level];
                return;
            }
            if (tower.towerType == 8) { // slow-down
                // A rate of 100 becomes a pure stun here. Any lower rate starts or renews a slow
                // that move turns into a longer step time.
                this.slowDown = tower.towerData.stats[TowerType.SLOW_RATE][tower.level];
                if (this.slowDown == 100) {
                    this.isStunned = true;
                    this.stunEffct = level.animTick
                            + tower.towerData.stats[TowerType.DURATION][tower.level] * 10;
                    return;
                }
                this.isSlowDown = true;
                this.slowDownContinueTime = level.animTick
                        + tower.towerData.stats[TowerType.DURATION][tower.level] * 10;
            }
        } else { // stun by chance
            if (this.isStunned) {
                return;
            }
            // Math.abs(...) % 100 gives 0 to 99, so STUN_RATE reads as a percentage: 30 stuns on
            // 30 of 100 values. A soldier that is already stunned is not rolled again, so its stun
            // is not extended.
            if (Math.abs(Soldier.random.nextInt()) % 100 < tower.towerData.stats[TowerType.STUN_RATE][tower.level]) {
                this.isStunned = true;
                this.stunEffct = level.animTick
                        + tower.towerData.stats[TowerType.DURATION][tower.level] * 10;
            }
        }
    }
}
