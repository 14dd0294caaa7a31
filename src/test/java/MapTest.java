import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * On the map (issue 10): loading, walking and collision, changing maps, mini-map, HUD, pick-ups and
 * the chest. Positions are those of the map layouts in /work/notes/resources.md.
 */
public class MapTest {
    /** J14: the loading state shows the bar and a hint, then map 1 stands at the init.txt position. */
    @Test
    public void newGameLoadsWithBarAndHintThenMap1AtTheInitPosition() throws Exception {
        MenuScreen menu = GameHarness.toTitle();
        while (GameHarness.getInt(menu, "focus") != 0) {
            GameHarness.press(GameHarness.UP);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the new-game intro", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return ((Boolean) GameHarness.get(GameHarness.canvas().current, "introMode")).booleanValue();
            }
        });
        GameHarness.canvas().keyPressed(GameHarness.RIGHT_SOFT);
        // Watches the loading state while onEnter runs on the loop thread.
        boolean sawLoading = false;
        boolean sawHint = false;
        int lastProgress = -1;
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            GameScreen game = GameScreen.instance;
            if (game != null && GameHarness.canvas().current == game) {
                if (GameScreen.state == 13) {
                    sawLoading = true;
                    int progress = GameHarness.getInt(game, "currentProgress");
                    assertTrue("the bar only grows", progress >= lastProgress);
                    lastProgress = progress;
                    sawHint |= GameHarness.get(game, "hintLines") != null;
                } else if (GameScreen.state == 1 && game.player != null) {
                    break;
                }
            }
            Thread.yield();
        }
        GameHarness.canvas().keyReleased(GameHarness.RIGHT_SOFT);
        GameScreen game = GameScreen.instance;
        assertTrue(sawLoading);
        assertTrue(sawHint);
        assertEquals(1, GameScreen.state);
        assertEquals(100, GameHarness.getInt(game, "currentProgress"));
        assertNull(GameHarness.get(game, "loadBarImage"));
        assertEquals(1, GameScreen.mapId);
        assertEquals("新手村", game.mapTitle);
        assertEquals(120, game.player.x);
        assertEquals(204, game.player.y);
        assertEquals(0, game.player.getFacing());
    }

    /** J15: a key turns the player, then steps; digits walk too; two held keys walk diagonally. */
    @Test
    public void keysTurnThenWalkAndTwoHeldKeysWalkDiagonally() throws Exception {
        GameScreen game = GameHarness.newGame();
        Player2 player = game.player;
        GameHarness.hold(GameHarness.RIGHT, 4);
        assertEquals(3, player.getFacing());
        assertTrue(player.x > 120);
        assertEquals(0, (player.x - 120) % player.stepSize);
        assertEquals(204, player.y);

        int x = player.x;
        GameHarness.hold(GameHarness.digit(4), 3);
        assertEquals(2, player.getFacing());
        assertTrue(player.x < x);

        x = player.x;
        int y = player.y;
        holdTogether(GameHarness.UP, GameHarness.LEFT, 3);
        assertTrue(player.x < x);
        assertEquals(x - player.x, y - player.y);
        assertEquals(2, player.getFacing());

        x = player.x;
        y = player.y;
        holdTogether(GameHarness.digit(8), GameHarness.digit(6), 3);
        assertTrue(player.x > x);
        assertEquals(player.x - x, player.y - y);
        assertEquals(3, player.getFacing());
    }

    /** J15: a wall tile, an NPC and a monster each stop the player where the next step would overlap. */
    @Test
    public void wallsNpcsAndMonstersStopThePlayer() throws Exception {
        GameScreen game = GameHarness.newGame();
        Player2 player = game.player;
        // The east wall (column 14 from x 224): the body box (x - 6 .. x + 5) stops at x 216.
        GameHarness.hold(GameHarness.RIGHT, 30);
        assertEquals(216, player.x);
        GameHarness.hold(GameHarness.RIGHT, 3);
        assertEquals(216, player.x);
        assertEquals(204, player.y);

        // NPC 5 stands at (184,124); come at it from the left on its row (west of the exit).
        holdUntil(GameHarness.LEFT, new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.instance.player.x <= 152;
            }
        });
        holdUntil(GameHarness.UP, player, 124);
        GameHarness.hold(GameHarness.RIGHT, 20);
        int x = player.x;
        assertTrue(x + 12 <= 184);
        GameHarness.hold(GameHarness.RIGHT, 3);
        assertEquals(x, player.x);

        // The wolf of map 2 stands at (264,172).
        enterMap(game, 2, 240, 172, 3);
        Monster wolf = null;
        for (int i = 0; i < game.monsters.size(); i++) {
            Monster m = (Monster) game.monsters.elementAt(i);
            if (m.typeId == 1) {
                wolf = m;
            }
        }
        GameHarness.hold(GameHarness.RIGHT, 4);
        // The two 12 x 8 body boxes never overlap.
        assertTrue("player at " + player.x + "," + player.y + ", wolf at " + wolf.x + "," + wolf.y,
                Math.abs(player.x - wolf.x) >= 12 || Math.abs(player.y - wolf.y) >= 8);
        assertTrue(player.x < 264);
    }

    /**
     * J15 branches: a straight step blocked on one side slides round the corner (the fence on row 10
     * ends at column 5); no step while a busy animation plays (a cast skill), and the key is dropped.
     */
    @Test
    public void aBlockedStepSlidesRoundTheCornerButNoneWhileBusy() throws Exception {
        GameScreen game = GameHarness.newGame();
        Player2 player = game.player;
        holdUntil(GameHarness.LEFT, new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.instance.player.x <= 100;
            }
        });
        assertTrue(player.x == 100 || player.x == 96);
        // Straddling columns 5 (fence) and 6 (open), the walk up slides right until the box clears
        // the fence, then goes on up through column 6.
        GameHarness.hold(GameHarness.UP, 14);
        assertEquals(104, player.x);
        assertTrue(player.y < 184);

        GameHarness.press(GameHarness.digit(1));
        assertTrue("casting, dir " + player.dir, player.dir > 28);
        int x = player.x;
        GameHarness.canvas().keyPressed(GameHarness.RIGHT);
        GameHarness.ticks(2);
        assertEquals(0, MainCanvas.pressedKeys);
        GameHarness.canvas().keyReleased(GameHarness.RIGHT);
        assertEquals(x, player.x);
    }

    /**
     * J16: the east exit of map 1 runs its STAGECHANGE (transition state 9) and map 2 loads at the
     * script's position with its name banner; the camera follows there; the west exit leads back.
     */
    @Test
    public void exitsChangeMapsBothWays() throws Exception {
        final GameScreen game = GameHarness.newGame();
        final Player2 player = game.player;
        holdUntil(GameHarness.UP, player, 156);
        GameHarness.canvas().keyPressed(GameHarness.RIGHT);
        GameHarness.waitFor("the transition", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.state == 9;
            }
        });
        GameHarness.canvas().keyReleased(GameHarness.RIGHT);
        GameHarness.waitFor("map 2 and its banner", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.mapId == 2 && game.notices.contains("野外");
            }
        });
        waitForPlay();
        assertTrue(GameScreen.instance == game);
        assertEquals(56, player.x);
        assertEquals(188, player.y);
        assertEquals(3, player.getFacing());
        assertEquals("野外", game.mapTitle);

        // Map 2 is taller than the screen: the camera moves with the player, and the tile buffer
        // with it. The west wall (column 0) gives the wall colour; blocks stand at (5,18)-(6,18).
        int cameraY = game.cameraY;
        Image image = render(game);
        int wall = pixel(image, 8, 100);
        assertEquals(wall, pixel(image, 88, 18 * 16 - cameraY + 8));
        assertTrue(wall != pixel(image, 88, 17 * 16 - cameraY + 8));
        GameHarness.hold(GameHarness.DOWN, 4);
        assertTrue(player.y > 188);
        assertEquals(player.y - 188, game.cameraY - cameraY);
        image = render(game);
        assertEquals(wall, pixel(image, 88, 18 * 16 - game.cameraY + 8));
        assertEquals(wall, pixel(image, 88, 18 * 16 - game.cameraY + 15));
        assertTrue(wall != pixel(image, 88, 17 * 16 - game.cameraY + 8));
        assertTrue(wall != pixel(image, 88, 19 * 16 - game.cameraY + 1));

        GameHarness.canvas().keyPressed(GameHarness.LEFT);
        GameHarness.waitFor("map 1", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.mapId == 1;
            }
        });
        GameHarness.canvas().keyReleased(GameHarness.LEFT);
        waitForPlay();
        assertEquals(184, player.x);
        assertEquals(156, player.y);
        assertEquals(2, player.getFacing());
        assertEquals("新手村", game.mapTitle);
    }

    /** J17: 0 shows the mini-map over the frozen world; the next key only hides it. */
    @Test
    public void zeroShowsTheMiniMapAndTheNextKeyHidesIt() throws Exception {
        GameScreen game = GameHarness.newGame();
        GameHarness.press(GameHarness.digit(0));
        assertTrue(((Boolean) GameHarness.get(game, "minimapVisible")).booleanValue());
        GameHarness.ticks(3);
        // The world is frozen: the HUD's idle count does not move.
        assertEquals(0, GameHarness.getInt(game, "idleTicks"));
        // Map 1 (15 x 20) in 176 x 208 gives 10-px cells from (45,60); the player's cell is column
        // 7 and row 204 / 16 - 1 = 11; the corner cell is wall.
        Image image = render(game);
        int cell = pixel(image, 45 + 70 + 5, 60 + 110 + 5);
        assertTrue(Integer.toHexString(cell), cell == 0xffffff || cell == 0x00ffff);
        assertEquals(1513239, pixel(image, 45 + 5, 60 + 5));
        assertEquals(6591981, pixel(image, 45 + 15, 60 + 15));

        GameHarness.press(GameHarness.UP);
        assertFalse(((Boolean) GameHarness.get(game, "minimapVisible")).booleanValue());
        assertEquals(204, game.player.y);
        GameHarness.ticks(3);
        assertTrue(GameHarness.getInt(game, "idleTicks") > 0);
    }

    /** J18: the HUD over the map: the HP and energy bars show the share left, the skill icons sit. */
    @Test
    public void theHudBarsShowHpAndEnergyLeft() throws Exception {
        GameScreen game = GameHarness.newGame();
        final Player2 player = game.player;
        Image image = render(game);
        int empty = 5525841;
        assertTrue(pixel(image, 54 + 60, 20) != empty);
        assertTrue(pixel(image, 41 + 66, 27) != empty);
        // Skills 4 and 7 sit in the first two HUD skill slots; the third slot is empty.
        assertTrue(pixel(image, 33 + 8, 320 - 22 + 8) != pixel(image, 33 + 42 + 8, 320 - 22 + 8));

        onLoop(new Runnable() {
            public void run() {
                player.health = player.maxHealth / 2;
                player.mana = 0;
            }
        });
        image = render(game);
        // Half the HP bar (61 px from x 54) and all the energy bar (67 px from x 41) are covered.
        assertEquals(empty, pixel(image, 54 + 60, 20));
        assertTrue(pixel(image, 54 + 20, 20) != empty);
        assertEquals(empty, pixel(image, 41 + 1, 27));
        assertEquals(empty, pixel(image, 41 + 66, 27));
    }

    /** J19: gold and an item lying ahead are picked up by walking to them. */
    @Test
    public void dropsOnTheGroundArePickedUpByWalkingOverThem() throws Exception {
        final GameScreen game = GameHarness.newGame();
        int coins = GameScreen.coins;
        // As Monster.spawnDrops leaves them: gold (group 1, amount in itemType) and an item
        // (group 0: type 6 id 0, a repair kit), both beyond the 40-px pull from (120,204).
        final GridCell gold = new GridCell(1, 176, 192);
        gold.itemType = 7;
        final GridCell item = new GridCell(0, 192, 192);
        item.itemType = 6;
        item.itemId = 0;
        onLoop(new Runnable() {
            public void run() {
                game.addDrop(gold);
                game.addDrop(item);
            }
        });
        GameHarness.ticks(3);
        assertEquals(coins, GameScreen.coins);
        assertEquals(2, game.groundCells.size());

        GameHarness.hold(GameHarness.RIGHT, 10);
        GameHarness.ticks(4);
        assertEquals(0, game.groundCells.size());
        assertEquals(coins + 7, GameScreen.coins);
        assertTrue(game.player.hasItemCount(6, 0, 1));
        assertFalse(game.player.hasItemCount(6, 0, 2));
    }

    /** J20: 5 on the chest gives its two iron ores once; the opened chest stays empty, also on return. */
    @Test
    public void theChestGivesItsContentOnce() throws Exception {
        GameScreen game = GameHarness.newGame();
        // The chest of map 2 lies in the cell at (272,320): stand on it.
        enterMap(game, 2, 280, 332, 0);
        assertEquals(1, chests(game));
        GameHarness.press(GameHarness.digit(5));
        assertTrue(game.player.hasItemCount(8, 0, 2));
        assertEquals(0, chests(game));
        int[] record = (int[]) game.collectedRecords.elementAt(0);
        assertEquals(2, record[0]);
        assertEquals(0, record[1]);

        GameHarness.press(GameHarness.digit(5));
        assertFalse(game.player.hasItemCount(8, 0, 3));
        enterMap(game, 2, 280, 332, 0);
        assertEquals(0, chests(game));
        GameHarness.press(GameHarness.FIRE);
        assertFalse(game.player.hasItemCount(8, 0, 3));
    }

    /** J15 rule: a body box covers the tiles its pixels touch, no fewer and no more. */
    @Test
    public void aBoxCoversTheTilesItsPixelsTouch() throws Exception {
        GameScreen game = GameHarness.newGame();
        // Aligned and two tiles wide: columns 1 and 2.
        int[][] tiles = game.getTileRange(16, 0, 32, 16);
        assertEquals(2, tiles.length);
        assertEquals(2, tiles[1][0]);
        // Right and bottom edges on a tile boundary (x 8..31, y 8..15): columns 0 and 1, row 0.
        tiles = game.getTileRange(8, 8, 24, 8);
        assertEquals(2, tiles.length);
        assertEquals(1, tiles[1][0]);
        assertEquals(0, tiles[1][1]);
    }

    /** J15 units: a walking NPC stops at its home radius; a straight step toward a far point is not arrival. */
    @Test
    public void aWanderingNpcStopsAtItsHomeRadiusAndAStraightStepIsNotArrival() throws Exception {
        GameScreen game = GameHarness.newGame();
        final Monster2 elder = game.findUnitById(1);
        // On the open row of the start point, east of the player, 60 px east of home, walking east.
        onLoop(new Runnable() {
            public void run() {
                elder.x = 150;
                elder.y = 204;
                elder.homeX = 90;
                elder.homeY = 204;
                elder.autoMove = true;
                elder.setDirection(3, 1, -1);
            }
        });
        GameHarness.ticks(8);
        assertEquals(150, elder.x);
        final boolean[] arrived = new boolean[1];
        onLoop(new Runnable() {
            public void run() {
                elder.autoMove = false;
                arrived[0] = elder.stepTowardTarget(elder.x - 20, elder.y, false);
            }
        });
        assertFalse(arrived[0]);
        assertEquals(146, elder.x);
    }

    private static int chests(GameScreen game) {
        int n = 0;
        Vector cells = game.groundCells;
        for (int i = 0; i < cells.size(); i++) {
            if (((GridCell) cells.elementAt(i)).groupId == 2) {
                n++;
            }
        }
        return n;
    }

    private static void holdTogether(int key1, int key2, int ticks) throws Exception {
        GameHarness.canvas().keyPressed(key1);
        GameHarness.canvas().keyPressed(key2);
        GameHarness.ticks(ticks);
        GameHarness.canvas().keyReleased(key1);
        GameHarness.canvas().keyReleased(key2);
        GameHarness.ticks(1);
    }

    /** Holds key until the player's y is at most y (one more step may follow the release). */
    private static void holdUntil(int key, final Player2 player, final int y) throws Exception {
        holdUntil(key, new GameHarness.Condition() {
            public boolean holds() {
                return player.y <= y;
            }
        });
    }

    private static void holdUntil(int key, GameHarness.Condition condition) throws Exception {
        GameHarness.canvas().keyPressed(key);
        GameHarness.waitFor("a place", condition);
        GameHarness.canvas().keyReleased(key);
        GameHarness.ticks(1);
    }

    /** Waits until the map plays again with no script action left (the script clears keys). */
    private static void waitForPlay() throws Exception {
        GameHarness.waitFor("map play", new GameHarness.Condition() {
            public boolean holds() {
                GameScreen game = GameScreen.instance;
                return GameScreen.state == 1 && game.currentActions == null && game.currentAction == null;
            }
        });
        GameHarness.ticks(2);
    }

    /**
     * Runs task on the game loop's thread in place of one tick of the current screen, as the
     * game's own calls run, so that it never meets a tick or a paint half-way.
     */
    static void onLoop(final Runnable task) throws Exception {
        final MainCanvas canvas = GameHarness.canvas();
        final Screen screen = canvas.current;
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        canvas.current = new Screen() {
            public void onExit() {
                try {
                    task.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                canvas.current = screen;
                done[0] = true;
            }

            public void render(Graphics g) {
                screen.render(g);
            }

            public void update() {
                screen.update();
            }

            public void onEnter() {
            }

            public void onPause() {
                screen.onPause();
            }

            public void onResume() {
                screen.onResume();
            }

            public void onPointerPressed(int x, int y) {
                screen.onPointerPressed(x, y);
            }

            public void onPointerDragged(int x, int y) {
                screen.onPointerDragged(x, y);
            }
        };
        GameHarness.waitFor("the task on the loop", new GameHarness.Condition() {
            public boolean holds() {
                return done[0];
            }
        });
        if (failure[0] instanceof Exception) {
            throw (Exception) failure[0];
        } else if (failure[0] != null) {
            throw (Error) failure[0];
        }
    }

    /** Paints the game screen into an image of the canvas size, on the loop's thread. */
    static Image render(final GameScreen game) throws Exception {
        final Image image = Image.createImage(240, 320);
        onLoop(new Runnable() {
            public void run() {
                game.render(image.getGraphics());
            }
        });
        return image;
    }

    /** Enters map at (x, y) facing dir as a STAGECHANGE does, on the loop's thread. */
    static void enterMap(final GameScreen game, final int map, final int x, final int y, final int dir) throws Exception {
        onLoop(new Runnable() {
            public void run() {
                game.enterScene(map, x, y, dir, true);
            }
        });
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
