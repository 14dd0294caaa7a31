import java.util.Vector;
import javax.microedition.lcdui.Image;

public class GameScreen implements Screen {

    static GameScreen instance = null;
    static MainCanvas canvas = null;
    static SoundManager audioPlayer = null;
    static boolean audioEnabled = false;
    static int mapId = 1;

    Player2 player;
    ActionTable activeScene = null;

    Vector actors = new Vector();
    Vector conditions = new Vector(3, 3);
    Vector blockers = new Vector();
    Vector pendingItems = new Vector(3);
    Vector effectsList = new Vector(5);
    Vector attackTargets = new Vector(5);
    Vector deadList = new Vector(5);
    Vector decorations = new Vector();
    Vector savedRecords = new Vector(5);
    Vector droppedItems = new Vector(5);
    Vector effects = new Vector(5);
    int[][] killCounts = { { -1, 0 } };
    Vector npcs = new Vector();
    Vector questDone = new Vector();
    Vector currentActions = null;
    Vector fallbackPath = null;
    Vector activeKeys = new Vector();
    Vector collectedRecords = new Vector();
    ActionList currentAction = null;
    boolean paused = false;
    public boolean idleEnabled = true;
    public int idleTicks = 0;
    int[] reputation = null;
    static int coins = 2000;
    boolean rebirthPending = false;
    int rebirthCount = 0;
    int menuIndex = 0;
    String items[];
    int menuItems[];
    int labels[] = null;
    Vector activeBuffs = new Vector(3);
    Vector dialogs = new Vector();
    Vector chatLog = new Vector();
    boolean dialogVisible;
    String bottomLines[] = null;
    boolean bottomActive;
    String caption, mapData;
    String[] textLines = null;
    static Image startImage;
    Image background, img2;
    String endText;

    int cellSize = 40, cellGap = 10, moveX, moveY, columns, gridRows;
    int columnWidths[] = null;
    int scrollY, animFrame, charIndex;
    Animation heroSprite;
    ShopMenu shopDialog = null;
    ComposeMenu composeDialog;
    boolean busy;
    int combatState, shakeTime;
    boolean blank, dead;
    int[][] taskTable;
    int mapOffsetY = -1;
    boolean autoSave = false;

