/*
 * Base for a tactic's visual effect, with empty update, paint and release hooks. finished starts
 * false, and isFinished reports it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class TacticEffect
{
    protected Tactic owner;
    protected boolean finished;

    public TacticEffect(final Tactic tactic)
    {
        this.finished = false;
        this.owner = tactic;
    }

    public void update()
    {
    }

    public void paint(final Graphics g)
    {
    }

    public final boolean isFinished()
    {
        return this.finished;
    }

    public void release()
    {
    }
}
