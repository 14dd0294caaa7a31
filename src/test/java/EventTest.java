import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Events and scripts (issue 11): talking to NPCs, the dialogue box, the choice list, tasks, the
 * task page and the endings, driven by keys on the maps of /maps/1jb.txt and /maps/2jb.txt.
 */
public class EventTest {
    private static final int KEY5 = '5';

    @Test
    public void talkToTheElderReadsTheDialogueAndEachChoiceBranches() throws Exception {
        GameScreen g = GameHarness.newGame();
        // The elder (NPC 1) stands at (56,60); talk from the tile below him, facing up.
        walk(g, GameHarness.UP, 120, 76);
        walk(g, GameHarness.LEFT, 56, 76);
        GameHarness.hold(GameHarness.UP, 1);
        assertEquals(0, g.player.getFacing());

        GameHarness.press(KEY5);
        waitState(4);
        assertEquals("你好，年轻人。", dialogueText(g));
        assertEquals("村长", GameHarness.get(g, "speakerName"));
        assertNotNull(GameHarness.get(g, "headImage"));

        // 5 finishes the line and then closes the box; the script goes on to its choice list.
        pressUntilState(KEY5, 8);
        assertEquals("打听消息", ((String[]) GameHarness.get(g, "menuLabels"))[0]);
        assertEquals("告辞", ((String[]) GameHarness.get(g, "menuLabels"))[1]);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, GameHarness.getInt(g, "menuIndex"));
        GameHarness.press(GameHarness.DOWN);
        assertEquals(0, GameHarness.getInt(g, "menuIndex"));
        GameHarness.press(KEY5);
        waitState(4);
        assertEquals("东边的野外有怪物出没，队长正在找帮手。", dialogueText(g));
        assertEquals("村长", GameHarness.get(g, "speakerName"));
        pressUntilText(g, "我这就去找队长。");
        assertEquals("我", GameHarness.get(g, "speakerName"));
        runScript(g);

        // Talking again and picking the second row runs the other branch.
        GameHarness.press(KEY5);
        pressUntilState(KEY5, 8);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(KEY5);
        waitState(4);
        assertEquals("告辞了。", dialogueText(g));
        assertEquals("我", GameHarness.get(g, "speakerName"));
        runScript(g);

        // The right soft key in the choice list drops the rest of the script.
        GameHarness.press(KEY5);
        pressUntilState(KEY5, 8);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.ticks(3);
        assertEquals(1, GameScreen.state);
        assertNull(GameHarness.get(g, "currentActions"));
        assertNull(GameHarness.get(g, "currentAction"));

