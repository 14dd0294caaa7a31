/*
 * Runs the title and main-menu screen as a state machine: onEnter loads images and picks the
 * starting state, onExit acts as the per-frame tick (it reads pending keys, then advances the
 * story counters), render paints whatever the state, mode and open sub-menu call for, and
 * handleKey moves between them. The fields state, frameCounter, focus, cursor and lines are shared
 * by all of these. Any key handling must end with canvas.clearKeys() or the same press is handled
 * again on the next tick. Confirming a menu item calls loadSubMenu before subMenuOpen is set, so
 * the sub-menu is painted with its content already loaded. update() drops the loaded images, and
 * onEnter must run again before the screen is painted.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Title and main menu screen. The state field runs a first-run story through states 0 to 5, a
 * press-to-continue title in state 6, and the item list in STATE_MENU. While introMode or
 * moreGamesMode is set, that mode takes over ticking, painting and keys.
 */
public class MenuScreen implements Screen {
    /**
     * Single shared screen, created on the first getInstance call and reused by every later call.
     */
    static MenuScreen instance = null;
    private MainCanvas canvas = null;
    private String pendingText = "";
    /**
     * Item indexes double as frame numbers in menutext.png, so their order must match the image's
     * rows from top to bottom.
     */
    private final byte ITEM_NEW_GAME = 0;
    private final byte ITEM_CONTINUE = 1;
    private final byte ITEM_NETWORK_LINK = 2;
    private final byte ITEM_SETTINGS = 3;
    private final byte ITEM_HELP = 4;
    private final byte ITEM_ABOUT = 5;
    private final byte ITEM_LAST = 6;
    /**
     * The item list, after the story and the press-to-continue title.
     */
    private final byte STATE_MENU = 99;
    /**
     * Starts at -1 so no story case matches until onEnter picks 0 or STATE_MENU.
     */
    private byte state = -1;

    /** 当前一级菜单 单项 */
    private int focus;

    /**
     * Row selected inside an open sub-menu: a save slot 0 to 2 for ITEM_CONTINUE, 0 or 1 for
     * ITEM_SETTINGS, and a scroll position for help and about text.
     */
    private int cursor;

    /**
     * Seven items: menutext.png is cut into this many equal rows to get itemHeight.
     */
    private int itemCount = ITEM_LAST + 1;

    /**
     * onEnter sets this to itemCount for the gap sum and then lowers it by one, so it ends as 6,
     * the last focusable index.
     */
    private int lastItemIndex;

    /** 菜单 单项 的图片 */
    private Image menuTextImage = null;

    /**
     * Highlight animation drawn behind the focused item; its frame is animFrame.
     */
    private Animation menuTextAnim = null;

    private Image titleImage = null;

    private Image backgroundImage = null;

    /**
     * Transition animation played for four steps between story pictures in state 2.
     */
    private Animation transitionAnim = null;

    private Image frameImage = null;

    private Image coverImage = null;

    /**
     * Created only when the story reaches its fourth chapter; state 4 plays it over the scrolling
     * background.
     */
    private Animation eyeAnim = null;

    private Image storyBgImage = null;

    private Image storyImage = null;

    /**
     * One picture per chapter, indexed by chapterIndex 0 to 2 in state 2.
     */
    private String[] storyImagePaths = null;

    private Image moreGamesLinkImage = null;

    /**
     * Height of one item row in menutext.png, which is also the height of each drawn item.
     */
    private int itemHeight;

    private int itemWidth;

    /**
     * Equal vertical spacing above, between and below the items, so the list fills the screen
     * height.
     */
    private int itemGap;

    /**
     * True while a chosen item's page or dialog replaces the item list; the story states are then
     * ignored.
     */
    private boolean subMenuOpen = false;

    /**
     * Text rows for the open sub-menu: save-slot labels, or help or about text wrapped to the
     * screen width.
     */
    private String[] lines = null;

    /**
     * Counts every onExit call across all instances.
     */
    private static int tickCount = 0;

    private boolean soundOn;

    /**
     * Copied once at construction; settings change it in steps of 10 and apply it only when
     * confirmed.
     */
    private int volume = SoundManager.volume;

    /**
     * Set by startIntro and cleared by the key in handleIntroKey; while set, the intro scroller
     * takes over ticking, painting and keys.
     */
    private boolean introMode = false;
    private Image[] startImages = null;  //开场画面图
    private int introIndex = 0;
    /**
     * Typed out one character at a time in state 0; each '&' starts a new line instead of being
     * drawn.
     */
    String storyText = null;
    boolean firstRun = true;
    /**
     * Starts at -1 and is raised each time a scroll ends; 0 to 2 pick a story picture, and 3 moves
     * on to the eye animation.
     */
    int chapterIndex = 0;
    /**
     * Direction of the pulseValue bounce: pulseValue rises by 2 until it passes 20, then falls
     * until it drops below 10.
     */
    boolean pulseReverse = false;
    int pulseValue = 0;
    int animFrame = 0;
    /**
     * Fill colour for state 5, switched between red and white every two ticks.
     */
    int flashColor = 0;
    /**
     * Scroll distance for one chapter, compared against storyTimer, which rises by 2 per tick.
     */
    int storyScrollLimit = 0;
    /**
     * Baseline for the background image, which is drawn with its bottom edge at this y.
     */
    int storyOffsetY = 0;
    int storyTimer = 0;
    /**
     * Step counter for the current state; every state change resets it so the next state counts
     * from 0.
     */
    int frameCounter = 0;
    /**
     * Top of the scrolling intro text; it moves up one pixel per tick.
     */
    int introY;
    Image extraImage = null;
    static String[] menuNames;
    static String[] saveSlotNames;
    static String[] aboutText;
    /**
     * Wrapped text shared by the intro scroller and the more-games page; openMoreGames clears it
     * so the page builds its own lines.
     */
    String[] introLines;

