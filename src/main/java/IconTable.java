/*
 * Loads the item catalogue from /option/itemValue.txt into static tables, then serves lookups,
 * drawing and text built from those tables. loadItemData must run first. It reads the global
 * header keys and the shop lists, then passes each @typeName line to parseItemType and each @name
 * line after it to parseItemInfo, which fill itemTypes in place. Every value is the text between a
 * key's '=' and the next '|'. drawItem, getAttribute, describeItem and applyItemBonus all index
 * itemTypes by a typeIndex and levelIndex, and drawItem shares its lazily loaded images with
 * clearItemImages.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IconTable {
    static ItemType[] itemTypes;
    static String itemImageName;
    static int unitPrice;
    static String[] shopNames;
    static int[][] shopItemIds;
    /**
     * Null until the first drawItem, and null again after clearItemImages.
     */
    private static Image defaultItemImage = null;

    // 从 /option/itemValue.txt 读取物品类型、商店和物品数据
    static void loadItemData() {
        int startIdx = 0;
        int cursor = 0;
        String rawData = GameScreen.canvas.readText("/option/itemValue.txt");
        // Each header value is found by locating its key, then the '=' after it, then the next
        // '|', so '@typeCount=5|' makes itemTypes 5 long. These four header keys are each searched
        // from the start of the text.
        startIdx = rawData.indexOf("=", startIdx = rawData.indexOf("@typeCount")) + 1;
        cursor = rawData.indexOf("|", startIdx);
        itemTypes = new ItemType[Integer.parseInt(rawData.substring(startIdx, cursor))];
        startIdx = rawData.indexOf("=", startIdx = rawData.indexOf("@itemImg")) + 1;
        cursor = rawData.indexOf("|", startIdx);
        itemImageName = rawData.substring(startIdx, cursor);
        startIdx = rawData.indexOf("=", startIdx = rawData.indexOf("@unitPrice")) + 1;
        cursor = rawData.indexOf("|", startIdx);
        unitPrice = Integer.parseInt(rawData.substring(startIdx, cursor));
        startIdx = rawData.indexOf("=", startIdx = rawData.indexOf("@shopcount")) + 1;
        cursor = rawData.indexOf("|", startIdx);
        int shopCount = Integer.parseInt(rawData.substring(startIdx, cursor));
        shopNames = new String[shopCount];
        shopItemIds = new int[shopCount][];
        // Inside the shop loop every search starts at startIdx, so each shop's @shopName, @idCount
        // and @id must appear in that order, one shop after another.
        for (int shop = 0; shop < shopCount; shop++) {
            startIdx = rawData.indexOf("=", startIdx = rawData.indexOf("@shopName", startIdx)) + 1;
            cursor = rawData.indexOf("|", startIdx);
            shopNames[shop] = rawData.substring(startIdx, cursor);
            startIdx = rawData.indexOf("=", startIdx = rawData.indexOf("@idCount", startIdx)) + 1;
            cursor = rawData.indexOf("|", startIdx);
            shopItemIds[shop] = new int[Integer.parseInt(rawData.substring(startIdx, cursor))];
            // Because the search starts just past the @idCount value, '@id' cannot match the
            // '@idCount' key itself.
            startIdx = rawData.indexOf("=", startIdx = rawData.indexOf("@id", startIdx)) + 1;
            // The id list is comma-separated and closed by '|'. A one-id list ends at '|', and a
            // longer list ends its first id at ','. For example '@idCount=3|@id=4,7,9|' gives {4,
            // 7, 9}.
            if (shopItemIds[shop].length - 1 == 0) {
                cursor = rawData.indexOf("|", startIdx);
            } else {
                cursor = rawData.indexOf(",", startIdx);
            }
            shopItemIds[shop][0] = Integer.parseInt(rawData.substring(startIdx, cursor));
            // Each later id starts just past the previous separator, and only the last one ends at
            // '|'.
            for (int k = 1; k < shopItemIds[shop].length; k++) {
                startIdx = cursor + 1;
                if (k == shopItemIds[shop].length - 1) {
                    cursor = rawData.indexOf("|", startIdx);
                } else {
                    cursor = rawData.indexOf(",", startIdx);
                }
                shopItemIds[shop][k] = Integer.parseInt(rawData.substring(startIdx, cursor));
            }
        }
        // Each type is one '\r\n'-terminated @typeName line followed by as many @name item lines
        // as its @count. The search picks up where the previous type's last item line ended.
        for (int typeIdx = 0; typeIdx < itemTypes.length; typeIdx++) {
            int nameStart = rawData.indexOf("@typeName", startIdx);
            cursor = rawData.indexOf("\r\n", nameStart);
            // This must run before the item loop: it creates itemTypes[typeIdx] and sizes its
            // items array, and parseItemInfo reads that type's category.
            parseItemType(rawData.substring(nameStart, cursor), typeIdx);
            startIdx = nameStart;
            for (int itemIdx = 0; itemIdx < itemTypes[typeIdx].items.length; itemIdx++) {
                int itemStart = rawData.indexOf("@name", startIdx);
                cursor = rawData.indexOf("\r\n", itemStart);
                parseItemInfo(rawData.substring(itemStart, cursor), typeIdx, itemIdx);
                // Moving startIdx to the end of this line makes the next '@name' search find the
                // following item line.
                startIdx = cursor;
            }
            startIdx = cursor;
        }
    }

    /**
     * Draws one 16x16 frame of the item at (x, y), plus its quantity when drawCount is true.
     */
    public static void drawItem(MagicState item, Graphics g, int x, int y, boolean drawCount) {
        // Type images and the shared default image (itemImageName) load lazily on first draw and
        // again after clearItemImages. Types without an imageName always use the default image.
        if (defaultItemImage == null) {
            defaultItemImage = GameUtil.loadImage(defaultItemImage, itemImageName);
        }
        if (itemTypes[item.typeIndex].image == null && itemTypes[item.typeIndex].imageName != null) {
            itemTypes[item.typeIndex].image = GameUtil.loadImage(itemTypes[item.typeIndex].image, itemTypes[item.typeIndex].imageName);
        }
        if (itemTypes[item.typeIndex].image == null) {
            GameUtil.drawFrame(g, defaultItemImage, x, y, 16, 16, itemTypes[item.typeIndex].frameId);
        } else {
            // Items whose own frameId is -1 (no @imgID) fall back to the type's frame on the
            // default image.
            if (itemTypes[item.typeIndex].items[item.levelIndex].frameId >= 0) {
                GameUtil.drawFrame(g, itemTypes[item.typeIndex].image, x, y, 16, 16, itemTypes[item.typeIndex].items[item.levelIndex].frameId);
            } else {
                GameUtil.drawFrame(g, defaultItemImage, x, y, 16, 16, itemTypes[item.typeIndex].frameId);
            }
        }
        // Quantities are shown only for kinds whose category is not 0. They are right-aligned at
        // 7 px per digit, so quantity 12 draws at (x+2, y+9) in the 16x16 cell.
        if (itemTypes[item.typeIndex].category != 0 && drawCount) {
            String countStr = String.valueOf(item.count);
            GameUtil.drawDigits(g, x + 16 - 7 * countStr.length(), y + 16 - 7, countStr, 0, false);
        }
    }

    /**
     * Builds a MagicState from the two indexes without checking them against itemTypes.
     */
    public static MagicState newItemRef(int typeIndex, int levelIndex) {
        return new MagicState(typeIndex, levelIndex);
    }

    /**
     * Direct lookup, so an index outside itemTypes or outside the type's items array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static ItemDef getItemInfoAt(int typeIndex, int levelIndex) {
        return itemTypes[typeIndex].items[levelIndex];
    }

    /**
     * Relies on the typeIndex and levelIndex that parseItemInfo stores on the definition.
     */
    public static MagicState itemRefOf(ItemDef itemInfo) {
        return new MagicState(itemInfo.typeIndex, itemInfo.levelIndex);
    }

    /**
     * Same lookup as getItemInfoAt, but the indexes come from a MagicState.
     */
    public static ItemDef getItemInfo(MagicState item) {
        return itemTypes[item.typeIndex].items[item.levelIndex];
    }

    /**
     * Each inset row holds a type index, a level index and a flag. Only rows whose flag is 1 add
     * their attribute, so a base attack of 5 with one such inset worth 3 returns 8. A null insets
     * array adds nothing.
     */
    public static int getAttribute(MagicState item, int attr) {
        int value = itemTypes[item.typeIndex].items[item.levelIndex].attributes[attr];
        if (item.insets != null) {
            for (int s = 0; s < item.insets.length; s++) {
                if (item.insets[s][2] == 1) {
                    value += itemTypes[item.insets[s][0]].items[item.insets[s][1]].attributes[attr];
                }
            }
        }
        return value;
    }

    /**
     * Adds attributes 0 to 5 to health, mana, attack, defense, skillAttack and skillDefense;
     * attribute 6 is left out here. For example, health 90 of maxHealth 100 with a bonus of 30
     * ends at 100.
     */
    public static void applyItemBonus(ItemDef item, Monster2 unit) {
        unit.health += item.attributes[0];
        unit.mana += item.attributes[1];
        unit.attack += item.attributes[2];
        unit.defense += item.attributes[3];
        unit.skillAttack += item.attributes[4];
        unit.skillDefense += item.attributes[5];
        // The caps run after the additions, so a bonus can never lift mana above
        // maxMana or health above maxHealth.
        if (unit.mana > unit.maxMana) {
            unit.mana = unit.maxMana;
        }
        if (unit.health > unit.maxHealth) {
            unit.health = unit.maxHealth;
        }
    }

    /**
     * Builds one string of "&"-terminated segments: name, intro, then for category 0 or 1 the
     * nonzero attribute totals, which include flagged insets through getAttribute. Other bars get
     * only the name and intro.
     */
    public static String describeItem(MagicState item) {
        StringBuffer sb = new StringBuffer("@");
        ItemDef info = getItemInfo(item);
        sb.append(info.name);
        sb.append("&@");
        sb.append(getItemInfo(item).intro);
        sb.append("&");
        // Category 0 first adds a level-limit segment holding requiredLevel, which shows -1 for
        // items parsed without @liml.
        switch (itemTypes[item.typeIndex].category) {
            case 0:
                sb.append("#\u6b66\u5668\u7b49\u7ea7\u9650\u5236 \uff1a/");
                sb.append(info.requiredLevel);
                sb.append("&");
                // Category 0 writes each nonzero total as a label, then the value, then '&'; an
                // attack total of 8 adds its label followed by '8&'. Zero totals add nothing.
                for (int k = 0; k < 7; k++) {
                    int value = getAttribute(item, k);
                    if (value != 0) {
                        switch (k) {
                            case 0: {
                                sb.append("@\u589e\u52a0\u8840\u91cf\uff1a/");
                                break;
                            }
                            case 1: {
                                sb.append("@\u589e\u52a0\u80fd\u91cf\uff1a/&");
                                break;
                            }
                            case 2: {
                                sb.append("@\u7269\u7406\u653b\u51fb\u529b\uff1a/&");
                                break;
                            }
                            case 3: {
                                sb.append("@\u7269\u7406\u9632\u5fa1\u529b\uff1a/&");
                                break;
                            }
                            case 4: {
                                sb.append("#\u6280\u80fd\u653b\u51fb\u529b\uff1a/&");
                                break;
                            }
                            case 5: {
                                sb.append("@\u6280\u80fd\u9632\u5fa1\u529b\uff1a/&");
                                break;
                            }
                            case 6: {
                                sb.append("@\u5e78\u8fd0\uff1a/&");
                            }
                        }
                        sb.append(value);
                        sb.append("&");
                    }
                }
                break;
            case 1:
                // Category 1 walks the same seven totals, but after each value it appends '/ '
                // instead of '&'.
                for (int k = 0; k < 7; k++) {
                    int value = getAttribute(item, k);
                    if (value != 0) {
                        switch (k) {
                            case 0: {
                                sb.append("@\u589e\u52a0\u8840\u91cf\uff1a/&");
                                break;
                            }
                            case 1: {
                                sb.append("@\u589e\u52a0\u80fd\u91cf\uff1a/&");
                                break;
                            }
                            case 2: {
                                sb.append("@\u7269\u7406\u653b\u51fb\u529b\uff1a/");
                                break;
                            }
                            case 3: {
                                sb.append("@\u7269\u7406\u9632\u5fa1\u529b\uff1a/");
                                break;
                            }
                            case 4: {
                                sb.append("@\u6280\u80fd\u653b\u51fb\u529b\uff1a/");
                                break;
                            }
                            case 5: {
                                sb.append("@\u6280\u80fd\u9632\u5fa1\u529b\uff1a/");
                                break;
                            }
                            case 6: {
                                sb.append("@\u51e0\u7387\u589e\u52a0\uff1a/");
                            }
                        }
                        sb.append(value);
                        sb.append("/ ");
                    }
                }
                break;
        }
        return sb.toString();
    }

    /**
     * Only drops references; drawItem reloads a type image from imageName on its next draw.
     */
    public static void clearItemImages() {
        for (int k = 0; k < itemTypes.length; k++) {
            if (itemTypes[k].image != null) {
                itemTypes[k].image = null;
            }
        }
        // Clearing the shared image as well makes the next drawItem reload itemImageName.
        defaultItemImage = null;
    }

    public static void parseItemInfo(String line, int typeIdx, int itemIdx) {
        int requiredLevel = 0;
        int price = 0;
        // @name, @type and @intro are required, and outside categories 2 and 3 so is @att; @liml,
        // @imgID, @unshow, @useCount and @price are optional.
        int startIdx = line.indexOf("=", startIdx = line.indexOf("@name")) + 1;
        int cursor = line.indexOf("|", startIdx);
        String name = line.substring(startIdx, cursor);
        // -1 marks an item whose line has no @liml.
        requiredLevel = -1;
        if ((startIdx = line.indexOf("@liml")) != -1) {
            startIdx = line.indexOf("=", startIdx) + 1;
            cursor = line.indexOf("|", startIdx);
            requiredLevel = Integer.parseInt(line.substring(startIdx, cursor));
        }
        startIdx = line.indexOf("=", startIdx = line.indexOf("@type")) + 1;
        cursor = line.indexOf("|", startIdx);
        int slotType = Integer.parseInt(line.substring(startIdx, cursor));
        // Leaving -1 here makes drawItem use the type's frame on the shared image when the type
        // has its own image.
        int frameId = -1;
        int imgIdPos = line.indexOf("@imgID");
        if (imgIdPos != -1) {
            startIdx = line.indexOf("=", imgIdPos) + 1;
            cursor = line.indexOf("|", startIdx);
            frameId = Integer.parseInt(line.substring(startIdx, cursor));
        }
        boolean visible = true;
        // These defaults stay when their keys are absent: visible, a unitCount of 1, and no
        // insets.
        int unitCount = 1;
        int[] attributes = new int[7];
        int insetCount = 0;
        // Kinds with category 2 or 3 skip attributes, @unshow, @useCount and the derived price.
        // Only an explicit @price sets their price; otherwise it stays 0.
        if (itemTypes[typeIdx].category != 2 && itemTypes[typeIdx].category != 3) {
            if (line.indexOf("@unshow") != -1) {
                visible = false;
            }
            // @att holds seven comma-separated values that end at '|', for example
            // '@att=10,0,3,2,0,0,1|'.
            startIdx = line.indexOf("=", startIdx = line.indexOf("@att")) + 1;
            cursor = line.indexOf(",", startIdx);
            attributes[0] = Integer.parseInt(line.substring(startIdx, cursor));
            for (int k = 1; k < 7; k++) {
                startIdx = cursor + 1;
                if (k == 6) {
                    cursor = line.indexOf("|", startIdx);
                } else {
                    cursor = line.indexOf(",", startIdx);
                }
                attributes[k] = Integer.parseInt(line.substring(startIdx, cursor));
            }
            int useCountPos = line.indexOf("@useCount");
            if (useCountPos != -1) {
                startIdx = line.indexOf("=", useCountPos) + 1;
                cursor = line.indexOf("|", startIdx);
                unitCount = Integer.parseInt(line.substring(startIdx, cursor));
            }
            // Derived prices use integer arithmetic. With unitPrice 10, a category 0 item with
            // {0,0,5,3,0,0,0} costs (5+3)*10 = 80. A category 1 item with {60,40,2,0,0,0,0} costs
            // 60/6 + 40/4 + 2*10*3/2 = 10 + 10 + 30 = 50.
            if (itemTypes[typeIdx].category == 0) {
                price = (attributes[2] + attributes[3] + attributes[4] + attributes[5] + attributes[6]) * unitPrice;
            } else if (itemTypes[typeIdx].category == 1) {
                price = attributes[0] / 6 + attributes[1] / 4 + (attributes[2] + attributes[3] + attributes[4] + attributes[5] + attributes[6]) * unitPrice * 3 / 2;
            }
        }
        // @price is searched from the last parsed position, so it is expected after the keys read
        // above; its value replaces any derived price.
        if (line.indexOf("@price") != -1) {
            startIdx = line.indexOf("=", startIdx = line.indexOf("@price", startIdx)) + 1;
            cursor = line.indexOf("|", startIdx);
            price = Integer.parseInt(line.substring(startIdx, cursor));
        }
        startIdx = line.indexOf("=", startIdx = line.indexOf("@intro")) + 1;
        cursor = line.indexOf("|", startIdx);
        String intro = line.substring(startIdx, cursor);
        // A new ItemDef replaces any earlier entry in this slot, so loading again overwrites it
        // instead of merging.
        itemTypes[typeIdx].items[itemIdx] = new ItemDef();
        itemTypes[typeIdx].items[itemIdx].name = name;
        itemTypes[typeIdx].items[itemIdx].requiredLevel = requiredLevel;
        itemTypes[typeIdx].items[itemIdx].slotType = slotType;
        itemTypes[typeIdx].items[itemIdx].frameId = frameId;
        itemTypes[typeIdx].items[itemIdx].intro = intro;
        itemTypes[typeIdx].items[itemIdx].price = price;
        // The fields below, including the typeIndex and levelIndex that itemRefOf reads, are set
        // only for category values other than 2 and 3.
        if (itemTypes[typeIdx].category != 2 && itemTypes[typeIdx].category != 3) {
            itemTypes[typeIdx].items[itemIdx].available = visible;
            itemTypes[typeIdx].items[itemIdx].insetCount = insetCount;
            itemTypes[typeIdx].items[itemIdx].attributes = attributes;
            itemTypes[typeIdx].items[itemIdx].unitCount = unitCount;
            itemTypes[typeIdx].items[itemIdx].typeIndex = typeIdx;
            itemTypes[typeIdx].items[itemIdx].levelIndex = itemIdx;
        }
    }

    public static void parseItemType(String data, int kind) {
        int startIdx = 0;
        int cursor = 0;
        // Keys are read in the order @typeName, @count, @type, @tCount, optional @imgSrc, @imgID.
        // Each search starts at the previous position, which also stops '@type' from matching the
        // '@typeName' key at the start of the line.
        startIdx = data.indexOf("=", startIdx = data.indexOf("@typeName")) + 1;
        cursor = data.indexOf("|", startIdx);
        String name = data.substring(startIdx, cursor);
        startIdx = data.indexOf("=", startIdx = data.indexOf("@count", startIdx)) + 1;
        cursor = data.indexOf("|", startIdx);
        int count = Integer.parseInt(data.substring(startIdx, cursor));
        startIdx = data.indexOf("=", startIdx = data.indexOf("@type", startIdx)) + 1;
        cursor = data.indexOf("|", startIdx);
        int category = Integer.parseInt(data.substring(startIdx, cursor));
        startIdx = data.indexOf("=", startIdx = data.indexOf("@tCount", startIdx)) + 1;
        cursor = data.indexOf("|", startIdx);
        int frameCount = Integer.parseInt(data.substring(startIdx, cursor));
        String imageName = null;
        // Without @imgSrc, startIdx becomes -1, and String.indexOf treats a negative start as 0,
        // so the @imgID search scans the whole line. imageName then stays null and the type draws
        // from the shared image.
        if ((startIdx = data.indexOf("@imgSrc", startIdx)) != -1) {
            imageName = data.substring(startIdx = data.indexOf("=", startIdx) + 1, cursor = data.indexOf("|", startIdx));
        }
        startIdx = data.indexOf("=", startIdx = data.indexOf("@imgID", startIdx)) + 1;
        cursor = data.indexOf("|", startIdx);
        int frameId = Integer.parseInt(data.substring(startIdx, cursor));
        // Only the items array is allocated here, and parseItemInfo fills each slot; the image
        // field is left for drawItem to load.
        itemTypes[kind] = new ItemType();
        itemTypes[kind].name = name;
        itemTypes[kind].items = new ItemDef[count];
        itemTypes[kind].category = category;
        itemTypes[kind].imageName = imageName;
        itemTypes[kind].frameId = frameId;
        itemTypes[kind].frameCount = frameCount;
    }
}
