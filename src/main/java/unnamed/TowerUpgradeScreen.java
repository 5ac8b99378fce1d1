/*
 * Runs the war-room screen, which has two tabs: a 4x4 honour-upgrade grid with a tactic row and a
 * special-tower cap column, and a 20-entry enemy codex. onKey moves the cursor, checks whether a
 * purchase is allowed and opens a PopupDialog. The dialog answers through onChange, which raises
 * the level and deducts honour. render draws the tab that mode selects, and shares the cursor
 * fields and the scrollBase text scrolling with onKey. loadResources must run before init because
 * init reads askImage's size, and leaving with the left soft key writes levels, tactic unlocks and
 * cap flags back to GameData.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 作战室界面。
 *
 * 界面有两个子模式：
 *   mode=0 基地升级：4列属性（塔威力/攻速/范围/基地血量）各有4级，第5行为对应的战术，
 *                    第5列为特殊塔的等级上限。方向键移动光标，右软键消耗荣誉升级。
 *   mode=1 敌人图鉴：展示20种敌人的动画、信息和解锁状态。左右键切换兵种。
 */
public final class TowerUpgradeScreen extends Screen implements Listener {
    /**
     * render indexes this with cursorRow + 1, so grid row 0 shows 5% and row 3 shows 15%; entry 0
     * is never displayed.
     */
    public static final int[]  bonusPercentA = {0, 5, 7, 12, 15};   // 塔威力/攻速/范围加成表
    /**
     * Only column 3 (base health) reads this table; its row 3 reads index 4 and shows 20%.
     */
    public static final int[]  bonusPercentB = {0, 5, 10, 15, 20};  // 基地血量加成表
    /**
     * Each text is opened once through the dialog when GameData.notes[1] or notes[2] is set; index
     * 0 belongs to the grid tab and index 1 to the codex.
     */
    private static String[]   helpTexts = new String[] {
        "作战室分为【基地升级】和【敌人图鉴】两部分。在基地升级界面中，分布着一些属性点，分别对应着不同能力的强化和升级。主要分为防御塔的威力、速度、范围、耐久、相关战术和一些特殊塔的等级限制。需要消耗一定的荣誉点才能加上这些属性，同时，也要按照相应的路线来升级。荣誉点可通过消灭敌军的【精英单位】或者完成【任务】来获取。",
        "敌人图鉴里包含了以往战斗中遇到的敌人的信息，只有更加了解你的敌人才能在今后的战斗中取得胜利。"
    };
    /**
     * These shift the layout constants; for example, the grid origin becomes (31 - 17, 85 - 40) =
     * (14, 45).
     */
    private static final int        offsetX = -17, offsetY = -40, offsetW = -8, offsetZero = 0;   // 界面元素偏移量
    private String[] unitTypes = {
        "人形兵", "人形兵", "人形兵", "人形兵", "人形兵", "人形兵",
        "车辆", "车辆", "车辆", "车辆", "车辆",
        "舰船", "舰船", "舰船", "舰船", "舰船",
        "飞机", "飞机", "飞机", "飞机", "飞机"
    };
    /**
     * Its length of 20 drives wrapIndex, and drawUnitCard hard-codes 20 for the neighbours, so the
     * two must change together.
     */
    private String[] unitNames = {
        "步兵", "特种兵", "敢死队", "爆破兵", "将军", "海军指挥官",
        "运兵车", "摩托车", "坦克", "装甲车", "两栖战车",
        "登陆艇", "潜艇", "驱逐舰", "“武藏”战列舰", "大凤号航空母舰",
        "战斗机", "轰炸机", "“震电”战斗机", "“零式”战斗机"
    };
    private String[] unitLevels = {
        "初级", "中级", "中级", "中级", "高级", "高级",
        "初级", "中级", "中级", "高级", "高级",
        "初级", "中级", "中级", "高级", "高级",
        "中级", "中级", "高级", "高级"
    };
    private String[] unitDescriptions = {
        "日本陆军最普通的单位，胆小而狡猾，血量较少时会装死。",
        "日军陆军特别行动部队，不易被发现，在雷达下才能现形。",
        "日军陆军敢死队，以武士刀为武器。队友伤亡过半时会疯狂冲锋。",
        "身背炸药的爆破兵，在战场上通常承担重要任务。",
        "日本远征军高级指挥官。",
        "日本海军高级将领，杀死他会得到大笔奖励。",
        "日军里运送陆军的装甲车辆。",
        "日本陆军轻型机械化部队，行动快速，可载二人。。",
        "日军坦克，陆军机械化部队主力作战单位。",
        "日本陆军中装有武器和拥有防护装甲的军用车辆。拥有强悍的防御力。",
        "以将海军部队从船坞登陆舰上安全运送到海岸为目的的装甲战车，推进喷水装置使其可以在水中行进。",
        "日军运送登陆兵及其武器装备在岸滩直接登陆的登陆作战艇只。",
        "日本海军里一种能潜入水下活动和作战的舰艇，行动诡谲，无法躲避鱼雷的攻击，在雷达下才能现形。",
        "日军多用途的军舰，是以导弹，鱼雷，舰炮等为主要武器，具有多种作战能力的中型军舰。",
        "日军称其为“永不沉没的战舰”，讽刺的是，在著名的莱特湾大海战中被美军击沉。",
        "日本海军建造的航母，以防御力为最优先设计区别于其他航母。",
        "日军空军主要作战单位，飞行性能优良、机动灵活、火力强大。",
        "具有突击力强、航程远、载弹量大等特点，是日本空军实施空中突击的主要机种。",
        "是日本海军开发出来为迎击盟军的重型轰炸机编队所使用的高速拦截机。螺旋桨装置于机身后方，推进式发动。",
        "零式战斗机是第二次世界大战，太平洋战争日本海军的主力战斗机。"
    };
    /**
     * These are prefixes only; render appends the percentage from bonusPercentA or bonusPercentB.
     */
    private String[] towerBonusTexts = {"塔威力提高", "塔攻击速度提高", "塔攻击范围提高", "基地血量提高"};
    /**
     * Indexed by cursorRow while the cursor is in column 4.
     */
    private String[] towerDescTexts = {"防空塔最高可升到5级", "鱼雷发射塔最高可升到5级",
            "火焰塔最高可升到4级", "导弹塔最高可升到5级"};
    /**
     * Indexed by cursorCol while the cursor is on row 4, so this order must match the grid
     * columns.
     */
    private String[] skillTexts = {
        "学会战术照明弹,可以使全屏内隐形敌人现形",
        "学会战术火力压制,使全屏敌人停止行动，持续8秒",
        "学会战术燃烧弹,全屏敌人持续受到火焰伤害,造成每秒总血量6%伤害,BOSS单位受到伤害减半,持续10秒",
        "学会战术梯次防御,生命值每秒回复8%,持续5秒"
    };
    private static final int initGridX = 31, initGridY = 85, gridCellWidth = 39, gridCellHeight = 21; // 网格起始坐标和格子间距
    /**
     * With offsetX and five offsetW steps applied, the cap column lands at x = 191 - 17 - 40 =
     * 134.
     */
    private static final int initGridW = 191, initGridH = 80;   // 特殊塔等级上限列坐标

