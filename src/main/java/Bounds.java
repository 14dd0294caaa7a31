/**
 * A rectangle of one animation frame, relative to the frame's anchor point. Animation returns a
 * fresh one on every call, so callers may move it in place. An all-zero box means none.
 */
public class Bounds {
    public int x;
    public int y;
    public int width;
    public int height;
}
