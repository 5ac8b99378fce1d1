/*
 * Runs a startup and exit sequence on a full-screen canvas: a timed logo slideshow, an optional
 * yes/no sound prompt, and an exit confirmation followed by a menu. One shared instance is set up
 * through setters for the MIDlet, the game MIDlet, the next screen, the sound prompt and the keys,
 * and is then started. start puts this canvas on the display and starts a thread whose run method
 * advances frameIndex and repaints until the sequence ends. The integer state picks which images
 * setState loads and releaseStateResources drops, and paint and keyPressed switch on that same
 * state. When run ends it applies the sound choice, asks the game MIDlet to show its canvas,
 * switches to the next screen and frees the images.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import game.GameMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Get it through getInstance, because the constructor is private. Before calling start, set both
 * the game MIDlet and the MIDlet: start throws if either is missing.
 */
public final class AppManager extends FullCanvas implements Runnable {
    private GameMIDlet gameMIDlet;
    /**
     * Drawn one per line, centred, on the state 2 menu screen of mode 1, with a confirm soft key
     * on the left and an exit soft key on the right.
     */
    private static final String[] menuItems = {
        "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f",
        "\u5c3d\u5728\u6e38\u620f\u9891\u9053",
        "wap.games.example"
    };
    /**
     * Picks the branch taken in start, exit and paint. The constructor and setMode both assign 2,
     * so these methods take their mode 2 paths.
     */
    private int mode;
    private static AppManager instance;
    private Image bgImage;
    /**
     * 0 means nothing is loaded yet (paint draws an error text), 1 is the exit confirmation, 2 is
     * the exit menu, 3 is the logo slideshow and 4 is the animated logo with the sound prompt.
     */
    private int state;
    private int screenWidth;
    private int screenHeight;
    /**
     * Both stay 0 until initKeys runs. keyPressed compares incoming codes with these, and
     * pointerPressed sends them in for taps.
     */
    private int leftKey;
    private int rightKey;
    private MIDlet midlet;
    /**
     * Overwritten by setCurrent on every screen switch. The right key on the confirmation screen
     * goes back to it.
     */
    private Displayable backScreen;
    /**
     * Shown from the finally block of run once the sequence is over. If it is never set, null is
     * passed to setCurrent.
     */
    private Displayable nextScreen;
    /**
     * Set to true only at the end of run, when a game MIDlet is present. isFinished reports it.
     */
    private boolean finished;
    /**
     * Holds the worker started by start. clearThread sets it back to null when run exits.
     */
    private volatile Thread thread;
    private boolean soundOn;
    private boolean logoFadeIn;
    /**
     * Written by keyPressed on the event thread and polled by the wait loops in run. Because it is
     * volatile, the loop sees the key press and stops waiting.
     */
    private volatile boolean askingSound;
    private boolean animating;
    private boolean soundAsk;
    /**
     * Index of the logo image or sprite frame on screen now. Only run advances it, and paint reads
     * it.
     */
    private int frameIndex;
    private Image[] logoImages;
    private Image starImage;
    private Image soundAskImage;
    private ImageSet[] spriteFrames;
    /**
     * Frame durations in milliseconds. Index 1 is used by the first frame, index 2 by the last,
     * and index 0 by every other frame.
     */
    private int[] frameDelays;
    /**
     * Horizontal centres of the three columns of the animation. Chosen from screenWidth in
     * initLayout.
     */
    private int[] slotX;
    /**
     * Vertical centre line of the animation strip. Each image is drawn at this value plus its
     * frame's offset for that slot.
     */
    private int slotY;
    private int slotHeight;

