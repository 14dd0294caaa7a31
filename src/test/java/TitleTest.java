/*
 * Exercises MenuScreen through key presses on the shared canvas. menu() reaches the title and
 * re-enters it, so each test starts from a fresh MenuScreen in state 99. openRow moves the focus
 * and confirms, and screen fields are read by name through GameHarness. Tests cover the prologue
 * states, row wrapping, the intro before the first map, the continue list, settings stored and
 * reloaded, help and about text, and both link pages. Their platformRequest is observed in
 * confirmLink through the emulator's message listener.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The title screen (MenuScreen): prologue, menu rows, new game, continue list, settings, help,
 * about, network link and the more-games page.
 */
public class TitleTest {
    /**
     * Both link pages must put this in the emulator's message, and confirmLink checks the first
     * message contains it.
     */
    private static final String LINK = "http://portal.example/go";

    /** Messages the emulator shows, e.g. its answer to platformRequest. */
    private static final Vector messages = new Vector();
    /**
     * This guards listen so the listener is added only once per run; later calls reuse the same
     * messages vector.
     */
    private static boolean listening = false;

    /** Leaves the current screen and enters the title again, as the game does after a game ends. */
    private static MenuScreen reenter() throws Exception {
        // Setting pendingScreen asks the canvas to switch screens. The wait needs the request
        // cleared back to -1 and a MenuScreen current, so the previous MenuScreen is not mistaken
        // for the new one.
        MainCanvas.pendingScreen = 1;
        GameHarness.waitFor("the title entered again", new GameHarness.Condition() {
            public boolean holds() {
                return MainCanvas.pendingScreen == -1 && GameHarness.canvas().current instanceof MenuScreen;
            }
        });
        GameHarness.ticks(1);
        return (MenuScreen) GameHarness.canvas().current;
    }

    /** The title menu with row 0 focused. */
    private static MenuScreen menu() throws Exception {
        // Re-entering after toTitle gives a fresh MenuScreen in the menu state, whatever toTitle
        // left on screen.
        GameHarness.toTitle();
        MenuScreen menu = reenter();
        assertEquals(99, state(menu));
        return menu;
    }

    private static void openRow(MenuScreen menu, int row) throws Exception {
        // Focus wraps over seven rows, so DOWN alone reaches any row; row must be 0 to 6 or the
        // loop never ends.
        while (GameHarness.getInt(menu, "focus") != row) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
    }

    private static int state(MenuScreen menu) throws Exception {
        return GameHarness.getInt(menu, "state");
    }

    private static boolean flag(Object target, String name) throws Exception {
        // The field read by name is cast to Boolean, so this helper works only on boolean fields.
        return ((Boolean) GameHarness.get(target, name)).booleanValue();
    }