    // Executes the current script action; most actions then advance to the next one.
    public void runCommand() {
        // Runs one script action per call. Most actions advance to the next action at the end; the
        // types listed in the final check leave currentAction in place.
        if (currentAction == null) {
            return;
        }

        switch (currentAction.type) {
        case 0:
            resetAndShow();
            break;
        case 1:
            acquireTask();
            break;
        case 2:
            enterState(mapId, player.x, player.y, player.getFacing(), false);
            break;
        case 3:
            if (ItemTypes.tasks[currentAction.value].state != 0) {
                ItemTypes.tasks[currentAction.value].state = currentAction.amount;
            }
            break;
        case 4:
            pushState((byte) 4);
            enterMap();
            break;
        case 5:
            loadPortrait();
            break;
        case 6:
            switchToAction(currentAction.value);
            break;
        case 7:
            registerKeyPress();
            break;
        // Falls through into case 8, so type 10 also pushes state 5 after loading its target.
        // Neither type advances at the end.
        case 10:
            loadActionTarget();
        case 8:
            pushState((byte) 5);
            break;
        case 9:
            pushState((byte) 6);
            applyMotionFlags();
            break;
        case 11:
            // A value of -1 with an empty bag shows a message instead of opening the shop, and the
            // script still advances.
            if (currentAction.value == -1 && instance.player.items.size() == 0) {
                addWrappedText("背包为空");
                break;
            }
            pushState((byte) 7);
            // The shop dialog is built only once. Later type 11 actions reuse it, even if their
            // value differs.
            if (shopDialog == null) {
                shopDialog = new ShopMenu(this, currentAction.value);
            }
            break;
        case 12:
            pushState((byte) 8);
            items = currentAction.names;
            menuItems = currentAction.values;
            menuIndex = 0;
            break;
        case 13:
            tryAction();
            break;
        case 14:
            checkGold();
            break;
        case 15:
            loseItem();
            break;
        case 16:
            loseGold(currentAction.value);
            break;
        case 17:
            gainItem(currentAction.arg1, currentAction.arg2, currentAction.arg3, true);
            break;
        case 18:
            gainGold(currentAction.value, true);
            break;
        case 19:
            enterStage();
            break;
        case 20:
            completeTask();
            break;
        case 21:
            showMessage();
            break;
        case 22:
            setVars();
            break;
        case 23:
            addRecord();
            break;
        case 24:
            removeItem();
            break;
        case 25:
            removeActiveKey();
            break;
        case 27:
            pushState((byte) 11);
            clearFlags();
            break;
        case 28:
            player.restoreFull();
            break;
        case 29:
            // Counts down once per call. The return after nextAction matters: without it, the
            // final check would read the next action's type and could advance a second time.
            currentAction.value--;
            if (currentAction.value <= 0) {
                nextAction();
                return;
            }

            break;
        case 30:
            updateRecords();
            break;
        case 31:
            removeRecord();
            break;
        case 32:
            grantReward();
            break;
        case 33:
            addTrackedId(currentAction.value);
            break;
        case 34:
            removeTrackedId(currentAction.value);
            break;
        case 35:
            rebirthPending = true;
            rebirthCount = currentAction.value;
            break;
        case 36:
            rebirthPending = false;
            rebirthCount = 0;
            break;
        case 37:
            abandonTask();
            break;
        case 38:
            player.resetBaseStats();
            break;
        case 39:
            restartLevel();
            break;
        case 40:
            showResult();
            break;
        case 41:
            shakeTime = currentAction.value;
            break;
        case 42:
            showEndScreen(currentAction.value);
            break;
        case 43:
            addTasks();
            break;
        case 44:
            removeTask();
            break;
        case 45:
            applyConfig();
            break;
        case 46:
            checkItemOwned();
            break;
        case 47:
            pushState((byte) 14);

            moveX = currentAction.value;
            moveY = currentAction.y;
            break;
        case 48:
            selectMoveAction();
            break;
        case 49:
            pushState((byte) 15);

            applyJumpTargets();
            break;
        case 50:
            applyVarChanges();
            break;
        case 51:
            composeDialog = new ComposeMenu(this);
            composeDialog.initialize();
            pushState((byte) 17);
            break;
        case 52:
            canvas.clearKeys();

            canvas.addKeyMask(currentAction.value);
            break;
        case 53:
            canvas.clearKeys();
            break;
        case 54:
            player.addExperience(currentAction.value);
            break;
        case 55:
            // Each type 55 action flips blank.
            if (!blank) {
                blank = true;
            } else {
                blank = false;
            }
            break;
        case 56:
            checkLevel();
            break;
        case 57:
            updateFlags();
            break;
        case 58:
            // Only 0 unlocks input. Any other value locks it. Pending keys are cleared either way.
            if (currentAction.value == 0) {
                canvas.inputLocked = false;
            } else {
                canvas.inputLocked = true;
            }
            canvas.clearKeys();
            break;
        case 59:
            // Only a value of 1 enables idle handling. Anything else disables it.
            if (currentAction.value == 1) {
                idleEnabled = true;
            } else {
                idleEnabled = false;
            }
            break;
        case 60:
            audioPlayer.playTrack((byte) currentAction.value, currentAction.amount);
            break;
        case 61:
            clearPending(currentAction.value);
            break;
        case 62:
            checkReputation();
            break;
        case 63:
            gainReputation();
            break;
        case 64:
            loseReputation();
            break;
        case 65:
            startTask();
            break;
        case 66:
            applyPositions();
            break;
        case 67:
            checkPartySize();
            break;
        case 68:
            loadMapData();
            break;
        case 69:
            loadBanner(currentAction.text);
            break;
        case 70:
            setMenuVisible(currentAction.value);
            break;
        default:
            break;
        }

        // A type 0 action is swapped for a fresh ActionList built from ++animFrame and 19, with
        // paused set. It returns before nextAction.
        if (currentAction.type == 0) {
            paused = true;
            currentAction = new ActionList(++animFrame, 19);
            return;
        }

        // These types leave the script waiting on the current action. Some other step has to
        // advance it.
        if (currentAction.type != 8 && currentAction.type != 10 && currentAction.type != 27
                && currentAction.type != 29 && currentAction.type != 47) {
            nextAction();
        }
    }

