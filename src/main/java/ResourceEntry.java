import javax.microedition.lcdui.Image;

/**
 * Pairs a named atlas image with the id that tiles refer to it by.
 */
public final class ResourceEntry {
    public short id;
    public String name;
    public Image image;
}
