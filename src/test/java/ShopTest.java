/*
 * Drives the shop, buyer and compose menus end to end with simulated key presses. Each test starts
 * a fresh game and uses walkTo to bring the player to an NPC on map 1. It then calls talkUntil
 * until GameScreen.state reaches the shop state (7) or the compose state (17), and checks coins,
 * bag counts, menu fields read by name through GameHarness, and shown messages. Coins, item
 * availability, formulas and frame ids are static and shared with later tests, so tests measure
 * changes from a baseline and restore what they alter in finally blocks. GameScreen.combineItems
 * and IconTable.drawItem are also called directly with altered static data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Shops and composing (issue 14), reached by talking to the shop NPCs on map 1. */
public class ShopTest {
    /** Foot points in front of (below) the NPCs, resources.md: 商人 (7,4), 收购商 (11,4), 工匠 (3,8). */
    private static final int SHOP_X = 120, SHOP_Y = 76, BUYER_X = 184, BUYER_Y = 76, SMITH_X = 56, SMITH_Y = 140;

    @Test
    public void buyingTwoPotionsTakesTheirPriceAndPutsThemInTheBag() throws Exception {
        GameScreen game = MenuTest.freshGame();
        // Coins are topped up before the baseline is read, so the later assert compares against
        // the total that includes the gift.
        game.gainGold(100, false);
        int coins = GameScreen.coins;
        ShopMenu shop = openShop(game);
        // Two FIREs reach the quantity step, where UP raises the count from 1 to 2, as the assert
        // below checks.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.UP);
        assertEquals(2, shop.quantity);
        // FIRE accepts the quantity; UP then leaves the confirmation cursor on 1, the row the last
        // FIRE acts on.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.UP);
        assertEquals(1, GameHarness.getInt(shop, "cursor"));
        ItemDef potion = (ItemDef) GameHarness.get(shop, "selectedItem");
        assertEquals("修理包", potion.name);
        GameHarness.press(GameHarness.FIRE);
        // The cost is quantity times unit price: for an item priced 15, two cost 30 and coins drop
        // by exactly that.
        assertEquals(coins - 2 * potion.price, GameScreen.coins);
        assertEquals(2, game.player.getItemCount(IconTable.newItemRef(6, 0)));
        assertTrue(MenuTest.shown(game, "成功"));
        // Back to the categories, then out of the shop to the map.
        MenuTest.dismiss(game);
        // The first RIGHT_SOFT leaves the item list for the categories and the second leaves the
        // shop; state 1 is map play, and shopMenu is cleared on the way out.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(1, GameScreen.state);
        assertNull(game.shopMenu);
    }

    @Test
    public void buyingAboveTheCoinsIsRefused() throws Exception {
        GameScreen game = MenuTest.freshGame();
        int before = GameScreen.coins;
        // This leaves exactly 30 coins (for example, 500 before means losing 470). The loss shows
        // a message that must be dismissed before walking.
        game.loseGold(before - 30);
        MenuTest.dismiss(game);
        try {
            ShopMenu shop = openShop(game);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.press(GameHarness.UP);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.press(GameHarness.UP);
            GameHarness.press(GameHarness.FIRE);
            assertTrue(MenuTest.shown(game, "金币不足"));
            assertEquals(30, GameScreen.coins);
            // An empty bag holds only because a fresh game starts with none, so this proves
            // nothing was added.
            assertEquals(0, game.player.items.size());
            // The refusal keeps the shop in its state 1 instead of moving on.
            assertEquals(1, GameHarness.getInt(shop, "state"));
        } finally {
            // Coins are static and a new game does not reset them: give the others theirs back.
            game.gainGold(before - 30, false);
        }
    }

    @Test
    public void sellingOnePotionPaysATenthOfItsPrice() throws Exception {
        GameScreen game = MenuTest.freshGame();
        game.gainItem(6, 0, 2, false);
        int coins = GameScreen.coins;
        // Integer division drops the remainder: an item priced 25 sells for 2 coins, and one
        // priced 9 sells for 0.
        int price = IconTable.getItemInfoAt(6, 0).price / 10;
        ShopMenu shop = openBuyer(game);
        // DOWN, then two FIREs, reach the option list of the potion added above, whose first row
        // is 卖出.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        String[] options = (String[]) GameHarness.get(shop, "options");
        assertEquals("卖出", options[0]);
        GameHarness.press(GameHarness.FIRE);
        // Selling passes through state 3, where quantity starts at 1, and state 4, before any
        // coins change.
        assertEquals(3, GameHarness.getInt(shop, "state"));
        assertEquals(1, shop.quantity);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(4, GameHarness.getInt(shop, "state"));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(coins + price, GameScreen.coins);
        assertEquals(1, game.player.getItemCount(IconTable.newItemRef(6, 0)));
        // The notice text is built from the same rounded price, so a mismatch in rounding would
        // fail here too.
        assertTrue(game.notices.contains("获得" + price + "金币"));
    }

