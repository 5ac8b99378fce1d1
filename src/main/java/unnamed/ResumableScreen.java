package unnamed;

public final class ResumableScreen extends TacticEffect {
  public ResumableScreen(Tactic tac) {
    super(tac);
  }

  public final void update() {
    super.update();
    this.finished = true;
  }
}
