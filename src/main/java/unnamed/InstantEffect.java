/*
 * An effect that runs its parent's update once and then reports itself finished.
 */
package unnamed;

public final class InstantEffect extends TacticEffect {
  public InstantEffect(Tactic tac) {
    super(tac);
  }

  public final void update() {
    super.update();
    this.finished = true;
  }
}
