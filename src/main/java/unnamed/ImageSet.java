/*
 * Holds three images (left, middle, right) with a vertical offset for each, and a duration;
 * imageAt reads one image by its index from 0 to 2.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class ImageSet {
	Image[] images;
	int[] offsetY;
	int duration;

	static Image imageAt(ImageSet set, int i) {
		return set.images[i];
	}

	ImageSet(AppManager owner, Image left, int leftY, Image middle, int middleY, Image right, int rightY, int duration) {
		this.images = (new Image[] {
				left, middle, right
		});
		this.offsetY = (new int[] {
				leftY, middleY, rightY
		});
		this.duration = duration;
	}
}