    public void loadMapData() {
        // A value of zero or below turns auto-save off and drops the map text. Otherwise the
        // offset is value * 25, so 2 gives 50. The file name is built from mapId, so map 3 reads
        // "/maps/3jb.txt".
        if (currentAction.value <= 0) {
            mapData = null;
            autoSave = false;
            mapOffsetY = -1;
        } else {
            autoSave = true;
            mapOffsetY = currentAction.value * 25;
            StringBuffer buffer = new StringBuffer("/maps/");
            buffer.append((mapId) + "jb.txt");
            mapData = canvas.readText(buffer.toString());
        }

    }

    public void applyConfig() {
        Config.setOption(currentAction.value);
    }

    public void clearPending(int type) {

        // 0 clears the chat log, 1 the caption, 2 the bottom lines. Other values do nothing.
        switch (type) {
        case 0:
            chatLog.removeAllElements();
            dialogVisible = false;
            break;
        case 1:
            caption = null;
            bottomActive = false;
            break;
        case 2:
            bottomLines = null;
            bottomActive = false;
            break;
        default:
            break;
        }

    }

    public void resetAndShow() {
        caption = null;
        bottomLines = null;

        loadLevelResources();
        setProgress(0, false);

        enterState(currentAction.value, currentAction.arg1, currentAction.arg2, currentAction.arg4, true);
    }

    public void startTask() {
        int[] item = new int[7];
        int i;
        // Each taskTable row holds 7 ints. [0] is matched against the action value, [1] indexes
        // ItemTypes.tasks, [2] is the task state required, and [3..6] are the map, x, y and facing
        // passed to enterState.
        for (i = 0; i < taskTable.length; i++) {
            item = taskTable[i];
            if (item[0] == currentAction.value && ItemTypes.tasks[item[1]].state == item[2]) {
                break;
            }
        }

        // No row matched, so the task is not active. A message is shown and nothing is loaded.
        if (i == taskTable.length) {
            addWrappedText("还未接到任务");
            return;
        }

        caption = null;
        bottomLines = null;

        loadLevelResources();
        setProgress(0, false);

        enterState(item[3], item[4], item[5], item[6], true);
    }

    public void addTasks() {
        Sprite task;
        for (int i = 0; i < currentAction.entries.length; i++) {
            // Entry columns: [2] sprite type, [0], [3], [4], [5] and [1] go to the Sprite
            // constructor, [6] is the repeat count, and [7] == 1 marks it cyclic.
            task = new Sprite(this, (byte) currentAction.entries[i][2], currentAction.entries[i][0],

            currentAction.entries[i][3], currentAction.entries[i][4], 0, currentAction.entries[i][5], (byte) 4,
                    currentAction.entries[i][1], 0);

            task.repeatCount = currentAction.entries[i][6];
            if (currentAction.entries[i][7] == 1) {
                task.cyclic = true;
            }

            effects.addElement(task);
        }

    }

    public void removeTask() {
        if (!effects.isEmpty()) {
            // Only the first sprite of the given type is removed.
            for (int i = 0; i < effects.size(); i++) {
                if (((Sprite) effects.elementAt(i)).type == currentAction.value) {
                    effects.removeElementAt(i);
                    break;
                }
            }
        }
    }

    public void resetAll() {
        canvas.soundPaused = true;

        player.canFastMove = false;
        player.resetDirection();
        player.kind = 4;

        MainCanvas.pendingScreen = 1;

        if (audioEnabled) {
            audioPlayer.playTrack((byte) 1, -1);
        }

        chatLog.removeAllElements();
        dialogs.removeAllElements();
        activeBuffs.removeAllElements();
        bottomLines = null;
        caption = null;
        npcs.removeAllElements();
        questDone.removeAllElements();
        currentActions = null;

        fallbackPath = null;
        activeKeys.removeAllElements();

        collectedRecords.removeAllElements();
        actors.removeAllElements();
        blockers.removeAllElements();
        pendingItems.removeAllElements();
        player.targetId = -1;
        effectsList.removeAllElements();
        attackTargets.removeAllElements();
        deadList.removeAllElements();
        decorations.removeAllElements();
        savedRecords.removeAllElements();
        droppedItems.removeAllElements();

    }

