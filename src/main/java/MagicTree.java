/*
 * Loads skill entries from a text resource into a static table and answers layout, learnability
 * and description queries over it. loadMagic must run first: it fills magics, treeCount and
 * imagePath, which every other method reads, and the icon sheet is loaded lazily from imagePath on
 * the first draw. An entry is reached either by array index through getMagic or by its row and id
 * through findMagic. A prerequisite is stored as an id in the row above. Layout puts each entry on
 * a 50-pixel grid, with its row as the vertical position and the id returned by getBaseRank as its
 * column.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MagicTree {
    /**
     * Holds every entry in file order with the tree entries first. Entries from treeCount on have
     * no learn data, and findMagic, findDependent and drawTree never visit them.
     */
    static ItemData[] magics;
    private static Image icon;
    private static String imagePath;
    public static int treeCount;

    /**
     * Gives the pixel displacement of entry index from entry otherIndex, using the same formula
     * drawTree uses before it adds its offset. With base ranks 3 and 1 and both entries in row 2,
     * the result is {100, 0}.
     */
    public static int[] getOffset(int index, int otherIndex) {
        int[] ret = new int[2];
        ItemData magic = getMagic(index);
        ItemData other = getMagic(otherIndex);
        ret[0] = (getBaseRank(index) - getBaseRank(otherIndex)) * 50;
        ret[1] = (magic.row - other.row) * 50;
        return ret;
    }

    /**
     * Draws the first treeCount entries as 20x20 cells on a 50-pixel grid, placed relative to entry
     * index, which sits at offset. Links to prerequisites go up toward the row above and are drawn
     * three pixels wide once that prerequisite reaches its required level.
     */
    public static void drawTree(Player2 player, int index, Graphics g, int x, int y, int width, int height, int[] offset) {
        // The sheet is loaded from imagePath, so loadMagic must have run before the first draw.
        if (icon == null) {
            icon = GameUtil.loadImage(icon, imagePath);
        }
        ItemData anchor = getMagic(index);
        for (int i = 0; i < treeCount; i++) {
            // The clip is reset to the view rectangle at the start of every entry, before its
            // links and cell are drawn.
            g.setClip(x, y, width, height);
            ItemData magic = getMagic(i);
            // The anchor entry lands exactly at offset. For an entry one column right of the
            // anchor and one row below it, with offset {10, 10}, dx is 60 and dy is 60.
            int dx = offset[0] + (getBaseRank(i) - getBaseRank(index)) * 50;
            int dy = offset[1] + (magic.row - anchor.row) * 50;
            if (magic.prerequisites != null) {
                for (int j = 0; j < magic.prerequisites.length; j++) {
                    // Prerequisite ids are resolved in the row directly above this entry.
                    ItemData prerequisite = findMagic(magic.row - 1, magic.prerequisites[j]);
                    g.setColor(16711680);
                    boolean met = false;
                    // The level threshold comes from the prerequisite's own requiredLevel, not
                    // from the entry being drawn.
                    if (player.skills[prerequisite.index] != null && player.skills[prerequisite.index].level >= prerequisite.requiredLevel) {
                        met = true;
                        g.setColor(16770048);
                    }
                    // The else branch takes prerequisites[0] when it is the only one, or
                    // prerequisites[1] when there are several. That is the prerequisite
                    // getBaseRank follows, so it shares this entry's column and gets a straight
                    // link. Every other prerequisite gets an elbow.
                    if (j != 1 && (j != 0 || magic.prerequisites.length != 1)) {
                        int xoffset = (getBaseRank(prerequisite.index) - getBaseRank(i)) * 50;
                        // The elbow runs sideways at dy-10 to the prerequisite's column and then
                        // goes up. It can start mid-air because this branch runs only when at
                        // least two prerequisites exist, so the straight link of prerequisites[1]
                        // covers x = dx+10.
                        g.drawLine((dx + 10), (dy - 10), (dx + 10 + xoffset), (dy - 10));
                        g.drawLine((dx + 10 + xoffset), (dy - 10), (dx + 10 + xoffset), (dy - 29));
                        if (met) {
                            g.drawLine((dx + 10), (dy - 9), (dx + 10 + xoffset), (dy - 9));
                            g.drawLine((dx + 10), (dy - 11), (dx + 10 + xoffset), (dy - 11));
                            g.drawLine((dx + 9 + xoffset), (dy - 10), (dx + 9 + xoffset), (dy - 29));
                            g.drawLine((dx + 11 + xoffset), (dy - 10), (dx + 11 + xoffset), (dy - 29));
                        }
                    } else {
                        // The line runs from the cell top at dy up to dy-29, one pixel below the
                        // bottom edge of the cell a row above, which sits at dy-30.
                        g.drawLine((dx + 10), dy, (dx + 10), (dy - 29));
                        if (met) {
                            // The two side lines make a met link three pixels wide.
                            g.drawLine((dx + 9), dy, (dx + 9), (dy - 29));
                            g.drawLine((dx + 11), dy, (dx + 11), (dy - 29));
                        }
                    }
                }
            }
            // Only the link lines are drawn for entries whose cell lies outside the view
            // rectangle.
            if (GameUtil.rectsOverlap(x, y, width, height, dx, dy, 20, 20)) {
                if (canLearn(player, i)) {
                    g.setColor(16776960);
                } else {
                    g.setColor(16711680);
                }
                // An already learned skill is coloured green, whatever canLearn returned.
                if (player.skills[i] != null) {
                    g.setColor(65280);
                }
                // The filled square and its black border are 21 pixels wide and start one pixel
                // outside the 20x20 cell. The 16x16 icon sits 2 pixels inside it.
                g.fillRect(dx - 1, dy - 1, 21, 21);
                g.setColor(0);
                g.drawRect(dx - 1, dy - 1, 21, 21);
                GameUtil.drawFrame(g, icon, dx + 2, dy + 2, 16, 16, magic.iconId, false);
                if (player.skills[i] != null) {
                    g.setClip(x, y, width, height);
                    // The level is printed near the cell's lower right. The fifth argument groups
                    // levels in threes: levels 1 to 3 give 0, 4 to 6 give 1, and 7 gives 2.
                    GameUtil.drawDigits(g, dx + 13, dy + 13, String.valueOf(player.skills[i].level), (player.skills[i].level - 1) / 3, true);
                }
            }
        }
    }

    /**
     * Returns true only if the player holds every prerequisite at that prerequisite's own
     * requiredLevel or higher. An entry without prerequisites is always learnable, and the loop
     * stops at the first unmet prerequisite.
     */
    public static boolean canLearn(Player2 player, int index) {
        ItemData magic = getMagic(index);
        if (magic.prerequisites == null) {
            return true;
        }
        boolean learnable = true;
        ItemData prerequisite = null;
        for (int i = 0; i < magic.prerequisites.length; i++) {
            prerequisite = findMagic(magic.row - 1, magic.prerequisites[i]);
            if (player.skills[prerequisite.index] == null || player.skills[prerequisite.index].level < prerequisite.requiredLevel) {
                learnable = false;
                break;
            }
        }
        return learnable;
    }

    /**
     * Builds one marked-up string, with $, &, /, * and # as markers for whatever renders it. The
     * parts come in this order: name, intro, learned state, the requirement list, then either the
     * passive effect or the active cost.
     */
    public static String buildDescription(Player2 player, ItemData magic) {
        StringBuffer sb = new StringBuffer("$");
        sb.append(magic.name);
        sb.append("/&$\u6280\u80fd\u8be6\u60c5&$");
        sb.append(magic.intro);
        sb.append("/&*\u72b6\u6001 :/&");
        if (player.skills[magic.index] == null) {
            sb.append("$\u672a\u5b66\u4e60 /&");
        } else {
            sb.append("$\u7b49\u7ea7  /");
            sb.append(player.skills[magic.index].level);
            sb.append("&");
        }
        // The requirement list is added only for unlearned entries outside row 0, and it relies on
        // every such entry having a prerequisites array.
        if (magic.row != 0 && player.skills[magic.index] == null) {
            sb.append("$\u5b66\u4e60\u8981\u6c42:");
            for (int i = 0; i < magic.prerequisites.length; i++) {
                sb.append("  /#");
                sb.append(findMagic((magic.row - 1), magic.prerequisites[i]).name);
                sb.append("/ Lv ");
                sb.append(findMagic((magic.row - 1), magic.prerequisites[i]).requiredLevel);
            }
            sb.append("&");
        }
        // An effectType of -1 marks a passive entry. Among passives, only costType 0 shows an
        // effect line.
        if (magic.effectType == -1) {
            sb.append("$\u88ab\u52a8\u6280\u80fd /&");
            if (magic.costType == 0) {
                // params[0] selects the stat label, and the value appended next follows it.
                appendEffectName(magic.params[0], sb);
                if (player.skills[magic.index] != null) {
                    // The passive value grows linearly: params[1] at level 1 plus params[2] for
                    // each further level. With params[1]=10, params[2]=5 and level 3, it shows 20.
                    sb.append((player.skills[magic.index].level - 1) * magic.params[2] + magic.params[1]);
                } else if (magic.index != 10) {
                    sb.append(" ???? ");
                }
            }
        } else {
            sb.append("$\u4e3b\u52a8\u6280\u80fd   ");
            sb.append("  \u6d88\u8017");
            if (magic.costType == 0) {
                sb.append("\u8840\u91cf : /  ");
            } else {
                sb.append("\u80fd\u91cf : /  ");
            }
            // The cost shown comes from the player's own skill record, not from magic.cost, so an
            // unlearned active skill shows a placeholder instead.
            if (player.skills[magic.index] != null) {
                sb.append(player.skills[magic.index].cost);
            } else {
                sb.append(" ???? ");
            }
        }
        return sb.toString();
    }

    /**
     * Appends one label for each index from 0 to 6. Any other index appends nothing, and the value
     * that follows is then printed without a label.
     */
    public static void appendEffectName(int index, StringBuffer sb) {
        switch (index) {
            case 0: {
                sb.append("$\u589e\u52a0\u8840\u91cf\uff1a/");
                break;
            }
            case 1: {
                sb.append("$\u589e\u52a0\u80fd\u91cf\uff1a/");
                break;
            }
            case 2: {
                sb.append("$\u7269\u7406\u653b\u51fb\u529b\uff1a/");
                break;
            }
            case 3: {
                sb.append("$\u7269\u7406\u9632\u5fa1\u529b\uff1a/");
                break;
            }
            case 4: {
                sb.append("$\u6280\u80fd\u653b\u51fb\u529b\uff1a/");
                break;
            }
            case 5: {
                sb.append("$\u6280\u80fd\u9632\u5fa1\u529b\uff1a/");
                break;
            }
            case 6: {
                sb.append("$\u5e78\u8fd0\uff1a/");
                break;
            }
        }
    }

    // Follows the prerequisite chain down to the first row and returns that magic's id.
    public static int getBaseRank(int index) {
        ItemData magic = getMagic(index);
        while (magic.prerequisites != null) {
            // With several prerequisites the chain follows prerequisites[1], the same choice
            // drawTree's straight link and getPrerequisite make, so an entry stays in its main
            // prerequisite's column.
            if (magic.prerequisites.length == 1) {
                magic = findMagic(magic.row - 1, magic.prerequisites[0]);
            } else {
                magic = findMagic(magic.row - 1, magic.prerequisites[1]);
            }
        }
        return magic.id;
    }

    public static void renderEmpty(int index, Graphics g, int x, int y) {
    }

    public static void drawIcon(int index, Graphics g, int x, int y) {
        // Like drawTree, this needs imagePath from loadMagic before the first call.
        if (icon == null) {
            icon = GameUtil.loadImage(icon, imagePath);
        }
        ItemData magic = getMagic(index);
        GameUtil.drawFrame(g, icon, x, y, 16, 16, magic.iconId, false);
    }

    public static void loadMagic() {
        String str = GameScreen.canvas.readText("/option/magic.txt");
        int offset = 0, end = 0;
        offset = str.indexOf("=", str.indexOf("@imgSrc=", offset));
        end = str.indexOf("|", offset);
        imagePath = str.substring((offset + 1), end);
        offset = str.indexOf("=", str.indexOf("@count=", offset));
        end = str.indexOf("\r\n", offset);
        int magicCount = Integer.parseInt(str.substring((offset + 1), end));
        offset = str.indexOf("=", str.indexOf("@maincount=", offset));
        end = str.indexOf("\r\n", offset);
        int learnCount = Integer.parseInt(str.substring((offset + 1), end));
        // The first maincount records are the tree entries that findMagic, findDependent and
        // drawTree search.
        MagicTree.treeCount = learnCount;
        magics = new ItemData[magicCount];
        for (int i = 0; i < magics.length; i++) {
            ItemData magic = new ItemData();
            magic.index = i;
            offset = str.indexOf("=", str.indexOf("@magic=", offset));
            end = str.indexOf("|", offset);
            magic.name = str.substring((offset + 1), end);
            // The key is matched as "@sort" without '='. Only the value "F" changes sortable, and
            // every other value leaves the ItemData default.
            offset = str.indexOf("=", str.indexOf("@sort", offset));
            end = str.indexOf("|", offset);
            String sort = str.substring((offset + 1), end);
            if (sort.equals("F")) {
                magic.sortable = false;
            }
            // learnCount counts down, so only the first maincount records read icon, level, row,
            // id and prerequisite fields. Later records keep the ItemData defaults for these.
            if (learnCount > 0) {
                magic.hasLearnData = true;
                --learnCount;
                offset = str.indexOf("=", str.indexOf("@imgID=", offset));
                end = str.indexOf("|", offset);
                magic.iconId = Integer.parseInt(str.substring((offset + 1), end));
                offset = str.indexOf("=", str.indexOf("@liml=", offset));
                end = str.indexOf("|", offset);
                magic.requiredLevel = Integer.parseInt(str.substring((offset + 1), end));
                offset = str.indexOf("=", str.indexOf("@rank=", offset));
                end = str.indexOf("|", offset);
                magic.row = Integer.parseInt(str.substring((offset + 1), end));
                offset = str.indexOf("=", str.indexOf("@rankid=", offset));
                end = str.indexOf("|", offset);
                magic.id = Integer.parseInt(str.substring((offset + 1), end));
                offset = str.indexOf("=", str.indexOf("@needcount=", offset));
                end = str.indexOf("|", offset);
                int needCount = Integer.parseInt(str.substring((offset + 1), end));
                if (needCount != 0) {
                    magic.prerequisites = new int[needCount];
                    offset = str.indexOf("=", str.indexOf("@needID=", offset));
                    end = str.indexOf("|", offset);
                    magic.prerequisites = GameUtil.parseInts(str.substring((offset + 1), end), needCount);
                }
            }
            offset = str.indexOf("=", str.indexOf("@aniID=", offset));
            end = str.indexOf("|", offset);
            // The byte cast wraps values above 127, so a file value of 200 is stored as -56.
            magic.animId = (byte) Integer.parseInt(str.substring((offset + 1), end));
            offset = str.indexOf("=", str.indexOf("@type=", offset));
            end = str.indexOf("|", offset);
            magic.effectType = Integer.parseInt(str.substring((offset + 1), end));
            offset = str.indexOf("=", str.indexOf("@area=", offset));
            end = str.indexOf("|", offset);
            magic.baseRange = Integer.parseInt(str.substring((offset + 1), end));
            offset = str.indexOf("=", str.indexOf("@hurt=", offset));
            end = str.indexOf("|", offset);
            magic.baseDamage = Integer.parseInt(str.substring((offset + 1), end));
            offset = str.indexOf("=", str.indexOf("@effect=", offset));
            end = str.indexOf("|", offset);
            magic.statusEffect = Integer.parseInt(str.substring((offset + 1), end));
            offset = str.indexOf("=", str.indexOf("@fuhurt=", offset));
            end = str.indexOf("|", offset);
            // The expected length is taken from the params array a new ItemData already holds, so
            // that array must exist with its final size before parsing.
            magic.params = GameUtil.parseInts(str.substring((offset + 1), end), magic.params.length);
            offset = str.indexOf("=", str.indexOf("@cost=", offset));
            end = str.indexOf("|", offset);
            String costText = str.substring((offset + 1), end);
            // A cost of "30&5" sets cost 30 and costPerLevel 5. Without '&', costPerLevel keeps
            // its default.
            int split = costText.indexOf("&");
            if (split == -1) {
                magic.cost = Integer.parseInt(costText);
            } else {
                magic.cost = Integer.parseInt(costText.substring(0, split));
                magic.costPerLevel = Integer.parseInt(costText.substring(split + 1, costText.length()));
            }
            offset = str.indexOf("=", str.indexOf("@costtype=", offset));
            end = str.indexOf("|", offset);
            magic.costType = Integer.parseInt(str.substring((offset + 1), end));
            offset = str.indexOf("=", str.indexOf("@delay=", offset));
            end = str.indexOf("|", offset);
            magic.cooldownTime = Integer.parseInt(str.substring((offset + 1), end));
            offset = str.indexOf("=", str.indexOf("@intro=", offset));
            // intro is the last field of a record and ends at CRLF. A file with bare '\n' line
            // endings gives -1 here, and substring then throws.
            end = str.indexOf("\r\n", offset);
            magic.intro = str.substring((offset + 1), end);
            magics[i] = magic;
        }
    }

    public static ItemData getMagic(int index) {
        // An index outside the table returns null instead of throwing.
        if (index < 0 || index >= magics.length) {
            return null;
        }
        return magics[index];
    }

    /**
     * Returns the first tree entry in the next row that lists magic's id as a prerequisite, or
     * null if there is none.
     */
    public static ItemData findDependent(final ItemData magic) {
        // Prerequisite ids are resolved in the row above. An entry in row magic.row + 1 that lists
        // magic.id therefore points to exactly this magic. Candidates in that row must have a
        // prerequisites array, since it is read without a null check.
        for (int i = 0; i < MagicTree.treeCount; ++i) {
            if (MagicTree.magics[i].row == magic.row + 1) {
                for (int j = 0; j < MagicTree.magics[i].prerequisites.length; ++j) {
                    if (MagicTree.magics[i].prerequisites[j] == magic.id) {
                        return MagicTree.magics[i];
                    }
                }
            }
        }
        return null;
    }

    public static ItemData getPrerequisite(final ItemData magic) {
        if (magic.prerequisites == null) {
            return null;
        }
        // Returns the same prerequisite getBaseRank follows, the one in this entry's column. An
        // empty array reaches the final return and yields null.
        if (magic.prerequisites.length == 1) {
            return findMagic(magic.row - 1, magic.prerequisites[0]);
        }
        if (magic.prerequisites.length > 1) {
            return findMagic(magic.row - 1, magic.prerequisites[1]);
        }
        return null;
    }

    /**
     * An id identifies an entry only together with its row. Only the first treeCount entries are
     * searched, and negative arguments return null at once.
     */
    public static ItemData findMagic(final int row, final int id) {
        if (row < 0 || id < 0) {
            return null;
        }
        // This is a linear scan in index order, so if two tree entries share a row and id, the
        // lower index wins.
        for (int i = 0; i < MagicTree.treeCount; ++i) {
            if (MagicTree.magics[i].row == row && MagicTree.magics[i].id == id) {
                return MagicTree.magics[i];
            }
        }
        return null;
    }
}
