import java.util.Vector;
import javax.microedition.lcdui.Image;

public class GameScreen implements Screen {
    static GameScreen instance = null;
    static MainCanvas canvas = null;
    static byte state = 1;
    static int[] stateStack = new int[5];
    boolean inBattle = false;
    TileMap tileMap = new TileMap();
    AnimationTable coordConverter = new AnimationTable(this);
    SpriteManager animator = new SpriteManager(this);
    int cursorX = -1;
    int cursorY = -1;
    boolean dialogActive = false;
    static int mapId = 1;
    String loadPath = null;
    Player2 player;
    Vector actors = new Vector();
    Vector blockers = new Vector();
    Vector pendingItems = new Vector(3);
    Vector effectsList = new Vector(5);
    Vector hitList = new Vector(5);
    Vector deadList = new Vector(5);
    Vector decorations = new Vector();
    Vector collectedRecords = new Vector(5);
    Vector droppedItems = new Vector(5);
    Vector effects = new Vector(5);
    boolean frameVisible = false;
    int[][] killCounts = { { -1, 0 } };
    MapScriptLoader mapLoader = new MapScriptLoader(this);
    Vector npcs = new Vector();
    Vector questDone = new Vector();
    Vector currentActions = null;
    Vector fallbackPath = null;
    Vector activeKeys = new Vector();
    Vector garbage = new Vector();
    ActionList currentAction = null;
    // script entries hold four header fields before the first action
    int actionIndex = 4;
    public boolean idleActive = true;
    public boolean idleEnabled = true;
    public int hudOffset = 0;
    public int idleTicks = 0;
    boolean rebirthPending = false;
    int rebirthCount = 0;
    boolean battleOver = false;
    int followActorId = -1;
    int[] actionLabels = null;
    Vector activeBuffs = new Vector(3);
    Vector dialogs = new Vector();
    Vector chatLog = new Vector();
    String[] bottomLines = null;
    String[] textLines = null;
    Image backgroundImage = null;
    String endText;
    int alignment;
    Image headImage;
    int animFrame;
    int charIndex;
    int animStep;
    int cellGap = 10;
    Image bannerImage;
    boolean bannerIsSprite = false;
    Animation bannerSprite;
    boolean autoFight;
    int animPhase = 0;
    Vector effectsQueue = new Vector(5, 5);
    int attackState = 0;
    Animation hitSprite;
    Animation mpBarSprite;
    Animation deathSprite;
    Animation iconSprite;
    Image titleImage;
    Animation selectSprite;
    Animation cursorSprite;
    Animation hudSprite;
    Animation heroSprite;
    Image bgImage;
    Animation chestSprite;
    Image iconImage;
    Image frontImage;
    Image backImage;
    Image borderImage;
    Image background;
    Animation frameSprite;
    Image buttonImage;
    int eventPhase = 0;
    int frameIndex = 0;
    MainMenuPanel actionMenu = null;
    static int nextId = 0;
    Animation ghostImage;
    Image barTile;
    int frameIndex2;
    boolean busy;
    Image bufferImage;
    int moveDelay;
    boolean eventLoading;
    boolean bannerVisible;
    boolean dead;

    public void selectMoveAction() {
        // Each killCounts row is {id, count}. A count at or above the threshold takes primary; a
        // smaller count, or an id with no row, takes secondary.
        for (int i = 0; i < this.killCounts.length; i++) {
            if (this.killCounts[i][0] == this.currentAction.objectId) {
                if (this.killCounts[i][1] >= this.currentAction.threshold) {
                    switchToAction(this.currentAction.primary);
                } else {
                    switchToAction(this.currentAction.secondary);
                }
                return;
            }
        }
        switchToAction(this.currentAction.secondary);
    }

    public void tryAction() {
        if (this.player.hasItemCount(this.currentAction.itemCategory, this.currentAction.objectId, this.currentAction.threshold)) {
            switchToAction(this.currentAction.primary);
        } else {
            switchToAction(this.currentAction.secondary);
        }
    }

