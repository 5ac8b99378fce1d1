/*
 * Runs one stage of a tower-defense game on a 176x208 screen, from loading its binary stage data
 * to drawing and input. loadResources reads the map, tower types, enemy types, waves and the
 * win-condition chain, then builds the tower, enemy and effect layers. A screen-state machine in
 * screenState is switched only through changeState; render and onKey both dispatch on that state.
 * update runs the game logic once per 250 ms tick: it checks the scenario, advances waves and
 * spawns enemies, and it also advances the per-call animations. Map and cursor positions are kept
 * in map pixels and become screen positions by adding mapOffsetX/mapOffsetY, so scrolling must
 * move the layers too. loadResources must run before render or update, and unloadResources drops
 * what it loaded, forcing a full reload the next time.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Screen for a single stage, and the listener for its own popup dialogs. Each dialog is opened
 * with this object and an owner id (1 sell, 3 and 4 confirmations, -1 plain messages), and
 * onChange switches on that id. All drawing assumes a 176x208 display. The map area starts 25
 * pixels below the top, under the HUD strip.
 */
public final class GameView extends Screen implements Listener {
    /**
     * Cursor cell in map pixels, moved in whole tiles and kept between 0 and (mapCols-1)*tileSize
     * by the key handlers. Its screen position is cursorX + mapOffsetX, plus the translation
     * drawMap applies.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Parent of towerLayer and enemyLayer, added in that order. drawMap paints it in two passes on
     * either side of the overlay tiles. scrollMap translates it so both children stay aligned with
     * the map.
     */
    private Layer unitLayer;
    public Layer enemyLayer;
    /**
     * Holds the missiles. updateAnimation runs each missile or drops it once it is flagged free.
     * drawMap paints this layer last, still in map space.
     */
    public Layer effectLayer;
    public Layer towerLayer;
    /**
     * Starts as the stage file's value plus GameData.getScore(). Placing a tower deducts its
     * level-0 cost, and each wave advance passes the total through GraphicsUtil.applyBonus with 5.
     */
    public int money;
    private TowerType[] towerTypes;
    public EnemyType[] enemyTypes;
    /**
     * False after loading until the first confirm key on the map. While it is false, update does
     * not evaluate the scenario or spawn, updateAnimation moves nothing, and the right soft key
     * does not open the tower selector.
     */
    public boolean buildMode;
    /**
     * Time at which play was left while a Countdown was the current condition. On the way back,
     * changeState adds the time spent away to that countdown's pausedTime.
     */
    private long pauseStartTime = 0L;
    private WaveData[] waves;
    private Graphics canvasGraphics;
    /**
     * Counts drawMap calls and wraps past 65535. With bossAlert set, the border is drawn only once
     * the counter passes 1, and drawing resets it to 0, so the border shows on every second frame.
     */
    private int frameCounter;
    private MainCanvas navigator;
    private String[] tutorialTexts;
    /**
     * Set in update when stage 0 reaches its first wave with tutorialStep 0, and cleared at
     * tutorial step 13 and by loadTutorial. While it is set, leaving play does not pause tower
     * timers, and on stage 0 building, selling and most upgrades are refused. Stage 0 also draws
     * its hint line while it is set.
     */
    private boolean tutorialMode;
    private String mapPath;
    private SpriteAnimation seaTiles;
    public boolean talking = false;
    /**
     * Written by drawMissionPanel each frame: true when the last wrapped line ends within the
     * 108-pixel text clip. handleMissionKey uses it to refuse scrolling further down.
     */
    private boolean textEndVisible;
    /**
     * Pixels scrolled in the current mission-panel scroll step. The step ends once this reaches
     * two line heights.
     */
    private int scrollTimer;
    /**
     * -1 moves the mission text up to reveal later lines, 1 moves it back, and 0 means idle.
     * handleMissionKey only starts a new scroll when this is 0.
     */
    private int scrollDirection;
    /**
     * Vertical offset of the mission text, zero or negative. It is reset to 0 each time the panel
     * is opened from the pause menu.
     */
    private int scrollOffset;
    /**
     * Pause menu labels, indexed by menuSelection. The key handler steps over index 3, and
     * drawPauseMenu lays out the other six, 24 pixels apart.
     */
    private static final String[] menuItems = { "\u7ee7\u7eed\u6e38\u620f", "\u4efb\u52a1\u63d0\u793a",
            "\u6218\u672f\u4ecb\u7ecd", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u91cd\u65b0\u5f00\u59cb",
            "\u9000\u51fa\u6e38\u620f" };
    /**
     * Per mission objective: true once drawSlot has finished that objective's check-mark reveal.
     * unlockReward returns false for objectives already revealed.
     */
    private boolean[] unitRevealed;
    /**
     * Objective whose reveal drawSlot is animating. drawSlot recomputes it from the first claimed
     * but unrevealed entry, and handleMissionKey resets it to 0 when the panel closes.
     */
    private int revealIndex;
    /**
     * Reveal progress from 0 to 10. Each drawSlot call for the animating objective draws a wider
     * slice of the check image, then adds one.
     */
    private int revealFrame;
    /**
     * Remaining seconds of the current Countdown, recomputed on each build-mode tick in update.
     * drawCountdown and the wave-advance test measure elapsed time as gameTime minus this value.
     */
    private long waveDeadline = 0L;
    /**
     * Enables the blinking screen border. setBossAlert turns it on or off, and updateAnimation
     * clears it when no unit whose wave enemyType is 2 is on the field.
     */
    private boolean bossAlert = false;
    /**
     * Win panel entries. handleWinMenuKey maps selections 0, 1 and 2 to navigator screen codes 7,
     * 5 and 4.
     */
    private static final String[] winMenuItems = { "\u4e0b\u4e00\u6218\u5f79", "\u91cd\u65b0\u5f00\u59cb",
            "\u8fd4\u56de\u83dc\u5355" };
    /**
     * Lose panel entries. handleLoseMenuKey maps selections 0 and 1 to navigator screen codes 5
     * and 4.
     */
    private static final String[] loseMenuItems = { "\u91cd\u65b0\u5f00\u59cb", "\u8fd4\u56de\u83dc\u5355" };
    /**
     * Spawn tiles (type nibble 4) and, in the next two arrays, exit tiles (type nibble 5), filled
     * by loadStage in row-major order. An entry whose row and column are both -1 ends each list
     * for the drawing loops.
     */
    private int[] spawnRows = new int[5];
    private int[] spawnCols = new int[5];
    private int[] exitRows = new int[5];
    private int[] exitCols = new int[5];
    /**
     * Map scroll in pixels, zero or negative because scrollMap rejects positive values. Map
     * coordinates plus these offsets give the coordinates that units, towers and the cursor are
     * drawn at.
     */
    public int mapOffsetY;
    public int mapOffsetX;
    private int mapRows;
    public int mapCols;
    /**
     * One 16-bit value per cell in row-major order, at index row*mapCols+col. The low nibble is
     * the cell type used for placement (0 and 6), blocking (6), mines (1), spawns (4), exits (5)
     * and animated water (7 to 9). Null makes loadResources read the stage file again.
     */
    private short[] tileTypes;
    /**
     * Per-cell flip codes: the high nibble for the ground tile and the low nibble for the overlay
     * tile. drawTiles turns each value from 0 to 3 into a sprite transform.
     */
    private byte[] tileData;
    /**
     * One slot per map cell, created lazily by activateMines. drawMap shows a mine once it is
     * ready, using the land image for kind 0 and the water image for any other kind.
     */
    public Mine[] mines;
    private Image cursorImage;
    private Image mineImage;
    private Image mineWaterImage;
    /**
     * Seven icons loaded from /tactical/0.png to /tactical/6.png and drawn by drawTacticIcon for
     * unlocked tactics.
     */
    private Image[] tacticalIcons;
    private Image lockIcon;
    /**
     * Built by loadTacticalCards from /0.tactical. Drawing and key paths check it for null or
     * empty before indexing, except where build mode is assumed.
     */
    public Tactic[] tactics;
    private SoldierMarch soldierMarch;
    /**
     * While true, drawMap plays the soldier march each frame and clears this flag once drawMarch
     * reports completion. Tutorial step 9 waits for it to become false.
     */
    public boolean marchPlaying;
    /**
     * When true, loadResources calls resetState before loading, so the stage starts from wave 0
     * with empty layers.
     */
    private boolean firstEntry = true;
    private boolean pendingReveal;
    private Image menuWordImage;
    private int tickCount;
    /**
     * Set at the end of the first build-mode tick. Before it is set, the wave-advance branch at
     * wave 0 does nothing, so wave 0 gets at least one spawn tick before it can end.
     */
    private boolean stageStarted;
    private int detailFrame = 0;
    /**
     * Pause menu row from 0 to 6. Moving down or up skips 3 and wraps at both ends.
     */
    private int menuSelection = 0;
    /**
     * Leak flags: each is cleared on certain stages when a unit of the tracked class reaches an
     * exit. unlockAtWaveEnd grants some objectives only while the matching flag is still true, and
     * resetState sets all three back to true.
     */
    private boolean noPlaneLeaked;
    private boolean noSoldierLeaked;
    private boolean noEnemyLeaked = true;
    /**
     * Unit count of the current wave, copied from WaveData when the wave advances. It stays 0
     * during wave 0, so that wave ends as soon as the enemy layer is empty after stageStarted is
     * set.
     */
    private int waveTarget;
    /**
     * Stage 0 tutorial progress, -1 after loadTutorial. It is advanced by onChange owner 5, tower
     * placement, upgrades seen in drawMap, and update. Particular values restrict what may be
     * built, where, and which tower may be upgraded.
     */
    public int tutorialStep = 0;
    /**
     * Next entry of tutorialTexts to open; it is incremented each time a dialog is opened from it.
     */
    private int tutorialIndex = 0;
    /**
     * When false, changeState(1) enters state 16 instead of 1. Tutorial dialogs clear it and
     * tutorial actions set it again; in state 16, onKey returns to state 1 once it is true.
     */
    private boolean needsRefresh = true;
    private Image arrowImage;
    private Image bottomBarImage;
    private Image iconMImage;
    private Image iconSImage;
    /**
     * Per tower type: entry 0 packs the idle frame size and later entries pack each action frame
     * as (width << 16) + height. update uses only the array length, to cycle detailFrame in the
     * selector.
     */
    private int[][] towerFrameOffsets;
    /**
     * Per mission objective: true once the objective has been earned during this stage.
     * grantRewards pays out every true entry and records it in GameData.
     */
    public boolean[] rewardClaimed;
    /**
     * Units of the current wave spawned so far, reset to 0 on each wave advance. Its parity and
     * value mod 3 also choose the spawn point and formation offsets.
     */
    private int waveSpawned;
    private Image selectArrowImage;
    /**
     * Row chosen on the win or lose panel; changeState resets it to 0 when either panel opens.
     */
    private int panelSelection;
    /**
     * Pause menu opening animation from 0 to 5, raised once per update call. Values 1 to 4 draw a
     * growing box and 5 draws the full menu.
     */
    private int panelState;
    /**
     * Win/lose panel animation from 0 to 15, raised once per update call. drawResultPanel draws a
     * different stage of the transition for each value.
     */
    private int resultState;
    private boolean educationMode = false;
    /**
     * Holds the start time while away from play. When play resumes it is replaced by the elapsed
     * milliseconds, which each tower receives through advanceTime.
     */
    private long pauseTime;
    private Image addMoneyImage;
    private Image towerLevelImage;
    private Image towerSellImage;
    private SpriteAnimation towerSprite;
    private Image checkboxImage;
    private Image convMj;
    private Image convSj;
    private Image convDj;
    private Image convBl;
    private Image convXm;
    private Image winImage;
    private Image loseImage;
    private Image tgImage;
    /**
     * Stage number, with 0 being the tutorial. It selects the stage file, the allowed tower types,
     * the reward rules and leak tracking; defaults to 4.
     */
    public int stageId = 4;
    private int tacticIndexBase;
    /**
     * Index into tactics shown in the centre of the carousel. # and * move it with wrap-around,
     * while the tactic info screen moves it without wrapping.
     */
    public int selectedTactic;
    private String statusText = "";
    private boolean tacticBlocked = false;
    /**
     * Index of the first wave shown in the top preview strip; drawCards moves it to currentWave
     * once the strip has slid one card.
     */
    private int cardOffset;
    /**
     * X of the first preview card. Cards are 18 pixels apart, and the strip is clipped to 52x17
     * starting 6 pixels to the left of this.
     */
    private static final int CARD_BASE_X;
    private static final int CARD_ROW_Y;
    /**
     * Live position of the first preview card. Its x shrinks by one pixel per frame while the
     * strip catches up with currentWave.
     */
    private int[] cardPos = { GameView.CARD_BASE_X, GameView.CARD_ROW_Y };
    private Image bossSoldierIcon;
    private Image manIcon;
    private Image tankIcon;
    private Image bossTankIcon;
    private Image bossPlaneIcon;
    private Image planeIcon;
    private Image bossBoatIcon;
    private Image boatIcon;
    /**
     * Index of the wave being spawned. After the last wave it can equal waves.length, and the
     * spawn branch checks for that.
     */
    public int currentWave;
    private static final int FOOTER_PADDING;
    /**
     * Height of the bottom bar. The tactic carousel is drawn at 208 - 23 + (23 - 21) / 2, which is
     * y 186.
     */
    public static final int PANEL_HEIGHT;
    /**
     * Result of canBuildHere for the placement cursor. It is recomputed on entering state 5 and
     * after each cursor move there, and a confirm is ignored while it is false.
     */
    private boolean canPlace;
    private PopupDialog dialog = new PopupDialog();
    /**
     * Win-condition chain read at the end of the stage file. The wave logic handles a current
     * element of type CountCondition (advance when the wave is cleared) or Countdown (advance on a
     * timer).
     */
    private ConditionChain scenario;
    /**
     * Time of the first update call. animTick counts 250 ms steps from it.
     */
    private long timeBase;
    private long lastTick;
    /**
     * Set to -1 when a wave advances, then lowered by one per tick until it drops below -32 and
     * returns to 0, which is roughly eight seconds.
     */
    private int waveFlash;
    /**
     * Seconds. It is set to the Countdown's lifetime on the first build-mode tick and to
     * waveDeadline at each advance, so gameTime - waveDeadline is the number of seconds since the
     * last wave began.
     */
    public long gameTime = 0L;
    /**
     * Set when stage 8 is won. The win panel then shows a single prompt, and the confirm key goes
     * to navigator screen 9.
     */
    private boolean endingShown;
    /**
     * Reused to pass spawn and placement bounds to new Soldier and Tower objects.
     */
    private Rect scratchRect = new Rect(0, 0);
    /**
     * Tower shown by the info/upgrade state. drawMap also watches its level to advance the
     * tutorial after an upgrade.
     */
    private Tower selectedTower;
    /**
     * Step of the transition into the tower selector, raised once per update call in state 9.
     * Images are loaded at step 2 and the switch to state 3 happens at step 4.
     */
    private int fadeStep;
    private Image selectTowerImage;
    /**
     * Animation row used for the centre tower in the selector: 1 for types 5, 6 and 7, otherwise
     * 3, matching the action animation chosen by loadTowers.
     */
    private int towerAnimType;
    private int towerFrame = 0;
    private Image backgroundImage;
    private Image numHpImage;
    /**
     * Current base health, clamped to 0..baseHpMax by addBaseHp and by leak handling. Reaching 0
     * in updateAnimation opens the lose panel.
     */
    private int baseHp;
    private int baseHpMax;
    private Image numMoneyImage;
    private Image moneyIcon;
    /**
     * Range ring radius being animated by drawCursor. Every cursor move resets it to 0 so the ring
     * grows again.
     */
    private int rangeRadius = 0;
    /**
     * Index into towerTypes shown in the selector centre and placed in state 5. It only moves
     * through types allowed by nextTowerType.
     */
    private int currentTowerType;
    /**
     * Slot of the highlighted tower in the selector row, from 0 to towerCount. It moves with
     * left/right but stays pinned at either end while the type list keeps rotating.
     */
    private int towerScroll;
    /**
     * Neighbour slots in the selector row beyond the highlighted one; with 2 the row holds three
     * towers.
     */
    private int towerCount;
    /**
     * Raised once per update call. Blinking effects test frameTick % 6 > 3, and the cursor image
     * changes every 4 ticks.
     */
    private long frameTick;
    /**
     * Active screen: 1 and 16 play (16 when needsRefresh is false), 3 tower selector, 4 pause
     * menu, 5 placement, 6 tower info, 9 fade into the selector, 10 mission panel, 11 lose, 12
     * win, 13 tactic info, 15 tutorial dialog. Values without a case in render fall to its default
     * fill.
     */
    private int screenState = 0;
    /**
     * Quarter seconds since timeBase. Game logic in update runs once each time this changes, and
     * arrow and cursor animations read it modulo small counts.
     */
    public int animTick;
    private Image entranceArrowImage;
    /**
     * Columns in the ground tileset image. tileSize is the tileset width divided by this; for
     * example a 160-pixel-wide set with 8 columns gives 20-pixel tiles.
     */
    private static int tileCols;
    /**
     * Columns in the overlay tileset image, used to find overlay tiles in drawTiles.
     */
    private static int seaTileCols;
    public static int tileSize;
    private Image tilesetImage;
    private Image seaTilesetImage;
    /**
     * Per-update counters for animated water cells, wrapping at 12, 8 and 16. drawTiles maps them
     * to animation frames with /6, >>2 and >>3, each giving frame 0 or 1.
     */
    private int waterFrame;
    private int seaFrame;
    private int windFrame;

    static {
        // Layout constants for the wave preview strip, the bottom bar and the soft-key labels.
        CARD_BASE_X = 78;
        CARD_ROW_Y = 7;
        PANEL_HEIGHT = 23;
        FOOTER_PADDING = 4;
    }

    /**
     * Takes the navigator that leaving the stage goes through. towerCount 2 gives a three-slot
     * tower selector.
     */
    public GameView(final GameData data) {
        super(data);
        this.navigator = data.getContext();
        this.towerCount = 2;
    }