    /** 四列属性各自的升级等级 */
    private int[] upgradeLevels = {1, 2, 4, 5};
    /** 特殊塔等级上限是否已升级（1=已升级） */
    private byte[] towerCapUpgrades = {0, 1, 0, 1};

    private EnemyType[]   units;
    private PopupDialog     dialog;
    private SpriteAnimation         animSheet;
    private SpriteAnimation         unitSheet;      // 图鉴中当前兵种的动画
    /**
     * Holds the enemy index whose animation unitSheet contains; -1 forces a reload on the next
     * card paint.
     */
    private int             unitSheetIndex = -1;
    private Image           backgroundImage;
    private Image           menuWordImage;
    private Image           upgradeFlagImage;
    private Image           upgradeHonorImage;
    private Image           upgradeBulletImage;
    private Image           upgradeLineImage;
    private Image           upgradeWordImage;
    private Image           arrowImage;
    private Image           coinIcon;
    private Image           moneyDigitsImage;
    private Image           askImage;
    private Image           titleImage;
    private int             askWidth;
    private int             askHeight;
    private int             selectedIndex;  // 图鉴中当前选中的兵种
    private int             cursorCol;      // 网格光标：列 0~4（第5列为特殊塔等级上限）
    /**
     * cursorRow can also be -1, which means the cursor sits on the tab strip, where left or right
     * switches tabs.
     */
    private int             cursorRow;      // 网格光标：行 0~4（第5行为战术）
    private int             mode;           // 0网格模式,1图鉴模式
    private int             cardFocus = -1; // 小于0时光标停在图鉴标签上
    private int             cardOffset;
    /**
     * Holds one byte per enemy index, where 1 means unlocked; drawUnitCard reads it for the
     * current entry and both neighbours.
     */
    private byte[]          unlockFlags;
    private int animTick;
    private int scrollStep = 1; // 每次滚动字幕移动的步长
    private int scrollBase;     // 滚动字幕的滚动计数
    private int blinkTimer;     // 图鉴卡片边框闪烁计时

    /**
     * The constructor fills these: origin (14, 45), a 31 px column step and a 21 px row step.
     */
    private int gridLeft, gridTop, gridStepX, gridStepY;   // 升级网格起点和间距
    private int gridRight, gridBottom;                     // 特殊塔等级上限列坐标
    private int flagX, flagY;                              // 战术旗帜和荣誉数量的坐标

    /* 以下坐标值在 loadResources 中通过图片尺寸重新计算 */
    private int descTextX, descTextY, descTextW, descTextH;  // 说明文字位置及宽高

    /* ---- 构造 ---- */