    public void loadActionTarget() {
        followActorId = this.currentAction.objectId;
        Monster2 unit = findUnitById(this.currentAction.objectId);
        // Reuses primary and secondary to hold the x and y of the unit, so they no longer name
        // actions after this.
        this.currentAction.primary = unit.x;
        this.currentAction.secondary = unit.y;
    }

    public void applyJumpTargets() {
        int size = this.actors.size();
        // Records each entry's unit type in entry order. Row layout is {type, dir, repeatCount},
        // where type 0 means the player.
        this.actionLabels = new int[this.currentAction.entries.length];
        for (int i = 0; i < this.currentAction.entries.length; i++) {
            int[] da = this.currentAction.entries[i];
            this.actionLabels[i] = da[0];
            if (da[0] != 0) {
                for (int j = 0; j < size; j++) {
                    // Only the first actor of the given type is changed; further actors of the
                    // same type keep their values.
                    if (((Monster2) this.actors.elementAt(j)).type == da[0]) {
                        ((Monster2) this.actors.elementAt(j)).repeatCount = da[2];
                        ((Monster2) this.actors.elementAt(j)).dir = da[1];
                        break;
                    }
                }
            } else {
                this.player.repeatCount = da[2];
                this.player.dir = da[1];
            }
        }
    }

    public void applyMotionFlags() {
        int size = this.actors.size();
        for (int i = 0; i < this.currentAction.entries.length; i++) {
            int[] da = this.currentAction.entries[i];
            if (da[0] != 0) {
                for (int j = 0; j < size; j++) {
                    // Row layout is {type, spawnX, spawnY, wanderRadius}; type 0 targets the
                    // player.
                    if (((Monster2) this.actors.elementAt(j)).type == da[0]) {
                        ((Monster2) this.actors.elementAt(j)).finished = true;
                        ((Monster2) this.actors.elementAt(j)).spawnX = da[1];
                        ((Monster2) this.actors.elementAt(j)).spawnY = da[2];
                        ((Monster2) this.actors.elementAt(j)).wanderRadius = da[3];
                        break;
                    }
                }
            } else {
                this.player.finished = true;
                this.player.spawnX = da[1];
                this.player.spawnY = da[2];
                this.player.wanderRadius = da[3];
            }
        }
    }

    public void applyPositions() {
        int size = this.actors.size();
        for (int i = 0; i < this.currentAction.entries.length; i++) {
            int[] da = this.currentAction.entries[i];
            if (da[0] != 0) {
                for (int j = 0; j < size; j++) {
                    // Row layout is {type, x, y, direction}; type 0 targets the player.
                    if (((Monster2) this.actors.elementAt(j)).type == da[0]) {
                        ((Monster2) this.actors.elementAt(j)).x = da[1];
                        ((Monster2) this.actors.elementAt(j)).y = da[2];
                        ((Monster2) this.actors.elementAt(j)).setDirection(da[3], 0, -1);
                        break;
                    }
                }
            } else {
                this.player.x = da[1];
                this.player.y = da[2];
                this.player.setDirection(da[3], 0, -1);
            }
        }
    }

    public void clearFlags() {
        // Restarts the event sequence, then freezes every listed unit (type 0 is the player).
        this.eventPhase = 0;
        this.frameIndex = 0;
        this.eventLoading = true;
        int size = this.actors.size();
        for (int i = 0; i < this.currentAction.entries.length; i++) {
            int[] da = this.currentAction.entries[i];
            if (da[0] != 0) {
                for (int j = 0; j < size; j++) {
                    if (((Monster2) this.actors.elementAt(j)).type == da[0]) {
                        ((Monster2) this.actors.elementAt(j)).animating = false;
                        ((Monster2) this.actors.elementAt(j)).paused = true;
                        break;
                    }
                }
            } else {
                this.player.animating = false;
                this.player.paused = true;
            }
        }
    }

