/*
 * Lazily loads soldier sprite data from .dat files into one SpriteData slot per EnemyType, held in
 * a singleton. loadSprite reads the animation, frame and rect tables and then the image, reusing
 * an image already loaded by another slot with the same name. releaseUnused frees the images of
 * types that no soldier in the enemy layer still has.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 从资源目录中加载士兵精灵
 */
public final class SpriteLoader {
	/**
	 * 单例
	 */
	private static SpriteLoader instance;
	private String entriesFile;
	private String rectsFile;
	private String sharedImageName;
	public SpriteData[] sprites = new SpriteData[EnemyType.count];


	private SpriteLoader() {
		for (int i = 0; i < this.sprites.length; i++)
			this.sprites[i] = new SpriteData();
	}

	/**
	 * @return 获取精灵加载器实例
	 */
	public static SpriteLoader getInstance() {
		if (instance == null)
			instance = new SpriteLoader();
		return instance;
	}

	public final void releaseUnused(GameView gameView) {
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i].image == null)
				continue;
			boolean inUse = false;
			for (int k = 0; k < gameView.enemyLayer.items.size; k++) {
				Soldier sprite = (Soldier) gameView.enemyLayer.get(k);
				if (i != sprite.typeId)
					continue;
				inUse = true;
				break;
			}
			if (!inUse)
				sprites[i].release();
		}
	}

	/**
	 * 释放全部精灵
	 */
	public final void releaseAll() {
		for (int i = 0; i < sprites.length; i++) {
			SpriteData sprite = sprites[i];
			if (sprite != null)
				sprite.release();
		}
	}

	public final Image getImage(int i) {
		return sprites[i].image;
	}

	private void loadImage(int i) {
		// Any exception is swallowed, so a failed load leaves image null.
		try {
			// sharedImageName is whatever the last rects file named, and the loop shares an
			// already loaded Image across slots instead of loading it twice.
			sprites[i].name = sharedImageName;
			for (int k = 0; k < sprites.length; k++) {
				if (!sprites[i].name.equals(sprites[k].name))
					continue;
				if (sprites[k].image == null)
					continue;
				sprites[i].image = sprites[k].image;
				break;
			}
			if (sprites[i].image == null)
				sprites[i].image = AppManager.loadImage(sprites[i].image, "/soldier/" + sharedImageName);
		} catch (Exception e) {
		}
	}

	public final void loadSprite(int index) {
		// A type whose animations are set is skipped, so repeated calls do no reading.
		if (sprites[index].animations != null)
			return;
		String path = "/soldier";
		String fileName = "soldier" + index;
		if (path.equals("/"))
			path = "";
		byte[] bytes = SpriteAnimation.readBytes(path + "/" + fileName + ".dat");
		DataReader in = new DataReader(bytes);
		// The header order is the entries file name, then the rects file name, then the animation
		// table.
		entriesFile = in.readUTF();
		rectsFile = in.readUTF();
		sprites[index].animations = SpriteAnimation.readShortTable(in);
		sprites[index].animationCount = sprites[index].animations.length;
		if (entriesFile != null) {
			bytes = SpriteAnimation.readBytes(path + "/" + entriesFile);
			in = new DataReader(bytes);
			sprites[index].frames = SpriteAnimation.readShortTable(in);
		}
		if (rectsFile != null) {
			bytes = SpriteAnimation.readBytes(path + "/" + rectsFile);
			in = new DataReader(bytes);
			sharedImageName = in.readUTF();
			sprites[index].rects = SpriteAnimation.readShortTable(in);
		}
		loadImage(index);
	}

}
