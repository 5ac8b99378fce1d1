package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 精灵的图像与动画、帧、切片数据。
 */
public final class SpriteData {
    public int      kind;
    public String   name;
    public Image    image;
    public short[][] tiles;
    public short[][] attributes;
    public short[][] flags;

    /**
     * 释放瓦片的图像和数据数组。
     */
    public final void release() {
        image      = null;
        tiles      = null;
        attributes = null;
        flags      = null;
    }
}
