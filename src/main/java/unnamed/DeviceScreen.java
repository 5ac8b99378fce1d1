package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DeviceScreen {
	/**
	 * 游戏画布的边界
	 */
	public static final int MARGIN = 17 + 6;
	/**
	 * 设备的宽
	 */
	public static int WIDTH = 176;
	/**
	 * 设备的高
	 */
	public static int HEIGHT = 208;

	/**
	 * 绘制纯色背景
	 *
	 * @param graphics Java ME 提供的 2D 渲染类
	 * @param color    颜色
	 */
	public static final void clearScreen(Graphics graphics, int color) {
		// Fills from the origin to WIDTH by HEIGHT; the current clip still limits what is painted.
		graphics.setColor(color);
		graphics.fillRect(0, 0, WIDTH, HEIGHT);
	}

}