    /**
     * Set by openMoreGames; while set, only the more-games page is painted and only its keys are
     * read.
     */
    boolean moreGamesMode = false;
    boolean tickPaused = false;
    private Image exitImage = null;
    private Image softKeyImage = null;

    /**
     * While true, a notice box covers the save list and the move and back keys are ignored;
     * confirming again hides it.
     */
    boolean emptySlotNotice = false;

    boolean showIntroPrompt = true;

    public MenuScreen() {
    }

    /**
     * Lazily creates the shared screen; the canvas passed on later calls is ignored.
     */
    public static MenuScreen getInstance(MainCanvas canvas) {
        if (instance == null) {
            instance = new MenuScreen(canvas);
        }
        return instance;
    }

    public MenuScreen(MainCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Returns the screen to its unentered state: resets focus, cursor and state, closes any
     * sub-menu, and drops every loaded image and animation reference.
     */
    public void update() {
        cursor = 0;
        focus = 0;
        state = -1;
        lines = null;
        moreGamesLinkImage = null;
        menuTextImage = null;
        menuTextAnim = null;
        subMenuOpen = false;
        storyImage = null;
        storyImagePaths = null;
        eyeAnim = null;
        storyText = null;
        backgroundImage = null;
        storyBgImage = null;
        titleImage = null;
        transitionAnim = null;
        startImages = null;
        frameImage = null;
        coverImage = null;
    }

    /**
     * Loads the assets for the screen and chooses the start: the story from state 0 on the first
     * entry only, otherwise the item list at once.
     */
    public void onEnter() {
        // Two slots for the intro pictures; startIntro fills them later.
        startImages = new Image[2];
        moreGamesMode = false;

        focus = 0;
        if (firstRun) {
            state = 0;
            firstRun = false;
            storyImagePaths = null;
            storyImagePaths = new String[3];
            storyImagePaths[0] = "/menu/cgb1.png";
            storyImagePaths[1] = "/menu/cgb2.png";
            storyImagePaths[2] = "/menu/cgb3.png";
            storyBgImage = null;
            storyImage = null;
            // Loaded before the next line divides its height, so the load must succeed or the
            // scroll limit cannot be computed.
            storyBgImage = GameUtil.loadImage(storyBgImage, "/menu/cgb.png");

            storyText = "你醒了  &&我是谁？    &&你获得了重生，现在你是.......";
            // Example: a 400-pixel background on a 208-pixel screen gives (400 - 104) / 3 = 98, so
            // each chapter scrolls for 49 ticks at 2 per tick.
            storyScrollLimit = (storyBgImage.getHeight() - canvas.canvasHeight / 2) / 3;
            // Places the background's bottom at three quarters of the height, the top edge of the
            // lower black band.
            storyOffsetY = canvas.canvasHeight / 4 * 3;
        } else {
            state = STATE_MENU;
        }

        frameImage = GameUtil.loadImage(frameImage, "/menu/fm.png");
        coverImage = GameUtil.loadImage(coverImage, "/cover.png");
        backgroundImage = GameUtil.loadImage(backgroundImage, "/UIbg.png");

        if (titleImage == null) {
            titleImage = GameUtil.loadImage(titleImage, "/menu/title.png");
        }

        // Example: with 208 pixels of height and 20-pixel rows, itemGap = (208 - 7 * 20) / 8 = 8,
        // so item i is drawn at y = 8 + i * 28.
        lastItemIndex = itemCount;
        menuTextImage = GameUtil.loadImage(menuTextImage, "/menu/menutext.png");
        menuTextAnim = new Animation("/menu/menutextbg.ani");
        itemHeight = menuTextImage.getHeight() / itemCount;
        itemWidth = menuTextImage.getWidth();
        itemGap = (canvas.canvasHeight - itemHeight * lastItemIndex) / (lastItemIndex + 1);
        lastItemIndex--;

        // The link image is loaded only when the canvas reports a more-games link; the item list
        // draws it under the same test.
        if (MainCanvas.hasMoreGamesLink) {
            moreGamesLinkImage = GameUtil.loadImage(moreGamesLinkImage, "/tg.png");
        }
        transitionAnim = new Animation("/menu/bs.ani");

        frameCounter = 0;

        animFrame = 0;
        pulseReverse = false;
        // Set to -1 so the first finished scroll in state 1 raises it to 0, the first story
        // picture.
        chapterIndex = -1;
    }

    /**
     * Runs once per frame: pending keys are handled first, so a key that changes state or mode
     * takes effect in this same tick.
     */
    public void onExit() {
        tickCount++;

        if (MainCanvas.pressedKeys != 0) {
            handleKey();
        }

        // The more-games page has no animation, so nothing else advances while it is shown.
        if (moreGamesMode) {
            return;
        }

        if (introMode) {
            tickIntro();
            return;
        }

        // Story chain: 0 types the text, then 1 scrolls, 2 plays the transition and 3 shows a
        // picture, and this 1-2-3 loop runs for three chapters. After that, 4 plays the eye
        // animation, 5 flashes and 6 waits on the title.
        switch (state) {
            case 0:
                // Reveals one more character every fourth canvas frame.
                if (canvas.frameCounter % 4 == 0) {
                    frameCounter++;
                }
                // Render draws frameCounter - 1 characters, so the typing ends one step before the
                // whole string would be shown.
                if (frameCounter == storyText.length() - 1) {
                    frameCounter = 0;
                    state = 1;
                }
                break;
            case 1:
                storyTimer += 2;

                // During the third chapter the scroll timer keeps running but the background stops
                // moving.
                if (chapterIndex != 2) {
                    storyOffsetY += 2;
                }

                // When a chapter's scroll distance is used up, the next chapter starts, or the eye
                // animation after the third.
                if (storyTimer >= storyScrollLimit) {
                    frameCounter = 0;
                    storyTimer = 0;
                    chapterIndex++;
                    if (chapterIndex == 3) {
                        eyeAnim = new Animation("/menu/eye.ani");
                        state = 4;
                        break;
                    }
                    state = 2;
                }
                break;
            case 2:
                // Counts four steps of the transition, one every second canvas frame.
                if (canvas.frameCounter % 2 == 0) {
                    frameCounter++;
                }

                if (frameCounter == 4) {
                    frameCounter = 0;
                    storyImage = null;
                    // chapterIndex is 0 to 2 here, because the value 3 leaves for state 4 before
                    // this state is reached.
                    storyImage = GameUtil.loadImage(storyImage, storyImagePaths[chapterIndex]);
                    state = 3;
                }
                break;
            case 3:
                // Holds the picture for four steps, one every fifth canvas frame, then goes back
                // to scrolling.
                if (canvas.frameCounter % 5 == 0) {
                    frameCounter++;
                }
                if (frameCounter == 4) {
                    frameCounter = 0;
                    state = 1;
                }
                break;
            case 4:
                if (canvas.frameCounter % 3 == 0) {
                    frameCounter++;
                }

                // Ends two frames before the animation's frame count, so the last frames of the
                // eye animation are never shown.
                if (frameCounter == Animation.frameCount(eyeAnim, 0) - 2) {
                    // The story images are no longer needed once the flash begins.
                    storyImage = null;
                    storyBgImage = null;
                    frameCounter = 0;
                    state = 5;
                }
                break;
            case 5:
                // frameCounter 0 and 1 give red, 2 and 3 white, 4 and 5 red; at 6 the title state
                // begins.
                if ((frameCounter / 2) % 2 == 0) {
                    flashColor = 0xff0000;
                } else {
                    flashColor = 0xffffff;
                }

                frameCounter++;

                if (frameCounter == 6) {
                    transitionAnim = null;
                    // Reloads the frame image used by states 6 and STATE_MENU.
                    frameImage = GameUtil.loadImage(frameImage, "/menu/fm.png");
                    state = 6;
                    frameCounter = 0;
                }
                break;
            case STATE_MENU:
                // Advances the highlight animation every second canvas frame and holds it on frame
                // 4, where the focused item's text appears.
                if (canvas.frameCounter % 2 == 0) {
                    animFrame++;
                }
                if (animFrame > 4) {
                    animFrame = 4;
                }
                break;
        }


        // Keeps settings within range: cursor wraps between its two rows and volume stays within 0
        // to 100.
        if (subMenuOpen) {
            if (focus == ITEM_SETTINGS) {
                if (cursor < 0) {
                    cursor = 1;
                } else if (cursor > 1) {
                    cursor = 0;
                }

                if (volume < 0) {
                    volume = 0;
                } else if (volume > 100) {
                    volume = 100;
                }
            }
        }
    }

    /**
     * Paints the active mode if one is set; otherwise it paints either the current story or menu
     * state, or the open sub-menu for focus.
     */
    public void render(Graphics graphics) {
        if (moreGamesMode) {
            paintMoreGames(graphics);
            return;
        }

        if (introMode) {
            paintIntro(graphics);
            return;
        }

        if (!subMenuOpen) {
            int xPos = 0;
            int yOffset = 0;
            String ch = null;

            switch (state) {
                case 0:
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);
                    graphics.setColor(0xffffff);
                    ch = null;
                    xPos = 0;
                    yOffset = 0;

                    // The loop stops at frameCounter - 1, so exactly that many characters,
                    // counting '&' markers, are processed.
                    for (int charIndex = 0; charIndex < frameCounter - 1; charIndex++) {
                        ch = storyText.substring(charIndex, charIndex + 1);

                        // A '&' moves to the next line and back to x 0 without drawing anything.
                        if (ch.endsWith("&")) {
                            yOffset += MainCanvas.fontHeight;
                            xPos = 0;
                        } else {
                            graphics.drawString(ch, xPos, canvas.canvasHeight / 2 - MainCanvas.fontHeight * 3 + yOffset, 0);
                            xPos += MainCanvas.cjkCharWidth;
                        }
                    }
                    break;
                case 1:
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);
                    // Anchored at the bottom, so raising storyOffsetY moves the image down the
                    // screen.
                    graphics.drawImage(storyBgImage, (canvas.canvasWidth - storyBgImage.getWidth()) / 2, storyOffsetY, Graphics.BOTTOM | Graphics.LEFT);
                    // The black bands over the top and bottom quarters frame every story scene as
                    // letterboxing; the bottom band is 4 pixels taller than a quarter.
                    graphics.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight / 4);
                    graphics.fillRect(0, canvas.canvasHeight / 4 * 3, canvas.canvasWidth, canvas.canvasHeight / 4 + 4);

                    break;
                case 2:
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);