    public Monster2 findUnitById(int id) {
        // Id 0 always means the player. Otherwise the first actor of that type is returned, or
        // null if none matches.
        if (id == 0)
            return this.player;
        int size = this.actors.size();
        for (int j = 0; j < size; j++) {
            if (((Monster2) this.actors.elementAt(j)).type == id)
                return (Monster2) this.actors.elementAt(j);
        }
        return null;
    }

    public void switchToAction(int actionId) {
        clearActions();
        this.currentActions = findScriptById(actionId);
    }

    public void registerKeyPress() {
        // A key is the pair (sceneId, objectId), and a pair already present is ignored.
        int[] key = { this.currentAction.sceneId, this.currentAction.objectId };
        int size = this.activeKeys.size();
        for (int i = 0; i < size; i++) {
            int[] existing = (int[]) this.activeKeys.elementAt(i);
            if (existing[0] == key[0] && existing[1] == key[1])
                return;
        }
        this.activeKeys.addElement(key);
        // If the key's scene is the map now loaded, the first script whose id equals objectId is
        // also removed from the live list, so the change applies without reloading the map.
        if (this.currentAction.sceneId == mapId) {
            int size1 = this.questDone.size();
            for (int i = 0; i < size1; i++) {
                if (Integer.parseInt((String) ((Vector) this.questDone.elementAt(i)).elementAt(2)) == this.currentAction.objectId) {
                    this.questDone.removeElementAt(i);
                    return;
                }
            }
        }
    }

