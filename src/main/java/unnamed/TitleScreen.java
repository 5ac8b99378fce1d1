/*
 * Title scene. loadResources loads the prompt image, a title SpriteAnimation and the background.
 * render paints the animation one frame further on each call until its last frame, after which the
 * prompt blinks and key -5 moves to the next scene. update advances a timer over frameDurations
 * and the blink counter, and init resets the timer and the ready flag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 标题画面
 */
public final class TitleScreen extends Screen {
	/**
	 * 每一帧持续的帧数
	 */
	private int[] frameDurations = new int[] { 2, 1, 1, 2, 1, 1, 1, 4, 2, 1, 1, 1, 4, 1, 1, 1, 0 };
	/**
	 * 标题动画
	 */
	private SpriteAnimation titleMenu = null;
	/**
	 * 标题动画的帧数
	 */
	private int itemCount = 0;
	/**
	 * 标题动画当前显示的帧
	 */
	private int visibleCount = 0;
	/**
	 * 标题背景图片
	 */
	public static Image backgroundImage = null;
	/**
	 * frameDurations 的当前索引
	 */
	private int frameIndex = 0;
	/**
	 * 当前帧已持续的帧数
	 */
	private int frameTimer = 0;
	/**
	 * 按键提示图片
	 */
	private Image pressImage;
	/**
	 * pressImage顶部中点的横坐标
	 */
	private int pressX = DeviceScreen.WIDTH >> 1;
	/**
	 * pressImage顶部的纵坐标
	 */
	private int pressY = DeviceScreen.HEIGHT - 36;
	/**
	 * 支持pressImage闪烁运行
	 */
	private int blinkTimer;
	/**
	 * 游戏可进入游戏标志
	 */
	private boolean pressReady = false;

	public TitleScreen(GameData gameData) {
		super(gameData);
	}

	public final void onKey(int key) {
		if (pressReady) {
			if (key == -5) {
				sceneManager.changeScreen(1, 4, 0);
			}
		}
	}

	public final void render(Graphics graphics) {
		DeviceScreen.clearScreen(graphics, 0);
		graphics.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		titleMenu.paint(graphics, 0, visibleCount, 88, 120);
		// visibleCount advances per render, not per update, so the reveal speed follows the paint
		// rate.
		if (visibleCount < (itemCount - 1)) {
			visibleCount++;
		} else {
			pressReady = true;
		}
		// Once ready, blinkTimer cycles from 0 to 7 in update, so the prompt shows for 0 to 3 and
		// hides for 4 to 7; before that it stays 0, so the prompt shows steadily.
		if (blinkTimer > 3)
			return;
		graphics.drawImage(pressImage, pressX, pressY, Graphics.HCENTER | Graphics.TOP);
	}

	public final void update() {
		if (frameTimer >= frameDurations[frameIndex]) {
			frameTimer = 0;
			frameIndex++;
		}
		// frameIndex is clamped to the final entry, whose duration of 0 keeps it there.
		if (frameIndex >= (frameDurations.length - 1))
			frameIndex = frameDurations.length - 1;
		frameTimer++;
		if (pressReady) {
			blinkTimer++;
			if (blinkTimer > 7)
				blinkTimer = 0;
		}
	}

	public final void unloadResources() {
		titleMenu.release();
		titleMenu = null;
		pressImage = null;
	}

	public final void loadResources() {
		final LoadingScreen loadingScreen = gameData.getLoadingScreen();
		try {
			loadingScreen.tick();
			pressImage = GraphicsUtil.loadImage("/main/press.png");
			loadingScreen.tick();
			titleMenu = new SpriteAnimation("/main", "title", true);
			itemCount = titleMenu.getFrameCount(0);
			loadingScreen.tick();
			loadingScreen.tick();
			loadingScreen.tick();
			backgroundImage = GraphicsUtil.loadImage("/main/mainbg.png");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public final void init() {
		//重置
		frameTimer = 0;
		frameIndex = 0;
		pressReady = false;
	}

	public final int getLoadSteps() {
		return 5;
	}

	public final void setState(int state) {
	}
}
