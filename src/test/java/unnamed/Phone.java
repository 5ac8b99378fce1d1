package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import game.GameMIDlet;

/**
 * The phone the tests run on: MicroEmulator's headless device (set up as org.microemu.app.Headless does, with the
 * record store in memory), the game's MIDlet on it, and one turn of MainCanvas.run's loop per {@link #frame()}.
 */
final class Phone {
    /**
     * Raw key codes the canvas receives on MicroEmulator's default device. Being negative, they
     * cannot clash with the number keys 48-57.
     */
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /**
     * Created once per JVM. Every Phone shares it, along with its in-memory record store.
     */
    private static Common emulator;

    final GameMIDlet midlet;
    final MainCanvas canvas;
    final GameData data;
    final Image screenImage;
    private final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    /** MicroEmulator's headless device; with a MIDlet class name, the emulator also starts that MIDlet. */
    static synchronized Common device(String... midletClass) {
        if (emulator == null) {
            // Must be set before any AWT class loads.
            System.setProperty("java.awt.headless", "true");
            emulator = new Common(new EmulatorContext() {
                private final DisplayComponent component = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay display = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return component; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return display; }
                public FontManager getDeviceFontManager() { return fonts; }
                // Resources come from the test classpath, so files written by Bytes.put are found.
                public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            });
            // With --rms memory the records live only as long as the JVM; --usesystemclassloader
            // loads the game from the test classpath.
            ArrayList args = new ArrayList(Arrays.asList("--rms", "memory", "--usesystemclassloader"));
            // Only the first call creates the emulator, so a MIDlet class named on a later call is
            // ignored.
            args.addAll(Arrays.asList(midletClass));
            emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        return emulator;
    }

    /** The MIDlet as MicroEmulator starts it: a new MIDlet context, then startApp, which shows the splash first. */
    static GameMIDlet launch() {
        device("game.GameMIDlet").initMIDlet(true);
        return (GameMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    /** A new GameMIDlet in its own MIDlet context, with the game built by its initGame (what startApp runs before the splash). */
    Phone() {
        device();
        screenImage = Image.createImage(DeviceScreen.WIDTH, DeviceScreen.HEIGHT);
        // Each Phone gets a fresh MIDlet context, and the record store manager is set up again for
        // it.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        midlet = new GameMIDlet();
        // initGame rather than startApp: no splash and no game thread, so frame() alone moves the
        // game.
        midlet.initGame();
        canvas = (MainCanvas) get(midlet, "gameCanvas");
        data = (GameData) get(canvas, "gameData");
    }

    /** Record id of the game's store "mapInfor", read as the game reads it (opened, read, closed). */
    static byte[] record(int id) {
        try {
            // false means the store must already exist; otherwise the exception fails the test.
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("mapInfor", false);
            byte[] data = store.getRecord(id);
            store.closeRecordStore();
            return data;
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new AssertionError(e);
        }
    }

    static MIDletAccess access(MIDlet m) {
        return MIDletBridge.getMIDletAccess(m);
    }

    Screen screen() {
        return (Screen) get(canvas, "currentScreen");
    }

    Screen state(int id) {
        return data.getState(id);
    }

    /** One turn of MainCanvas.run: the pending key, update, paint. What the game catches and prints is kept in errors. */
    Phone frame() {
        PrintStream err = System.err;
        // Restored in finally, even when a frame throws.
        System.setErr(new PrintStream(errors, true));
        try {
            // Clears the flag before onKey, as the loop does; only the last key counts, so press
            // runs one frame per key.
            if (((Boolean) get(canvas, "keyPending")).booleanValue()) {
                set(canvas, "keyPending", Boolean.FALSE);
                screen().onKey(((Integer) get(canvas, "lastKey")).intValue());
            }
            screen().update();
            Graphics g = screenImage.getGraphics();
            canvas.paint(g);
        } finally {
            System.setErr(err);
        }
        return this;
    }

    String errors() {
        return errors.toString();
    }

    GameView view() {
        return (GameView) state(5);
    }

    int battleState() {
        return num(view(), "screenState");
    }

    /** Into the battle of a chapter, as the war room's F1 does once chapter select has set the stage. */
    Phone battle(int stage) {
        // Must be set before changeScreen, which starts the battle for that stage.
        view().stageId = stage;
        canvas.changeScreen(1, 5, 0);
        return this;
    }

    /** FIRE to start the waves, then through the condition's dialog and mission panel until the map runs. */
    Phone play() {
        press(FIRE);
        // At most 100 rounds; it stops once the map runs with a condition in force.
        for (int i = 0; i < 100 && !(battleState() == 1 && ((ConditionChain) get(view(), "scenario")).current != null); i++) {
            if (battleState() == 15) {
                press(FIRE);
            } else if (battleState() == 10) {
                press(RIGHT_SOFT);
            } else {
                pass(1);
            }
        }
        return this;
    }

    /** n frames, each with the battle's clocks moved 100 ms back, as if the loop ran in real time. */
    Phone pass(int n) {
        GameView v = view();
        for (int i = 0; i < n; i++) {
            // Moving every clock back 100 ms makes each frame count as 100 ms of game time without
            // sleeping.
            back(v, "timeBase");
            for (int k = 0; k < v.enemyLayer.count(); k++) {
                back(v.enemyLayer.get(k), "lastTime");
                back(v.enemyLayer.get(k), "moveStartTime");
            }
            for (int k = 0; k < v.towerLayer.count(); k++) {
                back(v.towerLayer.get(k), "timeAccum");
            }
            ConditionChain chain = (ConditionChain) get(v, "scenario");
            if (chain != null && chain.current instanceof Countdown) {
                ((Countdown) chain.current).startTime -= 100;
            }
            frame();
        }
        return this;
    }

    private static void back(Object o, String clock) {
        long t = ((Long) get(o, clock)).longValue();
        // A clock at 0 is left at 0 rather than made negative.
        if (t != 0) {
            set(o, clock, Long.valueOf(t - 100));
        }
    }

    Phone frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
        return this;
    }

    /** Each key pressed and released as the phone gives it, each followed by one frame. */
    Phone press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i]);
            canvas.keyReleased(keys[i]);
            frame();
        }
        return this;
    }

    /** Frames until the current screen is state id (at most n). */
    Phone until(int id, int n) {
        // Stops after n frames even if the screen was never reached; the caller's assertion
        // catches that.
        for (int i = 0; i < n && screen() != state(id); i++) {
            frame();
        }
        return this;
    }

    static Object get(Object o, String name) {
        try {
            return field(o, name).get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int num(Object o, String name) {
        return ((Number) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o, name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object o, String name) {
        // o may be a Class for static fields. The search walks up the superclasses, and a subclass
        // field hides one of the same name above it.
        for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }
}
