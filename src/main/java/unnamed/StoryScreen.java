/*
 * Shows paged story text over a background image. The text is chosen by state 0 (opening) or 1
 * (ending), which setState sets before init. update fades the current line in through the colors
 * table one line at a time, then fades the whole page out and moves to the next page, and render
 * draws from the same counters. When no lines remain it changes scene; the opening first sets
 * notes[0] to 0 and saves.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryScreen extends Screen {
	/**
	 * 背景图片
	 */
	private Image backgroundImage;
	/**
	 * 背景图片顶部的纵坐标（320高的屏幕为20，否则为5）
	 */
	private static int topY;
	/**
	 * 剧情文本的偏移坐标
	 */
	private final int[] textOffset = new int[] { 10, topY + 116 + 5 };
	/**
	 * 剧情文本的尺寸
	 */
	private final int[] textSize = new int[] { DeviceScreen.WIDTH - (textOffset[0] * 2),
			DeviceScreen.HEIGHT - textOffset[1] - 25 };
	/**
	 * 剧情文本按行分割的数据
	 */
	private String[] lines;
	/**
	 * 当前剧情的状态（开场或结尾）
	 */
	private int state = 0;// 0.剧情 1.结尾
	/**
	 * 更新状态
	 */
	private int phase = 1;// 1.颜色增加 0.颜色减少
	/**
	 * 文字渐变的RGB颜色数据
	 */
	private int[] colors = new int[] { 0x000000, 0x111111, 0x222222, 0x333333, 0x444444, 0x555555, 0x666666, 0x777777,
			0x888888, 0x999999, 0xaaaaaa, 0xbbbbbb };
	/**
	 * 当前剧情可以显示的行数
	 */
	private int revealedLines;// 展示的行数（从上往下[0,lineCount]）
	/**
	 * 当前页码
	 */
	private int pageIndex = 0;
	/**
	 * 字体颜色索引
	 */
	private int colorIndex = 0;// 颜色索引
	/**
	 * 当前页显示的行数
	 */
	private int lineCount;// 当前页的行数
	/**
	 * 每页的行数
	 */
	private int linesPerPage;// 每页的行数

	static {
		// This runs once at class load, before any instance field reads topY, so a later change to
		// DeviceScreen.HEIGHT is not seen.
		if (DeviceScreen.HEIGHT == 320) {
			topY = 20;
		} else {
			topY = 5;
		}
	}

	// ==================== 游戏循环
	public final void init() {
		this.phase = 1;
		this.colorIndex = 0;
		this.revealedLines = 0;
		this.pageIndex = 0;
		if (this.state == 0) {
			lines = GraphicsUtil.wrapText(
					"第二次世界大战期间，日本帝国主义为了争夺远东殖民地，独霸亚洲，发动太平洋战争。1941年12月8日，日本海空军突然袭击珍珠港，美国太平洋舰队遭受重大损失。8日，美、英对日定宣战，11日，德、意对美宣战，太平洋战争爆发。日本帝国主义在不到半年内，侵占了香港、马来西亚、菲律宾、关岛、新加坡、缅甸、印度尼西亚等地，处于暂时的军事优势……",
					Fonts.font, textSize[0]);
		} else if (this.state == 1) {
			lines = GraphicsUtil.wrapText(
					"1945年9月2日的东京受降仪式在美国战列舰“密苏里”号上举行，美国驻日总司令道格拉斯·麦克阿瑟向全世界人民发表讲话：“今天，枪炮沉没了，一场大悲剧结束了。一个伟大的胜利赢得了。天空不再降临死亡，海洋只用于贸易交往，人们在阳光下可以到处行走。全世界一片安宁和平，神圣的使命已经完成。……我们体验了失败的痛苦和胜利的喜悦，从中领悟到决不能走回头路。我们必须前进，在和平中维护在战争中赢得的东西……”",
					Fonts.font, textSize[0]);
		}
		// With linesPerPage 5 and 12 lines, pages hold 5, 5 and 2 lines; on a fourth page
		// lineCount becomes -3, which ends the story.
		this.linesPerPage = textSize[1] / Fonts.lineHeight;
		this.lineCount = (linesPerPage < (lines.length - (pageIndex * linesPerPage))) ? linesPerPage
				: (lines.length - (pageIndex * linesPerPage));

	}

	public final void update() {

		if (phase == 1) {// 颜色增加
			// revealedLines runs one past lineCount, so after the last line turns white there is
			// one more 12-step cycle before the fade-out starts.
			if (revealedLines > lineCount) {
				phase = 0;// 颜色减少
				colorIndex = colors.length - 1;
				return;
			}
			// Each line takes 12 updates: colorIndex climbs from 1 to 11, and the wrap to 0 marks
			// the line as fully shown.
			colorIndex++;
			if (colorIndex >= colors.length) {
				colorIndex = 0;
				revealedLines++;
			}
		} else {// 颜色减少
			// The fade-out starts at index 11 and steps down; once it drops below 0, the next page
			// begins with the counters reset.
			colorIndex--;
			if (colorIndex < 0) {
				phase = 1;// 颜色增加
				revealedLines = 0;
				// 颜色减少到0，剧情分页
				pageIndex++;
				lineCount = (linesPerPage < (lines.length - (pageIndex * linesPerPage))) ? linesPerPage
						: (lines.length - (pageIndex * linesPerPage));

				colorIndex = 0;
				if (lineCount <= 0) {
					if (state == 0) {
						GameData.notes[0] = 0;
						GameData.save();
						sceneManager.changeScreen(1, 7, 0);
					} else if (state == 1) {
						sceneManager.changeScreen(1, 3, 0);
					}
				}
			}

		}

	}

	public final void render(Graphics graphics) {
		DeviceScreen.clearScreen(graphics, 0);
		graphics.drawImage(backgroundImage, DeviceScreen.WIDTH / 2, topY, Graphics.HCENTER | Graphics.TOP);

		if (phase == 1) {
			for (int i = 0; i < lineCount; i++) {
				// Lines above revealedLines are drawn white, the current line in its fade color,
				// and later lines are not drawn yet.
				if (i < revealedLines) {// 显示成白色
					graphics.setColor(0xffffff);
					graphics.drawString(lines[i + (pageIndex * linesPerPage)], textOffset[0], textOffset[1] + (i * Fonts.lineHeight),
							Graphics.LEFT | Graphics.TOP);
				} else if ((i == revealedLines)) {// 渐变显示
					graphics.setColor(colors[colorIndex]);
					graphics.drawString(lines[i + (pageIndex * linesPerPage)], textOffset[0], textOffset[1] + (i * Fonts.lineHeight),
							Graphics.LEFT | Graphics.TOP);
				}
			}
		} else {
			// colorIndex 0 is black on a black screen, so the page is skipped at that step.
			if ((colorIndex != 0)) {
				for (int i = 0; i < lineCount; i++) {
					graphics.setColor(colors[colorIndex]);
					graphics.drawString(lines[i + (pageIndex * linesPerPage)], textOffset[0], textOffset[1] + (i * Fonts.lineHeight),
							Graphics.LEFT | Graphics.TOP);
				}
			}
		}
		// The skip hint, and the -7 key in onKey, act only on the opening story while notes[0] is
		// 0.
		if ((GameData.notes[0] == 0) && (state == 0)) {
			graphics.setColor(0xfaf890);
			graphics.drawString("跳过", DeviceScreen.WIDTH - 3, DeviceScreen.HEIGHT, Graphics.BOTTOM | Graphics.RIGHT);
		}

	}

	// ==================== 加载
	public final void loadResources() {
		final LoadingScreen loadingScreen = gameData.getLoadingScreen();
		try {
			// On success the five tick calls match the 5 that getLoadSteps reports.
			loadingScreen.tick();
			if (this.state == 0) {
				backgroundImage = GraphicsUtil.loadImage("/cg.png");
			} else if (this.state == 1) {
				backgroundImage = GraphicsUtil.loadImage("/endstory.png");
			}
			loadingScreen.tick();
			SoundSwitch.getInstance();
			if (SoundSwitch.getInstance().enabled) {
				SoundSwitch.getInstance();
			}
			loadingScreen.tick();
			loadingScreen.tick();
			loadingScreen.tick();
			return;
		} catch (Exception e) {
		}
	}

	public final void unloadResources() {
		backgroundImage = null;
		lines = null;
	}

	// ==================== 按键
	public final void onKey(int keyCode) {
		if ((GameData.notes[0] == 0) && (state == 0)) {
			if (keyCode == -7) {
				sceneManager.changeScreen(1, 7, 0);
			}
		}
	}

	// ==================== 场景加载
	public StoryScreen(GameData gameData) {
		super(gameData);
	}

	public final int getLoadSteps() {
		return 5;
	}

	// ==================== 设置状态
	public final void setState(int state) {
		this.state = state;
	}

}
