/*
 * Base for commander tactics, run as a three-state cycle: 0 ready, 1 active, 2 cooling down.
 * activate moves a ready, unlocked tactic to active after calling init. update, called once per
 * tick, counts the active ticks, then releases the effect and enters cooldown, then counts
 * cooldown ticks back to ready. drawProgress shades the icon during cooldown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 指挥官技能
 */

public abstract class Tactic
{
    public String title;
    public String description;

    public int state;
    private int activeCounter;
    private int cooldownCounter;

    public int id;
    public long activeTicks;
    public long cooldownTicks;

    protected TacticEffect effect;
    protected GameView owner;
    

    public Tactic(GameView view)
    {
        this.owner = view;
        this.state = 0;
    }

    public void init()
    {
    }

    public abstract void apply(LittleEndianReader reader);

    public void reset()
    {
    }

    public abstract void trigger();

    public final boolean activate()
    {
        boolean result = false;

        // id indexes the shared unlock table, so it must be set before activate is called.
        if (GameData.getUnlockedTactics()[id] == 0)
        {
            return false;
        }

        if (this.state != 0)
        {
            return false;
        }

        if (this.state == 0)
        {
            this.init();
            this.activeCounter = 0;
            this.cooldownCounter = 0;
            this.setState(1);
            result = true;
        }

        return result;
    }

    public final void setState(final int nextState)
    {
        this.state = nextState;
    }


    public void update()
    {
        // 如果有作用时间并且处于作用状态
        if (this.activeTicks > 0L && this.state == 1)
        {
            // With activeTicks 3, the tactic turns to cooldown on the fourth update; with
            // activeTicks 0, it never leaves the active state here. effect must be non-null when
            // the active time ends, since release is called on it.
            this.activeCounter++;

        	// 如果作用时间结束
            if (this.activeCounter > this.activeTicks)
            {
                // 切换到冷却状态
                this.setState(2);
                // 释放效果资源
                this.effect.release();
                this.effect = null;
            }
        }


        // 如果有冷却时间要求
        if (this.cooldownTicks > 0L)
        {
            // 如果处于冷却状态
            if (this.state == 2)
            {
                // Cooldown ends once the counter passes cooldownTicks. With no cooldown set, the
                // else branch below returns state 2 to ready in the same update that entered it.
                this.cooldownCounter++;

            	// 如果冷却时间结束
                if (this.cooldownCounter > this.cooldownTicks)
                    this.setState(0);
            }
        }
        else if (this.state == 2)
            this.setState(0);
    }

    public final void cancel()
    {
        // Cancel only shortens a configured cooldown, sending a cooling tactic straight back to
        // ready.
        if (this.cooldownTicks <= 0L)
            return;

        if (this.state == 2)
            this.setState(0);
    }

    public void paint(final Graphics g)
    {
        if (!this.owner.buildMode)
            return;
    }

    public final void drawProgress(final Graphics g, final int anchorX, final int anchorY)
    {

        this.owner.drawTacticIcon(g, this.id, anchorX, anchorY);

        if (this.state == 2)
        {
            g.setClip(anchorX, anchorY, 20, 20);
            g.setColor(0);

            // The dark grid is drawn from this row down and clipped to the 20 px icon, so it
            // shrinks as the cooldown runs; a counter of 50 out of 100 hatches the lower 10 px.
            int at = anchorY + (int) (20 * this.cooldownCounter / this.cooldownTicks);

            for (int i = 0; i < 10; i++)
            {
                g.drawLine(anchorX + i * 2, at, anchorX + i * 2, at + 20);
                g.drawLine(anchorX, at + i * 2, anchorX + 20, at + i * 2);
            }

            g.drawRect(anchorX, anchorY, 20, 20);

            // The clip is restored to the full screen for later drawing.
            g.setClip(0, 0, DeviceScreen.WIDTH, DeviceScreen.HEIGHT);

            return;
        }
    }

    public final void drawIcon(final Graphics g, final int x, final int y)
    {
        this.owner.drawTacticIcon(g, this.id, 18, 40);
    }

    public final void drawInfo(final Graphics g, final int x, final int y, final int width, final int height)
    {
        // Only an unlock value of 1 shows the description; otherwise a not-yet-unlocked notice is
        // shown.
        if (GameData.getUnlockedTactics()[id] == 1)
            GraphicsUtil.drawWrappedText(g, 12, 70, 152, 108, description);
        else
            GraphicsUtil.drawWrappedText(g, 12, 70, 152, 108, "尚未开启该战术");
    }
}