    /**
     * Drops the resources of the current state before loading those of the new one. Because
     * loadImage keeps any non-null image it is given, only images that were released or never
     * loaded are read again. For example, going from state 4 to 2 first nulls bgImage and then
     * loads exitBg.png into it. States 0 and 1 load nothing.
     */
    private void setState(int newState) {
        releaseStateResources(this.state);
        switch (newState) {
            case 2:
                bgImage = loadImage(bgImage, "/logo/exitBg.png");
                break;
            case 3:
                // Three slideshow images named logo1 to logo3, because the file number is index
                // plus one.
                logoImages = new Image[3];
                for (int index = 0; index < 3; index++) {
                    logoImages[index] = loadImage(logoImages[index], new StringBuffer().append("/logo/logo").append(index + 1).append(".png").toString());
                }
                break;
            case 4:
                starImage = loadImage(starImage, "/logo/GJavaStar.png");
                // The sound prompt image is loaded only when a prompt will be shown.
                if (soundAsk) {
                    soundAskImage = loadImage(soundAskImage, "/logo/soundAsk.png");
                }
                bgImage = loadImage(bgImage, "/logo/bg.png");
                // Eight slots: logo0 to logo5 go in indexes 0 to 5, and logo51 and logo52 go in
                // indexes 6 and 7, which the frame table in initLayout refers to.
                logoImages = new Image[8];
                for (int index = 0; index < 6; index++) {
                    logoImages[index] = loadImage(logoImages[index], new StringBuffer().append("/logo/logo").append(index).append(".png").toString());
                }
                logoImages[6] = loadImage(logoImages[6], "/logo/logo51.png");
                logoImages[7] = loadImage(logoImages[7], "/logo/logo52.png");
                // initLayout has to run after the logo images are loaded, because it copies their
                // references into the frames.
                initLayout();
                break;
        }
        // The new state is stored only after loading, so releaseStateResources above still sees
        // the old one.
        this.state = newState;
    }