    public void removeActiveKey() {
        int size = this.activeKeys.size();
        for (int i = 0; i < size; i++) {
            int[] key = (int[]) this.activeKeys.elementAt(i);
            if (key[0] == this.currentAction.sceneId && key[1] == this.currentAction.objectId) {
                this.activeKeys.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * No early exit, so with duplicate ids the last matching script wins.
     */
    public Vector findScriptById(int id) {
        Vector found = null;
        int size = this.questDone.size();
        for (int j = 0; j < size; j++) {
            if (Integer.parseInt(((Vector) this.questDone.elementAt(j)).elementAt(2).toString()) == id)
                found = (Vector) this.questDone.elementAt(j);
        }
        return found;
    }

    public void loadPortrait() {
        this.autoFight = this.currentAction.autoFlag;
        // A name containing ".png" is loaded as an image; any other non-empty name is loaded as an
        // animation.
        if (this.currentAction.imageName == null || this.currentAction.imageName.equals("")) {
            this.bannerImage = null;
            this.bannerSprite = null;
        } else if (this.currentAction.imageName.indexOf(".png") != -1) {
            this.bannerIsSprite = false;
            this.bannerImage = GameUtil.loadImage(this.bannerImage, this.currentAction.imageName);
        } else {
            this.bannerIsSprite = true;
            this.bannerSprite = new Animation(this.currentAction.imageName);
        }
    }

    public void enterMap() {
        int size = this.blockers.size();
        for (int i = 0; i < size; i++) {
            Monster mon = (Monster) this.blockers.elementAt(i);
            if (mon.animating && mon.initialized)
                mon.resetDirection();
        }
        canvas.inputLocked = false;
        instance.effectsList.removeAllElements();
        this.player.targetId = -1;
        instance.hitList.removeAllElements();
        if (this.activeBuffs != null)
            this.activeBuffs.removeAllElements();
        if (this.dialogs != null)
            this.dialogs.removeAllElements();
        if (this.bottomLines != null)
            this.bottomLines = null;
        // Text is wrapped to the canvas width minus 24 pixels. If wrapping yields null, the
        // previous state is restored, but the rest of the setup still runs.
        this.textLines = GameUtil.wrapText(this.currentAction.imageName, canvas.canvasWidth - 24, canvas);
        if (this.textLines == null)
            popState();
        this.endText = ActionTable.entries[this.currentAction.actorType].name;
        this.alignment = this.currentAction.actorType;
        this.animPhase = 0;
        // Speakers 0 and 7 are the player and get moveDelay -30. Any other speaker is the first
        // actor of that type and gets +30. With autoFlag set, that actor turns toward the player.
        if (this.alignment == 0 || this.alignment == 7) {
            this.player.targetIndex = 1;
            this.moveDelay = -30;
        } else {
            int size1 = this.actors.size();
            for (int i = 0; i < size1; i++) {
                Monster2 unit = (Monster2) this.actors.elementAt(i);
                if (unit.type == this.alignment) {
                    unit.targetIndex = 1;
                    if (this.currentAction.autoFlag)
                        unit.setDirection(unit.pickAxis(this.player.x, this.player.y, true), 0, -1);
                    this.moveDelay = 30;
                    break;
                }
            }
        }
        this.headImage = null;
        if (ActionTable.entries[this.alignment].iconName.equals(""))
            this.headImage = null;
        else
            this.headImage = GameUtil.loadImage(this.headImage, GameUtil.joinPath(new StringBuffer("/head/"),
                    String.valueOf(String.valueOf(ActionTable.entries[this.alignment].iconName)).concat(".png")));
        this.animFrame = 0;
        this.charIndex = 0;
        this.animStep = 0;
    }

    public void pushState(byte newState) {
        // Saves the current state in the first free slot, since 0 marks a free slot. If all five
        // slots are full, the old state is lost but the new one is still set.
        for (int i = 0; i < stateStack.length; i++) {
            if (stateStack[i] == 0) {
                stateStack[i] = GameScreen.state;
                break;
            }
        }
        GameScreen.state = newState;
    }

    public void popState() {
        // Pops from the highest filled slot, so states come back in reverse push order. With
        // nothing stacked, the state stays as it is.
        for (int i = stateStack.length - 1; i >= 0; i--) {
            if (stateStack[i] != 0) {
                state = (byte) stateStack[i];
                stateStack[i] = 0;
                break;
            }
        }
    }

    public void enterState(int newState, int x, int y, int dir, boolean reload) {
        // State 10 owns actionMenu, so the menu is closed before the map is torn down.
        if (state == 10) {
            this.actionMenu.closeMenu();
            this.actionMenu = null;
        }
        mapId = newState;
        this.effects.removeAllElements();
        this.coordConverter.releaseImages();
        this.effectsQueue.removeAllElements();
        this.npcs.removeAllElements();
        this.questDone.removeAllElements();
        this.actors.removeAllElements();
        this.decorations.removeAllElements();
        this.blockers.removeAllElements();
        if (state == 13) {
            setProgress(10, false);
        }
        this.pendingItems.removeAllElements();
        this.dialogs.removeAllElements();
        this.activeBuffs.removeAllElements();
        this.effectsList.removeAllElements();
        this.player.targetId = -1;
        this.hitList.removeAllElements();
        // snap the position to the 4-pixel grid
        this.player.x = x / 4 * 4;
        // Truncating division, so 37 becomes 36 and -3 becomes 0.
        this.player.y = y / 4 * 4;
        this.player.setDirection(dir, 0, -1);
        if (state == 13) {
            setProgress(10, false);
        }
        loadMap(newState);
        // While loading (state 13), progress is set to 10 before and after the clear. After the
        // load, the loading images are dropped and the earlier state is restored.
        if (state == 13) {
            this.ghostImage = null;
            this.barTile = null;
            popState();
        }
        this.dialogs.removeAllElements();
        this.activeBuffs.removeAllElements();
        // The stored path is replayed only when the caller asks for a reload.
        if (this.loadPath != null && reload)
            addLine(this.loadPath);
    }

    public void nextAction() {
        this.currentAction = null;
        if (this.currentActions == null)
            return;
        // Reads the action at actionIndex. Slots 0 to 3 of a script vector are header fields: 0 is
        // the trigger type, 1 the trigger id, 2 the script id and 3 the trigger condition.
        this.currentAction = (ActionList) this.currentActions.elementAt(this.actionIndex);
        this.actionIndex++;
        // Once the last action has been taken, the script is dropped and the index goes back to 4,
        // so the next call sees no script and leaves currentAction null.
        if (this.currentActions.size() == this.actionIndex)
            clearActions();
    }

    public void advanceAction() {
        this.currentAction = (ActionList) this.currentActions.elementAt(this.actionIndex);
        this.actionIndex++;
        if (this.currentActions.size() == this.actionIndex)
            clearActions();
    }

    public void clearActions() {
        this.currentActions = null;
        // Must match the header size of a script vector, so the first action read is element 4.
        this.actionIndex = 4;
    }

    public void moveSteps(int distance) {
        // Moves in 4-pixel steps, so moveSteps(100) tries 25 steps. It stops at the first step
        // where the view does not scroll.
        for (int j = 0; j < distance / 4; j++) {
            int moved = 0;
            switch (this.player.getFacing()) {
                case 0:
                    if (tryMove(this.player, 0) == 0) {
                        int oldY = cursorY;
                        scrollUp(4);
                        // The player moves only by the amount the cursor actually scrolled, which
                        // can be less than 4 near the map edge.
                        if (oldY - cursorY > 0)
                            moved = 1;
                        this.player.y -= oldY - cursorY;
                    }
                    break;
                case 1:
                    if (tryMove(this.player, 1) == 0) {
                        int oldY = cursorY;
                        scrollDown(4);
                        this.player.y += cursorY - oldY;
                        if (cursorY - oldY > 0)
                            moved = 1;
                    }
                    break;
                case 2:
                    if (tryMove(this.player, 2) == 0) {
                        int oldX = cursorX;
                        scrollLeft(4);
                        this.player.x -= oldX - cursorX;
                        if (oldX - cursorX > 0)
                            moved = 1;
                    }
                    break;
                case 3:
                    if (tryMove(this.player, 3) == 0) {
                        int oldX = cursorX;
                        scrollRight(4);
                        this.player.x += cursorX - oldX;
                        if (cursorX - oldX > 0)
                            moved = 1;
                    }
                    break;
            }
            if (moved == 0)
                return;
        }
    }

    public void tickIdle() {
        if (this.idleActive && this.idleEnabled) {
            this.idleTicks++;
            // After 100 idle ticks the HUD slides one pixel per tick. At 56 pixels, about tick
            // 156, idling stops and the counters reset until resetIdle.
            if (this.idleTicks > 100) {
                this.hudOffset++;
                if (this.hudOffset >= 56) {
                    this.idleActive = false;
                    this.hudOffset = 0;
                    this.idleTicks = 0;
                }
            }
        }
    }

    public void resetIdle() {
        this.idleActive = true;
        this.hudOffset = 0;
        this.idleTicks = 0;
    }

    void updateWorld() {
        // While frameVisible is set, nothing in the world advances.
        if (this.frameVisible)
            return;
        if (!this.effects.isEmpty()) {
            int size = this.effects.size();
            for (int i = 0; i < size; i++) {
                Sprite effect = (Sprite) this.effects.elementAt(i);
                effect.updateAnimation();
                // A finished effect is removed in place. The index is stepped back and the size
                // reread, so the next element is not skipped.
                if (effect.repeatCount == 0) {
                    this.effects.removeElementAt(i);
                    i--;
                    size = this.effects.size();
                }
            }
        }
        int size = this.actors.size();
        for (int i = 0; i < size; i++)
            ((Monster2) this.actors.elementAt(i)).updateAI();
        this.fallbackPath = null;
        Object placeholder = null;
        // A script is chosen only when none is running. The order is: the type 0, id 0 entry; then
        // an automatic type 2 check; then an NPC the player can interact with (type 1 by
        // scriptId); then a living actor in attack range (type 0 by actor type).
        if (this.currentActions == null && this.currentAction == null) {
            this.currentActions = findScriptEntry(0, 0);
            if (this.currentActions == null)
                this.currentActions = chooseAutoAction();
            if (this.currentActions == null) {
                int size1 = this.npcs.size();
                for (int i = 0; i < size1; i++) {
                    Monster3 monster = (Monster3) this.npcs.elementAt(i);
                    if (canInteract(this.player, monster)) {
                        this.fallbackPath = findScriptEntry(1, monster.scriptId);
                        break;
                    }
                }
                if (this.fallbackPath == null) {
                    int size2 = this.actors.size();
                    for (int i = 0; i < size2; i++) {
                        Sprite sprite = (Monster2) this.actors.elementAt(i);
                        if (isInAttackRange(this.player, sprite) && sprite.animating) {
                            this.fallbackPath = findScriptEntry(0, sprite.type);
                            break;
                        }
                    }
                }
            }
        }
        // The player is pushed forward only on set frames of states 6, 4 and 5, by player.kind
        // pixels in the facing direction.
        if (this.player.isInState(6) && this.player.frame == 2
                || this.player.isInState(4) && this.player.frame == 1
                || this.player.isInState(5) && this.player.frame == 1) {
            switch (this.player.getFacing()) {
                case 0:
                    if (tryMove(this.player, 0) == 0) {
                        int oldX = cursorX;
                        int oldY = cursorY;
                        scrollUp(this.player.kind);
                        this.player.x += oldX - cursorX;
                        this.player.y -= oldY - cursorY;
                    }
                    break;
                case 1:
                    if (tryMove(this.player, 1) == 0) {
                        int oldX = cursorX;
                        int oldY = cursorY;
                        scrollDown(this.player.kind);
                        this.player.x += oldX - cursorX;
                        this.player.y += cursorY - oldY;
                    }
                    break;
                case 2:
                    if (tryMove(this.player, 2) == 0) {
                        int oldX = cursorX;
                        int oldY = cursorY;
                        scrollLeft(this.player.kind);
                        this.player.x -= oldX - cursorX;
                        this.player.y += oldY - cursorY;
                    }
                    break;
                case 3:
                    if (tryMove(this.player, 3) == 0) {
                        int oldX = cursorX;
                        int oldY = cursorY;
                        scrollRight(this.player.kind);
                        this.player.x += cursorX - oldX;
                        this.player.y += oldY - cursorY;
                    }
                    break;
            }
        }
        this.dialogActive = false;
        if (!this.player.isInState(8)) {
            this.player.skillUsed = false;
            this.player.invincible = false;
        }
        // Facing values 16 to 31 and 36 to 43 mark the player as in dialog for this frame.
        if (this.player.dir >= 16 && this.player.dir < 32 || this.player.dir >= 36 && this.player.dir < 44)
            this.dialogActive = true;
        // ambushId counts down every frame in attack state 4 with fast move, unless the running
        // action is of kind 19.
        if (instance.player.canFastMove && this.attackState == 4
                && (this.currentAction == null || this.currentAction.kind != 19))
            this.player.ambushId--;
        tickIdle();
        decrementBuffs();
        updateGoals();
        this.animator.updateSprites();
        this.player.updateTransform();
        // Fires once per cycle of state 10, on the last tick of frame 0.
        if (this.player.isInState(10) && this.player.frame == 0 && this.player.frameRemaining == 1)
            moveSteps(100);
        this.player.updateAnimation();
        // While a skill is in use, blockers do not act. A blocker that is neither keepAlive nor
        // initialized is removed, and the index is adjusted.
        if (!this.player.skillUsed) {
            int size1 = this.blockers.size();
            for (int i = 0; i < size1; i++) {
                Monster mon = (Monster) this.blockers.elementAt(i);
                if (mon.spec.keepAlive || mon.initialized) {
                    mon.act();
                } else {
                    this.blockers.removeElementAt(i);
                    size1--;
                    i--;
                }
            }
        }
        // Header slot 3 of a type 0 or type 1 entry is a number. A 0 starts the script at once;
        // any other value only raises battleOver and the banner.
        if (this.fallbackPath != null && this.currentActions == null) {
            if (Integer.parseInt(this.fallbackPath.elementAt(3).toString()) == 0) {
                this.currentActions = this.fallbackPath;
            } else {
                this.battleOver = true;
                this.bannerVisible = true;
            }
        }
        // battleOver holds only while some trigger was found this frame, or while isTargetReached
        // is true.
        if (this.fallbackPath == null) {
            this.battleOver = false;
        }
        if (isTargetReached()) {
            this.battleOver = true;
            this.bannerVisible = true;
        }
    }

    public void decrementBuffs() {
        for (int i = 0; i < this.player.skillSlots.length; i++) {
            // A slot of -1 is empty. Cooldowns drop by one per frame and stop at 0.
            if (this.player.skillSlots[i] != -1) {
                Skill skill = instance.player.skills[this.player.skillSlots[i]];
                if (skill != null && skill.cooldown > 0)
                    skill.cooldown--;
            }
        }
    }

    public Vector chooseAutoAction() {
        Object placeholder = null;
        // Death check comes first. It needs movement speed at or below 0, the last animation
        // frame, and paused2. If no type 2, id 0 script exists, the input and chat log are
        // cleared, a game-over line is shown, and dead is set.
        if (this.player.moveSpeedScale <= 0 && this.player.isLastFrame() && this.player.paused2) {
            Vector result = findScriptEntry(2, 0);
            if (result == null) {
                canvas.clearKeys();
                this.chatLog.removeAllElements();
                addWrappedText(" 出师未捷身先死，烦请大侠重新读档再来。");
                this.dead = true;
            }
            return result;
        }
        // Rebirth runs once, only when no rebirths are counted, and clears its own flag.
        if (this.rebirthPending && this.rebirthCount == 0) {
            this.rebirthPending = false;
            return findScriptEntry(2, 3);
        }
        Vector found = findScriptEntry(2, 1);
        if (found != null) {
            // For type 2 entries, header slot 3 is an int array {category, id, count}, passed to
            // hasItemCount.
            int[] entry = (int[]) found.elementAt(3);
            if (this.player.hasItemCount(entry[0], entry[1], entry[2]))
                return found;
        }
        Object placeholder2 = null;
        Vector found2 = findScriptEntry(2, 2);
        if (found2 != null) {
            // Kill condition: entry[1] is matched against the id column of killCounts and entry[2]
            // is the minimum count; entry[0] is not read here.
            int[] entry = (int[]) found2.elementAt(3);
            for (int i = 0; i < this.killCounts.length; i++) {
                if (this.killCounts[i][0] == entry[1] && this.killCounts[i][1] >= entry[2])
                    return found2;
            }
            Object placeholder3 = null;
        }
        return null;
    }

    /**
     * Slots 0 and 1 are stored as text and parsed for each comparison. The first match is
     * returned.
     */
    public Vector findScriptEntry(int type, int id) {
        int size = this.questDone.size();
        for (int i = 0; i < size; i++) {
            Vector vector = (Vector) this.questDone.elementAt(i);
            if (Integer.parseInt(vector.elementAt(0).toString()) == type
                    && Integer.parseInt(vector.elementAt(1).toString()) == id)
                return vector;
        }
        return null;
    }

    public boolean isInAttackRange(Sprite attacker, Sprite target) {
        int x = attacker.x;
        int y = attacker.y;
        Bounds box = Animation.getBounds(this.coordConverter.getImage(attacker.sheetIndex, attacker.subIndex),
                attacker.frame, attacker.dir);
        int otherX = target.x;
        int otherY = target.y;
        Bounds otherBox = Animation.getBounds(this.coordConverter.getImage(target.sheetIndex, target.subIndex),
                target.frame, target.dir);
        // attacker box widened by 15 pixels on each side, horizontally or vertically
        if (GameUtil.rectsOverlap(x + box.left - 15, y + box.top, box.width + 30, box.height, otherX + otherBox.left,
                otherY + otherBox.top, otherBox.width, otherBox.height)
                || GameUtil.rectsOverlap(x + box.left, y + box.top - 15, box.width, box.height + 30,
                        otherX + otherBox.left, otherY + otherBox.top, otherBox.width, otherBox.height)) {
            // The box is widened 15 pixels in a cross shape, not at the corners. The attacker must
            // also face the target along the larger axis; ties count as vertical. For example, dx
            // 10 and dy -10 gives facing 0.
            int i = 0;
            int dx = target.x - attacker.x;
            int dy = target.y - attacker.y;
            int facing;
            if (Math.abs(dy) < Math.abs(dx)) {
                if (dx > 0)
                    facing = 3;
                else
                    facing = 2;
            } else if (dy > 0) {
                facing = 1;
            } else {
                facing = 0;
            }
            if (attacker.getFacing() == facing)
                return true;
        }
        return false;
    }

    public boolean canInteract(Sprite sprite, Monster3 monster) {
        int x = sprite.x;
        int y = sprite.y;
        Bounds box = Animation.getBounds(this.coordConverter.getImage(sprite.sheetIndex, sprite.subIndex),
                sprite.frame, sprite.dir);
        // The monster area is taken as a raw rectangle at its x and y, with no frame bounds. A
        // monster facing of 4 accepts the player from any direction.
        if (GameUtil.rectsOverlap(x + box.left, y + box.top, box.width, box.height, monster.x, monster.y, monster.width,
                monster.height)) {
            if (monster.facing == sprite.getFacing() || monster.facing == 4)
                return true;
        }
        return false;
    }

    public void update() {
        // All lists and images are released and instance is cleared, so no other method here may
        // run on this object afterwards.
        this.textLines = null;
        this.backgroundImage = null;
        this.actors = null;
        this.blockers = null;
        this.pendingItems = null;
        this.effectsList = null;
        this.hitList = null;
        this.deadList = null;
        this.decorations = null;
        this.collectedRecords = null;
        this.droppedItems = null;
        this.effects = null;
        this.tileMap = null;
        this.coordConverter.releaseImages();
        this.cursorSprite = null;
        this.killCounts = null;
        this.mapLoader = null;
        this.npcs = null;
        this.questDone = null;
        this.currentActions = null;
        this.fallbackPath = null;
        this.activeKeys = null;
        this.garbage = null;
        this.hitSprite = null;
        this.mpBarSprite = null;
        this.deathSprite = null;
        this.iconSprite = null;
        this.selectSprite = null;
        this.titleImage = null;
        this.hudSprite = null;
        this.heroSprite = null;
        this.chestSprite = null;
        this.iconImage = null;
        this.frontImage = null;
        this.backImage = null;
        this.borderImage = null;
        this.background = null;
        this.frameSprite = null;
        this.bgImage = null;
        this.buttonImage = null;
        this.bufferImage = null;
        instance = null;
    }

    public void onPointerPressed(int x, int y) {
        int key = 0;
        if (state == 1) {
            // Checks the two right-hand 16x16 buttons, spaced 21 pixels apart from canvasWidth -
            // 70, 24 pixels above the bottom. For example, on a 240-wide canvas they sit at x 170
            // and 191.
            for (int i = 0; i < 2; i++) {
                // A hit is queued on the next pass. A hit on the last button leaves the loop and
                // is queued once at the end.
                if (key != 0) {
                    canvas.queueAction(key);
                    return;
                } else if (GameUtil.pointInRect(canvas.canvasWidth - 70 + i * 21, canvas.canvasHeight - 24, 16, 16, x,
                        y)) {
                    switch (i) {
                        case 0:
                            key = 131072;
                            break;
                        case 1:
                            key = 262144;
                            break;
                    }
                }
            }
            for (int i = 0; i < 4; i++) {
                if (key != 0) {
                    canvas.queueAction(key);
                    return;
                } else if (GameUtil.pointInRect(65 + 21 * i, canvas.canvasHeight - 24, 16, 16, x, y)) {
                    switch (i) {
                        case 0:
                            key = 256;
                            break;
                        case 1:
                            key = 1024;
                            break;
                        case 2:
                            key = 16384;
                            break;
                        case 3:
                            key = 65536;
                            break;
                    }
                }
            }
        }
        // Any tap that hits no button, or any tap outside state 1, queues key 4096.
        if (key == 0)
            key = 4096;
        canvas.queueAction(key);
    }

    public void onPointerDragged(int x, int y) {
    }

    public void onPause() {
    }
}
