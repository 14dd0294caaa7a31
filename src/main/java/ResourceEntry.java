import javax.microedition.lcdui.Image;

/**
 * Pairs a named image with a level value.
 */
public final class ResourceEntry {
    public short level;
    public String name;
    public Image image;
}