    public void showEndScreen(int kind) {
        chatLog.removeAllElements();
        dialogs.removeAllElements();
        activeBuffs.removeAllElements();
        bottomLines = null;
        caption = null;
        npcs.removeAllElements();
        questDone.removeAllElements();
        currentActions = null;

        fallbackPath = null;
        activeKeys.removeAllElements();

        collectedRecords.removeAllElements();
        actors.removeAllElements();
        blockers.removeAllElements();
        pendingItems.removeAllElements();
        player.targetId = -1;

        effectsList.removeAllElements();
        attackTargets.removeAllElements();
        deadList.removeAllElements();
        decorations.removeAllElements();
        savedRecords.removeAllElements();
        droppedItems.removeAllElements();

        scrollY = canvas.canvasHeight;

        // This local shadows the endText field, so the field is not set here.
        String endText = null;

        img2 = null;

        // Kind 0 uses the first ending art and text. Kind 2 uses the second art with a fixed
        // message. Any other kind uses the second art with "/over2".
        if (kind == 0) {
            img2 = GameUtil.reloadImage(img2, "/menu/end1.png");
            endText = canvas.readText("/over1");
        } else {
            img2 = GameUtil.reloadImage(img2, "/menu/end2.png");
            if (kind == 2) {
                endText = "你没能抵挡住机械军团的进攻，光荣牺牲了，帝国的未来还有谁能拯救……";
            } else {
                endText = canvas.readText("/over2");
            }

        }
        textLines = GameUtil.wrapText(endText.substring(1, endText.length()), canvas.getWidth() - 10, canvas);

        pushState((byte) 18);

        // Only kind 2 skips the display mode bump and the save to slot 99.
        if (kind != 2) {
            MainCanvas.displayMode++;

            SaveManager sm = new SaveManager(instance, canvas);
            sm.saveSlot(99);
            sm = null;
        }

    }

    public void showResult() {
        SaveManager sm = new SaveManager(instance, canvas);
        sm.saveSlot(currentAction.value);
        sm = null;
    }

    public void addTrackedId(int value) {
        int i;
        // killCounts rows are {id, count}. An id of -1 marks a free row. An id already present is
        // not added again.
        for (i = 0; i < killCounts.length; i++) {
            if (killCounts[i][0] == value) {
                break;
            }
        }

        if (i == killCounts.length) {
            int j;
            // A free row is reused before the array is grown by one row.
            for (j = 0; j < killCounts.length; j++) {
                if (killCounts[j][0] == -1) {
                    killCounts[j][0] = value;
                    break;
                }
            }

            if (j == killCounts.length) {
                int[] temp = new int[2];

                temp[0] = value;
                temp[1] = 0;

                killCounts = GameUtil.appendRow(killCounts, temp);

            }
        }

    }

    public void removeTrackedId(int value) {
        for (int i = 0; i < killCounts.length; i++) {
            if (killCounts[i][0] == value) {
                // The row is freed, not removed, so its count resets and addTrackedId can reuse
                // it.
                killCounts[i][0] = -1;
                killCounts[i][1] = 0;
                break;
            }

        }

    }

    public void grantReward() {
        // Value 0 grants stat points and syncs the shown total. Any other value grants skill
        // points.
        if (currentAction.value == 0) {
            player.statPoints += currentAction.amount;
            player.statPointsTotal += currentAction.amount;

            player.statPointsShown = player.statPointsTotal;
        } else {
            player.skillPoints += currentAction.amount;

            player.skillPointsTotal += currentAction.amount;
        }

        StringBuffer buffer = new StringBuffer("奖励$");
        if (currentAction.value == 0) {
            buffer.append("属性点/  *");
        } else {
            buffer.append("技能点/  *");
        }
        buffer.append((currentAction.amount));
        buffer.append("/  点");
        addWrappedText(buffer.toString());
    }

    public void addRecord() {
        int i, j;
        int[] item;
        boolean isNew = true;

        j = collectedRecords.size();

        for (i = 0; i < j; i++) {
            item = (int[]) collectedRecords.elementAt(i);
            // Records match on their first three ints. A duplicate is ignored. The action's own
            // array is stored, not a copy.
            if (item[0] == currentAction.values[0] && item[1] == currentAction.values[1]
                    && item[2] == currentAction.values[2]) {
                isNew = false;
                break;
            }
        }

        if (isNew) {
            collectedRecords.addElement(currentAction.values);
        }
    }

