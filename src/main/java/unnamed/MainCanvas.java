/*
 * Full-screen canvas that owns the game loop and routes input to the current Screen held by
 * GameData. The constructor builds GameData, loads saved data and switches to state 3 through
 * changeScreen, which runs the loading screen (state 1) against the target before making the
 * target current. Key and pointer events only record the latest code and a held flag. The run
 * thread consumes them at about 100 ms per frame, sends onKey once per press and then repeats it
 * while the key is held, and finally updates and repaints. Pointer presses are turned into key
 * codes by fixed screen regions.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import game.GameMIDlet;

import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends FullCanvas implements Runnable {

    
    private GameMIDlet midlet;
    
    private GameData gameData;
    
    private Screen currentScreen;
    
    private Thread gameThread;

    /**
     * Set by keyPressed and cleared by the run loop, so only the first press between two frames is
     * delivered; later presses in that window do not change lastKey.
     */
    private boolean keyPending;
    
    private int lastKey;
    
    private boolean keyHeld;
    
    private byte heldFrames = 0;
    
    private static long frameTime = 0;

    /**
     * Collects the decimal key codes typed while state 4 is current; it is compared with
     * GameData.dataKey when code -7 arrives.
     */
    private StringBuffer keyBuffer = new StringBuffer();

    // touch areas {x, y, width, height} mapped to '*', '#' and '0'
    private static int[][] buttonRects = {{40, 290, 25, 30}, {175, 290, 25, 30}, {105, 290, 30, 30}};
    
    public MainCanvas(GameMIDlet midlet) {
        this.midlet = midlet;

        setFullScreenMode(true);

        gameData = new GameData(this);
        GameData.load();

        changeScreen(1, 3, 0);
    }

    public final void startGameThread() {
        // A non-null thread means the loop is already running; run never leaves its loop, so a
        // single thread serves for the app's lifetime.
        if (gameThread != null) return;
        
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Every switch goes through state 1: it receives nextState via onEvent, forwards stateId, and
     * runs the target's loadResources and init synchronously. The target becomes current
     * afterwards only when state 1 is a LoadingScreen.
     */
    public final void changeScreen(int unusedLoadingId, int nextState, int stateId) {
        
        if (currentScreen != null) {
            currentScreen.unloadResources();
            currentScreen = null;
        }
                
        // Without a state 1, currentScreen stays null after the previous screen has been unloaded.
        currentScreen = gameData.getState(1);
        if (currentScreen == null) return;
        currentScreen.onEvent(nextState);
        currentScreen.setState(stateId);
        currentScreen.loadResources();
        currentScreen.init();
        if (currentScreen instanceof LoadingScreen) {
            currentScreen.unloadResources();
            currentScreen = null;
            currentScreen = gameData.getState(nextState);
        }
    }

    protected final void paint(final Graphics g) {
        g.setFont(Fonts.font);
        currentScreen.render(g);
        
        frameTime = System.currentTimeMillis() - frameTime;
    }

    public final void keyPressed(final int keyCode) {
        if (!keyPending) {
            lastKey = keyCode;
            keyPending = true;
        }
        keyHeld = true;
        heldFrames = 0;
        
        // Outside state 4 each press clears the buffer, so a sequence counts only if it is typed
        // entirely within state 4. -6 clears it; -7 appends itself, compares the whole string,
        // toggles GameData.firstRun on a match and then clears it either way.
        if (currentScreen != gameData.getState(4)) {
            keyBuffer.delete(0, keyBuffer.length());
        } else {
        	switch (keyCode) {
        		case -6:
        			keyBuffer.delete(0, keyBuffer.length());
        			break;
        		case -7:
        			keyBuffer.append(keyCode);
                    if (GameData.dataKey.equals(keyBuffer.toString())) {
                    	GameData.firstRun = !GameData.firstRun;
                    	System.out.println("success!");
                    }
                    keyBuffer.delete(0, keyBuffer.length());
        			break;
        		default:
        			keyBuffer.append(keyCode);
        			System.out.println("code:" + keyCode);
        			break;
        	}
        }
    }

    public final void keyReleased(final int keyCode) {
        keyHeld = false;
        heldFrames = 0;
    }
    
    public final void pointerReleased(int x, int y) {
        // keyReleased ignores its argument; this clears the held state so touch-driven presses
        // stop auto-repeating.
        keyReleased(lastKey);
    }

    public final void pointerPressed(int x, int y) {
        // Bounds are strict: the strip is y 291..319, x 1..39 gives -6 and x 137..175 gives -7.
        if (x > 0 && x < 40 && y > 290 && y < 320) {
            keyPressed(-6);
        } else if (x > 136 && x < 176 && y > 290 && y < 320) {
            keyPressed(-7);
        } else {
        	// While a GameView is building, the three buttonRects zones send the char values of
        	// '*', '#' and '0' as key codes. In every other case the x 69..107 zone sends -5.
        	if (currentScreen != null && currentScreen instanceof GameView) {
	        	GameView view = (GameView) currentScreen;
	            if (view.isBuilding()) {
	                if (x > buttonRects[0][0] && x < buttonRects[0][0] +buttonRects[0][2] && y > buttonRects[0][1] && y < buttonRects[0][1] +buttonRects[0][3]) {
	                    keyPressed('*');
	                } else if (x > buttonRects[1][0] && x < buttonRects[1][0] +buttonRects[1][2] && y > buttonRects[1][1] && y < buttonRects[1][1] +buttonRects[1][3]) {
	                    keyPressed('#');
	                } else if (x > buttonRects[2][0] && x < buttonRects[2][0] +buttonRects[2][2] && y > buttonRects[2][1] && y < buttonRects[2][1] +buttonRects[2][3]) {
	                    keyPressed('0');
	                }
	            } else {
	            	 if (x > 68 && x < 108 && y > 290 && y < 320) {
	                     keyPressed(-5);
	                 }
	            }
        	} else if (x > 68 && x < 108 && y > 290 && y < 320) {
	           keyPressed(-5);
	        }
        }
    }

    public final void run() {
        long loadTick = 0;
        while (true) {
            // Each frame has its own try block, so an exception from a screen is printed and the
            // loop carries on with the next frame.
            try { 
                // Sleeps for what remains of a 100 ms budget: loadTick holds the previous frame's
                // work time, so 30 ms of work gives a 70 ms sleep, and 100 ms or more skips the
                // sleep.
                if (100 - loadTick > 0) Thread.sleep(100 - loadTick);
                
                frameTime = TimeSource.currentTimeMillis();
                
                loadTick = TimeSource.currentTimeMillis();
                
                if (SoundSwitch.getInstance().enabled) {                	
                	SoundSwitch.getInstance().enable();
                } 
                
                if (keyPending) {
                    keyPending = false;
                    currentScreen.onKey(lastKey);
                }
                // heldFrames resets on every press, so the first repeat comes on the fifth frame a
                // key stays down; after that it is pinned at 5 and onKey repeats every frame.
                if (keyHeld) {
                    heldFrames++;
                    if (heldFrames > 4) {
                        heldFrames = 5;
                        currentScreen.onKey(lastKey);
                    }
                }
                currentScreen.update();
                this.repaint();
                this.serviceRepaints();
  
                loadTick = TimeSource.currentTimeMillis() - loadTick;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void saveGame() {
        try {
            GameData.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also called from GameMIDlet.pauseApp; a GameView is moved to its state 4 and sound is
     * switched off.
     */
    public final void hideNotify() {
        if (currentScreen instanceof GameView) {
            ((GameView) currentScreen).changeState(4);
        }
        SoundSwitch.getInstance().disable();
    }

}
