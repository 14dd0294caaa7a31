/*
 * Runs a title sequence as a Screen. onEnter loads its images, centres the background and starts
 * at STATE_SPLASH. Each onExit call then advances the state by one tick and handles keys, while
 * render draws the current state. States only move forward: the splash, a sound choice, a 12-tick
 * still, then an 80-tick card animation that ends by setting MainCanvas.pendingScreen to 1. The
 * static frameTick drives both the timers and the animation frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance is shared through getInstance. Images are loaded in onEnter and released in update,
 * so render needs an onEnter since the last update.
 */
public class IntroScreen implements Screen {
    /** 单例实例 */
    static IntroScreen instance = null;

    /** 对主画布的引用 */
    private MainCanvas canvas = null;

    /** 当前界面状态 */
    private byte state = -1;

    /** 初始画面状态，按键或计时后进入下一状态 */
    private final byte STATE_SPLASH = 0;

    /** 选择是否开启声音的状态 */
    private final byte STATE_SOUND_CHOICE = 1;

    /** 显示背景的过渡状态 */
    private final byte STATE_STILL = 2;

    /** 播放动画并切换界面的状态 */
    private final byte STATE_ANIMATION = 3;

    /** 左侧动画是否结束 */
    private boolean leftSlotDone = false;

    /** 中间动画是否结束 */
    private boolean middleSlotDone = false;

    /** 右侧动画是否结束 */
    private boolean rightSlotDone = false;

    /** /g/10.png */
    private Image logoImage;

    /** /g/show.png */
    private Image startImage;

    /** /g/12.png，按帧绘制在底部两角 */
    private Image softKeyImage;

    /** /g/11.png */
    private Image dialogImage;

    /** /g/9.png */
    private Image cursorImage;

    /** 背景图片 /g/bg.png */
    private Image backgroundImage = null;

    /** 帧动画图片数组 */
    private Image[] frameImages = null;

    /** /g/6.png */
    private Image cardImage1;

    /** /g/5.png */
    private Image cardImage2;

    /** /g/7.png */
    private Image flippedCardImage;

    /** /g/8.png */
    private Image lastCardImage;

    /** 背景X偏移 */
    int offsetX = 0;

    /** 背景Y偏移 */
    int offsetY = 0;

    /** 帧计数器 */
    static int frameTick = 0;

    /**
     * Leaves canvas null, but onEnter and render read canvas, so getInstance uses the other
     * constructor.
     */
    public IntroScreen() {
    }

    /**
     * 记录画布尺寸，加载图片并重置状态
     */
    public void onEnter() {
        // The size fields must be set before the offsets below are derived from them.
        canvas.canvasHeight = canvas.getHeight();
        canvas.canvasWidth = canvas.getWidth();
        logoImage = GameUtil.loadImage(logoImage, "/g/10.png");
        startImage = GameUtil.loadImage(startImage, "/g/show.png");
        softKeyImage = GameUtil.loadImage(softKeyImage, "/g/12.png");
        dialogImage = GameUtil.loadImage(dialogImage, "/g/11.png");
        cursorImage = GameUtil.loadImage(cursorImage, "/g/9.png");
        backgroundImage = GameUtil.loadImage(backgroundImage, "/g/bg.png");
        frameTick = 0;
        leftSlotDone = false;
        middleSlotDone = false;
        rightSlotDone = false;
        // Subtraction binds before >>, so this halves the leftover width: a 240-wide canvas and a
        // 176-wide background give 32. The background must be loaded first for getWidth.
        offsetX = canvas.canvasWidth - backgroundImage.getWidth() >> 1;
        offsetY = canvas.canvasHeight - backgroundImage.getHeight() >> 1;
        // render cycles through these three frames while the animation slots are still spinning.
        frameImages = new Image[3];
        frameImages[0] = GameUtil.loadImage(frameImages[0], "/g/2.png");
        frameImages[1] = GameUtil.loadImage(frameImages[1], "/g/3.png");
        frameImages[2] = GameUtil.loadImage(frameImages[2], "/g/4.png");
        cardImage1 = GameUtil.loadImage(cardImage1, "/g/6.png");
        cardImage2 = GameUtil.loadImage(cardImage2, "/g/5.png");
        flippedCardImage = GameUtil.loadImage(flippedCardImage, "/g/7.png");
        lastCardImage = GameUtil.loadImage(lastCardImage, "/g/8.png");
        state = STATE_SPLASH;
    }

    /**
     * Creates the instance on the first call only; later calls return it and ignore their canvas
     * argument.
     */
    public static IntroScreen getInstance(MainCanvas canvas) {
        if (instance == null) {
            instance = new IntroScreen(canvas);
        }
        return instance;
    }

