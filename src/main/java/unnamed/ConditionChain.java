/*
 * Runs conditions read from a stream one after another. evaluate is called repeatedly with the
 * game view; it activates the condition at index, updates it, and advances once it accepts. Each
 * activation through select resets the view's gameTime, stamps a Countdown with the current time
 * and opens a non-empty label in the dialog box.
 */
package unnamed;

public final class ConditionChain {
    private int count;
    private int index;
    public Condition current;
    private Condition[] conditions;
    private GameView state;

    public ConditionChain() {
        this.count = 0;
    }

    public final void read(LittleEndianReader r) {
        // A zero count still yields one CountCondition; its threshold stays 0, so it never accepts
        // and evaluate never returns true.
        this.count = r.readUnsigned(1);
        if (this.count == 0) {
            this.conditions = new Condition[1];
            this.conditions[0] = new CountCondition();
            return;
        }
        this.conditions = new Condition[this.count];
        Condition condition = null;
        for (int i = 0; i < this.count; i++) {
            int type = r.readUnsigned(1);
            condition = null;
            if (type == 0) {
                condition = new CountCondition();
            } else if (type == 1) {
                condition = new Countdown();
            }
            condition.read(r);
            this.conditions[i] = condition;
        }
    }

    public final boolean evaluate(GameView state) {
        // select writes to the view, so the view is stored for the length of this call and cleared
        // before returning.
        this.state = state;
        boolean done = false;
        // The first call only activates the condition and returns false without testing it.
        if (this.current == null) {
            this.select(this.index);
            return false;
        }
        this.current.update();
        // advance to the next condition; the chain is done once the last one is met
        if (this.current.accepts(state)) {
            if (this.index < this.conditions.length - 1) {
                this.index++;
                this.select(this.index);
                done = false;
            } else {
                done = true;
            }
        }
        this.state = null;
        return done;
    }

    private void select(int i) {
        this.current = this.conditions[i];

        this.state.gameTime = 0L;
        if (this.current instanceof Countdown) {
            TimeSource.getInstance();
            ((Countdown) this.current).startTime = TimeSource.currentTimeMillis();
        }
        if (this.current.label != null && this.current.label.length() > 0) {
            DialogBox.getInstance().open(this.current.label);
            this.state.changeState(15);
        }
    }

}
