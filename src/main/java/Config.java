/**
 * Static purchase (SMS billing) state, the purchased bonuses and the settings that SaveManager
 * stores. Purchase ids: 0 double exp, 1 double gold, 2 double drop chance, 3 coins, 4 levels,
 * 5 top equipment, 6 reset points, 7 save anywhere, 8 revive, 9 teleport, 10 skill points,
 * 11 to 13 story. Ids 0, 1, 2, 7, 9 and 11 to 13 stay owned once bought; the others are bought
 * again each time.
 */
public class Config {
    /** 购买项名称，按购买号排列 */
    static final String[] NAMES = new String[]{
        "双倍经验",
        "双倍金币",
        "双倍掉落",
        "购买金币",
        "等级提升",
        "极品装备",
        "洗点",
        "即时保存",
        "原地复活",
        "传送",
        "购买点数",
        "剧情开启",
        "剧情开启",
        "剧情开启"
    };

    /** Id of the open purchase prompt, -1 while none is open. */
    static int pendingItem = -1;

    /** Charges the open purchase needs. */
    static int price = 1;

    /** Charges paid so far; GameScreen subtracts price once it is reached. */
    static int paidCount = 0;

    /** Set when a charge fails or a purchase is still short. */
    static boolean pendingSave = false;

    /** Whether music was playing when the prompt opened; closing the prompt resumes it. */
    static boolean soundOn = false;

    /** Text that getBuyError hands out once: 0 none, 1 the prompt, 2 the failure. */
    private static int notice = 0;

    /** 已购买的永久项 */
    static boolean[] bonuses = new boolean[14];

    /** Purchase 2: doubles the drop chance. */
    static boolean easyMode = false;

    /** Purchase 1: doubles dropped gold. */
    static boolean doubleDrops = false;

    /** Purchase 0: doubles experience. */
    static boolean doubleExp = false;

    // Settings stored by SaveManager.
    static boolean musicOn;
    static boolean sfxOn;
    static boolean vibrateOn;
    static boolean autoAim;
    static boolean showFps;
    static boolean shadows;
    static boolean fullScreen;
    static int difficulty;

    /** Save slot chosen in the in-game menu, 0 to 2. */
    static int currentSlot = 0;

    /**
     * Returns true if item is already owned. Otherwise opens the purchase prompt for it, pausing
     * the music, and returns false.
     */
    static boolean tryUnlock(int item) {
        if (bonuses[item]) {
            return true;
        }
        pendingItem = item;
        notice = 1;
        soundOn = GameScreen.audioEnabled;
        if (soundOn) {
            GameScreen.audioPlayer.playTrack((byte) -1, 0);
        }
        return false;
    }

    /** Whether the permanent purchase item is owned. */
    static boolean isEnabled(int item) {
        return bonuses[item];
    }

    /** Marks the permanent purchase item as owned. */
    static void enableBonus(int item) {
        bonuses[item] = true;
        doubleExp = bonuses[0];
        doubleDrops = bonuses[1];
        easyMode = bonuses[2];
    }

    /**
     * Sends one charge for the open purchase and waits for the answer. True when it was paid.
     */
    static boolean canAfford() {
        if (SmsBilling.charge(pendingItem)) {
            return true;
        }
        notice = 2;
        return false;
    }

    /**
     * Returns the prompt or failure text for item once, then null until the next prompt or
     * failure. extra is null at every caller.
     */
    static String getBuyError(int item, String extra) {
        String text = null;
        if (notice == 1) {
            text = "#" + NAMES[item] + "/&需发送" + price + "条短信";
        } else if (notice == 2) {
            text = "发送失败";
        }
        notice = 0;
        return text;
    }
}