    /**
     * 构造函数
     * @param canvas 主画布引用
     */
    public IntroScreen(MainCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * 释放图片资源
     */
    public void update() {
        logoImage = null;
        startImage = null;
        softKeyImage = null;
        dialogImage = null;
        cursorImage = null;
        backgroundImage = null;
        frameImages = null;
        cardImage1 = null;
        cardImage2 = null;
        flippedCardImage = null;
        lastCardImage = null;
    }

    /**
     * 每帧推进状态并处理按键
     */
    public void onExit() {
        // The splash advances every 30 ticks counted from onEnter's reset. frameTick is not
        // cleared here, so it keeps counting through the sound choice until a key there clears it.
        if (state == STATE_SPLASH) {
            frameTick++;
            if (frameTick % 30 == 0) {
                state++;
            }
        }
        
        // The still state lasts 12 ticks, then frameTick is cleared so the animation's tick checks
        // count from 0.
        if (state == STATE_STILL) {
            frameTick++;
            if (frameTick == 12) {
                frameTick = 0;
                state++;
            }
        } else if (state == STATE_ANIMATION) {
            // Slots stop in the order middle (tick 30), right (50), left (70). Tick 80 requests
            // the next screen once, and later ticks request nothing more.
            frameTick++;
            if (frameTick == 30) {
                middleSlotDone = true;
            } else if (frameTick == 50) {
                rightSlotDone = true;
            } else if (frameTick == 70) {
                leftSlotDone = true;
            } else if (frameTick == 80) {
                if (GameScreen.audioEnabled) {
                    GameScreen.audioPlayer.playTrack((byte) 1, -1);
                }
                MainCanvas.pendingScreen = 1;
            }
        }
        
        // Keys 16, 32 and 4096 skip the splash. The sound choice waits for 32 or 64, which turn
        // audio on or off and clear frameTick for the still state.
        if (MainCanvas.pressedKeys != 0) {
            if (state == STATE_SPLASH) {
                switch (MainCanvas.pressedKeys) {
                    case 16:
                    case 32:
                    case 4096:
                        state++;
                        break;
                }
            } else if (state == STATE_SOUND_CHOICE) {
                switch (MainCanvas.pressedKeys) {
                    case 32:
                        state++;
                        GameScreen.audioPlayer.setVolume(100);
                        GameScreen.audioPlayer.playTrack((byte) 2, 1);
                        GameScreen.audioEnabled = true;
                        frameTick = 0;
                        break;
                    case 64:
                        state++;
                        GameScreen.audioPlayer.playTrack((byte) -1, 0);
                        GameScreen.audioEnabled = false;
                        frameTick = 0;
                        break;
                }
            }
            // Keys are cleared whenever any are down, so a press is consumed once even in states
            // that ignore it.
            canvas.clearKeys();
        }
    }

    /**
     * 渲染界面
     * @param g 图形对象
     */
    public void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);
        
        switch (state) {
            // There is no break here. State 1 draws the logo and the two 40x17 soft-key frames,
            // then falls through to draw state 0's images as well.
            case STATE_SOUND_CHOICE:
                g.drawImage(logoImage, canvas.canvasWidth - logoImage.getWidth() >> 1, canvas.canvasHeight - 50, 0);
                GameUtil.drawFrame(g, softKeyImage, 0, canvas.canvasHeight - 17, 40, 17, 0);
                GameUtil.drawFrame(g, softKeyImage, canvas.canvasWidth - 40, canvas.canvasHeight - 17, 40, 17, 1);
            case STATE_SPLASH:
                // With a 320-high canvas the cursor image sits at y 135, and the start image is
                // centred vertically in the 135 pixels above it.
                g.drawImage(startImage, (canvas.canvasWidth - startImage.getWidth()) / 2, (canvas.canvasHeight / 2 - 25 - startImage.getHeight()) / 2, 0);
                g.drawImage(cursorImage, (canvas.canvasWidth - cursorImage.getWidth()) / 2, canvas.canvasHeight / 2 - 25, 0);
                break;
                
            case STATE_STILL:
                // The still frame places its images at fixed offsets from the centred background's
                // corner.
                g.drawImage(backgroundImage, offsetX, offsetY, 0);
                g.drawImage(cursorImage, offsetX + 47, offsetY + 83, 0);
                g.drawImage(cardImage1, offsetX + 96, offsetY + 90, 0);
                g.drawImage(cardImage2, offsetX + 147, offsetY + 90, 0);
                break;
                
            case STATE_ANIMATION:
                g.drawImage(backgroundImage, offsetX, offsetY, 0);
                if (leftSlotDone) {
                    g.drawImage(flippedCardImage, offsetX + 47, offsetY + 66, 0);
                } else {
                    // The slots use frameTick, frameTick+1 and frameTick+2 modulo 3, so at tick 4
                    // they show frames 1, 2 and 0, and no two slots ever show the same frame.
                    g.drawImage(frameImages[frameTick % 3], offsetX + 43, offsetY + 70, 0);
                }
                if (middleSlotDone) {
                    g.drawImage(cursorImage, offsetX + 98, offsetY + 81, 0);
                } else {
                    g.drawImage(frameImages[(frameTick + 1) % 3], offsetX + 95, offsetY + 70, 0);
                }
                if (rightSlotDone) {
                    g.drawImage(lastCardImage, offsetX + 148, offsetY + 86, 0);
                } else {
                    g.drawImage(frameImages[(frameTick + 2) % 3], offsetX + 147, offsetY + 70, 0);
                }
                break;
        }
    }

    public void onPause() {
        // 暂无操作
    }

    public void onResume() {
        // 暂无操作
    }

    public void onPointerPressed(int x, int y) {
        // 暂无操作
    }

    public void onPointerDragged(int x, int y) {
        // 暂无操作
    }
}