    public void removeRecord() {
        int[] item;
        int i, j;

        j = droppedItems.size();

        for (i = 0; i < j; i++) {
            item = (int[]) droppedItems.elementAt(i);
            if (item[0] == currentAction.value) {
                droppedItems.removeElementAt(i);
                // Every matching record is removed. Stepping i and j back keeps the shifted next
                // element from being skipped.
                i--;
                j--;
            }
        }
    }

    public void updateRecords() {

        int[] item;
        int i, j, k;

        k = droppedItems.size();

        for (i = 0; i < currentAction.entries.length; i++) {
            for (j = 0; j < k; j++) {
                item = (int[]) droppedItems.elementAt(j);
                // Entries match on their first three ints. A match only has its [3] overwritten.
                if (item[0] == currentAction.entries[i][0] && item[1] == currentAction.entries[i][1]
                        && item[2] == currentAction.entries[i][2]) {
                    item[3] = currentAction.entries[i][3];
                    break;
                }
            }

            if (j == k) {
                // The action's entry array itself is stored. Growing k lets later entries in the
                // same action match it.
                droppedItems.addElement(currentAction.entries[i]);
                k++;
            }
        }
    }

    public void removeItem() {
        int i, j;
        int[] item;

        j = collectedRecords.size();

        for (i = 0; i < j; i++) {
            item = (int[]) collectedRecords.elementAt(i);
            // Removes only the first record matching the first three ints.
            if (item[0] == currentAction.values[0] && item[1] == currentAction.values[1]
                    && item[2] == currentAction.values[2]) {
                collectedRecords.removeElementAt(i);
                break;
            }
        }
    }

    public void setVars() {
        int i, j, k;
        Monster2 monster;

        // With no entries, every actor and the player gets targetIndex -1 and is made visible
        // again.
        if (currentAction.entries == null) {
            j = actors.size();
            for (i = 0; i < j; i++) {
                ((Monster2) actors.elementAt(i)).targetIndex = -1;
                ((Monster2) actors.elementAt(i)).visible = true;
            }

            player.targetIndex = -1;
            player.visible = true;
        } else {
            j = actors.size();
            for (k = 0; k < currentAction.entries.length; k++) {
                for (i = 0; i < j; i++) {
                    monster = (Monster2) actors.elementAt(i);
                    if (currentAction.entries[k][0] == 0) {
                        player.targetIndex = currentAction.entries[k][1];
                        break;
                    }

                    if (monster.type == currentAction.entries[k][0]) {
                        monster.targetIndex = currentAction.entries[k][1];
                        break;
                    }
                }
            }
        }

    }

    public void applyVarChanges() {
        int i, j, k;
        int[] item;
        Monster2 monster;

        j = actors.size();

        for (k = 0; k < currentAction.entries.length; k++) {
            item = currentAction.entries[k];
            if (currentAction.entries[k][0] == 0) {
                player.adjustStat(currentAction.entries[k][1], 0, -1);
                break;
            }

            for (i = 0; i < j; i++) {
                monster = (Monster2) actors.elementAt(i);
                if (currentAction.entries[k][0] == monster.type) {
                    monster.adjustStat(currentAction.entries[k][1], 0, -1);
                    break;
                }
            }
        }

    }

    public void updateFlags() {
        int i, k, limit;
        int[] record;
        for (k = 0; k < currentAction.entries.length; k++) {
            i = 0;

            limit = conditions.size();
            while (i < limit) {
                record = (int[]) conditions.elementAt(i);
                // An entry value of -1 deletes the matching condition. Any other value overwrites
                // it, or adds the entry if the id is absent.
                if (record[0] == currentAction.entries[k][0]) {
                    if (currentAction.entries[k][1] == -1) // 删除
                    {
                        conditions.removeElementAt(i);
                        // The step back re-runs this entry against the shortened list. It then
                        // finds no match, and the -1 check keeps it from being added.
                        k--;
                    } else {
                        record[1] = currentAction.entries[k][1];
                    }

                    break;
                }

                i++;
            }

            if (i == limit) {
                if (currentAction.entries[k][1] != -1) {
                    conditions.addElement(currentAction.entries[k]);
                }
            }
        }
    }