    /**
     * Builds the frame table for the wide-screen animation and the slot positions. It reads
     * logoImages, so the images must be loaded first.
     */
    private void initLayout() {
        // Vertical offsets in pixels that the frames pick from by index.
        int[] offsets = {0, 4, 8, 16, -4, -8, -16, 3, -9};
        frameDelays = new int[]{70, 600, 1000};
        // Just above mid-screen: for a height of 320, (320 >> 1) - 1 gives 159.
        slotY = (screenHeight >> 1) - 1;
        // Half the height of the clipped strip. paint clips from slotY - 42 to slotY + 42, which
        // for a height of 320 is rows 117 to 201.
        slotHeight = 42;
        // Each entry passes three image and offset pairs, one for each slot from left to right,
        // then a duration from frameDelays. A null image leaves that slot empty in the frame. Only
        // the first entry uses frameDelays[1] (600 ms) and only the last uses frameDelays[2] (1000
        // ms); the rest use 70 ms.
        spriteFrames = new ImageSet[]{new ImageSet(this, logoImages[2], offsets[0], logoImages[0], offsets[0], logoImages[1], offsets[0], frameDelays[1]), new ImageSet(this, logoImages[2], offsets[1], logoImages[0], offsets[1], logoImages[1], offsets[1], frameDelays[0]), new ImageSet(this, logoImages[2], offsets[2], logoImages[0], offsets[2], logoImages[1], offsets[2], frameDelays[0]), new ImageSet(this, logoImages[2], offsets[3], logoImages[0], offsets[3], logoImages[1], offsets[3], frameDelays[0]), new ImageSet(this, null, offsets[0], null, offsets[0], null, offsets[0], frameDelays[0]), new ImageSet(this, logoImages[5], offsets[0], logoImages[5], offsets[0], logoImages[5], offsets[0], frameDelays[0]), new ImageSet(this, null, offsets[0], null, offsets[0], null, offsets[0], frameDelays[0]), new ImageSet(this, logoImages[5], offsets[0], logoImages[7], offsets[8], logoImages[5], offsets[0], frameDelays[0]), new ImageSet(this, null, offsets[0], logoImages[6], offsets[7], null, offsets[0], frameDelays[0]), new ImageSet(this, logoImages[5], offsets[0], null, offsets[0], logoImages[5], offsets[0], frameDelays[0]), new ImageSet(this, null, offsets[0], null, offsets[0], null, offsets[0], frameDelays[0]), new ImageSet(this, logoImages[5], offsets[0], logoImages[7], offsets[8], logoImages[5], offsets[0], frameDelays[0]), new ImageSet(this, null, offsets[0], logoImages[6], offsets[7], null, offsets[0], frameDelays[0]), new ImageSet(this, logoImages[5], offsets[0], null, offsets[0], logoImages[5], offsets[0], frameDelays[0]), new ImageSet(this, null, offsets[0], null, offsets[0], null, offsets[0], frameDelays[0]), new ImageSet(this, logoImages[5], offsets[0], logoImages[7], offsets[8], logoImages[5], offsets[0], frameDelays[0]), new ImageSet(this, null, offsets[0], logoImages[5], offsets[0], null, offsets[0], frameDelays[0]), new ImageSet(this, logoImages[5], offsets[0], logoImages[6], offsets[7], logoImages[5], offsets[0], frameDelays[0]), new ImageSet(this, null, offsets[0], null, offsets[0], null, offsets[0], frameDelays[0]), new ImageSet(this, logoImages[7], offsets[8], logoImages[7], offsets[8], logoImages[5], offsets[0], frameDelays[0]), new ImageSet(this, logoImages[6], offsets[7], logoImages[5], offsets[0], null, offsets[0], frameDelays[0]), new ImageSet(this, null, offsets[0], logoImages[6], offsets[7], logoImages[5], offsets[0], frameDelays[0]), new ImageSet(this, null, offsets[0], null, offsets[0], null, offsets[0], frameDelays[0]), new ImageSet(this, logoImages[7], offsets[8], logoImages[7], offsets[8], logoImages[5], offsets[0], frameDelays[0]), new ImageSet(this, logoImages[6], offsets[7], logoImages[5], offsets[0], null, offsets[0], frameDelays[0]), new ImageSet(this, null, offsets[0], logoImages[6], offsets[7], logoImages[7], offsets[8], frameDelays[0]), new ImageSet(this, null, offsets[0], null, offsets[0], logoImages[6], offsets[7], frameDelays[0]), new ImageSet(this, logoImages[7], offsets[8], logoImages[7], offsets[8], null, offsets[0], frameDelays[0]), new ImageSet(this, logoImages[5], offsets[0], logoImages[2], offsets[0], null, offsets[0], frameDelays[0]), new ImageSet(this, logoImages[6], offsets[7], logoImages[6], offsets[7], logoImages[7], offsets[8], frameDelays[0]), new ImageSet(this, null, offsets[0], null, offsets[0], logoImages[6], offsets[7], frameDelays[0]), new ImageSet(this, logoImages[7], offsets[8], logoImages[7], offsets[8], null, offsets[0], frameDelays[0]), new ImageSet(this, logoImages[5], offsets[0], logoImages[2], offsets[0], null, offsets[0], frameDelays[0]), new ImageSet(this, logoImages[6], offsets[7], logoImages[6], offsets[7], logoImages[7], offsets[8], frameDelays[0]), new ImageSet(this, null, offsets[0], null, offsets[0], logoImages[5], offsets[0], frameDelays[0]), new ImageSet(this, logoImages[7], offsets[8], null, offsets[0], logoImages[6], offsets[7], frameDelays[0]), new ImageSet(this, logoImages[5], offsets[0], logoImages[2], offsets[6], null, offsets[0], frameDelays[0]), new ImageSet(this, logoImages[6], offsets[7], logoImages[2], offsets[0], logoImages[7], offsets[8], frameDelays[0]), new ImageSet(this, null, offsets[0], logoImages[2], offsets[3], logoImages[5], offsets[0], frameDelays[0]), new ImageSet(this, logoImages[7], offsets[8], null, offsets[0], logoImages[6], offsets[7], frameDelays[0]), new ImageSet(this, logoImages[3], offsets[0], null, offsets[0], null, offsets[0], frameDelays[0]), new ImageSet(this, logoImages[6], offsets[7], null, offsets[0], logoImages[7], offsets[8], frameDelays[0]), new ImageSet(this, null, offsets[0], logoImages[2], offsets[6], logoImages[5], offsets[0], frameDelays[0]), new ImageSet(this, logoImages[7], offsets[8], logoImages[2], offsets[4], logoImages[6], offsets[7], frameDelays[0]), new ImageSet(this, logoImages[3], offsets[0], logoImages[2], offsets[2], null, offsets[0], frameDelays[0]), new ImageSet(this, logoImages[6], offsets[7], logoImages[2], offsets[2], logoImages[7], offsets[8], frameDelays[0]), new ImageSet(this, null, offsets[0], logoImages[2], offsets[2], logoImages[4], offsets[0], frameDelays[0]), new ImageSet(this, null, offsets[0], logoImages[2], offsets[1], logoImages[6], offsets[7], frameDelays[0]), new ImageSet(this, logoImages[3], offsets[6], logoImages[2], offsets[1], null, offsets[0], frameDelays[0]), new ImageSet(this, logoImages[3], offsets[0], logoImages[2], offsets[1], logoImages[7], offsets[8], frameDelays[0]), new ImageSet(this, logoImages[3], offsets[3], logoImages[2], offsets[0], logoImages[4], offsets[0], frameDelays[0]), new ImageSet(this, null, offsets[0], logoImages[2], offsets[0], logoImages[6], offsets[7], frameDelays[0]), new ImageSet(this, null, offsets[0], logoImages[2], offsets[0], null, offsets[0], frameDelays[0]), new ImageSet(this, null, offsets[0], logoImages[2], offsets[0], null, offsets[0], frameDelays[0]), new ImageSet(this, logoImages[3], offsets[6], logoImages[2], offsets[0], logoImages[4], offsets[6], frameDelays[0]), new ImageSet(this, logoImages[3], offsets[4], logoImages[2], offsets[0], logoImages[4], offsets[0], frameDelays[0]), new ImageSet(this, logoImages[3], offsets[2], logoImages[2], offsets[0], logoImages[4], offsets[3], frameDelays[0]), new ImageSet(this, logoImages[3], offsets[2], logoImages[2], offsets[0], null, offsets[0], frameDelays[0]), new ImageSet(this, logoImages[3], offsets[2], logoImages[2], offsets[0], null, offsets[0], frameDelays[0]), new ImageSet(this, logoImages[3], offsets[1], logoImages[2], offsets[0], null, offsets[0], frameDelays[0]), new ImageSet(this, logoImages[3], offsets[1], logoImages[2], offsets[0], logoImages[4], offsets[6], frameDelays[0]), new ImageSet(this, logoImages[3], offsets[1], logoImages[2], offsets[0], logoImages[4], offsets[4], frameDelays[0]), new ImageSet(this, logoImages[3], offsets[0], logoImages[2], offsets[0], logoImages[4], offsets[2], frameDelays[0]), new ImageSet(this, logoImages[3], offsets[0], logoImages[2], offsets[0], logoImages[4], offsets[2], frameDelays[0]), new ImageSet(this, logoImages[3], offsets[0], logoImages[2], offsets[0], logoImages[4], offsets[2], frameDelays[0]), new ImageSet(this, logoImages[3], offsets[0], logoImages[2], offsets[0], logoImages[4], offsets[1], frameDelays[0]), new ImageSet(this, logoImages[3], offsets[0], logoImages[2], offsets[0], logoImages[4], offsets[1], frameDelays[0]), new ImageSet(this, logoImages[3], offsets[0], logoImages[2], offsets[0], logoImages[4], offsets[1], frameDelays[0]), new ImageSet(this, logoImages[3], offsets[0], logoImages[2], offsets[0], logoImages[4], offsets[0], frameDelays[2])};
        // Column centres are given for widths 240, 176 and 208 only. For any other width, slotX is
        // not assigned here.
        if (screenWidth == 240) {
            slotX = new int[]{50, 120, 190};
            return;
        }
        if (screenWidth == 176) {
            slotX = new int[]{34, 87, 139};
            return;
        }
        if (screenWidth == 208) {
            slotX = new int[]{50, 103, 155};
        }
    }