        // A long line is wrapped and shown two lines at a time; each 5 on a finished page scrolls
        // one line on, and the last page closes the box. The text is made wider than two lines of
        // the dialogue box in the font the game measures with, whatever glyphs the machine has.
        String sentence = "村子东边的野外有很多史莱姆，它们白天躲在草丛里，晚上出来偷吃庄稼。";
        String text = sentence;
        while (MainCanvas.font.stringWidth(text) <= 2 * (GameHarness.canvas().canvasWidth - 24)) {
            text += sentence;
        }
        g.mapLoader.parseEvent("@id=0\r\n@beid=95\r\n@eid=DELEVENT|@beid=95|\r\n@eid=SPEAK|@man=1|@str=" + text + "|\r\n", 0);
        waitState(4);
        String[] lines = (String[]) GameHarness.get(g, "textLines");
        assertTrue(lines.length > 2);
        assertEquals(text, GameHarness.join(lines));
        int step = 0;
        for (int i = 0; i < 40 && GameScreen.state == 4; i++) {
            step = Math.max(step, GameHarness.getInt(g, "pageFirstLine"));
            GameHarness.press(KEY5);
        }
        assertEquals(1, GameScreen.state);
        assertEquals(lines.length - 2, step);
    }

    @Test
    public void takeTheKillTaskKillTheSlimesFinishItAndGetTheReward() throws Exception {
        GameScreen g = GameHarness.newGame();
        // The captain (NPC 5) stands at (184,124).
        walk(g, GameHarness.UP, 120, 140);
        walk(g, GameHarness.RIGHT, 184, 140);
        GameHarness.hold(GameHarness.UP, 1);
        GameHarness.press(KEY5);
        Vector seen = runScript(g);
        assertEquals("野外的史莱姆越来越多了，请帮我消灭两只。", seen.elementAt(0));
        assertTrue(seen.toString(), seen.contains("msg 得到主线任务 *清除史莱姆/ 任务"));
        assertEquals(0, g.player.currentTask);
        assertEquals(1, MissionCfg.tasks[0].state);
        assertTrue(g.player.hasItemCount(7, 0, 1));
        assertEquals(0, kills(g, 0));

        // Too early: ISKILL fails and takes its second branch.
        GameHarness.press(KEY5);
        seen = runScript(g);
        assertEquals("还没有消灭两只史莱姆。", seen.elementAt(0));
        assertEquals(1, MissionCfg.tasks[0].state);

        // East exit to map 2; kill both slimes (monster 0) through the game's damage path.
        walk(g, GameHarness.DOWN, 184, 156);
        walkToMap(g, GameHarness.RIGHT, 2);
        // Map 2's phase for task 0 at stage 1 loads only now: its on-enter event shows a caption.
        final GameScreen game = g;
        GameHarness.waitFor("the task caption", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return "队长的任务：消灭两只史莱姆。".equals(GameHarness.get(game, "caption"));
            }
        });
        Vector blockers = (Vector) GameHarness.get(g, "monsters");
        for (int i = 0; i < blockers.size(); i++) {
            Monster monster = (Monster) blockers.elementAt(i);
            if (monster.typeId == 0) {
                while (monster.health > 0) {
                    monster.takeDamage(1000, false, 0);
                }
            }
        }
        GameHarness.waitFor("two kills", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return kills(game, 0) == 2;
            }
        });

        // Back to map 1 and the captain: the reward branch.
        walkToMap(g, GameHarness.LEFT, 1);
        walk(g, GameHarness.UP, 184, 140);
        int coins = GameScreen.coins;
        GameHarness.press(KEY5);
        seen = runScript(g);
        assertEquals("干得好，这是你的报酬。", seen.elementAt(0));
        assertTrue(seen.toString(), seen.contains("msg 完成主线任务 *清除史莱姆/ 任务"));
        assertTrue(MissionCfg.tasks[0].finished);
        assertEquals(-1, MissionCfg.tasks[0].state);
        assertEquals(-1, g.player.currentTask);
        assertEquals(coins + 300, GameScreen.coins);
        assertTrue(g.player.hasItemCount(8, 1, 1));
        assertEquals(-1, kills(g, 0));

        // The reward script deleted itself; the captain now only thanks.
        GameHarness.press(KEY5);
        seen = runScript(g);
        assertEquals("多谢你的帮助。", seen.elementAt(0));
    }

    @Test
    public void taskPageShowsNoTaskThenTheTakenTaskWithItsKillCount() throws Exception {
        GameScreen g = GameHarness.newGame();
        MainMenuPanel menu = openTaskPage(g);
        assertEquals(-1, g.player.currentTask);
        assertNull(GameHarness.get(menu, "taskLines"));
        // No side tasks: DOWN keeps the focus on the current-task header.
        GameHarness.press(GameHarness.DOWN);
        assertTrue(((Boolean) GameHarness.get(menu, "taskHeaderFocus")).booleanValue());
        GameHarness.press(KEY5);
        assertEquals("未接到任务", shownMessage(g));
        closeMenu(g);

        runEvent(g, 90, "GETTASK|@taskID=0|");
        menu = openTaskPage(g);
        GameHarness.press(KEY5);
        assertEquals("队长请你到村子东边的野外消灭两只史莱姆。已杀死#0/只", shownMessage(g));
        closeMenu(g);
    }

    @Test
    public void finishingATaskNotTakenOnlyTellsAndGivingUpDropsIt() throws Exception {
        GameScreen g = GameHarness.newGame();
        Vector seen = runEvent(g, 91, "OVERTASK|@taskID=0|");
        assertTrue(seen.toString(), seen.contains("msg 完成主线任务 *清除史莱姆/ 任务"));
        assertFalse(MissionCfg.tasks[0].finished);
        assertEquals(0, MissionCfg.tasks[0].state);
        assertEquals(-1, g.player.currentTask);

        runEvent(g, 92, "GETTASK|@taskID=0|");
        assertEquals(0, g.player.currentTask);
        runEvent(g, 93, "GIVEUPTASK|@taskID=0|");
        assertEquals(-1, g.player.currentTask);
        assertEquals(0, MissionCfg.tasks[0].state);
        assertFalse(MissionCfg.tasks[0].finished);
    }

    @Test
    public void scriptGoldReputationItemsAndChecksTakeTheirBranches() throws Exception {
        GameScreen g = GameHarness.newGame();
        g.mapLoader.parseEvent("@id=99\r\n@beid=98\r\n@eid=GAMEHINT|@type=0|@str=是|\r\n", 0);
        g.mapLoader.parseEvent("@id=99\r\n@beid=99\r\n@eid=GAMEHINT|@type=0|@str=否|\r\n", 0);
        int coins = GameScreen.coins;

        assertEquals("msg 是", runEvent(g, 100, "ISHAVEMONEY|@beid=98|@beid=99|@money=" + coins + "|").lastElement());
        assertEquals("msg 否", runEvent(g, 101, "ISHAVEMONEY|@beid=98|@beid=99|@money=" + (coins + 1) + "|").lastElement());
        runEvent(g, 102, "LOSTMONEY|@money=50|");
        assertEquals(coins - 50, GameScreen.coins);

        assertEquals("msg 否", runEvent(g, 103, "ISHAVEITEM|@type=7|@id=0|@beid=98|@beid=99|").lastElement());
        assertEquals("msg 无或不够此物品", runEvent(g, 104, "LOSTITEM|@type=7|@id=0|").lastElement());
        runEvent(g, 105, "GETITEM|@type=8|@id=0|@count=3|");
        assertTrue(g.player.hasItemCount(8, 0, 3));
        assertEquals("msg 是", runEvent(g, 106, "ISHAVEITEM|@type=8|@id=0|@count=3|@beid=98|@beid=99|").lastElement());
        runEvent(g, 107, "LOSTITEM|@type=8|@id=0|@count=2|");
        assertTrue(g.player.hasItemCount(8, 0, 1));
        assertFalse(g.player.hasItemCount(8, 0, 2));

        assertEquals("msg 是", runEvent(g, 108, "ISHAVELEVEL|@level=" + g.player.level + "|@beid=98|@beid=99|").lastElement());
        assertEquals("msg 否", runEvent(g, 109, "ISHAVELEVEL|@level=" + (g.player.level + 1) + "|@beid=98|@beid=99|").lastElement());

        assertEquals("msg 否", runEvent(g, 110, "ISHAVESW|@beid=98|@beid=99|@sw=2|@camp=0|").lastElement());
        runEvent(g, 111, "ADDSW|@sw=3|@camp=0|");
        runEvent(g, 112, "LOSTSW|@sw=1|@camp=0|");
        assertEquals(2, ((int[]) GameHarness.get(g, "reputation"))[0]);
        assertEquals("msg 是", runEvent(g, 113, "ISHAVESW|@beid=98|@beid=99|@sw=2|@camp=0|").lastElement());

        // Map 1 has no monsters.
        assertEquals("msg 否", runEvent(g, 114, "MONSTERNOW|@count=1|@beid=98|@beid=99|").lastElement());
    }

    @Test
    public void cutsceneActionsMoveUnitsCameraAndBarsAndWait() throws Exception {
        GameScreen g = GameHarness.newGame();
        // Units walk by path-finding from tile to tile (16 px), so the target is a tile corner.
        runEvent(g, 120, "NPCMOVE|@man=1|@x=96|@y=48|@dir=3|");
        Monster2 elder = g.findUnitById(1);
        assertEquals(96, elder.x);
        assertEquals(48, elder.y);
        assertEquals(3, elder.getFacing());
        runEvent(g, 121, "SETNPCPOS|@man=2|@x=152|@y=100|@dir=2|");
        assertEquals(152, g.findUnitById(2).x);
        assertEquals(100, g.findUnitById(2).y);
        assertEquals(2, g.findUnitById(2).getFacing());

        runEvent(g, 122, "FOCUSSCREEN|@man=1|@speed=4|");
        assertEquals(96, GameHarness.getInt(g, "viewCenterX"));
        assertEquals(48, GameHarness.getInt(g, "viewCenterY"));
        runEvent(g, 123, "MOVESCREEN|@x=-99|@y=-99|@speed=4|");
        assertEquals(g.player.x, GameHarness.getInt(g, "viewCenterX"));
        assertEquals(g.player.y, GameHarness.getInt(g, "viewCenterY"));

        runEvent(g, 124, "MOVIE|@high=-2|@speed=20|");
        assertEquals(GameScreen.canvas.canvasHeight / 4 + 1, GameHarness.getInt(g, "letterbox"));
        runEvent(g, 125, "MOVIE|@high=-99|@speed=20|");
        assertEquals(0, GameHarness.getInt(g, "letterbox"));

        int start = GameHarness.canvas().frameCounter;
        runEvent(g, 126, "WAIT|@a=20|");
        assertTrue(GameHarness.canvas().frameCounter - start >= 20);
    }

    @Test
    public void aPlayerEntryInAUnitListLeavesTheUnitsAfterItTheirTurn() throws Exception {
        final GameScreen g = GameHarness.newGame();
        Monster2 elder = g.findUnitById(1);
        int dir = (elder.getFacing() + 1) % 4;
        runEvent(g, 130, "NPCDIR|@count=2|@man=0|@dir=1|@man=1|@dir=" + dir + "|");
        assertEquals(1, g.player.getFacing());
        assertEquals(dir, elder.getFacing());
        // With no units on the map the player's entry still sets its mark.
        MapTest.onLoop(new Runnable() {
            public void run() {
                g.actors.removeAllElements();
            }
        });
        runEvent(g, 131, "SETMOTION|@count=1|@man=0|@a=2|");
        assertEquals(2, g.player.markerId);
    }

    @Test
    public void focusOnAUnitNotOnTheMapLeavesTheCameraAndTheScriptGoesOn() throws Exception {
        GameScreen g = GameHarness.newGame();
        int x = GameHarness.getInt(g, "viewCenterX");
        int y = GameHarness.getInt(g, "viewCenterY");
        runEvent(g, 132, "FOCUSSCREEN|@man=77|@speed=4|");
        assertEquals(x, GameHarness.getInt(g, "viewCenterX"));
        assertEquals(y, GameHarness.getInt(g, "viewCenterY"));
        assertEquals(-1, g.followActorId);
    }

    @Test
    public void aUnitsStatusMarkPlaysTheFramesOfItsOwnAnimation() throws Exception {
        final GameScreen g = GameHarness.newGame();
        runEvent(g, 133, "SETTASKMOTION|@count=1|@man=1|@tm=0|");
        MapTest.onLoop(new Runnable() {
            public void run() {
                // A one-frame mark while the hit animation has more frames.
                g.taskMarkSprite.actions[0] = new short[] {g.taskMarkSprite.actions[0][0]};
                GameScreen.blinkTick = 3;
                g.render(Image.createImage(240, 320).getGraphics());
            }
        });
    }

    @Test
    public void theFirstEndingShowsItsPictureAndTextAndTheRightSoftKeyReturnsToTheTitle() throws Exception {
        GameScreen g = GameHarness.newGame();
        walk(g, GameHarness.UP, 120, 156);
        walkToMap(g, GameHarness.RIGHT, 2);
        // No task taken: the phase of task 0 at stage 1, with its event 57, is not loaded.
        assertNull(g.findScriptById(57));
        // Clear the monsters out of the way; the portal area is at (288,32).
        Vector blockers = (Vector) GameHarness.get(g, "monsters");
        for (int i = 0; i < blockers.size(); i++) {
            Monster monster = (Monster) blockers.elementAt(i);
            while (monster.health > 0) {
                monster.takeDamage(1000, false, 0);
            }
        }
        walk(g, GameHarness.RIGHT, 296, 188);
        walk(g, GameHarness.UP, 296, 44);
        int mode = MainCanvas.playthrough;
        try {
            GameHarness.press(KEY5);
            waitState(4);
            assertEquals("这里有一座传送门。", dialogueText(g));
            pressUntilState(KEY5, 8);
            assertEquals(3, ((String[]) GameHarness.get(g, "menuLabels")).length);
            GameHarness.press(KEY5);
            waitState(18);
            assertNotNull(GameHarness.get(g, "endingImage"));
            assertTrue(dialogueText(g).startsWith("你守住了边境"));
            int top = GameHarness.getInt(g, "textPosition");
            GameHarness.ticks(3);
            assertTrue("the end text scrolls up", GameHarness.getInt(g, "textPosition") < top);
            assertEquals(mode + 1, MainCanvas.playthrough);
            // Only the right soft key leaves the ending.
            GameHarness.press(KEY5);
            assertEquals(18, GameScreen.state);
            assertTrue(GameHarness.canvas().current == g);
            GameHarness.press(GameHarness.RIGHT_SOFT);
            GameHarness.waitFor("the title", new GameHarness.Condition() {
                public boolean holds() {
                    return GameHarness.canvas().current instanceof MenuScreen;
                }
            });
        } finally {
            // The ending makes the monsters of later games harder; other tests expect mode as it was.
            MainCanvas.playthrough = mode;
        }
    }

    // ---------------- helpers ----------------

    /**
     * Adds an on-enter event (npcEventS id 0) through the map-script parser: it runs at once and
     * deletes itself first. Returns what runScript saw.
     */
    private static Vector runEvent(final GameScreen g, int beid, String action) throws Exception {
        g.mapLoader.parseEvent("@id=0\r\n@beid=" + beid + "\r\n@eid=DELEVENT|@beid=" + beid + "|\r\n@eid=" + action + "\r\n", 0);
        GameHarness.waitFor("the event to start", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return g.findScriptEntry(0, 0) == null;
            }
        });
        return runScript(g);
    }

    /** The in-game menu (left soft key), on its task tab (4th, "任务"). */
    private static MainMenuPanel openTaskPage(GameScreen g) throws Exception {
        GameHarness.press(GameHarness.LEFT_SOFT);
        waitState(10);
        final MainMenuPanel menu = (MainMenuPanel) GameHarness.get(g, "menuPanel");
        waitMenuAnimation(menu);
        for (int i = 0; i < 3; i++) {
            GameHarness.press(GameHarness.DOWN);
            waitMenuAnimation(menu);
        }
        assertEquals(3, GameHarness.getInt(menu, "menuIndex"));
        GameHarness.press(KEY5);
        assertEquals(3, GameHarness.getInt(menu, "state"));
        return menu;
    }

    /** Dismisses the message, leaves the task page and closes the menu. */
    private static void closeMenu(GameScreen g) throws Exception {
        GameHarness.press(KEY5);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        waitState(1);
    }

    private static void waitMenuAnimation(final MainMenuPanel menu) throws Exception {
        GameHarness.waitFor("the menu animation", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                int anim = GameHarness.getInt(menu, "menuAnimId");
                return anim != 5 && anim != 7 && anim != 8;
            }
        });
    }

    /** The first message box's text, or null. */
    private static String shownMessage(GameScreen g) throws Exception {
        Vector log = (Vector) GameHarness.get(g, "chatLog");
        return log.isEmpty() ? null : GameHarness.join((String[]) log.elementAt(0));
    }

    /** The kill count of monster id, or -1 when no counter runs for it. */
    private static int kills(GameScreen g, int id) throws Exception {
        int[][] counts = (int[][]) GameHarness.get(g, "killCounts");
        for (int i = 0; i < counts.length; i++) {
            if (counts[i][0] == id) {
                return counts[i][1];
            }
        }
        return -1;
    }

    /** Holds key until the map changes to map and play goes on there. */
    private static void walkToMap(final GameScreen g, int key, final int map) throws Exception {
        GameHarness.canvas().keyPressed(key);
        try {
            GameHarness.waitFor("map " + map, new GameHarness.Condition() {
                public boolean holds() {
                    return GameScreen.mapId == map;
                }
            });
        } finally {
            GameHarness.canvas().keyReleased(key);
        }
        GameHarness.waitFor("play on map " + map, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return idle(g);
            }
        });
    }

    /**
     * Lets the running script go on, pressing 5 on each dialogue page and message box, until it
     * ends; returns the pages and ("msg " + text) the message boxes shown on the way, in order.
     */
    private static Vector runScript(GameScreen g) throws Exception {
        Vector seen = new Vector();
        for (int i = 0; i < 300; i++) {
            GameHarness.ticks(1);
            if (idle(g)) {
                return seen;
            }
            String shown = null;
            if (((Boolean) GameHarness.get(g, "dialogVisible")).booleanValue()) {
                shown = "msg " + shownMessage(g);
            } else if (GameScreen.state == 4) {
                shown = dialogueText(g);
            } else {
                continue;
            }
            if (seen.isEmpty() || !shown.equals(seen.lastElement())) {
                seen.addElement(shown);
            }
            GameHarness.press(KEY5);
        }
        throw new AssertionError("script still running after " + seen);
    }

    /** Holds key until the player stands at (x, y), then releases it. */
    private static void walk(final GameScreen g, final int key, final int x, final int y) throws Exception {
        GameHarness.canvas().keyPressed(key);
        try {
            GameHarness.waitFor("the player at " + x + "," + y, new GameHarness.Condition() {
                public boolean holds() {
                    // A script that starts on the way clears the keys; the key is held again.
                    if (MainCanvas.pressedKeys == 0) {
                        GameHarness.canvas().keyPressed(key);
                    }
                    return g.player.x == x && g.player.y == y;
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", stopped at " + g.player.x + "," + g.player.y);
        } finally {
            GameHarness.canvas().keyReleased(key);
        }
        GameHarness.ticks(2);
        assertEquals(x, g.player.x);
        assertEquals(y, g.player.y);
    }

    private static void waitState(final int state) throws Exception {
        GameHarness.waitFor("state " + state, new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.state == state;
            }
        });
    }

    private static void pressUntilState(int key, int state) throws Exception {
        for (int i = 0; i < 20 && GameScreen.state != state; i++) {
            GameHarness.press(key);
        }
        assertEquals(state, GameScreen.state);
    }

    /** Presses 5 through dialogue pages and message boxes until the page shows text. */
    private static void pressUntilText(GameScreen g, String text) throws Exception {
        for (int i = 0; i < 20 && !(GameScreen.state == 4 && text.equals(dialogueText(g))); i++) {
            GameHarness.press(KEY5);
        }
        assertEquals(text, dialogueText(g));
    }

    private static boolean idle(GameScreen g) throws Exception {
        return GameScreen.state == 1 && GameHarness.get(g, "currentActions") == null && GameHarness.get(g, "currentAction") == null
                && !((Boolean) GameHarness.get(g, "dialogVisible")).booleanValue();
    }

    /** The text of the dialogue box, its wrapped lines joined. */
    private static String dialogueText(GameScreen g) throws Exception {
        return GameHarness.join((String[]) GameHarness.get(g, "textLines"));
    }
}
