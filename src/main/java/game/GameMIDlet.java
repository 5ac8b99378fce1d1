/*
 * Serves as the MIDlet entry point: the first startApp hands control to a GraphicsUtil started
 * with this MIDlet, and later starts either resume through AppManager or show the game canvas
 * directly. initGame builds the MainCanvas and configures the shared AppManager singleton with key
 * codes, screen size, mode and the canvas to show next. showCanvas then starts the canvas thread
 * and makes the canvas current. The static launchCount records whether the first-launch path has
 * already run.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;
import unnamed.GraphicsUtil;
import unnamed.DeviceScreen;
import unnamed.AppManager;

public class GameMIDlet extends MIDlet {

    private Display display;

    private MainCanvas gameCanvas;

    protected void startApp() {
        // Only the first call takes this branch; once launchCount is 1, every later startApp, such
        // as after a pause, goes through resumeGame.
        if (launchCount == 0) {
            GraphicsUtil util = new GraphicsUtil(this);
            util.start();
            launchCount++;
        } else {
            resumeGame();
        }
    }

    protected void pauseApp() {
        // gameCanvas is only assigned in initGame, so that must have run before the platform
        // pauses the app.
        gameCanvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }

    public final void showCanvas() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        // startGameThread returns early when its thread already exists, so repeated calls here
        // start at most one game loop.
        gameCanvas.startGameThread();
        display.setCurrent(gameCanvas);
    }

    public final void quitGame() {
        try {
            this.notifyDestroyed();
            this.destroyApp(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final static protected String httpUrl = "http://portal.example/wap/s.do?j=3channel";

    public final void openWebsite() {
        try {
            this.platformRequest(httpUrl);
        } catch (Exception e) {
        }
    }

    public static int launchCount = 0;

    public void initGame() {
        gameCanvas = new MainCanvas(this);
        
        AppManager app = AppManager.getInstance();
        app.setMIDlet(this);
        // These are the same codes MainCanvas.pointerPressed injects for its two bottom-corner
        // touch zones.
        app.initKeys(-6, -7);
        app.setSize(DeviceScreen.WIDTH, DeviceScreen.HEIGHT);
        try {
        	// A failure here is only printed, so the remaining setup still runs.
        	app.setMode(2);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        app.setSoundAsk(false);
        app.setGameMIDlet(this);
        app.setNextScreen(gameCanvas);
    }

    public void resumeGame() {
        // A finished AppManager means the canvas is shown directly; otherwise AppManager.start
        // runs again.
        if (AppManager.getInstance().isFinished()) {
            showCanvas();
            return;
        }
        try {
            AppManager.getInstance().start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void restartGame() {
        initGame();
    }

    public void resumeAfterPause() {
        resumeGame();
    }

}
