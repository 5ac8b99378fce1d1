/*
 * Shows the chapter map with nine flagged points, a crosshair that eases toward the chosen point,
 * the chapter name between two arrows, and soft-key labels. init takes GameData.getMaxLevel as the
 * unlock index and puts both selection indices there. onKey moves the selection with wrap-around
 * and calls updateTargets, and render then animates the cursor from shownChapter's point toward
 * selectedChapter's. Keys are ignored until the two indices match again. Picking a playable
 * chapter passes its index on and changes screen, while a locked one opens the popup dialog, which
 * then takes all keys and drawing.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ChapterSelect extends Screen implements Listener {
    private PopupDialog dialog = new PopupDialog();
    //关卡名称
    private String[] chapterNames = new String[]{"1.珍珠港战役","2.菲律宾之战","3.威克岛之战","4.珊瑚海战役","5.瓜岛争夺战","6.中途岛海战","7.莱特湾之战","8.琉璜岛战役","9.冲绳岛战役"};
    //地图关卡点
    private int[][] chapterPositions = new int[][]{{160,46},{2,111},{87,74},{107,127},{84,112},{128,38},{37,122},{59,67},{61,44}};
    /**
     * Chapters below this index draw flag frame 2, this index frame 1 and higher ones frame 0;
     * only indices up to this one can be started.
     */
    private int unlockedChapter = 0;
    /**
     * Added to the cursor's point when drawing the crosshair, shifting it from the flag's top-left
     * corner.
     */
    private int offsetX = 3, offsetY = 17;
    private Image flagImage, backgroundImage, arrowImage, mapImage, titleImage;
    /**
     * selectedChapter is the chosen chapter and shownChapter the one the cursor last settled on;
     * while they differ, render eases the cursor and onKey ignores keys. Both start at 0, since
     * selectedChapter is still 0 when shownChapter is initialised.
     */
    private int selectedChapter, shownChapter = selectedChapter;
    /**
     * Declared after chapterPositions, so that array already exists when these initialisers read
     * it.
     */
    private int cursorX = chapterPositions[shownChapter][0], cursorY = chapterPositions[shownChapter][1];
    private int targetX,targetY;
    private Image selectBackImage;
    private Image menuWordImage;
    
    public ChapterSelect(GameData gameData) {
        super(gameData);
    }

    public final int getLoadSteps() {
        return 5;
    }

    public final void init() {
        unlockedChapter = GameData.getMaxLevel();
        // A stored level above 8, the last index, starts the selection one below it, e.g. 9 gives
        // 8.
        if( unlockedChapter>8 ) {
        	shownChapter = unlockedChapter-1;
        	selectedChapter = unlockedChapter-1;
        } else {
        	shownChapter = unlockedChapter;
        	selectedChapter = unlockedChapter;
        }
        
        
        // Both indices are equal here, so cursor and target coincide and no animation runs.
        updateTargets();
    }

    public final void update() {
    }

    private void drawFlag(Graphics g, int chapter, int state) {
        // The flag sheet holds three equal frames side by side; a 48 px sheet gives 16 px frames,
        // and state 2 starts at x 32.
        int width = flagImage.getWidth() / 3;
        int height = flagImage.getHeight();

        GraphicsUtil.drawRegion(g, chapterPositions[chapter][0], chapterPositions[chapter][1], flagImage, width * state, 0, width, height, Graphics.TOP | Graphics.LEFT);
    }

    public final void loadResources() {
        // A failing load is printed and the images after it stay null; render has a fallback only
        // for selectBackImage.
        try {
            flagImage = GraphicsUtil.loadImage("/main/battleFlag.png");
            backgroundImage = GraphicsUtil.loadImage("/p2.png");
            arrowImage = GraphicsUtil.loadImage("/main/arrow.png");
            mapImage = GraphicsUtil.loadImage("/main/map.png");
            titleImage = GraphicsUtil.loadImage("/titleword.png");
            menuWordImage = GraphicsUtil.loadImage("/menu_word.png");
            selectBackImage = GraphicsUtil.loadImage("/main/selectBack.png");
            
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void unloadResources() {
    	flagImage = backgroundImage = selectBackImage = arrowImage = mapImage = titleImage = null;
        menuWordImage = null;
    }

    /**
     * Runs after each key, so the cursor restarts at shownChapter's point and heads for
     * selectedChapter's.
     */
    private void updateTargets() {
        cursorX = chapterPositions[shownChapter][0];
        cursorY = chapterPositions[shownChapter][1];
        targetX = chapterPositions[selectedChapter][0];
        targetY = chapterPositions[selectedChapter][1];
    }

    public final void render(Graphics g) {
        // An open dialog replaces the whole screen, and the cursor animation pauses meanwhile.
        if (dialog.isVisible()) {
            dialog.paint(g);
            return;
        }
        DeviceScreen.clearScreen(g, 0);
        g.drawImage(mapImage, 0, 24, Graphics.TOP | Graphics.LEFT);
        // update cursor position
        if (selectedChapter != shownChapter) {
        	// Per render call the cursor moves a third of the remaining gap, truncated; going from
        	// x 2 to 160 the steps are 52, 35, 23, 16, 10, 7, 5, 3, 2, 1, 1. Once both gaps are
        	// within 3 px it snaps to the point and ends the move, since gaps of 1 or 2 would give
        	// steps of 0 and the move would never finish.
        	cursorX += (targetX - cursorX) / 3;
        	cursorY += (targetY - cursorY) / 3;
        	if (targetX - cursorX <= 3 && targetX - cursorX >= -3 && targetY - cursorY <= 3 && targetY - cursorY >= -3) {
        		shownChapter = selectedChapter;
        		cursorX = chapterPositions[selectedChapter][0];
        		cursorY = chapterPositions[selectedChapter][1];
        	}
        }
        // The crosshair is a full-width horizontal line and a 161 px vertical line from y 24, the
        // map's top.
        int x = cursorX + offsetX, y = cursorY + offsetY;
        g.setColor(0xFFFFFF);
        g.fillRect(0, y, 176, 1);
        g.fillRect(x, 24, 1, 161);
        for (int i = 0; i < chapterNames.length; i++) {
            if (i < unlockedChapter) {
                drawFlag(g, i, 2);
            } else if (i == unlockedChapter) {
                drawFlag(g, i, 1);
            } else {
                drawFlag(g, i, 0);
            }
        }

        // 背景
        int h = backgroundImage.getHeight();
        // The frame image is drawn at the top and bottom edges, each with a mirrored copy to its
        // right at x w, after the map so it covers the map where they overlap.
        int w= backgroundImage.getWidth();
        int y0,x0=0;
        y0=0;
        // top
        g.drawImage(backgroundImage, x0, y0, Graphics.TOP | Graphics.LEFT);
        // mirrored copy
        GraphicsUtil.drawRegion(g, backgroundImage, 0, 0, w, h, Sprite.TRANS_MIRROR, w, y0, Graphics.TOP | Graphics.LEFT);
        y0= DeviceScreen.HEIGHT - h;
        // bottom
        g.drawImage(backgroundImage, x0, y0, Graphics.TOP | Graphics.LEFT);
        // mirrored copy
        GraphicsUtil.drawRegion(g, backgroundImage, 0, 0, w, h, Sprite.TRANS_MIRROR, w, y0, Graphics.TOP | Graphics.LEFT);

        // draw title
        GraphicsUtil.drawRegion(g, DeviceScreen.WIDTH >> 1, 4, titleImage, 0, 16, 57, 15, Graphics.TOP | Graphics.HCENTER);
        // 下方的标题
        // draw arrows
        Font font = g.getFont();
        // Half the font height centres the bar, arrows and name on the row ending at y 185.
        int fontHalfHeight = font.getHeight() >> 1;
        // The arrow image holds two frames stacked vertically: the top one is drawn at x 28, and
        // the bottom one ends at x 148.
        int arrowX, width = arrowImage.getWidth(), height = arrowImage.getHeight() >> 1;
        int arrowY = 185 - fontHalfHeight;
        arrowX = 148 - width;
        
        // draw select back
        if( selectBackImage != null ) {
        	// Without its image, a flat 0x526953 strip one font line high, ending at y 185, is
        	// filled instead.
        	g.drawImage( selectBackImage, 0, arrowY, Graphics.VCENTER | Graphics.LEFT );
        } else {
        	g.setColor(0x526953);
        	g.fillRect(0, 185 - Fonts.lineHeight, 176, Fonts.lineHeight);
        }
        GraphicsUtil.drawRegion(g, arrowImage, 0, 0, width, height, Sprite.TRANS_NONE, 28, arrowY - 2, Graphics.VCENTER | Graphics.LEFT);
        GraphicsUtil.drawRegion(g, arrowImage, 0, height, width, height, Sprite.TRANS_NONE, arrowX, arrowY - 2, Graphics.VCENTER | Graphics.LEFT);

        // draw text
        if (selectedChapter > unlockedChapter) {
            // Locked chapters, beyond unlockedChapter, show their name in 0xBAC066 instead of
            // white.
            g.setColor(0xBAC066);
            g.drawString(chapterNames[selectedChapter], DeviceScreen.WIDTH >> 1, arrowY - fontHalfHeight, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.setColor(0xFFFFFF);
            g.drawString(chapterNames[selectedChapter], DeviceScreen.WIDTH >> 1, arrowY - fontHalfHeight, Graphics.TOP | Graphics.HCENTER);
        }
        
     //绘制返回
        GraphicsUtil.drawRegion(g, 173, 204, 
        		menuWordImage, 0, 30, 30, 15, Graphics.BOTTOM|Graphics.RIGHT);
        //绘制选中
        if (selectedChapter <= unlockedChapter) {
        	// The bottom-left label shows only when the selection can be started, matching the
        	// check in onKey.
        	GraphicsUtil.drawRegion(g, 3, 204, 
        			menuWordImage, 0, 105, 30, 15, Graphics.BOTTOM|Graphics.LEFT);
        } 
        
        
    }

    public final void setState(int state) {
    }

    public final void onEvent(int event) {
    }

    public final void onChange(int ownerId, int button) {
    }

    public final void onKey(int keyCode) {
    	// An open dialog takes every key until it closes.
    	if(dialog.isVisible()) {
    		dialog.keyPressed(keyCode);
    		return;
    	}
        // ignore keys while the cursor is still moving
        if (selectedChapter != shownChapter) {
            return;
        }
        // Key -6 on a locked chapter does nothing, while -5 and the 5 key still open the dialog
        // below.
        if (selectedChapter > unlockedChapter) {
            if (keyCode == -6) {
                return;
            }
        }
        switch (keyCode) {
            // Left past chapter 0 wraps to 8 and right past 8 wraps to 0, locked chapters
            // included.
            case -3:
            case Canvas.KEY_NUM4:
                selectedChapter--;
                if(selectedChapter < 0) {
                	selectedChapter = chapterNames.length - 1;
                }
                break;
            case -4:
            case Canvas.KEY_NUM6:
                selectedChapter++;
                if(selectedChapter >= chapterNames.length) {
                	selectedChapter = 0;
                }
                break;
            case -5:
            case -6:
            case Canvas.KEY_NUM5:
                // A playable chapter's index goes to the GameView from gameData.getState(5) and to
                // BriefingScreen, with nextScene 6, before changeScreen(1, 8, 0).
                if (selectedChapter > unlockedChapter) {
                	dialog.showText("当前关卡未激活",4, this);
                } else {
                	GameView gameView = (GameView)gameData.getState(5);
                	gameView.stageId = selectedChapter;
                    BriefingScreen.chapterIndex=selectedChapter;
                    BriefingScreen.nextScene=6;
                    sceneManager.changeScreen(1, 8, 0);
                }
                break;
            case -7:
            	sceneManager.changeScreen(1, 4, 0);
            	break;
        }
        // Turns any new selection into an animation start; without a change the cursor stays put.
        updateTargets();
    }
	
	
}