    public TowerUpgradeScreen(GameData gameData) {
        super(gameData);
        dialog = new PopupDialog();
        // The resulting geometry is gridLeft 14, gridTop 45, gridStepX 31, gridStepY 21, gridRight
        // 134, gridBottom 40, and the flag row at (16, 129).
        gridLeft = initGridX + offsetX;
        gridTop = initGridY + offsetY;
        gridStepX = gridCellWidth + offsetW;    // 成长网格X轴格子间隔
        gridStepY = gridCellHeight;
        gridRight = initGridW + offsetX + offsetW * 5;
        gridBottom = initGridH + offsetY;
        flagX = 33 + offsetX;
        flagY = 169 + offsetY;
        // This is only a provisional text box; loadResources recomputes all four values from image
        // sizes.
        descTextX = 26;
        descTextY = 202;
        descTextW = 140;
        descTextH = 40;
    }

    /* ---- 绘制成长/进度图标 ---- */

    /** 绘制荣誉图标； state: 0=已升级 1=可升级 2=未开启 3=光标悬停 */
    private void drawHonorIcon(Graphics g, int x, int y, int state) {
        // The honour strip holds four frames stacked vertically, and state picks the band; an 80
        // px tall image gives 20 px frames, so state 3 starts at y 60.
        int w = upgradeHonorImage.getWidth();
        int h = upgradeHonorImage.getHeight() / 4;
        GraphicsUtil.drawRegion(g, x, y, upgradeHonorImage, 0,
                (h * state), w, h, Graphics.TOP | Graphics.LEFT);
    }

