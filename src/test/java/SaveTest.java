/*
 * Drives the game through GameHarness key presses and waits to check that a slot record, the
 * settings record and slot 99 read back what was written. saved() renders every value a slot holds
 * as one string, so one equality check before a save and after a load covers the whole round trip.
 * saveAtSavePoint and continueSlot0 bracket that round trip: one saves on the map, the other loads
 * through the title menu. The tests share static game state (GameScreen.coins, Config,
 * MissionCfg.tasks, SoundManager.volume) and real record stores, so some restore it in finally
 * blocks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/**
 * Saving and loading (SaveManager): the save point's GAMESAVE, the title's Continue, the settings
 * record, slot 99 (endings and restartGame).
 */
public class SaveTest {

    /**
     * Each entry renders as type/level then 'x' and count, plus the counter only for type 6, so a
     * three-pack of 6/0 with counter 9 gives "6/0x3c9 ".
     */
    private static String items(Vector items) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            MagicState item = (MagicState) items.elementAt(i);
            text.append(item.typeIndex).append('/').append(item.levelIndex).append('x').append(item.count)
                    .append(item.typeIndex == 6 ? "c" + item.counter : "").append(' ');
        }
        return text.toString();
    }

    /**
     * Only the first width ints of each row are written, commas between them and a space after the
     * row, so {2,1,51} with width 3 gives "2,1,51 ".
     */
    private static String pairs(Vector rows, int width) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < rows.size(); i++) {
            int[] row = (int[]) rows.elementAt(i);
            for (int j = 0; j < width; j++) {
                text.append(row[j]).append(j + 1 < width ? "," : " ");
            }
        }
        return text.toString();
    }

    /** Every value a slot record holds, as text (the position is not part of the record). */
    private static String saved(GameScreen game) {
        // The two strings compared in the round-trip test must be built the same way, so any field
        // the load skips or misreads shows up as a text difference.
        Player2 p = game.player;
        StringBuffer text = new StringBuffer();
        text.append("map ").append(GameScreen.mapId).append(" level ").append(p.level).append(" coins ")
                .append(GameScreen.coins).append(" exp ").append(p.expCurrent).append(" hp ").append(p.health)
                .append(" energy ").append(p.mana).append(" points ").append(p.skillPoints)
                .append(" attack ").append(p.attack).append(" luck ").append(p.evasion).append(" rebirth ")
                .append(game.countdownActive).append(game.countdownSeconds);
        text.append("\nbag ").append(items(p.items)).append("\nequipped ");
        // An empty equipment position prints "-", so a shift of items between positions still
        // changes the string.
        for (int i = 0; i < p.equipped.length; i++) {
            text.append(p.equipped[i] == null ? "-" : p.equipped[i].typeIndex + "/" + p.equipped[i].levelIndex).append(' ');
        }
        text.append("\nskills ");
        for (int i = 0; i < p.skills.length; i++) {
            text.append(p.skills[i] == null ? "-" : p.skills[i].sheetIndex + "/" + p.skills[i].type + "/" + p.skills[i].level)
                    .append(' ');
        }
        text.append("\nslots ").append(Arrays.toString(p.skillSlots)).append(Arrays.deepToString(p.quickSlots))
                .append(Arrays.toString(p.sideTaskFlags)).append(p.currentTask);
        text.append("\ntasks ");
        // Task state lives in static MissionCfg.tasks, not in the GameScreen, so a loaded game is
        // compared against whatever the load left there.
        for (int i = 0; i < MissionCfg.tasks.length; i++) {
            text.append(MissionCfg.tasks[i].state).append(MissionCfg.tasks[i].finished).append(' ');
        }
        text.append("\nflags ").append(pairs(game.deletedEvents, 2)).append("| ").append(pairs(game.clearedEvents, 3))
                .append("| ").append(pairs(game.collectedRecords, 2)).append("| ").append(pairs(game.taskMarks, 2))
                .append("| ").append(Arrays.deepToString(game.killCounts)).append(Arrays.toString(game.reputation));
        return text.toString();
    }

    /** Walks from the start point onto the save point (tile 11,14) and presses 5 there. */
    private static void saveAtSavePoint(GameScreen game, long minutesBefore) throws Exception {
        // Both tests call this straight after newGame, so the player must still be on the start
        // point; the fixed holds below only reach the save point from there.
        assertEquals(120, game.player.x);
        assertEquals(204, game.player.y);
        GameHarness.hold(GameHarness.RIGHT, 16);
        GameHarness.hold(GameHarness.DOWN, 8);
        // Set before the save so the label's time comes from a known value; 753 becomes "12:34"
        // because 753 + 1 = 754 minutes = 12 h 34 min.
        game.playMinutes = minutesBefore;
        // The wait compares references with !=, so any newly built label string ends it, even one
        // with the same text.
        final String label = GameHarness.canvas().levelTimeLabels[0];
        GameHarness.press(GameHarness.digit(5));
        GameHarness.waitFor("the slot 0 label", new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.canvas().levelTimeLabels[0] != label;
            }
        });
        GameHarness.ticks(2);
    }

    /** From the title, Continue with slot 0; returns the game loaded into a fresh GameScreen. */
    private static GameScreen continueSlot0(GameScreen old) throws Exception {
        MenuScreen menu = GameHarness.toTitle();
        // Focus 1 is the Continue entry; the first FIRE opens the slot list, whose cursor must
        // start on slot 0 before the second FIRE loads it.
        while (GameHarness.getInt(menu, "focus") != 1) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, GameHarness.getInt(menu, "cursor"));
        GameHarness.press(GameHarness.FIRE);
        final GameScreen previous = old;
        GameHarness.waitFor("the saved game", new GameHarness.Condition() {
            public boolean holds() {
                // A new GameScreen that differs from the old one and has a player in state 1 shows
                // that the load finished, not that the old game is still running.
                return GameHarness.canvas().current instanceof GameScreen && GameScreen.state == 1
                        && GameScreen.instance != null && GameScreen.instance != previous
                        && GameScreen.instance.player != null;
            }
        });
        // The load clears pendingSlot back to -1, so the main loop does not load the slot a second
        // time.
        assertEquals(-1, MainCanvas.pendingSlot);
        return GameScreen.instance;
    }

    /**
     * Opening with false throws if the store is absent; the store is closed even when reading
     * record 1 fails.
     */
    private static int recordSize(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecordSize(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * The game loop clears currentAction once the action is done; one extra tick lets its effects
     * settle before the asserts.
     */
    private static void run(GameScreen game, ActionList action) throws Exception {
        game.currentAction = action;
        final GameScreen running = game;
        GameHarness.waitFor("the script action", new GameHarness.Condition() {
            public boolean holds() {
                return running.currentAction == null;
            }
        });
        GameHarness.ticks(1);
    }

    @Test
    public void gameSaveAtTheSavePointIsLoadedByContinue() throws Exception {
        GameScreen game = GameHarness.newGame();
        Player2 p = game.player;
        // Each value set here differs from a new game's, so saved() can only match after a load if
        // the record really carries it.
        p.level = 4;
        p.expCurrent = 33;
        p.health = 50;
        p.skillPoints = 2;
        GameScreen.coins = 777;
        MagicState pack = IconTable.newItemRef(6, 0);
        pack.count = 3;
        p.addItem(pack);
        ((MagicState) p.items.elementAt(0)).counter = 9;
        p.addItem(IconTable.newItemRef(8, 1));
        p.addItem(IconTable.newItemRef(0, 0));
        MagicState shield = IconTable.newItemRef(5, 1);
        p.addItem(shield);
        assertTrue(p.equipItem(shield));
        p.skills[p.skills.length - 1].level = 2;
        p.skillSlots[2] = 3;
        p.quickSlots[0][0] = 6;
        p.quickSlots[0][1] = 0;
        MissionCfg.tasks[0].state = 2;
        MissionCfg.tasks[0].finished = true;
        game.deletedEvents.addElement(new int[] {1, 30});
        game.clearedEvents.addElement(new int[] {2, 1, 51});
        game.collectedRecords.addElement(new int[] {2, 1});
        game.killCounts[0][0] = 0;
        game.killCounts[0][1] = 1;
        game.reputation[0] = 5;

        saveAtSavePoint(game, 753);
        // Play time: the minutes so far plus the elapsed minutes plus one.
        assertEquals("等级4 12:34", GameHarness.canvas().levelTimeLabels[0]);
        String before = saved(game);

        GameScreen loaded = continueSlot0(game);
        assertNotSame(game, loaded);
        assertEquals(before, saved(loaded));
        // 753 before the save plus one counted minute gives 754.
        assertEquals(754, loaded.playMinutes);
        // The record holds no position: the player stands on the start point of the saved map.
        assertEquals(120, loaded.player.x);
        assertEquals(204, loaded.player.y);
    }

    @Test
    public void aSaveOfAFullBagStaysWithinTheBuffer() throws Exception {
        GameScreen game = GameHarness.newGame();
        // Every item the item table defines; stackable ones as a full stack of 50.
        int count = 0;
        // Every defined item, with stackable ones (category not 0) at 50, gives the largest bag
        // the table allows.
        for (int type = 0; type < IconTable.itemTypes.length; type++) {
            for (int id = 0; id < IconTable.itemTypes[type].items.length; id++) {
                MagicState item = IconTable.newItemRef(type, id);
                if (IconTable.itemTypes[type].category != 0) {
                    item.count = 50;
                }
                game.player.addItem(item);
                count++;
            }
        }
        assertEquals(count, game.player.items.size());
        saveAtSavePoint(game, 600);
        assertEquals("等级1 10:01", GameHarness.canvas().levelTimeLabels[0]);
        // The record for slot 0 must fit in 10000 bytes, even with this full bag.
        assertTrue(recordSize(MainCanvas.gameName + "Game0") <= 10000);
        String bag = items(game.player.items);

        GameScreen loaded = continueSlot0(game);
        assertEquals(bag, items(loaded.player.items));
    }

    @Test
    public void theSettingsRecordIsReadBackAtStart() throws Exception {
        GameHarness.toTitle();
        MainCanvas canvas = GameHarness.canvas();
        // The labels are cloned so the finally block can restore the real ones after the test
        // changes slot 2.
        String[] labels = (String[]) canvas.levelTimeLabels.clone();
        int volume = SoundManager.volume;
        boolean music = Config.musicOn;
        try {
            canvas.levelTimeLabels[2] = "等级12 12:34";
            SoundManager.volume = 40;
            Config.musicOn = !music;
            // The record is written with changed values and then the fields are set to other
            // values, so only a real read can bring back 40, the flipped music flag and the slot 2
            // label.
            new SaveManager(null, canvas).saveSettings(99);
            canvas.levelTimeLabels[2] = "空";
            SoundManager.volume = 90;
            Config.musicOn = music;
            // The read MainCanvas.run makes at start.
            new SaveManager(null, canvas).loadSettings();
            assertEquals(40, SoundManager.volume);
            assertEquals(!music, Config.musicOn);
            assertEquals("等级12 12:34", canvas.levelTimeLabels[2]);
            // Slots 0 and 1 are not changed by the test and must keep their labels after the read.
            for (int slot = 0; slot < 2; slot++) {
                assertEquals(labels[slot], canvas.levelTimeLabels[slot]);
            }
        } finally {
            // The record is saved again with the original values, so later tests and runs start
            // from the old settings.
            System.arraycopy(labels, 0, canvas.levelTimeLabels, 0, labels.length);
            SoundManager.volume = volume;
            Config.musicOn = music;
            new SaveManager(null, canvas).saveSettings(99);
        }
    }

    @Test
    public void restartGameLoadsSlot99WrittenByAnEndingOrFallsBackToLevel1() throws Exception {
        String store = MainCanvas.gameName + "Game99";
        // Opening with false throws RecordStoreNotFoundException when slot 99 does not exist, so
        // an absent store is skipped and an existing one is deleted.
        try {
            RecordStore.openRecordStore(store, false).closeRecordStore();
            RecordStore.deleteRecordStore(store);
        } catch (RecordStoreNotFoundException e) {
        }
        GameScreen game = GameHarness.newGame();
        game.player.level = 5;
        GameScreen.coins = 10;
        game.player.addItem(IconTable.newItemRef(8, 0));
        // With no slot 99 record, action 39 falls back to a fresh level 1 player: 2000 coins and
        // an empty bag, whatever was set above.
        run(game, new ActionList(39));
        assertEquals(1, game.player.level);
        assertEquals(2000, GameScreen.coins);
        assertEquals(0, game.player.items.size());

        // An ending writes slot 99; its right soft key returns to the title.
        game.player.level = 6;
        GameScreen.coins = 4321;
        game.player.addItem(IconTable.newItemRef(8, 2));
        String bag = items(game.player.items);
        // This action leads to the ending screen (state 18), which writes slot 99 before the
        // asserts check its size.
        game.currentAction = new ActionList(0, 42);
        GameHarness.waitFor("the ending", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.state == 18;
            }
        });
        assertTrue(recordSize(store) > 0);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the title", new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.canvas().current instanceof MenuScreen;
            }
        });

        // A new game starts at level 1 again; only action 39 brings back the level 6, 4321 coins
        // and bag that the ending saved.
        game = GameHarness.newGame();
        assertEquals(1, game.player.level);
        run(game, new ActionList(39));
        assertEquals(6, game.player.level);
        assertEquals(4321, GameScreen.coins);
        assertEquals(bag, items(game.player.items));
    }

    @Test
    public void anEmptySlotLoadsNothingAndANewGameStarts() throws Exception {
        GameHarness.toTitle();
        int empty = GameHarness.emptySlot();
        GameScreen old = GameScreen.instance;
        // What Continue would pass on for this slot, had the notice not stopped it.
        MainCanvas.pendingSlot = empty;
        MainCanvas.pendingScreen = 0;
        final GameScreen previous = old;
        GameHarness.waitFor("a game", new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.canvas().current instanceof GameScreen && GameScreen.state == 1
                        && GameScreen.instance != null && GameScreen.instance != previous
                        && GameScreen.instance.player != null;
            }
        });
        GameScreen game = GameScreen.instance;
        // Even for an empty slot the pending load is cleared, and the game that starts has all
        // new-game values.
        assertEquals(-1, MainCanvas.pendingSlot);
        assertEquals(1, GameScreen.mapId);
        assertEquals(120, game.player.x);
        assertEquals(204, game.player.y);
        assertEquals(1, game.player.level);
        assertEquals(0, game.player.items.size());
        assertEquals(0L, game.playMinutes);
        assertFalse(MissionCfg.tasks[0].finished);
    }

    @Test
    public void aSlotWriteThatFailsIsNotReportedAsSaved() throws Exception {
        GameScreen game = GameHarness.newGame();
        MainCanvas canvas = GameHarness.canvas();
        int slot = GameHarness.emptySlot();
        String store = MainCanvas.gameName + "Game" + slot;
        try {
            RecordStore.openRecordStore(store, false).closeRecordStore();
            RecordStore.deleteRecordStore(store);
        } catch (RecordStoreNotFoundException e) {
        }
        // The store holds one record but not record 1, so the write of record 1 throws.
        RecordStore rs = RecordStore.openRecordStore(store, true);
        // On a freshly created store the two records get ids 1 and 2; deleting 1 leaves only
        // record 2.
        rs.addRecord(new byte[1], 0, 1);
        rs.addRecord(new byte[1], 0, 1);
        rs.deleteRecord(1);
        rs.closeRecordStore();
        try {
            new SaveManager(game, canvas).saveSlot(slot);
            // saveSlot must not show its success message when the write of record 1 fails.
            assertFalse(MenuTest.shown(game, "保存成功"));
        } finally {
            // The store, the slot label "空" and the settings record are reset, so the slot stays
            // empty for later tests.
            RecordStore.openRecordStore(store, false).closeRecordStore();
            RecordStore.deleteRecordStore(store);
            canvas.levelTimeLabels[slot] = "空";
            new SaveManager(null, canvas).saveSettings(99);
        }
    }
}
