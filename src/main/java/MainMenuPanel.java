/*
 * Draws and drives an in-game menu over the map. It has a tab strip of five entries, and behind
 * each entry a page: distributing attribute points, browsing the bag and equipment, moving through
 * and learning skills, reading side tasks, and options for saving, sound, help and quitting. The
 * host calls openMenu once, then update for key input and paint each frame, plus tickAnimation for
 * the option highlight. state selects the tab strip (-1) or a page (0 to 4); update routes keys to
 * that page's handle method and paint to its paint method. Each enter method loads a page's images
 * and resets the shared cursor, step and label fields, which every page reuses with its own
 * meaning, and each leave method drops them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenuPanel {
    
    /**
     * Host screen supplying the player, map drawing, caption and bottom text output, and the state
     * stack that closeMenu pops.
     */
    private GameScreen game;
    

    /**
     * -1 shows the tab strip; 0 to 4 is the open page, copied from menuIndex when a tab is
     * confirmed, so it matches the cases in paint and update.
     */
    private int state = -1;
    /**
     * Sub-stage inside the open page, reset by each enter method. On the item page 0 is browsing,
     * 1 the action popup and 3 the hotkey popup; on the skill page 1 is the popup; on options 1 is
     * a chosen entry and 2 the save confirmation.
     */
    private int step = 0;
    /**
     * Highlighted index shared by all pages, each with its own range: 0 to 3 on the attribute
     * rows, 0 or 1 in confirm dialogs, the selected skill's index on the skill page, the task row,
     * 0 to 2 over save slots and 0 to 4 on the option list.
     */
    private int cursor = 0;
    

    private Animation backgroundAnim = null;

    /**
     * Action of backgroundAnim playing behind an open page; paint sets it to 0 or 1 each time the
     * current action reaches its last frame.
     */
    private int backgroundAction = 0;
    private int backgroundFrame = 0;
    
    /**
     * Index of the first bag cell shown; the three rows of five show itemList entries scrollOffset
     * to scrollOffset + 14, and every assignment keeps it a multiple of 5.
     */
    private int scrollOffset = 0;
    

    private Animation packageAnim = null;
    

    /**
     * packageAnim action: 5 opening, 6 closing, 8 and 7 tab changes backwards and forwards, and 0
     * to 4 the resting pose for menuIndex. menuAnimTick counts paints, and the drawn frame is
     * menuAnimTick / 3.
     */
    int menuAnimId = 0;
    int menuAnimTick = 0;
    
    /**
     * Top-left of the page content: the canvas centred on frame 0 of the background animation,
     * then moved 13 left and 15 up. All page drawing offsets are relative to it.
     */
    int originX = 0;
    int originY = 0;
    
    /**
     * Shared by the attribute and item pages, which load different label images into
     * amountLabelImage.
     */
    private Image amountBoxImage = null;
    private Image amountLabelImage = null;
    private Image engFont = null;
    private Image stateFont = null;
    private Image numFont = null;
    
    private Animation itemsAnim = null;
    /**
     * Bag tab 0 to 3, passed to getItemsByType to fill itemList; tab 0 also enables the stat
     * comparison in paintItems.
     */
    private int bagTab = 0;
    private Vector itemList = null;
    /**
     * slotIndex is 0 to 5 into player.equipped, listIndex an index into itemList. focusArea is 0
     * for the tab strip, 1 for the equipment grid and 2 for the bag grid.
     */
    private int slotIndex = 0;
    private int listIndex = 0;
    private int focusArea = 0;
    /**
     * Item under the highlight, refreshed at the end of handleItemKeys from the focused grid and
     * read by the popup actions.
     */
    private MagicState selectedItem = null;
    /**
     * Popup labels for the item and skill pages; runAction and runSkillAction choose what to do by
     * comparing the chosen label's text.
     */
    private String[] actionLabels = null;
    

    private Image skillPointImage = null;
    /**
     * Drawn position of the skill tree. It eases toward treeRestPos, and skill navigation is only
     * accepted once the two are equal.
     */
    private int[] treePos = {100, 100};
    /**
     * Point that treePos eases toward: the box centre during the entry slide, otherwise the
     * position treePos had before the last skill move.
     */
    private int[] treeRestPos = new int[2];
    /**
     * Set by enterSkills and cleared by paintSkills once the entry slide lands.
     */
    public boolean treeSliding = false;
    private ItemData selectedSkill = null;
    /**
     * Skill found by a navigation key, adopted by moveToSkill as the new selection.
     */
    private ItemData pendingSkill = null;
    
    /**
     * Reused with a different meaning per page: the highlighted popup row on the skill page, the
     * first visible row of the task list, and the chosen entry (0 to 4) on the option page.
     */
    private int actionIndex = 0;
    private String[] skillDescLines = null;
    /**
     * Pixels the skill description has scrolled up; paintSkills adds one per paint and moveToSkill
     * resets it.
     */
    private int textScroll = 0;
    

    private Image taskFont = null;
    /**
     * taskRows is how many task rows fit in 76 pixels and taskRowHeight the height of each;
     * taskHeaderFocus is true while the current-task box, not the list, is highlighted.
     */
    private int taskRows = 0;
    private int taskRowHeight = 0;
    private boolean taskHeaderFocus = true;
    
    private Image optionMenuImage = null;
    private Animation optionAnim = null;
    private Image optionSetImage = null;

    /**
     * Frame and action of optionAnim on the highlighted option or save-slot row; tickAnimation
     * advances them, and cursor moves on the list and slot views reset them to 0.
     */
    private int optionFrame = 0;
    private int optionAction = 0;
    
    private final int stateOne = 1;
    private final int stateZero = 0;
    private final int stateTwo = 2;
    private final int stateThree = 3;
    private final int stateFour = 4;
    
    /**
     * Tab highlighted on the strip, 0 to 4, wrapping both ways in update.
     */
    private int menuIndex = 0;
    int pageIndex = 0;

    /**
     * Reused text lines: side task titles on the task page, save slot labels or wrapped help text
     * on the option page.
     */
    private String[] taskLines = null;
    
    /**
     * Indices into MissionCfg.tasks, parallel to taskLines on the tasks page.
     */
    private int[] taskIds = null;
    /**
     * Indexed by menuIndex for the title panel drawn above the tab strip.
     */
    private String[] tabNames = {"属性", "背包", "技能", "任务", "系统"};
    /**
     * Working copies edited on the sound page; they reach the audio player only when that page is
     * confirmed, and openMenu reloads them.
     */
    private boolean soundOn = false;
    private int volume = SoundManager.volume;
    
    /**
     * True while the skill popup lists hotkeys instead of actions, so the next confirm stores the
     * skill in a slot rather than running an action.
     */
    boolean awaitingHotkey = false;
    
    public MainMenuPanel(GameScreen game) {
        this.game = game;
    }
    
    /**
     * Starts the menu on the tab strip with the opening animation (id 5); update ignores keys
     * until paint has played it through and switched to a resting pose.
     */
    public void openMenu() {
        backgroundAnim = new Animation("/ui/menubg.ani");
        packageAnim = new Animation("/ui/menuPackage.ani");
        state = -1;
        menuAnimId = 5;
        // Example: a 240 x 320 canvas and a 176 x 208 background give 32, 56 before the shift
        // below, then 19, 41.
        originX = (GameScreen.canvas.canvasWidth - Animation.getSize(backgroundAnim, 0, 0)[0]) / 2;
        originY = (GameScreen.canvas.canvasHeight - Animation.getSize(backgroundAnim, 0, 0)[1]) / 2;
        originX -= 13;
        originY -= 15;
        actionIndex = 0;
        cursor = 0;
        menuIndex = 0;
        backgroundFrame = 0;
        step = 0;
        soundOn = GameScreen.audioEnabled;
        volume = SoundManager.volume;
    }
    

    /**
     * Attribute page entry. amountLabelImage holds swfont.png here but jbfont.png on the item
     * page, so each page must load its own images when it is entered.
     */
    public void enterAttributes() {
        amountBoxImage = GameUtil.loadImage(amountBoxImage, "/ui/sw.png");
        amountLabelImage = GameUtil.loadImage(amountLabelImage, "/ui/swfont.png");
        engFont = GameUtil.loadImage(engFont, "/ui/eng.png");
        stateFont = GameUtil.loadImage(stateFont, "/ui/statefont.png");
        numFont = GameUtil.loadImage(numFont, "/ui/num.png");
        step = 0;
    }
    
    /**
     * Drops the attribute page's images; reached only when leaving with no points pending.
     */
    public void leaveAttributes() {
        engFont = null;
        stateFont = null;
        numFont = null;
        amountBoxImage = null;
        amountLabelImage = null;
    }
    
    /**
     * Draws the player portrait, four summary values beside engFont labels, a two-column grid of
     * ten attributes and the reputation box. It then draws either the row arrow (step 0) or the
     * confirm dialog (step 1).
     */
    public void paintAttributes(Graphics g) {
        g.setColor(6439604);
        g.fillRect(originX + 36, originY + 38, 116, 64);
        g.fillRect(originX + 36, originY + 108, 116, 78);
        g.setColor(16777215);
        g.fillRect(originX + 37, originY + 39, 114, 62);
        g.fillRect(originX + 37, originY + 109, 114, 76);
        g.setColor(1663657);
        g.fillRect(originX + 38, originY + 40, 34, 60);
        g.setColor(2201841);
        g.fillRect(originX + 39, originY + 41, 32, 58);
        Animation.draw(game.animationTable.getAnimation(game.player.sheetIndex, game.player.subIndex), g, originX + 55, originY + 91, 1, 0, false);
        int row = 0;
        // engFont frames 0 to 3, 15 pixels apart, label the attack, health, mana and energy values
        // drawn further down.
        while (row < 4) {
            GameUtil.drawFrame(g, engFont, originX + 75, originY + 43 + 15 * row, 17, 8, row);
            row++;
        }
        int col;
        // Attribute index is col * 5 + row, 0 to 9; for example col 1, row 2 is attribute 7, drawn
        // 57 pixels right of the first column.
        for (col = 0; col < 2; col++) {
            row = 0;
            while (row < 5) {
                GameUtil.drawFrame(g, stateFont, originX + 41 + col * 57, originY + 112 + 15 * row, 23, 11, col * 5 + row);
                // Only attributes 0 to 3 draw a second value 47 pixels left of the main one; these
                // are the four rows in column 0 that the arrow can select for allocation.
                if (col * 5 + row < 4) {
                    game.player.drawAttribute(g, numFont, col * 5 + row, originX + 22 + col * 57, originY + 112 + 15 * row);
                }
                game.player.drawAttribute(g, numFont, col * 5 + row, originX + 69 + col * 57, originY + 112 + 15 * row, 1);
                row++;
            }
        }
        // A 43 x 15 region of the same box image is drawn just to its left, and the label and
        // value sit across both parts.
        g.drawImage(amountBoxImage, originX + 94, originY + 190, 0);
        GameUtil.drawRegion(g, amountBoxImage, 0, 0, 43, 15, 2, originX + 94 - 43, originY + 190, 0);
        g.drawImage(amountLabelImage, originX + 94 - 43 + 8, originY + 190 + 2, 0);
        GameUtil.drawDigits(g, numFont, originX + 94 - 43 + 38, originY + 190 + 4, String.valueOf(game.reputation[0]), 2, false);
        GameUtil.drawDigits(g, numFont, originX + 94, originY + 43, String.valueOf(game.player.attack), 1, false);
        GameUtil.drawDigits(g, numFont, originX + 94, originY + 58, String.valueOf(new StringBuffer(String.valueOf(game.player.health)).append("/").append(game.player.maxHealth)), 1, false);
        GameUtil.drawDigits(g, numFont, originX + 94, originY + 73, String.valueOf(new StringBuffer(String.valueOf(game.player.mana)).append("/").append(game.player.maxMana)), 1, false);
        GameUtil.drawDigits(g, numFont, originX + 94, originY + 88, String.valueOf(new StringBuffer(String.valueOf(game.player.energy)).append("/").append(game.player.maxEnergy)), 1, false);
        if (step == 0) {
            // blinkTick / 3 % 3 nudges the arrow 0, 1 or 2 pixels right, each offset held for
            // three ticks.
            g.drawImage(GameScreen.arrowIcon, originX + 83 + GameScreen.blinkTick / 3 % 3, originY + 110 + 15 * cursor, 0);
        } else if (step == 1) {
            // drawConfirm returns the position of the selected choice, and the arrow is placed 5
            // pixels above it.
            int[] pos = GameUtil.drawConfirm(game, "\u662f\u5426\u786e\u5b9a\u5c5e\u6027\u5206\u914d\uff1f", g, cursor);
            g.drawImage(GameScreen.arrowIcon, pos[0], pos[1] - 5, 0);
        }
    }
    
    /**
     * Step 0 moves the arrow over four rows and changes the allocation of the highlighted
     * attribute; step 1 is a two-choice dialog that confirms or cancels the pending points.
     */
    public void handleAttributeKeys() {
        switch (MainCanvas.pressedKeys) {
            case 1:
            case 512:
                // In the dialog the cursor only toggles between 0 and 1 instead of wrapping over
                // the four rows.
                if (step == 1 && cursor == 0) {
                    cursor = 1;
                } else {
                    cursor--;
                    if (cursor < 0) {
                        cursor = 3;
                    }
                }
                break;
            case 2:
            case 32768:
                if (step == 1 && cursor == 1) {
                    cursor = 0;
                } else {
                    cursor++;
                    if (cursor > 3) {
                        cursor = 0;
                    }
                }
                break;
            case 4:
            case 2048:
                if (step == 1 && cursor == 0) {
                    cursor = 1;
                } else if (step == 0) {
                    // At step 0, left and right take a point from or give a point to attribute
                    // cursor; the player object holds the pending change until confirmAllocation
                    // or cancelAllocation.
                    game.player.changeAllocation(cursor, -1);
                }
                break;
            case 8:
            case 8192:
                if (step == 1 && cursor == 1) {
                    cursor = 0;
                } else if (step == 0) {
                    game.player.changeAllocation(cursor, 1);
                }
                break;
            case 16:
            case 32:
            case 4096:
                // In the dialog, cursor 1 confirms and 0 cancels, and the page returns to step 0.
                // The check below runs for both steps, so a confirm at step 0 with points pending
                // opens the dialog, and the dialog opens again if points are still pending after
                // it closes.
                if (step == 1) {
                    if (cursor == 1) {
                        game.player.confirmAllocation();
                    } else {
                        game.player.cancelAllocation();
                    }
                    step = 0;
                }
                if (game.player.hasPendingPoints()) {
                    step++;
                    cursor = 0;
                }
                break;
            case 64:
                // Leaving is blocked while points are pending: the dialog opens instead, and only
                // with nothing pending are the images dropped and the tab strip shown. In the
                // dialog this key only resets the cursor.
                if (step == 0) {
                    if (game.player.hasPendingPoints()) {
                        step++;
                    } else {
                        leaveAttributes();
                        state = -1;
                    }
                }
                cursor = 0;
                break;
        }
    }
    
    /**
     * Loads the item page's images, including a label image different from the attribute page's,
     * and starts on tab 0 with the tab strip focused. slotIndex and listIndex keep their previous
     * values.
     */
    public void enterItems() {
        stateFont = GameUtil.loadImage(stateFont, "/ui/statefont.png");
        numFont = GameUtil.loadImage(numFont, "/ui/num.png");
        itemsAnim = new Animation("/ui/items.ani");
        amountBoxImage = GameUtil.loadImage(amountBoxImage, "/ui/sw.png");
        amountLabelImage = GameUtil.loadImage(amountLabelImage, "/ui/jbfont.png");
        bagTab = 0;
        scrollOffset = 0;
        step = 0;
        focusArea = 0;
        itemList = game.player.getItemsByType(bagTab);
    }
    
    /**
     * Besides dropping images, resets the focus and both indices so the next visit starts at the
     * top.
     */
    public void leaveItems() {
        stateFont = null;
        numFont = null;
        itemsAnim = null;
        amountBoxImage = null;
        amountLabelImage = null;
        selectedItem = null;
        focusArea = 0;
        slotIndex = 0;
        listIndex = 0;
    }
    
    /**
     * Draws the portrait, stats 5 to 8 with an optional comparison, the 2 x 3 equipment grid, the
     * 5 x 3 bag grid with scroll bar, the tab strip, the coin box, and the action popup at steps 1
     * and 3.
     */
    public void paintItems(Graphics g) {
        g.setColor(6439604);
        g.fillRect(originX + 36, originY + 38, 116, 66);
        g.fillRect(originX + 36, originY + 120, 116, 66);
        g.setColor(16777215);
        g.fillRect(originX + 37, originY + 39, 114, 64);
        g.fillRect(originX + 37, originY + 121, 114, 64);
        Animation.draw(game.animationTable.getAnimation(game.player.sheetIndex, game.player.subIndex), g, originX + 70, originY + 90, 1, 0, false);

        ItemDef selectedInfo = null;
        ItemDef equippedInfo = null;
        // The comparison uses selectedItem.typeIndex as the equipment slot, and it only appears on
        // bag tab 0 with the bag grid focused.
        if (focusArea == 2 && bagTab == 0) {
            selectedInfo = IconTable.getItemInfo(selectedItem);
            if (game.player.equipped[selectedItem.typeIndex] != null) {
                equippedInfo = IconTable.getItemInfo(game.player.equipped[selectedItem.typeIndex]);
            }
        }
        
        int i = 0;
        int j = 0;
        while (i < 4) {
            GameUtil.drawFrame(g, stateFont, originX + 104, originY + 43 + 15 * i, 23, 11, 5 + i);
            game.player.drawAttribute(g, numFont, i + 5, originX + 130, originY + 45 + 15 * i, 1);
            if (selectedInfo != null) {
                j = 0;
                // attributes[i + 2] pairs with attribute rows 5..8. The difference is taken against the
                // item already in that slot, and a zero difference prints nothing.
                int delta = selectedInfo.attributes[i + 2];
                if (equippedInfo != null) {
                    delta -= equippedInfo.attributes[i + 2];
                }
                if (delta > 0) {
                    GameUtil.drawDigits(g, numFont, originX + 153, originY + 45 + 15 * i, "+".concat(String.valueOf(delta)), 1, false);
                } else if (delta < 0) {
                    GameUtil.drawDigits(g, numFont, originX + 153, originY + 45 + 15 * i, String.valueOf(delta), 1, false);
                }
            }
            i++;
        }
        
        // Offsets from originX, originY of the highlighted cell; each grid sets them only when its
        // focus matches, and the popup placement below reads them.
        int highlightX = 0;
        int highlightY = 0;
        g.setColor(2201841);
        i = 0;
        while (i < 3) {
            j = 0;
            while (j < 2) {
                g.fillRect(originX + 38 + 42 * j, originY + 40 + i * 21, 20, 20);
                // Equipment slot i * 2 + j: two per row over three rows gives slots 0 to 5, the
                // range of slotIndex.
                if (game.player.equipped[i * 2 + j] != null) {
                    IconTable.drawItem(game.player.equipped[i * 2 + j], g, originX + 40 + 42 * j, originY + 42 + i * 21, true);
                }
                if (focusArea == 1 && i * 2 + j == slotIndex) {
                    highlightX = 37 + 42 * j;
                    highlightY = 39 + i * 21;
                }
                j++;
            }
            i++;
        }
        
        int size = itemList.size();
        g.setColor(2201841);
        i = 0;
        while (i < 3) {
            j = 0;
            while (j < 5) {
                g.fillRect(originX + 38 + 21 * j, originY + 122 + i * 21, 20, 20);
                // Cell index is i * 5 + j + scrollOffset; for example scrollOffset 5, row 1,
                // column 2 shows itemList entry 12. Cells past the list end stay empty.
                if (i * 5 + j + scrollOffset < size) {
                    IconTable.drawItem((MagicState) itemList.elementAt(i * 5 + j + scrollOffset), g, originX + 40 + j * 21, originY + 124 + 21 * i, true);
                }
                if (focusArea == 2 && i * 5 + j + scrollOffset == listIndex) {
                    highlightX = 37 + 21 * j;
                    highlightY = 121 + i * 21;
                }
                j++;
            }
            i++;
        }
        
        if (focusArea > 0) {
            g.setColor(11947030);
            g.drawRect(originX + highlightX, originY + highlightY, 22, 22);
            g.drawRect(originX + highlightX + 1, originY + highlightY + 1, 20, 20);
        }
        
        // With the tab strip focused, action bagTab shows which tab is current; any other focus
        // uses action 4.
        if (focusArea == 0) {
            Animation.draw(itemsAnim, g, originX + 36, originY + 120, bagTab, 0, false);
        } else {
            Animation.draw(itemsAnim, g, originX + 36, originY + 120, 4, 0, false);
        }
        
        // Thumb offset along a 53-pixel track: 53 divided by the number of rows, times rows
        // scrolled, with integer division first. Example: 23 items give 23 / 5 + 1 = 5 rows and 53
        // / 5 = 10, so scrollOffset 10 puts the thumb 20 pixels down.
        int scrollY = 53 / (itemList.size() / 5 + 1) * (scrollOffset / 5);
        g.setColor(1653907);
        g.fillRect(originX + 145, originY + 126, 3, 56);
        g.setColor(7039594);
        g.fillRect(originX + 143, originY + 124 + scrollY, 7, 7);
        g.setColor(3531651);
        g.fillRect(originX + 145, originY + 126 + scrollY, 3, 3);
        
        g.drawImage(amountBoxImage, originX + 94, originY + 190, 0);
        GameUtil.drawRegion(g, amountBoxImage, 0, 0, 43, 15, 2, originX + 94 - 43, originY + 190, 0);
        g.drawImage(amountLabelImage, originX + 94 - 43 + 8, originY + 190 + 2, 0);
        // Same box as on the attribute page, here showing GameScreen.coins.
        GameUtil.drawDigits(g, numFont, originX + 94 - 43 + 38, originY + 190 + 4, String.valueOf(GameScreen.coins), 2, false);
        
        // The box is wide enough for four characters and gets one line plus 4 pixels per label.
        // Step 3 is the hotkey popup, reached because runAction sets step 4 and then lowers it by
        // one.
        if (step == 1 || step == 3) {
            int boxW = game.charWidth * 4 + 10;
            int boxH = actionLabels.length * (game.lineHeight + 4) + 6;
            // highlightX and highlightY are subtracted here and added back in every use, so the
            // popup lands at the canvas centre whichever cell is highlighted.
            int boxX = (GameScreen.canvas.canvasWidth - boxW) / 2 - highlightX - 10;
            int boxY = (GameScreen.canvas.canvasHeight - boxH) / 2 - highlightY - 10;
            GameUtil.drawPanel(g, boxX + highlightX + 10, boxY + highlightY + 10, boxW, boxH, true, 3);
            g.setColor(0);
            int idx = 0;
            while (idx < actionLabels.length) {
                g.drawString(actionLabels[idx], boxX + highlightX + 15, boxY + highlightY + 15 + idx * (game.lineHeight + 4), 0);
                if (idx == cursor) {
                    g.drawImage(GameScreen.arrowIcon, boxX + highlightX + boxW + GameScreen.blinkTick / 3 % 3, boxY + highlightY + 15 + idx * (game.lineHeight + 4), 0);
                }
                idx++;
            }
        }
    }
    
    /**
     * Moves focus between the tab strip, equipment grid and bag grid and moves within them. It
     * also opens and runs the action popup, then refreshes selectedItem and the caption from the
     * new focus.
     */
    public void handleItemKeys() {
        switch (MainCanvas.pressedKeys) {
            case 1:
            case 512:
                if (step == 0) {
                    // Up from the tab strip goes to the equipment grid, which is drawn above it;
                    // moving down past the grid's last row returns to the strip.
                    if (focusArea == 0) {
                        focusArea = 1;
                    } else if (focusArea == 1) {
                        slotIndex -= 2;
                        if (slotIndex < 0) {
                            slotIndex = 0;
                        }
                    } else if (focusArea == 2) {
                        // Up moves one row of five; going above row 0 clamps to entry 0 and
                        // returns focus to the strip. If the row left the view, scrollOffset snaps
                        // to the start of its row, e.g. scrollOffset 10 and listIndex 12 give 7,
                        // then scrollOffset 5.
                        listIndex -= 5;
                        if (listIndex < 0) {
                            listIndex = 0;
                            focusArea = 0;
                        }
                        if (listIndex - scrollOffset < 0) {
                            scrollOffset = listIndex / 5 * 5;
                        }
                    }
                } else if (step == 1 || step == 3) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = actionLabels.length - 1;
                    }
                }
                break;
            case 2:
            case 32768:
                if (step == 0) {
                    // Entering the bag requires a non-empty list; listIndex keeps its previous
                    // value.
                    if (focusArea == 0 && itemList.size() != 0) {
                        focusArea = 2;
                    } else if (focusArea == 1) {
                        slotIndex += 2;
                        if (slotIndex > 5) {
                            slotIndex = 5;
                            focusArea = 0;
                        }
                    } else if (focusArea == 2) {
                        listIndex += 5;
                        if (listIndex >= itemList.size()) {
                            listIndex = itemList.size() - 1;
                        }
                        // Only 15 cells are visible. Scrolling puts listIndex on the bottom row;
                        // for example, listIndex 17 gives ((17 - 15) / 5 + 1) * 5 = 5, showing
                        // 5..19.
                        if (listIndex - scrollOffset > 14) {
                            scrollOffset = ((listIndex - 15) / 5 + 1) * 5;
                        }
                    }
                } else if (step == 1 || step == 3) {
                    cursor++;
                    if (cursor >= actionLabels.length) {
                        cursor = 0;
                    }
                }
                break;
            case 4:
            case 2048:
                if (step == 0) {
                    if (focusArea == 0) {
                        // Changing tab reloads itemList at once, wrapping 0 to 3 both ways.
                        bagTab--;
                        if (bagTab < 0) {
                            bagTab = 3;
                        }
                        itemList = game.player.getItemsByType(bagTab);
                    } else if (focusArea == 1) {
                        slotIndex--;
                        if (slotIndex < 0) {
                            slotIndex = 0;
                        }
                    } else if (focusArea == 2) {
                        // Left past entry 0 returns focus to the strip, as in the up case.
                        listIndex--;
                        if (listIndex < 0) {
                            listIndex = 0;
                            focusArea = 0;
                        }
                        if (listIndex - scrollOffset < 0) {
                            scrollOffset = listIndex / 5 * 5;
                        }
                    }
                }
                break;
            case 8:
            case 8192:
                if (step == 0) {
                    if (focusArea == 0) {
                        bagTab++;
                        if (bagTab > 3) {
                            bagTab = 0;
                        }
                        itemList = game.player.getItemsByType(bagTab);
                    } else if (focusArea == 1) {
                        // Right on the last slot (5) returns to the strip; left on slot 0 only
                        // clamps.
                        slotIndex++;
                        if (slotIndex > 5) {
                            slotIndex = 5;
                            focusArea = 0;
                        }
                    } else if (focusArea == 2) {
                        listIndex++;
                        if (listIndex >= itemList.size()) {
                            listIndex = itemList.size() - 1;
                        }
                        // Right moves by one, so this triggers when listIndex reaches scrollOffset
                        // + 15; e.g. 15 with scrollOffset 0 gives ((15 - 14) / 5 + 1) * 5 = 5,
                        // scrolling one row.
                        if (listIndex - scrollOffset > 14) {
                            scrollOffset = ((listIndex - 14) / 5 + 1) * 5;
                        }
                    }
                }
                break;
            case 16:
            case 32:
            case 4096:
                // Confirm at step 0 builds the popup labels for the focused cell, after which step
                // becomes 1 and cursor 0.
                if (step == 0) {
                    game.bottomLines = null;
                    if (focusArea == 0) {
                        // Confirm on the tab strip does nothing and returns early, skipping the
                        // selection and caption refresh at the end.
                        GameScreen.canvas.clearKeys();
                        return;
                    }
                    if (focusArea == 1) {
                        selectedItem = null;
                        selectedItem = game.player.equipped[slotIndex];
                        if (selectedItem != null) {
                            actionLabels = new String[1];
                            actionLabels[0] = "\u5378\u4e0b";
                        } else {
                            // An empty slot cancels the step++ below, leaving the page at step 0
                            // with no popup.
                            step--;
                        }
                    } else if (focusArea == 2) {
                        // selectedItem was set from itemList by the refresh at the end of the
                        // previous call. Its type's category picks three labels (0), four labels
                        // (1) or two labels (any other).
                        if (IconTable.itemTypes[selectedItem.typeIndex].category == 0) {
                            actionLabels = new String[3];
                            actionLabels[0] = "装备";
                            actionLabels[1] = "物品整理";
                            actionLabels[2] = "物品详情";
                        } else if (IconTable.itemTypes[selectedItem.typeIndex].category == 1) {
                            actionLabels = new String[4];
                            actionLabels[0] = "使用";
                            actionLabels[1] = "快捷键";
                            actionLabels[2] = "物品整理";
                            actionLabels[3] = "物品详情";
                        } else {
                            actionLabels = new String[2];
                            actionLabels[0] = "物品整理";
                            actionLabels[1] = "物品详情";
                        }
                    }
                    step++;
                    cursor = 0;
                } else if (step == 1) {
                    game.bottomLines = null;

                    // runAction lowers step itself: back to 0 after most actions, or to 3 when it
                    // switches the popup to hotkey choices.
                    runAction(actionLabels[cursor]);
                } else {
                    // Step 3: the chosen hotkey (cursor 0 or 1) stores the item's type and level
                    // in quickSlots, and browsing resumes.
                    if (step == 3) {
                        game.player.quickSlots[cursor][0] = selectedItem.typeIndex;
                        game.player.quickSlots[cursor][1] = selectedItem.levelIndex;
                        step = 0;
                    }
                }
                break;
            case 64:
                // From browsing this leaves the page and clears the bottom text; from a popup it
                // only closes the popup.
                if (step == 0) {
                    selectedItem = null;
                    leaveItems();
                    state = -1;
                    game.bottomLines = null;
                } else {
                    step = 0;
                }
                cursor = 0;
                break;
        }
        // Runs after every handled key. An empty bag list drops focus back to the strip; otherwise
        // the item at listIndex or in the equipment slot becomes selectedItem and its description
        // the caption. No selection clears the caption.
        if (focusArea == 2) {
            if (itemList.size() == 0) {
                listIndex = 0;
                focusArea = 0;
            } else {
                selectedItem = (MagicState) itemList.elementAt(listIndex);
                game.setCaption(IconTable.describeItem(selectedItem), true);
            }
        } else if (focusArea == 1) {
            selectedItem = game.player.equipped[slotIndex];
            if (selectedItem != null) {
                game.setCaption(IconTable.describeItem(selectedItem), true);
            }
        } else {
            game.caption = null;
        }
        if (selectedItem == null) {
            game.caption = null;
        }
    }
    
    /**
     * Sets treeSliding so the tree slides from wherever treePos was left, {100, 100} at first
     * or {250, 250} after leaving the page.
     */
    public void enterSkills() {
        numFont = GameUtil.loadImage(numFont, "/ui/num.png");
        skillPointImage = GameUtil.loadImage(skillPointImage, "/ui/skillpoint.png");
        treeSliding = true;
        cursor = 0;
        step = 0;
        // Starts on skill 0; the description is wrapped to 108 pixels for the 112-pixel text box.
        selectedSkill = MagicTree.getMagic(cursor);
        skillDescLines = GameUtil.wrapText(MagicTree.buildDescription(game.player, selectedSkill), 108, GameScreen.canvas);
    }
    
    /**
     * Drops images and selections; treePos is kept, so the next entry slides from where
     * handleSkillKeys left it.
     */
    public void leaveSkills() {
        numFont = null;
        skillPointImage = null;
        selectedSkill = null;
        pendingSkill = null;
        skillDescLines = null;
    }
    
    /**
     * Draws the skill point count, the tree at the eased treePos, the scrolling description below,
     * and either the selection arrow or the action popup.
     */
    public void paintSkills(Graphics g) {
        g.setColor(6439604);
        g.fillRect(originX + 36, originY + 141, 116, 45);
        g.fillRect(originX + 36, originY + 52, 116, 83);
        g.setColor(16114369);
        g.fillRect(originX + 38, originY + 143, 112, 41);
        g.fillRect(originX + 38, originY + 54, 112, 79);
        g.drawImage(skillPointImage, originX + 152, originY + 52, 40);
        GameUtil.drawDigits(g, numFont, originX + 132, originY + 41, String.valueOf(game.player.skillPoints), 0, false);
        int boxW = 112;
        int boxH = 79;
        int boxX = originX + 38;
        int boxY = originY + 54;
        // While treeSliding, the resting point is the box center less half of a 16-pixel marker,
        // recomputed every frame.
        if (treeSliding) {
            treeRestPos[0] = boxX + (boxW - 16) / 2;
            treeRestPos[1] = boxY + (boxH - 16) / 2;
            moveTowards(treePos, treeRestPos);
            if (treePos[0] == treeRestPos[0] && treePos[1] == treeRestPos[1]) {
                treeSliding = false;
            }
        } else {
            // After moveToSkill, treeRestPos holds the old position, so the tree eases from its
            // offset position back to where it was.
            moveTowards(treePos, treeRestPos);
        }
        MagicTree.drawTree(game.player, cursor, g, boxX, boxY, boxW, boxH, treePos);
        // Clipping to the 112 x 41 description box hides lines outside it; the full clip is
        // restored before the arrow is drawn.
        g.setClip(originX + 38, originY + 143, 112, 41);
        g.setColor(0);
        if (skillDescLines != null) {
            int idx = 0;
            while (idx < skillDescLines.length) {
                // Lines start 41 pixels below the box top, its height, so the text enters from the
                // bottom edge and rises one pixel per paint.
                GameUtil.drawText(GameScreen.canvas, g, skillDescLines[idx], originX + 38, originY + 143 + idx * (game.lineHeight + 2) - textScroll + 41, 0);
                idx++;
            }
        }
        textScroll++;
        // Wraps once the last line has risen past the top. Example: three lines with lineHeight 12
        // reset after (12 + 2) * 3 + 41 = 83 paints.
        if (textScroll > (game.lineHeight + 2) * skillDescLines.length + 41) {
            textScroll = 0;
        }
        g.setClip(0, 0, GameScreen.canvas.canvasWidth, GameScreen.canvas.canvasHeight);
        int arrowX = 0;
        int arrowY = 0;
        if (step == 0) {
            // At step 0 the arrow sits 21 pixels right of the box's horizontal centre, at half its
            // height.
            arrowX = boxX + (boxW + 42) / 2;
            arrowY = boxY + boxH / 2;
        } else if (step == 1) {
            int popW = game.charWidth * 4 + 10;
            int popH = actionLabels.length * (game.lineHeight + 4) + 6;
            GameUtil.drawPanel(g, boxX + (boxW - popW) / 2, boxY + (boxH - popH) / 2, popW, popH, true, 3);
            g.setColor(78, 143, 212);
            int idx = 0;
            while (idx < actionLabels.length) {
                g.drawString(actionLabels[idx], boxX + (boxW - popW) / 2 + 5, boxY + (boxH - popH) / 2 + 5 + idx * (game.lineHeight + 4), 0);
                idx++;
            }
            // The popup is centred in the tree box, and the arrow sits two thirds of the way
            // across it on row actionIndex.
            arrowX = boxX + (boxW - popW) / 2 + popW / 3 * 2;
            arrowY = boxY + (boxH - popH) / 2 + 10 + actionIndex * (game.lineHeight + 4);
        }
        g.drawImage(GameScreen.arrowIcon, arrowX + GameScreen.blinkTick / 3 % 3, arrowY, 0);
    }
    
    /**
     * At step 0 the keys move the selection through the tree once the slide has ended; at step 1
     * they move or confirm the popup row. The remaining key closes the popup or leaves the page.
     */
    public void handleSkillKeys() {
        switch (MainCanvas.pressedKeys) {
            case 1:
            case 512:
                if (step == 0) {
                    // Navigation waits for the slide to finish. Up goes to findDependent, down to
                    // getPrerequisite, and left/right to the neighbouring row in the same column.
                    if (treeRestPos[0] == treePos[0] && treeRestPos[1] == treePos[1]) {
                        pendingSkill = MagicTree.findDependent(selectedSkill);
                        if (pendingSkill != null) {
                            moveToSkill();
                        }
                    }
                } else if (step == 1 || step == 2) {
                    actionIndex--;
                    if (actionIndex < 0) {
                        actionIndex = actionLabels.length - 1;
                    }
                }
                break;
            case 2:
            case 32768:
                if (step == 0) {
                    if (treeRestPos[0] == treePos[0] && treeRestPos[1] == treePos[1]) {
                        pendingSkill = MagicTree.getPrerequisite(selectedSkill);
                        if (pendingSkill != null) {
                            moveToSkill();
                        }
                    }
                } else if (step == 1 || step == 2) {
                    actionIndex++;
                    if (actionIndex >= actionLabels.length) {
                        actionIndex = 0;
                    }
                }
                break;
            case 4:
            case 2048:
                if (step == 0 && treeRestPos[0] == treePos[0] && treeRestPos[1] == treePos[1]) {
                    // Left and right call findMagic with the same row and id one less or one more;
                    // a null result leaves the selection unchanged.
                    pendingSkill = MagicTree.findMagic(selectedSkill.row, selectedSkill.id - 1);
                    if (pendingSkill != null) {
                        MagicTree.getOffset(cursor, pendingSkill.index);
                        moveToSkill();
                    }
                }
                break;
            case 8:
            case 8192:
                if (step == 0 && treeRestPos[0] == treePos[0] && treeRestPos[1] == treePos[1]) {
                    pendingSkill = MagicTree.findMagic(selectedSkill.row, selectedSkill.id + 1);
                    if (pendingSkill != null) {
                        moveToSkill();
                    }
                }
                break;
            case 16:
            case 32:
            case 4096:
                if (step == 0) {
                    actionLabels = null;
                    actionIndex = 0;
                    // Learning offers one label. Skills whose magic has effectType -1 offer only
                    // upgrade; the others also offer a hotkey.
                    if (MagicTree.canLearn(game.player, cursor)) {
                        if (game.player.skills[cursor] == null) {
                            actionLabels = new String[1];
                            actionLabels[0] = "\u5b66\u4e60";
                        } else if (MagicTree.getMagic(game.player.skills[cursor].type).effectType == -1) {
                            actionLabels = new String[1];
                            actionLabels[0] = "\u5347\u7ea7";
                        } else {
                            actionLabels = new String[2];
                            actionLabels[0] = "\u5347\u7ea7";
                            actionLabels[1] = "\u5feb\u6377\u952e";
                        }
                    }
                    // With no learnable action, step is lowered so the step++ below lands back on
                    // 0.
                    if (actionLabels == null) {
                        step--;
                    }
                }
                // runSkillAction lowers step by 2, the hotkey action raising it by 1 first, and
                // storing a hotkey also lowers it by 2. After the final step++ the page is back at
                // 1 showing the hotkey list, or at 0.
                if (step == 1) {
                    if (!awaitingHotkey) {
                        runSkillAction(actionLabels[actionIndex]);
                    } else {
                        // Popup row 0, 1 or 2 picks the skillSlots entry that receives the
                        // selected skill index.
                        game.player.skillSlots[actionIndex] = cursor;
                        step -= 2;
                        awaitingHotkey = false;
                    }
                }
                step++;
                break;
            case 64:
                if (step == 0) {
                    // Leaving parks the tree at 250, 250 so the next enterSkills slides it in from
                    // there.
                    treePos[0] = 250;
                    treePos[1] = 250;
                    state = -1;
                    cursor = 0;
                    game.bottomLines = null;
                    break;
                }
                // Inside the popup this only closes it and cancels a pending hotkey choice.
                step = 0;
                awaitingHotkey = false;
                break;
        }
    }
    
    /**
     * Example: fontHeight 12 gives 76 / 20 = 3 rows of 76 / 3 = 25 pixels. cursor is reset by
     * update after this call.
     */
    public void enterTasks() {
        taskFont = GameUtil.loadImage(taskFont, "/ui/taskFont.png");
        taskRows = 76 / (MainCanvas.fontHeight + 8);
        taskRowHeight = 76 / taskRows;
        actionIndex = 0;
        taskHeaderFocus = true;
        buildTaskList();
    }
    
    /**
     * Clearing taskIds matters because buildTaskList only assigns it when a side task is active; a
     * stale array would let the down key move into a list that draws nothing.
     */
    public void leaveTasks() {
        taskFont = null;
        taskIds = null;
        taskLines = null;
    }
    
    /**
     * Draws the current task title in the upper box and up to taskRows side task titles below,
     * starting at row actionIndex, with a frame around the focused box or row.
     */
    public void paintTasks(Graphics g) {
        g.setColor(1663653);
        g.fillRect(originX + 36, originY + 38, 116, 19);
        g.fillRect(originX + 36, originY + 89, 116, 19);
        g.setColor(16777215);
        g.fillRect(originX + 38, originY + 40, 112, 15);
        g.fillRect(originX + 38, originY + 91, 112, 15);
        g.setColor(6439604);
        g.fillRect(originX + 36, originY + 57, 116, 26);
        g.fillRect(originX + 36, originY + 108, 116, 78);
        g.setColor(16777215);
        g.fillRect(originX + 38, originY + 59, 112, 22);
        int row = 0;
        while (row < taskRows) {
            g.fillRect(originX + 38, originY + 110 + row * taskRowHeight, 112, taskRowHeight - 2);
            row++;
        }
        GameUtil.drawFrame(g, taskFont, originX + 69, originY + 42, 47, 11, 0);
        GameUtil.drawFrame(g, taskFont, originX + 69, originY + 93, 47, 11, 1);
        // Fixed placeholder kept while player.currentTask is -1.
        String currentName = "\u65e0";
        g.setColor(0);
        if (game.player.currentTask != -1) {
            currentName = MissionCfg.tasks[game.player.currentTask].title;
        }
        g.drawString(currentName, originX + 38 + (112 - MainCanvas.font.stringWidth(currentName)) / 2, originY + 59 + (22 - MainCanvas.fontHeight) / 2, 0);
        if (taskLines != null) {
            row = 0;
            // Draws min(taskRows, taskLines.length) rows starting at actionIndex; the row where
            // row + actionIndex equals cursor gets the frame.
            while (row < (taskRows > taskLines.length ? taskLines.length : taskRows)) {
                if (!taskHeaderFocus && row + actionIndex == cursor) {
                    g.setColor(11992832);
                    g.drawRect(originX + 38, originY + 110 + row * taskRowHeight, 112, taskRowHeight - 2);
                    g.drawRect(originX + 37, originY + 109 + row * taskRowHeight, 114, taskRowHeight);
                    g.setColor(0);
                }
                g.drawString(taskLines[row + actionIndex], originX + 38 + (112 - MainCanvas.font.stringWidth(taskLines[row + actionIndex])) / 2, originY + 110 + row * taskRowHeight + (taskRowHeight - 2 - MainCanvas.fontHeight) / 2, 0);
                row++;
            }
        }
        g.setColor(11992832);
        if (taskHeaderFocus) {
            g.drawRect(originX + 37, originY + 58, 114, 24);
            g.drawRect(originX + 38, originY + 59, 112, 22);
        }
    }
    
    /**
     * Moves focus between the current-task box and the list, keeping actionIndex as the window's
     * first row. On confirm it prints the chosen task's description with its kill progress.
     */
    public void handleTaskKeys() {
        switch (MainCanvas.pressedKeys) {
            case 1:
            case 4:
            case 512:
                if (!taskHeaderFocus) {
                    if (cursor == 0) {
                        taskHeaderFocus = true;
                    } else {
                        cursor--;
                    }
                }
                // Scrolls the window up when the cursor moves above its first row.
                if (actionIndex >= cursor) {
                    actionIndex = cursor;
                }
                break;
            case 2:
            case 8:
            case 32768:
                // Without side tasks nothing happens, so focus stays on the header box. Leaving
                // the header keeps the previous cursor.
                if (taskIds != null && taskIds.length > 0) {
                    if (taskHeaderFocus) {
                        taskHeaderFocus = false;
                    } else if (cursor < taskIds.length - 1) {
                        cursor++;
                    }
                    // Keeps the cursor on the last visible row when it passes the window; with 3
                    // rows, cursor 4 sets actionIndex to 2, showing rows 2 to 4.
                    if (cursor - taskRows >= 0) {
                        actionIndex = cursor - taskRows + 1;
                    }
                }
                break;
            case 16:
            case 32:
            case 4096:
                // The header uses player.currentTask and the list uses taskIds[cursor]; -1 means
                // no task and prints a fixed message instead.
                int taskId = -1;
                if (taskHeaderFocus) {
                    if (game.player.currentTask != -1) {
                        taskId = game.player.currentTask;
                    }
                } else {
                    taskId = taskIds[cursor];
                }
                if (taskId != -1) {
                    StringBuffer buffer = new StringBuffer("/option/taskintro/");
                    buffer.append(taskId);
                    buffer.append(".txt");
                    String text = GameScreen.canvas.readText(buffer.toString());
                    // The description file is named by the task id under /option/taskintro/, and
                    // its first character is dropped before use, as with the help text.
                    String desc = text.substring(1, text.length());
                    if (MissionCfg.tasks[taskId].requirement != null) {
                        int killed = -1;
                        // The kill count is found by matching requirement[0] against column 0 of
                        // killCounts; without a match it stays -1.
                        for (int k = 0; k < game.killCounts.length; k++) {
                            if (game.killCounts[k][0] == MissionCfg.tasks[taskId].requirement[0]) {
                                killed = game.killCounts[k][1];
                                break;
                            }
                        }
                        // Progress text is appended only for a found count still below
                        // requirement[1]; a reached count or a missing entry both append the other
                        // fixed text. Example: requirement {type, 10} with 4 killed shows the
                        // count 4.
                        if (killed < MissionCfg.tasks[taskId].requirement[1] && killed != -1) {
                            desc = desc.concat(String.valueOf(new StringBuffer("\u5df2\u6740\u6b7b#").append(killed).append("/\u53ea")));
                        } else {
                            desc = desc.concat("\u5df2\u5b8c\u6210");
                        }
                    }
                    game.addWrappedText(desc);
                } else {
                    game.addWrappedText("\u672a\u63a5\u5230\u4efb\u52a1");
                }
                break;
            case 64:
                // Back from either focus leaves the page.
                state = -1;
                leaveTasks();
                break;
        }
    }
    
    /**
     * Loads option images and starts on the five-entry list with the highlight animation at its
     * first frame.
     */
    public void enterOptions() {
        optionMenuImage = GameUtil.loadImage(optionMenuImage, "/ui/option_memu.png");
        optionAnim = new Animation("/ui/options.ani");
        optionSetImage = GameUtil.loadImage(optionSetImage, "/ui/option_set.png");
        cursor = 0;
        actionIndex = 0;
        step = 0;
        optionAction = 0;
        optionFrame = 0;
    }
    
    /**
     * Also called by closeMenu.
     */
    public void leaveOptions() {
        optionMenuImage = null;
        optionAnim = null;
        optionSetImage = null;
    }
    
    /**
     * Picks the view from step and actionIndex: the five-entry list at step 0 and beneath the quit
     * confirmation, otherwise the help text (2), save slots (1) or sound settings (3).
     */
    public void paintOptions(Graphics g) {
        if (step != 0 && (step != 1 || actionIndex != 4)) {
            if (actionIndex == 2) {
                g.setColor(6439604);
                g.fillRect(originX + 36, originY + 38, 116, 148);
                g.setColor(16777215);
                g.fillRect(originX + 38, originY + 40, 112, 144);
                g.setColor(0);
                // The value drawScrollList returns replaces cursor, so painting can change the
                // help page's cursor.
                cursor = GameUtil.drawScrollList(GameScreen.canvas, g, taskLines, cursor, originX + 39, originY + 42, 110, 140, false);
            } else if (actionIndex == 1) {
                for (int row = 0; row < 3; row++) {
                    g.setColor(1663654);
                    g.fillRect(originX + 43, originY + 55 + row * 45, 102, 20);
                    g.setColor(2201841);
                    g.fillRect(originX + 45, originY + 57 + row * 45, 98, 16);
                    // Config.currentSlot follows the cursor while choosing a slot, so the
                    // animation marks the highlighted slot.
                    if (row == Config.currentSlot) {
                        Animation.draw(optionAnim, g, originX + 94, originY + 65 + row * 45, optionAction, optionFrame, false);
                    }
                    g.setColor(0);
                    g.drawString(taskLines[row], originX + 51 + (86 - MainCanvas.font.stringWidth(taskLines[row])) / 2, originY + 59 + row * 45 + (12 - game.lineHeight) / 2, 0);
                }
                if (step == 2) {
                    String confirmText;
                    // The prompt depends on whether the slot's label equals a fixed string; either
                    // way cursor 1 in the dialog saves.
                    if (taskLines[Config.currentSlot].equals("\u7a7a")) {
                        confirmText = "\u662f\u5426\u786e\u5b9a\u8bb0\u5f55\uff1f";
                    } else {
                        confirmText = "\u662f\u5426\u8986\u76d6\u5f53\u524d\u8bb0\u5f55\uff1f";
                    }
                    int[] pos = GameUtil.drawConfirm(game, confirmText, g, cursor);
                    g.drawImage(GameScreen.arrowIcon, pos[0] + GameScreen.blinkTick / 3 % 3, pos[1] - 6, 0);
                }
            } else if (actionIndex == 3) {
                g.setColor(6439604);
                g.fillRect(originX + 34, originY + 36, 120, 152);
                g.setColor(16777215);
                g.fillRect(originX + 36, originY + 38, 116, 148);
                g.setColor(195839);
                if (soundOn) {
                    g.setColor(16711680);
                }
                g.drawString("\u58f0\u97f3\u5f00", originX + 42, originY + 51, 0);
                g.setColor(195839);
                if (!soundOn) {
                    g.setColor(16711680);
                }
                g.drawString("\u58f0\u97f3\u5173", originX + 98, originY + 51, 0);
                g.setColor(195839);
                // Ten bars rise by 8 pixels each and share a bottom edge at originY + 178.
                // Example: volume 50 fills bars 0 to 4; bar 5 is filled in the highlight colour
                // when cursor is on the volume row, and the later bars are outlines.
                int level = volume / 10;
                int barW = 5;
                int barStep = 8;
                for (int bar = 0; bar < 10; bar++) {
                    if (bar < level) {
                        g.fillRect(originX + 45 + bar * 10, originY + 177 - 8 * bar, barW, barStep * bar + 1);
                    } else if (bar == level && cursor == 1) {
                        g.setColor(16711680);
                        g.fillRect(originX + 45 + bar * 10, originY + 177 - 8 * bar, barW, barStep * bar + 1);
                        g.setColor(195839);
                    } else {
                        g.drawRect(originX + 45 + bar * 10, originY + 177 - 8 * bar, barW, barStep * bar + 1);
                    }
                }
            }
        } else {
            // optionMenuImage holds two frames per entry: idx * 2 plain and idx * 2 + 1
            // highlighted, the latter used only on the row under the cursor at step 0.
            g.drawImage(optionSetImage, originX + 63, originY + 40, 0);
            for (int idx = 0; idx < 5; idx++) {
                g.setColor(1663654);
                g.fillRect(originX + 47, originY + 63 + idx * 24, 94, 20);
                g.setColor(2201841);
                g.fillRect(originX + 49, originY + 65 + idx * 24, 90, 16);
                if (step == 0) {
                    if (idx == cursor) {
                        Animation.draw(optionAnim, g, originX + 94, originY + 73 + idx * 24, optionAction, optionFrame, false);
                    }
                    GameUtil.drawFrame(g, optionMenuImage, originX + 70, originY + 67 + idx * 24, 47, 11, idx * 2 + (idx == cursor ? 1 : 0));
                } else {
                    GameUtil.drawFrame(g, optionMenuImage, originX + 70, originY + 67 + idx * 24, 47, 11, idx * 2);
                }
            }
        }
        // The quit confirmation is drawn over the list.
        if (step == 1 && actionIndex == 4) {
            int[] pos = GameUtil.drawConfirm(game, "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", g, cursor);
            g.drawImage(GameScreen.arrowIcon, pos[0] + GameScreen.blinkTick / 3 % 3, pos[1] - 6, 0);
        }
    }
    
    /**
     * Uses one of three key maps depending on the view: the sound page, the quit confirmation, or
     * the shared map for the list, save slots and help.
     */
    public void handleOptionKeys() {
        // On the sound page, cursor 0 is the on/off row and 1 the volume row. Left and right
        // toggle sound or change volume by 10, and after every key the cursor stays within 0 to 1
        // and the volume within 0 to 100.
        if (step == 1 && actionIndex == 3) {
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
                    if (cursor == 0) {
                        if (soundOn) {
                            soundOn = false;
                        } else {
                            soundOn = true;
                        }
                    } else {
                        volume -= 10;
                    }
                    break;
                case 8:
                case 8192:
                    if (cursor == 0) {
                        if (soundOn) {
                            soundOn = false;
                        } else {
                            soundOn = true;
                        }
                    } else {
                        volume += 10;
                    }
                    break;
                case 16:
                case 32:
                case 4096:
                    // Confirm applies the working volume and either restarts
                    // SoundManager.currentTrack or plays track -1 when sound is off, then returns
                    // to the list.
                    GameScreen.audioPlayer.setVolume(volume);
                    if (soundOn) {
                        GameScreen.audioPlayer.playTrack(SoundManager.currentTrack, -1);
                    } else {
                        GameScreen.audioPlayer.playTrack((byte) -1, -1);
                    }
                    step--;
                    cursor = 0;
                    break;
                case 64:
                    // Back returns to the list without applying; soundOn and volume keep the
                    // edited values until openMenu reloads them.
                    optionAction = 0;
                    optionFrame = 0;
                    step--;
                    cursor = 0;
                    break;
            }
            if (cursor < 0) {
                cursor = 0;
            } else if (cursor > 1) {
                cursor = 1;
            }
            if (volume < 0) {
                volume = 0;
            } else if (volume > 100) {
                volume = 100;
            }
        } else if (step == 1 && actionIndex == 4) {
            switch (MainCanvas.pressedKeys) {
                case 1:
                case 4:
                case 512:
                case 2048:
                    cursor--;
                    if (cursor < 0) {
                        cursor = 1;
                    }
                    break;
                case 2:
                case 8:
                case 8192:
                case 32768:
                    cursor++;
                    if (cursor > 1) {
                        cursor = 0;
                    }
                    break;
                case 16:
                case 32:
                case 4096:
                    // Cursor 1 pops this menu's state and quits to the main menu; 0 returns to the
                    // list with actionIndex reset.
                    if (cursor == 1) {
                        game.popState();
                        game.quitToMenu();
                    } else {
                        step = 0;
                        actionIndex = 0;
                        cursor = 0;
                        optionAction = 0;
                        optionFrame = 0;
                    }
                    break;
            }
        } else {
            switch (MainCanvas.pressedKeys) {
                case 1:
                case 4:
                case 512:
                    cursor--;
                    optionAction = 0;
                    optionFrame = 0;
                    break;
                case 2:
                case 8:
                case 32768:
                    cursor++;
                    optionAction = 0;
                    optionFrame = 0;
                    break;
                case 16:
                case 32:
                case 4096:
                    if (step == 0) {
                        // The chosen entry is kept in actionIndex for the paint and key code that
                        // follow; entry 3 needs no setup and entry 0 closes the menu at once.
                        actionIndex = cursor;
                        cursor = 0;
                        taskLines = null;
                        switch (actionIndex) {
                            case 0:
                                closeMenu();
                                break;

                            case 1:
                                // The three save slot labels come from levelTimeLabels, and the
                                // slot animation restarts.
                                taskLines = new String[3];
                                taskLines[0] = GameScreen.canvas.levelTimeLabels[0];
                                taskLines[1] = GameScreen.canvas.levelTimeLabels[1];
                                taskLines[2] = GameScreen.canvas.levelTimeLabels[2];
                                optionAction = 0;
                                optionFrame = 0;
                                break;
                            case 2:
                                String helpText = GameScreen.canvas.readText("/help");
                                // Help text drops its first character, like the task descriptions,
                                // and is wrapped to 100 pixels.
                                taskLines = GameUtil.wrapText(helpText.substring(1, helpText.length()), 100, GameScreen.canvas);
                                break;
                            case 4:
                                cursor = 0;
                                break;
                        }
                    } else if (actionIndex == 1) {
                        // On the slot list, confirm resets cursor for the yes/no dialog; step++
                        // below makes it step 2, while Config.currentSlot keeps the chosen slot.
                        if (step == 1) {
                            cursor = 0;
                        } else if (step == 2) {
                            // Saving needs cursor 1 and a true Config.tryUnlock(7); because of the
                            // short-circuit, tryUnlock is only called after a yes. The slot label
                            // is then refreshed from levelTimeLabels.
                            if (cursor == 1 && Config.tryUnlock(7)) {
                                new SaveManager(game, GameScreen.canvas).saveSlot(Config.currentSlot);
                                taskLines[Config.currentSlot] = GameScreen.canvas.levelTimeLabels[Config.currentSlot];
                                Object unused = null;
                            }
                            // Either way cursor returns to the saved slot and step drops by 2, so
                            // step++ below lands on the slot list at 1.
                            cursor = Config.currentSlot;
                            step -= 2;
                        }
                    }
                    // Only the save flow goes past step 1; the other entries are pulled back, so a
                    // confirm inside help keeps step at 1.
                    step++;
                    if (step > 1 && actionIndex != 1) {
                        step--;
                    }
                    break;
                case 64:
                    // From the list, back leaves the page; from a sub-view it steps back one
                    // level, and arriving at the list restarts the highlight animation.
                    if (step == 0) {
                        state = -1;
                        leaveOptions();
                    }
                    step--;
                    if (step == 0) {
                        optionAction = 0;
                        optionFrame = 0;
                    }
                    break;
            }
            // Wraps the cursor over the three slots at step 1 and over the two dialog choices at
            // step 2.
            if (actionIndex == 1) {
                if (step == 1) {
                    if (cursor < 0) {
                        cursor = 2;
                    } else if (cursor > 2) {
                        cursor = 0;
                    }
                } else if (step == 2) {
                    if (cursor < 0) {
                        cursor = 1;
                    } else if (cursor > 1) {
                        cursor = 0;
                    }
                }
            }
            // Outside the dialog the slot cursor is the current slot; during the dialog
            // currentSlot has to keep the slot being saved.
            if (actionIndex == 1 && step != 2) {
                Config.currentSlot = cursor;
            }
            // The five list entries wrap both ways.
            if (step == 0) {
                if (cursor < 0) {
                    cursor = 4;
                } else if (cursor > 4) {
                    cursor = 0;
                }
            }
        }
    }
    
    /**
     * Paints the map and top layer and, when a page is open, the background animation. It then
     * draws either the tab strip with packageAnim or the open page, and finally the page arrows.
     */
    public void paint(Graphics g) {
        game.drawMapBuffer(g);
        game.paintTopLayer(g);
        if (state != -1) {
            // background animation behind an open page, switching randomly between its two loops
            Animation.draw(backgroundAnim, g, GameScreen.canvas.canvasWidth / 2, GameScreen.canvas.canvasHeight / 2, backgroundAction, backgroundFrame, false);
            // backgroundFrame advances only when blinkTick % 3 is 1; after the last frame it
            // restarts at 0, with action 1 when GameUtil.random(3) returns 1 and action 0
            // otherwise.
            if (backgroundFrame < Animation.frameCount(backgroundAnim, backgroundAction) - 1) {
                if (GameScreen.blinkTick % 3 == 1) {
                    backgroundFrame++;
                }
            } else {
                backgroundFrame = 0;
                if (GameUtil.random(3) == 1) {
                    backgroundAction = 1;
                } else {
                    backgroundAction = 0;
                }
            }
        }
        switch (state) {
            case -1:
                // The title panel is as wide as a two-character string plus 100, leaving 50 pixels
                // on the left of the tab name.
                int width = MainCanvas.font.stringWidth("\u4e00\u4e8c") + 100;
                GameUtil.drawPanel(g, (GameScreen.canvas.canvasWidth - width) / 2, 0, width, MainCanvas.fontHeight + 10, true, 3);
                g.setColor(0);
                g.drawString(tabNames[menuIndex], (GameScreen.canvas.canvasWidth - width) / 2 + 50, 5, 0);
                Animation.draw(packageAnim, g, GameScreen.canvas.canvasWidth / 2, GameScreen.canvas.canvasHeight / 2, menuAnimId, menuAnimTick / 3, false);
                // Advances one tick per paint until the last frame, then acts by animation:
                // opening settles on pose 0, closing calls closeMenu, and a tab change settles on
                // the pose for menuIndex. The resting poses 0 to 4 hold their last frame.
                if (menuAnimTick / 3 < Animation.frameCount(packageAnim, menuAnimId) - 1) {
                    menuAnimTick++;
                } else if (menuAnimId == 5) {
                    menuAnimId = 0;
                    menuAnimTick = 0;
                } else if (menuAnimId == 6) {
                    // The state is popped here, once the closing animation has finished, rather
                    // than when the key was pressed.
                    closeMenu();
                    menuAnimTick = 0;
                } else if (menuAnimId == 7 || menuAnimId == 8) {
                    menuAnimId = menuIndex;
                    menuAnimTick = 0;
                }
                break;
            case 0:
                paintAttributes(g);
                break;
            case 1:
                paintItems(g);
                break;
            case 2:
                paintSkills(g);
                break;
            case 3:
                paintTasks(g);
                break;
            case 4:
                paintOptions(g);
                break;
        }
        GameScreen.drawPageArrows(g, 0);
    }
    

    // moves current halfway toward target on each axis, stepping the last pixel directly
    public void moveTowards(int[] current, int[] target) {
        // Example: 100 toward 150 goes 125, 137, 143, 146, 148, 149, 150. Java division truncates
        // toward zero, so at a distance of 1 the half is 0 and the extra step closes the gap.
        int dx = current[0] - target[0];
        int dy = current[1] - target[1];
        if (dx < 0) {
            current[0] -= dx / 2;
            if (dx == -1) {
                current[0]++;
            }
        } else if (dx > 0) {
            current[0] -= dx / 2;
            if (dx == 1) {
                current[0]--;
            }
        }
        if (dy < 0) {
            current[1] -= dy / 2;
            if (dy == -1) {
                current[1]++;
            }
        } else if (dy > 0) {
            current[1] -= dy / 2;
            if (dy == 1) {
                current[1]--;
            }
        }
    }
    
    /**
     * Only runs while the main option list or the slot list is shown. Advances every second
     * blinkTick; action 0 plays once, then action 1 loops.
     */
    public void tickAnimation() {
        if (state == 4 && (step == 0 || step == 1 && actionIndex == 1)) {
            if (GameScreen.blinkTick % 2 == 0) {
                optionFrame++;
            }
            if (optionFrame == Animation.frameCount(optionAnim, optionAction)) {
                optionFrame = 0;
                if (optionAction == 0) {
                    optionAction = 1;
                }
            }
        }
    }
    
    /**
     * Runs the item popup action named by the label and reloads itemList where the bag changes;
     * every path ends with step lowered by one and cursor 0.
     */
    void runAction(String actionName) {
        if (actionName.equals("物品整理")) {
            // Sorting reorders the bag, so position and scroll go back to the top.
            game.player.compactItems();
            listIndex = 0;
            scrollOffset = 0;
            itemList = game.player.getItemsByType(bagTab);
        } else if (actionName.equals("装备")) {
            game.player.equipItem(selectedItem);
            // listIndex moves back one entry, unless at 0, before itemList is rebuilt, so it stays
            // in range if equipping shortens the list by one.
            if (listIndex > 0) {
                listIndex--;
            }
            itemList = game.player.getItemsByType(bagTab);
        } else if (actionName.equals("物品详情")) {
            game.addWrappedText(IconTable.describeItem(selectedItem));
        } else if (actionName.equals("快捷键")) {
            actionLabels = null;
            actionLabels = new String[2];
            actionLabels[0] = "*\u952e";
            actionLabels[1] = "#\u952e";
            // Step 4 so the decrement at the end leaves 3, the hotkey popup handled in
            // handleItemKeys.
            step = 4;
        } else if (actionName.equals("使用")) {
            // With a count of 1 the position and scroll reset before use, so the list is not left
            // pointing past its end if the entry disappears.
            if (selectedItem.count == 1) {
                listIndex = 0;
                scrollOffset = 0;
            }
            game.player.useItem(selectedItem);
            itemList = game.player.getItemsByType(bagTab);
        } else if (actionName.equals("卸下")) {
            game.player.unequipItem(selectedItem);
            itemList = game.player.getItemsByType(bagTab);
        }
        step -= 1;
        cursor = 0;
    }
    
    /**
     * Runs the skill popup action named by the label for the skill at cursor. It lowers step by 2
     * at the end, which handleSkillKeys balances with its own step++.
     */
    void runSkillAction(String actionName) {
        ItemData magic = MagicTree.getMagic(cursor);
        if (actionName.equals("快捷键")) {
            actionLabels = null;
            actionLabels = new String[3];
            actionLabels[0] = "1\u952e";
            actionLabels[1] = "3\u952e";
            actionLabels[2] = "7\u952e";
            actionIndex = 0;
            awaitingHotkey = true;
            // Swaps the popup to three hotkey labels and sets awaitingHotkey; the +1 here, the -2
            // below and the caller's +1 keep the popup open at step 1.
            step += 1;
        } else if (actionName.equals("详细介绍")) {
            game.setBottomText(MagicTree.buildDescription(game.player, magic), true);
        } else if (actionName.equals("购买点数")) {
            Config.tryUnlock(10);
        } else if (actionName.equals("学习")) {
            // Learning needs a free skill point; on success the skill starts at level 1 and costs
            // one point.
            if (game.player.skillPoints == 0) {
                game.addWrappedText("没有技能点");
            } else {
                game.player.skills[cursor] = new Skill(game, magic.animId, magic.index, 1);
                game.spriteManager.applyLevelStats(game.player.skills[cursor]);
                // Magic with effectType -1 adds a percentage bonus from params[0] and params[1]
                // and recomputes max stats; otherwise skill index 10 sets transformUnlocked.
                if (magic.effectType == -1) {
                    game.spriteManager.addPercentBonus(magic.params[0], magic.params[1]);
                    game.player.recomputeMaxStats();
                } else if (cursor == 10) {
                    game.player.transformUnlocked = true;
                }
                game.player.skillPoints--;
                StringBuffer buffer = new StringBuffer("\u300a");
                buffer.append(magic.name);
                buffer.append("\u300b\u5b66\u4e60\u5b8c\u6bd5");
                game.addWrappedText(buffer.toString());
            }
        } else if (actionName.equals("升级")) {
            if (game.player.skillPoints == 0) {
                game.addWrappedText("没有技能点");
            } else {
                StringBuffer buffer = new StringBuffer("\u300a");
                buffer.append(magic.name);
                // Level stops at 9, and skill 10 is never upgraded here; in those cases no point
                // is spent and the other message suffix is used.
                if (game.player.skills[cursor].level < 9 && cursor != 10) {
                    game.player.skills[cursor].level++;
                    game.spriteManager.applyLevelStats(game.player.skills[cursor]);
                    // Only magic with effectType -1 and costType 0 adds its bonus again per level,
                    // using params[2] instead of params[1].
                    if (magic.effectType == -1 && magic.costType == 0) {
                        game.spriteManager.addPercentBonus(magic.params[0], magic.params[2]);
                        game.player.recomputeMaxStats();
                    }
                    // The description is rebuilt after the level change.
                    skillDescLines = GameUtil.wrapText(MagicTree.buildDescription(game.player, magic), 108, GameScreen.canvas);
                    game.player.skillPoints--;
                    buffer.append("\u300b\u5347\u7ea7\u6210\u529f");
                } else {
                    buffer.append("\u300b\u5df2\u5230\u9876\u7ea7");
                }
                game.addWrappedText(buffer.toString());
            }
        }
        step -= 2;
    }
    
    /**
     * Selects pendingSkill: treePos jumps by the offset between the old and new skill while
     * treeRestPos keeps the old position. paintSkills then eases the tree back, and the navigation
     * keys wait until it settles.
     */
    public void moveToSkill() {
        int[] offset = MagicTree.getOffset(cursor, pendingSkill.index);
        treeRestPos[0] = treePos[0];
        treeRestPos[1] = treePos[1];
        treePos[0] += offset[0];
        treePos[1] += offset[1];
        cursor = pendingSkill.index;
        selectedSkill = pendingSkill;
        skillDescLines = GameUtil.wrapText(MagicTree.buildDescription(game.player, selectedSkill), 108, GameScreen.canvas);
        textScroll = 0;
    }
    
    /**
     * Handles at most one key press per call, either on the tab strip or through the open page's
     * handler.
     */
    public void update() {
        // input is ignored while the open and close animations play
        if (menuAnimId != 5 && menuAnimId != 6) {
            switch (state) {
                case -1:
                    switch (MainCanvas.pressedKeys) {
                        case 1:
                        case 4:
                        case 512:
                        case 2048:
                            menuIndex--;
                            // The first group of codes wraps the tab backwards and plays animation
                            // 8; the second wraps it forwards with animation 7. paint settles
                            // menuAnimId back to menuIndex when the animation ends.
                            if (menuIndex == -1) {
                                menuIndex = 4;
                            }
                            menuAnimId = 8;
                            menuAnimTick = 0;
                            break;
                        case 2:
                        case 8:
                        case 8192:
                        case 32768:
                            menuIndex++;
                            if (menuIndex > 4) {
                                menuIndex = 0;
                            }
                            menuAnimId = 7;
                            menuAnimTick = 0;
                            break;
                        case 16:
                        case 32:
                        case 4096:
                            // Confirm opens the highlighted page; the enter method runs before
                            // cursor is reset, so cursor starts at 0 on every page.
                            state = menuIndex;
                            switch (menuIndex) {
                                case 0:
                                    enterAttributes();
                                    break;
                                case 1:
                                    enterItems();
                                    break;
                                case 2:
                                    enterSkills();
                                    break;
                                case 3:
                                    enterTasks();
                                    break;
                                case 4:
                                    enterOptions();
                                    break;
                            }
                            cursor = 0;
                            break;
                        case 64:
                            // Only starts the closing animation; paint calls closeMenu when it
                            // ends.
                            menuAnimId = 6;
                            menuAnimTick = 0;
                            break;
                    }
                    break;
                case 0:
                    handleAttributeKeys();
                    break;
                case 1:
                    handleItemKeys();
                    break;
                case 2:
                    handleSkillKeys();
                    break;
                case 3:
                    handleTaskKeys();
                    break;
                case 4:
                    handleOptionKeys();
                    break;
            }
            // Keys are cleared only when they were handled; during the opening and closing
            // animations pressedKeys is left as it is.
            GameScreen.canvas.clearKeys();
            return;
        }
    }
    
    /**
     * Collects entries whose sideTaskFlags value is 1, offset by MissionCfg.mainTaskCount, as indices
     * into MissionCfg.tasks. With no such entry, taskLines stays null and the list draws nothing.
     */
    public void buildTaskList() {
        Vector taskVector = new Vector();
        for (int idx = 0; idx < game.player.sideTaskFlags.length; idx++) {
            if (game.player.sideTaskFlags[idx] == 1) {
                // Ids go into the Vector as strings and are parsed back below. Example: with
                // mainTaskCount 5 and flags {0, 1, 1}, taskIds becomes {6, 7}.
                taskVector.addElement(String.valueOf(idx + MissionCfg.mainTaskCount));
            }
        }
        int size = taskVector.size();
        taskLines = null;
        if (size != 0) {
            taskIds = new int[size];
            taskLines = new String[size];
            for (int idx = 0; idx < size; idx++) {
                taskIds[idx] = Integer.parseInt(taskVector.elementAt(idx).toString());
                taskLines[idx] = MissionCfg.tasks[taskIds[idx]].title;
            }
        }
    }
    
    /**
     * Drops the background animation and option images and pops this menu's state off the host;
     * openMenu recreates backgroundAnim before the menu is painted again.
     */
    public void closeMenu() {
        backgroundAnim = null;
        leaveOptions();
        game.popState();
    }
}
