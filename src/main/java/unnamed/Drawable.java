/*
 * Base for paintable objects. Each one holds its own Rect for position and size, plus a facing
 * value. Subclasses must supply paint, and drawBackground is an optional hook that does nothing
 * here.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Drawable {
	/**
	 * 矩形的左上角X、Y坐标以及矩形的宽和高
	 */
	public Rect bounds;
	/**
	 * 朝向：0-3 为四个方向，4 为无
	 */
	public int facing;

	public Drawable() {
		bounds = new Rect(0, 0);
	}


	/**
	 * 复制给定矩形的x、y坐标以及宽高
	 *
	 * @param bounds 要复制的矩形
	 */
	public Drawable(Rect bounds) {
		this.bounds = new Rect(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	public void drawBackground(Graphics graphics) {
	}

	public abstract void paint(Graphics graphics);

	/**
	 * 将x减去dx、y减去dy
	 *
	 * @param dx X轴的相对偏移量
	 * @param dy Y轴的相对偏移量
	 */
	public void translate(int dx, int dy) {
		// This subtracts rather than adds, so translate(3, -2) moves a point at x=10, y=10 to 7,
		// 12.
		bounds.x -= dx;
		bounds.y -= dy;
	}

	public final int getX() {
		return bounds.x;
	}

	public final void setX(int x) {
		bounds.x = x;
	}

	public final int getY() {
		return bounds.y;
	}

	public final void setY(int y) {
		bounds.y = y;
	}

}
