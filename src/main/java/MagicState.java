public class MagicState {
    int typeIndex;
    int levelIndex;
    int frameId;
    int action = 0;
    int[][] insets;
    /**
     * Stack size. A new item counts as one unit.
     */
    int count = 1;
    int counter;

    public MagicState() {
    }

    public MagicState(int typeIndex, int levelIndex) {
        this.typeIndex = typeIndex;
        this.levelIndex = levelIndex;
        // The icon id and the inset table come from
        // IconTable.itemTypes[typeIndex].items[levelIndex]. insets stays null when insetCount is
        // 0, otherwise it holds three ints per inset.
        frameId = IconTable.itemTypes[typeIndex].items[levelIndex].frameId;
        if (IconTable.itemTypes[typeIndex].items[levelIndex].insetCount != 0) {
            insets = new int[IconTable.itemTypes[typeIndex].items[levelIndex].insetCount][3];
        }
    }
}