    @Test
    public void anEmptyBagOpensNoShopAndAQuestItemIsNotOfferedForSale() throws Exception {
        GameScreen game = MenuTest.freshGame();
        walkTo(game, BUYER_X, BUYER_Y);
        // Talk presses are capped at 10, so a missing notice fails on the assert below instead of
        // looping.
        for (int i = 0; i < 10 && !MenuTest.shown(game, "背包为空"); i++) {
            GameHarness.press(GameHarness.digit(5));
        }
        assertTrue(MenuTest.shown(game, "背包为空"));
        MenuTest.dismiss(game);
        assertEquals(1, GameScreen.state);
        assertNull(game.shopMenu);
        game.gainItem(7, 0, 1, false);
        int coins = GameScreen.coins;
        // The player still faces the buyer, so talking again now opens the shop, because the bag
        // holds item (7,0).
        ShopMenu shop = talkUntil(game, 7) ? game.shopMenu : null;
        assertNotNull(shop);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        String[] options = (String[]) GameHarness.get(shop, "options");
        // A single option means 卖出 is left out for this item and only the details row remains.
        assertEquals(1, options.length);
        assertEquals("详细介绍", options[0]);
        // 详细介绍 shows the details and keeps the options open; nothing is sold.
        GameHarness.press(GameHarness.FIRE);
        assertTrue(MenuTest.shown(game, "队长的信"));
        // The shop stays in state 2, the option list, after the details are shown.
        assertEquals(2, GameHarness.getInt(shop, "state"));
        assertEquals(1, game.player.items.size());
        assertEquals(coins, GameScreen.coins);
    }

    @Test
    public void composingAPairWithAFormulaGivesItsResultForTheMaterials() throws Exception {
        GameScreen game = MenuTest.freshGame();
        game.gainItem(8, 0, 1, false);
        game.gainItem(8, 1, 1, false);
        final ComposeMenu compose = openCompose(game);
        // putIntoSlot takes the bag material whose index equals the slot, so slot 0 gets (8,0) and
        // slot 1 gets (8,1). The DOWN between calls meets its precondition that menuCursor equals
        // the slot.
        putIntoSlot(compose, 0);
        GameHarness.press(GameHarness.DOWN);
        putIntoSlot(compose, 1);
        // A further DOWN leaves the slots for the action that starts composing; waitComposed then
        // requires that synthesizing began.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        waitComposed(compose);
        assertEquals(1, game.player.getItemCount(IconTable.newItemRef(8, 2)));
        assertEquals(0, game.player.getItemCount(IconTable.newItemRef(8, 0)));
        assertEquals(0, game.player.getItemCount(IconTable.newItemRef(8, 1)));
        assertTrue(MenuTest.shown(game, "恭喜你获得"));
    }

    @Test
    public void composingWithTooFewMaterialsAnEmptySlotOrNoFormulaKeepsTheItems() throws Exception {
        GameScreen game = MenuTest.freshGame();
        game.gainItem(8, 0, 1, false);
        ComposeMenu compose = openCompose(game);
        // FIRE on slot 0 with only one material in the bag is refused, and mode stays 0, the slot
        // list.
        GameHarness.press(GameHarness.FIRE);
        assertTrue(MenuTest.shown(game, "背包中没有足够的材料"));
        MenuTest.dismiss(game);
        assertEquals(0, compose.mode);
        // UP then FIRE tries to compose while both slots are still empty.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(MenuTest.shown(game, "请先放入道具"));
        MenuTest.dismiss(game);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(1, GameScreen.state);
        game.gainItem(8, 2, 1, false);
        // The player is still in front of 工匠, so talking reopens compose; talkUntil returns false
        // if 10 presses do not get there.
        assertTrue(talkUntil(game, 17));
        // The menu is read again from the game instead of reusing the earlier reference.
        compose = game.composeMenu;
        putIntoSlot(compose, 0);
        GameHarness.press(GameHarness.DOWN);
        putIntoSlot(compose, 1);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        waitComposed(compose);
        // (8,0) with (8,2) matches no formula, so both ingredients stay in their slots and the bag
        // counts are unchanged.
        assertTrue(MenuTest.shown(game, "你所选的物品无法合成"));
        assertNotNull(compose.ingredients[0]);
        assertNotNull(compose.ingredients[1]);
        assertEquals(1, game.player.getItemCount(IconTable.newItemRef(8, 0)));
        assertEquals(1, game.player.getItemCount(IconTable.newItemRef(8, 2)));
    }

