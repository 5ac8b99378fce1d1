/*
 * Accepts once the view's currentWave reaches a threshold read as one unsigned byte, followed by
 * the label string: threshold 3 passes at wave 3, and threshold 0 never passes.
 */
package unnamed;

public final class CountCondition extends Condition {
    private int threshold;

    public CountCondition() {
        this.threshold = 0;
    }

    public final boolean accepts(GameView state) {
        if (state.currentWave >= this.threshold && this.threshold != 0) {
            return true;
        }
        return false;
    }

    public final void read(LittleEndianReader r) {
        this.threshold = r.readUnsigned(1);
        this.label = r.readString();
    }
}
