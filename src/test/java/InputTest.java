import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/**
 * Touch input, music and sound, pause and resume (issue 17).
 */
public class InputTest {
    /**
     * J48: on the title a tap confirms (it opens the new game); on the map the HUD buttons act as
     * their keys (first skill button = 1, first quick slot = *), another tap confirms (opens the
     * chest under the player).
     */
    @Test
    public void tapsConfirmOnTheTitleAndActAsTheHudKeysOnTheMap() throws Exception {
        MenuScreen menu = GameHarness.toTitle();
        while (GameHarness.getInt(menu, "focus") != 0) {
            GameHarness.press(GameHarness.UP);
        }
        tap(120, 160);
        assertTrue(((Boolean) GameHarness.get(menu, "introMode")).booleanValue());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("map play", new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.canvas().current instanceof GameScreen && GameScreen.state == 1
                        && GameScreen.instance.player != null;
            }
        });
        final GameScreen game = GameScreen.instance;
        final Player2 player = game.player;

        // Skill buttons from (65, H - 24), 21 px apart; slot 0 holds skill 4.
        int energy = player.mana;
        tap(65 + 8, 320 - 24 + 8);
        int skill = player.skillSlots[0];
        assertTrue(player.skills[skill].cooldown > 0);
        assertEquals(energy - player.skills[skill].cost, player.mana);
        GameHarness.waitFor("the cast to end", new GameHarness.Condition() {
            public boolean holds() {
                return GameScreen.instance.player.dir < 16;
            }
        });

        // Quick-slot buttons from (W - 70, H - 24): the first uses the repair kit put in slot 0.
        MapTest.onLoop(new Runnable() {
            public void run() {
                game.gainItem(6, 0, 1, false);
                player.quickSlots[0][0] = 6;
                player.quickSlots[0][1] = 0;
                player.health = 10;
            }
        });
        tap(240 - 70 + 8, 320 - 24 + 8);
        assertEquals(60, player.health);
        assertFalse(player.hasItemCount(6, 0, 1));

        MapTest.enterMap(game, 2, 280, 332, 0);
        tap(120, 100);
        assertTrue(player.hasItemCount(8, 0, 2));
    }

    /**
     * J16/J51: with sound on, the field map plays /2.mid (track 1) and the @city map /1.mid (track
     * 0); sound off stops the music, and later maps start none. This machine has no audio device:
     * the players fail quietly and the game goes on.
     */
    @Test
    public void theMapChoosesItsTrackAndSoundOffStopsIt() throws Exception {
        GameScreen game = GameHarness.newGame();
        SoundManager sound = GameScreen.audioPlayer;
        boolean enabled = GameScreen.audioEnabled;
        int volume = SoundManager.volume;
        try {
            // As the start-up question's "sound on" leaves it.
            GameScreen.audioEnabled = true;
            MapTest.enterMap(game, 2, 56, 188, 3);
            assertEquals(1, SoundManager.currentTrack);
            assertFalse(GameHarness.canvas().onCityMap);
            MapTest.enterMap(game, 1, 184, 156, 2);
            assertEquals(0, SoundManager.currentTrack);
            assertTrue(GameHarness.canvas().onCityMap);

            sound.setVolume(130);
            assertEquals(100, SoundManager.volume);
            sound.setVolume(-5);
            assertEquals(0, SoundManager.volume);

            // Sound off, as the settings page confirms it.
            MapTest.onLoop(new Runnable() {
                public void run() {
                    GameScreen.audioPlayer.playTrack((byte) -1, -1);
                }
            });
            assertFalse(GameScreen.audioEnabled);
            MapTest.enterMap(game, 2, 56, 188, 3);
            assertEquals(0, SoundManager.currentTrack);
            GameHarness.ticks(2);
            assertEquals(1, GameScreen.state);
        } finally {
            sound.setVolume(volume);
            GameScreen.audioEnabled = enabled;
        }
    }

    /** A sound clip whose player has no volume control (MicroEmulator's has none) lets the music start. */
    @Test
    public void musicIsAskedForWhenTheClipHasNoVolumeControl() throws Exception {
        GameHarness.start();
        final SoundManager sound = GameScreen.audioPlayer;
        Player clip = sound.sfxPlayer;
        VolumeControl level = sound.sfxVolume;
        boolean enabled = GameScreen.audioEnabled;
        sound.sfxPlayer = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return null;
                    }
                });
        sound.sfxVolume = null;
        try {
            MapTest.onLoop(new Runnable() {
                public void run() {
                    sound.playTrack((byte) 1, -1);
                }
            });
            assertEquals(1, SoundManager.currentTrack);
        } finally {
            sound.sfxPlayer = clip;
            sound.sfxVolume = level;
            GameScreen.audioEnabled = enabled;
        }
    }

    /**
     * J49: the MIDlet's pause reaches the canvas and stops the loop's ticks, and paused blocks
     * skills; a key press resumes the ticks.
     */
    @Test
    public void pauseStopsTheTicksAndAKeyResumesThem() throws Exception {
        GameScreen game = GameHarness.newGame();
        Player2 player = game.player;
        MainCanvas canvas = GameHarness.canvas();
        try {
            GameMidlet.midlet.pauseApp();
            assertTrue(canvas.paused);
            int ticks = canvas.frameCounter;
            int energy = player.mana;
            player.useSkill(256);
            Thread.sleep(300);
            assertEquals(ticks, canvas.frameCounter);
            assertEquals(energy, player.mana);
            assertEquals(0, player.skills[player.skillSlots[0]].cooldown);
        } finally {
            canvas.keyPressed(GameHarness.DOWN);
            canvas.keyReleased(GameHarness.DOWN);
        }
        assertFalse(canvas.paused);
        GameHarness.ticks(3);
    }

    private static void tap(int x, int y) throws Exception {
        GameHarness.canvas().pointerPressed(x, y);
        GameHarness.ticks(2);
    }
}
