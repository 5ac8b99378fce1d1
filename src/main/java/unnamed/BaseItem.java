package unnamed;

public class BaseItem {
    public String label;
    
    public boolean accepts(GameView view) {
        return true;
    }

    public void read(ByteReader2 data) {}

    public void update() {}
}
