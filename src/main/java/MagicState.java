public class MagicState {
    int idx0;
    int idx1;
    int id;
    int action = 0;
    int[][] delays;

    public MagicState() {
    }

    public MagicState(int idx0, int idx1) {
        this.idx0 = idx0;
        this.idx1 = idx1;
        // The icon id and the delay table come from IconTable.itemTypes[idx0].levels[idx1]. delays
        // stays null when hitCount is 0, otherwise it holds three ints per hit.
        id = IconTable.itemTypes[idx0].levels[idx1].imageIndex;
        if (IconTable.itemTypes[idx0].levels[idx1].hitCount != 0) {
            delays = new int[IconTable.itemTypes[idx0].levels[idx1].hitCount][3];
        }
    }
}