    /**
     * Drops the references held for state s so the images can be reclaimed. States 0 and 1 hold
     * nothing.
     */
    private void releaseStateResources(int s) {
        switch (s) {
            case 2:
                bgImage = null;
                return;
            case 3:
                releaseLogos();
                break;
            case 4:
                bgImage = null;
                starImage = null;
                soundAskImage = null;
                // Each frame's offset and image arrays are cleared as well as the table, so no
                // frame keeps a logo image alive.
                if (spriteFrames != null) {
                    for (int i = 0; i < spriteFrames.length; i++) {
                        if (spriteFrames[i] != null) {
                            ImageSet frame = spriteFrames[i];
                            frame.offsetY = null;
                            for (int j = 0; j < frame.images.length; j++) {
                                frame.images[j] = null;
                            }
                            frame.images = null;
                            spriteFrames[i] = null;
                        }
                    }
                    spriteFrames = null;
                }
                // Clears logoImages last, because the frames above shared references to its
                // images.
                releaseLogos();
                return;
        }
    }

    /**
     * Nulls each slot and then the array. It does nothing when no logos are loaded.
     */
    private void releaseLogos() {
        if (logoImages == null) {
            return;
        }
        for (int i = 0; i < logoImages.length; i++) {
            logoImages[i] = null;
        }
        logoImages = null;
    }

