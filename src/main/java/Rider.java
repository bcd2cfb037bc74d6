/**
 * Holds one rider's state code, crash and hit counters, score, lane 0 to 4 and screen position;
 * reset puts it in lane 2 with the counters at zero.
 */
public class Rider {

    public int state;
    public int crashes;
    public int hits;
    public int score;
    public boolean alternateFrame;
    public int lane;
    public boolean active;
    public int posX;
    public int posY;

    public Rider() {
        this.reset();

        System.gc();
    }

    public void reset() {
        this.lane = 2;
        this.alternateFrame = false;
        this.active = true;
        this.state = 0;
        this.crashes = 0;
        this.hits = 0;
        this.score = 0;
    }
}
