import javax.microedition.lcdui.Image;

/**
 * One item category of /option/itemValue.txt, filled by IconTable.parseItemType. image stays null
 * until IconTable.drawItem loads it from imageName.
 */
public class ItemType {
    String name;
    ItemDef[] items;
    int category;
    String imageName;
    int frameId;
    int frameCount;
    Image image;
}
