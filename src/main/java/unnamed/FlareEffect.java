/*
 * A tactic visual that plays a looping "light" sprite at four fixed screen points in turn. update
 * advances the frame of sequence 0 and, after each full loop, steps pathIndex, so every point is
 * held for four loops.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FlareEffect extends TacticEffect
{
    private int columnWidth;
    private int[][] positions;
    private int frame;
    private int pathIndex;
    private SpriteAnimation animation;

    public FlareEffect(final Tactic tactic)
    {
        super(tactic);
        // The points are placed on quarter-width columns around the vertical centre of the screen.
        this.columnWidth = DeviceScreen.WIDTH / 4;
        this.positions = new int[][]
            {
                {
                    this.columnWidth << 1, DeviceScreen.HEIGHT / 2 - 20
                },
                {
                    this.columnWidth, DeviceScreen.HEIGHT / 2 + 10
                },
                {
                    this.columnWidth * 3, DeviceScreen.HEIGHT / 2 + 30
                },
                {
                    this.columnWidth << 1, DeviceScreen.HEIGHT / 2
                }
            };

        try
        {
            this.animation = new SpriteAnimation("/missile", "light", true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void update()
    {
        super.update();
        int tileCount = this.animation.getFrameCount(0);
        this.frame++;

        if (this.frame >= tileCount)
        {
            this.frame = 0;
            this.pathIndex++;

            // pathIndex runs from 0 to 15, and pathIndex >> 2 picks the point. Indices 4 to 7 all
            // draw at the second point, and 16 wraps back to 0.
            if (this.pathIndex > (this.positions.length << 2) - 1)
                this.pathIndex = 0;
        }
    }

    public final void paint(final Graphics g)
    {
        super.paint(g);
        this.animation.paint(g, 0, this.frame, this.positions[this.pathIndex >> 2][0], this.positions[this.pathIndex >> 2][1]);
    }

    public final void release()
    {
        this.animation.release();
        this.animation = null;
    }
}
