/*
 * Tests of the in-game menu that drive it only through GameHarness key presses, then read panel
 * fields by name (menuIndex, state, step, cursor, focusArea, actionIndex, actionLabels) and player
 * fields to check what the keys did. Each test starts with freshGame, which clears the static
 * state stack so that closing the menu lands on the map. openTab then presses the left soft key,
 * waits out the opening animation, steps right to the wanted tab and confirms it. The message-box
 * helpers read chatLog and close boxes through dialogVisible, and record reads a save slot
 * straight from the record store so that its bytes can be compared before and after.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The in-game menu (issue 13): left soft key on the map, tabs 属性 背包 技能 任务 系统. */
public class MenuTest {
    /**
     * Tab numbers as menuIndex and the panel's state use them; no test here opens tab 3, so it has
     * no constant.
     */
    private static final int STATS = 0, BAG = 1, SKILLS = 2, SYSTEM = 4;

    @Test
    public void menuOpensWithItsAnimationTabsMoveAndRightSoftKeyCloses() throws Exception {
        GameScreen game = freshGame();
        // Game state 10 is the menu open over the map.
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(10, GameScreen.state);
        MainMenuPanel menu = game.menuPanel;
        // Animation 5 plays while the menu opens; waitIdle waits for menuAnimId to move off it.
        assertEquals(5, menu.menuAnimId);
        // Keys pressed while the opening animation plays are not taken.
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(0, GameHarness.getInt(menu, "menuIndex"));
        waitIdle(menu);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, GameHarness.getInt(menu, "menuIndex"));
        // From tab 1, two UP presses must land on 4, so the test expects UP to step back through
        // the five tabs and wrap from 0 round to 4.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.UP);
        assertEquals(4, GameHarness.getInt(menu, "menuIndex"));
        GameHarness.press(GameHarness.digit(5));
        // Confirming with digit 5 works like FIRE here: the panel's state takes the focused tab's
        // number.
        assertEquals(4, GameHarness.getInt(menu, "state"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // The panel's state -1 is the tab bar with no tab entered.
        assertEquals(-1, GameHarness.getInt(menu, "state"));
        // A second right soft key on the tab bar starts the closing animation 6, after which the
        // game returns to map play, state 1.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(6, menu.menuAnimId);
        waitForState(1);
    }

    @Test
    public void pointAllocatedAndConfirmedRaisesTheStat() throws Exception {
        GameScreen game = freshGame();
        Player2 player = game.player;
        // One point of experience over expNeeded forces a level-up, which gives the free points
        // the test spends.
        player.addExperience(player.expNeeded + 1);
        int free = player.freePoints;
        int strength = player.strength;
        int attack = player.attack;
        assertTrue(free > 0);
        MainMenuPanel menu = openTab(game, STATS);
        // On the first stats row (strength), RIGHT takes a free point at once but leaves it
        // pending until confirmed.
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(free - 1, player.freePoints);
        assertTrue(player.hasPendingPoints());
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, GameHarness.getInt(menu, "step"));
        // The dialog opens with cursor 0 on undo, as the next test shows, so UP moves to the
        // confirming choice before FIRE.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, GameHarness.getInt(menu, "step"));
        assertFalse(player.hasPendingPoints());
        assertEquals(strength + 1, player.strength);
        assertEquals(free - 1, player.freePoints);
        // Once confirmed, the spent point also leaves freePointsMax, so a later undo can no longer
        // give it back.
        assertEquals(free - 1, player.freePointsMax);
        assertTrue(player.attack > attack);
    }

