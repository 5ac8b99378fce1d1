/*
 * Tactic effect that moves a fire animation around four screen positions. update advances one
 * frame per call and, after each full cycle of animation 0, moves to the next position, wrapping
 * to the first. paint draws the current frame at that position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FireEffect extends TacticEffect {
    private int[][] positions;

    private int frame;
    private SpriteAnimation fireSprite;

    private int positionIndex;

    public final void update() {
        super.update();
        int tiles = this.fireSprite.getFrameCount(0);
        this.frame++;
        // after a full animation cycle, move the fire to the next position
        if (this.frame >= tiles) {
            this.frame = 0;
            this.positionIndex++;
            if (this.positionIndex > this.positions.length - 1) {
                this.positionIndex = 0;
            }
        }
    }

    public FireEffect(Tactic tactic) {
        super(tactic);
        // colWidth's initializer runs before this constructor body, so here it already holds a
        // quarter of the screen width; with a width of 240 the x positions are 120, 60, 180 and
        // 120.
        this.positions = new int[][] {
                new int[] { this.colWidth << 1, DeviceScreen.HEIGHT / 2 - 20 },
                new int[] { this.colWidth, DeviceScreen.HEIGHT / 2 + 10 },
                new int[] { this.colWidth * 3, DeviceScreen.HEIGHT / 2 + 10 },
                new int[] { this.colWidth << 1, DeviceScreen.HEIGHT / 2 } };
        try {
            this.fireSprite = new SpriteAnimation("/missile", "fire", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        this.fireSprite.paint(g, 0, this.frame,
                this.positions[this.positionIndex][0],
                this.positions[this.positionIndex][1]);
    }

    private int colWidth = DeviceScreen.WIDTH / 4;

    /**
     * After release, update and paint would dereference a null sprite.
     */
    public final void release() {
        this.fireSprite.release();
        this.fireSprite = null;
    }

}
