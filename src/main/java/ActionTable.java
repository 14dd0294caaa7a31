/**
 * The NPC table, indexed by NPC id: the @id of a #npcState block and the @man of SPEAK (0 is the
 * player). name is the speaker label, iconName the portrait /head/<iconName>.png ("" for none) and
 * spriteType the index into the npc list of /option/ani.txt.
 */
public class ActionTable {
    static ActionTable[] entries;
    String name;
    String iconName;
    int spriteType;

    /**
     * Reads /option/npc.txt, one @npc line per NPC id in id order. Every line ends in CRLF and
     * every value ends at "|"; the keys of a line are searched in the order shown:
     * <pre>
     * @count=2
     * @npc=name|@head=icon|@ani=0|
     * @npc=name|@head=|@ani=1|
     * </pre>
     */
    public static void loadNpcCfg() {
        final String str = GameScreen.canvas.readText("/option/npc.txt");
        int offset = 0, end = 0, count = 0;
        offset = str.indexOf("=", str.indexOf("@count=", offset));
        end = str.indexOf("\r\n", offset);
        count = Integer.parseInt(str.substring(offset + 1, end));
        entries = new ActionTable[count];
        for (int i = 0; i < count; ++i) {
            ActionTable npc = new ActionTable();
            offset = str.indexOf("=", str.indexOf("@npc=", end));
            end = str.indexOf("|", offset);
            npc.name = str.substring(offset + 1, end);
            offset = str.indexOf("=", str.indexOf("@head=", end));
            end = str.indexOf("|", offset);
            npc.iconName = str.substring(offset + 1, end);
            offset = str.indexOf("=", str.indexOf("@ani=", end));
            end = str.indexOf("|", offset);
            npc.spriteType = Integer.parseInt(str.substring(offset + 1, end));
            entries[i] = npc;
        }
    }
}