    private static synchronized void listen() {
        if (!listening) {
            listening = true;
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable throwable) {
                    messages.addElement(text);
                }
            });
        }
    }

    /**
     * Presses a confirm key that calls platformRequest: the game pauses itself first, so the key is
     * held until the emulator answers, then a key without a job here resumes the loop.
     */
    private static void confirmLink() throws Exception {
        listen();
        // Old messages are cleared so the wait below succeeds only on the answer to this press.
        messages.removeAllElements();
        GameHarness.canvas().keyPressed(GameHarness.FIRE);
        GameHarness.waitFor("the emulator's answer to platformRequest", new GameHarness.Condition() {
            public boolean holds() {
                return messages.size() > 0;
            }
        });
        GameHarness.canvas().keyReleased(GameHarness.FIRE);
        assertTrue(GameHarness.canvas().paused);
        // The link only has to appear somewhere within the message text.
        assertTrue(((String) messages.elementAt(0)).indexOf(LINK) != -1);
        GameHarness.press(GameHarness.digit(0));
        assertFalse(GameHarness.canvas().paused);
    }

    @Test
    public void prologuePlaysOnFirstEntryOnlyAndAConfirmKeySkipsIt() throws Exception {
        MenuScreen menu = menu();
        int[] skipKeys = {GameHarness.digit(5), GameHarness.FIRE, GameHarness.LEFT_SOFT};
        for (int i = 0; i < skipKeys.length; i++) {
            // firstRun is set by hand before each re-entry and entering clears it, so the prologue
            // plays once per setting.
            menu.firstRun = true;
            menu = reenter();
            assertEquals(0, state(menu));
            assertFalse(menu.firstRun);
            if (i == 0) {
                // Typing, then (typing cut short) the scrolling background and the first picture.
                GameHarness.ticks(9);
                assertTrue(menu.frameCounter > 0);
                // Jumping frameCounter to two characters short of the text's end finishes the
                // typing in a few ticks; a 300-character story jumps to 298.
                menu.frameCounter = menu.storyText.length() - 2;
                final MenuScreen story = menu;
                GameHarness.waitFor("the first picture", new GameHarness.Condition() {
                    public boolean holds() throws Exception {
                        return state(story) == 3;
                    }
                });
                assertNotNull(GameHarness.get(menu, "storyImage"));
                // The background starts low: its offset must exceed three quarters of the canvas
                // height, which is 240 on a 320-pixel-high canvas.
                assertTrue(menu.storyOffsetY > GameHarness.canvas().canvasHeight / 4 * 3);
                // RIGHT_SOFT is not a skip key here, so the state stays 3.
                GameHarness.press(GameHarness.RIGHT_SOFT);
                assertEquals(3, state(menu));
            }
            // Each of 5, FIRE and LEFT_SOFT skips to state 6. For i = 0 this happens from state 3,
            // and for i = 1 and 2 from state 0.
            GameHarness.press(skipKeys[i]);
            assertEquals(6, state(menu));
        }
        // "Press 5" on the title opens the menu.
        GameHarness.press(GameHarness.digit(5));
        assertEquals(99, state(menu));
        // firstRun is now false, so re-entering goes straight to the menu.
        menu = reenter();
        assertEquals(99, state(menu));
    }

    @Test
    public void menuRowsWrapBothWaysWithArrowsAndDigits() throws Exception {
        MenuScreen menu = menu();
        // The arrays are paired: back[i] from row 0 wraps to row 6 and next[i] returns to 0, so 2
        // and 4 act as UP and LEFT, and 8 and 6 as DOWN and RIGHT.
        int[] back = {GameHarness.UP, GameHarness.LEFT, GameHarness.digit(2), GameHarness.digit(4)};
        int[] next = {GameHarness.DOWN, GameHarness.RIGHT, GameHarness.digit(8), GameHarness.digit(6)};
        for (int i = 0; i < back.length; i++) {
            GameHarness.press(back[i]);
            assertEquals(6, GameHarness.getInt(menu, "focus"));
            GameHarness.press(next[i]);
            assertEquals(0, GameHarness.getInt(menu, "focus"));
        }
        // The test ends on a plain step from 0 to 1, so movement without wrapping is also checked.
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, GameHarness.getInt(menu, "focus"));
    }

    @Test
    public void newGameScrollsTheIntroUntilTheRightSoftKeyThenLoadsTheFirstMap() throws Exception {
        final MenuScreen menu = menu();
        openRow(menu, 0);
        assertTrue(flag(menu, "introMode"));
        MainCanvas canvas = GameHarness.canvas();
        String intro = canvas.readText("/intro");
        // introLines are the /intro text without its first character, wrapped to the canvas width
        // less 10.
        assertArrayEquals(GameUtil.wrapText(intro.substring(1), canvas.getWidth() - 10, canvas), menu.introLines);
        int y = menu.introY;
        // Three ticks must lower introY, which shows that the text scrolls upward.
        GameHarness.ticks(3);
        assertTrue(menu.introY < y);
        // Keys other than RIGHT_SOFT leave the intro running and the same screen current.
        int[] ignored = {GameHarness.FIRE, GameHarness.digit(5), GameHarness.LEFT_SOFT, GameHarness.DOWN};
        for (int i = 0; i < ignored.length; i++) {
            GameHarness.press(ignored[i]);
            assertTrue(flag(menu, "introMode"));
            assertSame(menu, canvas.current);
        }
        // A one-element array lets the anonymous condition record that loading state 13 was seen
        // at least once while polling.
        final boolean[] sawLoading = {false};
        canvas.keyPressed(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("map play", new GameHarness.Condition() {
            public boolean holds() {
                if (GameScreen.state == 13) {
                    sawLoading[0] = true;
                }
                return GameHarness.canvas().current instanceof GameScreen && GameScreen.state == 1
                        && GameScreen.instance != null && GameScreen.instance.player != null;
            }
        });
        // The key is released only after map play is reached, as in the held-key walks.
        canvas.keyReleased(GameHarness.RIGHT_SOFT);
        assertTrue(sawLoading[0]);
        assertFalse(flag(menu, "introMode"));
        GameScreen game = GameScreen.instance;
        assertEquals(1, GameScreen.mapId);
        // A new game starts on map 1 at (120,204) at level 1, the point ShopTest's walks begin
        // from.
        assertEquals(120, game.player.x);
        assertEquals(204, game.player.y);
        assertEquals(1, game.player.level);
    }

    @Test
    public void continueListsTheSlotLabelsAndAnEmptySlotOnlyShowsTheNotice() throws Exception {
        MenuScreen menu = menu();
        MainCanvas canvas = GameHarness.canvas();
        int empty = GameHarness.emptySlot();
        openRow(menu, 1);
        assertTrue(flag(menu, "subMenuOpen"));
        // The list shows the canvas's levelTimeLabels, the slot labels.
        assertArrayEquals(canvas.levelTimeLabels, (String[]) GameHarness.get(menu, "lines"));
        // The cursor wraps over the three slots.
        GameHarness.press(GameHarness.UP);
        assertEquals(2, GameHarness.getInt(menu, "cursor"));
        GameHarness.press(GameHarness.DOWN);
        assertEquals(0, GameHarness.getInt(menu, "cursor"));
        // The cursor moves to the slot GameHarness reports empty, which must be 0 to 2.
        while (GameHarness.getInt(menu, "cursor") != empty) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        assertTrue(menu.emptySlotNotice);
        // While the notice shows, moving and going back do nothing; nothing is started.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(empty, GameHarness.getInt(menu, "cursor"));
        assertTrue(flag(menu, "subMenuOpen"));
        // pendingSlot still -1 shows no load was requested.
        assertEquals(-1, MainCanvas.pendingSlot);
        assertSame(menu, canvas.current);
        // 5 closes the notice, and only then does RIGHT_SOFT close the list, leaving the title on
        // screen.
        GameHarness.press(GameHarness.digit(5));
        assertFalse(menu.emptySlotNotice);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertFalse(flag(menu, "subMenuOpen"));
        assertSame(menu, canvas.current);
    }

    @Test
    public void settingsApplyAndStoreSoundAndVolumeOnConfirm() throws Exception {
        MenuScreen menu = menu();
        openRow(menu, 3);
        boolean sound = GameScreen.audioEnabled;
        // The page starts from the game's current sound setting.
        assertEquals(sound, flag(menu, "soundOn"));
        GameHarness.press(GameHarness.DOWN);
        // Ten LEFTs bring the volume to 0, and then 6 and two RIGHTs add three steps of 10, giving
        // 0 + 3 × 10 = 30.
        for (int i = 0; i < 10; i++) {
            GameHarness.press(GameHarness.LEFT);
        }
        GameHarness.press(GameHarness.digit(6));
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(30, GameHarness.getInt(menu, "volume"));
        // 2 moves up to the sound row and 4 toggles it there, acting as UP and LEFT.
        GameHarness.press(GameHarness.digit(2));
        GameHarness.press(GameHarness.digit(4));
        assertEquals(!sound, flag(menu, "soundOn"));
        // 5 confirms: the page closes and both values reach SoundManager and GameScreen.
        GameHarness.press(GameHarness.digit(5));
        assertFalse(flag(menu, "subMenuOpen"));
        assertEquals(30, SoundManager.volume);
        assertEquals(!sound, GameScreen.audioEnabled);
        // The record written on confirm is the one read at start-up.
        SoundManager.volume = 70;
        new SaveManager(null, GameHarness.canvas()).loadSettings();
        assertEquals(30, SoundManager.volume);
        // Sound back as it was.
        openRow(menu, 3);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(sound, GameScreen.audioEnabled);
    }

    @Test
    public void settingsCancelledKeepTheOldVolumeAndThePageKeepsTheVolumeWithin0To100() throws Exception {
        MenuScreen menu = menu();
        openRow(menu, 3);
        int applied = SoundManager.volume;
        boolean sound = GameScreen.audioEnabled;
        GameHarness.press(GameHarness.DOWN);
        // Twelve steps of 10 are more than the 0 to 100 range needs, so both ends are checked as
        // limits.
        for (int i = 0; i < 12; i++) {
            GameHarness.press(GameHarness.RIGHT);
        }
        assertEquals(100, GameHarness.getInt(menu, "volume"));
        for (int i = 0; i < 12; i++) {
            GameHarness.press(GameHarness.LEFT);
        }
        assertEquals(0, GameHarness.getInt(menu, "volume"));
        // The settings cursor stops at its ends: 8 on row 1 stays at 1, and two UPs from 1 stop at
        // 0.
        GameHarness.press(GameHarness.digit(8));
        assertEquals(1, GameHarness.getInt(menu, "cursor"));
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.UP);
        assertEquals(0, GameHarness.getInt(menu, "cursor"));
        // RIGHT toggles sound, then RIGHT_SOFT cancels, so neither the toggle nor the volume
        // reaches the game.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertFalse(flag(menu, "subMenuOpen"));
        assertEquals(applied, SoundManager.volume);
        assertEquals(sound, GameScreen.audioEnabled);
    }

    @Test
    public void helpAndAboutShowTheirTextAndScroll() throws Exception {
        MenuScreen menu = menu();
        MainCanvas canvas = GameHarness.canvas();
        openRow(menu, 4);
        String help = canvas.readText("/help");
        String[] lines = (String[]) GameHarness.get(menu, "lines");
        // The help text is wrapped like the intro but to the width less 40, after its first
        // character is dropped.
        assertArrayEquals(GameUtil.wrapText(help.substring(1), canvas.canvasWidth - 40, canvas), lines);
        GameHarness.press(GameHarness.UP);
        GameHarness.ticks(2);
        assertEquals(0, GameHarness.getInt(menu, "cursor"));
        // Visible rows are (height - 20) / (fontHeight + 2). For a height of 320 and a font of 16,
        // that is 300 / 18 = 16 rows. The cursor can go no further than the line count minus those
        // rows, and no lower than 0.
        int rows = (canvas.canvasHeight - 20) / (MainCanvas.fontHeight + 2);
        int last = Math.max(0, lines.length - rows);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.ticks(2);
        // One DOWN moves the cursor to 1 unless the text fits on the page; then last is 0 and the
        // cursor stays at 0.
        assertEquals(Math.min(1, last), GameHarness.getInt(menu, "cursor"));
        // FIRE does not close the page; RIGHT_SOFT does.
        GameHarness.press(GameHarness.FIRE);
        assertTrue(flag(menu, "subMenuOpen"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertFalse(flag(menu, "subMenuOpen"));

        // The focus moves to row 5, whose page shows canvas.aboutText wrapped the same way.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(5, GameHarness.getInt(menu, "focus"));
        assertArrayEquals(GameUtil.wrapText(canvas.aboutText, canvas.canvasWidth - 40, canvas),
                (String[]) GameHarness.get(menu, "lines"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertFalse(flag(menu, "subMenuOpen"));
    }

    @Test
    public void networkLinkRequestsTheLinkOnConfirmAndCloses() throws Exception {
        MenuScreen menu = menu();
        openRow(menu, 2);
        assertTrue(flag(menu, "subMenuOpen"));
        // 1 is not a key this page acts on, so it stays open.
        GameHarness.press(GameHarness.digit(1));
        assertTrue(flag(menu, "subMenuOpen"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertFalse(flag(menu, "subMenuOpen"));
        // The focus is still on row 2, so FIRE reopens the page before the link is confirmed.
        GameHarness.press(GameHarness.FIRE);
        assertTrue(flag(menu, "subMenuOpen"));
        confirmLink();
        assertFalse(flag(menu, "subMenuOpen"));
        // After the request, the page is closed and the title is back in its menu state.
        assertEquals(99, state(menu));
    }

    /**
     * The right soft key on the more-games page ends the MIDlet (canvas.exitGame), which would end
     * every later test's game: that key is left to a manual check.
     */
    @Test
    public void exitRowAndTheRightSoftKeyOpenTheMoreGamesPage() throws Exception {
        MenuScreen menu = menu();
        openRow(menu, 6);
        assertTrue(flag(menu, "subMenuOpen"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertFalse(flag(menu, "subMenuOpen"));
        assertFalse(menu.moreGamesMode);
        // The first FIRE reopens row 6 and the second switches to the more-games page, which
        // replaces the sub-menu.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(menu.moreGamesMode);
        assertFalse(flag(menu, "subMenuOpen"));
        confirmLink();
        // Confirming the link there keeps the more-games page open.
        assertTrue(menu.moreGamesMode);

        // Without the more-games link the right soft key on the menu does nothing.
        menu = reenter();
        assertFalse(menu.moreGamesMode);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertFalse(menu.moreGamesMode);
        // hasMoreGamesLink is static, so finally sets it back to false and re-enters, giving later
        // tests a menu without it.
        MainCanvas.hasMoreGamesLink = true;
        try {
            menu = reenter();
            GameHarness.press(GameHarness.RIGHT_SOFT);
            assertTrue(menu.moreGamesMode);
        } finally {
            MainCanvas.hasMoreGamesLink = false;
            menu = reenter();
        }
        assertFalse(menu.moreGamesMode);
    }
}
