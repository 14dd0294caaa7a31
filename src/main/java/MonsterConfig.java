public class MonsterConfig {
    static AiType[] aiTypes = null;
    static ConfigData[] properties;

    public static void loadAiTypes() {
        final String str = GameScreen.canvas.readText("/option/ai.txt");
        int offset = 0, end = 0, count = 0;
        offset = str.indexOf("=", str.indexOf("@count=", offset));
        end = str.indexOf("\r\n", offset);
        count = Integer.parseInt(str.substring(offset + 1, end));

        MonsterConfig.aiTypes = new AiType[count];
        // Each record starts at the next "@ai|" marker after the end of the previous record and
        // runs to CRLF. Slots fill in file order. If there are fewer markers than the count,
        // indexOf returns -1 and substring throws.
        for (int j = 0, index = 0, nextIndex = offset; j < count; ++j) {
            index = str.indexOf("@ai|", nextIndex);
            end = str.indexOf("\r\n", index);
            parseAiType(str.substring(index, end), j);
            nextIndex = end;
        }
    }

    public static void parseAiType(final String line, int index) {
        final AiType aiType = new AiType();
        int offset = 0, end = 0;
        // Every key is searched from the start of the record, so within an AI record the fields
        // may come in any order, and the first match of each key is used.
        offset = line.indexOf("=", line.indexOf("@kind"));
        end = line.indexOf("|", offset);
        aiType.code = Integer.parseInt(line.substring(offset + 1, end));

        offset = line.indexOf("=", line.indexOf("@iq"));
        end = line.indexOf("|", offset);
        aiType.aggression = Integer.parseInt(line.substring(offset + 1, end));

        offset = line.indexOf("=", line.indexOf("@alertarea"));
        end = line.indexOf("|", offset);
        aiType.alertRange = Integer.parseInt(line.substring(offset + 1, end));

        offset = line.indexOf("=", line.indexOf("@attackarea"));
        end = line.indexOf("|", offset);
        aiType.attackRange = Integer.parseInt(line.substring(offset + 1, end));

        // These four flags depend only on the key being present. Any value written after such a
        // key is ignored.
        boolean magicAttack = false, selfAttack = false, stop = false, fly = false;
        if (line.indexOf("@magicattack") != -1) {
            magicAttack = true;
        }
        if (line.indexOf("@selfattack") != -1) {
            selfAttack = true;
        }
        if (line.indexOf("@stop") != -1) {
            stop = true;
        }
        if (line.indexOf("@fly") != -1) {
            fly = true;
        }
        aiType.flying = fly;
        aiType.stationary = stop;
        aiType.magicAttack = magicAttack;
        aiType.selfAttack = selfAttack;
        MonsterConfig.aiTypes[index] = aiType;
    }

    /**
     * This is an instance method, yet it clears the static tables, so the loaders must run again
     * before any lookup. System.gc only requests a collection.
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
            // A record runs from "@property" up to the next "END", with END left out. A field
            // value that contains END cuts the record short.
            offset = str.indexOf("@property", end);
            end = str.indexOf("END", offset);
            parseProperty(str.substring(offset, end), index);
        }
    }

    public static void parseProperty(final String record, final int index) {
        int offset = 0, end = 0;
        // The name is the value after the record's first '=', so the name must be the record's
        // first field.
        offset = record.indexOf("=");
        end = record.indexOf("|", offset);
        String name = record.substring(offset + 1, end);

        boolean relive = false;
        // The @Relive flag is found anywhere in the record, and only its presence counts.
        if (record.indexOf("@Relive") != -1) {
            relive = true;
        }
        // From here on each key is searched after the previous field, so the fields must appear in
        // the order shadow, Element, speed, ani, ai, hp, mp, powA, tecA, powD, tecD.
        offset = record.indexOf("=", record.indexOf("@shadow", offset));
        end = record.indexOf("|", offset);
        int shadow = Integer.parseInt(record.substring(offset + 1, end));

        offset = record.indexOf("=", record.indexOf("@Element", offset));
        end = record.indexOf("|", offset);
        int element = Integer.parseInt(record.substring(offset + 1, end));

        offset = record.indexOf("=", record.indexOf("@speed", offset));
        end = record.indexOf("|", offset);
        int speed = Integer.parseInt(record.substring(offset + 1, end));

        offset = record.indexOf("=", record.indexOf("@ani", offset));
        end = record.indexOf("|", offset);
        // The byte cast wraps values above 127, for example 200 becomes -56.
        byte animId = (byte) Integer.parseInt(record.substring(offset + 1, end));

        offset = record.indexOf("=", record.indexOf("@ai", offset));
        end = record.indexOf("|", offset);
        int aiIndex = Integer.parseInt(record.substring(offset + 1, end));

        offset = record.indexOf("=", record.indexOf("@hp", offset));
        end = record.indexOf("|", offset);
        int maxHealth = Integer.parseInt(record.substring(offset + 1, end));

        offset = record.indexOf("=", record.indexOf("@mp", offset));
        end = record.indexOf("|", offset);
        int maxMana = Integer.parseInt(record.substring(offset + 1, end));

        offset = record.indexOf("=", record.indexOf("@powA", offset));
        end = record.indexOf("|", offset);
        int attack = Integer.parseInt(record.substring(offset + 1, end));

        offset = record.indexOf("=", record.indexOf("@tecA", offset));
        end = record.indexOf("|", offset);
        int defense = Integer.parseInt(record.substring(offset + 1, end));

        offset = record.indexOf("=", record.indexOf("@powD", offset));
        end = record.indexOf("|", offset);
        int skillAttack = Integer.parseInt(record.substring(offset + 1, end));

        offset = record.indexOf("=", record.indexOf("@tecD", offset));
        end = record.indexOf("|", offset);
        int skillDefense = Integer.parseInt(record.substring(offset + 1, end));
        int[][] magics = null;
        // @magic is optional. When it is absent, skills stays null and offset becomes -1.
        // String.indexOf treats a negative start as 0, so the @item search then restarts from the
        // beginning of the record.
        offset = record.indexOf("@magic", offset);
        if (offset != -1) {
            offset = record.indexOf("=", offset);
            end = record.indexOf("|", offset);
            magics = GameUtil.parseIntMatrix(record.substring(offset + 1, end), 2);
        }
        offset = record.indexOf("=", record.indexOf("@item", offset));
        end = record.indexOf("|", offset);
        int[][] items = GameUtil.parseIntMatrix(record.substring(offset + 1, end), 3);
        // Element goes to element, ani to animId, ai to aiIndex, and hp, mp, powA, tecA, powD and
        // tecD to maxHealth, maxMana, attack, defense, skillAttack and skillDefense. The @item
        // matrix goes to drops and the @magic matrix to skills.
        properties[index] = new ConfigData();
        properties[index].shadow = shadow;
        properties[index].element = element;
        properties[index].name = name;
        properties[index].keepAlive = relive;
        properties[index].speed = speed;
        properties[index].animId = animId;
        properties[index].aiIndex = aiIndex;
        properties[index].maxHealth = maxHealth;
        properties[index].maxMana = maxMana;
        properties[index].attack = attack;
        properties[index].defense = defense;
        properties[index].skillAttack = skillAttack;
        properties[index].skillDefense = skillDefense;
        properties[index].drops = items;
        properties[index].skills = magics;
    }
}
