/*
 * Draws a two-row group of marching soldier sprites that rises 10 pixels and advances one
 * animation frame per drawMarch call. Once the group has left the top, it resets and frees its
 * sprite, then reports true; the sprite is loaded again on the next call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoldierMarch {
	private SpriteAnimation sprite;
	private Image image;
	private int leftX = 0;
	private int midX = 0;
	private int[] xOffsets;

	private int[] yOffsets;
	private int rowSpacing;
	private int spriteHeight;
	public int y;
	private int frame;

	public SoldierMarch() {
		this.leftX = DeviceScreen.WIDTH / 3;
		this.midX = DeviceScreen.WIDTH / 4;
		// Two soldiers stand at a third and two thirds of the screen width, and three more stand
		// at the quarters, 50 pixels lower.
		this.xOffsets = new int[] {
				this.leftX, leftX << 1, midX, midX << 1, midX * 3
		};

		this.yOffsets = new int[] {
				0, 0, 50, 50, 50
		};

		this.rowSpacing = 50;
		this.spriteHeight = 43;

		this.y = 480;
	}

	public final boolean drawMarch(Graphics g) {
		// The lower row sits 50 below y and is 43 tall, so it has left the screen once y drops
		// below -93. Starting from 480, that takes 58 drawn calls before the 59th returns true.
		if (this.y < -(this.rowSpacing + this.spriteHeight)) {
			this.y = 480;
			this.frame = 0;
			// releasing the sprite
			image = null;
			sprite.release();
			sprite = null;
			return true;
		}

		try {
			if (this.sprite == null) {
				this.sprite = new SpriteAnimation("/soldier", "soldier"
						+ Soldier.changeMapIndex(17), true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Draw soldiers in row.
		for (int i = 0; i < this.xOffsets.length; i++) {
			this.sprite.paint(g, 0, this.frame, this.xOffsets[i], this.y
					+ this.yOffsets[i]);
		}

		this.y -= 10;

		this.frame++;
		if (this.frame >= this.sprite.getFrameCount(0)) {
			this.frame = 0;
		}

		return false;
	}

}
