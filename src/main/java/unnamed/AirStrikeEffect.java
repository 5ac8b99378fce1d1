/*
 * Plays a two-phase air strike: rows of soldiers scroll up the screen, then an explosion animation
 * plays once at each of seven random spots. update advances the shared state field and the phase
 * counters, while paint draws whichever phase state selects. Leaving phase 0 calls owner.reset(),
 * and the end of phase 1 sets finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 士兵行进与爆炸的动画效果类
 */
public final class AirStrikeEffect extends TacticEffect {
    private Image background;
    /**
     * 0 is the soldier scroll and 1 the explosions; update only ever moves it from 0 to 1.
     */
    private int state = 0;                      //当前阶段
    /**
     * Starts at DeviceScreen.HEIGHT, just below the screen, and drops by 10 each update.
     */
    private int posY;                           //士兵图片的纵坐标
    //第一阶段的处理变量，用于显示士兵移动动画效果
    private SpriteAnimation soldierSprite;
    private int columnWidth;
    private int columnStep;
    private int soldierFrame;
    private int[] soldierX;
    private int[] soldierYOffset;
    private int rowSpacing;
    private int spriteHeight;
    //第二阶段的处理代码用于显示爆炸动画
    private SpriteAnimation explosionSprite;
    private int[][] explosionPositions;
    private int explosionIndex;
    private int explosionTick;

    public AirStrikeEffect(Tactic tactic) {
        super(tactic);
		//第一阶段处理变量初始化
        columnWidth = DeviceScreen.WIDTH / 3;
        columnStep = DeviceScreen.WIDTH / 4;
        // Two rows: two soldiers at the thirds of the width and three at the quarters, so a
        // 240-wide screen gives x values 80, 160, 60, 120 and 180.
        soldierX = new int[]{columnWidth, columnWidth << 1, columnStep, columnStep << 1, columnStep * 3};
        // The three quarter-column soldiers are drawn 50 pixels lower, forming a second row.
        soldierYOffset = new int[]{0, 0, 50, 50, 50};
        rowSpacing = 50;
        spriteHeight = 43;
        //第二阶段处理变量初始化
        explosionPositions = new int[][]{
                {columnStep * GraphicsUtil.random(1, 4), DeviceScreen.HEIGHT / 2 - 30 + GraphicsUtil.random(0, 30)},
                {columnStep * GraphicsUtil.random(1, 4), DeviceScreen.HEIGHT / 2 - 30 + GraphicsUtil.random(0, 30)},
                {columnStep * GraphicsUtil.random(1, 4), DeviceScreen.HEIGHT / 2 - 30 + GraphicsUtil.random(0, 30)},
                {columnStep * GraphicsUtil.random(1, 4), DeviceScreen.HEIGHT / 2 - 30 + GraphicsUtil.random(0, 30)},
                {columnStep * GraphicsUtil.random(1, 4), DeviceScreen.HEIGHT / 2 - 30 + GraphicsUtil.random(0, 30)},
                {columnStep * GraphicsUtil.random(1, 4), DeviceScreen.HEIGHT / 2 - 30 + GraphicsUtil.random(0, 30)},
                {columnStep * GraphicsUtil.random(1, 4), DeviceScreen.HEIGHT / 2 - 30 + GraphicsUtil.random(0, 30)}
        };

        state = 0;
        posY = DeviceScreen.HEIGHT;

        try {
            soldierSprite = new SpriteAnimation("/soldier", new StringBuffer().append("soldier").append(Soldier.changeMapIndex(17)).toString(), true);
            explosionSprite = new SpriteAnimation("/missile", "baozha", true);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public final void update() {
        switch (state) {
            case 0:
                posY = posY - 10;        //图片整体坐标移动
                soldierFrame++;         //士兵动画帧变量加
                if (soldierFrame >= soldierSprite.getFrameCount(0))
                    soldierFrame = 0;    //更新士兵图片当前动画帧
                //图片已经完全移动到屏幕外
                if (posY < -(rowSpacing + spriteHeight)) {
                    // Phase 0 ends once even the lower row, offset by rowSpacing plus the sprite
                    // height 43, is above the top; with HEIGHT 200 that happens after 30 updates,
                    // at posY -100 < -93.
                    state = 1;
                     owner.reset();
                }
                break;
            case 1:
                int frameCount = explosionSprite.getFrameCount(0);
                explosionTick++;

                //每播完一遍爆炸动画就换到下一个位置
                if (explosionTick >= frameCount) {
                    // explosionTick is also the frame index paint draws, so one full pass of the
                    // animation is spent at each position before moving on.
                    explosionTick = 0;
                    explosionIndex++;
                    // After the seventh position the index wraps to 0 and the effect reports
                    // itself finished.
                    if (explosionIndex > explosionPositions.length - 1) {
                        explosionIndex = 0;
                        finished = true;        //爆炸动画完成
                    }
                }
                break;
        }
    }

    public final void paint(Graphics graphics) {
         switch (state) {
            case 0:
                for (int i = 0; i < soldierX.length; i++)
                    soldierSprite.paint(graphics, 0, soldierFrame, soldierX[i], posY + soldierYOffset[i]);
                break;
            case 1:
                explosionSprite.paint(graphics, 0, explosionTick, explosionPositions[explosionIndex][0], explosionPositions[explosionIndex][1]);
                break;
        }
    }

    public final void release() {
        super.release();
        background = null;
        soldierSprite.release();
        soldierSprite = null;
        explosionSprite.release();
        explosionSprite = null;
    }
}
