/*
 * Tactic that, once activated, creates a visual effect chosen by id and, for every id except 0,
 * immediately applies damage, burning and slowing to enemies. apply reads the parameters from a
 * little-endian record. reset picks targets from the owner's enemy layer, using sampled indices
 * when there are at least maxTargets enemies and hitting all of them otherwise. paint runs the
 * effect each frame while state is 1 and moves to state 2 once activeTicks is 0 and the effect
 * reports it is finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StrikeTactic extends Tactic {


    public StrikeTactic(GameView view) {
        super(view);
    }

    public final void init() {
        super.init();
        elementCount = 0;
    }

    private int damagePercent;

    private int burnPercent;

    private int maxTargets;

    private int slowRate;

    private int effectTicks;

    /**
     * Read order: a 1-byte id, two strings, a skipped byte, 2-byte activeTicks and cooldownTicks,
     * a skipped 2-byte value, then one byte each for damage %, burn %, max targets, slow rate and
     * effect ticks. Effect ticks are stored divided by 4, so a byte of 5 reads as 20.
     */
    public final void apply(LittleEndianReader data) {
        elementCount = 0;

        id = data.readUnsigned(1);
        title = data.readString();
        description = data.readString();
        data.readUnsigned(1);
        activeTicks = data.readUnsigned(2);
        cooldownTicks = data.readUnsigned(2);
        data.readUnsigned(2);
        damagePercent = data.readUnsigned(1);
        burnPercent = data.readUnsigned(1);
        maxTargets = data.readUnsigned(1);
        slowRate = data.readUnsigned(1);
        effectTicks = data.readUnsigned(1) << 2;
    }

    public final void trigger() {
        if (!activate()) return;

        if (id == 0) {
            effect = new AirStrikeEffect(this);
        } else if (id == 1) {
            effect = new FireEffect(this);
            reset();
        } else if (id == 2) {
            effect = new InstantEffect(this);
            reset();
        } else if (id == 4) {
            effect = new SunburstEffect(this);
            reset();
        } else {
            effect = new InstantEffect(this);
            reset();
        }
    }

    public final void reset() {
        int bound = owner.enemyLayer.count();
        // With 3 enemies and maxTargets 5, the loop below hits all 3; with 8 enemies, only the
        // indices returned by sampleIndices(8, 5) are hit.
        if (bound >= maxTargets) {
            int indices[] = GraphicsUtil.sampleIndices(bound, maxTargets);
            for (int i = 0; i < indices.length; i++) {
                applyToObject((Soldier) owner.enemyLayer.get(indices[i]));
            }
            return;
        }
        for (int i = 0; i < bound; ++i) {
            applyToObject((Soldier) owner.enemyLayer.get(i));
        }
    }

    public final void update() {
        super.update();
        if (state != 1) return;
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (state == 1) {
            // Both conditions must hold; the effect is released and dropped before returning, so
            // the next trigger builds a new one.
            if (activeTicks == 0 && effect.isFinished()) {
                setState(2);
                effect.release();
                effect = null;
                return;
            }
            effect.update();
            effect.paint(g);
        }
    }

    private int elementCount = 0;

    /**
     * Flagged soldiers take half the percentage (damagePercent / 200), except with id 2, which
     * deals a fixed 15%. With maxHealth 400 and damagePercent 30, that is 120 normally and 60 when
     * flagged.
     */
    private void applyToObject(Soldier soldier) {
        if (soldier == null) return;
        if (soldier.flagged) {
            if (this.id == 2) {
                soldier.onHit(soldier.maxHealth * 15 / 100, null);
            } else {
                soldier.onHit(soldier.maxHealth * damagePercent / 200, null);
            }
        } else {
            soldier.onHit(soldier.maxHealth * damagePercent / 100, null);
        }
        if (burnPercent != 0) soldier.isBurning = true;
        // Set even when burnPercent is 0, in which case the damage is 0. The burn ends effectTicks
        // + activeTicks*4 after owner.animTick, so effectTicks 20 and activeTicks 10 give animTick
        // + 60.
        soldier.fireOnceDamage = soldier.maxHealth * burnPercent / 100;
        soldier.burnContinueTime = owner.animTick + (effectTicks + (int) (activeTicks << 2));
        if (slowRate != 0) {
            soldier.isSlowDown = true;
            soldier.slowDown = slowRate;
        }
        // The slow end time moves only when effectTicks is non-zero; slowing itself is set only
        // when slowRate is non-zero.
        if (effectTicks != 0) {
            soldier.slowDownContinueTime = owner.animTick + effectTicks;
        }
        // Counts hits modulo maxTargets; init and apply also reset it to 0.
        elementCount++;
        if (elementCount >= maxTargets) {
            elementCount = 0;
        }
    }
}
