public class GridCell {
    public int groupId;           // 陈列组ID (displayGroupId)
    public int layerIndex;        // 层级索引
    public int typeCode;          // 物品类型代码
    public int value;             // 索引ID (indexId)
    public int sortKey;           // 排序键 (sortKey)
    public int flags;             // 标记位 (sortFlag)
    public int extra;             // 额外数据 (sortOrder)

    /**
     * layerIndex, typeCode, flags and extra stay at 0 until assigned.
     */
    public GridCell(int displayGroupId, int indexId, int sortKey) {
        this.groupId = displayGroupId;
        this.value = indexId;
        this.sortKey = sortKey;
    }
}