                    Animation.draw(transitionAnim, graphics, 0, canvas.canvasHeight / 4, 0, frameCounter, false);

                    graphics.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight / 4);
                    graphics.fillRect(0, canvas.canvasHeight / 4 * 3, canvas.canvasWidth, canvas.canvasHeight / 4 + 4);

                    break;
                case 3:
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);
                    // The chapter picture is centred both ways and then cut by the same letterbox
                    // bands.
                    graphics.drawImage(storyImage, (canvas.canvasWidth - storyImage.getWidth()) / 2, (canvas.canvasHeight - storyImage.getHeight()) / 2, 0);
                    graphics.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight / 4);
                    graphics.fillRect(0, canvas.canvasHeight / 4 * 3, canvas.canvasWidth, canvas.canvasHeight / 4 + 4);
                    break;
                case 4:
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);

                    graphics.drawImage(storyBgImage, (canvas.canvasWidth - storyBgImage.getWidth()) / 2, storyOffsetY, Graphics.BOTTOM | Graphics.LEFT);
                    // The eye is drawn at a fixed offset above the background's bottom edge, so it
                    // moves with the scroll.
                    Animation.draw(eyeAnim, graphics, canvas.canvasWidth / 2, storyOffsetY - 275, 0, frameCounter, false);
                    graphics.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight / 4);
                    graphics.fillRect(0, canvas.canvasHeight / 4 * 3, canvas.canvasWidth, canvas.canvasHeight / 4 + 4);

                    break;
                case 5:

                    graphics.setColor(flashColor);
                    graphics.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);
                    break;
                case 6:
                    graphics.drawImage(frameImage, (canvas.canvasWidth - frameImage.getWidth()) / 2, (canvas.canvasHeight - frameImage.getHeight()) / 2, 0);
                    // Anchored at its top-right corner, 20 pixels in from the right edge and 155
                    // pixels above the bottom.
                    graphics.drawImage(titleImage, canvas.canvasWidth - 20, canvas.canvasHeight - 58 - 10 - 87, Graphics.TOP | Graphics.RIGHT);

                    graphics.setColor(0xff0000);

                    // canvas.frameCounter / 6 % 3 is non-zero for two of every three 6-frame
                    // blocks, so the prompt blinks on twice as long as it is off.
                    if (canvas.frameCounter / 6 % 3 > 0) {
                        graphics.drawString("按5键继续",
                                (canvas.canvasWidth - MainCanvas.font.stringWidth("按5键继续")) / 2,
                                canvas.canvasHeight - 25,
                                0);
                    }
                    break;
                case STATE_MENU:
                    graphics.drawImage(frameImage, (canvas.canvasWidth - frameImage.getWidth()) / 2, (canvas.canvasHeight - frameImage.getHeight()) / 2, 0);

                    // 64-pixel cover tiles; the + 1 adds a row and column so a partial tile fills
                    // any leftover edge.
                    for (int col = 0; col < canvas.canvasWidth / 64 + 1; col++) {
                        for (int row = 0; row < canvas.canvasHeight / 64 + 1; row++) {
                            graphics.drawImage(coverImage, col * 64, row * 64, 0);
                        }
                    }

                    // Bounces pulseValue roughly between 8 and 22 in steps of 2 on every second
                    // canvas frame.
                    if (canvas.frameCounter % 2 == 0) {
                        if (pulseReverse) {
                            pulseValue -= 2;
                            if (pulseValue < 10) {
                                pulseReverse = false;
                            }
                        } else {
                            pulseValue += 2;
                            if (pulseValue > 20) {
                                pulseReverse = true;
                            }
                        }
                    }

                    // The highlight is drawn at the focused item's y plus 10, centred on the
                    // screen.
                    Animation.draw(menuTextAnim, graphics, canvas.canvasWidth / 2, itemGap + focus * (itemHeight + itemGap) + 10, 0, animFrame, false);

                    for (int item = 0; item <= lastItemIndex; item++) {
                        if (focus == item) {
                            // The focused item's text waits until the highlight reaches frame 4,
                            // so after each focus move it shows up a few ticks later.
                            if (animFrame == 4) {
                                GameUtil.drawFrame(
                                        graphics,
                                        menuTextImage,
                                        (canvas.canvasWidth - itemWidth) / 2,
                                        itemGap + item * (itemHeight + itemGap),
                                        itemWidth,
                                        itemHeight,
                                        item
                                );
                            }
                        } else {
                            GameUtil.drawFrame(
                                    graphics,
                                    menuTextImage,
                                    (canvas.canvasWidth - itemWidth) / 2,
                                    itemGap + item * (itemHeight + itemGap),
                                    itemWidth,
                                    itemHeight,
                                    item
                            );
                        }
                    }

                    if (MainCanvas.hasMoreGamesLink) {
                        graphics.drawImage(moreGamesLinkImage, canvas.canvasWidth - moreGamesLinkImage.getWidth(),
                                canvas.canvasHeight - moreGamesLinkImage.getHeight(),
                                0);
                    }
            }
        } else {
            // The two exit dialogs are drawn over the current picture; every other sub-menu clears
            // it with the UI background and a panel.
            if (focus != ITEM_NETWORK_LINK && focus != ITEM_LAST) {
                graphics.drawImage(backgroundImage, 0, 0, 0);
                GameUtil.drawPanel(graphics, 0, 0, canvas.canvasWidth, canvas.canvasHeight, false, 2);
            }
            switch (focus) {
                case ITEM_CONTINUE:
                    // Lists the three save-slot labels with cursor marking the chosen one.
                    GameUtil.drawList(canvas, lines, graphics, cursor, 10, 10, canvas.canvasWidth - 20, canvas.canvasHeight - 20, true);

                    GameScreen.drawPageArrows(graphics, 0);

                    if (emptySlotNotice) {
                        GameUtil.drawPanel(graphics, 0, (canvas.canvasHeight - (MainCanvas.fontHeight + 10)) / 2, canvas.canvasWidth, MainCanvas.fontHeight + 10, true, 3);
                        graphics.setColor(0);
                        graphics.drawString("存档无",
                                (canvas.canvasWidth - MainCanvas.font.stringWidth("存档无")) / 2,
                                (canvas.canvasHeight - MainCanvas.fontHeight) / 2,
                                0);
                    }
                    break;
                case ITEM_NETWORK_LINK:
                case ITEM_LAST:
                    String msg = "退出游戏？";
                    if (focus == ITEM_NETWORK_LINK) {
                        msg = "是否连接网络，并退出游戏？";
                    }

                    // In Java, subtraction binds tighter than >>, so each >> 1 halves the whole
                    // difference and centres the 30-pixel panel and its message.
                    GameUtil.drawPanel(graphics, canvas.canvasWidth - MainCanvas.font.stringWidth(msg) - 20 >> 1, canvas.canvasHeight - 30 >> 1, MainCanvas.font.stringWidth(msg) + 20, 30, true, 2);
                    graphics.setColor(0);
                    graphics.drawString(msg, canvas.canvasWidth - MainCanvas.font.stringWidth(msg) >> 1, canvas.canvasHeight - MainCanvas.fontHeight >> 1, 0);
                    graphics.setColor(0xff0000);
                    // Confirm is shown at the bottom left and back at the bottom right.
                    graphics.drawString("确认", 0, canvas.canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString("返回", canvas.canvasWidth, canvas.canvasHeight, Graphics.BOTTOM | Graphics.RIGHT);
                    break;
                case ITEM_SETTINGS:
                    graphics.setColor(0xffffff);
                    // The white box sits behind the current sound choice: the left half of the
                    // screen for on, the right half for off.
                    graphics.fillRect((canvas.canvasWidth / 2 - MainCanvas.cjkCharWidth * 5) / 2 + (soundOn ? 0 : canvas.canvasWidth / 2),
                            (canvas.canvasHeight / 2 - MainCanvas.fontHeight) / 2 - 2,
                            MainCanvas.cjkCharWidth * 5, MainCanvas.fontHeight + 4);

                    // A second box marks the volume row when the cursor is on it.
                    if (cursor == 1) {
                        graphics.fillRect((canvas.canvasWidth / 2 - MainCanvas.cjkCharWidth * 4) / 2,
                                canvas.canvasHeight / 2 - MainCanvas.fontHeight / 2 - 2,
                                MainCanvas.cjkCharWidth * 4, MainCanvas.fontHeight + 4);
                    }

                    graphics.setColor(0);
                    graphics.drawString("声音开", (canvas.canvasWidth / 2 - MainCanvas.cjkCharWidth * 3) / 2, (canvas.canvasHeight / 2 - MainCanvas.fontHeight) / 2, 0);
                    graphics.drawString("声音关", (canvas.canvasWidth / 2 - MainCanvas.cjkCharWidth * 3) / 2 + canvas.canvasWidth / 2, (canvas.canvasHeight / 2 - MainCanvas.fontHeight) / 2, 0);
                    graphics.drawString("音量", (canvas.canvasWidth / 2 - MainCanvas.cjkCharWidth * 2) / 2, canvas.canvasHeight / 2 - MainCanvas.fontHeight / 2, 0);
                    graphics.setColor(0xffffff);

                    // Example: volume 60 gives level 6, so bars 0 to 5 are filled white, bar 6 is
                    // red, and bars 7 to 9 are outlines; at 100 all ten are filled white.
                    int level = this.volume / 10;
                    int barWidth = (canvas.canvasWidth - 20) / 20;
                    int barHeight = (canvas.canvasHeight - 20) / 22;
                    //音量
                    for (int bar = 0; bar < 10; bar++) {
                        if (bar < level) {
                            // Bars are spaced two bar-widths apart and rise in height with their
                            // index, drawn upward from 20 pixels above the bottom.
                            graphics.fillRect(barWidth / 2 + 10 + barWidth * bar * 2, canvas.canvasHeight - 20 - barHeight * bar, barWidth, barHeight * bar + 10);
                        } else if (bar == level) {
                            graphics.setColor(0xff0000);
                            graphics.fillRect(barWidth / 2 + 10 + barWidth * bar * 2, canvas.canvasHeight - 20 - barHeight * bar, barWidth, barHeight * bar + 10);
                            graphics.setColor(0xffffff);
                        } else {
                            graphics.drawRect(barWidth / 2 + 10 + barWidth * bar * 2, canvas.canvasHeight - 20 - barHeight * bar, barWidth, barHeight * bar + 10);
                        }
                    }
                    GameScreen.drawPageArrows(graphics, 0);
                    break;
                case ITEM_HELP:
                case ITEM_ABOUT:
                    graphics.setColor(0x000000);
                    // The scroll list returns the cursor it used and it is stored back, so key
                    // presses never move it past the text.
                    cursor = GameUtil.drawScrollList(canvas, graphics, lines, cursor, 10, 10, canvas.canvasWidth - 20, canvas.canvasHeight - 20, false);
                    GameScreen.drawPageArrows(graphics, 1);
                    break;
            }
        }
    }

    /**
     * Loads the more-games art and turns on that mode; clearing introLines makes paintMoreGames
     * build its own text on the first paint.
     */
    void openMoreGames() {
        introLines = null;
        softKeyImage = GameUtil.loadImage(softKeyImage, "/g/12.png");
        exitImage = GameUtil.loadImage(exitImage, "/g/exit.png");
        moreGamesMode = true;
    }

    /**
     * Starts the intro with its text placed just below the screen's bottom edge so it scrolls in
     * from there.
     */
    void startIntro() {
        introY = canvas.getHeight();
        // 读图片
        startImages[0] = GameUtil.loadImage(startImages[0], "/menu/start1.png");
        startImages[1] = GameUtil.loadImage(startImages[1], "/menu/start2.png");

        String raw = canvas.readText("/intro");
        // The first character of the read text is dropped before it is wrapped to the screen width
        // minus a 5-pixel margin on each side.
        introLines = GameUtil.wrapText(raw.substring(1, raw.length()), canvas.getWidth() - 10, GameScreen.canvas);

        introMode = true;
    }

    /**
     * Draws the scrolling text first, then covers the top with a black band as tall as the picture
     * and draws the picture over it, so the text seems to pass behind it. The caller's colour is
     * restored at the end.
     */
    void paintIntro(Graphics graphics) {
        int color = graphics.getColor();

        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

        graphics.setColor(255, 255, 255);

        final int height = MainCanvas.font.getHeight();
        int lineIndex;

        for (lineIndex = 0; lineIndex < introLines.length; lineIndex++) {
            graphics.drawString(introLines[lineIndex], 5, introY + lineIndex * (height + 3), 0);
        }

        graphics.setColor(0, 0, 0);

        graphics.fillRect(0, 0, canvas.getWidth(), startImages[introIndex].getHeight());

        if (startImages[introIndex] != null) {
            graphics.drawImage(startImages[introIndex], (canvas.canvasWidth - startImages[introIndex].getWidth()) / 2, 0, 0);
        }

        // A black band along the bottom carries the skip label at the right.
        graphics.fillRect(0, canvas.canvasHeight - height, canvas.getWidth(), height);
        graphics.setColor(255, 255, 255);
        graphics.drawString("跳过", canvas.canvasWidth - MainCanvas.font.stringWidth("跳过"), canvas.canvasHeight - height, 0);

        graphics.setColor(color);
    }

    /**
     * Paints the more-games page: the exit image centred, two soft-key frames in the bottom
     * corners, and the wrapped text centred over them.
     */
    void paintMoreGames(Graphics graphics) {

        // The text is wrapped once and kept until openMoreGames clears it again.
        if (introLines == null) {
            String raw = "更多精彩游戏"
                    + "& &尽在游戏频道"
                    + "& &wap.games.example";
            introLines = GameUtil.wrapText(raw, canvas.canvasWidth - 10, GameScreen.canvas);
        }

        graphics.drawImage(exitImage, (canvas.canvasWidth - exitImage.getWidth()) >> 1, (canvas.getHeight() - exitImage.getHeight()) >> 1, 0);

        // Frames 3 and 2 of the 17-pixel-high soft-key strip go in the right and left bottom
        // corners.
        GameUtil.drawFrame(graphics, softKeyImage, canvas.canvasWidth - 40, canvas.canvasHeight - 17, softKeyImage.getWidth(), 17, 3);
        GameUtil.drawFrame(graphics, softKeyImage, 0, canvas.getHeight() - 17, softKeyImage.getWidth(), 17, 2);

        int lineIndex;
        // Starts the block so the whole set of lines is centred vertically, with no gap between
        // lines.
        int startY = (canvas.getHeight() - (MainCanvas.font.getHeight()) * introLines.length) / 2;

        graphics.setColor(255, 255, 255);

        for (lineIndex = 0; lineIndex < introLines.length; lineIndex++) {
            graphics.drawString(introLines[lineIndex], (canvas.getWidth() - MainCanvas.font.stringWidth(introLines[lineIndex])) / 2, startY + lineIndex * (MainCanvas.font.getHeight()), 0);
        }
    }

    /**
     * Moves the intro text up one pixel and starts it again from the bottom once it is fully past
     * the top.
     */
    void tickIntro() {
        introY--;

        final int height = MainCanvas.font.getHeight();

        if (introY < 60 - introLines.length * height) {
            introY = canvas.getHeight();
        }
    }

    /**
     * Key 64 leaves the intro: the canvas is asked to switch to screen 0, and update() drops this
     * screen's assets.
     */
    void handleIntroKey() {
        switch (MainCanvas.pressedKeys) {
            case 64:
                MainCanvas.pendingScreen = 0;
                introMode = false;
                update();
                break;
            default:
                break;
        }
    }

    /**
     * The confirm codes pause the canvas and ask the platform to open the portal address; code 64
     * exits the game.
     */
    void handleMoreGamesKey() {
        switch (MainCanvas.pressedKeys) {
            case 16:
            case 32:
            case 4096:
                // Failures are ignored so the request below is tried even if pausing throws.
                try {
                    canvas.pause();
                } catch (Exception e) {
                }

                try {
                    canvas.midlet.platformRequest("http://portal.example/go");
                } catch (ConnectionNotFoundException cnfe) {
                }
                break;
            case 64:
                canvas.exitGame();
                break;
            default:
                break;
        }
    }


    /**
     * Prepares content for the focused item before subMenuOpen is set. ITEM_SETTINGS reads the
     * sound setting, and ITEM_HELP wraps the text read from /help.
     */
    public void loadSubMenu() {
        // The new-game item starts the intro instead of opening a page; the network item needs
        // nothing loaded before its dialog.
        switch (focus) {
            case ITEM_NEW_GAME:
                startIntro();
                break;
            case ITEM_CONTINUE:
                lines = null;
                // Three rows copied from the canvas's level-time labels; the continue handler
                // treats a row ending in the empty mark as an empty slot.
                lines = new String[3];
                lines[0] = canvas.levelTimeLabels[0];
                lines[1] = canvas.levelTimeLabels[1];
                lines[2] = canvas.levelTimeLabels[2];
                break;
            case ITEM_NETWORK_LINK:
                break;
            case ITEM_SETTINGS:
                soundOn = GameScreen.audioEnabled;
                break;
            case ITEM_HELP:
                String raw = canvas.readText("/help");
                // The first character is dropped, as in startIntro, and the text is wrapped 20
                // pixels in from each side.
                lines = GameUtil.wrapText(raw.substring(1, raw.length()), canvas.canvasWidth - 40, canvas);
                break;
            case ITEM_ABOUT:
                lines = GameUtil.wrapText(canvas.aboutText, canvas.canvasWidth - 40, canvas);
                break;
            default:
                break;
        }
    }

    /**
     * Sends keys to the active mode, then to the story and title states, the item list, or the
     * open sub-menu. Each path that finishes normally clears the keys at the end.
     */
    public void handleKey() {
        if (moreGamesMode) {
            handleMoreGamesKey();
            return;
        }

        if (introMode) {
            handleIntroKey();
            return;
        }

        if (!subMenuOpen) {
            // Any confirm code during the story skips straight to the title, loading the title and
            // frame images if they were dropped.
            if (state < 6) {
                switch (MainCanvas.pressedKeys) {
                    case 16:
                    case 32:
                    case 4096:

                        state = 6;
                        if (titleImage == null) {
                            titleImage = GameUtil.loadImage(titleImage, "/menu/title.png");
                        }

                        if (frameImage == null) {
                            frameImage = GameUtil.loadImage(frameImage, "/menu/fm.png");
                        }

                        frameCounter = 0;
                        break;
                }
            } else if (state == 6) {
                switch (MainCanvas.pressedKeys) {
                    case 16:
                    case 32:
                    case 4096:
                        state = STATE_MENU;
                        break;
                }
            } else if (state == STATE_MENU) {
                switch (MainCanvas.pressedKeys) {
                    case 1:
                    case 4:
                    case 512:
                    case 2048:
                        // Moving focus wraps between 0 and lastItemIndex and resets animFrame so
                        // the highlight animation plays again.
                        focus--;
                        if (focus < 0) {
                            focus = lastItemIndex;
                        }

                        animFrame = 0;
                        break;
                    case 2:
                    case 8:
                    case 8192:
                    case 32768:
                        focus++;
                        if (focus > lastItemIndex) {
                            focus = 0;
                        }

                        animFrame = 0;
                        break;
                    // Content is loaded before subMenuOpen is set, so the first paint of the
                    // sub-menu already has its lines.
                    case 16:
                    case 32:
                    case 4096:

                        loadSubMenu();
                        subMenuOpen = true;
                        break;
                    // Code 64 opens the more-games page only when the canvas reports the link.
                    case 64:
                        if (MainCanvas.hasMoreGamesLink) {
                            openMoreGames();
                            showIntroPrompt = false;
                        }
                        break;
                }
            }
        } else if (focus == ITEM_CONTINUE ||
                focus == ITEM_HELP ||
                focus == ITEM_ABOUT) {
            switch (MainCanvas.pressedKeys) {
                case 1:
                case 4:
                case 512:
                case 2048:
                    // While the empty-slot notice is up, these keys return at once without
                    // clearing the keys.
                    if (emptySlotNotice) {
                        return;
                    }

                    cursor--;
                    if (focus == ITEM_CONTINUE && cursor < 0) {
                        cursor = 2;
                    }
                    break;
                case 2:
                case 8:
                case 8192:
                case 32768:
                    if (emptySlotNotice) {
                        return;
                    }

                    cursor++;
                    if (focus == ITEM_CONTINUE && cursor > 2) {
                        cursor = 0;
                    }
                    break;
                case 16:
                case 32:
                case 4096:
                    if (focus == ITEM_CONTINUE) {
                        // Confirming an empty slot toggles the notice instead of loading it.
                        if (lines[cursor].endsWith("空")) {
                            emptySlotNotice = !emptySlotNotice;
                            break;
                        }
                        // A filled slot asks the canvas to switch to screen 0 and load the slot at
                        // cursor.
                        MainCanvas.pendingScreen = 0;
                        MainCanvas.pendingSlot = cursor;
                    }
                    break;
                case 64:
                    if (emptySlotNotice) {
                        return;
                    }

                    // Back closes the page and clears its rows and cursor.
                    subMenuOpen = false;
                    lines = null;
                    cursor = 0;
                    break;
            }
        } else if (focus == ITEM_SETTINGS) {
            switch (MainCanvas.pressedKeys) {
                case 1:
                case 512:
                    cursor--;
                    break;
                case 2:
                case 32768:
                    cursor++;
                    break;
                case 4:
                case 2048:
                    // 第一行切换声音开关，第二行调节音量
                    if (cursor == 0) {
                        soundOn = !soundOn;
                        break;
                    }
                    volume -= 10;
                    break;
                case 8:
                case 8192:
                    if (cursor == 0) {
                        soundOn = !soundOn;
                        break;
                    }
                    volume += 10;
                    break;
                // Confirm applies the volume, plays track 1 or stops playback, saves the settings,
                // then falls through into the back case to close the page.
                case 16:
                case 32:
                case 4096:
                    GameScreen.audioPlayer.setVolume(volume);
                    if (soundOn) {
                        GameScreen.audioPlayer.playTrack((byte) 1, -1);
                    } else {
                        GameScreen.audioPlayer.playTrack((byte) -1, -1);
                    }
                    new SaveManager(null, canvas).saveSettings(99);
                case 64:
                    subMenuOpen = false;
                    lines = null;
                    break;
            }

            // Clamps the settings cursor to rows 0 and 1 without wrapping.
            if (cursor < 0) {
                cursor = 0;
            } else if (cursor > 1) {
                cursor = 1;
            }
        } else if (focus == ITEM_NETWORK_LINK || focus == ITEM_LAST) {
            switch (MainCanvas.pressedKeys) {
                case 16:
                case 32:
                case 4096:
                    // ITEM_NETWORK_LINK opens the platform request; focus 6 switches to the more-games
                    // page.
                    if (focus == ITEM_NETWORK_LINK) {
                        try {
                            canvas.pause();
                        } catch (Exception e) {
                        }

                        try {
                            canvas.midlet.platformRequest("http://portal.example/go");
                        } catch (ConnectionNotFoundException cnfe) {
                        }
                    } else {
                        openMoreGames();
                    }
                    break;
                case 64:
                    break;
                default:
                    canvas.clearKeys();
                    return;
            }

            subMenuOpen = false;
        }

        canvas.clearKeys();
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Any tap counts as key code 4096, one of the confirm codes in handleKey.
     */
    public void onPointerPressed(int x, int y) {
        canvas.tapKey(4096);
    }

    public void onPointerDragged(int x, int y) {
    }
}
