package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 场景父类
 */
public abstract class Screen {
	/**
	 * 游戏数据
	 */
	protected GameData gameData;
	/**
	 * 场景管理器
	 */
	protected MainCanvas sceneManager;

	/**
	 * 场景父类构造函数
	 *
	 * @param gameData 游戏数据
	 */
	public Screen(GameData gameData) {
		this.gameData = gameData;
		// The manager is read once, so gameData must already hold its context when a screen is
		// built.
		this.sceneManager = this.gameData.getContext();
	}

	/**
	 * 获取加载本场景的步数
	 *
	 * @return 加载步数
	 */
	public int getLoadSteps() {
		// Must match the number of loading ticks made in loadResources; the default of 0 means no
		// ticks.
		return 0;
	}

	/**
	 * 进入场景
	 */
	public void init() {
	}

	/**
	 * 加载资源
	 */
	public void loadResources() {
	}

	/**
	 * 更新
	 */
	public void update() {
	}

	public void unloadResources() {
	}

	public void setState(int state) {
	}

	/**
	 * 绘制
	 *
	 * @param graphics
	 */
	public void render(Graphics graphics) {
	}

	/**
	 * 按键
	 *
	 * @param key
	 */
	public void onKey(int key) {
	}

	/**
	 * 事件
	 *
	 * @param event
	 */
	public void onEvent(int event) {
	}

}
