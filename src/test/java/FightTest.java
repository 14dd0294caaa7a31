import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * Fighting (issue 12): attack, skills, monsters, kills and rewards, death, level-up, tank
 * transform, quick slots. Map 2 holds two slimes (type 0, level 1) and a wolf (type 1, level 2)
 * east of a wall whose gap is at rows 11-12.
 */
public class FightTest {
    private static final int ATTACK = GameHarness.digit(9);

    /** New game, then east to the exit of map 1 and on to map 2. */
    private static GameScreen toMap2() throws Exception {
        final GameScreen game = GameHarness.newGame();
        GameHarness.hold(GameHarness.RIGHT, 26);
        for (int i = 0; i < 20 && game.mapId != 2; i++) {
            GameHarness.hold(GameHarness.UP, 2);
        }
        GameHarness.waitFor("map 2", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.state == 1 && game.mapId == 2 && game.currentActions == null;
            }
        });
        return game;
    }

    /** Walks east (again after a script clears the held key) until x reaches the given value. */
    private static void walkEastTo(final GameScreen game, int x) throws Exception {
        for (int i = 0; i < 20 && game.player.x < x; i++) {
            GameHarness.hold(GameHarness.RIGHT, (x - game.player.x) / 4 + 1);
            GameHarness.waitFor("no script", new GameHarness.Condition() {
                public boolean holds() {
                    return game.currentActions == null;
                }
            });
        }
    }

    private static Monster monster(GameScreen game, int index) {
        return (Monster) game.monsters.elementAt(index);
    }

    /** Waits until the player is out of attack, cast and hurt states (keys reach the map again). */
    private static void idle(final Player2 player) throws Exception {
        GameHarness.waitFor("the player idle", new GameHarness.Condition() {
            public boolean holds() {
                return player.dir < 16 && player.queuedDir == -1;
            }
        });
    }

    private static int totalHp(GameScreen game) {
        int total = 0;
        for (int k = 0; k < game.monsters.size(); k++) {
            total += monster(game, k).health;
        }
        return total;
    }

    /** Waits for a live monster in line with the player (where monsters stop to strike) and turns to it. */
    private static void faceAMonster(final GameScreen game) throws Exception {
        final Monster[] found = new Monster[1];
        GameHarness.waitFor("a monster in line", new GameHarness.Condition() {
            public boolean holds() {
                for (int k = 0; k < game.monsters.size(); k++) {
                    Monster m = monster(game, k);
                    int dx = m.x - game.player.x;
                    int dy = m.y - game.player.y;
                    if (m.spawned && m.health > 0
                            && (Math.abs(dx) < 8 && Math.abs(dy) <= 56 || Math.abs(dy) <= 16 && Math.abs(dx) <= 48)) {
                        found[0] = m;
                        return true;
                    }
                }
                return false;
            }
        });
        int dx = found[0].x - game.player.x;
        int dy = found[0].y - game.player.y;
        idle(game.player);
        if (Math.abs(dx) > Math.abs(dy)) {
            GameHarness.press(dx > 0 ? GameHarness.RIGHT : GameHarness.LEFT);
        } else {
            GameHarness.press(dy > 0 ? GameHarness.DOWN : GameHarness.UP);
        }
        idle(game.player);
    }

    /** The damage number is among the unit's three popups (a critical one is queued negative). */
    private static boolean shown(Monster2 unit, int damage) {
        for (int i = 0; i < 3; i++) {
            if (Math.abs(unit.recentDamage[i]) == damage) {
                return true;
            }
        }
        return false;
    }

    @After
    public void closePrompt() {
        Config.pendingItem = -1;
    }

    private static Vector banner(GameScreen game) throws Exception {
        return (Vector) GameHarness.get(game, "notices");
    }

    @Test
    public void attackingAMonsterUntilItDiesGivesExperienceGoldAndAKill() throws Exception {
        GameScreen game = toMap2();
        walkEastTo(game, 168);
        Player2 player = game.player;
        // the combo: a press starts state 4, a press during it queues state 5 (again if a
        // monster's hit cut it short)
        boolean chained = false;
        for (int i = 0; i < 10 && !chained; i++) {
            idle(player);
            GameHarness.press(ATTACK);
            if (player.isInState(4)) {
                GameHarness.press(ATTACK);
                chained = player.isInState(4) && player.queuedDir == player.getFacing() + 5 * 4 || player.isInState(5);
            }
        }
        assertTrue(chained);
        Monster[] all = new Monster[game.monsters.size()];
        game.monsters.copyInto(all);
        player.energy = 0;
        int coins = game.coins;
        Monster hit = null;
        Monster killed = null;
        int hpBefore = 0;
        for (int i = 0; i < 200 && killed == null; i++) {
            int[] hp = new int[game.monsters.size()];
            for (int k = 0; k < hp.length; k++) {
                hp[k] = monster(game, k).health;
            }
            GameHarness.press(ATTACK);
            for (int k = 0; k < hp.length; k++) {
                Monster m = monster(game, k);
                if (hit == null && m.health < hp[k]) {
                    hit = m;
                    hpBefore = hp[k];
                    // the damage number is queued over the monster
                    assertTrue(shown(m, hp[k] - m.health));
                }
                if (m.health == 0) {
                    killed = m;
                }
            }
        }
        assertNotNull("no hit landed", hit);
        assertTrue(hit.health < hpBefore);
        assertNotNull("nothing died", killed);
        // 10 + level at the player's level; the level-2 wolf adds a tenth for the level above
        idle(player);
        int reward = 0;
        int slimes = 0;
        for (int k = 0; k < all.length; k++) {
            if (all[k].health == 0) {
                reward += all[k].typeId == 0 ? 11 : 13;
                slimes += all[k].typeId == 0 ? 1 : 0;
            }
        }
        assertEquals(reward, player.expCurrent);
        // the energy orb flies to the gauge
        GameHarness.ticks(60);
        assertTrue(player.energy > 0);
        // the gold is pulled in once the death animation has dropped it
        for (int i = 0; i < 20 && game.coins == coins; i++) {
            GameHarness.ticks(5);
        }
        assertTrue(game.coins > coins);
        // the kill counts once the death animation is over; a slime (no @Relive) is then gone
        final Monster dying = killed;
        GameHarness.waitFor("the death animation", new GameHarness.Condition() {
            public boolean holds() {
                return !dying.spawned;
            }
        });
        assertEquals(slimes, game.killCounts[0][1]);
        assertEquals(killed.typeId == 0, !game.monsters.contains(killed));
        // the wolf (@Relive) comes back home with full health after its respawn time
        Monster wolf = null;
        for (int k = 0; k < game.monsters.size(); k++) {
            if (monster(game, k).typeId == 1) {
                wolf = monster(game, k);
            }
        }
        if (wolf.health > 0) {
            wolf.takeDamage(10000, true, 0);
        }
        final Monster back = wolf;
        GameHarness.waitFor("the wolf's death", new GameHarness.Condition() {
            public boolean holds() {
                return !back.spawned;
            }
        });
        assertTrue(game.monsters.contains(wolf));
        wolf.respawnTimer = 1;
        GameHarness.waitFor("respawn", new GameHarness.Condition() {
            public boolean holds() {
                return back.spawned && back.health == back.maxHealth;
            }
        });
        assertEquals(back.homeX, back.x);
        assertEquals(back.homeY, back.y);
    }

    @Test
    public void aSkillCostsEnergyStartsItsCooldownAndHitsTheMonster() throws Exception {
        GameScreen game = toMap2();
        walkEastTo(game, 168);
        Player2 player = game.player;
        // slot 0 (key 1) holds skill 4, a projectile costing 8 energy; it flies the way the player
        // faces, so the player first turns to a monster (again if the shot missed)
        boolean hit = false;
        for (int cast = 0; cast < 3 && !hit; cast++) {
            faceAMonster(game);
            final Skill skill = player.skills[4];
            GameHarness.waitFor("the cooldown", new GameHarness.Condition() {
                public boolean holds() {
                    return skill.cooldown == 0;
                }
            });
            int energy = player.mana;
            int total = totalHp(game);
            GameHarness.press(GameHarness.digit(1));
            if (player.mana != energy) {
                assertEquals(energy - 8, player.mana);
                assertTrue(skill.cooldown > 0);
                for (int i = 0; i < 40 && !hit; i++) {
                    GameHarness.ticks(2);
                    hit = totalHp(game) < total;
                }
            }
        }
        assertTrue("the projectile hit nothing", hit);
        // transformed, the attack key fires the tank's shot (state 2)
        player.energy = player.maxEnergy;
        for (int i = 0; i < 10 && !player.transformActive; i++) {
            idle(player);
            GameHarness.press(GameHarness.FIRE);
        }
        assertTrue(player.transformActive);
        for (int i = 0; i < 10 && !player.isInState(2); i++) {
            idle(player);
            GameHarness.press(ATTACK);
        }
        assertTrue(player.isInState(2));
    }

    @Test
    public void aMonsterInReachHurtsThePlayer() throws Exception {
        final GameScreen game = toMap2();
        walkEastTo(game, 168);
        final int full = game.player.maxHealth;
        GameHarness.waitFor("a monster's hit", new GameHarness.Condition() {
            public boolean holds() {
                return game.player.health < full;
            }
        });
        assertTrue(shown(game.player, full - game.player.health));
        // the hit that empties HP kills: map 2 has a revive event (the purchase prompt, item 8)
        game.player.health = 1;
        GameHarness.waitFor("the revive prompt", new GameHarness.Condition() {
            public boolean holds() {
                return Config.pendingItem == 8;
            }
        });
        assertTrue(game.player.killed);
        assertEquals(0, game.player.health);
        // no damage to a dead player
        assertEquals(0, game.player.takeDamage(1000, false));
        assertEquals(0, game.player.health);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(-1, Config.pendingItem);
    }

    @Test
    public void aShieldAsStrongAsTheHitTakesItAllAndEnergyFillsNoHigherThanTheGauge() throws Exception {
        GameScreen game = GameHarness.newGame();
        final Player2 player = game.player;
        final int[] left = new int[2];
        MapTest.onLoop(new Runnable() {
            public void run() {
                // No defence, evasion or random part: a raw hit of 2 does 2, also as a critical.
                player.skillDefense = 0;
                player.skillDefenseBonus = 0;
                player.evasion = 0;
                player.shieldBonus = 2;
                left[0] = player.health;
                player.takeDamage(2, false);
                left[1] = player.health;
            }
        });
        assertEquals(0, player.shieldBonus);
        assertEquals(left[0], left[1]);

        // An item of slot type 6 adds 50 energy.
        ItemDef battery = IconTable.getItemInfoAt(6, 1);
        int slotType = battery.slotType;
        try {
            battery.slotType = 6;
            game.gainItem(6, 1, 1, false);
            player.energy = player.maxEnergy - 10;
            player.useItem(IconTable.newItemRef(6, 1));
            assertEquals(player.maxEnergy, player.energy);
        } finally {
            battery.slotType = slotType;
        }
    }

    @Test
    public void aDyingMonstersDeathAnimationEndsOnItsLastFrame() throws Exception {
        final GameScreen game = GameHarness.newGame();
        MapTest.enterMap(game, 2, 56, 188, 3);
        final Monster slime = monster(game, 0);
        final int[] ticks = new int[1];
        MapTest.onLoop(new Runnable() {
            public void run() {
                // Five frames, as the drawing code counts them; the last tick draws the last one.
                game.spawnSprite.actions[1] = new short[5];
                slime.animating = false;
                slime.spawnState = 1;
                slime.spawnStateTick = 29;
                game.render(Image.createImage(240, 320).getGraphics());
                ticks[0] = slime.spawnStateTick;
            }
        });
        assertEquals(30, ticks[0]);
    }

    @Test
    public void theLastMonsterOfABlockKeepsItsStopDirection() throws Exception {
        final GameScreen game = GameHarness.newGame();
        MapTest.onLoop(new Runnable() {
            public void run() {
                game.mapLoader.parseMonsters("@id=0|@level=1|@x=40|@y=40|@dir=1|@keep=2|\r\n"
                        + "@id=1|@level=2|@x=80|@y=40|@dir=1|@keep=3|\r\n");
            }
        });
        int size = game.monsters.size();
        assertEquals(2, monster(game, size - 2).keepFacing);
        assertEquals(3, monster(game, size - 1).keepFacing);
    }

    @Test
    public void enoughExperienceRaisesTheLevelOnce() throws Exception {
        GameScreen game = GameHarness.newGame();
        Player2 player = game.player;
        int level = player.level;
        int points = player.freePoints;
        player.health = 1;
        // reaching the need is not enough: it must be exceeded
        player.addExperience(player.expNeeded);
        assertEquals(level, player.level);
        player.addExperience(1);
        assertEquals(level + 1, player.level);
        assertEquals(points + 5, player.freePoints);
        assertEquals(player.maxHealth, player.health);
        assertEquals(0, player.expCurrent);
        assertTrue(player.levelUpFlag);
        assertNotNull(player.levelUpAnim);
    }

    @Test
    public void aQuickSlotPotionHealsAndIsUsedUp() throws Exception {
        GameScreen game = GameHarness.newGame();
        Player2 player = game.player;
        // 修理包 (type 6, item 0): +50 HP, bound to * as the bag menu does
        game.gainItem(6, 0, 2, false);
        player.quickSlots[0][0] = 6;
        player.quickSlots[0][1] = 0;
        player.health = 10;
        GameHarness.press('*');
        assertEquals(60, player.health);
        assertTrue(player.hasItemCount(6, 0, 1));
        assertFalse(player.hasItemCount(6, 0, 2));
        GameHarness.press('*');
        assertEquals(player.maxHealth, player.health);
        assertFalse(player.hasItemCount(6, 0, 1));
        assertEquals(-1, player.quickSlots[0][0]);
        // the empty # slot does nothing
        player.health = 10;
        GameHarness.press('#');
        assertEquals(10, player.health);
    }

    @Test
    public void withoutAReviveEventDeathShowsTheMessageAndAKeyReturnsToTheTitle() throws Exception {
        final GameScreen game = GameHarness.newGame();
        // what the monster hit leaves on the player at 0 HP (map 1 has no revive event)
        game.player.health = 0;
        game.player.killed = true;
        GameHarness.waitFor("the death message", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return ((Boolean) GameHarness.get(game, "dead")).booleanValue();
            }
        });
        String[] lines = (String[]) ((Vector) GameHarness.get(game, "chatLog")).elementAt(0);
        assertEquals(" 出师未捷身先死，烦请大侠重新读档再来。", GameHarness.join(lines));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the title", new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.canvas().current instanceof MenuScreen;
            }
        });
    }

    @Test
    public void theTankTransformNeedsTheFunctionAndAFullGaugeAndRunsDown() throws Exception {
        GameScreen game = GameHarness.newGame();
        Player2 player = game.player;
        // no attack on a @city map
        int dir = player.dir;
        GameHarness.press(ATTACK);
        assertEquals(dir, player.dir);
        // FIRE with nothing to confirm at the start point tries the transform
        player.transformUnlocked = false;
        GameHarness.press(GameHarness.FIRE);
        assertEquals("变形功能尚不能用", banner(game).lastElement());
        assertFalse(player.transformActive);
        player.transformUnlocked = true;
        player.energy = player.maxEnergy - 1;
        GameHarness.press(GameHarness.FIRE);
        assertEquals("坦克能量未满", banner(game).lastElement());
        assertFalse(player.transformActive);
        player.energy = player.maxEnergy;
        GameHarness.press(GameHarness.FIRE);
        assertTrue(player.transformActive);
        assertEquals("变形功能已启动", banner(game).lastElement());
        // the gauge runs down once the banner has slid past
        final Player2 tank = player;
        GameHarness.waitFor("the gauge running down", new GameHarness.Condition() {
            public boolean holds() {
                return tank.energy < tank.maxEnergy;
            }
        });
        GameHarness.press(GameHarness.digit(1));
        assertEquals("坦克状态无法发动技能", banner(game).lastElement());
        player.energy = 3;
        GameHarness.ticks(4);
        assertFalse(player.transformActive);
    }

    @Test
    public void useSkillRefusesWithItsMessages() throws Exception {
        GameScreen game = GameHarness.newGame();
        Player2 player = game.player;
        // key 7: slot 2 is empty in a new game
        GameHarness.press(GameHarness.digit(7));
        assertEquals("请准备好技能", banner(game).lastElement());
        player.skills[4].cooldown = 100;
        GameHarness.press(GameHarness.digit(1));
        assertEquals("技能还未准备好", banner(game).lastElement());
        player.skillSlots[2] = 10;
        GameHarness.press(GameHarness.digit(7));
        assertEquals("被动技能无法发动", banner(game).lastElement());
        // key 3: skill 7 costs 10 energy
        player.mana = 9;
        GameHarness.press(GameHarness.digit(3));
        assertEquals("能量不足", banner(game).lastElement());
        assertEquals(9, player.mana);
        // paid from HP it needs more HP than the cost
        ItemData data = MagicTree.getMagic(7);
        int costType = data.costType;
        try {
            data.costType = 0;
            player.health = player.skills[7].cost;
            GameHarness.press(GameHarness.digit(3));
            assertEquals("血量不足", banner(game).lastElement());
            assertEquals(player.skills[7].cost, player.health);
        } finally {
            data.costType = costType;
        }
        assertEquals(0, player.skills[7].cooldown);
    }

    @Test
    public void noExperienceForAMonsterTenLevelsBelowAndMoreAboveThePlayer() throws Exception {
        GameScreen game = GameHarness.newGame();
        Monster low = new Monster(game, 0, 0, 0, 0, 1);
        game.player.level = 11;
        assertEquals(0, low.computeReward());
        game.player.level = 10;
        assertEquals(11, low.computeReward());
        // each level above the player adds a tenth: 13 + 2 * 1
        Monster high = new Monster(game, 0, 0, 0, 0, 3);
        game.player.level = 1;
        assertEquals(15, high.computeReward());
    }
}