    public void acquireTask() {
        ItemTypes.tasks[currentAction.value].state = 1;

        ItemTypes.tasks[currentAction.value].isNew = false;

        String type = "主线任务 *";
        // Tasks below mainTaskCount are main tasks tracked in lastSelected. Side tasks are flagged
        // in itemCounts at an offset. With mainTaskCount 10, task 12 uses itemCounts[2].
        if (currentAction.value < ItemTypes.mainTaskCount) {
            player.lastSelected = currentAction.value;
        } else {
            player.itemCounts[currentAction.value - ItemTypes.mainTaskCount] = 1;
            type = "支线任务 $";
        }

        StringBuffer buffer = new StringBuffer("得到");

        buffer.append(type);
        buffer.append(ItemTypes.tasks[currentAction.value].title);
        buffer.append("/ 任务");

        addWrappedText(buffer.toString());

        // Only the first reward id gets a kill counter.
        if (ItemTypes.tasks[currentAction.value].rewardIds != null) {
            addTrackedId(ItemTypes.tasks[currentAction.value].rewardIds[0]);
        }
    }

    public void abandonTask() {
        ItemTypes.tasks[currentAction.value].isNew = false;
        ItemTypes.tasks[currentAction.value].state = 0;

        if (currentAction.value < ItemTypes.mainTaskCount) {
            player.lastSelected = -1;
        } else {
            player.itemCounts[currentAction.value - ItemTypes.mainTaskCount] = 0;
        }
    }

    public void completeTask() {
        // A task only becomes finished (-1) if it was started. The message and bookkeeping below
        // run either way.
        if (ItemTypes.tasks[currentAction.value].state != 0) {
            ItemTypes.tasks[currentAction.value].isNew = true;
            ItemTypes.tasks[currentAction.value].state = -1;
        }

        String type = "主线任务 *";
        if (currentAction.value < ItemTypes.mainTaskCount) {
            player.lastSelected = -1;
        } else {
            player.itemCounts[currentAction.value - ItemTypes.mainTaskCount] = 0;
            type = "支线任务 $";
        }

        StringBuffer buffer = new StringBuffer("完成");

        buffer.append(type);
        buffer.append(ItemTypes.tasks[currentAction.value].title);
        buffer.append("/ 任务");

        addWrappedText(buffer.toString());

        if (ItemTypes.tasks[currentAction.value].rewardIds != null) {
            removeTrackedId(ItemTypes.tasks[currentAction.value].rewardIds[0]);
        }
    }

    public void showMessage() {
        switch (currentAction.value) {
        case 0:
            addWrappedText(currentAction.text);
            break;
        case 1:
            addLine(currentAction.text);
            break;
        case 2:
            setCaption(currentAction.text, false);
            break;
        default:
            addWrappedText(currentAction.text);
            break;
        }

    }

    public void enterStage() {
        activeBuffs.removeAllElements();

        if (paused) {
            paused = false;
        }

        animFrame = currentAction.value;

        // cellGap resets to 0 first, so unknown modes keep the previous cellSize with no gap.
        cellGap = 0;
        switch (animFrame) {
        case 0:
            cellSize = 0;
            cellGap = 20;
            break;
        case 1:
            cellSize = 20;
            cellGap = 20;
            break;
        case 2:
        case 4:
            cellSize = 0;
            cellGap = 16;
            break;
        case 3:
        case 5:
            cellSize = 16;
            cellGap = 16;
            break;
        case 6:
        case 7:
        case 8:
        case 9:
            cellSize = 20;
            cellGap = 20;
            break;
        default:
            break;
        }

        // Divides by cellGap when cellSize is 0. With width 240 and cellSize 20 this gives 240 /
        // 20 + 1 = 13 columns. The + 1 covers a partial last column.
        columns = canvas.canvasWidth / ((cellSize == 0) ? cellGap : cellSize) + 1;

        // Modes 6 to 9 get per-column widths. Modes 7 and 9 start every column at full cellSize,
        // while 6 and 8 start at 0.
        if (animFrame == 6 || animFrame == 7 || animFrame == 8 || animFrame == 9) {
            columnWidths = new int[columns];
        }

        if (animFrame == 7 || animFrame == 9) {
            for (int i = 0; i < columnWidths.length; i++) {
                columnWidths[i] = cellSize;
            }
        }

        gridRows = canvas.canvasHeight / ((cellSize == 0) ? cellGap : cellSize) + 1;
        pushState((byte) 9);
    }

