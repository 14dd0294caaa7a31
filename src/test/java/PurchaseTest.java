import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Issue 15: the purchase prompt, the ISSMS gate and the bonus menu, with the billing stand-in
 * answering every charge unpaid.
 */
public class PurchaseTest {
    /** A failed step must not leave a prompt open for the next test class. */
    @After
    public void closePrompt() {
        Config.pendingItem = -1;
    }

    /** Holds key until the player's x (or y) reaches target. */
    private static void walk(int key, final boolean xAxis, final int target) throws Exception {
        GameHarness.canvas().keyPressed(key);
        GameHarness.waitFor("the player at " + target, new GameHarness.Condition() {
            public boolean holds() {
                return (xAxis ? GameScreen.instance.player.x : GameScreen.instance.player.y) == target;
            }
        });
        GameHarness.canvas().keyReleased(key);
        GameHarness.ticks(1);
    }

    /** The open message box (chatLog) as one string, each message's wrapped lines joined, then '|'. */
    private static String chat(GameScreen game) throws Exception {
        Vector log = (Vector) GameHarness.get(game, "chatLog");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < log.size(); i++) {
            sb.append(GameHarness.join((String[]) log.elementAt(i))).append('|');
        }
        return sb.toString();
    }

    @Test
    public void messengerIssmsTakesTheNotBoughtBranchAndItsSmsPromptStaysUnpaidUntilCancelled() throws Exception {
        GameScreen game = GameHarness.newGame();
        GameScreen.audioPlayer.playTrack((byte) -99, 0);
        try {
            messengerPrompt(game);
        } finally {
            GameScreen.audioPlayer.playTrack((byte) -1, 0);
        }
    }

    private static void messengerPrompt(GameScreen game) throws Exception {
        // The map 1 messenger (使者, tile (3,14)), talked to from the tile below him.
        walk(GameHarness.DOWN, false, 252);
        walk(GameHarness.LEFT, true, 56);
        GameHarness.press(GameHarness.UP);
        StringBuffer speech = new StringBuffer();
        for (int i = 0; i < 20 && Config.pendingItem == -1; i++) {
            if (GameScreen.state == 4) {
                speech.append(GameHarness.join(game.textLines)).append('|');
            }
            GameHarness.press(GameHarness.FIRE);
        }
        // ISSMS @costid=0: not bought, so beid 42 (its SPEAK, then SMS @costid=0), never beid 41.
        assertTrue(speech.toString(), speech.toString().indexOf("开通需要付费。") >= 0);
        assertTrue(speech.toString().indexOf("双倍经验已经开通了。") < 0);
        assertEquals(0, Config.pendingItem);
        assertEquals(1, GameScreen.state);
        assertTrue(chat(game), chat(game).indexOf("双倍经验") >= 0);
        assertFalse("music paused", GameScreen.audioEnabled);

        // Other keys do nothing while the prompt is open: no walking, no dismissing.
        int x = game.player.x;
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(x, game.player.x);
        assertEquals(0, Config.pendingItem);

        // "点播": the stand-in answers unpaid, the error text shows, the prompt stays, nothing given.
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals("发送失败|", chat(game));
        assertEquals(0, Config.pendingItem);
        assertEquals(0, Config.paidCount);
        assertFalse(Config.isEnabled(0));
        assertFalse(Config.doubleExp);

        // "返回": the prompt and its message close, the walk goes on.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(-1, Config.pendingItem);
        assertEquals("", chat(game));
        assertFalse(((Boolean) GameHarness.get(game, "dialogVisible")).booleanValue());
        assertEquals(1, GameScreen.state);
        assertFalse(Config.isEnabled(0));
        assertTrue("music resumed", GameScreen.audioEnabled);
    }

    @Test
    public void dyingOnTheFightMapOpensTheRevivePromptAndCancellingItShowsTheDefeatEnding() throws Exception {
        GameScreen game = GameHarness.newGame();
        // East exit of map 1 (tile (13,9)) leads to map 2.
        walk(GameHarness.RIGHT, true, 216);
        GameHarness.canvas().keyPressed(GameHarness.UP);
        GameHarness.waitFor("map 2", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.mapId == 2 && GameScreen.state == 1;
            }
        });
        GameHarness.canvas().keyReleased(GameHarness.UP);
        GameHarness.ticks(2);
        // A monster's killing blow, as the hit code leaves the player.
        game.player.health = 0;
        game.player.killed = true;
        game.player.needsRespawn = true;
        GameHarness.waitFor("the revive prompt", new GameHarness.Condition() {
            public boolean holds() {
                return Config.pendingItem == 8;
            }
        });
        GameHarness.ticks(2);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(8, Config.pendingItem);
        assertEquals("发送失败|", chat(game));
        assertEquals(0, game.player.health);

        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(-1, Config.pendingItem);
        assertEquals(18, GameScreen.state);
        assertTrue(GameHarness.join(game.textLines).indexOf("光荣牺牲") >= 0);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.ticks(2);
        assertTrue(GameHarness.canvas().current instanceof MenuScreen);
    }

    @Test
    public void rightSoftKeyOnTheMapOpensTheBonusMenuWhoseRowsStartUnpaidPurchases() throws Exception {
        GameScreen game = GameHarness.newGame();
        ShopMenu2 menu;
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(12, GameScreen.state);
        menu = game.bonusMenu;
        assertNotNull(menu);
        assertEquals("#怪物掉落经验翻倍", game.caption);
        GameHarness.press(GameHarness.UP);
        assertEquals(6, menu.selected);
        assertEquals("#取消已加的属性点和技能点", game.caption);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        assertEquals("#怪物掉落金币翻倍", game.caption);

        // Row 1 (double gold) opens the prompt for item 1; paying stays unpaid, cancel closes it.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, Config.pendingItem);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals("发送失败|", chat(game));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(-1, Config.pendingItem);
        assertEquals(12, GameScreen.state);
        assertFalse(Config.doubleDrops);

        // Row 4 at level 99 gives its message and opens no prompt.
        game.player.level = 99;
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(4, menu.selected);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(-1, Config.pendingItem);
        assertEquals("已升至最高级|", chat(game));
        GameHarness.press(GameHarness.FIRE);

        // Row 5 opens page 1 (the six items); an item there buys item 5 with lastSelected.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, menu.page);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(5, Config.pendingItem);
        assertEquals(1, ShopMenu2.lastSelected);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(-1, Config.pendingItem);

        // The right soft key goes back a page, then closes the menu.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(0, menu.page);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(1, GameScreen.state);
        assertNull(game.bonusMenu);
    }
}
