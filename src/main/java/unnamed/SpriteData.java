/*
 * Holds one sprite's image with its animation, frame and rectangle tables as short arrays; release
 * drops these references but keeps the name and animation count.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 精灵的图像与动画、帧、切片数据。
 */
public final class SpriteData {
    public int      animationCount;
    public String   name;
    public Image    image;
    public short[][] animations;
    public short[][] frames;
    public short[][] rects;

    /**
     * 释放精灵的图像和数据数组。
     */
    public final void release() {
        image      = null;
        animations = null;
        frames     = null;
        rects      = null;
    }
}