    /**
     * Starts in state 0 with a default size of 240 by 320 and with the sound prompt turned on.
     * setSize can change the size later.
     */
    private AppManager() {
        finished = false;
        askingSound = false;
        mode = 2;
        state = 0;
        setSize(240, 320);
        soundAsk = true;
    }

    /**
     * Width and height feed every layout value: slot positions, soft key placement, the height
     * checks in paint and the width branches in run.
     */
    public final void setSize(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
    }

    // The requested value is ignored; mode 2 is always used.
    public final void setMode(int value) {
        mode = 2;
    }

    public final void setGameMIDlet(GameMIDlet gameMIDlet) {
        this.gameMIDlet = gameMIDlet;
    }

    /**
     * Creates the instance the first time it is asked for and returns that same object on each
     * later call.
     */
    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public final void setMIDlet(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * In mode 2 this loads the three slideshow logos, makes this canvas current and starts run on
     * a new thread. Any failure, including a missing game MIDlet or MIDlet, is thrown on to the
     * caller through rethrow without being wrapped.
     */
    public final void start() {
        try {
            if (gameMIDlet == null) {
                throw new Exception("\u6ca1\u6307\u5b9aGJavaExitListener\uff01");
            }
            switch (mode) {
                case 1:
                    setState(4);
                    // In mode 1 both flags start true, so run first shows the star image, then the
                    // sound prompt, then the animation.
                    logoFadeIn = true;
                    animating = true;
                    break;
                case 2:
                    setState(3);
                    break;
            }
            setCurrent(this);
            thread = new Thread(this);
            thread.start();
            return;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * In mode 2 this quits through the game MIDlet at once. In mode 1 it shows the confirmation
     * screen (state 1) instead.
     */
    public final void exit() {
        try {
            if (gameMIDlet == null) {
                throw new Exception("\u6ca1\u6307\u5b9aGJavaListener\uff01");
            }
            if (mode == 2) {
                gameMIDlet.quitGame();
                return;
            }
            setState(1);
            setCurrent(this);
            return;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Stores what GraphicsUtil.getCurrentScreen returns as backScreen before switching, so the
     * confirmation screen's right key can go back to it. Throws when no MIDlet has been set.
     */
    private void setCurrent(Displayable displayable) {
        try {
            if (midlet == null) {
                throw new Exception("\u6ca1\u6307\u5b9aMIDlet");
            }
            Display display = Display.getDisplay(midlet);
            backScreen = GraphicsUtil.getCurrentScreen();
            display.setCurrent(displayable);
            return;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Repaints as soon as the canvas becomes visible, so the first frame does not wait for a tick
     * from run.
     */
    protected final void showNotify() {
        repaint();
    }

    protected final void paint(Graphics graphics) {
        // System face, plain style and small size (the lcdui constants 0, 0 and 8).
        graphics.setFont(Font.getFont(0, 0, 8));
        // The whole screen is cleared to black before each state draws its own content.
        clearScreen(graphics, 0);
        if (state == 0) {
            graphics.setColor(16711680);
            graphics.drawString("error!", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        switch (mode) {
            case 1: {
                graphics.setColor(16777215);
                switch (state) {
                    case 1: {
                        int height = graphics.getFont().getHeight();
                        // Centres the text block a little above the middle. Minus binds tighter
                        // than shift, so with a height of 320 and a font 14 pixels high, y is (320
                        // - 14 - 3) >> 1, which is 151.
                        graphics.drawString("\u786e\u8ba4\u9000\u51fa", screenWidth >> 1, screenHeight - height - 3 >> 1, Graphics.TOP | Graphics.HCENTER);
                        drawSoftKey(graphics, "\u662f", 0);
                        drawSoftKey(graphics, "\u5426", 2);
                        return;
                    }
                    case 2: {
                        int height = graphics.getFont().getHeight();
                        graphics.drawImage(bgImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        // Starts one line above the confirmation text position. Each menu line
                        // then moves down by the font height plus two pixels.
                        int y = (screenHeight - height - 3 >> 1) - height;
                        for (int index = 0; index < menuItems.length; index++) {
                            graphics.drawString(menuItems[index], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
                            y += height + 2;
                        }
                        drawSoftKey(graphics, "\u786e\u5b9a", 0);
                        drawSoftKey(graphics, "\u9000\u51fa", 2);
                        return;
                    }
                    case 4: {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        if (logoFadeIn) {
                            clearScreen(graphics, 0);
                            // Tall screens centre the star. Shorter ones set its bottom edge at
                            // the top of the sound prompt image.
                            if (screenHeight > 220) {
                                graphics.drawImage(starImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                                return;
                            }
                            graphics.drawImage(starImage, screenWidth >> 1, screenHeight - soundAskImage.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
                            return;
                        }
                        if (askingSound) {
                            clearScreen(graphics, 0);
                            if (screenHeight > 220) {
                                graphics.drawImage(starImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                            } else {
                                graphics.drawImage(starImage, screenWidth >> 1, screenHeight - soundAskImage.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
                            }
                            // The prompt image is anchored to the bottom-left corner, under the
                            // star.
                            graphics.drawImage(soundAskImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                            return;
                        }
                        if (animating) {
                            clearScreen(graphics, 0);
                            if (screenWidth >= 176) {
                                clearScreen(graphics, 0);
                                graphics.drawImage(bgImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                                // Clips to the strip around slotY, so offset images that slide out
                                // of it are cut off.
                                graphics.setClip(0, slotY - slotHeight, screenWidth, slotHeight << 1);
                                for (int slot = 0; slot < 3; slot++) {
                                    // Empty slots in a frame are skipped, so the background shows
                                    // through there.
                                    if (ImageSet.imageAt(spriteFrames[frameIndex], slot) != null) {
                                        Image image = ImageSet.imageAt(spriteFrames[frameIndex], slot);
                                        int x = slotX[slot];
                                        int slotBase = slotY;
                                        ImageSet frame = spriteFrames[frameIndex];
                                        graphics.drawImage(image, x, slotBase + frame.offsetY[slot], Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                }
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                return;
                            }
                            // Screens narrower than 176 do not use the frame table. They show
                            // logoImages[0] with a caption below it, then logoImages[1], each for
                            // one second as timed by run.
                            switch (frameIndex) {
                                case 0: {
                                    graphics.drawImage(logoImages[0], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                                    graphics.setColor(16777215);
                                    graphics.drawString("\u624b\u673a\u6e38\u620f", screenWidth >> 1, (screenHeight >> 1) + (logoImages[0].getHeight() >> 1) + 10, Graphics.TOP | Graphics.HCENTER);
                                    return;
                                }
                                case 1: {
                                    graphics.drawImage(logoImages[1], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                                    return;
                                }
                            }
                        }
                    }
                }
                return;
            }
            case 2: {
                // Mode 2 draws only the slideshow. Any other state shows the red error text.
                if (state != 3) {
                    graphics.setColor(16711680);
                    graphics.drawString("error!", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
                // While slides remain and no prompt is active, the current logo is drawn centred
                // on a white screen. Once frameIndex passes the last logo, the black sound prompt
                // screen with yes and no soft keys is drawn.
                if (frameIndex < logoImages.length && !askingSound) {
                    clearScreen(graphics, 16777215);
                    graphics.drawImage(logoImages[frameIndex], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                clearScreen(graphics, 0);
                graphics.setColor(16777215);
                graphics.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", screenWidth >> 1, screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
                drawSoftKey(graphics, "\u662f", 0);
                drawSoftKey(graphics, "\u5426", 2);
                return;
            }
        }
    }

    /**
     * Resets the clip to the full screen first, so the fill is not limited by an earlier strip
     * clip.
     */
    private void clearScreen(Graphics graphics, int color) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Runs on the thread started by start and moves through the sequence of the current state.
     * Exceptions are printed, and the finally block still hands control back to the game.
     */
    public final void run() {
        try {
            try {
                switch (this.state) {
                    case 3: {
                        int tick = 0;
                        // It ticks every 100 ms and moves to the next logo on ticks 9, 19, 29 and
                        // so on. Each logo therefore stays up for about ten ticks, about one
                        // second, so three logos take about three seconds.
                        while (this.frameIndex < this.logoImages.length) {
                            repaint();
                            serviceRepaints();
                            Thread.sleep(100L);
                            if (tick % 10 == 9) {
                                this.frameIndex++;
                            }
                            tick++;
                        }
                        // Without a sound prompt this is false and the wait below is skipped.
                        // Otherwise the loop waits until keyPressed clears the flag.
                        this.askingSound = this.soundAsk;
                        while (this.askingSound) {
                            repaint();
                            serviceRepaints();
                            Thread.sleep(100L);
                        }
                        break;
                    }
                    case 4: {
                        // Shows the star for up to ten 100 ms ticks, about one second, or less if
                        // logoFadeIn is cleared first.
                        for (int tick = 0; this.logoFadeIn && tick < 10; tick++) {
                            repaint();
                            serviceRepaints();
                            Thread.sleep(100L);
                        }
                        this.logoFadeIn = false;
                        this.askingSound = this.soundAsk;
                        while (this.askingSound) {
                            repaint();
                            serviceRepaints();
                            Thread.sleep(200L);
                        }
                        while (this.animating) {
                            if (this.screenWidth < 176) {
                                if (this.frameIndex >= this.logoImages.length) {
                                    this.animating = false;
                                    break;
                                }
                                repaint();
                                serviceRepaints();
                                Thread.sleep(1000L);
                                this.frameIndex++;
                            }
                            if (this.screenWidth >= 176) {
                                // Time is taken before the repaint, so the time spent drawing
                                // counts toward the frame's duration.
                                long startTime = TimeSource.currentTimeMillis();
                                // The animation stops once every frame in the table has been
                                // shown.
                                if (this.frameIndex >= this.spriteFrames.length) {
                                    this.animating = false;
                                    break;
                                }
                                repaint();
                                serviceRepaints();
                                long currentTime = TimeSource.currentTimeMillis() - startTime;
                                ImageSet frame = this.spriteFrames[this.frameIndex];
                                // Wait out the rest of this frame's display time.
                                if (currentTime < frame.duration) {
                                    Thread.sleep(this.spriteFrames[this.frameIndex].duration - currentTime);
                                } else {
                                    Thread.sleep(0L);
                                }
                                this.frameIndex++;
                            }
                        }
                        break;
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } finally {
            // Runs whether the sequence ended normally or with an exception.
            clearThread();
            if (this.gameMIDlet != null) {
                // The choice from the prompt is copied to SoundSwitch only when a prompt was
                // asked. soundOn stays false unless the left key answered yes.
                if (this.soundAsk) {
                    SoundSwitch.getInstance().enabled = this.soundOn;
                }
                this.gameMIDlet.showCanvas();
                try {
                    // A failure here is only printed, so finished is still set and the resources
                    // are still released.
                    setCurrent(this.nextScreen);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                this.finished = true;
                releaseStateResources(this.state);
            }
        }
    }

    /**
     * Synchronized so that it runs under the instance lock. It clears the worker reference when
     * run exits.
     */
    private synchronized void clearThread() {
        if (thread != null) {
            thread = null;
        }
    }

    /**
     * Position 0 is the bottom-left corner, 1 is the bottom centre and 2 is the bottom-right
     * corner, each 2 pixels from the edges. Any other value draws nothing.
     */
    private void drawSoftKey(Graphics graphics, String label, int position) {
        graphics.setColor(16777215);
        switch (position) {
            case 0:
                graphics.drawString(label, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                return;
            case 1:
                graphics.drawString(label, screenWidth >> 1, screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
                return;
            case 2:
                graphics.drawString(label, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
                return;
        }
    }

    /**
     * The key codes are set to -6 for left and -7 for right whatever arguments are passed.
     */
    public final void initKeys(int unusedLeftKey, int unusedRightKey) {
        leftKey = -6;
        rightKey = -7;
    }

    /**
     * A tap in the bottom strip 20 pixels high acts like a soft key: x from 1 to 49 sends the left
     * key, and x within the last 49 pixels of the width sends the right key. The limits are
     * strict, so taps on the very edges are ignored.
     */
    protected final void pointerPressed(int x, int y) {
        if (x > 0 && x < 50 && y > this.screenHeight - 20 && y < this.screenHeight) {
            keyPressed(this.leftKey);
            return;
        }
        if (x > this.screenWidth - 50 && x < this.screenWidth && y > this.screenHeight - 20 && y < this.screenHeight) {
            keyPressed(this.rightKey);
            return;
        }
    }

    protected final void keyPressed(int keyCode) {
        try {
            switch (this.state) {
                // On the confirmation screen, left moves on to the exit menu and right returns to
                // the screen that was current before.
                case 1: {
                    if (keyCode == leftKey) {
                        setState(2);
                    } else if (keyCode == rightKey) {
                        setCurrent(backScreen);
                    }
                    break;
                }
                case 2: {
                    if (keyCode == leftKey) {
                        // Left opens the website and then quits, while right only quits.
                        gameMIDlet.openWebsite();
                        gameMIDlet.quitGame();
                    } else if (keyCode == rightKey) {
                        gameMIDlet.quitGame();
                    }
                    break;
                }
                case 3:
                case 4: {
                    // Keys count only while the prompt is waiting. Clearing askingSound ends the
                    // wait loop in run, and soundOn records the answer.
                    if (askingSound) {
                        if (keyCode == leftKey) {
                            soundOn = true;
                            askingSound = false;
                        } else if (keyCode == rightKey) {
                            soundOn = false;
                            askingSound = false;
                        }
                    }
                    break;
                }
            }
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            // Repaints after every key, even one that failed, so the screen shows the new state.
            repaint();
        }
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void setSoundAsk(boolean askSound) {
        this.soundAsk = askSound;
    }

    public final void setNextScreen(Displayable screen) {
        this.nextScreen = screen;
    }

    /**
     * Returns image itself when it is not null. Otherwise it loads from path through GraphicsUtil,
     * and returns null when loading fails. Exceptions are printed, while other Throwables are
     * dropped without output.
     */
    public static Image loadImage(Image image, String path) {
        if (image != null) {
            return image;
        }
        Image image1 = null;
        try {
            image1 = GraphicsUtil.loadImage(path);
        } catch (Exception error) {
            error.printStackTrace();
        } catch (Throwable ignored) {
            // Any other failure also leaves the image unloaded.
        }
        return image1;
    }

    /**
     * The unchecked cast to T lets a checked exception leave a method that does not declare it.
     * The RuntimeException return type lets callers write throw rethrow(t), which the compiler
     * accepts as the end of the block, although the method itself never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
