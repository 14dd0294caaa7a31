public class MonsterConfig {
    static AiType[] aiTypes = null;
    static ConfigData[] properties;

    public static void loadAiTypes() {
        final String str = GameScreen.canvas.readText("/option/ai.txt");
        int offset = 0, end = 0, i = 0;
        offset = str.indexOf("=", str.indexOf("@count=", offset));
        end = str.indexOf("\r\n", offset);
        i = Integer.parseInt(str.substring(offset + 1, end));

        MonsterConfig.aiTypes = new AiType[i];
        for (int j = 0, index = 0, nextIndex = offset; j < i; ++j) {
            index = str.indexOf("@ai|", nextIndex);
            end = str.indexOf("\r\n", index);
            parseAiType(str.substring(index, end), j);
            nextIndex = end;
        }
    }

    /**
     * Numeric tags are searched from the start of the line, so they may come in any order. The
     * four flags are true merely because their tag is present.
     */
    public static void parseAiType(final String param, int index) {
        final AiType aiType = new AiType();
        int offset = 0, end = 0;
        offset = param.indexOf("=", param.indexOf("@kind"));
        end = param.indexOf("|", offset);
        aiType.code = Integer.parseInt(param.substring(offset + 1, end));

        offset = param.indexOf("=", param.indexOf("@iq"));
        end = param.indexOf("|", offset);
        aiType.aggression = Integer.parseInt(param.substring(offset + 1, end));

        offset = param.indexOf("=", param.indexOf("@alertarea"));
        end = param.indexOf("|", offset);
        aiType.alertRange = Integer.parseInt(param.substring(offset + 1, end));

        offset = param.indexOf("=", param.indexOf("@attackarea"));
        end = param.indexOf("|", offset);
        aiType.attackRange = Integer.parseInt(param.substring(offset + 1, end));

        boolean magicAttack = false, selfAttack = false, stop = false, fly = false;
        if (param.indexOf("@magicattack") != -1) {
            magicAttack = true;
        }
        if (param.indexOf("@selfattack") != -1) {
            selfAttack = true;
        }
        if (param.indexOf("@stop") != -1) {
            stop = true;
        }
        if (param.indexOf("@fly") != -1) {
            fly = true;
        }
        aiType.flying = fly;
        aiType.stationary = stop;
        aiType.magicAttack = magicAttack;
        aiType.selfAttack = selfAttack;
        MonsterConfig.aiTypes[index] = aiType;
    }

    /**
     * Clears both static tables, which stay null until they are loaded again.
     */
    public void release() {
        properties = null;
        aiTypes = null;
        System.gc();
    }

    public static void loadProperties() {
        final String str = GameScreen.canvas.readText("/option/property.txt");
        int offset = 0, end = 0, count = 0;
        offset = str.indexOf("=", str.indexOf("@count=", offset));
        end = str.indexOf("\r\n", offset);
        count = Integer.parseInt(str.substring(offset + 1, end));
        properties = new ConfigData[count];
        for (int index = 0; index < count; ++index) {
            offset = str.indexOf("@property", end);
            end = str.indexOf("END", offset);
            parseProperty(str.substring(offset, end), index);
        }
    }

    public static void parseProperty(final String param, final int index) {
        int offset = 0, end = 0;
        offset = param.indexOf("=");
        end = param.indexOf("|", offset);
        String name = param.substring(offset + 1, end);

        boolean enabled = false;
        if (param.indexOf("@Relive") != -1) {
            enabled = true;
        }
        offset = param.indexOf("=", param.indexOf("@shadow", offset));
        end = param.indexOf("|", offset);
        int shadow = Integer.parseInt(param.substring(offset + 1, end));

        offset = param.indexOf("=", param.indexOf("@Element", offset));
        end = param.indexOf("|", offset);
        int iconId = Integer.parseInt(param.substring(offset + 1, end));

        offset = param.indexOf("=", param.indexOf("@speed", offset));
        end = param.indexOf("|", offset);
        int itemKey = Integer.parseInt(param.substring(offset + 1, end));

        offset = param.indexOf("=", param.indexOf("@ani", offset));
        end = param.indexOf("|", offset);
        byte animId = (byte) Integer.parseInt(param.substring(offset + 1, end));

        offset = param.indexOf("=", param.indexOf("@ai", offset));
        end = param.indexOf("|", offset);
        int aiIndex = Integer.parseInt(param.substring(offset + 1, end));

        offset = param.indexOf("=", param.indexOf("@hp", offset));
        end = param.indexOf("|", offset);
        int maxHp = Integer.parseInt(param.substring(offset + 1, end));

        offset = param.indexOf("=", param.indexOf("@mp", offset));
        end = param.indexOf("|", offset);
        int width = Integer.parseInt(param.substring(offset + 1, end));

        offset = param.indexOf("=", param.indexOf("@powA", offset));
        end = param.indexOf("|", offset);
        int height = Integer.parseInt(param.substring(offset + 1, end));

        offset = param.indexOf("=", param.indexOf("@tecA", offset));
        end = param.indexOf("|", offset);
        int posX = Integer.parseInt(param.substring(offset + 1, end));

        offset = param.indexOf("=", param.indexOf("@powD", offset));
        end = param.indexOf("|", offset);
        int posY = Integer.parseInt(param.substring(offset + 1, end));

        offset = param.indexOf("=", param.indexOf("@tecD", offset));
        end = param.indexOf("|", offset);
        int flags = Integer.parseInt(param.substring(offset + 1, end));
        int[][] magics = null;
        // When @magic is absent, offset becomes -1. String.indexOf treats a negative start as 0,
        // so the @item search then scans from the record's start.
        offset = param.indexOf("@magic", offset);
        if (offset != -1) {
            offset = param.indexOf("=", offset);
            end = param.indexOf("|", offset);
            // @magic rows hold 2 ints each and @item rows hold 3.
            magics = GameUtil.parseIntMatrix(param.substring(offset + 1, end), 2);
        }
        offset = param.indexOf("=", param.indexOf("@item", offset));
        end = param.indexOf("|", offset);
        int[][] items = GameUtil.parseIntMatrix(param.substring(offset + 1, end), 3);
        // Element goes to element, ani to animId, ai to aiIndex, and mp, powA, tecA, powD and tecD
        // to maxMp, powerAttack, techAttack, powerDefense and techDefense. The @item matrix goes to
        // drops and the @magic matrix to skills.
        properties[index] = new ConfigData();
        properties[index].shadow = shadow;
        properties[index].element = iconId;
        properties[index].name = name;
        properties[index].keepAlive = enabled;
        properties[index].speed = itemKey;
        properties[index].animId = animId;
        properties[index].aiIndex = aiIndex;
        properties[index].maxHp = maxHp;
        properties[index].maxMp = width;
        properties[index].powerAttack = height;
        properties[index].techAttack = posX;
        properties[index].powerDefense = posY;
        properties[index].techDefense = flags;
        properties[index].drops = items;
        properties[index].skills = magics;
    }
}