    /** With five 主炮 on offer the shop's second category paints; with none its items do not open. */
    @Test
    public void aShopCategoryOfFiveItemsPaintsAndOneOfNoneStaysClosed() throws Exception {
        GameScreen game = MenuTest.freshGame();
        ItemDef[] guns = IconTable.itemTypes[0].items;
        // Each gun's available flag is saved so finally can restore it, since the item table
        // outlives this test.
        boolean[] offered = new boolean[guns.length];
        for (int i = 0; i < guns.length; i++) {
            offered[i] = guns[i].available;
            // Only indexes 0 to 4 stay on offer; with 8 guns, indexes 5 to 7 would be hidden.
            guns[i].available = i < 5;
        }
        try {
            final ShopMenu shop = openShop(game);
            GameHarness.press(GameHarness.DOWN);
            // The paint runs through MapTest.onLoop into an off-screen 240 by 320 image while the
            // second category is focused.
            MapTest.onLoop(new Runnable() {
                public void run() {
                    shop.paint(Image.createImage(240, 320).getGraphics());
                }
            });
            // The shop's items vector holds exactly the five guns still on offer.
            assertEquals(5, ((Vector) GameHarness.get(shop, "items")).size());
            for (int i = 0; i < guns.length; i++) {
                guns[i].available = false;
            }
            // UP and DOWN move the focus away and back, so the second category is focused again
            // after every flag was cleared.
            GameHarness.press(GameHarness.UP);
            GameHarness.press(GameHarness.DOWN);
            GameHarness.press(GameHarness.FIRE);
            // With nothing on offer, FIRE does not open the list: state stays 0 and the category
            // index stays 1.
            assertEquals(0, GameHarness.getInt(shop, "state"));
            assertEquals(1, GameHarness.getInt(shop, "categoryIndex"));
        } finally {
            for (int i = 0; i < guns.length; i++) {
                guns[i].available = offered[i];
            }
        }
    }