    /**
     * Prepares the stage for play: creates the layers, resets state on first entry, reads the
     * stage file when no map is loaded, then loads the tower sprites, images, tactics and
     * tutorial. It calls loadingScreen.tick five times, matching getLoadSteps. Stage 0 opens its
     * first tutorial dialog in state 15, and every other stage starts in state 1.
     */
    public final void loadResources() {
        SoundSwitch.getInstance();
        this.currentTowerType = 0;
        this.towerScroll = 0;
        this.towerFrame = 0;
        this.cardPos[0] = GameView.CARD_BASE_X;
        this.endingShown = false;
        final LoadingScreen loadingScreen = this.gameData.getLoadingScreen();
        this.scratchRect.setBounds(0, 0, 0, 0);
        // The layers must exist before resetState runs, because resetState empties all three.
        this.unitLayer = new Layer(2);
        this.scratchRect.setBounds(0, 0, 176, 208);
        this.towerLayer = new Layer();
        this.unitLayer.add(this.towerLayer);
        this.enemyLayer = new Layer();
        this.unitLayer.add(this.enemyLayer);
        this.effectLayer = new Layer();
        loadingScreen.tick();
        // resetState clears tileTypes, so the stage file is read again below.
        if (this.firstEntry) {
            this.resetState();
        }
        if (this.stageId == 0 || this.stageId == 1) {
            this.pendingReveal = false;
        }
        try {
            this.menuWordImage = AppManager.loadImage(this.menuWordImage, "/menu_word.png");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // A map still in memory is kept, for example after unloadResources skipped clearing;
        // reading only happens when tileTypes is null.
        if (this.tileTypes == null) {
            final byte[] stageData;
            // Stage files are named by id, for example "/3.stage" for stage 3.
            if ((stageData = this.readBytes(new StringBuffer().append("/").append(this.stageId).append(".stage").toString())) != null) {
                this.loadStage(stageData);
            }
        }
        loadingScreen.tick();
        // Uses towerTypes read by loadStage, so it must come after the stage has been loaded.
        this.loadTowers();
        try {
            this.numMoneyImage = AppManager.loadImage(this.numMoneyImage, "/num_money.png");
            this.numHpImage = AppManager.loadImage(this.numHpImage, "/num_hp.png");
            this.cursorImage = AppManager.loadImage(this.cursorImage, "/cursor.png");
            this.entranceArrowImage = AppManager.loadImage(this.entranceArrowImage, "/entrance_arrow.png");
            this.arrowImage = AppManager.loadImage(this.arrowImage, "/arrow.png");
            this.bottomBarImage = AppManager.loadImage(this.bottomBarImage, "/p2.png");
            this.backgroundImage = AppManager.loadImage(this.backgroundImage, "/p4.png");
            this.boatIcon = AppManager.loadImage(this.boatIcon, "/boat.png");
            this.planeIcon = AppManager.loadImage(this.planeIcon, "/fly.png");
            this.manIcon = AppManager.loadImage(this.manIcon, "/man.png");
            this.tankIcon = AppManager.loadImage(this.tankIcon, "/tk.png");
            this.bossBoatIcon = AppManager.loadImage(this.bossBoatIcon, "/bossboat.png");
            this.bossTankIcon = AppManager.loadImage(this.bossTankIcon, "/bosstk.png");
            this.bossPlaneIcon = AppManager.loadImage(this.bossPlaneIcon, "/bossplane.png");
            this.bossSoldierIcon = AppManager.loadImage(this.bossSoldierIcon, "/bosssoldier.png");
            this.iconMImage = AppManager.loadImage(this.iconMImage, "/rongyuiconm.png");
            this.iconSImage = AppManager.loadImage(this.iconSImage, "/rongyuicons.png");
            this.moneyIcon = AppManager.loadImage(this.moneyIcon, "/money.png");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        loadingScreen.tick();
        // Tactic icons must be loaded before any tactic is drawn, so they are loaded ahead of the
        // tactic cards.
        this.loadTacticalImages();
        loadingScreen.tick();
        this.loadTacticalCards();
        this.loadTutorial();
        loadingScreen.tick();
        switch (this.stageId) {
            case 0:
            case 2:
            case 4:
            case 6:
            case 8: {
                SoundSwitch.getInstance();
                if (SoundSwitch.getInstance().enabled) {
                    SoundSwitch.getInstance();
                }
                break;
            }
            case 1:
            case 3:
            case 5:
            case 7: {
                SoundSwitch.getInstance();
                if (SoundSwitch.getInstance().enabled) {
                    SoundSwitch.getInstance();
                }
                break;
            }
            default: {
                break;
            }
        }
        // Stages other than 0 go straight to play. Stage 0 shows tutorialTexts[0] first, and
        // tutorialIndex then points at the next text.
        if (this.stageId != 0) {
            this.talking = false;
            this.changeState(1);
            return;
        }
        this.talking = true;
        DialogBox.getInstance().open(this.tutorialTexts[this.tutorialIndex]);
        this.changeState(15);
        ++this.tutorialIndex;
    }

    /**
     * Drops every image, sprite animation and per-stage object loaded for the stage. Setting
     * tileTypes to null makes the next loadResources read the stage file again, and needsRefresh
     * is set so play resumes in state 1 rather than 16.
     */
    public final void unloadResources() {
        this.needsRefresh = true;
        this.lockIcon = null;
        this.menuWordImage = null;
        this.tilesetImage = null;
        this.seaTilesetImage = null;
        if (this.seaTiles != null) {
            this.seaTiles.release();
        }
        this.seaTiles = null;
        this.numMoneyImage = null;
        this.numHpImage = null;
        this.cursorImage = null;
        this.entranceArrowImage = null;
        this.arrowImage = null;
        this.bottomBarImage = null;
        this.backgroundImage = null;
        this.boatIcon = null;
        this.planeIcon = null;
        this.manIcon = null;
        this.tankIcon = null;
        this.bossBoatIcon = null;
        this.bossTankIcon = null;
        this.bossPlaneIcon = null;
        this.bossSoldierIcon = null;
        this.iconMImage = null;
        this.iconSImage = null;
        this.moneyIcon = null;
        this.mineImage = null;
        this.mineWaterImage = null;
        this.selectedTower = null;
        this.tileTypes = null;
        // Tower sprite animations are released before the shared array is dropped, so loadTowers
        // starts from an empty array.
        if (Tower.frames != null) {
            for (int i = 0; i < Tower.frames.length; ++i) {
                if (Tower.frames[i] != null) {
                    Tower.frames[i].release();
                }
            }
            Tower.frames = null;
        }
        // Soldier sprites are indexed by enemy type, so the loop stops at EnemyType.count from the
        // last enemy file read.
        for (int i = 0; i < EnemyType.count && Soldier.soldiers != null; ++i) {
            if (Soldier.soldiers[i] != null) {
                Soldier.soldiers[i].release();
                Soldier.soldiers[i] = null;
            }
        }
        Tower.releaseSprites();
        final Image[] icons;
        if ((icons = this.tacticalIcons) != null) {
            final int length = icons.length;
            for (int i = 0; i < length; ++i) {
                if (icons[i] != null) {
                    icons[i] = null;
                }
            }
        }
        SpriteLoader.getInstance().releaseAll();
        GraphicsUtil.collectGarbage();
        this.scenario = null;
    }

    /**
     * Arms mines on every type-1 cell within a square of the given radius around (col,row) and
     * ties each one to the tower. The scan walks the row-major index span from the square's
     * top-left to its bottom-right corner, clamped to the map. That span also covers cells outside
     * the square where the rows wrap, so the x/y test filters them out.
     */
    public final void activateMines(final Tower tower, final int col, final int row, final int radius) {
        // Example with mapCols 10, col 5, row 5, radius 1: first = 44 and last = 56, so indices 44
        // to 55 are scanned, and i = 49 (x 9) is rejected by the column test.
        final int first = (row - radius) * this.mapCols + col - radius;
        final int last = (row + radius) * this.mapCols + col + radius + 1;
        final int start = first < 0 ? 0 : first;
        final int end = last > this.tileTypes.length ? this.tileTypes.length : last;
        for (int i = start; i < end; ++i) {
            final int x = i % this.mapCols;
            final int y = i / this.mapCols;
            if ((this.tileTypes[i] & 0xF) == 0x1 && x >= col - radius && x <= col + radius && y >= row - radius && y <= row + radius) {
                // A mine is created the first time its cell is reached. A mine that is not yet
                // ready is captured again on each call.
                if (this.mines[i] == null) {
                    this.mines[i] = new Mine();
                    this.mines[i].capture(tower);
                }
                if (!this.mines[i].ready) {
                    this.mines[i].capture(tower);
                }
            }
        }
    }

    /**
     * Draws the framed panel used by menus: a full fill, two 2-pixel bands at the top (y+2, y+4),
     * a body from y+8 that is height-16 tall, and two bands at the bottom (y+height-6,
     * y+height-4). With height 148 the body is 132 pixels.
     */
    private static void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setColor(3677738);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(24, 23, 23);
        graphics.fillRect(x + 2, y + 2, width - 4, 2);
        graphics.setColor(102, 96, 97);
        graphics.fillRect(x + 2, y + 4, width - 4, 2);
        graphics.setColor(54, 54, 54);
        graphics.fillRect(x + 2, y + 8, width - 4, height - 16);
        graphics.setColor(24, 23, 23);
        graphics.fillRect(x + 2, y + height - 4, width - 4, 2);
        graphics.setColor(102, 96, 97);
        graphics.fillRect(x + 2, y + height - 6, width - 4, 2);
    }

    /**
     * Draws the pause menu according to panelState, which updateAnimation raises once per call. 1
     * draws a 1-pixel line, 2 to 4 grow the box in thirds, and 5 draws the framed panel with its
     * labels.
     */
    private void drawPauseMenu(final Graphics graphics) {
        final int[] box = { 38, 30, 100, 148 };
        switch (this.panelState) {
            case 1: {
                graphics.setColor(54, 54, 54);
                graphics.fillRect(box[0], box[1], box[2], 1);
                return;
            }
            case 2:
            case 3:
            case 4: {
                graphics.setColor(54, 54, 54);
                // The box grows in thirds of 148 pixels: panelState 2 gives 49, 3 gives 98 and 4
                // gives 148.
                graphics.fillRect(box[0], box[1], box[2], box[3] * (this.panelState - 1) / 3);
                return;
            }
            case 5: {
                drawPanel(graphics, 38, 30, 100, 148);
                // Row i holds menuItems[i] for the first three rows and menuItems[i+1] after that.
                // Rows start at y 36, 24 pixels apart, and the row matching menuSelection uses the
                // highlight colour.
                for (int i = 0; i < GameView.menuItems.length; ++i) {
                    if (i >= 3) {
                        if (i == GameView.menuItems.length - 1) {
                            break;
                        }
                        // the settings entry is skipped, so later entries shift by one
                        if (this.menuSelection == i + 1) {
                            graphics.setColor(16777215);
                        }
                        else {
                            graphics.setColor(255, 196, 0);
                        }
                        graphics.drawString(GameView.menuItems[i + 1], 88, box[1] + 6 + i * 24, Graphics.TOP | Graphics.HCENTER);
                    }
                    else {
                        if (this.menuSelection == i) {
                            graphics.setColor(16777215);
                        }
                        else {
                            graphics.setColor(255, 196, 0);
                        }
                        if (i == 3) {
                            if (SoundSwitch.getInstance().enabled) {
                                graphics.drawString("\u97f3\u4e50\uff1a\u5f00", 88, box[1] + 6 + i * 24, Graphics.TOP | Graphics.HCENTER);
                            }
                            else {
                                graphics.drawString("\u97f3\u4e50\uff1a\u5173", 88, box[1] + 6 + i * 24, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                        else {
                            graphics.drawString(GameView.menuItems[i], 88, box[1] + 6 + i * 24, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Draws the mission objectives panel over the map. All objective texts are joined with "$$"
     * and wrapped into a 100-pixel column inside a 116x108 clip, and a checkbox is drawn at the
     * start of each objective. It also moves any scroll in progress and sets textEndVisible for
     * handleMissionKey.
     */
    private void drawMissionPanel(final Graphics graphics) {
        graphics.setColor(3677738);
        graphics.fillRect(10, 30, 156, 148);
        graphics.setColor(24, 23, 23);
        graphics.fillRect(12, 32, 152, 2);
        graphics.setColor(102, 96, 97);
        graphics.fillRect(12, 34, 152, 2);
        graphics.setColor(54, 54, 54);
        graphics.fillRect(12, 38, 152, 132);
        graphics.setColor(24, 23, 23);
        graphics.fillRect(12, 174, 152, 2);
        graphics.setColor(102, 96, 97);
        graphics.fillRect(12, 172, 152, 2);
        String text = "";
        // Each objective ends with "$$". A single "$" forces a line break, and the second "$"
        // produces an empty line that separates objectives.
        for (int i = 0; i < Fonts.missionTexts[this.stageId].length; ++i) {
            text = new StringBuffer().append(text).append(Fonts.missionTexts[this.stageId][i]).append("$$").toString();
        }
        graphics.setClip(30, 50, 116, 108);
        final int lineStep = Fonts.lineHeight + 1;
        // A scroll step moves one line height per frame and ends after two frames, so each key
        // press shifts the text by exactly two lines.
        if (this.scrollDirection != 0) {
            this.scrollOffset += lineStep * this.scrollDirection;
            this.scrollTimer += lineStep;
            if (this.scrollTimer >= lineStep * 2) {
                this.scrollTimer = 0;
                this.scrollDirection = 0;
            }
        }
        graphics.setFont(Fonts.font);
        int width = 0;
        int end = 1;
        int start = 0;
        int line = 0;
        int slot = 0;
        boolean newEntry = true;
        // Grows the candidate line one character at a time from start. A line is flushed when its
        // width reaches 100 or a "$" is met. When the width goes over 100, end is stepped back so
        // the last character starts the next line.
        for (; end < text.length(); ++end) {
            if (newEntry) {
                this.drawSlot(graphics, 132, 50 + line * (Fonts.lineHeight + 1) + this.scrollOffset + 3, slot++, 30, 160);
                newEntry = false;
            }
            final boolean separator;
            // A "$" forces a flush by pretending the width is 100; the "$" itself is left out of
            // the drawn text.
            if (separator = text.substring(end - 1, end).equals("$")) {
                width = 100;
            }
            else {
                width = Fonts.font.stringWidth(text.substring(start, end));
            }
            if (width > 100) {
                --end;
            }
            graphics.setFont(Fonts.font);
            if (width >= 100) {
                graphics.setColor(16777215);
                graphics.drawString(text.substring(start, separator ? (end - 1) : end), 30, 50 + line * (Fonts.lineHeight + 1) + this.scrollOffset, Graphics.TOP | Graphics.LEFT);
                // When the second "$" of a pair is met, the flushed segment is empty and one
                // character long in index terms. This sets newEntry, so the next objective's
                // checkbox is drawn on the following line.
                if (end - start == 1 && text.substring(start - 1, end).equals("$$")) {
                    newEntry = true;
                }
                start = end;
                ++line;
            }
        }
        // The last segment has no trailing flush inside the loop, so it is drawn here unless the
        // loop ended right after a flush.
        if (width < 100) {
            graphics.setColor(16777215);
            graphics.drawString(text.substring(start, end), 30, 50 + line * (Fonts.lineHeight + 1) + this.scrollOffset, Graphics.TOP | Graphics.LEFT);
            ++line;
        }
        graphics.setClip(0, 0, 176, 208);
        // The text fits when all drawn lines plus the (non-positive) scroll offset stay within the
        // 108-pixel clip height.
        this.textEndVisible = (line * (Fonts.lineHeight + 1) + this.scrollOffset <= 108);
        final int arrowWidth = this.arrowImage.getWidth() / 2;
        final int height = this.arrowImage.getHeight();
        // The lower arrow shows that more text lies below and the upper arrow that the text has
        // scrolled. Both bob by one pixel on alternate animTicks.
        if (!this.textEndVisible) {
            GraphicsUtil.drawRegion(graphics, this.arrowImage, 0, 0, arrowWidth, height, Sprite.TRANS_ROT270, 80, 163 + this.animTick % 2);
        }
        if (this.scrollOffset < 0) {
            GraphicsUtil.drawRegion(graphics, this.arrowImage, arrowWidth, 0, arrowWidth, height, Sprite.TRANS_ROT270, 80, 35 + this.animTick % 2);
        }
        GraphicsUtil.drawRegion(graphics, 166, 174, this.menuWordImage, 0, 30, 30, 15, Graphics.BOTTOM | Graphics.RIGHT);
        this.drawBottomBar(graphics, 30, 30, 30);
    }

    /**
     * Draws the checkbox for objective index at x 132, with a check when the objective is both
     * claimed and revealed. It also animates the reveal of the first claimed but unrevealed
     * objective, widening the drawn part of the check image by one tenth per call.
     */
    private void drawSlot(final Graphics graphics, final int x, final int y, final int index, final int top, final int bottom) {
        graphics.setColor(6505482);
        graphics.drawRect(132, y, 13, 13);
        graphics.drawRect(133, y + 1, 11, 11);
        graphics.setColor(15642407);
        graphics.drawRect(132, y, 12, 12);
        if (this.rewardClaimed[index] && this.unitRevealed[index]) {
            graphics.drawImage(this.checkboxImage, 132, y, Graphics.TOP | Graphics.LEFT);
        }
        // Picks the first claimed objective still waiting for its reveal, so reveals play one at a
        // time in index order.
        for (int i = 0; i < this.rewardClaimed.length; ++i) {
            if (!this.unitRevealed[i] && this.rewardClaimed[i]) {
                this.revealIndex = i;
                break;
            }
        }
        if (index == this.revealIndex && this.rewardClaimed[index] && !this.unitRevealed[index]) {
            final int frameWidth = this.checkboxImage.getWidth() / 10;
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            // The partial check is only drawn while the row lies between y 30 and 190, which keeps
            // it inside the panel when the list is scrolled.
            if (y > 30 && y < 190) {
                GraphicsUtil.drawRegion(graphics, 132, y, this.checkboxImage, 0, 0, frameWidth * this.revealFrame, this.checkboxImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            // Restores the clip saved above, so the text drawn afterwards keeps the panel clip.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            // revealFrame goes 0 to 10, one step per frame. On the call after it reaches 10 the
            // objective is marked revealed and the animation moves on.
            if (this.revealFrame < 10) {
                ++this.revealFrame;
                return;
            }
            this.unitRevealed[index] = true;
            ++this.revealIndex;
            this.revealFrame = 0;
        }
    }

    public final void setBossAlert(final boolean alert) {
        this.bossAlert = alert;
    }

    /**
     * Draws the seconds left before the next timed wave while a Countdown is current. With delay
     * 10000, total is 9. If gameTime - waveDeadline is 3, the value shown is 6. Nothing is drawn
     * once the value goes negative or when waveDeadline is negative.
     */
    private void drawCountdown() {
        if (this.scenario.current instanceof Countdown) {
            if (this.waveDeadline < 0L) {
                return;
            }
            final Countdown countdown = (Countdown) this.scenario.current;
            final long total = countdown.delay / 1000 - 1;
            long remaining;
            // Clamped to total because the elapsed value can be negative before gameTime is first
            // set.
            if ((remaining = total - (this.gameTime - this.waveDeadline)) > total) {
                remaining = total;
            }
            if (remaining < 0L) {
                return;
            }
            GraphicsUtil.drawNumber(this.canvasGraphics, this.numHpImage, new StringBuffer().append("").append(remaining).toString(), 101, 25, this.numHpImage.getWidth(), this.numHpImage.getHeight() / 10);
        }
    }

    /**
     * Draws one frame for the current screenState. Most states draw the map first and add their
     * overlay on top, and a visible popup dialog is always painted last with its own bottom bar.
     * Any exception is printed and ends the frame.
     */
    public final void render(final Graphics canvasGraphics) {
        try {
            this.canvasGraphics = canvasGraphics;
            canvasGraphics.setFont(Fonts.font);
            switch (this.screenState) {
                case 1:
                case 16: {
                    this.drawMap(this.canvasGraphics);
                    break;
                }
                case 2: {
                    this.drawMap(this.canvasGraphics);
                    break;
                }
                case 3: {
                    this.drawMap(this.canvasGraphics);
                    final Graphics graphics = this.canvasGraphics;
                    // State 3 is the tower selector: a row of tower icons with the highlighted
                    // slot at towerScroll, framed by scroll arrows, and the chosen type's name,
                    // cost, stats and description below.
                    this.towerSprite.paintFrame(graphics, 0, 0, 88, 104);
                    final int[] box = { 9, 47, 159, 45 };
                    final int titleY = box[1] - 1;
                    graphics.setColor(24, 50, 36);
                    graphics.fillRect(box[0], box[1], box[2], box[3]);
                    graphics.setColor(0);
                    graphics.drawRect(box[0], box[1], box[2] - 1, box[3] - 1);
                    final int rowY = box[1];
                    final int arrowWidth = this.selectArrowImage.getWidth() / 2;
                    final int arrowHeight = this.selectArrowImage.getHeight();
                    GraphicsUtil.drawRegion(graphics, 9, rowY + (40 - arrowHeight) / 2, this.selectArrowImage, 0, 0, arrowWidth, arrowHeight, Graphics.TOP | Graphics.LEFT);
                    GraphicsUtil.drawRegion(graphics, 167 - arrowWidth, rowY + (40 - arrowHeight) / 2, this.selectArrowImage, arrowWidth, 0, arrowWidth, arrowHeight, Graphics.TOP | Graphics.LEFT);
                    // Centres whole 38-pixel slots in the room left between the arrows. With a
                    // 16-pixel arrow image (8 per half): (158 - 16) / 38 = 3 slots take 114
                    // pixels, (158 - 114) / 2 + 5 + 2 = 29.
                    int startX = (158 - (158 - arrowWidth * 2) / 38 * 38) / 2 + 5;
                    startX += 2;
                    int nextType = this.currentTowerType;
                    graphics.drawImage(this.selectTowerImage, startX + this.towerScroll * 38, rowY, Graphics.TOP | Graphics.LEFT);
                    // Types to the right of the highlight follow nextTowerType(+1) and types to
                    // the left follow nextTowerType(-1), so the row shows the rotation order and
                    // skips types not allowed on this stage.
                    for (int i = 0; i < this.towerCount - this.towerScroll; ++i) {
                        nextType = this.nextTowerType(nextType, 1);
                        final int x = startX + (this.towerScroll + i + 1) * 38 + 19;
                        Tower.frames[nextType].paintFrame(graphics, 2, 0, x, rowY + 19 + 5);
                    }
                    int previousType = this.currentTowerType;
                    for (int i = 0; i < this.towerScroll; ++i) {
                        previousType = this.nextTowerType(previousType, -1);
                        final int x = startX + (this.towerScroll - 1 - i) * 38 + 19;
                        Tower.frames[previousType].paintFrame(graphics, 2, 0, x, rowY + 19 + 5);
                    }
                    final int centerX = startX + this.towerScroll * 38 + 19;
                    final int centerY = rowY + 19 + 5;
                    // Types 5, 6 and 7 use animation 1 and the others use 3. This matches the
                    // action animation loadTowers chose, and the frame counter wraps at that
                    // animation's frame count.
                    if (this.currentTowerType != 7 && this.currentTowerType != 5 && this.currentTowerType != 6) {
                        this.towerAnimType = 3;
                    }
                    else {
                        this.towerAnimType = 1;
                    }
                    Tower.frames[this.currentTowerType].paintFrame(graphics, this.towerAnimType, this.towerFrame, centerX, centerY);
                    ++this.towerFrame;
                    if (this.towerFrame >= Tower.frames[this.currentTowerType].getFrameCount(this.towerAnimType)) {
                        this.towerFrame = 0;
                    }
                    graphics.setColor(16777215);
                    graphics.setFont(Fonts.font);
                    graphics.drawString(this.towerTypes[this.currentTowerType].name, 88, titleY, Graphics.BOTTOM | Graphics.HCENTER);
                    final int infoTop = box[1] + box[3];
                    final int towerType = this.currentTowerType;
                    final int[] costPos = { 63, infoTop + 1 };
                    final int[] powerPos = { 13, costPos[1] + 19 };
                    final int[] ratePos = { 93, powerPos[1] };
                    final int[] rangePos = { powerPos[0], powerPos[1] + Fonts.lineHeight + 1 };
                    final int[] splashPos = { ratePos[0], rangePos[1] };
                    final int descTop = splashPos[1] + Fonts.lineHeight + 1;
                    // The description box runs from below the stat rows to y 177 and is inset 13
                    // pixels on each side, so it is 150 pixels wide.
                    final int[] descBox = { powerPos[0], descTop, 176 - (powerPos[0] << 1), 177 - descTop };
                    graphics.drawImage(this.moneyIcon, costPos[0], costPos[1], Graphics.TOP | Graphics.LEFT);
                    graphics.setFont(Fonts.font);
                    graphics.drawString(new StringBuffer().append("").append(this.towerTypes[towerType].stats[TowerType.COST][0]).toString(), costPos[0] + this.moneyIcon.getWidth(), costPos[1], Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(new StringBuffer().append("\u5a01\u529b\uff1a").append(this.towerTypes[towerType].stats[TowerType.DAMAGE][0]).toString(), powerPos[0], powerPos[1], Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(new StringBuffer().append("\u5c04\u901f\uff1a").append(this.towerTypes[towerType].stats[TowerType.FIRE_RATE][0]).toString(), ratePos[0], ratePos[1], Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(new StringBuffer().append("\u8303\u56f4\uff1a").append(this.towerTypes[towerType].stats[TowerType.RANGE][0]).toString(), rangePos[0], rangePos[1], Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(new StringBuffer().append("\u6e85\u5c04\uff1a").append(this.towerTypes[towerType].splashRadius).toString(), splashPos[0], splashPos[1], Graphics.TOP | Graphics.LEFT);
                    GraphicsUtil.drawWrappedText(graphics, descBox[0], descBox[1], descBox[2], descBox[3], this.towerTypes[towerType].description);
                    this.drawBottomBar(graphics, 30, 3, 2);
                    break;
                }
                case 4: {
                    this.drawMap(this.canvasGraphics);
                    this.drawPauseMenu(canvasGraphics);
                    this.drawBottomBar(canvasGraphics, 3, 30, 2);
                    break;
                }
                // State 5 is tower placement: the cursor cell is tinted by canPlace, with the
                // tower preview and its range ring drawn on it. It uses the same translation as
                // drawMap so the highlight lines up with the tiles.
                case 5: {
                    this.drawMap(this.canvasGraphics);
                    final Graphics graphics = this.canvasGraphics;
                    final int x = this.cursorX + this.mapOffsetX;
                    final int y = this.cursorY + this.mapOffsetY;
                    int translateX = 0;
                    int translateY = 25;
                    // When the map is narrower than the screen, overflowX is negative and the map
                    // is shifted right. With mapOffsetX 0, 8 columns of 20 pixels: 0 + 140 - 176 =
                    // -36, so translateX = -(-36 + 20) = 16.
                    final int overflowX = this.mapOffsetX + (this.mapCols - 1) * GameView.tileSize - 176;
                    final int overflowY = this.mapOffsetY + (this.mapRows - 1) * GameView.tileSize - Fonts.viewHeight;
                    if (overflowX < 0) {
                        translateX = -(overflowX + GameView.tileSize);
                    }
                    if (overflowY < 0) {
                        translateY = 25 - (overflowY + GameView.tileSize);
                    }
                    graphics.translate(translateX, translateY);
                    if (this.canPlace) {
                        graphics.setColor(5548660);
                    }
                    else {
                        graphics.setColor(16746632);
                    }
                    graphics.fillRect(x, y, GameView.tileSize, GameView.tileSize);
                    Tower.frames[this.currentTowerType].paint(graphics, 0, 0, x + GameView.tileSize / 2, y + GameView.tileSize / 2);
                    this.drawCursor(graphics);
                    graphics.translate(-translateX, -translateY);
                    this.drawBottomBar(graphics, 30, 3, 2);
                    this.drawHud(this.canvasGraphics);
                    this.drawCards(this.canvasGraphics);
                    break;
                }
                case 6: {
                    this.drawMap(this.canvasGraphics);
                    this.drawTowerInfo(this.canvasGraphics);
                    break;
                }
                case 7: {
                    this.drawMap(this.canvasGraphics);
                    break;
                }
                // State 9 is the transition into the selector: a 1-pixel line that widens by 20
                // pixels per fadeStep, centred on the screen.
                case 9: {
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(88 - this.fadeStep * 10, 104, this.fadeStep * 20, 1);
                    break;
                }
                case 10: {
                    this.drawMap(this.canvasGraphics);
                    this.drawMissionPanel(canvasGraphics);
                    break;
                }
                case 11: {
                    this.drawResultPanel(canvasGraphics, 0);
                    break;
                }
                case 12: {
                    this.drawResultPanel(canvasGraphics, 1);
                    break;
                }
                // State 13 is the tactic info panel for selectedTactic, or a single message when
                // there are no tactics.
                case 13: {
                    canvasGraphics.setColor(3677738);
                    canvasGraphics.fillRect(10, 30, 156, 148);
                    canvasGraphics.setColor(24, 23, 23);
                    canvasGraphics.fillRect(12, 32, 152, 2);
                    canvasGraphics.setColor(102, 96, 97);
                    canvasGraphics.fillRect(12, 34, 152, 2);
                    canvasGraphics.setColor(54, 54, 54);
                    canvasGraphics.fillRect(12, 38, 152, 132);
                    canvasGraphics.setColor(24, 23, 23);
                    canvasGraphics.fillRect(12, 174, 152, 2);
                    canvasGraphics.setColor(102, 96, 97);
                    canvasGraphics.fillRect(12, 172, 152, 2);
                    canvasGraphics.setColor(16776960);
                    canvasGraphics.drawString("\u8fd4\u56de", 164, 174, Graphics.BOTTOM | Graphics.RIGHT);
                    if (this.tactics != null && this.tactics.length != 0) {
                        this.tactics[this.selectedTactic].drawIcon(canvasGraphics, 18, 40);
                        canvasGraphics.setColor(16777215);
                        canvasGraphics.drawString(this.tactics[this.selectedTactic].title, 88, 40, Graphics.TOP | Graphics.HCENTER);
                        canvasGraphics.fillRect(10, 51 + Fonts.lineHeight, 156, 1);
                        this.tactics[this.selectedTactic].drawInfo(canvasGraphics, 12, 70, 152, 108);
                        break;
                    }
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.drawString("\u76ee\u524d\u65e0\u53ef\u7528\u6218\u672f", 88, 70, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                case 15: {
                    this.drawMap(this.canvasGraphics);
                    DialogBox.getInstance().drawBubble(canvasGraphics, this);
                    this.drawBottomBar(canvasGraphics, 3, 30, 30);
                    break;
                }
                default: {
                    this.canvasGraphics.setColor(6724095);
                    this.canvasGraphics.fillRect(0, 0, 176, 208);
                    break;
                }
            }
            // Dialogs are painted after every state so they stay on top, with their own soft-key
            // labels.
            if (this.dialog != null && this.dialog.isVisible()) {
                this.drawBottomBar(canvasGraphics, 30, 30, 30);
                this.dialog.paint(this.canvasGraphics);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the lose (result 0) or win (result 1) panel according to resultState, which
     * updateAnimation raises once per call up to 15. 1 to 3 sweep a line across the screen, 4
     * draws a dark band, 5 to 10 slide the title image in, 11 to 14 grow the menu box, and 15
     * shows the menu. The lose box is 54 pixels tall for two entries, and the win box is 84 for
     * three.
     */
    private void drawResultPanel(final Graphics graphics, final int result) {
        final int[] titleX = { 24, 90, 156, 151, 152, 151 };
        final int[] box = { 26, 97, 120, 84 };
        if (result == 0) {
            box[3] = 54;
        }
        Image image = null;
        if (result == 0) {
            image = this.loseImage;
        }
        else if (result == 1) {
            image = this.winImage;
        }
        // States 1 to 3 fall out of the switch to the line below, which is 176 * resultState / 3
        // wide: 58, 117, then the full 176.
        switch (this.resultState) {
            case 1: {
                this.drawMap(this.canvasGraphics);
                break;
            }
            case 2:
            case 3: {
                break;
            }
            case 4: {
                graphics.setColor(0);
                graphics.fillRect(0, 69, 176, 12);
                return;
            }
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10: {
                drawTitleBar(graphics);
                // Right-anchored x positions 24, 90, 156, 151, 152, 151 slide the title in from
                // the left and let it settle a few pixels back.
                graphics.drawImage(image, titleX[this.resultState - 5], 55, Graphics.TOP | Graphics.RIGHT);
                return;
            }
            case 11: {
                drawTitleBar(graphics);
                graphics.drawImage(image, titleX[5], 55, Graphics.TOP | Graphics.RIGHT);
                graphics.setColor(0);
                graphics.fillRect(box[0], box[1], box[2], 1);
                return;
            }
            case 12:
            case 13:
            case 14: {
                drawTitleBar(graphics);
                graphics.drawImage(image, titleX[5], 55, Graphics.TOP | Graphics.RIGHT);
                graphics.setColor(54, 54, 54);
                // The box grows in thirds, so the 84-pixel win box is 28, 56, then 84 pixels tall
                // for resultState 12, 13 and 14.
                graphics.fillRect(box[0], box[1], box[2], box[3] * (this.resultState - 11) / 3);
                return;
            }
            case 15: {
                drawTitleBar(graphics);
                graphics.drawImage(image, titleX[5], 55, Graphics.TOP | Graphics.RIGHT);
                drawPanel(graphics, box[0], box[1], box[2], box[3]);
                // After the final stage the menu is replaced by a single prompt; handleWinMenuKey
                // then only accepts confirm.
                if (this.endingShown) {
                    graphics.setColor(255, 196, 0);
                    graphics.drawString("\u6309\u786e\u8ba4\u952e\u7ee7\u7eed", DeviceScreen.WIDTH / 2, box[1] + 20, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
                int length = GameView.winMenuItems.length;
                if (result == 0) {
                    length = GameView.loseMenuItems.length;
                }
                for (int i = 0; i < length; ++i) {
                    if (this.panelSelection == i) {
                        graphics.setColor(16777215);
                    }
                    else {
                        graphics.setColor(255, 196, 0);
                    }
                    if (result == 0) {
                        graphics.drawString(GameView.loseMenuItems[i], 88, box[1] + 5 + i * 24, Graphics.TOP | Graphics.HCENTER);
                    }
                    else {
                        graphics.drawString(GameView.winMenuItems[i], 88, box[1] + 5 + i * 24, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                return;
            }
            default: {
                return;
            }
        }
        graphics.setColor(0);
        graphics.fillRect(0, 69, 176 * this.resultState / 3, 1);
    }

    /**
     * Dark title band from y 51 to 85 with a lighter 1-pixel top edge, shared by all title
     * animation stages.
     */
    private static void drawTitleBar(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 51, 176, 34);
        graphics.setColor(54, 54, 54);
        graphics.fillRect(0, 52, 176, 32);
        graphics.setColor(92, 88, 87);
        graphics.fillRect(0, 52, 176, 1);
    }

    /**
     * Draws the info panel for selectedTower: name, current and next level, upgrade cost, sell
     * image, and four stat rows as current value and next value. Levels are shown 1-based. At the
     * last level, both shown levels equal levelCount, the cost is 0, and the stats repeat.
     */
    private void drawTowerInfo(final Graphics graphics) {
        final int[] center = { 88, 104 };
        final int[] titlePos = { 43, 46 - Fonts.lineHeight - 1 };
        final int[] levelPos = { 43, 46 };
        final int[] statPos = { levelPos[0], levelPos[1] + 20 + 20 };
        final int[] sellPos = { levelPos[0], 165 };
        final int[] arrowRegion = { 0, 13, 17, 4 };
        final int[] levelRegion = { 0, 0, 17, 12 };
        final String[] labels = { "\u5a01\u529b:", "\u5c04\u901f:", "\u8303\u56f4:", "\u6e85\u5c04:" };
        final String name = this.towerTypes[this.selectedTower.towerType].name;
        int currentLevel;
        // Example with levelCount 3. At level 1 the panel shows 2 -> 3 and costs stats[COST][2].
        // At level 2 both numbers read 3 and the cost stays 0.
        int nextLevel = (currentLevel = this.selectedTower.level + 1) + 1;
        int upgradeCost = 0;
        if (this.selectedTower.level >= this.towerTypes[this.selectedTower.towerType].levelCount - 1) {
            currentLevel = nextLevel = this.towerTypes[this.selectedTower.towerType].levelCount;
        }
        else {
            upgradeCost = this.towerTypes[this.selectedTower.towerType].stats[TowerType.COST][this.selectedTower.level + 1];
        }
        this.towerSprite.paintFrame(graphics, 0, 0, center[0], center[1]);
        graphics.drawImage(this.towerSellImage, 88, sellPos[1], Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(255, 197, 0);
        graphics.setFont(Fonts.font);
        Fonts.font.stringWidth(name);
        graphics.drawString(name, 88, titlePos[1], Graphics.TOP | Graphics.HCENTER);
        GraphicsUtil.drawRegion(graphics, levelPos[0] + 45, levelPos[1] + (Fonts.lineHeight >> 1), this.towerLevelImage, arrowRegion[0], arrowRegion[1], arrowRegion[2], arrowRegion[3], Graphics.BOTTOM | Graphics.HCENTER);
        GraphicsUtil.drawRegion(graphics, levelPos[0], levelPos[1], this.towerLevelImage, levelRegion[0], levelRegion[1], levelRegion[2], levelRegion[3], Graphics.TOP | Graphics.LEFT);
        graphics.drawString(new StringBuffer().append("").append(currentLevel).toString(), levelPos[0] + levelRegion[2], levelPos[1] - 3, Graphics.TOP | Graphics.LEFT);
        // A locked upgrade shows a label in place of the next level number; the cost is still
        // shown.
        if (this.isUpgradeLocked()) {
            graphics.setColor(16711680);
            graphics.drawString("\u9501\u5b9a", levelPos[0] + 70, levelPos[1] - 3, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(255, 197, 0);
        }
        else {
            GraphicsUtil.drawRegion(graphics, levelPos[0] + 70, levelPos[1], this.towerLevelImage, levelRegion[0], levelRegion[1], levelRegion[2], levelRegion[3], Graphics.TOP | Graphics.LEFT);
            graphics.drawString(new StringBuffer().append("").append(nextLevel).toString(), levelPos[0] + levelRegion[2] + 70, levelPos[1] - 3, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawImage(this.moneyIcon, levelPos[0], levelPos[1] + 20, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(new StringBuffer().append("").append(upgradeCost).toString(), statPos[0] + 40, levelPos[1] + 20, Graphics.TOP | Graphics.LEFT);
        // Stat arrays are 0-based, so both indices are clamped to levelCount - 1 and a maxed tower
        // shows the same value on both sides.
        int level = this.selectedTower.level;
        int next = this.selectedTower.level + 1;
        if (this.selectedTower.level >= this.towerTypes[this.selectedTower.towerType].levelCount - 1) {
            level = next = this.towerTypes[this.selectedTower.towerType].levelCount - 1;
        }
        for (int i = 0; i < labels.length; ++i) {
            int value = 0;
            int nextValue = 0;
            switch (i) {
                case 0: {
                    value = this.towerTypes[this.selectedTower.towerType].stats[TowerType.DAMAGE][level];
                    nextValue = this.towerTypes[this.selectedTower.towerType].stats[TowerType.DAMAGE][next];
                    break;
                }
                case 1: {
                    value = this.towerTypes[this.selectedTower.towerType].stats[TowerType.FIRE_RATE][level];
                    nextValue = this.towerTypes[this.selectedTower.towerType].stats[TowerType.FIRE_RATE][next];
                    break;
                }
                case 2: {
                    value = this.towerTypes[this.selectedTower.towerType].stats[TowerType.RANGE][level];
                    nextValue = this.towerTypes[this.selectedTower.towerType].stats[TowerType.RANGE][next];
                    break;
                }
                case 3: {
                    // Splash radius has no per-level value, so the same number is shown on both
                    // sides.
                    value = nextValue = this.towerTypes[this.selectedTower.towerType].splashRadius;
                    break;
                }
                default: {
                    break;
                }
            }
            graphics.drawString(labels[i], statPos[0], statPos[1] + i * 20, Graphics.TOP | Graphics.LEFT);
            GraphicsUtil.drawNumber(graphics, this.numHpImage, new StringBuffer().append("").append(value).toString(), statPos[0] + 40, statPos[1] + i * 20 + 5, this.numHpImage.getWidth(), this.numHpImage.getHeight() / 10);
            GraphicsUtil.drawRegion(graphics, statPos[0] + 50 + 3 * this.numHpImage.getWidth(), statPos[1] + (Fonts.lineHeight >> 1) + i * 20 - 5, this.towerLevelImage, arrowRegion[0], arrowRegion[1], arrowRegion[2], arrowRegion[3], Graphics.TOP | Graphics.LEFT);
            GraphicsUtil.drawNumber(graphics, this.numHpImage, new StringBuffer().append("").append(nextValue).toString(), statPos[0] + 85, statPos[1] + i * 20 + 5, this.numHpImage.getWidth(), this.numHpImage.getHeight() / 10);
        }
    }

    /**
     * Draws the play view: map layers, units, markers and effects in a translated coordinate
     * space, then the HUD, preview strip, tactic carousel and soft keys in screen space. It is
     * called once per frame by most states and advances a few per-frame things itself:
     * frameCounter, the march animation and two tutorial steps.
     */
    private void drawMap(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        int translateX = 0;
        // 25 pixels are left for the HUD strip; a map smaller than the view is shifted by the
        // rest, as in the state-5 example.
        int translateY = 25;
        final int overflowX = this.mapOffsetX + (this.mapCols - 1) * GameView.tileSize - 176;
        final int overflowY = this.mapOffsetY + (this.mapRows - 1) * GameView.tileSize - Fonts.viewHeight;
        if (overflowX < 0) {
            translateX = -(overflowX + GameView.tileSize);
        }
        if (overflowY < 0) {
            translateY = 25 - (overflowY + GameView.tileSize);
        }
        graphics.translate(translateX, translateY);
        // Ground tiles, then pass 1 of the units, then overlay tiles, so overlay tiles such as
        // water edges cover the units from pass 1.
        this.drawTiles(graphics, this.mapOffsetX, this.mapOffsetY, this.tileTypes, this.mapCols, this.mapRows, 1);
        this.unitLayer.paint(graphics, 1, this.stageId);
        this.drawTiles(graphics, this.mapOffsetX, this.mapOffsetY, this.tileTypes, this.mapCols, this.mapRows, 2);
        // Mine images are requested lazily here, only when a ready mine is on the map. Positions
        // come from the cell index and the current scroll.
        for (int i = 0; i < this.mines.length; ++i) {
            if (this.mines[i] != null && this.mines[i].ready) {
                final int x = i % this.mapCols * GameView.tileSize + this.mapOffsetX;
                final int y = i / this.mapCols * GameView.tileSize + this.mapOffsetY;
                try {
                    if (this.mines[i].kind == 0) {
                        this.mineImage = AppManager.loadImage(this.mineImage, "/mine.png");
                        graphics.drawImage(this.mineImage, x + 10, y + 10, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    else {
                        this.mineWaterImage = AppManager.loadImage(this.mineWaterImage, "/mineWater.png");
                        graphics.drawImage(this.mineWaterImage, x + 10, y + 10, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // entrance arrows pointing into the map
        for (int i = 0; i < this.spawnRows.length && (this.spawnRows[i] != -1 || this.spawnCols[i] != -1); ++i) {
            // firstCol and firstRow are the first visible cell, so arrows are placed relative to
            // the visible window.
            final int firstCol = -this.mapOffsetX / GameView.tileSize;
            final int firstRow = -this.mapOffsetY / GameView.tileSize;
            final int col = this.spawnCols[i];
            final int row = this.spawnRows[i];
            int dx = 0;
            int dy = 0;
            int transform;
            // Direction follows the edge the spawn lies on: bottom row points up, top row down,
            // left column right, and right column (or any interior cell on stage 4) left. Other
            // interior spawns get no arrow.
            if (row >= this.mapRows - 1) {
                dy = -1;
                transform = 1;
            }
            else if (row <= 0) {
                dy = 1;
                transform = 0;
            }
            else if (col < this.mapCols - 1 && this.stageId != 4) {
                if (col > 0) {
                    continue;
                }
                dx = 1;
                transform = 6;
            }
            else {
                dx = -1;
                transform = 5;
            }
            // The arrow advances a quarter tile per animTick for five steps and then jumps back.
            // The clip limits it to the spawn tile, and the trailing copy one tile behind fills
            // the gap as it moves.
            final int step = GameView.tileSize / 4;
            final int offsetX = step * (this.animTick % 5) * dx;
            final int offsetY = step * (this.animTick % 5) * dy;
            final int x = (col - firstCol) * GameView.tileSize + GameView.tileSize / 2 + offsetX;
            final int y = (row - firstRow) * GameView.tileSize + GameView.tileSize / 2 + offsetY;
            final int trailX = x - dx * GameView.tileSize;
            final int trailY = y - dy * GameView.tileSize;
            if (x >= 0 && x <= 176 + GameView.tileSize && y >= 0 && y <= Fonts.viewHeight + GameView.tileSize) {
                graphics.setClip(x - offsetX - GameView.tileSize / 2, y - offsetY - GameView.tileSize / 2, GameView.tileSize, GameView.tileSize);
                GraphicsUtil.drawRegion(graphics, this.entranceArrowImage, 0, 0, 13, 15, transform, x - 6, y - 7, Graphics.TOP | Graphics.LEFT);
                GraphicsUtil.drawRegion(graphics, this.entranceArrowImage, 0, 0, 13, 15, transform, trailX - 6, trailY - 7, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 176, 208);
            }
        }
        // Same loop for exits, stopping at the first unused (-1,-1) slot.
        for (int i = 0; i < this.exitRows.length && (this.exitRows[i] != -1 || this.exitCols[i] != -1); ++i) {
            this.drawExitMarker(graphics, -this.mapOffsetX / GameView.tileSize, -this.mapOffsetY / GameView.tileSize, i);
        }
        // blinking build spots for the tutorial
        if (this.frameTick % 6L > 3L) {
            graphics.setColor(125, 199, 53);
            if (this.stageId == 0 && this.tutorialStep == 2) {
                final int x = 8 * GameView.tileSize + this.mapOffsetX;
                final int y = 5 * GameView.tileSize + this.mapOffsetY;
                // The hatch is drawn as vertical and horizontal lines two pixels apart across the
                // highlighted cell; the cells match the ones the placement checks in onKey
                // require.
                for (int i = 0; i < GameView.tileSize >> 1; ++i) {
                    graphics.drawLine(x + i * 2, y, x + i * 2, y + GameView.tileSize);
                    graphics.drawLine(x, y + i * 2, x + GameView.tileSize, y + i * 2);
                }
                graphics.drawRect(x, y, GameView.tileSize - 1, GameView.tileSize - 1);
            }
            if (this.stageId == 0 && this.tutorialStep == 5) {
                final int x = 4 * GameView.tileSize + this.mapOffsetX;
                final int y = 5 * GameView.tileSize + this.mapOffsetY;
                for (int i = 0; i < GameView.tileSize >> 1; ++i) {
                    graphics.drawLine(x + i * 2, y, x + i * 2, y + GameView.tileSize);
                    graphics.drawLine(x, y + i * 2, x + GameView.tileSize, y + i * 2);
                }
                graphics.drawRect(x, y, GameView.tileSize, GameView.tileSize);
            }
            if (this.stageId == 0 && this.tutorialStep == 7 && this.currentWave == 3) {
                final int x = 4 * GameView.tileSize + this.mapOffsetX;
                final int y = 3 * GameView.tileSize + this.mapOffsetY;
                for (int i = 0; i < GameView.tileSize >> 1; ++i) {
                    graphics.drawLine(x + i * 2, y, x + i * 2, y + GameView.tileSize);
                    graphics.drawLine(x, y + i * 2, x + GameView.tileSize, y + i * 2);
                }
                graphics.drawRect(x, y, GameView.tileSize, GameView.tileSize);
            }
            if (this.stageId == 0 && this.tutorialStep == 11 && this.currentWave == 3) {
                final int x = 8 * GameView.tileSize + this.mapOffsetX;
                final int y = 3 * GameView.tileSize + this.mapOffsetY;
                for (int i = 0; i < GameView.tileSize >> 1; ++i) {
                    graphics.drawLine(x + i * 2, y, x + i * 2, y + GameView.tileSize);
                    graphics.drawLine(x, y + i * 2, x + GameView.tileSize, y + i * 2);
                }
                graphics.drawRect(x, y, GameView.tileSize, GameView.tileSize);
            }
        }
        this.unitLayer.paint(graphics, 2, this.stageId);
        this.drawCursor(graphics);
        // Effects are painted last inside map space so missiles appear over towers and units.
        for (int i = 0; i < this.effectLayer.items.size; ++i) {
            final Drawable drawable;
            if ((drawable = this.effectLayer.get(i)) != null) {
                drawable.paint(graphics);
            }
        }
        graphics.translate(-translateX, -translateY);
        // Screen-space tutorial hints just above the soft keys, alternating between two colours
        // every few frames.
        if (this.stageId == 0 && this.tutorialMode) {
            if (this.frameTick % 6L > 3L) {
                graphics.setColor(16711680);
            }
            else {
                graphics.setColor(16776960);
            }
            final int textY = 208 - Fonts.softKeyHeight - Fonts.lineHeight - 4;
            switch (this.tutorialStep) {
                case 2: {
                    GraphicsUtil.drawCenteredText(graphics, 0, textY, 176, "\u5728\u7eff\u8272\u4f4d\u7f6e\u5efa\u9020\u673a\u67aa\u7889\u5821\uff01");
                    break;
                }
                case 3: {
                    GraphicsUtil.drawCenteredText(graphics, 0, textY, 176, "\u5347\u7ea7\u673a\u67aa\u7889\u5821\uff01");
                    break;
                }
                case 5: {
                    GraphicsUtil.drawCenteredText(graphics, 0, textY, 176, "\u5728\u7eff\u8272\u4f4d\u7f6e\u5efa\u9020105\u6beb\u7c73\u70ae\u53f0\uff01");
                    break;
                }
                case 7: {
                    GraphicsUtil.drawCenteredText(graphics, 0, textY, 176, "\u5728\u7eff\u8272\u4f4d\u7f6e\u5efa\u9020SCR-268\u96f7\u8fbe\uff01");
                    break;
                }
                case 11: {
                    GraphicsUtil.drawCenteredText(graphics, 0, textY, 176, "\u5728\u7eff\u8272\u4f4d\u7f6e\u5efa\u9020B40MM\u9632\u7a7a\u70ae\uff01");
                    break;
                }
                case 12: {
                    GraphicsUtil.drawCenteredText(graphics, 0, textY, 176, "\u5347\u7ea7B40MM\u9632\u7a7a\u70ae\uff01");
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // The march animation is drawn in screen space; it stops being drawn once drawMarch
        // returns true.
        if (this.marchPlaying && this.soldierMarch.drawMarch(graphics)) {
            this.marchPlaying = false;
        }
        if (this.tactics != null) {
            for (int i = 0; i < this.tactics.length; ++i) {
                this.tactics[i].paint(graphics);
            }
        }
        this.drawHud(graphics);
        this.drawCards(graphics);
        // Outside build mode the centre label differs and the tactic carousel is hidden.
        if (this.buildMode) {
            this.drawBottomBar(graphics, 1, 30, 0);
            this.drawTacticalCards(graphics);
        }
        else {
            this.drawBottomBar(graphics, 1, 7, 30);
        }
        this.drawCountdown();
        ++this.frameCounter;
        if (this.frameCounter > 65535) {
            this.frameCounter = 0;
        }
        // frameCounter was just raised to at least 1, so the border is drawn only when it is 2 or
        // more. That happens on every second frame, because drawing resets it.
        if (this.bossAlert && this.frameCounter > 1) {
            this.canvasGraphics.setColor(16711680);
            this.canvasGraphics.drawRect(0, 0, 174, 206);
            this.frameCounter = 0;
        }
        // Advances the tutorial once the tower being upgraded reaches level 1, that is, after its
        // first upgrade has finished.
        if (this.tutorialStep == 3 && this.selectedTower != null && this.selectedTower.level == 1) {
            this.needsRefresh = true;
            this.tutorialStep = 4;
            this.changeState(1);
        }
        // Same check for the upgrade step that requires tower type 9.
        if (this.tutorialStep == 12 && this.selectedTower != null && this.selectedTower.towerType == 9 && this.selectedTower.level == 1) {
            this.needsRefresh = true;
            this.tutorialStep = 13;
            this.changeState(1);
        }
    }

    /**
     * Loads the seven tactic icons and the lock icon. An exception stops the remaining loads and
     * is only printed.
     */
    private void loadTacticalImages() {
        this.tacticalIcons = new Image[7];
        int i = 0;
        try {
            for (; i < this.tacticalIcons.length; ++i) {
                this.tacticalIcons[i] = AppManager.loadImage(this.tacticalIcons[i], new StringBuffer().append("/tactical/").append(i).append(".png").toString());
            }
            this.lockIcon = AppManager.loadImage(this.lockIcon, "/lockicon.png");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws a five-card tactic carousel centred on selectedTactic, with neighbours at -52, -31,
     * +11 and +32 pixels from the centre card. Indices wrap around the array. The centre card gets
     * a box whose colours depend on whether that tactic's state is 0. Stage 0 shows no carousel.
     */
    private void drawTacticalCards(final Graphics graphics) {
        if (this.tactics != null && this.tactics.length != 0) {
            if (this.stageId == 0) {
                return;
            }
            final int[] leftRegion = { 0, 0, 18, 17 };
            final int offsetY = -GameView.PANEL_HEIGHT + (GameView.PANEL_HEIGHT - 21) / 2;
            final int[] leftPos = { 45, offsetY + 208 };
            final int[] rightRegion = { 19, 0, 18, 17 };
            final int[] rightPos = { 131 - leftRegion[2], offsetY + 208 };
            GraphicsUtil.drawRegion(graphics, leftPos[0], leftPos[1], this.backgroundImage, leftRegion[0], leftRegion[1], leftRegion[2], leftRegion[3], Graphics.TOP | Graphics.LEFT);
            GraphicsUtil.drawRegion(graphics, rightPos[0], rightPos[1], this.backgroundImage, rightRegion[0], rightRegion[1], rightRegion[2], rightRegion[3], Graphics.TOP | Graphics.LEFT);
            this.tactics[this.selectedTactic].drawProgress(graphics, (DeviceScreen.WIDTH >> 1) - 10, leftPos[1]);
            // Left neighbours wrap to the end. With 4 tactics and selectedTactic 0, the two left
            // cards are tactics 3 and 2; with selectedTactic 1 they are 0 and 3.
            if (this.selectedTactic - 1 < 0) {
                this.tactics[this.tactics.length - 1].drawProgress(graphics, (DeviceScreen.WIDTH >> 1) - 31, leftPos[1]);
            }
            else {
                this.tactics[this.selectedTactic - 1].drawProgress(graphics, (DeviceScreen.WIDTH >> 1) - 31, leftPos[1]);
            }
            if (this.selectedTactic - 1 < 0) {
                if (this.tactics.length - 2 >= 0) {
                    this.tactics[this.tactics.length - 2].drawProgress(graphics, (DeviceScreen.WIDTH >> 1) - 52, leftPos[1]);
                }
                else {
                    this.tactics[this.tactics.length - 1].drawProgress(graphics, (DeviceScreen.WIDTH >> 1) - 52, leftPos[1]);
                }
            }
            else if (this.selectedTactic - 2 < 0) {
                this.tactics[this.tactics.length - 1].drawProgress(graphics, (DeviceScreen.WIDTH >> 1) - 52, leftPos[1]);
            }
            else {
                this.tactics[this.selectedTactic - 2].drawProgress(graphics, (DeviceScreen.WIDTH >> 1) - 52, leftPos[1]);
            }
            // Right neighbours wrap to the start. With 4 tactics and selectedTactic 3, the right
            // cards are tactics 0 and 1. With a single tactic every card shows tactic 0.
            if (this.selectedTactic + 2 > this.tactics.length) {
                this.tactics[0].drawProgress(graphics, (DeviceScreen.WIDTH >> 1) + 11, leftPos[1]);
            }
            else {
                this.tactics[this.selectedTactic + 1].drawProgress(graphics, (DeviceScreen.WIDTH >> 1) + 11, leftPos[1]);
            }
            if (this.selectedTactic + 2 > this.tactics.length) {
                if (this.tactics.length - 2 >= 0) {
                    this.tactics[1].drawProgress(graphics, (DeviceScreen.WIDTH >> 1) + 32, leftPos[1]);
                }
                else {
                    this.tactics[0].drawProgress(graphics, (DeviceScreen.WIDTH >> 1) + 32, leftPos[1]);
                }
            }
            else if (this.selectedTactic + 3 > this.tactics.length) {
                this.tactics[0].drawProgress(graphics, (DeviceScreen.WIDTH >> 1) + 32, leftPos[1]);
            }
            else {
                this.tactics[this.selectedTactic + 2].drawProgress(graphics, (DeviceScreen.WIDTH >> 1) + 32, leftPos[1]);
            }
            if (this.tactics[this.selectedTactic].state == 0) {
                GraphicsUtil.drawBox((DeviceScreen.WIDTH >> 1) - 10, DeviceScreen.HEIGHT + offsetY - 1, 20, 20, graphics, 16777215, 5548660, 65280);
                return;
            }
            GraphicsUtil.drawBox((DeviceScreen.WIDTH >> 1) - 10, DeviceScreen.HEIGHT + offsetY - 1, 20, 20, graphics, 16777215, 11119017, 8421504);
        }
    }

    /**
     * Draws the tactic icon when GameData marks tactic index as unlocked (value 1), otherwise the
     * lock icon.
     */
    public final void drawTacticIcon(final Graphics graphics, final int index, final int x, final int y) {
        if (GameData.getUnlockedTactics()[index] == 1) {
            graphics.drawImage(this.tacticalIcons[index], x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        graphics.drawImage(this.lockIcon, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Reads a whole resource into a byte array sized from available(). It returns null and prints
     * the path when opening or reading fails, which loadStage and loadEnemyData treat as a missing
     * file.
     */
    private byte[] readBytes(final String path) {
        try {
            final InputStream stream = GraphicsUtil.openResource(this.getClass(), path);
            final DataInputStream dataInputStream = new DataInputStream(stream);
            final byte[] data = new byte[stream.available()];
            dataInputStream.readFully(data);
            return data;
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("\u8bfb\u53d6\u6587\u4ef6\u9519\u8bef").append(path).toString());
            return null;
        }
    }

    /**
     * Clears all per-stage progress: waves, money-independent flags, layers, soldiers, missiles,
     * tactics, tutorial step and the loaded map. It empties the three layers, so it must run after
     * loadResources has created them.
     */
    private void resetState() {
        this.loseImage = null;
        this.winImage = null;
        this.bossAlert = false;
        this.marchPlaying = false;
        this.selectedTactic = 0;
        this.tickCount = 0;
        this.mapOffsetX = 0;
        this.mapOffsetY = 0;
        this.buildMode = false;
        this.stageStarted = false;
        this.waveSpawned = 0;
        Missile.releaseAll();
        this.effectLayer.removeAll();
        this.currentWave = 0;
        Soldier.resetAll();
        this.enemyLayer.removeAll();
        this.towerLayer.removeAll();
        this.currentTowerType = 0;
        this.detailFrame = 0;
        this.towerScroll = 0;
        this.menuSelection = 0;
        // Null tiles make loadResources read the stage file again.
        this.tileTypes = null;
        this.tactics = null;
        this.tacticIndexBase = 0;
        this.pendingReveal = false;
        this.cardOffset = 0;
        this.noSoldierLeaked = true;
        this.noEnemyLeaked = true;
        this.noPlaneLeaked = true;
        this.waveTarget = 0;
        this.scenario = null;
        this.tutorialStep = 0;
        this.educationMode = false;
    }

    /**
     * For stage 0 only: prepares the march animation and reads the tutorial texts once, split on
     * "$". It sets tutorialStep to -1 and tutorialIndex to 0, so the dialogs start from the first
     * text. tutorialMode is cleared for every stage; update sets it again when the tutorial
     * reaches its first wave.
     */
    private void loadTutorial() {
        if (this.stageId == 0) {
            if (this.soldierMarch == null) {
                this.soldierMarch = new SoldierMarch();
            }
            this.soldierMarch.y = 480;
            if (this.tutorialTexts == null) {
                this.tutorialTexts = GraphicsUtil.split(GraphicsUtil.readText(this, "/conversation/educationTalk.txt"), '$');
            }
            // Without texts the tutorial state is left as it was; the early return also skips
            // clearing tutorialMode.
            if (this.tutorialTexts == null) {
                return;
            }
            for (int i = 0; i < this.tutorialTexts.length; ++i) {
                System.out.println(this.tutorialTexts[i]);
            }
            this.educationMode = true;
            this.tutorialIndex = 0;
            this.tutorialStep = -1;
        }
        this.tutorialMode = false;
    }

    /**
     * Reads the tactic list. After the length prefix, the first byte is the tactic count plus one.
     * Each record starts with a kind byte (0 strike, 1 support), followed by data the tactic reads
     * itself through apply. Errors are printed and leave tactics as far as it was filled.
     */
    private void loadTacticalCards() {
        try {
            final InputStream stream = GraphicsUtil.openResource(this.getClass(), "/0.tactical");
            // two-byte little-endian length prefix
            final byte[] data = new byte[stream.read() | stream.read() << 8];
            new DataInputStream(stream).readFully(data);
            final LittleEndianReader reader;
            // Array length is the stored byte minus one; a stored 4 gives three tactics.
            this.tactics = new Tactic[(reader = new LittleEndianReader(data)).readUnsigned(1) - 1];
            for (int i = 0; i < this.tactics.length; ++i) {
                final int kind = reader.readUnsigned(1);
                Tactic tactic = null;
                switch (kind) {
                    case 0: {
                        tactic = new StrikeTactic(this);
                        break;
                    }
                    case 1: {
                        tactic = new SupportTactic(this);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                tactic.apply(reader);
                this.tactics[i] = tactic;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the sprite animation for each tower type the stage allows, following the nextTowerType
     * rotation from type 0 until it returns to a type already loaded. It also records each type's
     * packed frame sizes in towerFrameOffsets. Types outside the rotation keep a null sprite, so
     * drawing code must not reach them.
     */
    public final void loadTowers() {
        Tower.frames = new SpriteAnimation[this.towerTypes.length];
        this.towerFrameOffsets = new int[this.towerTypes.length][];
        int type = 0;
        try {
            do {
                if (Tower.frames[type] == null) {
                    int idleAnim = 2;
                    int actionAnim = 3;
                    // Types 5, 6 and 7 use animations 0 and 1 as idle and action, and the rest use
                    // 2 and 3. The selector and render code rely on the same split.
                    if (type == 7 || type == 5 || type == 6) {
                        idleAnim = 0;
                        actionAnim = 1;
                    }
                    Tower.frames[type] = new SpriteAnimation("/tower", new StringBuffer().append("tower").append(type).toString(), true);
                    final int count = Tower.frames[type].getFrameCount(actionAnim) + 1;
                    this.towerFrameOffsets[type] = new int[count];
                    final int[] offset = Tower.frames[type].getCachedSize(idleAnim, 0);
                    // Width in the high 16 bits and height in the low 16; a 20x30 frame packs as
                    // (20 << 16) + 30 = 1310750.
                    this.towerFrameOffsets[type][0] = (offset[0] << 16) + offset[1];
                    for (int i = 1; i < this.towerFrameOffsets[type].length; ++i) {
                        final int[] frameOffset = Tower.frames[type].getCachedSize(actionAnim, i - 1);
                        this.towerFrameOffsets[type][i] = (frameOffset[0] << 16) + frameOffset[1];
                    }
                }
                // The do-while ends when the rotation reaches a type whose sprite already exists,
                // which is type 0 after one full cycle.
                type = this.nextTowerType(type, 1);
            } while (Tower.frames[type] == null);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the next tower type after type in direction step (+1 or -1) that this stage allows,
     * trying each type at most once. Adding towerTypes.length before the modulo keeps a -1 step
     * non-negative: (0 - 1 + 10) % 10 = 9. If no other type is allowed, the loop returns to the
     * start type. With GameData.firstRun every type is allowed.
     */
    private int nextTowerType(int type, final int step) {
        for (int i = 0; i < this.towerTypes.length; ++i) {
            type = (type + step + this.towerTypes.length) % this.towerTypes.length;
            if (GameData.firstRun) {
                return type;
            }
            // some tower types only become available in later stages
            if ((type != 4 || this.stageId >= 3) && (type != 8 || this.stageId >= 1) && (type != 3 || this.stageId >= 4)
                    && (type != 6 || this.stageId == 2 || this.stageId == 4 || this.stageId == 6 || this.stageId == 7)
                    && (type != 5 || this.stageId == 3 || this.stageId == 5 || this.stageId == 8) && (type != 2 || this.stageId >= 6)) {
                return type;
            }
        }
        return type;
    }

    /**
     * Reads the enemy file named by the stage: a 4-byte field, a byte and a string are skipped,
     * then a count byte and that many EnemyType records. The count is also stored in
     * EnemyType.count, which unloadResources uses to release soldier sprites. Returns false when
     * the file cannot be read.
     */
    private boolean loadEnemyData(final String fileName) {
        final byte[] bytes;
        if ((bytes = this.readBytes(new StringBuffer().append("/").append(fileName).toString())) == null) {
            return false;
        }
        final LittleEndianReader reader = new LittleEndianReader(bytes);
        reader.readUnsigned(4);
        reader.readByte();
        reader.readString();
        final byte count;
        EnemyType.count = count = reader.readByte();
        this.enemyTypes = new EnemyType[count];
        for (int i = 0; i < count; ++i) {
            this.enemyTypes[i] = new EnemyType();
            this.enemyTypes[i].read(reader);
        }
        return true;
    }

    /**
     * Parses a stage file in a fixed field order: header, starting money and base health, tower
     * file, enemy file, ground tileset, overlay tileset, map size, per-cell tile data, waves and
     * the win-condition chain. It then resets the spawn counters and the layers and centres the
     * cursor. Fields are read by position, so the order here must match the file layout exactly.
     */
    private boolean loadStage(final byte[] data) {
        if (data == null) {
            return false;
        }
        final LittleEndianReader reader = new LittleEndianReader(data);
        reader.readUnsigned(4);
        reader.readByte();
        reader.readString();
        reader.readString();
        this.money = reader.readUnsigned(2);
        // Starting money is the stage value plus GameData.getScore().
        this.money += GameData.getScore();
        this.baseHpMax = reader.readUnsigned(2);
        int bonusLevel;
        // The bonus table index comes from upgrade slot 3 and is capped at 4, so levels above 4
        // give the same health bonus.
        if ((bonusLevel = GameData.getUpgradeLevels()[3]) > 4) {
            bonusLevel = 4;
        }
        this.baseHpMax = GraphicsUtil.applyBonus(this.baseHpMax, TowerUpgradeScreen.bonusPercentB[bonusLevel]);
        this.baseHp = this.baseHpMax;
        final String towerFile = reader.readString();
        final byte[] towerData;
        // The tower file has its own header (4 bytes, then a byte) before the count of TowerType
        // records. A missing file leaves towerTypes as it was.
        if ((towerData = this.readBytes(new StringBuffer().append("/").append(towerFile).toString())) != null) {
            final LittleEndianReader towerReader;
            (towerReader = new LittleEndianReader(towerData)).readUnsigned(4);
            towerReader.readByte();
            final byte count = towerReader.readByte();
            this.towerTypes = new TowerType[count];
            for (int i = 0; i < count; ++i) {
                this.towerTypes[i] = new TowerType();
                this.towerTypes[i].readFrom(towerReader);
            }
        }
        this.loadEnemyData(reader.readString());
        reader.readUnsigned(2);
        final String tilesetName = reader.readString();
        try {
            this.tilesetImage = AppManager.loadImage(this.tilesetImage, new StringBuffer().append("/").append(tilesetName).toString());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        reader.readByte();
        final byte columns;
        GameView.tileCols = columns = reader.readByte();
        // tileSize is derived from the ground tileset, for example 160 / 8 = 20. Every position
        // calculation in this class depends on it.
        GameView.tileSize = this.tilesetImage.getWidth() / columns;
        final String overlayName = reader.readString();
        this.mapPath = new StringBuffer().append("/").append(overlayName).toString();
        try {
            // The overlay tileset is only read while unset; unloadResources clears it so the next
            // stage reads its own.
            if (this.seaTilesetImage == null) {
                this.seaTilesetImage = GraphicsUtil.loadImage(this.mapPath);
            }
            // Overlay names starting with "sea" also load an animation set named without the last
            // four characters, which drawTiles uses for cell types 7 to 9.
            if (overlayName.startsWith("sea")) {
                this.seaTiles = new SpriteAnimation("/", overlayName.substring(0, overlayName.length() - 4), true);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        reader.readByte();
        GameView.seaTileCols = reader.readByte();
        reader.readUnsigned(2);
        this.mapRows = reader.readUnsigned(2);
        this.mapCols = reader.readUnsigned(2);
        reader.readByte();
        // tileTypes, tileData and mines are all sized rows*cols and share the row-major cell
        // index.
        this.tileTypes = new short[this.mapRows * this.mapCols];
        this.tileData = new byte[this.mapRows * this.mapCols];
        this.mines = new Mine[this.mapRows * this.mapCols];
        // All five spawn and exit slots are cleared to -1 before scanning, so unused slots end the
        // marker loops in drawMap.
        for (int i = 0; i < this.spawnRows.length; ++i) {
            this.spawnRows[i] = -1;
            this.spawnCols[i] = -1;
            this.exitRows[i] = -1;
            this.exitCols[i] = -1;
        }
        int spawnCount = 0;
        int exitCount = 0;
        // Each cell is stored as a flip byte followed by a 2-byte tile value. Spawn and exit cells
        // are collected in scan order.
        for (int i = 0; i < this.tileTypes.length; ++i) {
            this.tileData[i] = reader.readByte();
            this.tileTypes[i] = (short) reader.readUnsigned(2);
            if ((this.tileTypes[i] & 0xF) == 0x4) {
                this.spawnRows[spawnCount] = i / this.mapCols;
                this.spawnCols[spawnCount] = i % this.mapCols;
                ++spawnCount;
            }
            if ((this.tileTypes[i] & 0xF) == 0x5) {
                this.exitRows[exitCount] = i / this.mapCols;
                this.exitCols[exitCount] = i % this.mapCols;
                ++exitCount;
            }
        }
        final byte waveCount = reader.readByte();
        this.waves = new WaveData[waveCount];
        for (int i = 0; i < waveCount; ++i) {
            this.waves[i] = new WaveData(i);
            this.waves[i].readFrame(reader);
        }
        this.currentWave = 0;
        this.waveSpawned = 0;
        if (this.towerLayer != null) {
            this.towerLayer.removeAll();
        }
        if (this.enemyLayer != null) {
            Soldier.resetAll();
            this.enemyLayer.removeAll();
        }
        this.scenario = new ConditionChain();
        this.scenario.read(reader);
        // Centres the cursor on whole tiles: with tileSize 20, 176 / 20 = 8, then / 2 = 4, then *
        // 20 gives x 80.
        this.cursorX = 176 / GameView.tileSize / 2 * GameView.tileSize;
        this.cursorY = Fonts.viewHeight / GameView.tileSize / 2 * GameView.tileSize;
        // One claim flag and one reveal flag per mission objective listed for this stage.
        if (this.stageId < 20) {
            this.rewardClaimed = new boolean[Fonts.missionTexts[this.stageId].length];
            this.unitRevealed = new boolean[Fonts.missionTexts[this.stageId].length];
        }
        return true;
    }

    /**
     * Moves the map scroll to the given offsets and translates both layers by old minus new, so
     * units and effects stay fixed to map cells. Positive offsets are refused and return false,
     * which keeps the map from scrolling past its left or top edge.
     */
    private boolean scrollMap(final int mapOffsetX, final int mapOffsetY) {
        if (mapOffsetX > 0 || mapOffsetY > 0) {
            return false;
        }
        this.unitLayer.translate(this.mapOffsetX - mapOffsetX, this.mapOffsetY - mapOffsetY);
        this.effectLayer.translate(this.mapOffsetX - mapOffsetX, this.mapOffsetY - mapOffsetY);
        this.mapOffsetX = mapOffsetX;
        this.mapOffsetY = mapOffsetY;
        System.out.println(new StringBuffer().append("x|y:").append(this.mapOffsetX).append("|").append(this.mapOffsetY).toString());
        return true;
    }

    /**
     * Shows a one-button message (flag 4) with owner -1, which onChange does not act on.
     */
    private void showMessage(final String message) {
        this.dialog.showSized(-1, message, 4, this, 176, 150);
    }

    /**
     * The only place screenState changes. It refuses some transitions, pauses and resumes time
     * across leaving and re-entering play, drops images of the old state, and loads the new
     * state's images. The switch only happens when loading succeeded. Entering play with
     * needsRefresh false goes to state 16 instead of 1.
     */
    public final void changeState(final int newState) {
        // The pause menu may only be opened from play, from the tactic info panel or from the
        // mission panel.
        if (newState == 4 && this.screenState != 16 && this.screenState != 1 && this.screenState != 13 && this.screenState != 10) {
            return;
        }
        // State 9 opens the tower selector; the tutorial blocks it before step 2 and at the
        // upgrade-only steps 3 and 12.
        if (this.stageId == 0 && this.tutorialStep < 2 && newState == 9) {
            return;
        }
        if (this.stageId == 0 && this.tutorialStep == 3 && newState == 9) {
            this.showMessage("\u60a8\u73b0\u5728\u53ea\u80fd\u5347\u7ea7\u7889\u5821\uff01");
            return;
        }
        if (this.stageId == 0 && this.tutorialStep == 12 && newState == 9) {
            this.showMessage("\u60a8\u73b0\u5728\u53ea\u80fd\u5347\u7ea7\u9632\u7a7a\u70ae\uff01");
            return;
        }
        if (this.stageId == 0 && this.educationMode && this.tutorialMode && newState == 9) {
            this.showMessage("\u6559\u5b66\u72b6\u6001\u4e0b\u4e0d\u80fd\u9020\u5854\u3002");
            return;
        }
        // Leaving play stores the current time; on return it becomes the pause length handed to
        // every tower. For example, leaving at 10000 ms and returning at 13000 ms gives 3000.
        if (!this.tutorialMode && this.screenState == 1 && newState != 1) {
            TimeSource.getInstance();
            this.pauseTime = TimeSource.currentTimeMillis();
        }
        // A running Countdown also excludes the time away from play, through its pausedTime.
        if (this.screenState == 1 && newState != 1 && this.scenario.current instanceof Countdown) {
            TimeSource.getInstance();
            this.pauseStartTime = TimeSource.currentTimeMillis();
        }
        // Images used only by the old state are dropped before the new state's images load.
        switch (this.screenState) {
            case 2: {
                this.convBl = null;
                this.convSj = null;
                this.convDj = null;
                this.convMj = null;
                this.convXm = null;
                break;
            }
            case 6: {
                this.selectArrowImage = null;
                this.addMoneyImage = null;
                break;
            }
            default: {
                break;
            }
        }
        final boolean loaded = this.loadStateImages(newState);
        if (!this.tutorialMode && this.screenState != 1 && newState == 1) {
            TimeSource.getInstance();
            this.pauseTime = TimeSource.currentTimeMillis() - this.pauseTime;
            for (int i = 0; i < this.towerLayer.items.size; ++i) {
                ((Tower) this.towerLayer.get(i)).advanceTime(this.pauseTime);
            }
        }
        if (this.screenState != 1 && newState == 1 && this.scenario.current instanceof Countdown) {
            final Countdown countdown = (Countdown) this.scenario.current;
            TimeSource.getInstance();
            countdown.pausedTime += TimeSource.currentTimeMillis() - this.pauseStartTime;
        }
        if (loaded) {
            if (newState == 4) {
                this.panelState = 0;
            }
            if (newState == 12 || newState == 11) {
                this.resultState = 0;
                this.panelSelection = 0;
            }
            // While the tutorial has cleared needsRefresh, play runs in state 16, where onKey
            // switches back to 1 once it is set again.
            if (!this.needsRefresh && newState == 1) {
                this.screenState = 16;
                return;
            }
            this.screenState = newState;
        }
    }

    /**
     * Loads the images a state needs before it is shown. Returns false when a load throws, which
     * makes changeState keep the current state.
     */
    private synchronized boolean loadStateImages(final int state) {
        try {
            switch (state) {
                case 2: {
                    this.convBl = AppManager.loadImage(this.convBl, "/conversation/bl.png");
                    this.convSj = AppManager.loadImage(this.convSj, "/conversation/sj.png");
                    this.convDj = AppManager.loadImage(this.convDj, "/conversation/dj.png");
                    this.convMj = AppManager.loadImage(this.convMj, "/conversation/mj.png");
                    this.convXm = AppManager.loadImage(this.convXm, "/conversation/xm.png");
                    break;
                }
                case 6: {
                    this.addMoneyImage = AppManager.loadImage(this.addMoneyImage, "/add_money.png");
                    this.towerLevelImage = AppManager.loadImage(this.towerLevelImage, "/towerlevel.png");
                    this.towerSellImage = AppManager.loadImage(this.towerSellImage, "/towersell.png");
                    if (this.towerSprite == null) {
                        this.towerSprite = new SpriteAnimation("/", "p3", true);
                    }
                    break;
                }
                case 10: {
                    this.checkboxImage = AppManager.loadImage(this.checkboxImage, "/checkbox.png");
                    break;
                }
                case 11: {
                    this.loseImage = AppManager.loadImage(this.loseImage, "/result/lose.png");
                    break;
                }
                case 12: {
                    this.winImage = AppManager.loadImage(this.winImage, "/result/win.png");
                    break;
                }
                case 13: {
                    if (this.tactics != null && this.tactics.length != 0) {
                        break;
                    }
                    return true;
                }
                case 14: {
                    this.tgImage = AppManager.loadImage(this.tgImage, "/result/tg.png");
                    GraphicsUtil.wrapText(this.readText("/result/tg.txt"), Fonts.font, 166);
                    break;
                }
                default: {
                    break;
                }
            }
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Reads a UTF-8 text resource byte by byte into a 10000-byte buffer and decodes it. Returns an
     * empty string when reading fails.
     */
    private String readText(final String path) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(GraphicsUtil.openResource(this.getClass(), path));
            final byte[] buffer = new byte[10000];
            int length = 0;
            int read;
            while ((read = dataInputStream.read()) != -1) {
                buffer[length] = (byte) read;
                ++length;
            }
            final String text = new String(buffer, 0, length, "UTF-8");
            dataInputStream.close();
            return text;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Handles keys during play. Confirm first enters build mode; after that it opens the selected
     * tower's info or the tower selector. The right soft key also opens the selector in build
     * mode, and the left soft key opens the pause menu. Direction keys move the cursor one tile,
     * scroll near the edges, and select the tower under the cursor. # and * rotate the tactic
     * carousel, and 0 triggers the centre tactic in build mode.
     */
    private void handleMapKey(final int key) {
        switch (key) {
            case -7: {
                if (!this.buildMode) {
                    return;
                }
                this.changeState(9);
                return;
            }
            case -6: {
                this.changeState(4);
                return;
            }
            case -5:
            case Canvas.KEY_NUM5: {
                if (!this.buildMode) {
                    this.buildMode = true;
                    return;
                }
                // A tower under the cursor was selected by the last cursor move, so confirm opens
                // its info instead of building.
                if (this.towerLayer.getSelected() != null) {
                    this.selectedTower = (Tower) this.towerLayer.getSelected();
                    this.changeState(6);
                    return;
                }
                this.changeState(9);
                return;
            }
            case -4:
            case Canvas.KEY_NUM6: {
                this.rangeRadius = 0;
                // Scrolls when the cursor is within a margin of the right edge and the map still
                // extends past it. With tileSize 20, 175 % 20 = 15 > 20 - 10, so the margin is 2
                // tiles and scrolling starts at screen x 136.
                if (this.cursorX + this.mapOffsetX >= 176 - GameView.tileSize * ((175 % GameView.tileSize > GameView.tileSize - (GameView.tileSize >> 1)) ? 2 : 3) && 176 - this.mapOffsetX <= (this.mapCols - 1) * GameView.tileSize) {
                    this.scrollMap(this.mapOffsetX - GameView.tileSize, this.mapOffsetY);
                }
                // The cursor stops at the last column; moving also selects the tower there or
                // clears the selection when there is none.
                if (this.cursorX < (this.mapCols - 1) * GameView.tileSize) {
                    this.cursorX += GameView.tileSize;
                    final Tower tower = this.towerAt(this.cursorX, this.cursorY);
                    this.towerLayer.select(tower);
                    return;
                }
                break;
            }
            case -3:
            case Canvas.KEY_NUM4: {
                this.rangeRadius = 0;
                // Mirror of the right-edge rule: scroll back while the cursor is within about one
                // tile of the left edge and the map has been scrolled.
                if (this.cursorX + this.mapOffsetX <= GameView.tileSize + ((175 % GameView.tileSize > GameView.tileSize - (GameView.tileSize >> 1)) ? 0 : 1) && this.mapOffsetX < 0) {
                    this.scrollMap(this.mapOffsetX + GameView.tileSize, this.mapOffsetY);
                }
                if (this.cursorX >= GameView.tileSize) {
                    this.cursorX -= GameView.tileSize;
                    final Tower tower = this.towerAt(this.cursorX, this.cursorY);
                    this.towerLayer.select(tower);
                    return;
                }
                break;
            }
            case -2:
            case Canvas.KEY_NUM8: {
                this.rangeRadius = 0;
                // Same rule as the right edge, applied to the view height and the last row.
                if (this.cursorY + this.mapOffsetY >= Fonts.viewHeight - GameView.tileSize * ((175 % GameView.tileSize > GameView.tileSize - (GameView.tileSize >> 1)) ? 2 : 3) && Fonts.viewHeight - this.mapOffsetY <= (this.mapRows - 1) * GameView.tileSize) {
                    this.scrollMap(this.mapOffsetX, this.mapOffsetY - GameView.tileSize);
                }
                if (this.cursorY < (this.mapRows - 1) * GameView.tileSize) {
                    this.cursorY += GameView.tileSize;
                    final Tower tower = this.towerAt(this.cursorX, this.cursorY);
                    this.towerLayer.select(tower);
                    return;
                }
                break;
            }
            case -1:
            case Canvas.KEY_NUM2: {
                this.rangeRadius = 0;
                if (this.cursorY + this.mapOffsetY <= GameView.tileSize + ((175 % GameView.tileSize > GameView.tileSize - (GameView.tileSize >> 1)) ? 0 : 1) && this.mapOffsetY < 0) {
                    this.scrollMap(this.mapOffsetX, this.mapOffsetY + GameView.tileSize);
                }
                if (this.cursorY >= GameView.tileSize) {
                    this.cursorY -= GameView.tileSize;
                    final Tower tower = this.towerAt(this.cursorX, this.cursorY);
                    this.towerLayer.select(tower);
                    return;
                }
                break;
            }
            case Canvas.KEY_POUND: {
                // # steps the carousel right and wraps to 0 after the last tactic.
                if (this.tactics != null && this.tactics.length != 0) {
                    if (this.selectedTactic < this.tactics.length - 1) {
                        ++this.selectedTactic;
                        return;
                    }
                    this.selectedTactic = 0;
                    return;
                }
                return;
            }
            // * steps left and wraps to the last tactic.
            case Canvas.KEY_STAR: {
                if (this.tactics != null && this.tactics.length != 0) {
                    if (this.selectedTactic > 0) {
                        --this.selectedTactic;
                        return;
                    }
                    this.selectedTactic = this.tactics.length - 1;
                    return;
                }
                return;
            }
            case Canvas.KEY_NUM0: {
                if (this.buildMode) {
                    this.tactics[this.selectedTactic].trigger();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Draws up to four upcoming wave icons starting at cardOffset, chosen by the wave's enemy unit
     * class (0 to 3). Waves of three units or fewer use the boss icon. When currentWave moves on,
     * the strip slides left one pixel per frame until the first card has moved 18 pixels.
     */
    private void drawCards(final Graphics graphics) {
        graphics.setClip(GameView.CARD_BASE_X - 6, 3, 52, 17);
        int visible = 4;
        // Near the end fewer cards remain: with 10 waves and cardOffset 8, only 2 are drawn.
        if (this.cardOffset > this.waves.length - 4) {
            visible = this.waves.length - this.cardOffset;
        }
        for (int i = 0; i < visible; ++i) {
            switch (this.enemyTypes[this.waves[this.cardOffset + i].enemyType].unitClass) {
                case 0: {
                    if (this.waves[this.cardOffset + i].count <= 3) {
                        graphics.drawImage(this.bossSoldierIcon, this.cardPos[0] + i * 18, this.cardPos[1], Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    graphics.drawImage(this.manIcon, this.cardPos[0] + i * 18, this.cardPos[1], Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                case 1: {
                    if (this.waves[this.cardOffset + i].count <= 3) {
                        graphics.drawImage(this.bossTankIcon, this.cardPos[0] + i * 18, this.cardPos[1], Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    graphics.drawImage(this.tankIcon, this.cardPos[0] + i * 18, this.cardPos[1], Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                case 2: {
                    if (this.waves[this.cardOffset + i].count <= 3) {
                        graphics.drawImage(this.bossPlaneIcon, this.cardPos[0] + i * 18, this.cardPos[1], Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    graphics.drawImage(this.planeIcon, this.cardPos[0] + i * 18, this.cardPos[1], Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                case 3: {
                    if (this.waves[this.cardOffset + i].count <= 3) {
                        graphics.drawImage(this.bossBoatIcon, this.cardPos[0] + i * 18, this.cardPos[1], Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    graphics.drawImage(this.boatIcon, this.cardPos[0] + i * 18, this.cardPos[1], Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        graphics.setClip(0, 0, 176, 208);
        // slide the preview strip left until it catches up with the current wave
        if (this.cardOffset < this.currentWave) {
            --this.cardPos[0];
            if (this.cardPos[0] == GameView.CARD_BASE_X - 18) {
                this.cardOffset = this.currentWave;
                this.cardPos[0] = GameView.CARD_BASE_X;
            }
        }
    }

    /**
     * Draws the bottom bar with three 30x15 labels taken from rows of menuWordImage; row n starts
     * at y n*15. The labels are left-, centre- and right-aligned above a 4-pixel footer.
     */
    private void drawBottomBar(final Graphics graphics, final int leftWord, final int centerWord, final int rightWord) {
        graphics.drawImage(this.bottomBarImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        GraphicsUtil.drawRegion(graphics, 3, 208 - GameView.FOOTER_PADDING, this.menuWordImage, 0, leftWord * 15, 30, 15, Graphics.BOTTOM | Graphics.LEFT);
        GraphicsUtil.drawRegion(graphics, 173, 208 - GameView.FOOTER_PADDING, this.menuWordImage, 0, rightWord * 15, 30, 15, Graphics.BOTTOM | Graphics.RIGHT);
        GraphicsUtil.drawRegion(graphics, 88, 208 - GameView.FOOTER_PADDING, this.menuWordImage, 0, centerWord * 15, 30, 15, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Tests whether the cell under the screen point (x, y) has type 6. Screen coordinates are
     * turned into a cell by removing the scroll and dividing by tileSize.
     */
    public final boolean isBlocked(final int x, final int y) {
        final int mapX = x - this.mapOffsetX;
        final int cell = (y - this.mapOffsetY) / GameView.tileSize * this.mapCols + mapX / GameView.tileSize;
        if ((this.tileTypes[cell] & 0xF) == 6) {
            return true;
        }
        return false;
    }

    /**
     * Checks the cursor cell for the tower type being placed. Type-0 cells accept every tower id
     * except 4 and 5, type-6 cells accept every id except 0, 3 and 6, and other cell types accept
     * none. An occupied cell is refused. The test uses the tower type's id field, not its index in
     * towerTypes.
     */
    private boolean canBuildHere() {
        final int x = this.cursorX;
        final int y = this.cursorY;
        final int tileType = this.tileTypes[y / GameView.tileSize * this.mapCols + x / GameView.tileSize] & 0xF;
        boolean allowed = true;
        final int id = this.towerTypes[this.currentTowerType].id;
        switch (tileType) {
            case 0: {
                if (id == 4 || id == 5) {
                    allowed = false;
                }
                break;
            }
            case 6: {
                if (id == 3 || id == 6 || id == 0) {
                    allowed = false;
                }
                break;
            }
            default: {
                allowed = false;
                break;
            }
        }
        if (!allowed) {
            return false;
        }
        if (null != this.towerAt(x, y)) {
            return false;
        }
        return true;
    }

    /**
     * True only while the game is running in build mode in the plain play state.
     */
    public final boolean isBuilding() {
        return this.buildMode && this.screenState == 1;
    }

    /**
     * Routes a key press: a visible dialog consumes it first, then the current screenState
     * decides. In first-run mode key 9 adds 1000 money before dispatch.
     */
    public final void onKey(final int key) {
        if (this.dialog.keyPressed(key)) {
            return;
        }
        if (GameData.firstRun && key == Canvas.KEY_NUM9) {
            this.money += 1000;
        }
        switch (this.screenState) {
            case 1: {
                this.handleMapKey(key);
                return;
            }
            case 3: {
                switch (key) {
                    case -7: {
                        this.changeState(1);
                        return;
                    }
                    case -6:
                    case Canvas.KEY_NUM9: {
                        return;
                    }
                    case -5:
                    case Canvas.KEY_NUM5: {
                        // Tutorial steps each allow one tower index: 0 at step 2, 1 at step 5, 7
                        // at step 7 and 9 at step 11.
                        if (this.stageId == 0 && this.tutorialStep == 2 && this.currentTowerType != 0) {
                            this.showMessage("\u60a8\u73b0\u5728\u53ea\u80fd\u9020\u673a\u67aa\u7889\u5821\uff01");
                            return;
                        }
                        if (this.stageId == 0 && this.tutorialStep == 5 && this.currentTowerType != 1) {
                            this.showMessage("\u60a8\u73b0\u5728\u53ea\u80fd\u9020105\u6beb\u7c73\u706b\u70ae\uff01");
                            return;
                        }
                        if (this.stageId == 0 && this.tutorialStep == 7 && this.currentTowerType != 7) {
                            this.showMessage("\u60a8\u73b0\u5728\u53ea\u80fd\u9020SCR-268\u96f7\u8fbe\uff01");
                            return;
                        }
                        if (this.stageId == 0 && this.tutorialStep == 11 && this.currentTowerType != 9) {
                            this.showMessage("\u60a8\u73b0\u5728\u53ea\u80fd\u9020\u9632\u7a7a\u70ae\uff01");
                            return;
                        }
                        // Money is checked against the level-0 cost before placement starts;
                        // placeTower deducts it later.
                        final int cost = this.towerTypes[this.currentTowerType].stats[TowerType.COST][0];
                        if (this.money >= cost) {
                            this.towerLayer.clearSelection();
                            this.changeState(5);
                            // canPlace is computed only after changeState, so it reflects the
                            // cursor cell at the moment state 5 begins.
                            this.canPlace = this.canBuildHere();
                            return;
                        }
                        this.dialog.showSized(-1, new StringBuffer().append("\u60a8\u7684\u91d1\u94b1\u4e0d\u8db3\u3002$\u8d2d\u4e70\u9632\u5fa1\u5854\u9700\u8981\u91d1\u94b1").append(cost).append("\uff0c\u4f60\u76ee\u524d\u62e5\u6709\u91d1\u94b1").append(this.money).toString(), 4, this, 176, 150);
                        return;
                    }
                    case -4:
                    case Canvas.KEY_NUM6: {
                        this.detailFrame = 0;
                        // The highlight moves toward the right end and then stays there, while the
                        // type keeps rotating. This keeps neighbours visible on the side the
                        // player is moving toward.
                        if (this.towerScroll < this.towerCount) {
                            ++this.towerScroll;
                        }
                        else {
                            this.towerScroll = this.towerCount;
                        }
                        this.currentTowerType = this.nextTowerType(this.currentTowerType, 1);
                        this.towerFrame = 0;
                        return;
                    }
                    case -3:
                    case Canvas.KEY_NUM4: {
                        this.detailFrame = 0;
                        if (this.towerScroll > 0) {
                            --this.towerScroll;
                        }
                        else {
                            this.towerScroll = 0;
                        }
                        this.currentTowerType = this.nextTowerType(this.currentTowerType, -1);
                        this.towerFrame = 0;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 4: {
                switch (key) {
                    case -7: {
                        this.changeState(1);
                        return;
                    }
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5: {
                        switch (this.menuSelection) {
                            case 0: {
                                this.changeState(1);
                                break;
                            }
                            // The mission panel opens scrolled to the top.
                            case 1: {
                                this.scrollOffset = 0;
                                this.changeState(10);
                                break;
                            }
                            case 2: {
                                this.changeState(13);
                                break;
                            }
                            case 3: {
                                if (SoundSwitch.getInstance().enabled) {
                                    SoundSwitch.getInstance().disable();
                                    break;
                                }
                                SoundSwitch.getInstance().enable();
                                break;
                            }
                            case 4: {
                                // The help text opens scrolled to the top.
                                PopupDialog.scrollY = 0;
                                this.dialog.showText("\u672c\u6b21\u6218\u5f79\u4e2d\uff0c\u4f60\u5c06\u8ddf\u968f\u4e8c\u6218\u7f8e\u519b\u8001\u5175\u7684\u56de\u5fc6\uff0c\u518d\u6b21\u4eb2\u4e34\u90a3\u4e2a\u785d\u70df\u51b2\u5929\u7684\u71c3\u70e7\u4e4b\u6d77\u3002\u6b64\u6218\uff0c\u65e5\u672c\u6d77\u519b\u7684\u75af\u72c2\u88ad\u51fb\u662f\u5426\u8fd8\u80fd\u5f97\u901e\uff0c\u6b63\u4e49\u4e4b\u5e08\u80fd\u5426\u7ec8\u7ed3\u592a\u5e73\u6d0b\u8fde\u5929\u70fd\u706b\uff0c\u6d47\u706d\u65e5\u519b\u56a3\u5f20\u6c14\u7130\uff0c\u5168\u5728\u4f60\u7684\u8fd0\u7b79\u5e37\u5e44\u4e4b\u4e2d\uff0c\u51b3\u6218\u65b9\u5bf8\u4e4b\u95f4\uff01$1\u3001\u6280\u5de7\u63d0\u793a\uff1a$\u30101\u3011\u5360\u636e\u62d0\u89d2\u548c\u9053\u8def\u4ea4\u53c9\u70b9\u7b49\u6218\u7565\u8981\u5730\u3002$\u30102\u3011\u89c2\u5bdf\u654c\u519b\u51fa\u5175\u70b9\u548c\u79fb\u52a8\u7ebf\u8def\u3002$\u30103\u3011\u4e0d\u8981\u8f7b\u89c6\u9632\u5fa1\u5854\u7684\u5347\u7ea7\u3002$\u30104\u3011\u4e0d\u8981\u5ffd\u89c6\u6218\u672f\u7684\u4f7f\u7528\u548c\u4f5c\u6218\u5ba4\u7684\u5347\u7ea7\u3002$ $2\u3001\u64cd\u4f5c\u8bf4\u660e\uff1a$\u3010\u65b9\u5411\u952e\u3011\u79fb\u52a8\u5149\u6807/\u9009\u9879\u3002$\u3010\u5de6\u8f6f\u952e\u3011\u5bf9\u5e94\u5f53\u524d\u754c\u9762\u5de6\u4fa7\u529f\u80fd\u3002$\u3010\u53f3\u8f6f\u952e\u3011\u5bf9\u5e94\u5f53\u524d\u754c\u9762\u53f3\u4fa7\u529f\u80fd\u3002$\u3010\u786e\u5b9a\u952e\u3011\u786e\u5b9a/\u5efa\u9020/\u5347\u7ea7$\u3010*\u952e\u3011\u6e38\u620f\u754c\u9762\u4e2d\uff0c\u4e0b\u65b9\u529f\u80fd\u6761\u6218\u672f\u9009\u5355\u5411\u5de6\u5207\u6362\u3002$\u3010#\u952e\u3011\u6e38\u620f\u754c\u9762\u4e2d\uff0c\u4e0b\u65b9\u529f\u80fd\u6761\u6218\u672f\u9009\u5355\u5411\u53f3\u5207\u6362\u3002$\u30100\u952e\u3011\u4f7f\u7528\u5f53\u524d\u6218\u672f\u3002\u6ce8\uff1a\u6218\u672f\u6709\u51b7\u5374\u65f6\u95f4\u3002$\u30102/4/6/8\u952e\u3011\u540c\u65b9\u5411\u952e\uff0c\u79fb\u52a8\u5149\u6807/\u9009\u9879\u3002", 4, this);
                                break;
                            }
                            case 5: {
                                // Confirmation dialogs use flag 24 (buttons 8 and 16). Owners 4
                                // and 3 are handled in onChange: 8 proceeds and 16 returns to the
                                // pause menu.
                                this.dialog.showSized(4, "\u60a8\u786e\u5b9a\u8981\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u5417\uff1f", 24, this, 176, 150);
                                break;
                            }
                            case 6: {
                                this.dialog.showSized(3, "\u60a8\u786e\u5b9a\u8981\u9000\u51fa\u5f53\u524d\u6e38\u620f\u5417\uff1f", 24, this, 176, 150);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        return;
                    }
                    case -2:
                    case Canvas.KEY_NUM8: {
                        // Index 3 is skipped in both directions: moving down from 2 lands on 4,
                        // and moving up from 0 wraps to 6.
                        ++this.menuSelection;
                        if (this.menuSelection == 3) {
                            ++this.menuSelection;
                        }
                        if (this.menuSelection > GameView.menuItems.length - 1) {
                            this.menuSelection = 0;
                        }
                        return;
                    }
                    case -1:
                    case Canvas.KEY_NUM2: {
                        --this.menuSelection;
                        if (this.menuSelection == 3) {
                            --this.menuSelection;
                        }
                        if (this.menuSelection < 0) {
                            this.menuSelection = GameView.menuItems.length - 1;
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 5: {
                switch (key) {
                    case -7: {
                        this.towerLayer.clearSelection();
                        this.changeState(1);
                        return;
                    }
                    case -5:
                    case Canvas.KEY_NUM5: {
                        // During tutorial placement steps only the hatched cell is accepted: (8,5)
                        // at step 2, (4,5) at step 5, (4,3) at step 7 and (8,3) at step 11, in
                        // tile units.
                        if (this.stageId == 0 && this.tutorialStep == 2 && (this.cursorX != 8 * GameView.tileSize || this.cursorY != 5 * GameView.tileSize)) {
                            this.showMessage("\u6559\u5b66\u72b6\u6001\u4e0b\u53ea\u80fd\u5728\u7eff\u8272\u533a\u57df\u5efa\u5854\u3002");
                            return;
                        }
                        if (this.stageId == 0 && this.tutorialStep == 5 && (this.cursorX != 4 * GameView.tileSize || this.cursorY != 5 * GameView.tileSize)) {
                            this.showMessage("\u6559\u5b66\u72b6\u6001\u4e0b\u53ea\u80fd\u5728\u7eff\u8272\u533a\u57df\u5efa\u5854\u3002");
                            return;
                        }
                        if (this.stageId == 0 && this.tutorialStep == 7 && (this.cursorX != 4 * GameView.tileSize || this.cursorY != 3 * GameView.tileSize)) {
                            this.showMessage("\u6559\u5b66\u72b6\u6001\u4e0b\u53ea\u80fd\u5728\u7eff\u8272\u533a\u57df\u5efa\u5854\u3002");
                            return;
                        }
                        if (this.stageId == 0 && this.tutorialStep == 11 && (this.cursorX != 8 * GameView.tileSize || this.cursorY != 3 * GameView.tileSize)) {
                            this.showMessage("\u6559\u5b66\u72b6\u6001\u4e0b\u53ea\u80fd\u5728\u7eff\u8272\u533a\u57df\u5efa\u5854\u3002");
                            return;
                        }
                        // placeTower already returns to state 1. Steps 5 and 7 also clear the
                        // tutorial's hold by setting needsRefresh, while steps 2 and 11 wait for
                        // an upgrade, which drawMap detects.
                        if (this.canPlace) {
                            this.placeTower(this.cursorX, this.cursorY, this.currentTowerType);
                            if (this.tutorialStep == 2) {
                                this.tutorialStep = 3;
                            }
                            if (this.tutorialStep == 5) {
                                this.tutorialStep = 6;
                                this.needsRefresh = true;
                                this.changeState(1);
                            }
                            if (this.tutorialStep == 7) {
                                this.tutorialStep = 8;
                                this.needsRefresh = true;
                                this.changeState(1);
                            }
                            if (this.tutorialStep == 11) {
                                this.tutorialStep = 12;
                            }
                            if (this.stageId == 0 && this.tutorialMode) {
                                this.educationMode = true;
                            }
                        }
                        return;
                    }
                    case -4:
                    case Canvas.KEY_NUM6: {
                        // Cursor movement during placement follows the same scroll rules as play,
                        // and canPlace is recomputed after each move.
                        if (this.cursorX + this.mapOffsetX >= 176 - GameView.tileSize * ((175 % GameView.tileSize > GameView.tileSize - (GameView.tileSize >> 1)) ? 2 : 3) && 176 - this.mapOffsetX <= (this.mapCols - 1) * GameView.tileSize) {
                            this.scrollMap(this.mapOffsetX - GameView.tileSize, this.mapOffsetY);
                        }
                        if (this.cursorX < (this.mapCols - 1) * GameView.tileSize) {
                            this.cursorX += GameView.tileSize;
                            this.canPlace = this.canBuildHere();
                        }
                        return;
                    }
                    case -3:
                    case Canvas.KEY_NUM4: {
                        if (this.cursorX + this.mapOffsetX <= GameView.tileSize + ((175 % GameView.tileSize > GameView.tileSize - (GameView.tileSize >> 1)) ? 0 : 1) && this.mapOffsetX < 0) {
                            this.scrollMap(this.mapOffsetX + GameView.tileSize, this.mapOffsetY);
                        }
                        if (this.cursorX >= GameView.tileSize) {
                            this.cursorX -= GameView.tileSize;
                            this.canPlace = this.canBuildHere();
                        }
                        return;
                    }
                    case -2:
                    case Canvas.KEY_NUM8: {
                        if (this.cursorY + this.mapOffsetY >= Fonts.viewHeight - GameView.tileSize * ((175 % GameView.tileSize > GameView.tileSize - (GameView.tileSize >> 1)) ? 2 : 3) && Fonts.viewHeight - this.mapOffsetY <= (this.mapRows - 1) * GameView.tileSize) {
                            this.scrollMap(this.mapOffsetX, this.mapOffsetY - GameView.tileSize);
                        }
                        if (this.cursorY < (this.mapRows - 1) * GameView.tileSize) {
                            this.cursorY += GameView.tileSize;
                            this.canPlace = this.canBuildHere();
                        }
                        return;
                    }
                    case -1:
                    case Canvas.KEY_NUM2: {
                        if (this.cursorY + this.mapOffsetY <= GameView.tileSize + ((175 % GameView.tileSize > GameView.tileSize - (GameView.tileSize >> 1)) ? 0 : 1) && this.mapOffsetY < 0) {
                            this.scrollMap(this.mapOffsetX, this.mapOffsetY + GameView.tileSize);
                        }
                        if (this.cursorY >= GameView.tileSize) {
                            this.cursorY -= GameView.tileSize;
                            this.canPlace = this.canBuildHere();
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 6: {
                this.handleUpgradeKey(key);
                return;
            }
            case 10: {
                this.handleMissionKey(key);
                return;
            }
            case 11: {
                this.handleLoseMenuKey(key);
                return;
            }
            case 12: {
                this.handleWinMenuKey(key);
                return;
            }
            // Tactic info panel: the left soft key returns to the pause menu, and up/down change
            // the tactic without wrapping.
            case 13: {
                switch (key) {
                    case -7: {
                        this.changeState(4);
                        break;
                    }
                    case -5: {
                        return;
                    }
                    case -2: {
                        if (this.selectedTactic < this.tactics.length - 1) {
                            ++this.selectedTactic;
                            return;
                        }
                        break;
                    }
                    case -1: {
                        if (this.selectedTactic > 0) {
                            --this.selectedTactic;
                            return;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 15: {
                DialogBox.getInstance().onKey(key);
                return;
            }
            // Play in state 16 uses the same key handling; once an action sets needsRefresh, it
            // returns to state 1.
            case 16: {
                this.handleMapKey(key);
                if (this.needsRefresh) {
                    this.changeState(1);
                }
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Lose panel keys: up/down move within the two entries. Confirm hands off to the navigator
     * with screen code 5 or 4; 5 is the same call onChange makes for owner 4.
     */
    private void handleLoseMenuKey(final int key) {
        switch (key) {
            case -5: {
                SoundSwitch.getInstance();
                switch (this.panelSelection) {
                    case 0: {
                        this.navigator.changeScreen(1, 5, 0);
                        return;
                    }
                    case 1: {
                        this.navigator.changeScreen(1, 4, 0);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case -2: {
                if (this.panelSelection < GameView.loseMenuItems.length - 1) {
                    ++this.panelSelection;
                }
                break;
            }
            case -1: {
                if (this.panelSelection > 0) {
                    --this.panelSelection;
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Win panel keys. After the final stage only confirm is accepted, and it goes to navigator
     * screen 9. Otherwise the three entries go to screens 7, 5 and 4.
     */
    private void handleWinMenuKey(final int key) {
        if (this.endingShown) {
            if (key != -5) {
                return;
            }
            SoundSwitch.getInstance();
            this.navigator.changeScreen(1, 9, 1);
            return;
        }
        switch (key) {
            case -5: {
                SoundSwitch.getInstance();
                switch (this.panelSelection) {
                    case 0: {
                        this.navigator.changeScreen(1, 7, 0);
                        SoundSwitch.getInstance();
                        if (SoundSwitch.getInstance().enabled) {
                            SoundSwitch.getInstance();
                            return;
                        }
                        break;
                    }
                    case 1: {
                        this.navigator.changeScreen(1, 5, 0);
                        return;
                    }
                    case 2: {
                        this.navigator.changeScreen(1, 4, 0);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case -2: {
                if (this.panelSelection < GameView.winMenuItems.length - 1) {
                    ++this.panelSelection;
                }
                break;
            }
            case -1: {
                if (this.panelSelection > 0) {
                    --this.panelSelection;
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Mission panel keys. The left soft key returns to play and restarts reveal tracking.
     * Down-type keys scroll forward while more text is hidden, and up-type keys scroll back while
     * the text is scrolled. A new scroll starts only when none is running.
     */
    private void handleMissionKey(final int key) {
        switch (key) {
            case -7: {
                this.revealIndex = 0;
                this.changeState(1);
                break;
            }
            case -4:
            case -2:
            case Canvas.KEY_NUM8: {
                if (this.scrollDirection == 0 && !this.textEndVisible) {
                    this.scrollDirection = -1;
                    return;
                }
                break;
            }
            case -3:
            case -1:
            case Canvas.KEY_NUM2: {
                if (this.scrollDirection == 0 && this.scrollOffset < 0) {
                    this.scrollDirection = 1;
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Advances the game. Logic that must run at a fixed rate (towers targeting, scenario, waves,
     * spawning, selector animation) runs once per new animTick, four times a second, and
     * updatePeriodic runs on every fourth tick. updateAnimation and the water frame counters run
     * on every call.
     */
    public final void update() {
        try {
            if (this.timeBase == 0L) {
                TimeSource.getInstance();
                this.timeBase = TimeSource.currentTimeMillis();
            }
            TimeSource.getInstance();
            // animTick counts 250 ms steps since timeBase; the tick logic below runs only when
            // this changes.
            this.animTick = (int) (TimeSource.currentTimeMillis() - this.timeBase) / 250;
            SpriteLoader.getInstance().releaseUnused(this);
            if (this.animTick != this.lastTick) {
                switch (this.screenState) {
                    case 1: {
                        for (int i = 0; i < this.towerLayer.count(); ++i) {
                            ((Tower) this.towerLayer.get(i)).updateTargeting();
                        }
                        spawn: {
                            if (this.buildMode) {
                                // The win check runs first. grantRewards may switch to the mission
                                // panel through unlockReward, so the win panel state must be set
                                // after it.
                                if (this.scenario.evaluate(this)) {
                                    if (this.stageId == 8) {
                                        this.endingShown = true;
                                    }
                                    GameData.setMaxLevel(this.stageId + 1);
                                    this.grantRewards();
                                    this.changeState(12);
                                }
                                else {
                                    if (this.scenario.current instanceof Countdown) {
                                        final Countdown countdown = (Countdown) this.scenario.current;
                                        // Seconds left in the countdown, excluding paused time.
                                        // lifeTime 60000 with 20000 ms elapsed and 5000 ms paused
                                        // gives (60000 - 15000) / 1000 = 45.
                                        this.waveDeadline = (countdown.lifeTime - (countdown.now - countdown.startTime - countdown.pausedTime)) / 1000L;
                                    }
                                    // The first stage-0 wave pauses for a tutorial dialog and
                                    // turns tutorialMode on.
                                    if (this.tutorialStep == 0 && this.stageId == 0 && this.currentWave == 0) {
                                        this.tutorialMode = true;
                                        DialogBox.getInstance().open(this.tutorialTexts[this.tutorialIndex]);
                                        this.changeState(15);
                                        ++this.tutorialIndex;
                                    }
                                    else if (this.tutorialStep == 8 && this.stageId == 0 && this.waveSpawned >= this.waveTarget && this.enemyLayer.count() == 0 && this.currentWave == 3) {
                                        DialogBox.getInstance().open(this.tutorialTexts[this.tutorialIndex]);
                                        this.changeState(15);
                                        ++this.tutorialIndex;
                                    }
                                    else if (this.tutorialStep == 9 && this.stageId == 0) {
                                        if (!this.marchPlaying) {
                                            ++this.tutorialStep;
                                        }
                                    }
                                    else if (this.tutorialStep == 10 && this.stageId == 0) {
                                        this.needsRefresh = false;
                                        this.educationMode = false;
                                        DialogBox.getInstance().open(this.tutorialTexts[this.tutorialIndex]);
                                        this.changeState(15);
                                        ++this.tutorialIndex;
                                    }
                                    else {
                                        // advance to the next wave once the current one is finished
                                        if (this.waveSpawned >= this.waveTarget && this.scenario.current instanceof CountCondition && this.enemyLayer.count() == 0
                                                || this.scenario.current instanceof Countdown && this.waveDeadline >= 0L
                                                && this.gameTime - this.waveDeadline >= ((Countdown) this.scenario.current).delay / 1000) {
                                            // Cleared waves have their soldiers, missiles and
                                            // effects removed before the next one starts; a timed
                                            // wave keeps its units on the field.
                                            if (this.scenario.current instanceof CountCondition) {
                                                Soldier.ensureSprites(this.waves);
                                                Soldier.resetAll();
                                                this.enemyLayer.removeAll();
                                                Missile.releaseAll();
                                                this.effectLayer.removeAll();
                                            }
                                            else {
                                                Soldier.ensureSprites(this.waves);
                                                TimeSource.getInstance();
                                                TimeSource.currentTimeMillis();
                                            }
                                            SpriteLoader.getInstance().releaseUnused(this);
                                            // Wave 0 ends only after stageStarted is set, so the
                                            // first pass never skips it. Each advance also applies
                                            // the money bonus and starts counting spawns from
                                            // zero.
                                            if (this.currentWave == 0) {
                                                if (this.stageStarted) {
                                                    this.waveFlash = -1;
                                                    if (this.scenario.current instanceof Countdown) {
                                                        this.gameTime = this.waveDeadline;
                                                    }
                                                    this.unlockAtWave();
                                                    ++this.currentWave;
                                                    this.waveTarget = this.waves[this.currentWave].count;
                                                    this.waveSpawned = 0;
                                                    this.money = GraphicsUtil.applyBonus(this.money, 5);
                                                }
                                            }
                                            else {
                                                // The final wave is judged before currentWave moves
                                                // past the end; once it does, the rest of the tick's
                                                // spawning is skipped.
                                                if (this.currentWave >= this.waves.length - 1) {
                                                    this.unlockAtWaveEnd();
                                                }
                                                if (this.scenario.current instanceof Countdown) {
                                                    this.gameTime = this.waveDeadline;
                                                }
                                                this.unlockAtWave();
                                                ++this.currentWave;
                                                if (this.currentWave > this.waves.length - 1) {
                                                    break spawn;
                                                }
                                                this.waveFlash = -1;
                                                this.waveTarget = this.waves[this.currentWave].count;
                                                this.waveSpawned = 0;
                                                this.money = GraphicsUtil.applyBonus(this.money, 5);
                                            }
                                        }
                                        // Initialises gameTime to the countdown's lifetime in
                                        // seconds, so gameTime - waveDeadline starts near 0.
                                        if (this.gameTime == 0L && this.scenario.current instanceof Countdown) {
                                            this.gameTime = ((Countdown) this.scenario.current).lifeTime / 1000;
                                        }
                                        this.stageStarted = true;
                                        // The tutorial dialogs fire at fixed points: after the
                                        // second unit of wave 0, and at the start of waves 1, 3, 5
                                        // and 11. Each one opens the next text in state 15.
                                        if (this.tutorialStep == 1 && this.stageId == 0 && this.waveSpawned > 1 && this.currentWave == 0) {
                                            this.needsRefresh = false;
                                            this.educationMode = false;
                                            DialogBox.getInstance().open(this.tutorialTexts[this.tutorialIndex]);
                                            this.changeState(15);
                                            ++this.tutorialIndex;
                                        }
                                        else if (this.tutorialStep == 4 && this.stageId == 0 && this.waveSpawned == 0 && this.currentWave == 1) {
                                            this.needsRefresh = false;
                                            this.educationMode = false;
                                            DialogBox.getInstance().open(this.tutorialTexts[this.tutorialIndex]);
                                            this.changeState(15);
                                            ++this.tutorialIndex;
                                        }
                                        else if (this.tutorialStep == 6 && this.stageId == 0 && this.waveSpawned == 0 && this.currentWave == 3) {
                                            this.needsRefresh = false;
                                            this.educationMode = false;
                                            DialogBox.getInstance().open(this.tutorialTexts[this.tutorialIndex]);
                                            this.changeState(15);
                                            ++this.tutorialIndex;
                                        }
                                        else if (this.tutorialStep == 13 && this.stageId == 0 && this.waveSpawned == 0 && this.currentWave == 5) {
                                            this.tutorialMode = false;
                                            this.talking = false;
                                            DialogBox.getInstance().open(this.tutorialTexts[this.tutorialIndex]);
                                            this.changeState(15);
                                            ++this.tutorialIndex;
                                        }
                                        else if (this.tutorialStep == 14 && this.stageId == 0 && this.waveSpawned == 0 && this.currentWave == 11) {
                                            DialogBox.getInstance().open(this.tutorialTexts[this.tutorialIndex]);
                                            this.changeState(15);
                                            ++this.tutorialIndex;
                                        }
                                        else if (this.currentWave < this.waves.length) {
                                            final WaveData waveData = this.waves[this.currentWave];
                                            // At most one unit spawns per tick.
                                            if (this.waveSpawned < waveData.count) {
                                                int spawnIndex;
                                                // Spawn index 9 alternates between spawn points 0
                                                // and 1 by spawn count.
                                                if (waveData.spawnIndex == 9) {
                                                    spawnIndex = this.waveSpawned % 2;
                                                }
                                                else {
                                                    spawnIndex = waveData.spawnIndex;
                                                }
                                                final Soldier last;
                                                // Compares the spawn centre with the last unit added
                                                // to the enemy layer. Within the larger of that
                                                // unit's frame size and one tile on both axes, the
                                                // spawn counts as blocked.
                                                if (this.waveSpawned != 0 && (last = (Soldier) this.enemyLayer.get(this.enemyLayer.count() - 1)) != null) {
                                                    final int spawnX = this.spawnCols[spawnIndex] * GameView.tileSize + this.mapOffsetX + GameView.tileSize / 2;
                                                    final int spawnY = this.spawnRows[spawnIndex] * GameView.tileSize + this.mapOffsetY + GameView.tileSize / 2;
                                                    final int frameWidth = Soldier.soldiers[Soldier.changeMapIndex(last.typeId)].computeSize(1, 0)[0];
                                                    final int frameHeight = Soldier.soldiers[Soldier.changeMapIndex(last.typeId)].computeSize(0, 0)[1];
                                                    boolean blocked = false;
                                                    if ((Math.abs(last.getX() - spawnX) < frameWidth || Math.abs(last.getX() - spawnX) < GameView.tileSize)
                                                            && (Math.abs(last.getY() - spawnY) < frameHeight || Math.abs(last.getY() - spawnY) < GameView.tileSize)) {
                                                        blocked = true;
                                                    }
                                                    // wait until the previous unit has left the spawn tile
                                                    if ((waveData.formation != 2 || this.waveSpawned % 3 == 0) && blocked) {
                                                        break spawn;
                                                    }
                                                }
                                                ++this.waveSpawned;
                                                final int type = waveData.enemyType;
                                                this.scratchRect.setBounds(this.spawnCols[spawnIndex] * GameView.tileSize + this.mapOffsetX + GameView.tileSize / 2, this.spawnRows[spawnIndex] * GameView.tileSize + this.mapOffsetY + GameView.tileSize / 2, 0, 0);
                                                final Soldier soldier;
                                                (soldier = Soldier.getFreeInstance(this, this.scratchRect, waveData, type)).gridX = this.spawnCols[spawnIndex];
                                                soldier.gridY = this.spawnRows[spawnIndex];
                                                // Initial direction comes from the spawn edge: top
                                                // row gives 2, left column gives 1, and anything
                                                // else gives 3.
                                                if (this.spawnRows[spawnIndex] <= 0) {
                                                    soldier.setDirection(2);
                                                }
                                                else if (this.spawnCols[spawnIndex] <= 0) {
                                                    soldier.setDirection(1);
                                                }
                                                else {
                                                    soldier.setDirection(3);
                                                }
                                                // Offsets are 4 pixels across the direction of
                                                // travel and use the count after the increment.
                                                // Formation 3 alternates +4 and -4. Formation 2 puts
                                                // unit 1 of a trio at +4, unit 2 at -4 and unit 3 on
                                                // the centre line.
                                                if (waveData.formation == 3) {
                                                    final int side = this.waveSpawned % 2 == 0 ? 1 : -1;
                                                    if (soldier.facing != 2 && soldier.facing != 0) {
                                                        soldier.setY(soldier.getY() + side * 4);
                                                    }
                                                    else {
                                                        soldier.setX(soldier.getX() + side * 4);
                                                    }
                                                }
                                                else if (waveData.formation == 2 && (this.waveSpawned % 3 == 1 || this.waveSpawned % 3 == 2)) {
                                                    final int side = this.waveSpawned % 3 == 1 ? 1 : -1;
                                                    if (soldier.facing != 2 && soldier.facing != 0) {
                                                        soldier.setY(soldier.getY() + side * 4);
                                                    }
                                                    else {
                                                        soldier.setX(soldier.getX() + side * 4);
                                                    }
                                                }
                                                // Waves of fewer than three units mark their units
                                                // as flagged; drawCards shows waves of three or
                                                // fewer with the boss icon.
                                                if (waveData.count < 3) {
                                                    soldier.flagged = true;
                                                }
                                                soldier.reset();
                                                this.enemyLayer.add(soldier);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Keeps waveFlash counting down after an advance until it passes -32, then
                        // resets it to 0.
                        if (this.waveFlash < 0) {
                            --this.waveFlash;
                        }
                        if (this.waveFlash < -32) {
                            this.waveFlash = 0;
                        }
                        break;
                    }
                    case 3: {
                        // The selector's preview frame cycles through the type's action frames,
                        // one per tick.
                        final int length = this.towerFrameOffsets[this.currentTowerType].length;
                        this.detailFrame = this.animTick % (length - 1);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                this.lastTick = this.animTick;
                // Every fourth tick, about once a second.
                if (this.animTick % 4 == 0) {
                    this.updatePeriodic();
                }
            }
            this.updateAnimation();
            ++this.waterFrame;
            ++this.seaFrame;
            ++this.windFrame;
            if (this.waterFrame > 11) {
                this.waterFrame = 0;
            }
            if (this.seaFrame > 7) {
                this.seaFrame = 0;
            }
            if (this.windFrame > 15) {
                this.windFrame = 0;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Per-call animation and combat. In play with build mode, it moves enemies, removes the dead
     * after 15 frames, applies leaks to base health, and opens the lose panel at zero health;
     * towers fire and missiles run. It also advances the pause menu, selector transition and
     * result panel animations.
     */
    private void updateAnimation() {
        ++this.frameTick;
        switch (this.screenState) {
            case 1: {
                if (this.buildMode) {
                    if (this.baseHp > 0) {
                        boolean noPlanes = true;
                        for (int i = 0; i < this.enemyLayer.items.size; ++i) {
                            final Soldier soldier;
                            if ((soldier = (Soldier) this.enemyLayer.get(i)).stageData.enemyType == 2) {
                                noPlanes = false;
                            }
                            // Dead units stay visible for 15 calls before they are removed and
                            // returned with free.
                            if (soldier.isDead) {
                                if (soldier.deadTicks < 15) {
                                    ++soldier.deadTicks;
                                }
                                else {
                                    this.enemyLayer.remove(soldier);
                                    soldier.free();
                                    // The index is stepped back after each removal so the element
                                    // that moves into slot i is not skipped.
                                    --i;
                                }
                            }
                            else if (soldier.move(this.tileTypes, this.mapCols, this.mapRows, this.exitCols, this.exitRows)) {
                                switch (this.stageId) {
                                    case 1: {
                                        if (soldier.unitClass == 3) {
                                        }
                                        break;
                                    }
                                    case 2: {
                                        if (soldier.unitClass == 0) {
                                            this.noSoldierLeaked = false;
                                        }
                                        break;
                                    }
                                    case 3: {
                                        if (soldier.unitClass == 2) {
                                            this.noPlaneLeaked = false;
                                        }
                                        break;
                                    }
                                    case 5: {
                                        this.noEnemyLeaked = false;
                                        if (soldier.unitClass == 2) {
                                            this.noPlaneLeaked = false;
                                        }
                                        break;
                                    }
                                    case 6: {
                                        this.noEnemyLeaked = false;
                                        break;
                                    }
                                    case 7: {
                                        if (soldier.unitClass == 2) {
                                            this.noPlaneLeaked = false;
                                        }
                                        break;
                                    }
                                    case 8: {
                                        this.noEnemyLeaked = false;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                --soldier.stageData.remaining;
                                // Base health is reduced by the leaking unit's damage and clamped
                                // at 0.
                                if (this.baseHp >= soldier.stageData.damage) {
                                    this.baseHp -= soldier.stageData.damage;
                                }
                                else {
                                    this.baseHp = 0;
                                }
                                this.enemyLayer.remove(soldier);
                                soldier.free();
                                --i;
                                // At zero health the lose panel opens and enemy processing stops
                                // for this call.
                                if (this.baseHp <= 0) {
                                    this.changeState(11);
                                    break;
                                }
                            }
                        }
                        // The alert ends once no unit whose wave enemyType is 2 remains.
                        if (noPlanes) {
                            this.bossAlert = false;
                        }
                    }
                    for (int i = 0; i < this.towerLayer.items.size; ++i) {
                        ((Tower) this.towerLayer.get(i)).fire();
                    }
                    Drawable drawable;
                    for (int i = 0; i < this.effectLayer.items.size && (drawable = this.effectLayer.get(i)) != null; ++i) {
                        final Missile missile;
                        if ((missile = (Missile) drawable).free) {
                            this.effectLayer.remove(missile);
                            --i;
                        }
                        else {
                            missile.run();
                        }
                    }
                    return;
                }
                break;
            }
            case 4: {
                // The pause menu opens over five calls and then stays at step 5.
                if (this.panelState < 5) {
                    ++this.panelState;
                    return;
                }
                this.panelState = 5;
                return;
            }
            case 9: {
                try {
                    // Selector images are loaded at step 2, partway through the line animation,
                    // and the selector opens at step 4. The increment after the switch leaves
                    // fadeStep at 1 after a completed transition.
                    switch (this.fadeStep) {
                        case 2: {
                            this.selectArrowImage = AppManager.loadImage(this.selectArrowImage, "/arrow.png");
                            this.addMoneyImage = AppManager.loadImage(this.addMoneyImage, "/add_money.png");
                            this.selectTowerImage = AppManager.loadImage(this.selectTowerImage, "/selecttowercurr.png");
                            this.moneyIcon = AppManager.loadImage(this.moneyIcon, "/money.png");
                            if (this.towerSprite == null) {
                                this.towerSprite = new SpriteAnimation("/", "p3", true);
                            }
                            break;
                        }
                        case 4: {
                            this.fadeStep = 0;
                            this.changeState(3);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    ++this.fadeStep;
                    return;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            }
            // Result panels animate through 15 calls and then hold at the final menu.
            case 11: {
                if (this.resultState < 15) {
                    ++this.resultState;
                    return;
                }
                this.resultState = 15;
                return;
            }
            case 12: {
                if (this.resultState < 15) {
                    ++this.resultState;
                    return;
                }
                this.resultState = 15;
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Runs about once a second during play in build mode: upgrading towers progress, burning
     * enemies take their fire damage, and each tactic updates. It also runs in state 16, so these
     * continue while the tutorial holds the play state.
     */
    private void updatePeriodic() {
        ++this.tickCount;
        switch (this.screenState) {
            case 1:
            case 16: {
                if (this.buildMode) {
                    for (int i = 0; i < this.towerLayer.items.size; ++i) {
                        final Tower tower;
                        if ((tower = (Tower) this.towerLayer.get(i)).upgrading) {
                            tower.updateUpgrade();
                        }
                    }
                    for (int i = 0; i < this.enemyLayer.items.size; ++i) {
                        final Soldier soldier;
                        if ((soldier = (Soldier) this.enemyLayer.get(i)).isBurning) {
                            soldier.onHit(soldier.fireOnceDamage, null);
                        }
                    }
                    for (int i = 0; i < this.tactics.length; ++i) {
                        this.tactics[i].update();
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Creates a tower centred on the cell at map pixel (x, y), sized from its first frame. It
     * selects the new tower, deducts the level-0 cost and returns to play.
     */
    private void placeTower(final int x, final int y, final int type) {
        this.scratchRect.setBounds(x + this.mapOffsetX + GameView.tileSize / 2, y + this.mapOffsetY + GameView.tileSize / 2, Tower.frames[type].computeSize(0, 0)[0], Tower.frames[type].computeSize(0, 0)[1]);
        final Tower tower = new Tower(this, this.scratchRect, this.towerTypes[type]);
        this.towerLayer.add(tower);
        this.towerLayer.select(tower);
        final int cost = this.towerTypes[type].stats[TowerType.COST][0];
        this.money -= cost;
        this.changeState(1);
    }

    /**
     * Upgrades to level 2 and above are locked for types 2, 3, 4 and 9 unless the matching
     * GameData tower-cap entry (3, 2, 1 and 0) is 1. Levels 0 and 1 and all other types are never
     * locked.
     */
    private boolean isUpgradeLocked() {
        if (this.selectedTower.level < 2) {
            return false;
        }
        switch (this.selectedTower.towerType) {
            case 2: {
                if (GameData.getTowerCapUpgrades()[3] == 1) {
                    return false;
                }
                break;
            }
            case 3: {
                if (GameData.getTowerCapUpgrades()[2] == 1) {
                    return false;
                }
                break;
            }
            case 4: {
                if (GameData.getTowerCapUpgrades()[1] == 1) {
                    return false;
                }
                break;
            }
            case 9: {
                if (GameData.getTowerCapUpgrades()[0] == 1) {
                    return false;
                }
                break;
            }
            default: {
                return false;
            }
        }
        return true;
    }

    /**
     * Tower info keys. The left soft key asks to sell, and the sale happens in onChange owner 1.
     * Confirm tries an upgrade: the tutorial rules are checked first, then an upgrade in progress,
     * the lock, the top level and money, and a message is shown for the first check that fails.
     */
    private void handleUpgradeKey(final int key) {
        switch (key) {
            case -7: {
                this.changeState(1);
                return;
            }
            case -6: {
                if (this.stageId == 0 && this.tutorialMode) {
                    this.showMessage("\u6559\u5b66\u6a21\u5f0f\u4e0b\u4e0d\u80fd\u5356\u5854!");
                    return;
                }
                int price = 0;
                if (this.selectedTower != null) {
                    // Sell price is the total cost of levels 0 to level, passed to
                    // GraphicsUtil.div with 2. A level-1 tower costing 50 and 80 totals 130.
                    for (int i = 0; i <= this.selectedTower.level; ++i) {
                        price += this.towerTypes[this.selectedTower.towerType].stats[TowerType.COST][i];
                    }
                    price = GraphicsUtil.div(price, 2);
                }
                this.dialog.showSized(1, new StringBuffer().append("\u60a8\u5c06\u83b7\u5f97\u91d1\u94b1\uff1a").append(price).append("\uff0c\u662f\u5426\u51fa\u552e").toString(), 24, this, 176, 150);
                // Opening the sell dialog for a type-7 tower already marks every stealthy enemy
                // hidden, before the player confirms.
                if (this.selectedTower.towerType == 7) {
                    for (int i = 0; i < this.enemyLayer.items.size; ++i) {
                        final Soldier soldier;
                        if ((soldier = (Soldier) this.enemyLayer.get(i)).stealthy) {
                            soldier.hidden = true;
                        }
                    }
                    return;
                }
                break;
            }
            case -5:
            case Canvas.KEY_NUM5: {
                if (this.tutorialStep == 12 && this.stageId == 0 && this.selectedTower.towerType != 9) {
                    this.showMessage("\u5f53\u524d\u6559\u5b66\u72b6\u6001\u4e0b\u53ea\u80fd\u5347\u7ea7B40MM\u9632\u7a7a\u70ae\u3002");
                    return;
                }
                // On stage 0 in tutorial mode, upgrades are only allowed at steps 3 and 12.
                if (this.stageId == 0 && (this.tutorialStep != 3 || this.stageId != 0) && (this.tutorialStep != 12 || this.stageId != 0) && this.tutorialMode) {
                    this.showMessage("\u6559\u5b66\u72b6\u6001\u4e0b\u6682\u65f6\u4e0d\u80fd\u5347\u7ea7\u9632\u5fa1\u5854\u3002");
                    return;
                }
                if (this.selectedTower.upgrading) {
                    this.dialog.showSized(-1, "\u4e0a\u6b21\u5347\u7ea7\u5c1a\u672a\u5b8c\u6210\u3002\u8bf7\u7a0d\u5019\u3002", 4, this, 176, 150);
                    return;
                }
                if (this.isUpgradeLocked()) {
                    this.dialog.showSized(-1, "\u9700\u8981\u5230\u4f5c\u6218\u5ba4\u5f00\u542f\u5347\u7ea7\uff01", 4, this, 176, 150);
                    return;
                }
                if (this.selectedTower.level == this.towerTypes[this.selectedTower.towerType].levelCount - 1) {
                    this.dialog.showSized(-1, "\u5df2\u7ecf\u5347\u5230\u9876\u7ea7\u4e86\uff01", 4, this, 176, 150);
                    return;
                }
                // The cost is that of the next level; the money check happens here, and
                // startUpgrade runs after play resumes.
                final int upgradeCost = this.towerTypes[this.selectedTower.towerType].stats[TowerType.COST][this.selectedTower.level + 1];
                if (this.money >= upgradeCost) {
                    this.changeState(1);
                    this.selectedTower.startUpgrade();
                    return;
                }
                this.dialog.showSized(-1, new StringBuffer().append("\u5347\u7ea7\u9632\u5fa1\u5854\u9700\u8981\u91d1\u94b1").append(upgradeCost).append("\uff0c\u4f60\u76ee\u524d\u62e5\u6709\u91d1\u94b1").append(this.money).toString(), 4, this, 176, 150);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Changes base health by amount and keeps it within 0..baseHpMax.
     */
    public final void addBaseHp(final int amount) {
        this.baseHp += amount;
        if (this.baseHp >= this.baseHpMax) {
            this.baseHp = this.baseHpMax;
        }
        if (this.baseHp < 0) {
            this.baseHp = 0;
        }
    }

    /**
     * Draws the HUD strip: base health as current/max digits with a bar, money with its icon, and
     * honour with its icon.
     */
    private void drawHud(final Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(this.backgroundImage, 0, 0, 0);
        final int[] barBox = { 130, 13, 43, 7 };
        final int[] hpPos = { 134, 2 };
        final int[] digitSize = { this.numHpImage.getWidth(), this.numHpImage.getHeight() / 10 };
        final int[] moneyPos = { 31, 3 };
        final int[] honorPos = { 1, 3 };
        graphics.setColor(16777215);
        graphics.setFont(Fonts.font);
        GraphicsUtil.drawNumber(graphics, this.numHpImage, new StringBuffer().append("").append(this.baseHp).toString(), hpPos[0], hpPos[1] + 5, digitSize[0], digitSize[1]);
        graphics.setClip(0, 0, 176, 12);
        // The slash is clipped to the top 12 pixels so it cannot overlap the bar below.
        graphics.drawString("/", hpPos[0] + 3 * digitSize[0], hpPos[1], Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 208);
        GraphicsUtil.drawNumber(graphics, this.numHpImage, new StringBuffer().append("").append(this.baseHpMax).toString(), hpPos[0] + 5 * digitSize[0], hpPos[1] + 5, digitSize[0], digitSize[1]);
        // Both values are scaled by 300 before the thirds are compared. With max 10 the thresholds
        // are 2000 and 1000, so health 7 (2100) uses the first colour and health 3 (900) the last.
        final int scaledValue = this.baseHp * 300;
        final int scaledMax = this.baseHpMax * 300;
        if (scaledValue >= (scaledMax << 1) / 3) {
            graphics.setColor(130, 232, 18);
        }
        else if (scaledValue < (scaledMax << 1) / 3 && scaledValue > scaledMax / 3) {
            graphics.setColor(228, 201, 0);
        }
        else if (scaledValue <= scaledMax / 3) {
            graphics.setColor(251, 0, 0);
        }
        // The bar fills 43 * hp / max pixels: health 5 of 10 gives 21. A full bar is drawn whole,
        // and zero health draws no fill.
        if (this.baseHp == this.baseHpMax) {
            graphics.fillRoundRect(barBox[0], barBox[1], barBox[2], barBox[3], 3, 3);
        }
        else if (this.baseHp != 0) {
            graphics.fillRoundRect(barBox[0], barBox[1], barBox[2] * this.baseHp / this.baseHpMax, barBox[3], 3, 3);
        }
        graphics.setColor(0);
        graphics.drawRoundRect(barBox[0], barBox[1], barBox[2], barBox[3], 3, 3);
        final int width = this.numMoneyImage.getWidth();
        final int digitHeight = this.numMoneyImage.getHeight() / 10;
        graphics.drawImage(this.moneyIcon, moneyPos[0], moneyPos[1], Graphics.TOP | Graphics.LEFT);
        GraphicsUtil.drawNumber(graphics, this.numMoneyImage, String.valueOf(this.money), moneyPos[0] + this.moneyIcon.getWidth() + 2, moneyPos[1] + 5, width, digitHeight);
        GraphicsUtil.drawRegion(graphics, honorPos[0], honorPos[1], this.iconMImage, 0, 0, this.iconSImage.getHeight(), this.iconSImage.getWidth(), Graphics.TOP | Graphics.LEFT);
        GraphicsUtil.drawNumber(graphics, this.numMoneyImage, new StringBuffer().append("").append(GameData.getHonour()).toString(), honorPos[0] + this.iconSImage.getWidth() + 2, honorPos[1] + 5, width, digitHeight);
    }

    /**
     * Draws the cursor at the cursor cell. With nothing selected outside placement it is a
     * blinking two-frame box. During placement, or with a tower selected, it is a range ring that
     * grows over seven frames; types 5 and 6 get a square instead of a circle.
     */
    private void drawCursor(final Graphics graphics) {
        final int centerX = this.cursorX + this.mapOffsetX + GameView.tileSize / 2;
        final int centerY = this.cursorY + this.mapOffsetY + GameView.tileSize / 2;
        graphics.setColor(16777215);
        if (this.screenState != 5 && this.towerLayer.getSelected() == null) {
            final int frameWidth = this.cursorImage.getWidth() / 2;
            // The cursor image holds two square frames side by side, and frameTick / 4 % 2 picks
            // one, so it changes every 4 updates.
            GraphicsUtil.drawRegion(graphics, centerX - GameView.tileSize / 2, centerY - GameView.tileSize / 2, this.cursorImage, (int) (this.frameTick / 4L % 2L) * frameWidth, 0, frameWidth, frameWidth, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int range;
        if (this.screenState != 5) {
            range = ((Tower) this.towerLayer.getSelected()).range;
        }
        else {
            range = this.towerTypes[this.currentTowerType].stats[TowerType.RANGE][0];
        }
        final int phase = (int) (this.frameTick % 7L);
        graphics.setColor(255 * (phase + 1) / 7, 255 * (phase + 1) / 7, 255 * (phase + 1) / 7);
        // The radius grows by sevenths until it equals the range and then holds. With range 70 it
        // reads 10, 20 and so on to 70. Cursor moves reset it to 0.
        this.rangeRadius = (this.rangeRadius == range) ? range : ((phase + 1) * range / 7);
        int towerId;
        if (this.screenState == 5) {
            towerId = this.towerTypes[this.currentTowerType].id;
        }
        else {
            towerId = ((Tower) this.towerLayer.getSelected()).towerType;
        }
        // The clip is widened by the current translation so rings near the map edges are not cut
        // off.
        graphics.setClip(0, 0, 176 + Math.abs(graphics.getTranslateX()), 208 + Math.abs(graphics.getTranslateY()));
        if (towerId != 5 && towerId != 6) {
            graphics.drawArc(centerX - this.rangeRadius, centerY - this.rangeRadius, this.rangeRadius << 1, this.rangeRadius << 1, 0, 360);
            return;
        }
        graphics.drawRect(centerX - this.rangeRadius, centerY - this.rangeRadius, 2 * this.rangeRadius, 2 * this.rangeRadius);
    }

    /**
     * Finds the tower on the cell at map pixel (mapX, mapY) by matching its bounds position with
     * the screen-space cell centre. A match also becomes the layer's selected index. Returns null
     * when no tower sits there.
     */
    public final Tower towerAt(final int mapX, final int mapY) {
        final int x = mapX + this.mapOffsetX;
        final int y = mapY + this.mapOffsetY;
        int index;
        for (index = 0; index < this.towerLayer.items.size; ++index) {
            final Tower tower = (Tower) this.towerLayer.get(index);
            if (tower.bounds.x == x + GameView.tileSize / 2 && tower.bounds.y == y + GameView.tileSize / 2) {
                if (index < this.towerLayer.items.size) {
                    this.towerLayer.selectedIndex = index;
                }
                break;
            }
        }
        if (index >= this.towerLayer.items.size) {
            return null;
        }
        return (Tower) this.towerLayer.get(index);
    }

    /**
     * Draws the animated marker for exit index. Its direction points out of the map through the
     * edge it lies on: bottom down, top up, right right, left left. The second 13-pixel frame of
     * the arrow image is used. An exit away from every edge gets a still marker.
     */
    private void drawExitMarker(final Graphics graphics, final int firstCol, final int firstRow, final int index) {
        final int col = this.exitCols[index];
        final int row = this.exitRows[index];
        int transform = 0;
        int dx = 0;
        int dy = 0;
        if (row >= this.mapRows - 1) {
            dy = 1;
            transform = 0;
        }
        else if (row <= 0) {
            dy = -1;
            transform = 1;
        }
        else if (col >= this.mapCols - 1) {
            dx = 1;
            transform = 6;
        }
        else if (col <= 0) {
            dx = -1;
            transform = 5;
        }
        final int step = GameView.tileSize / 4;
        final int offsetX = step * (this.animTick % 5) * dx;
        final int offsetY = step * (this.animTick % 5) * dy;
        final int x = (col - firstCol) * GameView.tileSize + GameView.tileSize / 2 + offsetX;
        final int y = (row - firstRow) * GameView.tileSize + GameView.tileSize / 2 + offsetY;
        final int trailX = x - dx * GameView.tileSize;
        final int trailY = y - dy * GameView.tileSize;
        if (x >= 0 && x <= 176 + GameView.tileSize && y >= 0 && y <= Fonts.viewHeight + GameView.tileSize) {
            graphics.setClip(x - offsetX - GameView.tileSize / 2, y - offsetY - GameView.tileSize / 2, GameView.tileSize, GameView.tileSize);
            GraphicsUtil.drawRegion(graphics, this.entranceArrowImage, 13, 0, 13, 15, transform, x - 6, y - 7, Graphics.TOP | Graphics.LEFT);
            GraphicsUtil.drawRegion(graphics, this.entranceArrowImage, 13, 0, 13, 15, transform, trailX - 6, trailY - 7, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 176, 208);
        }
    }

    /**
     * Draws the visible tiles for one layer. Layer 1 draws ground tiles from the ground tileset,
     * and layer 2 draws overlay tiles and then the animated water cells. Only the visible window
     * plus one extra row and column is drawn, and index 63 marks an empty tile in either set.
     */
    private void drawTiles(final Graphics graphics, final int offsetX, final int offsetY, final short[] tiles, final int cols, final int rows, final int layer) {
        if (tiles == null) {
            return;
        }
        graphics.setColor(16777215);
        final int firstCol = -offsetX / GameView.tileSize;
        final int firstRow = -offsetY / GameView.tileSize;
        final int shiftX = -offsetX % GameView.tileSize;
        final int shiftY = -offsetY % GameView.tileSize;
        // One extra row and column cover cells partly visible at the far edges.
        for (int row = firstRow; row < rows && row < Fonts.viewHeight / GameView.tileSize + firstRow + 1; ++row) {
            for (int col = firstCol; col < cols && col < 176 / GameView.tileSize + firstCol + 1; ++col) {
                final int x = (col - firstCol) * GameView.tileSize - shiftX;
                final int y = (row - firstRow) * GameView.tileSize - shiftY;
                final int cell = row * cols + col;
                // tile value: bits 10-15 ground tile, bits 4-9 overlay tile, bits 0-3 tile type
                final int groundTile = this.tileTypes[cell] >> 10 & 0x3F;
                final int groundFlip = this.tileData[cell] >> 4 & 0xF;
                if (layer == 1 && groundTile != 63) {
                    // Tile index to source position: index 13 with 8 tileset columns is column 5,
                    // row 1.
                    final int srcX = groundTile % GameView.tileCols * GameView.tileSize;
                    final int srcY = groundTile / GameView.tileCols * GameView.tileSize;
                    // Flip codes 0 to 3 select no transform, mirror plus 180 degrees, mirror, or
                    // 90-degree rotation.
                    switch (groundFlip) {
                        case 0: {
                            GraphicsUtil.drawRegion(graphics, x, y, this.tilesetImage, srcX, srcY, GameView.tileSize, GameView.tileSize, Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        case 1: {
                            GraphicsUtil.drawRegion(graphics, this.tilesetImage, srcX, srcY, GameView.tileSize, GameView.tileSize, Sprite.TRANS_MIRROR_ROT180, x, y);
                            break;
                        }
                        case 2: {
                            GraphicsUtil.drawRegion(graphics, this.tilesetImage, srcX, srcY, GameView.tileSize, GameView.tileSize, Sprite.TRANS_MIRROR, x, y);
                            break;
                        }
                        case 3: {
                            GraphicsUtil.drawRegion(graphics, this.tilesetImage, srcX, srcY, GameView.tileSize, GameView.tileSize, Sprite.TRANS_ROT90, x, y);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                if (layer == 2) {
                    final int overlayTile = this.tileTypes[cell] >> 4 & 0x3F;
                    final int overlayFlip = this.tileData[cell] & 0xF;
                    final int srcX = overlayTile % GameView.seaTileCols * GameView.tileSize;
                    final int srcY = overlayTile / GameView.seaTileCols * GameView.tileSize;
                    if (overlayTile != 63) {
                        switch (overlayFlip) {
                            case 0: {
                                GraphicsUtil.drawRegion(graphics, x, y, this.seaTilesetImage, srcX, srcY, GameView.tileSize, GameView.tileSize, Graphics.TOP | Graphics.LEFT);
                                break;
                            }
                            case 1: {
                                GraphicsUtil.drawRegion(graphics, this.seaTilesetImage, srcX, srcY, GameView.tileSize, GameView.tileSize, Sprite.TRANS_MIRROR_ROT180, x, y);
                                break;
                            }
                            case 2: {
                                GraphicsUtil.drawRegion(graphics, this.seaTilesetImage, srcX, srcY, GameView.tileSize, GameView.tileSize, Sprite.TRANS_MIRROR, x, y);
                                break;
                            }
                            case 3: {
                                GraphicsUtil.drawRegion(graphics, this.seaTilesetImage, srcX, srcY, GameView.tileSize, GameView.tileSize, Sprite.TRANS_ROT90, x, y);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    // Cell types 7, 8 and 9 draw animation rows 0, 2 and 1 from the sea set, each
                    // with its own counter so they move at different rates.
                    if (this.seaTiles != null) {
                        switch (this.tileTypes[cell] & 0xF) {
                            case 7: {
                                this.seaTiles.paintFrame(graphics, 0, this.seaFrame >> 2, x, y);
                                break;
                            }
                            case 8: {
                                this.seaTiles.paintFrame(graphics, 2, this.windFrame >> 3, x, y);
                                break;
                            }
                            case 9: {
                                this.seaTiles.paintFrame(graphics, 1, this.waterFrame / 6, x, y);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles dialog results by owner id: 1 sell (8 sells, 16 cancels), 2 and 3 confirmations that
     * leave through the navigator or return to the pause menu, 4 which also resets state before
     * leaving, and 5 which advances the tutorial on button 2. Owner 0 and message dialogs (-1) are
     * ignored.
     */
    public final void onChange(final int ownerId, final int button) {
        switch (ownerId) {
            case 0: {
                return;
            }
            case 1: {
                switch (button) {
                    case 8: {
                        if (this.selectedTower != null) {
                            this.selectedTower.sell();
                        }
                        // Selling clears the selection so the cursor no longer shows the sold
                        // tower's range.
                        this.towerLayer.selectedIndex = -1;
                        // falls through
                    }
                    case 16: {
                        this.changeState(1);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 2: {
                if (button == 8) {
                    this.navigator.changeScreen(1, 5, 0);
                    return;
                }
                if (button == 16) {
                    this.changeState(4);
                    return;
                }
                break;
            }
            case 3: {
                if (button == 8) {
                    this.navigator.changeScreen(1, 4, 0);
                    return;
                }
                if (button == 16) {
                    this.changeState(4);
                    return;
                }
                break;
            }
            case 4: {
                if (button == 8) {
                    this.resetState();
                    SoundSwitch.getInstance();
                    this.navigator.changeScreen(1, 5, 0);
                    return;
                }
                if (button == 16) {
                    this.changeState(4);
                    return;
                }
                break;
            }
            case 5: {
                if (button == 2) {
                    ++this.tutorialStep;
                    this.changeState(1);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Must match the number of loadingScreen.tick calls in loadResources, which is five.
     */
    public final int getLoadSteps() {
        return 5;
    }

    /**
     * Opens the mission panel so a newly earned objective can play its reveal. Returns false
     * without changing state when the objective was already revealed; -99 skips that check.
     */
    public final boolean unlockReward(final int index) {
        if (index != -99 && this.unitRevealed[index]) {
            return false;
        }
        this.changeState(10);
        return true;
    }

    public final void setState(final int state) {
        this.changeState(state);
    }

    /**
     * Pays out the objectives claimed on this stage: honour, tactic unlocks or score entries,
     * which differ per stage. It then records every claimed objective in GameData and saves.
     * Payouts happen even when unlockReward returns false.
     */
    private void grantRewards() {
        switch (this.stageId) {
            case 0: {
                if (this.rewardClaimed[1]) {
                    this.unlockReward(1);
                    GameData.unlockTactic(0, 1);
                }
                if (this.rewardClaimed[0]) {
                    this.unlockReward(0);
                    GameData.setHonour(GameData.getHonour() + 10);
                }
                break;
            }
            case 1: {
                if (this.rewardClaimed[1]) {
                    this.unlockReward(1);
                    GameData.addScoreIfEmpty(this.stageId, 0, 10);
                }
                if (this.rewardClaimed[0]) {
                    this.unlockReward(0);
                    GameData.setHonour(GameData.getHonour() + 20);
                }
                break;
            }
            case 2: {
                if (this.rewardClaimed[1]) {
                    this.unlockReward(1);
                    GameData.setHonour(GameData.getHonour() + 10);
                }
                if (this.rewardClaimed[0]) {
                    this.unlockReward(0);
                    GameData.setHonour(GameData.getHonour() + 10);
                }
                break;
            }
            case 3: {
                if (this.rewardClaimed[1]) {
                    this.unlockReward(1);
                    GameData.setHonour(GameData.getHonour() + 15);
                }
                if (this.rewardClaimed[0]) {
                    this.unlockReward(0);
                    GameData.addScoreIfEmpty(this.stageId, 1, 10);
                }
                break;
            }
            case 4: {
                if (this.rewardClaimed[0]) {
                    this.unlockReward(0);
                    GameData.unlockTactic(2, 1);
                }
                if (this.rewardClaimed[1]) {
                    this.unlockReward(1);
                    GameData.setHonour(GameData.getHonour() + 15);
                }
                break;
            }
            case 5: {
                if (this.rewardClaimed[0]) {
                    this.unlockReward(0);
                    GameData.addScoreIfEmpty(this.stageId, 0, 15);
                    GameData.setHonour(GameData.getHonour() + 35);
                }
                break;
            }
            case 6: {
                if (this.rewardClaimed[1]) {
                    this.unlockReward(1);
                    GameData.setHonour(GameData.getHonour() + 20);
                }
                if (this.rewardClaimed[0]) {
                    this.unlockReward(0);
                    GameData.setHonour(GameData.getHonour() + 35);
                }
                break;
            }
            case 7: {
                if (this.rewardClaimed[0]) {
                    this.unlockReward(0);
                    GameData.setHonour(GameData.getHonour() + 20);
                }
                if (this.rewardClaimed[1]) {
                    this.unlockReward(1);
                    GameData.addScoreIfEmpty(this.stageId, 1, 15);
                }
                if (this.rewardClaimed[2]) {
                    this.unlockReward(2);
                    GameData.setHonour(GameData.getHonour() + 20);
                }
                break;
            }
            case 8: {
                if (this.rewardClaimed[1]) {
                    this.unlockReward(1);
                    GameData.setHonour(GameData.getHonour() + 15);
                }
                if (this.rewardClaimed[0]) {
                    this.unlockReward(0);
                    GameData.setHonour(GameData.getHonour() + 10);
                }
                if (this.rewardClaimed[2]) {
                    this.unlockReward(2);
                    GameData.setHonour(GameData.getHonour() + 40);
                }
                break;
            }
            default: {
                break;
            }
        }
        // Each claimed objective is recorded under this stage's id, so the save shows it as
        // earned.
        for (int i = 0; i < this.rewardClaimed.length; ++i) {
            if (this.rewardClaimed[i]) {
                GameData.markCell(this.stageId, i, (byte) 1);
            }
        }
        GameData.save();
    }

    /**
     * Stage 3 earns objective 1 when wave 19 ends.
     */
    private void unlockAtWave() {
        switch (this.stageId) {
            case 3: {
                if (this.currentWave == 19) {
                    this.rewardClaimed[1] = true;
                    this.unlockReward(1);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Judges end-of-stage objectives when the final wave ends. Some stages grant them outright.
     * Others require a leak flag still set, full base health (stage 7) or at least 100 money
     * (stage 8).
     */
    private void unlockAtWaveEnd() {
        switch (this.stageId) {
            case 0: {
                this.rewardClaimed[1] = true;
                this.unlockReward(1);
                return;
            }
            case 1: {
                this.rewardClaimed[1] = true;
                this.unlockReward(1);
                return;
            }
            case 2: {
                if (this.noSoldierLeaked) {
                    this.rewardClaimed[1] = true;
                    this.unlockReward(1);
                    return;
                }
                break;
            }
            case 3: {
                if (this.noPlaneLeaked) {
                    this.rewardClaimed[0] = true;
                    this.unlockReward(0);
                    return;
                }
                break;
            }
            case 4: {
                this.rewardClaimed[0] = true;
                this.unlockReward(0);
                return;
            }
            case 6: {
                if (this.noEnemyLeaked) {
                    this.rewardClaimed[1] = true;
                    this.unlockReward(1);
                    return;
                }
                break;
            }
            case 7: {
                if (this.noPlaneLeaked) {
                    this.rewardClaimed[0] = true;
                    this.unlockReward(0);
                }
                if (this.baseHp >= this.baseHpMax) {
                    this.rewardClaimed[2] = true;
                    this.unlockReward(2);
                    return;
                }
                break;
            }
            case 8: {
                this.rewardClaimed[1] = true;
                this.unlockReward(1);
                if (this.money >= 100) {
                    this.rewardClaimed[2] = true;
                    this.unlockReward(2);
                }
                break;
            }
            default: {
                break;
            }
        }
    }
}
