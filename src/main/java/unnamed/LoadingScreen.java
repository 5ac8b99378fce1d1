/*
 * Draws a progress screen while another Screen, chosen by onEvent, loads. loadResources reads that
 * target's step count and then runs its loading, and each tick advances frameCount and forces an
 * immediate repaint. render draws a sprite frame, a bar of image blocks filled in proportion to
 * frameCount over totalFrames, and a label whose trailing dots cycle every four ticks. setState
 * and init are forwarded to the target screen, while the sprite is loaded lazily and freed by
 * unloadResources.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends Screen {

    private int progressMax = 21;
    
    private Image loadingImage;
    
    private SpriteAnimation map;
    
    private int totalFrames;
    
    private int frameCount;
    
    private MainCanvas canvas;
    
    private int nextState;
    
    public LoadingScreen(GameData gameData) {
        super(gameData);
        canvas = gameData.getContext();
        try {
            // Overrides the field default, so the full bar is 16 blocks spaced 8 pixels apart from
            // x=23.
            progressMax = 16;
            loadingImage = GraphicsUtil.loadImage("/processyellow.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void unloadResources() {
        if (map == null) return;
        map.release();
        map = null;
    }
    
    private void loadMap() {
        map = new SpriteAnimation("/", "p3", true);
     }

    public final void setState(int state) {
        gameData.getState(nextState).setState(state);
    }

    public final void tick() {
        frameCount++;
        // The sprite is created on first use by either tick or render, because unloadResources may
        // have cleared it.
        if (map == null) loadMap();
        this.canvas.repaint();
        this.canvas.serviceRepaints();
    }

    public final void render(Graphics g) {
        if (map == null) loadMap();
        DeviceScreen.clearScreen(g, 0);
        map.paintFrame(g, 2, 0, 88, 198);
        // Blocks drawn = frameCount * progressMax / totalFrames; for example, 10 ticks against 20
        // load steps with 16 blocks draws 8 blocks at x=23..79. totalFrames must be positive,
        // since integer division by zero throws.
        for (int i = 0; i < frameCount * progressMax / totalFrames; i++) {
        	g.drawImage(loadingImage, 23 + (i << 3), 180, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x00f3f8f5);
        int textY = (171 - Fonts.lineHeight - 1);
        if (frameCount % 4 == 0) {
            g.drawString("载入中", 23, textY, Graphics.TOP | Graphics.LEFT);
        } else if (frameCount % 4 == 1) {
            g.drawString("载入中.", 23, textY, Graphics.TOP | Graphics.LEFT);
        } else if (frameCount % 4 == 2) {
            g.drawString("载入中..", 23, textY, Graphics.TOP | Graphics.LEFT);
        } else if (frameCount % 4 == 3) {
            g.drawString("载入中...", 23, textY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void loadResources() {
        // Resetting the counter makes the bar start empty for each new target screen.
        frameCount = 0;
        Screen targetState = gameData.getState(nextState);
        totalFrames = targetState.getLoadSteps();
        targetState.loadResources();
    }

    public final void init() {
        Screen targetState = gameData.getState(nextState);
        targetState.init();
    }

    public final void onEvent(int id) {
        nextState = id;
    }

}
