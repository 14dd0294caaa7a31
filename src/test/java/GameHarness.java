import java.lang.reflect.Field;

import org.junit.Assume;
import org.microemu.app.Headless;

/**
 * Test harness: starts GameMidlet once in MicroEmulator (headless, in this JVM, on its own thread),
 * presses keys through the canvas's key methods and reads the game's state, private fields too.
 */
public final class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean started = false;

    public interface Condition {
        boolean holds() throws Exception;
    }

    private GameHarness() {
    }

    /** Starts the game the first time; returns its canvas once a screen is current. */
    public static synchronized MainCanvas start() throws Exception {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory",
                            "--appclassloader", "system", "GameMidlet"});
                }
            });
            thread.setDaemon(true);
            thread.start();
        }
        waitFor("a current screen", new Condition() {
            public boolean holds() {
                return canvas() != null && canvas().current != null;
            }
        });
        return canvas();
    }

    public static MainCanvas canvas() {
        return GameMidlet.midlet == null ? null : GameMidlet.midlet.canvas;
    }

    /** Waits until the loop has run n more ticks. */
    public static void ticks(int n) throws Exception {
        final int until = canvas().frameCounter + n;
        waitFor(n + " ticks", new Condition() {
            public boolean holds() {
                return canvas().frameCounter >= until;
            }
        });
    }

    /** Holds the key for n ticks, then releases it. */
    public static void hold(int keyCode, int n) throws Exception {
        canvas().keyPressed(keyCode);
        ticks(n);
        canvas().keyReleased(keyCode);
        ticks(1);
    }

    public static void press(int keyCode) throws Exception {
        hold(keyCode, 2);
    }

    /** Phone key code of digit d. */
    public static int digit(int d) {
        return '0' + d;
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Reads field name of target (a class for a static field), private or inherited. */
    public static Object get(Object target, String name) throws Exception {
        Field field = field(target, name);
        return field.get(target instanceof Class ? null : target);
    }

    public static int getInt(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Wrapped text lines (a dialogue page, a message box) joined back into one string. */
    public static String join(String[] lines) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; lines != null && i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    /** The highest save slot labelled "空" (empty); skips the test when every slot is filled. */
    public static int emptySlot() {
        int empty = -1;
        for (int slot = 2; slot >= 0 && empty == -1; slot--) {
            if (canvas().levelTimeLabels[slot].equals("空")) {
                empty = slot;
            }
        }
        Assume.assumeTrue(empty != -1);
        return empty;
    }

    /** Drives the game to the title menu (MenuScreen state 99), answering the sound question with off. */
    public static MenuScreen toTitle() throws Exception {
        start();
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            Screen screen = canvas().current;
            if (screen instanceof MenuScreen && getInt(screen, "state") == 99 && !((Boolean) get(screen, "subMenuOpen")).booleanValue()) {
                return (MenuScreen) screen;
            }
            if (screen instanceof IntroScreen && getInt(screen, "state") == 1) {
                press(RIGHT_SOFT);
            } else if (screen instanceof GameScreen || screen instanceof MenuScreen && getInt(screen, "state") == 99) {
                MainCanvas.pendingScreen = 1;
                ticks(2);
            } else {
                press(FIRE);
            }
            ticks(2);
        }
        throw new AssertionError("title menu not reached");
    }

    /** From the title, starts a new game and waits for map play (GameScreen state 1). */
    public static GameScreen newGame() throws Exception {
        MenuScreen menu = toTitle();
        while (getInt(menu, "focus") != 0) {
            press(UP);
        }
        press(FIRE);
        waitFor("the new-game intro text", new Condition() {
            public boolean holds() throws Exception {
                return canvas().current instanceof GameScreen || ((Boolean) get(canvas().current, "introMode")).booleanValue();
            }
        });
        if (canvas().current instanceof MenuScreen) {
            press(RIGHT_SOFT);
        }
        waitFor("map play", new Condition() {
            public boolean holds() {
                return canvas().current instanceof GameScreen && GameScreen.state == 1 && GameScreen.instance != null
                        && GameScreen.instance.player != null;
            }
        });
        return GameScreen.instance;
    }
}