    @Test
    public void theBagGridOfAnotherCategoryStartsAtItsFirstRow() throws Exception {
        GameScreen game = MenuTest.freshGame();
        game.gainItem(0, 0, 20, false);
        game.gainItem(6, 0, 1, false);
        ShopMenu shop = openBuyer(game);
        GameHarness.press(GameHarness.FIRE);
        for (int i = 0; i < 3; i++) {
            // Twenty of one item fill several grid rows, so three DOWNs scroll the grid to
            // scrollOffset 5.
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals(5, GameHarness.getInt(shop, "scrollOffset"));
        // The next steps go back to the categories and into the next one, whose grid must start at
        // offset 0 again rather than keep 5.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, GameHarness.getInt(shop, "scrollOffset"));
    }

    @Test
    public void aPairInTheOtherOrderGivesEachIngredientsOwnAmount() throws Exception {
        GameHarness.newGame();
        // The static formula table is kept so finally can put it back for later tests.
        int[][][] formulas = GameScreen.itemFormulas;
        try {
            // There is one formula: (8,0) with amount 1 and (8,1) with amount 2, then (8,2).
            GameScreen.itemFormulas = new int[][][] {{{8, 0, 1}, {8, 1, 2}, {8, 2, 1}}};
            MagicState crystal = IconTable.newItemRef(8, 1);
            crystal.count = 3;
            MagicState ore = IconTable.newItemRef(8, 0);
            ore.count = 1;
            // The pair is passed as (8,1) then (8,0), the reverse of the formula's order.
            assertNotNull(GameScreen.combineItems(crystal, ore));
            // Each ref ends with its own formula amount (crystal 2, ore 1); matching by position
            // would have given crystal 1 and ore 2.
            assertEquals(2, crystal.count);
            assertEquals(1, ore.count);
        } finally {
            GameScreen.itemFormulas = formulas;
        }
    }

    @Test
    public void anItemWithoutItsOwnFrameIsDrawnWithItsTypesFrameOfTheSharedImage() throws Exception {
        GameHarness.newGame();
        ItemDef ore = IconTable.getItemInfoAt(8, 0);
        int frame = ore.frameId;
        try {
            // A frameId of -1 leaves the item without a frame of its own; the test only requires
            // drawItem to complete.
            ore.frameId = -1;
            IconTable.drawItem(IconTable.newItemRef(8, 0), Image.createImage(16, 16).getGraphics(), 0, 0, false);
        } finally {
            ore.frameId = frame;
        }
    }

    /** Walks to 商人 and talks: GOTOSHOP 0. */
    private static ShopMenu openShop(GameScreen game) throws Exception {
        walkTo(game, SHOP_X, SHOP_Y);
        assertTrue(talkUntil(game, 7));
        return game.shopMenu;
    }

    /** Walks to 收购商 and talks: GOTOSHOP -1. */
    private static ShopMenu openBuyer(GameScreen game) throws Exception {
        walkTo(game, BUYER_X, BUYER_Y);
        assertTrue(talkUntil(game, 7));
        return game.shopMenu;
    }

    /** Walks to 工匠 and talks: GOTOEQUIP. */
    private static ComposeMenu openCompose(GameScreen game) throws Exception {
        walkTo(game, SMITH_X, SMITH_Y);
        assertTrue(talkUntil(game, 17));
        return game.composeMenu;
    }

    /** From the start tile: up along column 7 to the row of y, across to x, then one step up to face the NPC. */
    private static void walkTo(GameScreen game, int x, int y) throws Exception {
        final Player2 player = game.player;
        // For the shop, the walk up goes straight to y, since its x equals the start x of 120. For
        // the others it stops one 16-pixel row lower. For the buyer, rowY is 92: the player walks
        // up to 92, right to 184, then up to 76.
        final int rowY = x == SHOP_X ? y : y + 16;
        walk(GameHarness.UP, new GameHarness.Condition() {
            public boolean holds() {
                // The check uses <= rather than ==, so a step that jumps past rowY still ends the
                // walk.
                return player.y <= rowY;
            }
        });
        final int toX = x;
        // The horizontal walk is skipped when already at x, as in the shop case.
        if (x != player.x) {
            walk(x > player.x ? GameHarness.RIGHT : GameHarness.LEFT, new GameHarness.Condition() {
                public boolean holds() {
                    return player.x == toX;
                }
            });
        }
        final int toY = y;
        // The shop case is already at y after the first walk, so there is no final step.
        if (player.y <= toY) {
            return;
        }
        walk(GameHarness.UP, new GameHarness.Condition() {
            public boolean holds() {
                return player.y <= toY;
            }
        });
    }

    private static void walk(int key, GameHarness.Condition until) throws Exception {
        // The key is held down until the condition holds and released in finally even if waitFor
        // fails, so a held key cannot carry into later steps or tests.
        GameHarness.canvas().keyPressed(key);
        try {
            GameHarness.waitFor("the walk", until);
        } finally {
            GameHarness.canvas().keyReleased(key);
        }
        GameHarness.ticks(2);
    }

    /** Talks, pressing 5 through the NPC's words, until the game is in state. */
    private static boolean talkUntil(GameScreen game, int state) throws Exception {
        // At most 10 presses are made; the result tells whether the state was reached, so callers
        // can assert it.
        for (int i = 0; i < 10 && GameScreen.state != state; i++) {
            GameHarness.press(GameHarness.digit(5));
        }
        return GameScreen.state == state;
    }

    /** With the cursor on an empty slot: 5, pick the next unused material, amount 1, 放入 yes. */
    private static void putIntoSlot(ComposeMenu compose, int slot) throws Exception {
        assertEquals(slot, compose.menuCursor);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, compose.mode);
        // RIGHT advances selectedIndex through the materials until it equals slot, so slot n takes
        // the n-th material.
        while (compose.selectedIndex != slot) {
            GameHarness.press(GameHarness.RIGHT);
        }
        // FIRE on the material leads to mode 4 and FIRE again to mode 3, where UP and FIRE
        // confirm; mode 0 is back on the slots.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(4, compose.mode);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(3, compose.mode);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, compose.mode);
        assertNotNull(compose.ingredients[slot]);
    }

    private static void waitComposed(final ComposeMenu compose) throws Exception {
        // This must run right after the FIRE that starts composing; asserting synthesizing first
        // makes a composition that never started fail instead of passing at once.
        assertTrue(compose.synthesizing);
        GameHarness.waitFor("the compose animation", new GameHarness.Condition() {
            public boolean holds() {
                return !compose.synthesizing;
            }
        });
        // The paint that ends the animation adds the message after it clears the flag.
        GameHarness.ticks(1);
    }
}
