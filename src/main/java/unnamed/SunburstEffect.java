/*
 * Draws rings centered on the top edge of the screen for a tactic effect, on top of whatever
 * TacticEffect paints; update only advances a tick counter.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SunburstEffect extends TacticEffect {
	private int tickCount = 0;


	public SunburstEffect(Tactic owner) {
		super(owner);
	}

	public final void release() {
	}

	public final void update() {
		super.update();
		tickCount++;
	}

	public final void paint(Graphics graphics) {
		super.paint(graphics);
		graphics.setColor(0xb0fffd);
		// The ring step advances every 2 ticks and cycles through 9 sizes, e.g. step 4 gives r =
		// 300, with extra rings of r+60 and r+120 from step 2 on.
		int step = tickCount / 2;
		int r = (step % 9 + 1) * 60;
		switch (step % 9) {
			case 0 :
				// x centers the circle horizontally and y = -r/2 puts its center on the top edge;
				// 360 degrees draws a full circle.
				graphics.drawArc((DeviceScreen.WIDTH - r) >> 1, 0 - (r >> 1), r, r, 180, 360);
				break;
			case 1 :
				graphics.drawArc((DeviceScreen.WIDTH - r) >> 1, 0 - (r >> 1), r, r, 180, 360);
				graphics.drawArc((DeviceScreen.WIDTH - r - 60) >> 1, 0 - ((r + 60) >> 1), r + 60, r + 60, 180, 360);
				break;
			case 2 :
				graphics.drawArc((DeviceScreen.WIDTH - r) >> 1, 0 - (r >> 1), r, r, 180, 360);
				graphics.drawArc((DeviceScreen.WIDTH - r - 60) >> 1, 0 - ((r + 60) >> 1), r + 60, r + 60, 180, 360);
				graphics.drawArc((DeviceScreen.WIDTH - r - 120) >> 1, 0 - ((r + 120) >> 1), r + 120, r + 120, 180, 360);
				break;
			default :
				graphics.drawArc((DeviceScreen.WIDTH - r) >> 1, 0 - (r >> 1), r, r, 180, 360);
				graphics.drawArc((DeviceScreen.WIDTH - r - 60) >> 1, 0 - ((r + 60) >> 1), r + 60, r + 60, 180, 360);
				graphics.drawArc((DeviceScreen.WIDTH - r - 120) >> 1, 0 - ((r + 120) >> 1), r + 120, r + 120, 180, 360);
				break;
		}

	}

}
