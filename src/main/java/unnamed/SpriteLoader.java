package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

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
		try {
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
		if (sprites[index].animations != null)
			return;
		String path = "/soldier";
		String fileName = "soldier" + index;
		if (path.equals("/"))
			path = "";
		byte[] bytes = readResource(path + "/" + fileName + ".dat");
		DataReader in = new DataReader(bytes);
		entriesFile = in.readUTF();
		rectsFile = in.readUTF();
		sprites[index].animations = readFrames(in);
		sprites[index].animationCount = sprites[index].animations.length;
		if (entriesFile != null) {
			bytes = readResource(path + "/" + entriesFile);
			in = new DataReader(bytes);
			sprites[index].frames = readFrames(in);
		}
		if (rectsFile != null) {
			bytes = readResource(path + "/" + rectsFile);
			in = new DataReader(bytes);
			sharedImageName = in.readUTF();
			sprites[index].rects = readFrames(in);
		}
		loadImage(index);
	}

	private byte[] readResource(String path) {
		try {
			InputStream stream = GraphicsUtil.openResource(this.getClass(), path);
			DataInputStream in = new DataInputStream(stream);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int len = 0;
			byte[] bytes = new byte[1024];
			for (len = in.read(bytes); len > 0; len = in.read(bytes))
				out.write(bytes, 0, len);
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static short[][] readFrames(DataReader in) {
		short[][] frames = new short[in.readShort()][];
		for (int iFrame = 0; iFrame < frames.length; iFrame++) {
			frames[iFrame] = new short[in.readShort()];
			for (int i = 0; i < frames[iFrame].length; i++)
				frames[iFrame][i] = (short) in.readShort();
		}
		return frames;
	}

}
