/*
 * Holds shared screen constants: one small, plain system font, which is also used as the default,
 * and its line height, the fixed view and soft-key sizes, and the mission text for each level. The
 * static block sets the font fields once, when the class loads, before anything reads them.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * 游戏使用的字体、行高、界面尺寸和各关任务文字
 */
public final class Fonts {
    public static final Font font;
    public static final Font defaultFont;
    public static final int lineHeight;
    /** 地图视口高度：25 像素的顶栏与 23 像素的底栏之间 */
    public static final int viewHeight = 160;
    public static final int softKeyHeight = 23;
    /** 每关的任务，顺序与 GameView.rewardClaimed 相同 */
    public static final String[][] missionTexts = {
        {"击毙第12波敌人", "坚守到最后一波"},
        {"击毙第8波敌人", "坚守到最后一波"},
        {"击毙第12波敌人", "不让步兵进入基地"},
        {"不让飞机进入基地", "坚守到第20波"},
        {"坚守到最后一波", "击毙第25波敌人"},
        {"击毙第15波敌人"},
        {"击毙第11波敌人", "不让敌人进入基地"},
        {"不让飞机进入基地", "击毙第25波敌人", "战斗结束时基地完好无损"},
        {"击毙第20波敌人", "坚守到最后一波", "战斗结束时金钱不少于100"},
    };

    static {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        defaultFont = font;
        // The line height comes from the device's small system font, so it can differ between
        // phones.
        lineHeight = font.getHeight();
    }
}
