import javax.microedition.lcdui.Image;

/**
 * One item category of /option/itemValue.txt, filled by IconTable.parseItemType. image stays null
 * until IconTable.drawItem loads it from image_name.
 */
public class ItemType {
    String name;
    ItemDef[] items;
    int category;
    String image_name;
    int frame_id;
    int frameCount;
    Image image;
}
