package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class TacticEffect
{
    protected Tactic owner;
    protected boolean active;

    public TacticEffect(final Tactic cmd)
    {
        this.active = false;
        this.owner = cmd;
    }

    public void update()
    {
    }

    public void paint(final Graphics g)
    {
    }

    public final boolean isActive()
    {
        return this.active;
    }

    public void release()
    {
    }
}
