/*
 * A mutable rectangle. The two-argument constructor gives a zero-size rectangle at a point, and
 * setBounds overwrites all four values.
 */
package unnamed;

public final class Rect
{
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect(final int x, final int y)
    {
        // These defaults are overwritten by the arguments just below.
        this.x = -1;
        this.y = -1;
        this.width = 0;
        this.height = 0;
        this.x = x;
        this.y = y;
    }

    public Rect(final int left, final int top, final int width, final int height)
    {
        this.x = -1;
        this.y = -1;
        this.width = 0;
        this.height = 0;
        this.x = left;
        this.y = top;
        this.width = width;
        this.height = height;
    }

    public final void setBounds(final int left, final int top, final int width, final int height)
    {
        this.x = left;
        this.y = top;
        this.width = width;
        this.height = height;
    }
}
