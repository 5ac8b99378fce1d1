/*
 * Default condition: accepts any view, reads nothing, updates nothing.
 */
package unnamed;

public class Condition {
    public String label;
    
    public boolean accepts(GameView view) {
        return true;
    }

    public void read(LittleEndianReader data) {}

    public void update() {}
}
