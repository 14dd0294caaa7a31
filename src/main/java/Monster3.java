/**
 * A rectangular trigger area from a #rectArea block of a map script, built by
 * MapScriptLoader.parseRectArea. facing is the direction the player must face to use it, 4 for any.
 */
public class Monster3 {
    int scriptId;
    int x;
    int y;
    int width;
    int height;
    int facing;
}
