/*
 * Runs a modal item menu with two flows chosen by menuType: -1 shows the player's bag as a
 * five-column grid per category for selling, and any other value shows one shop's available items
 * as a five-row list for buying. handleKey reads MainCanvas.pressedKeys, moves cursor, and calls
 * changeState to switch states. A trailing switch in handleKey then clamps cursor and copies it
 * into categoryIndex, itemIndex, items or quantity. paint redraws every frame from those shared
 * fields, and reaching state -1 releases the images and pops the game state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ShopMenu
{
  /**
   * -1 selects the bag flow; any other value indexes IconTable.shopItemIds and
   * IconTable.shopNames.
   */
  private int menuType;
  /**
   * Menu states. The names follow the bag (sell) flow, which confirms a sale in state 4; the shop
   * (buy) flow uses state 2 for the quantity and state 3 for the purchase confirmation.
   */
  private static final int STATE_CLOSED = -1;
  private static final int STATE_CATEGORY = 0;
  private static final int STATE_ITEMS = 1;
  private static final int STATE_OPTIONS = 2;
  private static final int STATE_AMOUNT = 3;
  /**
   * Units to sell or buy; in the amount states handleKey copies cursor into it after flooring
   * cursor at 1.
   */
  public int quantity = 0;
  /**
   * Pixel offset of the highlighted name's marquee in the shop list, reset to 0 whenever that list
   * is re-entered.
   */
  int textScroll = 0;
  /**
   * Top-left of the menu panel set in initMenu; every panel coordinate in paint is an offset from
   * originX and originY.
   */
  private int originX = 0;
  private int originY = 0;
  private Animation backgroundAnim = null;
  private Animation categoryAnim = null;
  /**
   * Frame of the highlighted shop category tab, counted from 0 up to 3.
   */
  private int categoryFrame = 0;
  private int backgroundFrame = 0;
  private int backgroundAction = 0;
  private Image priceIcon = null;
  private Image cashIcon = null;

  private Image titleImage = null;
  private Image numberIcon = null;
  /**
   * Index of the first visible item. The bag grid keeps it a multiple of 5 so it starts a row; the
   * shop list shifts it one item at a time.
   */
  private int scrollOffset = 0;
  /**
   * In the bag flow this holds MagicState entries from player.getItemsByType; in the shop flow it
   * holds ItemDef entries from getAvailableItems. It is rebuilt whenever the category changes.
   */
  private Vector items = null;
  /**
   * Set by paint in the shop flow to the highlighted ItemDef, so buyItems and the purchase prompt
   * read whatever the last paint chose.
   */
  private ItemDef selectedItem = null;
  private int pendingState = 0;
  /**
   * Current menu state, from -1 (closed) up to 4.
   */
  private int state;
  /**
   * Shared selection value whose meaning follows state: category index, item index, option index,
   * amount, or the confirm choice, where 1 confirms.
   */
  private int cursor;
  private int categoryIndex;
  private int itemIndex;
  private int pendingCursor;
  private int savedOption;

  private int phase = 0;

  private String[] options;
  /**
   * Sale prompt built by changeState on entering state 4; paint draws the confirm box only while
   * it is non-null.
   */
  private String confirmText = null;
  /**
   * Option chosen in handleOption, replayed by handleAction when the sale is confirmed.
   */
  private String lastAction = null;
  private GameScreen game;

  /**
   * menuIdx -1 opens the bag; any other value opens that shop.
   */
  public ShopMenu(GameScreen game,int menuIdx)
  {
    this.game = game;
    this.menuType = menuIdx;

    state = STATE_CATEGORY;
    // The -1 test runs first so shopItemIds is never indexed with -1. A shop with only one
    // category skips the category list and opens on its items.
    if ((this.menuType != -1) && (IconTable.shopItemIds[this.menuType].length == 1))
      state = STATE_ITEMS;

    cursor = 0;
    categoryIndex = 0;
    itemIndex = 0;
    initMenu(this.menuType);
  }

  /**
   * Loads the animations and icons and fills items for the starting category; categoryIndex must
   * already be set, as the constructor does.
   */
  public void initMenu(int menuType)
  {
    backgroundAnim = new Animation("/ui/menubg.ani");
    // Centers frame 0 of the background. For example, a 240 px canvas and a 200 px frame give 20,
    // then 7 after the shift below.
    originX = (GameScreen.canvas.canvasWidth - Animation.getSize(backgroundAnim, 0, 0)[0]) / 2;
    originY = (GameScreen.canvas.canvasHeight - Animation.getSize(backgroundAnim, 0, 0)[1]) / 2;

    originX -= 13;
    originY -= 15;

    this.categoryAnim = new Animation("/ui/shopmenu.ani");

    priceIcon = GameUtil.loadImage(priceIcon, "/ui/price.png");
    cashIcon = GameUtil.loadImage(cashIcon, "/ui/cash.png");
    numberIcon = GameUtil.loadImage(numberIcon, "/ui/num.png");

    // -1 opens the player's own bag (selling); any other value is a shop index (buying)
    if (menuType == -1) {
      this.categoryAnim = new Animation("/ui/items.ani");
      // The bag opens on category 0, since the constructor set categoryIndex before this call.
      items = game.player.getItemsByType(this.categoryIndex);
    } else {
      this.titleImage = GameUtil.loadImage(this.titleImage, "/ui/shopt.png");

      this.categoryAnim = new Animation("/ui/shopmenu.ani");

      // A shop opens on the available items of its first category.
      this.items = getAvailableItems(IconTable.shopItemIds[menuType][0]);
    }
  }

  /**
   * Keeps only the entries of itemTypes[typeIndex] whose available flag is set, in table order. An
   * empty result sends the shop flow back to its category list.
   */
  public Vector getAvailableItems(int typeIndex)
  {
    Vector v = new Vector(5, 5);
    for (int i = 0; i < IconTable.itemTypes[typeIndex].items.length; ++i)
      if (IconTable.itemTypes[typeIndex].items[i].available)
        v.addElement(IconTable.itemTypes[typeIndex].items[i]);

    return v;
  }

  /**
   * Drops the menu's image and list references once the menu closes.
   */
  public void releaseImages()
  {
    backgroundAnim = null;
    this.items = null;
    priceIcon = null;
    cashIcon = null;
    numberIcon = null;
    categoryAnim = null;
  }

  /**
   * buying true is the shop (buy) flow and false is the bag (sell) flow. In both flows, reaching
   * -1 closes the menu.
   */
  public void changeState(int newState, boolean buying)
  {
    this.state = newState;
    if (buying) {
      if (this.state == STATE_ITEMS) {
        // Back on the item list, the cursor returns to the last selected item.
        this.cursor = this.itemIndex;
      }
      else if (this.state == STATE_CATEGORY) {
        // A new category starts again at its first item and unscrolled.
        this.itemIndex = 0;
        this.cursor = this.categoryIndex;
        this.scrollOffset = 0;
      }
      else if (this.state == STATE_OPTIONS)
      {
        // Quantity entry starts at 1; cursor starts there too because handleKey copies cursor into
        // quantity.
        this.cursor = 1;
        this.quantity = 1;
      }
    }
    else
    {
      // options is rebuilt only on entering state 2, so no other state keeps a stale list.
      this.options = null;
      if (this.state == STATE_ITEMS)
      {
        // An empty category has no grid to show, so state drops to the category list.
        if (this.items.size() == 0) {
          this.state -= 1;
        }
        this.confirmText = null;
        // Back on the category list the cursor stays on the category.
        this.cursor = (this.state == STATE_ITEMS) ? this.itemIndex : this.categoryIndex;
        this.textScroll = 0;
      }
      else if (this.state == STATE_CATEGORY)
      {
        this.itemIndex = 0;
        this.cursor = this.categoryIndex;
        this.scrollOffset = 0;
        this.state = STATE_CATEGORY;
      }
      else if (this.state == STATE_OPTIONS)
      {
        // Items of category 2 get only the detail entry; all others get sell first. The detail
        // entry always fills the last slot.
        MagicState itemRef = (MagicState)this.items.elementAt(this.itemIndex);
        this.options = null;
        if (IconTable.itemTypes[itemRef.typeIndex].category != 2)
        {
          this.options = new String[2];
          this.options[0] = "卖出";
        }
        else
        {
          this.options = new String[1];
        }
        this.options[(this.options.length - 1)] = "详细介绍";
        this.cursor = 0;
        this.quantity = 0;
      }
      else if (this.state == STATE_AMOUNT)
      {
        // Category 0 items skip amount entry: state moves on to 4 with quantity 1, and the prompt
        // uses the charge-based price. Items of other categories stay in state 3 to pick an
        // amount.
        MagicState itemRef = (MagicState)this.items.elementAt(this.itemIndex);
        if (IconTable.itemTypes[itemRef.typeIndex].category == 0)
        {
          this.state += 1;
          this.quantity = 1;

          this.confirmText = (IconTable.getItemInfo(itemRef).name + " 总额 " + 
            getSellPrice(this.itemIndex) + "金币确定？");
        }
      }
      else if (this.state == 4)
      {
        // With quantity 1 the prompt leaves out the per-unit count.
        MagicState itemRef = (MagicState)this.items.elementAt(this.itemIndex);
        if (this.quantity == 1)
          this.confirmText = (IconTable.getItemInfo(itemRef).name + " 总额 " + 
            getSellPrice(this.itemIndex) + "金币确定？");
        else
          this.confirmText = (IconTable.getItemInfo(itemRef).name + " *" + this.quantity + "/个 " + " 总额 " + 
            getSellPrice(this.itemIndex) + "金币确定？");
      }
    }
    // Closing clears the item images, drops this menu's images, detaches it from game and pops the
    // game state, in that order.
    if (this.state == STATE_CLOSED) {
      IconTable.clearItemImages();
      releaseImages();
      this.game.shopMenu = null;
      this.game.popState();
    }
  }

  /**
   * Draws the map and top layer, the animated background, then either the bag grid or the shop
   * list with the overlay for the current state.
   */
  public void paint(Graphics g)
  {
    this.game.drawMapBuffer(g);
    this.game.paintTopLayer(g);
    Animation.draw(this.backgroundAnim, g, GameScreen.canvas.canvasWidth / 2, GameScreen.canvas.canvasHeight / 2, this.backgroundAction, this.backgroundFrame, false);
    // The background frame steps forward only when blinkTick % 3 == 1, once every three ticks.
    if (this.backgroundFrame < Animation.frameCount(this.backgroundAnim, this.backgroundAction) - 1)
    {
      if (GameScreen.blinkTick % 3 == 1)
        ++this.backgroundFrame;
    }
    else
    {
      this.backgroundFrame = 0;
      // After the last frame, playback restarts at frame 0, with sequence 1 chosen only when
      // random(3) returns 1.
      if (GameUtil.random(3) == 1)
        this.backgroundAction = 1;
      else
        this.backgroundAction = 0;
    }

    // Cell of the selected item relative to the origin, found while the grid loop runs.
    int selectedCellX = 0;
    int selectedCellY = 0;
    if (this.menuType == -1)
    {

      int itemCount = this.items.size();

      g.setColor(6439604);
      g.fillRect(this.originX + 34, this.originY + 57, 120, 131);

      g.setColor(16777215);
      g.fillRect(this.originX + 36, this.originY + 59, 116, 127);

      // Thumb offset for the bag grid: 117 divided by the row count, times the first visible row.
      // For example, 23 items with scrollOffset 10 give 117 / 5 * 2 = 46.
      int scrollPos = 117 / (this.items.size() / 5 + 1) * (this.scrollOffset / 5);

      g.setColor(1653907);
      g.fillRect(this.originX + 146, this.originY + 63, 3, 120);

      g.setColor(7039594);
      g.fillRect(this.originX + 144, this.originY + 61 + scrollPos, 7, 7);

      g.setColor(3531651);
      g.fillRect(this.originX + 146, this.originY + 63 + scrollPos, 3, 3);

      g.setColor(2201841);
      // Six rows of five 20 px cells on a 21 px pitch; the cell at row r, column c shows item r *
      // 5 + c + scrollOffset.
      for (int r = 0; r < 6; ++r)
        for (int c = 0; c < 5; ++c)
        {
          g.fillRect(this.originX + 38 + 21 * c, this.originY + 60 + r * 21, 20, 20);
          // Cells past the end of the list stay empty.
          if (r * 5 + c + this.scrollOffset < itemCount) {
            IconTable.drawItem((MagicState)this.items.elementAt(r * 5 + c + this.scrollOffset), g, this.originX + 40 + c * 21, this.originY + 62 + 21 * r, true);
          }

          // The selected cell is located in every state but framed only in state 1.
          if (r * 5 + c + this.scrollOffset == this.itemIndex)
          {
            selectedCellX = 37 + 21 * c;
            selectedCellY = 59 + r * 21;
          }
        }
      // The category tab uses the animation sequence equal to categoryIndex, at frame 0.
      Animation.draw(this.categoryAnim, g, this.originX + 34, this.originY + 57, this.categoryIndex, 0, false);




      if (this.state == STATE_ITEMS)
      {
        g.setColor(11992832);

        // Two nested rectangles, 22 and 20 px, form a 2 px highlight frame.
        g.drawRect(this.originX + selectedCellX, this.originY + selectedCellY, 22, 22);
        g.drawRect(this.originX + selectedCellX + 1, this.originY + selectedCellY + 1, 20, 20);
      }
      else if (this.state == STATE_OPTIONS)
      {
        // Popup sized for four characters plus padding and one line per option, then centered on
        // the canvas.
        int menuW = this.game.charWidth * 4 + 15;
        int menuH = this.game.lineHeight * this.options.length + 1 + 9;

        int menuLeft = (GameScreen.canvas.canvasWidth - menuW) / 2;
        int menuTop = (GameScreen.canvas.canvasHeight - menuH) / 2;

        GameUtil.drawPanel(g, menuLeft, menuTop, menuW, menuH, true, 3);

        g.setColor(0);
        for (int i = 0; i < this.options.length; ++i) {
          g.drawString(this.options[i], menuLeft + 2 + 3, menuTop + 2 + i * this.game.lineHeight, 0);
        }

        // The arrow sits just past the current option's text and bobs 0 to 2 px as blinkTick / 3 %
        // 3.
        g.drawImage(GameScreen.arrowIcon, menuLeft + this.options[this.cursor].length() * (this.game.charWidth + 2) + GameScreen.blinkTick / 3 % 3, menuTop + 10 + this.cursor * this.game.lineHeight - 6, 0);
      }
      else if (this.state == STATE_AMOUNT)
      {
        // Amount box placed with its right edge at originX + 120 and its bottom at originY + 110.
        GameUtil.drawPanel(g, this.originX + 120 - (MainCanvas.cjkCharWidth * 4 + 10), this.originY + 110 - (MainCanvas.fontHeight + 10), MainCanvas.cjkCharWidth * 4 + 10, MainCanvas.fontHeight + 10, true, 2);

        GameUtil.drawText(GameScreen.canvas, g, "@数目/ " + this.quantity, this.originX + 120 - (MainCanvas.cjkCharWidth * 4 + 10) + 5, this.originY + 110 - (MainCanvas.fontHeight + 10) + 5, 0);
      }
      else if ((this.state == 4) && 
        (this.confirmText != null)) {
        // drawConfirm returns where the selection arrow goes for the given cursor.
        int[] pos = GameUtil.drawConfirm(this.game, this.confirmText, g, this.cursor);




        g.drawImage(GameScreen.arrowIcon, pos[0] + GameScreen.blinkTick / 3 % 3, pos[1] - 6, 0);
      }

    }
    else
    {
      g.setColor(6439604);
      g.drawRect(this.originX + 46, this.originY + 57, 108, 117);
      g.setColor(16777215);
      g.fillRect(this.originX + 47, this.originY + 58, 107, 116);
      g.setColor(4928033);
      g.drawImage(this.titleImage, this.originX + 40, this.originY + 35, 0);
      // The shop name is centered in a 73 px field starting at originX + 63 and vertically within
      // the 17 px title bar.
      g.drawString(IconTable.shopNames[this.menuType], this.originX + 63 + (73 - MainCanvas.font.stringWidth(IconTable.shopNames[this.menuType])) / 2, this.originY + 35 + (17 - this.game.lineHeight) / 2, 0);
      // A shop with one category draws no category tabs, only frame 3 of sequence 5.
      if (IconTable.shopItemIds[this.menuType].length != 1)
      {
        for (int i = 0; i < IconTable.shopItemIds[this.menuType].length; ++i)
        {
          // Every tab is drawn at frame 0; the highlighted one is drawn again on top at
          // categoryFrame.
          Animation.draw(this.categoryAnim, g, this.originX + 46, this.originY + 78 + 18 * i, i, 0, false);
          if (this.categoryIndex != i) {
            continue;
          }
          Animation.draw(this.categoryAnim, g, this.originX + 46, this.originY + 78 + 18 * i, i, this.categoryFrame, false);
          // The highlighted category plays frames up to 3, one step when frameCounter % 3 == 1.
          // categoryFrame is reset to 0 whenever the category changes.
          if ((this.categoryFrame >= 3) || (GameScreen.canvas.frameCounter % 3 != 1)) continue;
          ++this.categoryFrame;
        }

      }
      else
      {
        Animation.draw(this.categoryAnim, g, this.originX + 46, this.originY + 78, 5, 3, false);
      }

      // Five list rows 21 px apart, each with an 18 px icon square at its left.
      for (int j = 0; j < 5; ++j)
      {
        g.setColor(1663654);
        g.drawRect(this.originX + 50, this.originY + 61 + j * 21, 90, 19);
        g.setColor(2201841);
        g.fillRect(this.originX + 51, this.originY + 62 + j * 21, 89, 18);
        g.setColor(1092599);
        g.fillRect(this.originX + 51, this.originY + 62 + j * 21, 18, 18);
      }

      int itemCount = this.items.size();

      g.setColor(13746341);
      this.selectedItem = null;
      // Draws up to five items from scrollOffset and stops early when the list runs out.
      for (int i = 0; (i < 5) && (i + this.scrollOffset <= itemCount - 1); ++i)
      {
        ItemDef info = (ItemDef)this.items.elementAt(i + this.scrollOffset);
        // Shop entries are ItemDef, so a MagicState is built from their type and level for
        // drawing.
        IconTable.drawItem(new MagicState(info.typeIndex, info.levelIndex), g, this.originX + 51, this.originY + 63 + i * 21, false);

        // selectedItem is set only while the highlighted row is visible outside the category
        // state; otherwise it stays null and no price is drawn.
        if ((i + this.scrollOffset == this.itemIndex) && (this.state != STATE_CATEGORY))
        {
          this.selectedItem = info;
          g.setColor(11992832);

          g.drawRect(this.originX + 48, this.originY + 60 + i * 21, 21, 21);
          g.drawRect(this.originX + 49, this.originY + 61 + i * 21, 19, 19);
          g.setColor(13746341);
        }

        // Clips to the 71 px name column so long or scrolling names stay inside it.
        g.setClip(this.originX + 69, 0, 71, GameScreen.canvas.canvasHeight);
        if ((i + this.scrollOffset == this.itemIndex) && (this.state != STATE_CATEGORY))
        {
          // The marquee moves left one pixel per paint. Once past the name's width it jumps to
          // minus that width and re-enters from the right; for a 90 px name it runs 1..91, then
          // -90.
          ++this.textScroll;
          // Names narrower than 71 px are centered; wider names start at the column's left edge.
          int tx = (71 - MainCanvas.font.stringWidth(info.name)) / 2;
          if (tx < 0)
            tx = 0;
          GameUtil.drawText(GameScreen.canvas, g, info.name, this.originX + 69 - this.textScroll + tx, this.originY + 60 + i * 21 + (19 - this.game.lineHeight) / 2, 0);

          if (this.textScroll > MainCanvas.font.stringWidth(info.name))
            this.textScroll = (-MainCanvas.font.stringWidth(info.name));
        }
        else
        {
          int tx = (71 - MainCanvas.font.stringWidth(info.name)) / 2;
          if (tx < 0)
            tx = 0;
          GameUtil.drawText(GameScreen.canvas, g, info.name, this.originX + 69 + tx, this.originY + 60 + i * 21 + (19 - this.game.lineHeight) / 2, 0);
        }

        // Restores the full-canvas clip for the rest of the frame.
        g.setClip(0, 0, GameScreen.canvas.canvasWidth, GameScreen.canvas.canvasHeight);
      }

      g.drawImage(this.priceIcon, this.originX + 46, this.originY + 174, 0);
      if (this.selectedItem != null) {
        GameUtil.drawDigits(g, this.numberIcon, this.originX + 76, this.originY + 177, this.selectedItem.price + "", 0, false);
      }
      // Thumb offset in pixels. For example, 10 items with scrollOffset 5 give 100 * 5 / 5 = 100,
      // near the end of the 103 px track. A list of five or fewer does not scroll and keeps it at 0.
      int scrollPos = (itemCount > 5) ? 100 * this.scrollOffset / (itemCount - 5) : 0;

      g.setColor(1653907);
      g.fillRect(this.originX + 146, this.originY + 63, 3, 103);

      g.setColor(7039594);
      g.fillRect(this.originX + 144, this.originY + 61 + scrollPos, 7, 7);

      g.setColor(3531651);
      g.fillRect(this.originX + 146, this.originY + 63 + scrollPos, 3, 3);
      g.drawImage(this.cashIcon, this.originX + 40, this.originY + 198, 0);

      GameUtil.drawRegion(g, this.cashIcon, 0, 0, this.cashIcon.getWidth(), this.cashIcon.getHeight(), 2, this.originX + 68, this.originY + 198, 0);

      String coins = GameScreen.coins + "";
      // Centers the coin total on originX + 68 at 5 px per digit; "1234" starts 10 px to the left.
      GameUtil.drawDigits(g, this.numberIcon, this.originX + 68 - coins.length() * 5 / 2, this.originY + 202, coins, 0, false);

      if (this.state == STATE_OPTIONS)
      {
        GameUtil.drawPanel(g, this.originX + 120 - (MainCanvas.cjkCharWidth * 4 + 10), this.originY + 110 - (MainCanvas.fontHeight + 10), MainCanvas.cjkCharWidth * 4 + 10, MainCanvas.fontHeight + 10, true, 2);

        GameUtil.drawText(GameScreen.canvas, g, "@数目/ " + this.quantity, this.originX + 120 - (MainCanvas.cjkCharWidth * 4 + 10) + 5, this.originY + 110 - (MainCanvas.fontHeight + 10) + 5, 0);
      }
      else if (this.state == STATE_AMOUNT) {
        // The prompt shows quantity times unit price; 3 items at 50 each show 150.
        String confirmMsg = "是否购买 *" + this.quantity + "/ 个 #" + this.selectedItem.name + "/ 需 *" + this.quantity * this.selectedItem.price + "/ 金币?";




        int[] pos = GameUtil.drawConfirm(this.game, confirmMsg, g, this.cursor);



        g.drawImage(GameScreen.arrowIcon, pos[0] + GameScreen.blinkTick / 3 % 3, pos[1] - 6, 0);
      }
    }

    GameScreen.drawPageArrows(g, 0);
  }

  public void onIdle() {
  }
  /**
   * Charges price times quantity only when coins cover it, then gives the items through
   * IconTable.itemRefOf. Otherwise it shows a shortage notice and the attempted purchase as a
   * caption. For example, price 40 and quantity 3 need 120 coins.
   */
  public void buyItems() {
    StringBuffer message = new StringBuffer("购买 *" + this.quantity + "/个#");
    message.append(this.selectedItem.name);

    if (this.selectedItem.price * this.quantity <= GameScreen.coins)
    {
      GameScreen.coins -= this.selectedItem.price * this.quantity;
      this.game.player.giveItem(IconTable.itemRefOf(this.selectedItem), this.quantity);
      message.append("/ 成功");
      this.game.addWrappedText(message.toString());
    } else {
      this.game.addWrappedText("金币不足");
      this.game.setCaption(message.toString(), true);
    }
  }

  /**
   * Runs the confirmed bag action. A sale credits coins before the item is removed, because
   * getSellPrice reads the entry at itemIndex.
   */
  public void handleAction(String actionName)
  {
    if (actionName.equals("卖出"))
    {
      GameScreen.coins += getSellPrice(this.itemIndex);
      this.game.addNotice("获得" + getSellPrice(this.itemIndex) + "金币");


      MagicState itemRef = (MagicState)this.items.elementAt(this.itemIndex);
      if (IconTable.itemTypes[itemRef.typeIndex].category == 0)
      {
        // Category 0 entries are removed whole; other categories lose quantity units below.
        this.game.player.removeItem(itemRef);

        // Stepping back one entry keeps itemIndex inside the shorter list unless it is already 0.
        if (this.itemIndex > 0)
          --this.itemIndex;
      }
      else
      {
        this.game.player.consumeItems(itemRef.typeIndex, itemRef.levelIndex, this.quantity);

        if (this.itemIndex > 0)
          --this.itemIndex;
      }
    }
    // The list is rebuilt so later reads see the change.
    this.items = this.game.player.getItemsByType(this.categoryIndex);
    if (!actionName.equals("卖出"))
      changeState(--this.state, false);
  }

  /**
   * Called from the option list in state 2, just before handleKey advances state by one. Detail
   * and refused sales step back here, so the net effect returns to the option list, while an
   * accepted sale moves on to amount entry.
   */
  public void handleOption(String optionName) {
    this.lastAction = optionName;
    this.confirmText = null;
    MagicState ref = (MagicState)this.items.elementAt(this.itemIndex);

    if (optionName.equals("详细介绍")) {
      this.game.addWrappedText(IconTable.describeItem(ref));
      changeState(--this.state, false);
    }
    else if (optionName.equals("卖出")) {
      IconTable.getItemInfo(ref);
      if (IconTable.itemTypes[ref.typeIndex].category == 2) {
        this.game.addWrappedText("任务物品不能卖出");
        changeState(--this.state, false);
      }
    }
  }

  /**
   * Pays a tenth of the price per unit, with integer division. For example, quantity 3 at price 50
   * gives 15, and quantity 1 at price 5 gives 0.
   */
  int getSellPrice(int index)
  {
    MagicState itemRef = (MagicState)this.items.elementAt(index);
    ItemDef info = IconTable.getItemInfo(itemRef);
    int units = this.quantity;

    // Category 0 is priced by remaining charges. For example, count 20 with unitCount 10 gives 2.
    if (IconTable.itemTypes[itemRef.typeIndex].category == 0)
      units = itemRef.count / info.unitCount;

    return units * info.price / 10;
  }

  /**
   * Integer division runs first. For example, count 5 with unitCount 10 gives 0, so the result is
   * the full price.
   */
  int getRepurchasePrice(int index)
  {
    // Indexes the player's whole item list, not the current category list.
    MagicState itemRef = (MagicState)this.game.player.items.elementAt(index);
    ItemDef info = IconTable.getItemInfo(itemRef);

    return info.price - itemRef.count / info.unitCount * info.price;
  }

  /**
   * Key codes come in pairs per direction, with 16, 32 and 4096 as confirm and 64 as back. Each
   * branch moves cursor, then the trailing switch applies cursor to the state's fields.
   */
  public void handleKey() {
    if (this.menuType == -1)
    {
      switch (MainCanvas.pressedKeys) {
      case 1:
      case 512:
        // Bag categories wrap within 0..3.
        if (this.state == STATE_CATEGORY) {
          --this.cursor;
          if (this.cursor < 0)
            this.cursor = 3;
        }
        else if (this.state == STATE_ITEMS)
        {
          // Moves up one row, or to item 0 from the first row. If the cursor leaves the window,
          // scrollOffset snaps to its row: cursor 12 goes to 7, and offset 10 becomes 5.
          if (this.cursor >= 5)
            this.cursor -= 5;
          else if (this.cursor > 0) {
            this.cursor = 0;
          }
          if (this.cursor - this.scrollOffset < 0) {
            this.scrollOffset = (this.cursor / 5 * 5);
          }
          this.itemIndex = this.cursor;
        } else if (this.state == STATE_OPTIONS)
        {
          --this.cursor;
          if (this.cursor < 0)
            this.cursor = (this.options.length - 1);
        } else if (this.state == STATE_AMOUNT)
        {
          MagicState itemRef = (MagicState)this.items.elementAt(this.itemIndex);
          // Amount ranges from 1 to the item's count; this key raises it.
          if (this.cursor < itemRef.count)
            ++this.cursor;
        }
        else {
          // In state 4 this key selects 0, which does not confirm.
          this.cursor = 0;
        }

        break;
      case 2:
      case 32768:
        if (this.state == STATE_CATEGORY) {
          ++this.cursor;
          if (this.cursor > 3)
            this.cursor = 0;
        }
        else if (this.state == STATE_ITEMS)
        {
          // Moves down one row if a full row follows, otherwise to the last item; with 12 items,
          // cursor 8 goes to 11.
          if (this.cursor < this.items.size() - 5)
            this.cursor += 5;
          else if (this.cursor < this.items.size() - 1) {
            this.cursor = (this.items.size() - 1);
          }
          // Scrolls when the cursor is more than 14 past scrollOffset. For example, cursor 17 at
          // offset 0 gives ((17 - 14) / 5 + 1) * 5 = 5.
          if (this.cursor - this.scrollOffset > 14) {
            this.scrollOffset = (((this.cursor - 14) / 5 + 1) * 5);
          }
          this.itemIndex = this.cursor;
        }
        else if (this.state == STATE_OPTIONS) {
          ++this.cursor;
          if (this.cursor > this.options.length - 1)
            this.cursor = 0;
        } else if (this.state == STATE_AMOUNT) {
          // Lowers the amount down to a minimum of 1.
          if (this.cursor > 1)
            --this.cursor;
        }
        else {
          // In state 4 this key selects 1, the confirm choice.
          this.cursor = 1;
        }break;
      case 4:
      case 2048:
        if (this.state == STATE_CATEGORY) {
          --this.cursor;
          if (this.cursor < 0)
            this.cursor = 3;
        }
        else if (this.state == STATE_ITEMS)
        {
          if (this.cursor > 0)
            --this.cursor;
          if (this.cursor - this.scrollOffset < 0)
            this.scrollOffset = (this.cursor / 5 * 5);
          this.itemIndex = this.cursor;
        }
        else if (this.state == STATE_OPTIONS) {
          --this.cursor;
          if (this.cursor < 0)
            this.cursor = (this.options.length - 1);
        } else if (this.state == STATE_AMOUNT)
        {
          MagicState itemRef = (MagicState)this.items.elementAt(this.itemIndex);
          if (this.cursor < itemRef.count)
            ++this.cursor;
        }
        else {
          this.cursor = 1;
        }break;
      case 8:
      case 8192:
        if (this.state == STATE_CATEGORY) {
          ++this.cursor;
          if (this.cursor > 3)
            this.cursor = 0;
        }
        else if (this.state == STATE_ITEMS)
        {
          if (this.cursor < this.items.size() - 1)
            ++this.cursor;
          if (this.cursor - this.scrollOffset > 14)
            this.scrollOffset = (((this.cursor - 14) / 5 + 1) * 5);
          this.itemIndex = this.cursor;
        }
        else if (this.state == STATE_OPTIONS) {
          ++this.cursor;
          if (this.cursor > (this.options.length - 1))
            this.cursor = 0;
        } else if (this.state == STATE_AMOUNT) {
          if (this.cursor <= 1) break;
          --this.cursor;
        }
        else
        {
          this.cursor = 0;
        }break;
      case 16:
      case 32:
      case 4096:
        // In state 4, choice 1 carries out lastAction. Either way the menu returns to the grid, or
        // to the categories if the list became empty.
        if (this.state == 4)
        {
          if (this.cursor == 1)
          {
            handleAction(this.lastAction);
          }
          changeState(STATE_ITEMS, false);
          if (this.items.size() == 0)
            changeState(STATE_CATEGORY, false); 
        }
        else
        {
          if (this.state == STATE_OPTIONS) {
            // On the option list, the chosen entry is dispatched before state advances.
            handleOption(this.options[this.cursor]);
          }
          changeState(++this.state, false);
        }

        break;
      case 64:
        // Back from state 0 reaches -1 and closes the menu.
        changeState(--this.state, false);
        // A category 0 item skipped the amount on the way in, so back skips it too.
        if (this.state == 4)
          changeState(STATE_OPTIONS, false);

        break;
      }

      switch (this.state) {
      case STATE_CATEGORY:
        // Moving between categories reloads items on every key press.
        this.categoryIndex = this.cursor;
        this.items = this.game.player.getItemsByType(this.categoryIndex);
        this.game.caption = null;
        break;
      case STATE_ITEMS:
        // The caption describes the item under the cursor, which equals itemIndex here.
        this.game.setCaption(IconTable.describeItem((MagicState)this.items.elementAt(this.cursor)), true);

        break;
      case STATE_OPTIONS:
        this.game.caption = null;
        break;
      case STATE_AMOUNT:
        // Amount is at least 1, and cursor becomes quantity.
        if (this.cursor < 1)
          this.cursor = 1;
        this.quantity = this.cursor;
      }
    }
    else
    {
      // The shop uses one axis; in state 2 the keys are inverted so the previous key raises
      // quantity.
      switch (MainCanvas.pressedKeys) {
      case 1:
      case 4:
      case 512:
      case 2048:
        if (this.state == STATE_OPTIONS)
          ++this.cursor;
        else 
          --this.cursor;
        break;
      case 2:
      case 8:
      case 8192:
      case 32768:
        if (this.state == STATE_OPTIONS)
          --this.cursor;
        else
          ++this.cursor;
        break;
      case 16:
      case 32:
      case 4096:
        // In state 3, choice 1 buys. Either way the menu returns to the item list.
        if (this.state == STATE_AMOUNT)
        {
          if (this.cursor == 1)
            buyItems();
          changeState(STATE_ITEMS, true);
        }
        else
        {
          // Confirm advances from category to items, then quantity, then the purchase prompt.
          changeState(++this.state, true);
        }
        break;
      case 64:
        // Back from the category list reaches -1 and closes the menu.
        changeState(--this.state, true);
      }

      switch (this.state)
      {
      case STATE_CATEGORY:
        this.categoryFrame = 0;

        // The category cursor wraps both ways: with 3 categories, 3 becomes 0 and -1 becomes 2.
        if (this.cursor >= IconTable.shopItemIds[this.menuType].length) {
          this.cursor = 0;
        } else if (this.cursor < 0)
          this.cursor = (IconTable.shopItemIds[this.menuType].length - 1);
        this.items = getAvailableItems(IconTable.shopItemIds[this.menuType][this.cursor]);
        this.categoryIndex = this.cursor;
        this.game.caption = null;
        break;
      case STATE_ITEMS:
        this.textScroll = 0;

        // A category with nothing on offer goes back to the category list, as the bag does.
        if (this.items.size() == 0) {
          changeState(STATE_CATEGORY, true);
          break;
        }
        if (this.cursor < 0)
          this.cursor = 0;
        else if (this.cursor > this.items.size() - 1)
          this.cursor = (this.items.size() - 1);
        // Keeps the cursor within the five visible rows: cursor 5 at offset 0 moves the offset to
        // 1.
        if (this.cursor > this.scrollOffset + 4) {
          this.scrollOffset = (this.cursor - 4);
        }
        else if (this.cursor <= this.scrollOffset - 1) {
          --this.scrollOffset;
        }
        this.itemIndex = this.cursor;
        this.game.setCaption(IconTable.describeItem(IconTable.itemRefOf((ItemDef)this.items.elementAt(this.itemIndex))), true);

        break;
      case STATE_OPTIONS:
        if (this.cursor < 1) {
          this.cursor = 1;
        }
        this.quantity = this.cursor;
        break;
      case STATE_AMOUNT:
        // The purchase choice toggles between 0 and 1. Above 1 it wraps to 0, and below 0 it wraps
        // to 1.
        if (this.cursor < 0) {
          this.cursor = 1;
        }
        if (this.cursor <= 1) break;
        this.cursor = 0;
      }

    }

    GameScreen.canvas.clearKeys();
  }
}