    public void loseGold(int value) {
        coins -= value;

        StringBuffer buffer = new StringBuffer("失去 #");

        buffer.append(value);
        buffer.append("/金币");
        addWrappedText(buffer.toString());
    }

    public void loseReputation() {
        reputation[currentAction.amount] -= currentAction.value;

        StringBuffer buffer = new StringBuffer("失去 #");

        buffer.append(currentAction.value);
        buffer.append("/ 声望");
        addWrappedText(buffer.toString());
    }

    public void gainGold(int value, boolean show) {
        coins += value;

        StringBuffer buffer = new StringBuffer("得到 #");

        buffer.append(value);
        buffer.append("/金币");
        if (show) {
            addWrappedText(buffer.toString());
        } else {
            addLabel(buffer.toString());
        }
    }

    public void gainReputation() {
        reputation[currentAction.amount] += currentAction.value;

        StringBuffer buffer = new StringBuffer("声望加 #");

        buffer.append(currentAction.value);
        addWrappedText(buffer.toString());
    }

    public void gainItem(int type, int id, int amount, boolean show) {
        int amt = amount;

        MagicState obj = IconTable.newItemRef(type, id);

        if (IconTable.itemTypes[obj.typeIndex].stackable == 0) {
            // Non-stackable items are added once per unit.
            for (int i = 0; i < amt; i++) {
                player.addItem(obj);
            }
        } else {
            // stackable items are added in stacks of at most 50
            while (amt > 0) {
                // 120 units become stacks of 50, 50 and 20. The message still reports the full
                // amount.
                if (amt > 50) {
                    obj.value = 50;

                    amt -= 50;
                } else {
                    obj.value = amt;
                    amt -= obj.value;
                }

                player.addItem(obj);
            }
        }

        StringBuffer buffer = new StringBuffer("得到 @");

        buffer.append(IconTable.getItemInfoAt(type, id).name);

        if (amount == 1) {
            buffer.append("/");

        } else {
            buffer.append("/ x ");
            buffer.append(amount);
        }
        if (show) {
            addWrappedText(buffer.toString());
        } else {
            addLabel(buffer.toString());
        }

        obj = null;
    }

    public void loseItem() {
        // The message is built before consuming. It is only shown if consumeItems succeeds.
        StringBuffer buffer = new StringBuffer("失去 @");

        buffer.append(IconTable.getItemInfoAt(currentAction.arg1, currentAction.arg2).name);

        if (!player.consumeItems(currentAction.arg1, currentAction.arg2, currentAction.arg3)) {
            addWrappedText("无或不够此物品");

        } else {
            // An amount of -99 is shown without a count, the same as 1.
            if (currentAction.arg3 == 1 || currentAction.arg3 == -99) {
                buffer.append("/");

            } else {
                buffer.append("/ x ");
                buffer.append(currentAction.arg3);
            }
            addWrappedText(buffer.toString());
        }
        buffer = null;
    }

    public void checkItemOwned() {
        // Branches on a Config option, not on the inventory. arg1 is taken when enabled and arg2
        // otherwise.
        if (Config.isEnabled(currentAction.value)) {
            switchToAction(currentAction.arg1);
        } else {
            switchToAction(currentAction.arg2);
        }
    }

    public void checkReputation() {
        // Jumps to arg1 when reputation[value] is at least arg4, and to arg2 otherwise.
        if (currentAction.arg4 <= reputation[currentAction.value]) {
            switchToAction(currentAction.arg1);
        } else {
            switchToAction(currentAction.arg2);
        }
    }

    public void checkGold() {
        // The threshold is inclusive. Exactly value coins takes arg1.
        if (currentAction.value <= coins) {
            switchToAction(currentAction.arg1);
        } else {
            switchToAction(currentAction.arg2);
        }
    }

    public void checkLevel() {
        if (currentAction.value <= player.level) {
            switchToAction(currentAction.arg1);
        } else {
            switchToAction(currentAction.arg2);
        }
    }

    public void checkPartySize() {
        // Counts entries in blockers. Reaching arg3 takes arg1, and fewer takes arg2.
        if (blockers.size() >= currentAction.arg3) {
            switchToAction(currentAction.arg1);
        } else {
            switchToAction(currentAction.arg2);
        }
    }

}
