import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas. Its own thread runs the game loop: each tick it switches screens when
 * pendingScreen asks for it, calls the current screen's onExit (the per-tick method), then
 * repaints, which calls the screen's render. Keys set bits in pressedKeys while they are held.
 */
public class MainCanvas extends Canvas implements Runnable {
    /**
     * Bits of the keys held now: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 left soft key, 64
     * right soft key, 1 << (7 + d) for digit d, 131072 '*', 262144 '#'.
     */
    static volatile int pressedKeys = 0;

    /** 界面字体 */
    static Font font = null;

    /** Equal to font.getHeight(). */
    static int fontHeight;

    /** Width of one Chinese character in font. */
    static int cjkCharWidth;

    /** The game loop and the script and path loops run while this is true. */
    static boolean running = false;

    /** Screen to switch to on the next tick: -1 none, 0 GameScreen, 1 MenuScreen. */
    static int pendingScreen = -1;

    /** Save slot that GameScreen.onEnter loads, -1 for a new game. */
    static int pendingSlot = -1;

    /** Playthrough number; 1 is the first game. */
    static int playthrough = 1;

    /** Prefix of the record store names. */
    static String gameName = "rpg";

    /** Shows the "more games" link in the main menu. */
    static boolean hasMoreGamesLink = false;

    /** Set from @PhoneID in /option/init.txt. */
    static String phoneId = null;

    /** Milliseconds per tick. */
    static int frameDelay = 50;

    /** 所属的MIDlet */
    GameMidlet midlet = null;

    int canvasWidth;

    int canvasHeight;

    /** Counts the ticks. */
    int frameCounter = 0;

    /** The three save-slot labels: "空" when empty, otherwise "等级<level> <hh>:<mm>". */
    String[] levelTimeLabels = new String[]{"空", "空", "空"};

    /** 关于 */
    String aboutText = "动作角色扮演游戏&版本 1.0";

    /** Set on town maps: music track 0 instead of 1. */
    boolean onCityMap = false;

    /** While set, the player's keys still act while a map script runs; otherwise they are dropped. */
    boolean scriptInputEnabled = false;

    boolean inputActive = false;

    boolean scriptRunning = false;

    boolean loading = false;

    /** While set the loop does not tick; showNotify or a key press resumes. */
    boolean paused = false;

    /** 当前界面 */
    Screen current = null;

    /** Key queued by a tap; it is released after one tick. */
    private int queuedKey = 0;

    public MainCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        cjkCharWidth = font.charWidth('\u4e00');
        running = true;
    }

    /**
     * Start-up, then the game loop.
     */
    public void run() {
        GameScreen.canvas = this;
        GameScreen.audioPlayer = SoundManager.getInstance(this);
        // Volume, settings and slot labels, before MenuScreen copies the volume.
        new SaveManager(null, this).loadSettings();
        GameScreen.loadImages();
        GameScreen.loadHints();
        current = IntroScreen.getInstance(this);
        current.onEnter();

        while (running) {
            long start = System.currentTimeMillis();
            if (pendingScreen != -1) {
                int next = pendingScreen;
                pendingScreen = -1;
                // update() releases the screen being left.
                current.update();
                if (next == 0) {
                    current = GameScreen.getInstance(this);
                } else {
                    current = MenuScreen.getInstance(this);
                }
                clearKeys();
                // The new screen is current before onEnter, which may repaint a loading bar.
                current.onEnter();
            }
            if (!paused) {
                int queued = queuedKey;
                queuedKey = 0;
                current.onExit();
                if (queued != 0) {
                    pressedKeys &= ~queued;
                }
                frameCounter++;
            }
            repaint();
            serviceRepaints();
            long spent = System.currentTimeMillis() - start;
            try {
                Thread.sleep(spent < frameDelay ? frameDelay - spent : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        if (current != null) {
            g.setFont(font);
            current.render(g);
        }
    }

    protected void keyPressed(int keyCode) {
        if (paused) {
            resume();
        }
        pressedKeys |= keyBit(keyCode);
    }

    protected void keyReleased(int keyCode) {
        pressedKeys &= ~keyBit(keyCode);
    }

    /**
     * MicroEmulator gives -1 to -4 for the arrows, -5 for select and -6, -7 for the soft keys.
     */
    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (7 + keyCode - KEY_NUM0);
        }
        switch (keyCode) {
            case KEY_STAR:
                return 131072;
            case KEY_POUND:
                return 262144;
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 4;
            case -4:
                return 8;
            case -5:
                return 16;
            case -6:
                return 32;
            case -7:
                return 64;
        }
        // Other phones: arrows and fire by game action.
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return 1;
                case DOWN:
                    return 2;
                case LEFT:
                    return 4;
                case RIGHT:
                    return 8;
                case FIRE:
                    return 16;
            }
        } catch (IllegalArgumentException e) {
        }
        return 0;
    }

    protected void pointerPressed(int x, int y) {
        if (current != null) {
            current.onPointerPressed(x, y);
        }
    }

    protected void pointerDragged(int x, int y) {
        if (current != null) {
            current.onPointerDragged(x, y);
        }
    }

    protected void hideNotify() {
        pause();
    }

    protected void showNotify() {
        if (paused) {
            resume();
        }
    }

    /** 暂停游戏 */
    public void pause() {
        paused = true;
        if (current != null) {
            current.onPause();
        }
    }

    void resume() {
        paused = false;
        if (current != null) {
            current.onResume();
        }
    }

    /** Ends the MIDlet. */
    public void exitGame() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /** Releases every key, so one press is handled once. */
    public void clearKeys() {
        pressedKeys = 0;
    }

    /** Presses key as a tap does; it is released after the next tick. */
    public void tapKey(int key) {
        pressedKeys = key;
        queuedKey = key;
    }

    /** Holds the keys in mask as well, as a script's KEYPRESSED does. */
    public void addKeyMask(int mask) {
        pressedKeys |= mask;
    }

    /**
     * Reads resource path as UTF-8 text. A byte-order mark stays as the first character and line
     * ends are kept. Returns null when the resource is missing.
     */
    public String readText(String path) {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets the label of save slot slot, e.g. 754 minutes at level 12 give "等级12 12:34".
     * SaveManager reads the level and the time back from it.
     */
    public void setSlotLabel(int slot, long minutes, int level) {
        long hours = minutes / 60;
        long rest = minutes % 60;
        levelTimeLabels[slot] = "等级" + level + " " + (hours < 10 ? "0" : "") + hours + ":" + (rest < 10 ? "0" : "") + rest;
    }
}
