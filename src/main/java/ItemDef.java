/**
 * One item of /option/itemValue.txt, filled by IconTable.parseItemInfo. available, insetCount,
 * attributes, unitCount, typeIndex and levelIndex are set only for categories other than 2 and 3,
 * so a quest item keeps available false, attributes null and typeIndex and levelIndex 0.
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
    int typeIndex;
    int levelIndex;
}
