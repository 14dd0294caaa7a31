/**
 * One item of /option/itemValue.txt, filled by IconTable.parseItemInfo. available, insetCount,
 * attributes, unitCount, kind and id are set only for categories other than 2 and 3, so a quest
 * item keeps available false, attributes null and kind and id 0.
 */
public class ItemDef {
    String name;
    int requiredLevel;
    int slotType;
    int frameId;
    String intro;
    int price;
    boolean available;
    int insetCount;
    int[] attributes;
    int unitCount;
    int kind;
    int id;
}
