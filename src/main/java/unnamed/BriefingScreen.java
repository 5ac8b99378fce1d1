/*
 * Shows one story chapter as pages of text: each line fades in through colorPalette, whose last
 * entry is 0 (black), then the whole page fades out and the next page follows until the text runs
 * out. loadResources must run before init, since init wraps chapters[chapterIndex]. init resets
 * the page and fade counters, update steps the fade in mode 1 (reveal) or mode 0 (fade out), and
 * render draws from the same counters. Finishing the last page or key -7 switches to scene
 * nextScene.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BriefingScreen extends Screen {
	private String[] chapters;
	private String[] lines;
	private int textX = 27;
	private int textY = 72;
	private int lineWidth = 180;
	private int areaHeight = 150;
	private int visibleLines;
	private int linesPerPage;
	/**
	 * Static and never set here; init reads chapterIndex and exitToNext reads nextScene.
	 */
	static int chapterIndex;
	static int nextScene;
	private int revealedLines;
	private int pageIndex;
	private int colorIndex;
	private Image decoration;
	private Image menuWordImage;
	private SpriteAnimation backgroundSprite;
	private int mode = 1;
	private int[] colorPalette;
    public BriefingScreen(GameData gameData) {
        super(gameData);
        colorPalette = new int[]{
                12303291, 11184810, 10066329, 8947848, 7829367, 6710886, 5592405, 4473924, 3355443, 2236962,
                1118481, 0
        };
        colorIndex = 0;
        // These assignments run after the field initializers, so 24, 47, 128 and 114 are the
        // values actually used.
        textX = 24;
        textY = 47;
        lineWidth = 128;
        areaHeight = 114;
    }

    public final void init() {
        mode = 1;
        colorIndex = 0;
        revealedLines = 0;
        pageIndex = 0;
        lines = GraphicsUtil.wrapText(chapters[chapterIndex], Fonts.font, new char[] {'#'}, lineWidth);
        // For areaHeight 114 and a line height of 16, a page holds 7 lines.
        linesPerPage = areaHeight / Fonts.lineHeight;
        // Lines on the current page: a full page or whatever remains, so 20 lines give pages of 7,
        // 7 and 6.
        visibleLines = linesPerPage < lines.length - pageIndex * linesPerPage ? linesPerPage : lines.length - pageIndex * linesPerPage;
    }

    private void drawFrame(Graphics g) {
        DeviceScreen.clearScreen(g, 2701868);
        g.setColor(10986109);
        g.fillRect(21, 45, 134, 118);
        backgroundSprite.paintFrame(g, 0, 0, 88, 104);
    }

    public final void onKey(int key) {
        switch (key) {
            case -7:
                exitToNext();
                break;
            case -6:
            case -5:
            case -4:
            case -3:
            case -2:
            case -1:
            default:
                break;
        }
    }

    public final void render(Graphics graphics) {
        if (this.mode == 1) {
            drawFrame(graphics);
            // Lines before revealedLines are drawn black, the line at revealedLines in the current
            // fade colour, and later lines not at all.
            for (int i = 0; i < visibleLines; i++) {
                if (i < revealedLines) {
                    graphics.setColor(0);
                    graphics.drawString(lines[i + pageIndex * linesPerPage], textX, textY + i * Fonts.lineHeight, Graphics.TOP | Graphics.LEFT);
                } else if (i == revealedLines) {
                    graphics.setColor(colorPalette[colorIndex]);
                    graphics.drawString(lines[i + pageIndex * linesPerPage], textX, textY + i * Fonts.lineHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            drawFrame(graphics);
            // Index 0 is the palette's first entry, so the text is hidden entirely at the last
            // step of the fade-out.
            if (colorIndex != 0) {
                for (int i = 0; i < visibleLines; i++) {
                    graphics.setColor(colorPalette[colorIndex]);
                    graphics.drawString(lines[i + pageIndex * linesPerPage], textX, textY + i * Fonts.lineHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        graphics.drawImage(decoration, 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setFont(Fonts.font);
        graphics.setColor(12369512);
        GraphicsUtil.drawRegion(graphics, 173, 203, menuWordImage, 0, 165, 30, 15, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public final int getLoadSteps() {
        return super.getLoadSteps();
    }

    public final void loadResources() {
        try {
            backgroundSprite = new SpriteAnimation("/main", "book176", true);
            decoration = GraphicsUtil.loadImage("/p2.png");
            menuWordImage = GraphicsUtil.loadImage("/menu_word.png");
            chapters = GraphicsUtil.split(GraphicsUtil.readText(this, "/conversation/storyTalk.txt"), '$');
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public final void update() {
        if (mode == 1) {
            // 逐行淡入显示文字
            if (revealedLines > visibleLines) {
                // revealedLines only exceeds visibleLines one full palette cycle after the last
                // line turns black, so the complete page stays visible for 12 extra updates before
                // fading out.
                mode = 0;
                colorIndex = colorPalette.length - 1;
                return;
            }
            // Each line takes 12 updates, one per palette entry, before it counts as revealed.
            colorIndex++;
            if ((colorIndex >= colorPalette.length)) {
                colorIndex = 0;
                revealedLines++;
            }
        } else {
            // 整页淡出后翻到下一页
            colorIndex--;
            if (colorIndex < 0) {
                mode = 1;
                revealedLines = 0;
                pageIndex++;
                visibleLines = linesPerPage < lines.length - pageIndex * linesPerPage ? linesPerPage : lines.length
                        - pageIndex * linesPerPage;
                colorIndex = 0;
                // A page with no lines left means the chapter is over.
                if (visibleLines <= 0) {
                    exitToNext();
                }
            }
        }
    }

    public final void unloadResources() {
        decoration = null;
        menuWordImage = null;
        lines = null;
        chapters = null;
        if (backgroundSprite != null) {
            backgroundSprite.release();
        }
        backgroundSprite = null;
    }

    public final void onEvent(int event) {}

    public final void setState(int state) {}

    private void exitToNext() {
        this.sceneManager.changeScreen(1, nextScene, 0);
    }
}
