package unnamed;

import javax.microedition.lcdui.Image;

final class ImageSet {
	Image[] images;
	int[] frameX;
	int variant;

	static Image imageAt(ImageSet set, int i) {
		return set.images[i];
	}

	ImageSet(AppManager multiLangText, Image center, int centerStart, Image leftDoor, int leftDoorStart, Image rightDoor, int rightDoorStart, int blendType) {
		this.images = (new Image[] {
				center, leftDoor, rightDoor
		});
		this.frameX = (new int[] {
				centerStart, leftDoorStart, rightDoorStart
		});
		this.variant = blendType;
	}
}
