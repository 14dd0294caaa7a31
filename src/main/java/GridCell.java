public class GridCell {
    public int groupId;           // 陈列组ID (groupId)
    public int itemType;          // 物品类型
    public int itemId;            // 物品ID
    public int x;                 // 横坐标 (x)
    public int y;                 // 纵坐标 (y)
    public int boxIndex;          // 宝箱序号 (boxIndex)
    public int count;             // 物品数量 (count)

    /**
     * itemType, itemId, boxIndex and count stay at 0 until assigned.
     */
    public GridCell(int groupId, int x, int y) {
        this.groupId = groupId;
        this.x = x;
        this.y = y;
    }
}
