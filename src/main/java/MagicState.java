public class MagicState {
    int typeIndex;
    int levelIndex;
    int id;
    int action = 0;
    int[][] hitRecords;
    /**
     * Stack size. A new item counts as one unit.
     */
    int value = 1;
    int counter;

    public MagicState() {
    }

    public MagicState(int typeIndex, int levelIndex) {
        this.typeIndex = typeIndex;
        this.levelIndex = levelIndex;
        // The icon id and the inset table come from
        // IconTable.itemTypes[typeIndex].items[levelIndex]. hitRecords stays null when hitCount is
        // 0, otherwise it holds three ints per inset.
        id = IconTable.itemTypes[typeIndex].items[levelIndex].frame_id;
        if (IconTable.itemTypes[typeIndex].items[levelIndex].hitCount != 0) {
            hitRecords = new int[IconTable.itemTypes[typeIndex].items[levelIndex].hitCount][3];
        }
    }
}
