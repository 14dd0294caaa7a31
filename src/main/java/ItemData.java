/**
 * One magic of /option/magic.txt, filled by MagicTree.loadMagic. Only the first @maincount
 * records (hasLearnData) carry iconId, requiredLevel, row, id and prerequisites.
 */
public class ItemData {
    int index;
    String name;
    /**
     * Only "@sort=F" clears it.
     */
    boolean sortable = true;
    boolean hasLearnData;
    int iconId;
    int requiredLevel;
    int row;
    int id;
    int[] prerequisites;
    byte animId;
    /**
     * -1 marks a passive magic.
     */
    int effectType;
    int baseRange;
    int baseDamage;
    int statusEffect;
    /**
     * MagicTree.loadMagic reads exactly this many values from @fuhurt.
     */
    int[] params = new int[3];
    int cost;
    int costPerLevel;
    int costType;
    int cooldownTime;
    String intro;
}
