import java.util.Vector;

/**
 * A learned skill of the player, and each live copy that SpriteManager spawns from it. type is the
 * magic index for MagicTree.getMagic, the sprite is drawn from the magic animations (subIndex 2),
 * and side is 1 for a player skill, -1 for an enemy skill and 0 for one that hits nothing.
 */
public class Skill extends Sprite {
    int level = 1;
    int damage;
    int range;
    int cost;
    Monster2 owner;
    /**
     * Heading of a projectile, 0 up, 1 down, 2 left, 3 right.
     */
    int direction;
    /**
     * Ticks a waiting copy stays inactive.
     */
    int delay;
    boolean active;
    boolean alive = true;
    boolean released;
    int layer;
    /**
     * Counts down while positive and ends the copy at 0; a negative lifetime never expires.
     */
    int lifetime = -1;
    int startX;
    int startY;
    int hitCount;
    /**
     * int[2] records whose first entry is the monster type; SpriteManager.isNewHit creates it.
     */
    Vector hitRecords;
    int cooldown;

    public Skill(GameScreen world, int spriteId, int type, int side) {
        super(world, (byte) spriteId, type, 0, 0, 0, 0, (byte) 0, 2, side);
    }

    void setStart(int x, int y) {
        startX = x;
        startY = y;
    }
}