    @Test
    public void allocationUndoneLeavesTheStatsAsTheyWere() throws Exception {
        GameScreen game = freshGame();
        Player2 player = game.player;
        player.addExperience(player.expNeeded + 1);
        int free = player.freePoints;
        int agility = player.agility;
        int maxHp = player.maxHealth;
        MainMenuPanel menu = openTab(game, STATS);
        // DOWN moves to the agility row; each RIGHT adds 1, so two presses raise agility by 2.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(agility + 2, player.agility);
        // Back with pending points opens the dialog instead of leaving; its default choice undoes.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(1, GameHarness.getInt(menu, "step"));
        assertEquals(0, GameHarness.getInt(menu, "cursor"));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, GameHarness.getInt(menu, "step"));
        assertEquals(agility, player.agility);
        assertEquals(maxHp, player.maxHealth);
        // Undo returns both points and any derived stat, such as maxHealth, to its value before
        // the allocation.
        assertEquals(free, player.freePoints);
        assertFalse(player.hasPendingPoints());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(-1, GameHarness.getInt(menu, "state"));
    }

    @Test
    public void equippingAnItemFromTheBagPutsItInItsSlotAndChangesAttack() throws Exception {
        GameScreen game = freshGame();
        Player2 player = game.player;
        // With an empty bag the gained weapon is item 0, which the bag grid focuses first.
        game.gainItem(0, 0, 1, false);
        MagicState weapon = (MagicState) player.items.elementAt(0);
        MagicState old = player.equipped[0];
        int attack = player.attack;
        // Attack is expected to change by the difference in attribute 2 between the new weapon and
        // the one it replaces.
        int delta = IconTable.getItemInfo(weapon).attributes[2] - IconTable.getItemInfo(old).attributes[2];
        MainMenuPanel menu = openTab(game, BAG);
        GameHarness.press(GameHarness.DOWN);
        // focusArea 2 is the bag grid below the tab bar; 1 is the equipment grid reached later by
        // going up past the tab bar.
        assertEquals(2, GameHarness.getInt(menu, "focusArea"));
        GameHarness.press(GameHarness.FIRE);
        String[] labels = (String[]) GameHarness.get(menu, "actionLabels");
        assertEquals("装备", labels[0]);
        GameHarness.press(GameHarness.FIRE);
        assertSame(weapon, player.equipped[0]);
        assertTrue(player.items.contains(old));
        assertFalse(player.items.contains(weapon));
        assertEquals(attack + delta, player.attack);
        // Up to the tab bar, up into the equipment grid: 卸下 puts the weapon back in the bag.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.UP);
        assertEquals(1, GameHarness.getInt(menu, "focusArea"));
        GameHarness.press(GameHarness.FIRE);
        labels = (String[]) GameHarness.get(menu, "actionLabels");
        assertEquals("卸下", labels[0]);
        GameHarness.press(GameHarness.FIRE);
        assertNull(player.equipped[0]);
        assertTrue(player.items.contains(weapon));
        // With the slot empty, attack loses the old weapon's attribute 2 as well: for example,
        // with an old weapon of 5 on an attack of 20, attack becomes 15.
        assertEquals(attack - IconTable.getItemInfo(old).attributes[2], player.attack);
    }

    @Test
    public void theShieldSlotKeepsItsBonusWhenTheStatsAreRecomputed() throws Exception {
        GameScreen game = freshGame();
        Player2 player = game.player;
        int energy = player.maxMana;
        // Item group 5, id 0 is handled as a shield whose attribute 1 adds to maxMana.
        MagicState shield = IconTable.newItemRef(5, 0);
        player.addItem(shield);
        assertTrue(player.equipItem(shield));
        int bonus = IconTable.getAttribute(shield, 1);
        assertEquals(energy + bonus, player.maxMana);
        // Taking off the weapon in slot 0 must subtract only that weapon's attribute 1 (the weapon
        // is now the bag's last element) and keep the shield's bonus in maxMana.
        player.unequipItem(player.equipped[0]);
        assertEquals(energy + bonus - IconTable.getAttribute((MagicState) player.items.lastElement(), 1), player.maxMana);
    }

    @Test
    public void equipmentAboveThePlayersLevelIsRefused() throws Exception {
        GameScreen game = freshGame();
        Player2 player = game.player;
        // Item id 1 of group 0 needs a higher level than a new character has, which the next
        // assertion checks.
        game.gainItem(0, 1, 1, false);
        MagicState weapon = (MagicState) player.items.elementAt(0);
        assertTrue(IconTable.getItemInfo(weapon).requiredLevel > player.level);
        MagicState old = player.equipped[0];
        int attack = player.attack;
        openTab(game, BAG);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        // Refusal leaves a message in the chat log and changes neither the slot, the bag nor
        // attack.
        assertTrue(shown(game, "未达到此装备等级"));
        assertSame(old, player.equipped[0]);
        assertTrue(player.items.contains(weapon));
        assertEquals(attack, player.attack);
    }

    @Test
    public void potionUsedFromTheBagHealsAndLeavesTheBagAndTheOtherIsBoundToAQuickKey() throws Exception {
        GameScreen game = freshGame();
        Player2 player = game.player;
        // Two potions of type 6, id 0, so one is used and one is left to bind.
        game.gainItem(6, 0, 2, false);
        player.health = 10;
        MainMenuPanel menu = openTab(game, BAG);
        // RIGHT in the bag switches bagTab to 1, the page where the potions lie.
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, GameHarness.getInt(menu, "bagTab"));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        String[] labels = (String[]) GameHarness.get(menu, "actionLabels");
        assertEquals("使用", labels[0]);
        GameHarness.press(GameHarness.FIRE);
        // Health goes from 10 to 60, so the test expects a heal of 50 and one potion fewer.
        assertEquals(60, player.health);
        assertEquals(1, player.getItemCount(IconTable.newItemRef(6, 0)));
        // 快捷键 -> "#键" binds the potion to the right quick slot.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(6, player.quickSlots[1][0]);
        assertEquals(0, player.quickSlots[1][1]);
    }

    @Test
    public void skillLearnedAndUpgradedSpendsPointsAndIsBoundToAHotkey() throws Exception {
        GameScreen game = freshGame();
        Player2 player = game.player;
        // A new game starts with every skill learned; the reset-points reward forgets them.
        player.resetBaseStats();
        player.skillPoints = 2;
        MainMenuPanel menu = openTab(game, SKILLS);
        waitSlide(menu);
        GameHarness.press(GameHarness.FIRE);
        String[] labels = (String[]) GameHarness.get(menu, "actionLabels");
        assertEquals(1, labels.length);
        assertEquals("学习", labels[0]);
        GameHarness.press(GameHarness.FIRE);
        assertNotNull(player.skills[0]);
        assertEquals(1, player.skills[0].level);
        // Learning costs one point and starts at level 1; upgrading costs one more and gives level
        // 2.
        assertEquals(1, player.skillPoints);
        assertTrue(shown(game, "学习完毕"));
        dismiss(game);
        GameHarness.press(GameHarness.FIRE);
        labels = (String[]) GameHarness.get(menu, "actionLabels");
        assertEquals("升级", labels[0]);
        assertEquals("快捷键", labels[1]);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(2, player.skills[0].level);
        assertEquals(0, player.skillPoints);
        assertTrue(shown(game, "升级成功"));
        dismiss(game);
        // 快捷键 -> "3键".
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        // The second key choice fills skillSlots[1] with skill index 0 and returns the panel to
        // step 0.
        assertEquals(0, player.skillSlots[1]);
        assertEquals(0, GameHarness.getInt(menu, "step"));
    }

    @Test
    public void skillWithoutPointsOrAtTheCapIsNotRaised() throws Exception {
        GameScreen game = freshGame();
        Player2 player = game.player;
        // A new game starts with no skill points, so the first upgrade must be refused with 没有技能点.
        assertEquals(0, player.skillPoints);
        int level = player.skills[0].level;
        MainMenuPanel menu = openTab(game, SKILLS);
        waitSlide(menu);
        upgrade(game);
        assertTrue(shown(game, "没有技能点"));
        assertEquals(level, player.skills[0].level);
        dismiss(game);
        // Enough points to reach level 9 plus one spare: from level 1 that is 9 points, 8
        // upgrades, 1 left for the capped try.
        player.skillPoints = 9 - level + 1;
        while (player.skills[0].level < 9) {
            upgrade(game);
            dismiss(game);
        }
        assertEquals(1, player.skillPoints);
        upgrade(game);
        assertTrue(shown(game, "已到顶级"));
        assertEquals(9, player.skills[0].level);
        // At level 9 the upgrade is refused with 已到顶级 and the spare point is kept.
        assertEquals(1, player.skillPoints);
        dismiss(game);
        // Learning with no points: the skills forgotten, the points spent.
        player.resetBaseStats();
        player.skillPoints = 0;
        // Confirm, then 学习: with no points the learn is refused and skills[0] stays null.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(shown(game, "没有技能点"));
        assertNull(player.skills[0]);
    }

    @Test
    public void saveWithThePurchaseUnpaidWritesNoRecord() throws Exception {
        GameScreen game = freshGame();
        // The slot's bytes before saving, or null if slot 2 has no record, for the comparisons
        // below.
        byte[] before = record(2);
        MainMenuPanel menu = openTab(game, SYSTEM);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        // actionIndex 1 is the save entry; the two DOWN presses then move Config.currentSlot to
        // slot 2.
        assertEquals(1, GameHarness.getInt(menu, "actionIndex"));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(2, Config.currentSlot);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(2, GameHarness.getInt(menu, "step"));
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        // Purchase 7 (save anywhere) is asked for; unpaid, nothing is saved.
        assertEquals(7, Config.pendingItem);
        assertEquals(1, GameHarness.getInt(menu, "step"));
        assertTrue(java.util.Arrays.equals(before, record(2)));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // Backing out clears pendingItem to -1 and still leaves the record unchanged.
        assertEquals(-1, Config.pendingItem);
        assertTrue(java.util.Arrays.equals(before, record(2)));
    }

    @Test
    public void systemPageShowsHelpAppliesTheVolumeAndClosesTheMenu() throws Exception {
        GameScreen game = freshGame();
        int volume = SoundManager.volume;
        MainMenuPanel menu = openTab(game, SYSTEM);
        try {
            GameHarness.press(GameHarness.DOWN);
            GameHarness.press(GameHarness.DOWN);
            GameHarness.press(GameHarness.FIRE);
            // actionIndex 2 shows help, whose text lies in taskLines.
            assertEquals(2, GameHarness.getInt(menu, "actionIndex"));
            String[] help = (String[]) GameHarness.get(menu, "taskLines");
            assertTrue(help.length > 0);
            GameHarness.press(GameHarness.RIGHT_SOFT);
            assertEquals(0, GameHarness.getInt(menu, "step"));
            while (GameHarness.getInt(menu, "cursor") != 3) {
                GameHarness.press(GameHarness.DOWN);
            }
            GameHarness.press(GameHarness.FIRE);
            assertEquals(3, GameHarness.getInt(menu, "actionIndex"));
            // On the volume page DOWN picks the level, LEFT lowers it by 10 and FIRE applies it
            // and returns to step 0.
            GameHarness.press(GameHarness.DOWN);
            GameHarness.press(GameHarness.LEFT);
            GameHarness.press(GameHarness.FIRE);
            assertEquals(volume - 10, SoundManager.volume);
            assertEquals(0, GameHarness.getInt(menu, "step"));
        } finally {
            // Puts the volume back even when an assertion fails, so later tests run at the volume
            // they started with.
            GameScreen.audioPlayer.setVolume(volume);
        }
        // Entry 0 closes the menu.
        while (GameHarness.getInt(menu, "cursor") != 0) {
            GameHarness.press(GameHarness.UP);
        }
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, GameScreen.state);
    }

    @Test
    public void backToTitleClearsTheWorldAndShowsTheTitle() throws Exception {
        GameScreen game = freshGame();
        MainMenuPanel menu = openTab(game, SYSTEM);
        // UP from entry 0 wraps to entry 4, back to title.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(4, GameHarness.getInt(menu, "actionIndex"));
        // Inside the confirm dialog, UP moves to the choice that leaves for the title.
        GameHarness.press(GameHarness.UP);
        // Holds the Vector itself, so the check below proves the list is emptied in place, not
        // just replaced.
        java.util.Vector npcs = game.triggerAreas;
        assertFalse(npcs.isEmpty());
        GameHarness.press(GameHarness.FIRE);
        assertTrue(npcs.isEmpty());
        GameHarness.waitFor("the title", new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.canvas().current instanceof MenuScreen;
            }
        });
    }

    /** Confirm on a learned skill, then 升级. */
    private static void upgrade(GameScreen game) throws Exception {
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
    }

    /**
     * A new game on map 1. GameScreen.stateStack is static and outlives a game: the harness's jump to the
     * title from another test's sub-state, and each new game (onEnter pushes the loading state 13 and
     * leaves it with state = 1), leave entries that a later popState would return to. Cleared here so
     * closing a menu or a shop returns to the map as after a fresh start.
     */
    static GameScreen freshGame() throws Exception {
        GameScreen game = GameHarness.newGame();
        // Zeroes every entry so that a leftover state cannot be popped back to when a menu or shop
        // closes.
        java.util.Arrays.fill(GameScreen.stateStack, 0);
        return game;
    }

    /** Opens the menu from the map and the given tab; returns the panel. */
    private static MainMenuPanel openTab(GameScreen game, int tab) throws Exception {
        GameHarness.press(GameHarness.LEFT_SOFT);
        MainMenuPanel menu = game.menuPanel;
        waitIdle(menu);
        // Starts from whatever menuIndex the panel holds on opening and presses RIGHT until it
        // matches the tab.
        while (GameHarness.getInt(menu, "menuIndex") != tab) {
            GameHarness.press(GameHarness.RIGHT);
        }
        GameHarness.press(GameHarness.FIRE);
        // Entering a tab sets the panel's state to that tab's number.
        assertEquals(tab, GameHarness.getInt(menu, "state"));
        return menu;
    }

    private static void waitIdle(final MainMenuPanel menu) throws Exception {
        GameHarness.waitFor("the menu's opening animation", new GameHarness.Condition() {
            public boolean holds() {
                // Returns once the opening animation 5 has given way to another, after which the
                // tab keys take effect.
                return menu.menuAnimId != 5;
            }
        });
    }

    private static void waitSlide(final MainMenuPanel menu) throws Exception {
        GameHarness.waitFor("the skill tree's slide", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                int[] drawn = (int[]) GameHarness.get(menu, "treePos");
                int[] rest = (int[]) GameHarness.get(menu, "treeRestPos");
                // The tree counts as settled only when it has stopped sliding and its drawn
                // position equals its rest position on both axes.
                return !menu.treeSliding && drawn[0] == rest[0] && drawn[1] == rest[1];
            }
        });
    }

    private static void waitForState(final int state) throws Exception {
        GameHarness.waitFor("game state " + state, new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.state == state;
            }
        });
    }

    /** Whether a message box line holds text. */
    static boolean shown(GameScreen game, String text) {
        // Each chatLog entry is an array of lines, joined and searched as a substring; earlier
        // boxes in the log also count.
        for (int i = 0; i < game.chatLog.size(); i++) {
            if (GameHarness.join((String[]) game.chatLog.elementAt(i)).indexOf(text) >= 0) {
                return true;
            }
        }
        return false;
    }

    static void dismiss(GameScreen game) throws Exception {
        // Presses FIRE until no message box is shown, since one box may need more than one press.
        while (game.dialogVisible) {
            GameHarness.press(GameHarness.FIRE);
        }
    }

    /** The record of save slot n, or null when there is none. */
    private static byte[] record(int slot) throws Exception {
        // The store name is the game name plus "Game" and the slot number, for example "Game2"
        // appended for slot 2.
        String name = MainCanvas.gameName + "Game" + slot;
        String[] stores = RecordStore.listRecordStores();
        // RecordStore.listRecordStores returns null when the MIDlet suite has no stores, hence the
        // null guard.
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].equals(name)) {
                RecordStore store = RecordStore.openRecordStore(name, false);
                try {
                    // Record ID 1 is the first record added to a store; the store is closed in
                    // finally whatever getRecord does.
                    return store.getNumRecords() == 0 ? null : store.getRecord(1);
                } finally {
                    store.closeRecordStore();
                }
            }
        }
        return null;
    }
}