    /** 绘制升级格子图标 */
    private void drawBulletIcon(Graphics g, int x, int y, int state) {
        // Uses the same vertical four-frame layout; render passes 0 for upgraded, 1 for the next
        // purchase, 2 for locked and 3 for the cursor.
        int w = upgradeBulletImage.getWidth();
        int h = upgradeBulletImage.getHeight() / 4;
        GraphicsUtil.drawRegion(g, x, y, upgradeBulletImage, 0, h * state, w, h, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Flag frames sit side by side, so state shifts the source x by a quarter of the width; render
     * passes 0 for learned, 1 for available, 2 for locked and 3 for the cursor.
     */
    private void drawFlagIcon(Graphics g, int x, int y, int state) {
        int w = upgradeFlagImage.getWidth() / 4;
        int h = upgradeFlagImage.getHeight();
        GraphicsUtil.drawRegion(g, x, y, upgradeFlagImage, w * state, 0, w, h, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The connector frames are also side by side; render uses frames 0 and 2 for upgraded cells
     * and frames 1 and 3 for the others.
     */
    private void drawLineIcon(Graphics g, int x, int y, int state) {
        int w = upgradeLineImage.getWidth() / 4;
        int h = upgradeLineImage.getHeight();
        GraphicsUtil.drawRegion(g, x, y, upgradeLineImage, w * state, 0, w, h, Graphics.TOP | Graphics.LEFT);
    }

    /* ---- mode=1 图鉴卡片绘制 ---- */

    private void drawUnitCard(Graphics g) {
        int cardY = 85;

        // 绘制左右箭头按钮
        int arrowW = arrowImage.getWidth() / 2;
        int arrowH = arrowImage.getHeight();
        // The arrow image holds the left arrow in its left half and the right arrow in its right
        // half; both are centred in a 60 px band starting at cardY.
        GraphicsUtil.drawRegion(g, 11, cardY + (60 - arrowH) / 2, arrowImage,
                0, 0, arrowW, arrowH, Graphics.TOP | Graphics.LEFT);
        GraphicsUtil.drawRegion(g, 165 - arrowW, cardY + (60 - arrowH) / 2, arrowImage,
                arrowW, 0, arrowW, arrowH, Graphics.TOP | Graphics.LEFT);
        // unitSize sets the neighbour thumbnails' y and the focus frame, so both branches must
        // fill it.
        int[] unitSize = new int[2];
        if (unlockFlags[selectedIndex] == 1) {
            // 已解锁：播放当前兵种的动画帧
            if (unitSheetIndex != selectedIndex) {
                // The sheet is rebuilt only when the selection changes, so each viewed enemy is
                // loaded once rather than on every frame.
                unitSheet = new SpriteAnimation("/soldier", "soldier" + Soldier.changeMapIndex(selectedIndex), true);
                unitSheetIndex = selectedIndex;
            }
            int frameCount = unitSheet.getFrameCount(0);
            unitSize = unitSheet.computeSize(0, 0);
            // animTick counts painted frames and onKey zeroes it on each switch, so a new enemy
            // starts at frame 0 and then loops modulo frameCount.
            unitSheet.paintFrame(g, 0, animTick % frameCount,
                    DeviceScreen.WIDTH >> 1, cardY + 21 + (unitSize[1] >> 1));
            animTick++;
            // 绘制兵种文字信息
            g.setColor(0xFEF1BC);
            // The text is wrapped at 166 px (176 minus 10) and clipped to 80 px of height, so long
            // descriptions scroll through scrollBase.
            drawWrappedText(
                    "名字：" + unitNames[selectedIndex] +
                            "$兵种：" + unitTypes[selectedIndex] +
                            "$等级：" + unitLevels[selectedIndex] +
                            "$介绍：" + unitDescriptions[selectedIndex],
                    176, 80, 34, 153, g);
        } else {
            // 未解锁：显示"？"占位，不可显示信息
            unitSize[0] = askWidth;
            unitSize[1] = askHeight;
            g.drawImage(askImage, DeviceScreen.WIDTH >> 1, cardY + 21 + (unitSize[1] >> 1), Graphics.BOTTOM | Graphics.HCENTER);
            g.setColor(0xFEF1BC);
            g.drawString("尚未开启", 34, 153, 0);
        }
        // 下一个兵种缩略图（偏右）
        int nextIndex = (selectedIndex + 1) % 20;
        // Unlocked neighbours are drawn from animSheet with arguments 2, 0 rather than from the
        // enemy's own sheet.
        if (unlockFlags[nextIndex] == 1)
            animSheet.paintFrame(g, 2, 0, 186, cardY + 30 + (unitSize[1] >> 1));
        else g.drawImage(askImage, 186, cardY + 30 + (unitSize[1] >> 1), Graphics.BOTTOM | Graphics.HCENTER);
        // 上一个兵种缩略图（偏左）
        nextIndex = (selectedIndex - 1 + 20) % 20;
        if (unlockFlags[nextIndex] == 1)
            animSheet.paintFrame(g, 2, 0, 54, cardY + 30 + (unitSize[1] >> 1));
        else g.drawImage(askImage, 54, cardY + 30 + (unitSize[1] >> 1), Graphics.BOTTOM | Graphics.HCENTER);
        // blinkTimer advances once per card paint; while the card has focus the frame is drawn
        // only on even counts so it blinks, and while the tab has focus it stays solid.
        blinkTimer++;
        if (cardFocus < 0 || (blinkTimer % 2 == 0))
            drawCardFrame(g, unitSize, 20);
        // A right word of 0 leaves only the left button.
        drawBottomBar(g, 7, 0);
    }

    /** 图鉴卡片边框 */
    private static void drawCardFrame(Graphics g, int[] size, int flag) {
        // The corners surround a box of the given size centred at (WIDTH/2, 106) with 2 px
        // padding; size {40, 30} gives y = 106 - 15 - 2 = 89 and bottom = 123.
        int x = (DeviceScreen.WIDTH >> 1) - (size[0] >> 1) - 2;
        int right = (DeviceScreen.WIDTH >> 1) + (size[0] >> 1) + 2;
        int y = 16 + 90 - (size[1] >> 1) - 2;
        int bottom = 16 + 90 + (size[1] >> 1) + 2;
        g.setColor(0xFFFFFF);
        // Each corner is a 6x2 bar plus a 2x6 bar, so the eight rectangles form four L-shaped
        // brackets.
        g.fillRect(x - 2, y - 2, 6, 2);
        g.fillRect(x - 2, y - 2, 2, 6);
        g.fillRect(right - 4, y - 2, 6, 2);
        g.fillRect(right, y - 2, 2, 6);
        g.fillRect(x - 2, bottom, 6, 2);
        g.fillRect(x - 2, bottom - 4, 2, 6);
        g.fillRect(right - 4, bottom, 6, 2);
        g.fillRect(right, bottom - 4, 2, 6);
    }

    /** 将值加上步长后，wrap around 实现首尾循环 */
    private int wrapIndex(int idx, int step) {
        // An empty name table would make the modulo divide by zero, so the index is returned
        // unchanged.
        if (0 >= unitNames.length) return idx;
        // Adding the length first keeps negative steps non-negative: wrapIndex(0, -1) = (0 - 1 +
        // 20) % 20 = 19, and wrapIndex(19, 1) = 0.
        return ((idx + step + unitNames.length) % unitNames.length);
    }

    /** 绘制带滚动效果的多行文本（超出区域时滚动显示） */
    private void drawWrappedText(String text, int width, int maxHeight, int x, int y, Graphics g) {
        // Lines wrap 10 px narrower than the clip width, which leaves a margin.
        String[] lines = GraphicsUtil.wrapText(text, Fonts.font, width - 10);
        g.setColor(0xFFF1C0);
        g.setFont(Fonts.font);
        // The clip keeps scrolled lines inside the box; the full-screen clip is restored at the
        // end so later drawing is not cut off.
        g.setClip(x, y, width, maxHeight);
        int drawY = y;
        // Text scrolls only when the wrapped lines are taller than the box; each call moves it up
        // by another scrollStep.
        if (maxHeight < lines.length * Fonts.lineHeight) {
            scrollBase++;
            drawY = y - scrollBase * scrollStep;
            // The test reduces to "offset > total text height", that is, the last line has left
            // the top; with 5 lines of 12 px it resets once the offset passes 60. After the reset
            // to -5, the next calls draw the text a few pixels below y before it scrolls up again.
            if (y - drawY - maxHeight > lines.length * Fonts.lineHeight - maxHeight)
                scrollBase = -5;
        }
        for (int i = 0; i < lines.length; i++)
            g.drawString(lines[i], x, drawY + i * Fonts.lineHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, DeviceScreen.WIDTH, DeviceScreen.HEIGHT);
    }

    /* ---- Screen 生命周期 ---- */

    @Override
    public final void init() {
        // Persisted state is reloaded on every entry; onChange changes these arrays in place, and
        // onKey hands them back to GameData on exit.
        upgradeLevels = GameData.getUpgradeLevels();
        towerCapUpgrades = GameData.getTowerCapUpgrades();
        // askImage must already be loaded at this point, so loadResources has to run before init.
        askHeight = askImage.getHeight();
        askWidth = askImage.getWidth();
        unlockFlags = GameData.getUnlockedEnemies();
        // Each entry starts on the grid tab, but the cursor position is kept.
        mode = 0;
    }

    @Override
    public final void loadResources() {
        LoadingScreen loading = this.gameData.getLoadingScreen();
        try {
            // There are five loading.tick calls in total, matching getLoadSteps.
            upgradeFlagImage = GraphicsUtil.loadImage("/main/upgradeFlag.png"); loading.tick();
            upgradeHonorImage = GraphicsUtil.loadImage("/main/upgradeHonor.png"); loading.tick();
            upgradeBulletImage = GraphicsUtil.loadImage("/main/upgradeBullet.png"); upgradeLineImage = GraphicsUtil.loadImage("/main/upgradeLine.png"); loading.tick();
            upgradeWordImage = GraphicsUtil.loadImage("/main/upgradeWord.png");
            animSheet = new SpriteAnimation("/", "p3", true);
            loading.tick();
            backgroundImage = GraphicsUtil.loadImage("/p2.png"); loading.tick();
            menuWordImage = GraphicsUtil.loadImage("/menu_word.png");
            arrowImage = GraphicsUtil.loadImage("/arrow.png");
            coinIcon = GraphicsUtil.loadImage("/iconm.png");
            moneyDigitsImage = GraphicsUtil.loadImage("/num_money.png");
            askImage = GraphicsUtil.loadImage("/ask.png");
            titleImage = GraphicsUtil.loadImage("/titleword.png");
            // The text box is recomputed: x = 27 - 17 = 10, width = 176 - 20 = 156, the top sits
            // just below the coin icon on the flag row, and the height reaches y 208 minus the
            // bottom strip and 2 px.
            descTextY = flagY + coinIcon.getHeight() + 1;
            descTextX = 27 + offsetX;
            descTextW = 176 - (descTextX << 1);
            descTextH = 208 - descTextY - backgroundImage.getHeight() - 2;
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public final void onEvent(int event) {
    }

    @Override
    public final void update() {
        super.update();
    }

    @Override
    public final void render(Graphics g) {
        // While a dialog is open it is painted alone, and nothing else of the screen is drawn that
        // frame.
        if (dialog.isVisible()) { dialog.paint(g); return; }

        DeviceScreen.clearScreen(g, 0x293A2C);

        // 上下两条底图
        int bgH = backgroundImage.getHeight();
        int bgW = backgroundImage.getWidth();
        int bottomY = DeviceScreen.HEIGHT - bgH;
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        GraphicsUtil.drawRegion(g, backgroundImage, 0, 0, bgW, bgH, Sprite.TRANS_MIRROR, bgW, 0, Graphics.TOP | Graphics.LEFT);
        // 标题图
        GraphicsUtil.drawRegion(g, DeviceScreen.WIDTH >> 1, 5, titleImage, 0, 0, 43, 15, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(backgroundImage, 0, bottomY, Graphics.TOP | Graphics.LEFT);
        GraphicsUtil.drawRegion(g, backgroundImage, 0, 0, bgW, bgH, Sprite.TRANS_MIRROR, bgW, bottomY, Graphics.TOP | Graphics.LEFT);

        if (mode == 0) {
            // ---- 网格模式 ----
            int[] nameSize = new int[] {6, 27};
            animSheet.paintFrame(g, 1, 0, 88, 104);
            // An underline under the left tab shows that the cursor is on the tab strip (row -1).
            if (cursorRow < 0) {
                g.setColor(0xF4F890);
                g.fillRect(26, 48, 60, 2);
            }

            // 绘制"升级"标签
            g.drawImage(upgradeWordImage, initGridX + offsetX - 4, initGridY + offsetY - 20, 0);

            // 绘制4x4成长网格
            for (int col = 0; col < 4; col++) {
                for (int row = 0; row < 4; row++) {
                    // upgradeLevels[col] counts the upgraded rows: rows below it are done, the row
                    // equal to it is the next purchase, and rows beyond it are locked. For
                    // example, level 2 shows rows 0-1 done, row 2 available and row 3 locked.
                    if (row < upgradeLevels[col]) {
                        // 已升级的格子：画格子图标 + 两条连接线
                        drawBulletIcon(g, gridLeft + gridStepX * col, gridTop + gridStepY * row, 0);
                        drawLineIcon(g, gridLeft + gridStepX * col + upgradeBulletImage.getWidth(),
                                gridTop + gridStepY * row - 3, 0);
                        drawLineIcon(g, gridLeft + gridStepX * col,
                                gridTop + gridStepY * row + upgradeBulletImage.getHeight() / 3, 2);
                    } else if (row == upgradeLevels[col]) {
                        // 当前可升级的格子：画格子图标 + 线
                        drawBulletIcon(g, gridLeft + gridStepX * col, gridTop + gridStepY * row, 1);
                        drawLineIcon(g, gridLeft + gridStepX * col + upgradeBulletImage.getWidth(),
                                gridTop + gridStepY * row - 3, 1);
                        drawLineIcon(g, gridLeft + gridStepX * col,
                                gridTop + gridStepY * row + upgradeBulletImage.getHeight() / 3, 3);
                    } else {
                        // 等待升级的格子：空状态
                        drawBulletIcon(g, gridLeft + gridStepX * col, gridTop + gridStepY * row, 2);
                        drawLineIcon(g, gridLeft + gridStepX * col + upgradeBulletImage.getWidth(),
                                gridTop + gridStepY * row - 3, 1);
                        drawLineIcon(g, gridLeft + gridStepX * col,
                                gridTop + gridStepY * row + upgradeBulletImage.getHeight() / 3, 3);
                    }
                }
                // 每列的战术旗帜（等级未满4=2 等于4=1 超过4=0 光标悬停=3）
                if (upgradeLevels[col] < 4) drawFlagIcon(g, flagX + gridStepX * col, flagY, 2);
                else if (upgradeLevels[col] == 4) drawFlagIcon(g, flagX + gridStepX * col, flagY, 1);
                else drawFlagIcon(g, flagX + gridStepX * col, flagY, 0);
                // 光标在战术行时，高亮当前列的旗帜
                if (cursorRow == 4 && cursorCol < 4 && cursorCol >= 0)
                    drawFlagIcon(g, flagX + gridStepX * cursorCol, flagY, 3);
            }
            // 网格内部光标（随方向键移动）
            if (cursorRow >= 0 && cursorRow <= 0x3 && cursorCol <= 0x3)
                drawBulletIcon(g, gridLeft + gridStepX * cursorCol, gridTop + gridStepY * cursorRow, 3);

            /* ---- 特殊塔等级上限列 ---- */
            for (int row = 0; row < 4; row++) {
                if (towerCapUpgrades[row] == 1)
                    // 已升级=0 可升级=1 未开启=2
                    drawHonorIcon(g, gridRight, gridBottom + gridStepY * row, 0);
                else if (upgradeLevels[0] > row && upgradeLevels[1] > row && upgradeLevels[2] > row && upgradeLevels[3] > row)
                    drawHonorIcon(g, gridRight, gridBottom + gridStepY * row, 1);
                else
                    drawHonorIcon(g, gridRight, gridBottom + gridStepY * row, 2);
            }
            if (cursorCol == 4 && cursorRow < 4 && cursorRow >= 0)
                drawHonorIcon(g, gridRight, gridBottom + gridStepY * cursorRow, 3);

            // 光标所在位置对应的说明文字
            if (cursorCol >= 0 && cursorCol < 4 && cursorRow >= 0 && cursorRow < 4) {
                // Column 3 is base health and uses bonusPercentB; the other three columns share
                // bonusPercentA.
                if (cursorCol == 3) {
                    System.out.println("1");
                    drawWrappedText(
                            (towerBonusTexts[cursorCol] + bonusPercentB[cursorRow + 1] + "%"),
                            descTextW, descTextH, descTextX, descTextY, g);
                } else {
                    System.out.println("2");
                    drawWrappedText(
                            (towerBonusTexts[cursorCol] + bonusPercentA[cursorRow + 1] + "%"),
                            descTextW, descTextH, descTextX, descTextY, g);
                }
            }
            if (cursorCol == 4 && cursorRow < 4 && cursorRow >= 0) {
                System.out.println("3");
                drawWrappedText(towerDescTexts[cursorRow], descTextW, descTextH, descTextX, descTextY, g);
            }
            if (cursorRow == 4 && cursorCol < 4) {
                System.out.println("4");
                drawWrappedText(skillTexts[cursorCol], descTextW, descTextH, descTextX, descTextY, g);
            }
            // 显示当前荣誉数量
            g.drawImage(coinIcon, gridRight, flagY, 0);
            GraphicsUtil.drawNumber(g, moneyDigitsImage, ("" + GameData.getHonour()),
                    gridRight + coinIcon.getWidth() + 3, flagY + 5,
                    moneyDigitsImage.getWidth(), moneyDigitsImage.getHeight() / 10);

            // The right button (frame row 4) appears only while the cursor is inside the grid.
            if (cursorRow < 0)
                drawBottomBar(g, 7, 0);
            else
                drawBottomBar(g, 7, 4);
        }
        else if (mode == 1) {
            // ---- 图鉴模式 ----
            int[] nameSize = new int[] {6, 27};
            // nameSize only supplies a paint position here.
            animSheet.paintFrame(g, 1, 0, nameSize[0], nameSize[1]);
            if (cardFocus < 0) {
                g.setColor(0xF4F890);
                g.fillRect(132, 48, 60, 2);
            }
            drawUnitCard(g);
        }
        // Each help text is shown once: the note flag is cleared and saved right after the dialog
        // opens, and render returns early while it is visible.
        if (GameData.notes[1] == 1 && mode == 0) {
            dialog.showSized(-1, helpTexts[0], 3, this, 146, 138);
            GameData.notes[1] = 0;
            GameData.save();
        }
        else if (GameData.notes[2] == 1 && mode == 1) {
            dialog.showSized(-1, helpTexts[1], 3, this, 146, 138);
            GameData.notes[2] = 0;
            GameData.save();
        }
    }

    /* ---- 底部菜单条 ---- */

    /** 绘制底部菜单：左侧按钮，以及 rightWord 不为0时的右侧按钮 */
    private void drawBottomBar(Graphics g, int leftWord, int rightWord) {
        // The left button always uses source y 105 (7 × 15) whatever leftWord is; the right button
        // uses row rightWord × 15, so 4 gives y 60.
        GraphicsUtil.drawRegion(g, 3, 203, menuWordImage, 0, 105, 30, 15, Graphics.BOTTOM | Graphics.LEFT);
        if (rightWord != 0) {
            GraphicsUtil.drawRegion(g, 173, 203,
                    menuWordImage, 0, rightWord * 15, 30, 15, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    @Override
    public final int getLoadSteps() { return 5; }

    @Override
    public final void unloadResources() {

        upgradeFlagImage = null;
        upgradeHonorImage = null;
        upgradeBulletImage = null;
        upgradeLineImage = null;
        upgradeWordImage = null;
        // animSheet is released explicitly; the other resources are dropped by nulling them.
        if (animSheet != null) {
            animSheet.release();
            animSheet = null;
        }
        unitSheet = null;
        // Resetting the cached index makes drawUnitCard rebuild unitSheet after the next load.
        unitSheetIndex = -1;
        backgroundImage = null;
        menuWordImage = null;
        arrowImage = null;
        coinIcon = null;
        moneyDigitsImage = null;
        askImage = null;
        titleImage = null;
        units = null;
    }

    @Override
    public final void onChange(int ownerId, int button) {
        // The upgrade confirmation opened in onKey uses id 0 and flags 24, which contain bit 8;
        // the notice dialogs use id 1 and flags 4.
        if (ownerId != 0) return;
        if ((button & 8) == 8) {
            // The cursor cannot move while the dialog is open because onKey forwards keys to it,
            // so cursorRow still names the confirmed row. The level becomes cursorRow + 1, and the
            // cost repeats onKey's formula; row 4 (a tactic) costs 10 + 20 = 30.
            if (cursorCol >= 0 && cursorCol < 4) {
                upgradeLevels[cursorCol]++;
                GameData.setHonour(GameData.getHonour() - ((cursorRow * 5) + 10));
                GameData.save();
            } else if (cursorCol == 4) {
                // Cap rows cost five more than grid rows, so cap row 2 costs 15 + 10 = 25.
                towerCapUpgrades[cursorRow] = 1;
                GameData.setHonour(GameData.getHonour() - ((cursorRow * 5) + 15));
                GameData.save();
            }
        }
    }

    @Override
    public final void onKey(int key) {
        // While a dialog is open, keys go only to the dialog, and nothing else is handled,
        // including the exit key.
        if (dialog.isVisible()) {
            dialog.keyPressed(key);
            return;
        }
        if (mode == 0) {  // 网格模式
            final int K_LEFT        = -3;
            final int K_RIGHT       = -4;
            final int K_UP          = -1;
            final int K_DOWN        = -2;
            final int K_SOFT_RIGHT  = -7;
            final int K_0           = '0';
            // On the tab strip, left or right switches to the codex tab.
            if ((cursorRow < 0) && ((key == K_LEFT) || (key == K_RIGHT))) {
                mode = 1;
            } else {
                // Any other key restarts the description scroll so the new text starts at the top.
                scrollBase = 0;
                switch (key) {
                    case K_0:
                        // Sets honour to 99 only while GameData.firstRun is true.
                        if (GameData.firstRun) {
                            GameData.setHonour(99);
                            GameData.save();
                        }
                        break;
                    case K_LEFT:
                        if (cursorCol >= 1) cursorCol--;
                        break;
                    case K_RIGHT:
                        // The tactic row has no cap cell, so right stops at column 3 there.
                        if ((cursorRow != 4) || (cursorCol != 3)) {
                            if (cursorCol < 4) cursorCol++;
                        }
                        break;
                    case K_UP:
                        // Up can reach -1, the tab strip; down from there returns to row 0.
                        if (cursorRow >= 0) cursorRow--;
                        break;
                    case K_DOWN:
                        // Column 4 has no tactic row, so down stops at row 3 there.
                        if ((cursorCol != 4) || (cursorRow != 3)) {
                            if (cursorRow < 4) cursorRow++;
                        }
                        break;
                    case K_SOFT_RIGHT:
                        if (cursorRow < 0) break;

                        if (cursorCol >= 0 && cursorCol < 4) {
                            // Only the row equal to the column's level can be bought: higher rows
                            // are locked and lower rows are already done.
                            if ((cursorRow - upgradeLevels[cursorCol]) > 0) {  // 前一级尚未升级
                                dialog.show(1, "尚未开启", 4, this);
                                break;
                            }
                            if ((cursorRow - upgradeLevels[cursorCol]) < 0) {  // 该级已升级
                                dialog.show(1, "已经升级过了", 4, this);
                                break;
                            }
                        }
                        if (cursorCol == 4) {  // 特殊塔等级上限：要求四列都已达到对应等级
                            if (towerCapUpgrades[cursorRow] == 1) {
                                dialog.show(1, "已经升级过了！", 4, this);
                                break;
                            }
                            // Every column must be at level >= row + 1 before this cap row can be
                            // bought.
                            if (upgradeLevels[0] < cursorRow + 1
                                    || upgradeLevels[1] < cursorRow + 1
                                    || upgradeLevels[2] < cursorRow + 1
                                    || upgradeLevels[3] < cursorRow + 1) {
                                dialog.show(1, "尚未开启！", 4, this);
                                break;
                            }
                        }
                        // For example, column 1 row 2 costs 20 and cap row 3 costs 30; if honour
                        // is lower, a notice is shown instead of the confirmation.
                        int cost = 0;
                        if (cursorCol < 4) cost = 10 + cursorRow * 5;  // 塔威力/攻速/范围/基地血量
                        if (cursorCol == 4) cost = 15 + cursorRow * 5;  // 特殊塔等级上限
                        if (cost > GameData.getHonour()) {
                            String hint = "需要荣誉" + cost + "。荣誉不够！";
                            dialog.show(1, hint, 4, this);
                            break;
                        }
                        String hint = "需要荣誉" + cost + "。是否升级？";
                        // Opens the confirmation; its answer arrives in onChange, which deducts
                        // the honour.
                        dialog.show(0, hint, 24, this);
                        break;
                    default:
                        break;
                }
            }
        }
        else {  // 图鉴模式
            // cardFocus < 0 means the tab strip has focus: left or right returns to the grid, and
            // down gives the card focus.
            if (cardFocus < 0) {
                if (key != -3 && key != -4) {
                    if (key == -2) {
                        cardFocus = 1;
                        cardOffset = 0;
                    }
                } else {
                    mode = 0;
                }
            } else {
                switch (key) {
                    case -4:
                    case Canvas.KEY_NUM6:
                        scrollBase = 0;
                        animTick = 0;
                        // cardOffset is clamped to 0..4, while selectedIndex wraps through all 20
                        // entries.
                        if (cardOffset < 4) cardOffset++;
                        else cardOffset = 4;
                        selectedIndex = wrapIndex(selectedIndex, 1);
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        scrollBase = 0;
                        animTick = 0;
                        if (cardOffset > 0) cardOffset--;
                        else cardOffset = 0;
                        selectedIndex = wrapIndex(selectedIndex, -1);
                        break;
                    // Up returns focus to the tab strip.
                    case -1:
                        cardFocus = -1;
                        break;
                    default:
                        break;
                }
            }
        }
        // The left soft key leaves to another screen from either tab and saves the grid state.
        if (key == -6) {
            this.sceneManager.changeScreen(1, 5, 0);
            GameData.setUpgradeLevels(upgradeLevels);
            for (int col = 0; col < upgradeLevels.length; col++) {
                // Level 5 means the column's tactic was bought; each column passes its own tactic
                // id to unlockTactic.
                if (upgradeLevels[col] > 4) {
                    switch (col) {
                        case 0:
                            GameData.unlockTactic(3, 1);
                            break;
                        case 1:
                            GameData.unlockTactic(4, 1);
                            break;
                        case 2:
                            GameData.unlockTactic(1, 1);
                            break;
                        case 3:
                            GameData.unlockTactic(5, 1);
                            break;
                        default:
                            break;
                    }
                }
            }
            GameData.setTowerCapUpgrades(towerCapUpgrades);
        }
    }

    @Override
    public final void setState(int state) { super.setState(state); }
}
