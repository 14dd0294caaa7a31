import java.util.Vector;
import javax.microedition.lcdui.Image;

public class GameScreen implements Screen {
    static GameScreen instance = null;
    static MainCanvas canvas = null;
    static byte state = 1;
    static SoundManager audioPlayer = null;
    static boolean audioEnabled = false;
    TileMap tileMap = new TileMap();
    AnimationTable coordConverter = new AnimationTable(this);
    int cursorX = -1;
    int cursorY = -1;
    boolean dialogActive = false;
    Player2 player;
    Vector actors = new Vector();
    Vector blockers = new Vector();
    Vector effectsList = new Vector(5);
    Vector hitList = new Vector(5);
    boolean frameVisible = false;
    Vector currentActions = null;
    Vector fallbackPath = null;
    static int coins = 2000;
    boolean battleOver = false;
    int menuIndex = 0;
    int[] menuItems;
    Vector activeBuffs = new Vector(3);
    Vector dialogs = new Vector();
    Vector chatLog = new Vector();
    boolean dialogVisible;
    int bottomOffset = 0;
    String[] textLines = null;
    int visibleLines = 2;
    int alignment;
    int animFrame;
    int charIndex;
    int animStep;
    Image background;
    ShopMenu battleScreen = null;
    ShopMenu2 helpScreen = null;
    MainMenuPanel actionMenu = null;
    ComposeMenu dialog;
    int frameIndex2;
    int pageIndex;
    int offsetX2;
    int offsetY2;
    boolean dead;
    /**
     * Routes the current key press. A pending purchase prompt takes priority, then an open dialog,
     * then the handler for the current state.
     */
    void handleKeyInput() {
        if (Config.pendingItem != -1) {
            // While Config.pendingItem is not -1, only the page, confirm and cancel keys below do
            // anything.
            switch (MainCanvas.pressedKeys) {
            case 512:
            case 1:
                this.pageIndex--;
                canvas.clearKeys();
                return;
            case 2:
            case 32768:
                this.pageIndex++;
                canvas.clearKeys();
                return;
            case 32:
                if (Config.paidCount < Config.price) {
                    this.chatLog.removeAllElements();
                    // repaint plus serviceRepaints draws the wait text before canAfford is called
                    // on this thread.
                    addWrappedText("请稍等....");
                    canvas.repaint();
                    canvas.serviceRepaints();
                    // When canAfford fails, paidCount is left unchanged and pendingSave is set, so
                    // the same item can be confirmed again.
                    if (!Config.canAfford()) {
                        Config.pendingSave = true;
                        this.chatLog.removeAllElements();
                        String message = Config.getBuyError(Config.pendingItem, null);
                        if (message != null) {
                            this.addWrappedText(message);
                        }
                        canvas.clearKeys();
                        return;
                    }
                    // Each confirm charges one unit. With price 2 and paidCount 0, the first
                    // confirm leaves paidCount at 1 and shows the getBuyError text. The second
                    // reaches 2, drops back to 0 and applies the reward.
                    Config.paidCount++;
                }
                if (Config.paidCount >= Config.price) {
                    // Subtracting the price instead of zeroing keeps any surplus for the next
                    // purchase.
                    Config.paidCount -= Config.price;
                    this.chatLog.removeAllElements();
                    this.addWrappedText("购买成功");
                    // The reward is applied before pendingItem is reset, because applyReward saves
                    // the game and may read game state.
                    this.applyReward(Config.pendingItem);
                    Config.pendingItem = -1;
                    if (Config.soundOn) {
                        audioPlayer.playTrack((byte)-99, 0);
                    }
                } else {
                    Config.pendingSave = true;
                    this.chatLog.removeAllElements();
                    String message = Config.getBuyError(Config.pendingItem, null);
                    if (message != null) {
                        this.addWrappedText(message);
                    }
                }
                canvas.clearKeys();
                return;
            case 64:
                this.chatLog.removeAllElements();
                this.dialogs.removeAllElements();
                this.activeBuffs.removeAllElements();
                switch (Config.pendingItem) {
                // Cancelling item 8 ends the game through showEndScreen(2) instead of just closing
                // the prompt.
                case 8:
                    this.showEndScreen(2);
                    break;
                }
                Config.pendingItem = -1;
                if (Config.soundOn) {
                    audioPlayer.playTrack((byte)-99, 0);
                }
                // This break only leaves the inner handling. The same press then reaches the
                // dialog and state logic below, where 64 also dismisses a dialog.
                break;
                // Any other key returns without clearKeys, so it stays in pressedKeys while the
                // prompt is open.
                default: return;
            }
        }
        if (this.dialogVisible) {
            // Each dismiss key removes one line. The dialog closes only once chatLog is empty.
            if (MainCanvas.pressedKeys == 4096 || MainCanvas.pressedKeys == 16 || MainCanvas.pressedKeys == 32 || MainCanvas.pressedKeys == 64) {
                if (!this.chatLog.isEmpty()) {
                    this.chatLog.removeElementAt(0);
                }
                if (this.chatLog.isEmpty()) {
                    this.dialogVisible = false;
                }
                // A set dead flag switches to screen 1 on the first dismiss, even if lines are
                // still queued.
                if (this.dead) {
                    this.dead = false;
                    MainCanvas.pendingScreen = 1;
                }
                Config.pendingItem = -1;
            }
            canvas.clearKeys();
        } else if (!canvas.inputLocked && state == 1 && this.currentActions != null) {
            canvas.clearKeys();
        } else {
            switch (state) {
            case 1:
                handleMoveKey();
                break;
            case 4:
                scrollText();
                break;
            case 7:
                this.battleScreen.handleKey();
                // Each sub-screen is dropped once its handler moves the game to another state, so
                // it is rebuilt the next time that state is entered.
                if (state != 7) {
                    this.battleScreen = null;
                }
                break;
            case 8:
                moveMenuCursor();
                break;
            case 10:
                this.actionMenu.update();
                if (state != 10) {
                    this.actionMenu = null;
                }
                break;
            case 12:
                this.helpScreen.handleKey();
                if (state != 12) {
                    this.helpScreen = null;
                }
                break;
            case 17:
                this.dialog.handleKey();
                if (state != 17) {
                    this.dialog = null;
                }
                break;
            // Only key 64 leaves this state. That branch does not clear keys.
            case 18:
                if (MainCanvas.pressedKeys == 64) {
                    MainCanvas.pendingScreen = 1;
                    if (audioEnabled) {
                        audioPlayer.playTrack((byte)1, -1);
                    }
                } else {
                    canvas.clearKeys();
                }
            }
        }
    }
    /**
     * Applies purchased item number item. Every path ends with a save to slot 0, including -1 and
     * unknown numbers.
     */
    void applyReward(int item) {
        switch (item) {
        case -1:
            break;
        case 0:
            Config.enableBonus(item);
            this.addWrappedText("双倍经验开启");
            break;
        case 1:
            Config.enableBonus(item);
            this.addWrappedText("双倍金币开启");
            break;
        case 2:
            Config.enableBonus(item);
            this.addWrappedText("双倍掉落开启");
            break;
        case 3:
            coins += 10000;
            this.addWrappedText("得到10000金币");
            break;
        case 4:
            int oldLevel = this.player.level;
            // Gives at most three levels and stops at 99. From level 98 the message reports 1
            // level.
            for (int idx = 0; idx < 3 && this.player.level != 99; idx++) {
                this.player.levelUp();
            }
            this.addWrappedText("等级提升" + (this.player.level - oldLevel) + "级");
            break;

        case 5:
            // Grants the item last selected in ShopMenu2 at its highest level index (levels.length
            // - 1).
            this.gainItem(ShopMenu2.lastSelected, IconTable.itemTypes[ShopMenu2.lastSelected].levels.length - 1, 1, true);
            break;
        case 6:
            instance.player.resetBaseStats();
            this.addWrappedText("洗点成功");
            break;
        case 7:
            Config.enableBonus(item);
            this.addWrappedText("即使保存开启");
            // This needs actionMenu to be non-null, so item 7 can only be applied while that menu
            // exists.
            this.actionMenu.popupMoving = true;
            break;
        // Restores the player on the spot: clears the pending drop, hit list and effects, refills
        // animDelay and shootDelay, and drops the target.
        case 8:
            this.player.pendingDrop = null;
            this.player.animating = true;
            this.player.initialized = true;
            this.player.setDirection(this.player.getFacing(), 0, -1);
            this.player.animDelay = this.player.idleTimer;
            this.player.shootDelay = this.player.maxEnergy;
            this.player.lastDirection = -1;
            this.hitList.removeAllElements();
            this.effectsList.removeAllElements();
            this.player.targetId = -1;
            int size = this.blockers.size();

            for (int idx = 0; idx < size; idx++) {
                Monster monster = (Monster)this.blockers.elementAt(idx);
                // Only monsters that are both animating and initialized are touched. They lose
                // invincibility, and their animDelay is halved for template types 9 and 11 and
                // zeroed for all others.
                if (monster.animating && monster.initialized) {
                    monster.invincible = false;
                    if (monster.template.typeIndex == 9 || monster.template.typeIndex == 11) {
                        monster.animDelay /= 2;
                    } else {
                        monster.animDelay = 0;
                    }
                }
            }

            this.player.resetFlag = false;
            break;
        case 9:
            Config.enableBonus(item);
            this.addWrappedText("传送功能开启");
            break;
        case 10:
            Player2 p2 = this.player;
            // Both bottomOffset and totalSkillPoints go up by the same 5.
            p2.bottomOffset += 5;
            Player2 p3 = this.player;
            p3.totalSkillPoints += 5;
            this.addWrappedText("技能点增加5点");
            break;
        case 11:
        case 12:
        case 13:
            Config.enableBonus(item);
            this.addWrappedText("剧情开启");
            break;
        default:
            System.out.print("sms error" + String.valueOf(String.valueOf(item)));
            break;
        }
        // Saving after every reward means a purchase is kept even if the game stops right after.
        new SaveManager(instance, canvas).saveSlot(0);
        Object released = null;
    }
    public void updateIdle() {
        switch (MainCanvas.pressedKeys) {
        default:
            canvas.clearKeys();
        }
    }
    /**
     * Menu state: up and left codes move back and down and right codes move forward, wrapping at
     * both ends. The confirm keys run the selected entry.
     */
    public void moveMenuCursor() {
        switch (MainCanvas.pressedKeys) {
        case 64:
            this.clearActions();
            this.popState();
            // falls through to the cursor movement below
        case 1:
        case 4:
        case 512:
        case 2048:
            // Stepping back from index 0 wraps to the last entry. With 4 items, -1 becomes 3.
            this.menuIndex--;
            if (this.menuIndex < 0) {
                this.menuIndex = this.menuItems.length - 1;
            }
            break;
        case 2:
        case 8:
        case 8192:
        case 32768:
            this.menuIndex++;
            if (this.menuIndex > this.menuItems.length - 1) {
                this.menuIndex = 0;
            }
            break;
        case 16:
        case 4096:
            // The action is started before popState, so switchToAction runs while this menu's
            // state is still current.
            this.switchToAction(this.menuItems[this.menuIndex]);
            this.popState();
            break;
        }

        canvas.clearKeys();
    }
    /**
     * Text state: the first confirm shows the rest of the current line at once, later confirms
     * scroll one line, and the last confirm closes the box.
     */
    public void scrollText() {
        if (MainCanvas.pressedKeys == 16 || MainCanvas.pressedKeys == 4096 || MainCanvas.pressedKeys == 64) {
            if (this.charIndex < this.textLines[this.animFrame].length() - 1) {
                this.charIndex = this.textLines[this.animFrame].length() - 1;
            } else if (this.animStep + this.visibleLines < this.textLines.length) {
                this.animStep++;
            } else {
                // On close, alignment 0 or 7 releases the player's target. Any other value
                // releases only the first actor whose type equals it.
                if (this.alignment == 0 || this.alignment == 7) {
                    this.player.targetIndex = -1;
                } else {
                    int size = this.actors.size();

                    for (int idx = 0; idx < size; idx++) {
                        Monster2 unit = (Monster2)this.actors.elementAt(idx);
                        if (unit.type == this.alignment) {
                            unit.targetIndex = -1;
                            break;
                        }
                    }
                }

                this.popState();
            }
        }

        canvas.clearKeys();
    }
    public void handleMoveKey() {
        // Any key hides the frame first and clears keys, then handling continues below.
        if (this.frameVisible) {
            this.frameVisible = false;
            canvas.clearKeys();
        }

        // Direction values above 28 ignore all walking input.
        if (this.player.dir > 28) {
            canvas.clearKeys();
        } else if (MainCanvas.pressedKeys == 64 || MainCanvas.pressedKeys == 32 || this.player.lastDirection != 0 && this.player.lastDirection != 2) {
            int startX1;
            int startY1;
            int dir;
            // Each direction has two key codes. The diagonal codes are the bitwise OR of two
            // straight ones, for example 5 = 1|4 and 2560 = 512|2048.
            switch (MainCanvas.pressedKeys) {
            case 1:
            case 512:
                if (this.player.getFacing() != 0) {
                    this.player.setDirection(0, 0, -1);
                }

                // The player turns first and moves only if the step is free. The camera then
                // scrolls, and the player's x and y change by exactly how far cursorX and cursorY
                // moved during that scroll.
                if (this.tryMove(this.player, this.player.getFacing()) == 0) {
                    this.player.setDirection(0, 1, -1);
                    startX1 = this.cursorX;
                    startY1 = this.cursorY;
                    this.scrollUp(this.player.stepSize);
                    this.player.x += startX1 - this.cursorX;
                    this.player.y -= startY1 - this.cursorY;
                } else {
                    // When the straight step is blocked, the unit slides sideways around the
                    // corner: 1 means slide left, any other nonzero value means slide right.
                    dir = this.findAlternateMove(this.player, this.player.getFacing());
                    if (dir != 0) {
                        if (dir == 1) {
                            if (this.tryMove(this.player, 2) == 0) {
                                startX1 = this.cursorX;
                                startY1 = this.cursorY;
                                this.scrollLeft(this.player.stepSize);
                                this.player.x -= startX1 - this.cursorX;
                                this.player.y += startY1 - this.cursorY;
                            }
                        } else if (this.tryMove(this.player, 3) == 0) {
                            startX1 = this.cursorX;
                            startY1 = this.cursorY;
                            this.scrollRight(this.player.stepSize);
                            this.player.x += this.cursorX - startX1;
                            this.player.y += startY1 - this.cursorY;
                        }
                    }
                }
                break;
            case 2:
            case 32768:
                if (this.player.getFacing() != 1) {
                    this.player.setDirection(1, 0, -1);
                }

                if (this.tryMove(this.player, this.player.getFacing()) == 0) {
                    this.player.setDirection(1, 1, -1);
                    startX1 = this.cursorX;
                    startY1 = this.cursorY;
                    this.scrollDown(this.player.stepSize);
                    this.player.x += startX1 - this.cursorX;
                    this.player.y += this.cursorY - startY1;
                } else {
                    dir = this.findAlternateMove(this.player, this.player.getFacing());
                    if (dir != 0) {
                        if (dir == 1) {
                            if (this.tryMove(this.player, 2) == 0) {
                                startX1 = this.cursorX;
                                startY1 = this.cursorY;
                                this.scrollLeft(this.player.stepSize);
                                this.player.x -= startX1 - this.cursorX;
                                this.player.y += startY1 - this.cursorY;
                            }
                        } else if (this.tryMove(this.player, 3) == 0) {
                            startX1 = this.cursorX;
                            startY1 = this.cursorY;
                            this.scrollRight(this.player.stepSize);
                            this.player.x += this.cursorX - startX1;
                            this.player.y += startY1 - this.cursorY;
                        }
                    }
                }
                break;
            case 4:
            case 2048:
                if (this.player.getFacing() != 2) {
                    this.player.setDirection(2, 0, -1);
                }

                if (this.tryMove(this.player, this.player.getFacing()) == 0) {
                    this.player.setDirection(2, 1, -1);
                    startX1 = this.cursorX;
                    startY1 = this.cursorY;
                    this.scrollLeft(this.player.stepSize);
                    this.player.x -= startX1 - this.cursorX;
                    this.player.y += startY1 - this.cursorY;
                } else {
                    // For horizontal moves, a result of 1 slides up and other nonzero values slide
                    // down.
                    dir = this.findAlternateMove(this.player, this.player.getFacing());
                    if (dir != 0) {
                        if (dir == 1) {
                            if (this.tryMove(this.player, 0) == 0) {
                                startX1 = this.cursorX;
                                startY1 = this.cursorY;
                                this.scrollUp(this.player.stepSize);
                                this.player.x += startX1 - this.cursorX;
                                this.player.y -= startY1 - this.cursorY;
                            }
                        } else if (this.tryMove(this.player, 1) == 0) {
                            startX1 = this.cursorX;
                            startY1 = this.cursorY;
                            this.scrollDown(this.player.stepSize);
                            this.player.x += startX1 - this.cursorX;
                            this.player.y += this.cursorY - startY1;
                        }
                    }
                }
                break;
            // Diagonals face left or right by their horizontal part and have no sliding fallback,
            // so a blocked diagonal does not move.
            case 5:
            case 2560:
                if (this.player.getFacing() != 2) {
                    this.player.setDirection(2, 0, -1);
                }

                if (this.tryMove(this.player, 4) == 0) {
                    this.player.setDirection(2, 1, -1);
                    startX1 = this.cursorX;
                    startY1 = this.cursorY;
                    this.scrollUp(this.player.stepSize);
                    this.scrollLeft(this.player.stepSize);
                    this.player.x -= startX1 - this.cursorX;
                    this.player.y -= startY1 - this.cursorY;
                }
                break;
            case 6:
            case 34816:
                if (this.player.getFacing() != 2) {
                    this.player.setDirection(2, 0, -1);
                }

                if (this.tryMove(this.player, 6) == 0) {
                    this.player.setDirection(2, 1, -1);
                    startX1 = this.cursorX;
                    startY1 = this.cursorY;
                    this.scrollDown(this.player.stepSize);
                    this.scrollLeft(this.player.stepSize);
                    this.player.x -= startX1 - this.cursorX;
                    this.player.y -= startY1 - this.cursorY;
                }
                break;
            case 8:
            case 8192:
                if (this.player.getFacing() != 3) {
                    this.player.setDirection(3, 0, -1);
                }

                if (this.tryMove(this.player, this.player.getFacing()) == 0) {
                    this.player.setDirection(3, 1, -1);
                    startX1 = this.cursorX;
                    startY1 = this.cursorY;
                    this.scrollRight(this.player.stepSize);
                    this.player.x += this.cursorX - startX1;
                    this.player.y += startY1 - this.cursorY;
                } else {
                    dir = this.findAlternateMove(this.player, this.player.getFacing());
                    if (dir != 0) {
                        if (dir == 1) {
                            if (this.tryMove(this.player, 0) == 0) {
                                startX1 = this.cursorX;
                                startY1 = this.cursorY;
                                this.scrollUp(this.player.stepSize);
                                this.player.x += startX1 - this.cursorX;
                                this.player.y -= startY1 - this.cursorY;
                            }
                        } else if (this.tryMove(this.player, 1) == 0) {
                            startX1 = this.cursorX;
                            startY1 = this.cursorY;
                            this.scrollDown(this.player.stepSize);
                            this.player.x += startX1 - this.cursorX;
                            this.player.y += this.cursorY - startY1;
                        }
                    }
                }
                break;
            case 9:
            case 8704:
                if (this.player.getFacing() != 3) {
                    this.player.setDirection(3, 0, -1);
                }

                if (this.tryMove(this.player, 5) == 0) {
                    this.player.setDirection(3, 1, -1);
                    startX1 = this.cursorX;
                    startY1 = this.cursorY;
                    this.scrollUp(this.player.stepSize);
                    this.scrollRight(this.player.stepSize);
                    this.player.x -= startX1 - this.cursorX;
                    this.player.y -= startY1 - this.cursorY;
                }
                break;
            case 10:
            case 40960:
                if (this.player.getFacing() != 3) {
                    this.player.setDirection(3, 0, -1);
                }

                if (this.tryMove(this.player, 7) == 0) {
                    this.player.setDirection(3, 1, -1);
                    startX1 = this.cursorX;
                    startY1 = this.cursorY;
                    this.scrollDown(this.player.stepSize);
                    this.scrollRight(this.player.stepSize);
                    this.player.x -= startX1 - this.cursorX;
                    this.player.y -= startY1 - this.cursorY;
                }
                break;
            case 16:
            case 4096:
                this.resetIdle();
                if (this.battleOver) {
                    this.battleOver = false;
                }

                // Confirm does nothing while the player is invincible. Otherwise it collects a
                // ready goal, or else starts the fallback path, or transforms when there is no
                // fallback path.
                if (!this.player.invincible) {
                    boolean success = this.collectReadyGoal();
                    if (!success) {
                        if (this.fallbackPath == null) {
                            this.player.startTransform();
                        } else {
                            // Keys are cleared here so the running path is not interrupted by the
                            // same press.
                            this.currentActions = this.fallbackPath;
                            canvas.clearKeys();
                        }
                    } else {
                        canvas.clearKeys();
                    }
                }
                break;
            case 32:
                this.showActionMenu();
                this.pushState((byte)10);
                break;
            case 128:
                this.resetIdle();
                this.frameVisible = true;
                canvas.clearKeys();
                break;
            case 256:
            case 1024:
            case 16384:
                // The raw key code is passed on, so useSkill tells the three skill keys apart by
                // code.
                this.player.useSkill(MainCanvas.pressedKeys);
                canvas.clearKeys();
                break;
            case 65536:
                // Reset is skipped while the canvas has sound paused.
                if (!canvas.soundPaused) {
                    this.player.resetAll();
                }

                canvas.clearKeys();
                break;
            case 131072:
                this.resetIdle();
                this.player.useQuickSlot(true);
                break;
            case 262144:
                this.resetIdle();
                this.player.useQuickSlot(false);
            }
        }
    }
    // Lists the tile cells (column, row) covered by the given pixel rectangle.
    int[][] getTileRange(int x, int y, int w, int h) {
        int startX = x / TileMap.tileWidth;
        int endX;
        if (x % TileMap.tileWidth == 0) {
            endX = startX;
        } else {
            endX = (x + w) / TileMap.tileWidth;
        }

        int startY = y / TileMap.tileHeight;
        int endY;
        if (y % TileMap.tileHeight == 0) {
            endY = startY;
        } else {
            endY = (y + h) / TileMap.tileHeight;
        }

        // One entry per (column, row), filled column by column, so result[0] is always the
        // top-left cell. With 16-pixel tiles, x=40, y=8, w=20, h=10 gives columns 2..3 and rows
        // 0..1, four entries.
        int[][] result = new int[(endX - startX + 1) * (endY - startY + 1)][2];
        int idx = 0;

        for (int col = startX; col <= endX; col++) {
            for (int row = startY; row <= endY; row++) {
                result[idx][0] = col;
                result[idx][1] = row;
                idx++;
            }
        }

        return result;
    }
    /**
     * True when unit, placed at x, y with its current frame bounds, overlaps the player, any
     * actor, or any checked blocker.
     */
    boolean isBlocked(Monster2 unit, int x, int y) {
        AnimInfo info = Animation.getBounds(coordConverter.getImage(unit.sheetIndex, unit.subIndex), unit.dir, unit.frame);
        info.offsetX += x;
        info.offsetY += y;
        AnimInfo playerInfo = Animation.getBounds(coordConverter.getImage(this.player.sheetIndex, this.player.subIndex), this.player.dir, this.player.frame);
        playerInfo.offsetX += this.player.x;
        playerInfo.offsetY += this.player.y;
        // A unit of type 0 with subIndex 1 ignores the player.
        if ((unit.type != 0 || unit.subIndex != 1) && GameUtil.overlaps(info.offsetX, info.offsetY, info.width, info.height, playerInfo.offsetX, playerInfo.offsetY, playerInfo.width, playerInfo.height)) {
            return true;
        }

        int size;
        size = this.actors.size();

        for (int idx = 0; idx < size; idx++) {
            Monster2 other = (Monster2)this.actors.elementAt(idx);
            AnimInfo info2 = Animation.getBounds(coordConverter.getImage(other.sheetIndex, other.subIndex), other.dir, other.frame);
            info2.offsetX += other.x;
            info2.offsetY += other.y;
            // Actors of the same type are ignored only when unit.subIndex is 1. Otherwise every
            // overlapping actor blocks.
            if ((unit.type != other.type || unit.subIndex != 1) && GameUtil.overlaps(info.offsetX, info.offsetY, info.width, info.height, info2.offsetX, info2.offsetY, info2.width, info2.height)) {
                return true;
            }
        }

        size = this.blockers.size();

        for (int idx = 0; idx < size; idx++) {
            Monster blocker = (Monster)this.blockers.elementAt(idx);
            // Only animating blockers whose template.blocks is false are tested. Same-type
            // blockers are ignored when unit.subIndex is 0.
            if (blocker.animating && !blocker.template.blocks) {
                AnimInfo info2 = Animation.getBounds(coordConverter.getImage(blocker.sheetIndex, blocker.subIndex), blocker.dir, blocker.frame);
                info2.offsetX += blocker.x;
                info2.offsetY += blocker.y;
                if ((unit.type != blocker.type || unit.subIndex != 0) && GameUtil.overlaps(info.offsetX, info.offsetY, info.width, info.height, info2.offsetX, info2.offsetY, info2.width, info2.height)) {
                    return true;
                }
            }
        }

        return false;
    }
    /**
     * Returns 0 if unit can step stepSize pixels in dir (0 up, 1 down, 2 left, 3 right, 4 to 7
     * diagonals), and 1 if not. The unit's position is not changed.
     */
    int tryMove(Monster2 unit, int dir) {
        int newX = unit.x;
        int newY = unit.y;
        AnimInfo bounds = Animation.getBounds(this.coordConverter.getImage(unit.sheetIndex, unit.subIndex), unit.dir, unit.frame);
        switch (dir) {
        case 0:
            newY -= unit.stepSize;
            break;
        case 1:
            newY += unit.stepSize;
            break;
        case 2:
            newX -= unit.stepSize;
            break;
        case 3:
            newX += unit.stepSize;
            break;
        case 4:
            newY -= unit.stepSize;
            newX -= unit.stepSize;
            break;
        case 5:
            newY -= unit.stepSize;
            newX += unit.stepSize;
            break;
        case 6:
            newY += unit.stepSize;
            newX -= unit.stepSize;
            break;
        case 7:
            newY += unit.stepSize;
            newX += unit.stepSize;
        }
        
        // Unit collisions are checked before the map, so a free tile never allows walking into
        // another unit.
        if (this.isBlocked(unit, newX, newY)) {
            return 1;
        }
        
        // The box at the new position must lie fully inside the map, measured at 16 pixels per
        // tile.
        if (newX + bounds.offsetX >= 0 && newX + bounds.offsetX + bounds.width <= this.tileMap.mapColumns * 16
                && newY + bounds.offsetY >= 0
                && newY + bounds.offsetY + bounds.height <= this.tileMap.mapRows * 16) {
            int[][] tiles = this.getTileRange(newX + bounds.offsetX, newY + bounds.offsetY, bounds.width, bounds.height);

            for (int idx = 0; idx < tiles.length; idx++) {
                if (tiles[idx][0] < 0 || tiles[idx][0] >= this.tileMap.mapColumns || tiles[idx][1] < 0 || tiles[idx][1] >= this.tileMap.mapRows) {
                    return 1;
                }

                // The last layer is never checked. On every other layer a tile with a nonzero
                // frame blocks.
                for (int layer = 0; layer < this.tileMap.layers.length - 1; layer++) {
                    short tile = this.tileMap.layers[layer][tiles[idx][0]][tiles[idx][1]];
                    // Tile 0 on the base layer means there is no ground, so the cell is blocked.
                    if (layer == 0 && tile == 0) {
                        return 1;
                    }

                    if (this.tileMap.getTileFrame(tile) != 0) {
                        return 1;
                    }
                }
            }

            Object released = null;
            return 0;
        } else {
            return 1;
        }
    }
    /**
     * Probes one 16-pixel tile ahead in dir. Returns 0 when there is no way around, 1 when the
     * first (top-left) covered cell is open, and -1 when only later cells are open.
     */
    public int findAlternateMove(Monster2 unit, int dir) {
        int newX = unit.x;
        int newY = unit.y;
        AnimInfo bounds = Animation.getBounds(this.coordConverter.getImage(unit.sheetIndex, unit.subIndex), unit.dir, unit.frame);
        switch (dir) {
        case 0:
        case 4:
        case 5:
            newY -= 16;
            break;
        case 1:
        case 6:
        case 7:
            newY += 16;
            break;
        case 2:
            newX -= 16;
            break;
        case 3:
            newX += 16;
        }

        if (this.isBlocked(unit, newX, newY)) {
            return 0;
        }
        
        int[][] tiles = this.getTileRange(newX + bounds.offsetX, newY + bounds.offsetY, bounds.width, bounds.height);
        int result = 1;
        int result2 = -1;
        
        // A box covering a single cell has nothing to slide around.
        if (tiles.length == 1) {
            return 0;
        }

        for (int idx = 0; idx < tiles.length; idx++) {
            if (tiles[idx][0] < 0 || tiles[idx][0] >= this.tileMap.mapColumns || tiles[idx][1] < 0 || tiles[idx][1] >= this.tileMap.mapRows) {
                return 0;
            }

            for (int layer = 0; layer < this.tileMap.layers.length - 1; layer++) {
                short tile = this.tileMap.layers[layer][tiles[idx][0]][tiles[idx][1]];
                if (layer == 0 && tile == 0) {
                    return 0;
                }

                if (this.tileMap.getTileFrame(tile) != 0) {
                    // Only the first cell sets result. Any other blocked cell sets result2, so an
                    // open first cell returns 1 even if the others are blocked.
                    if (idx == 0) {
                        result = 0;
                    } else {
                        result2 = 0;
                    }
                }
            }
        }
        
        if (result != 0) {
            return result;
        } else if (result2 != 0) {
            return result2;
        }

        return 0;
    }
    /**
     * Returns 1 for a cell outside the map or blocked by the same layer rules as tryMove, and 0
     * otherwise.
     */
    int isTileBlocked(int x, int y) {
        if (x < 0 || y < 0 || x > this.tileMap.mapColumns - 1 || y > this.tileMap.mapRows - 1) {
            return 1;
        }

        for (int layer = 0; layer < this.tileMap.layers.length - 1; layer++) {
            short tile = this.tileMap.layers[layer][x][y];
            if (layer == 0 && tile == 0) {
                return 1;
            }

            if (this.tileMap.getTileFrame(tile) != 0) {
                return 1;
            }
        }

        return 0;
    }
    /**
     * Called with the tile coordinates of a unit's step. It does nothing here.
     */
    void onUnitStep(Monster2 unit, int tileX, int tileY) {
    }
    void addOffset(int x, int y) {
        this.offsetX2 += x;
        this.offsetY2 += y;
    }
}
