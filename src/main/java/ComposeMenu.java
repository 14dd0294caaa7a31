/*
 * Runs an item-combining screen: two ingredient slots are filled from a 15-cell bag grid, and a
 * confirm entry combines them through GameScreen.combineItems. initialize must run before paint or
 * handleKey, because it loads the three animations, places the panel and fills bagItems, and both
 * methods read bagItems without a null check. handleKey moves between the modes listed on mode and
 * only changes fields. paint draws from those fields and also advances the animations, the
 * cooldown and the synthesis sequence, so synthesis moves forward one step per paint. The player's
 * items change only through trySynthesize and at the end of the result slide.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ComposeMenu {
   GameScreen game;
   int panelX;
   int panelY;
   private Animation backgroundAnim;
   private int backgroundAction = 0;
   private int backgroundFrame = 0;
   private Animation composeAnim;
   private int composeResult = 0;
   private int composeFrame = 0;
   private Animation arrowAnim;
   private java.util.Vector bagItems = null;
   /**
    * 0 and 1 pick the two ingredient slots, and 2 is the confirm entry; it wraps around within 0
    * to 2.
    */
   int menuCursor = 0;
   /**
    * Picks the option in the confirmation dialog and toggles between 0 and 1. Choice 1 carries out
    * the removal or insertion.
    */
   int choiceIndex = 0;
   /**
    * Absolute index into bagItems, not relative to the visible grid.
    */
   int selectedIndex = 0;
   // 0 = slot selection, 1 = bag browsing, 2 = confirm removal, 3 = confirm insertion, 4 = amount input
   int mode = 0;
   /**
    * Two slots, filled by initialize. Each slot holds its own MagicState whose count is the amount
    * to consume.
    */
   MagicState[] ingredients = null;
   /**
    * Index of the first bag item in the visible grid. Every assignment keeps it a multiple of 5,
    * so the grid always starts at the beginning of a row.
    */
   int scrollOffset = 0;
   boolean synthesizing = false;
   /**
    * 0 means the lookup runs on the next paint, 1 means the compose animation is playing, 2 means
    * the result icon is sliding, and 3 means the failure message is pending.
    */
   int synthStep = 0;
   int[] typeFilter = new int[]{8};
   /**
    * Set to 3 when synthesis starts and decremented once per paint. While it is positive, the
    * animated arrow on the confirm entry is hidden.
    */
   int cooldown = 0;
   MagicState resultItem = null;
   /**
    * Vertical pixel offset of the sliding result icon, increased by 3 per paint.
    */
   int progress = 0;
   int amount = 1;
   int maxTicks = 370;
   int spare = 0;
   int maxAmount = 20;

   public ComposeMenu(GameScreen game) {
      this.game = game;
   }

   /**
    * Resets the slots and the cursor for a fresh visit, but keeps selectedIndex and scrollOffset
    * from earlier use.
    */
   public void initialize() {
      this.ingredients = new MagicState[2];
      this.menuCursor = 0;
      this.backgroundAnim = new Animation("/ui/menubg.ani");
      this.composeAnim = new Animation("/ui/compose.ani");
      this.arrowAnim = new Animation("/ui/aniou.ani");
      // Centres the panel on the first frame size of the background animation, then shifts it 13
      // px left and 15 px up.
      this.panelX = (GameScreen.canvas.canvasWidth - Animation.getSize(this.backgroundAnim, 0, 0)[0]) / 2;
      this.panelY = (GameScreen.canvas.canvasHeight - Animation.getSize(this.backgroundAnim, 0, 0)[1]) / 2;
      this.panelX -= 13;
      this.panelY -= 15;
      this.composeResult = 0;
      this.composeFrame = 0;
      this.backgroundAction = 0;
      this.backgroundFrame = 0;
      // The bag list holds only what player.filterItems returns for typeFilter. It is rebuilt
      // after a successful synthesis.
      this.bagItems = this.game.player.filterItems(this.typeFilter);
   }

   public void drawIngredient(Graphics graphics, int x, int y, int slot) {
      if(this.ingredients[slot] != null) {
         // Draws the icon 1 px inside the slot frame. An empty slot draws nothing.
         IconTable.drawItem(this.ingredients[slot], graphics, x + 1, y + 1, true);
      }

   }

   public boolean trySynthesize() {
      // combineItems decides the result. A null return means the pair cannot be combined and
      // nothing is consumed.
      this.resultItem = GameScreen.combineItems(this.ingredients[0], this.ingredients[1]);
      if(this.resultItem == null) {
         return false;
      } else {
         // Each ingredient's count is the amount to take from the bag. On a failed lookup the
         // slots keep their contents.
         this.game.player.consumeItems(this.ingredients[0].typeIndex, this.ingredients[0].levelIndex, this.ingredients[0].count);
         this.game.player.consumeItems(this.ingredients[1].typeIndex, this.ingredients[1].levelIndex, this.ingredients[1].count);
         // Clearing both slots here means a later synthesis cannot consume the same ingredients
         // twice.
         this.ingredients[0] = null;
         this.ingredients[1] = null;
         return true;
      }
   }

   public void paint(Graphics graphics) {
      if(this.mode != -1) {
         Animation.draw(this.backgroundAnim, graphics, GameScreen.canvas.canvasWidth / 2, GameScreen.canvas.canvasHeight / 2, this.backgroundAction, this.backgroundFrame, false);
         // Frames advance only on paints where GameScreen.blinkTick % 3 == 1, so the animation
         // speed follows the paint rate.
         if(this.backgroundFrame < Animation.frameCount(this.backgroundAnim, this.backgroundAction) - 1) {
            if(GameScreen.blinkTick % 3 == 1) {
               ++this.backgroundFrame;
            }
         } else {
            this.backgroundFrame = 0;
            // After each full cycle, the next cycle uses frame set 1 when GameUtil.random(3)
            // returns 1, and frame set 0 otherwise.
            if(GameUtil.random(3) == 1) {
               this.backgroundAction = 1;
            } else {
               this.backgroundAction = 0;
            }
         }
      }

      // The compose animation uses composeResult as its frame set: 0 when idle, 1 after success, 2
      // after failure.
      Animation.draw(this.composeAnim, graphics, this.panelX + 37, this.panelY + 35, this.composeResult, this.composeFrame, false);
      if(this.composeFrame < Animation.frameCount(this.composeAnim, this.composeResult) - 1) {
         if(GameScreen.blinkTick % 3 == 1) {
            ++this.composeFrame;
         }
      } else {
         // When a success or failure animation finishes, synthStep moves from 1 to composeResult +
         // 1. That gives 2 to start the result slide, or 3 for the failure message, and the
         // animation then returns to its idle set.
         this.composeFrame = 0;
         if(this.composeResult != 0) {
            this.synthStep = this.composeResult + 1;
         }

         this.composeResult = 0;
      }

      graphics.setColor(6439604);
      graphics.fillRect(this.panelX + 37, this.panelY + 119, 117, 68);
      graphics.setColor(16777215);
      graphics.fillRect(this.panelX + 38, this.panelY + 120, 115, 66);
      Animation.draw(this.arrowAnim, graphics, this.panelX + 37 + 117, this.panelY + 49, 0, 0, false);
      Animation.draw(this.arrowAnim, graphics, this.panelX + 37 + 117, this.panelY + 49 + 82 - 14, 1, 0, false);

      // Two ingredient slots stacked 46 px apart. The cursor positions for menuCursor 0 and 1 (y
      // offsets 44 and 90) sit 2 px above and left of these slots.
      for(int row = 0; row < 2; ++row) {
         this.drawIngredient(graphics, this.panelX + 44, this.panelY + 46 + 46 * row, row);
      }

      int cursorX = 0;
      int cursorY = 0;
      switch(this.mode) {
      case 0:
         if(this.menuCursor == 0) {
            cursorX = this.panelX + 42;
            cursorY = this.panelY + 44;
         } else if(this.menuCursor == 1) {
            cursorX = this.panelX + 42;
            cursorY = this.panelY + 90;
         } else if(this.menuCursor == 2 && this.cooldown <= 0) {
            Animation.draw(this.arrowAnim, graphics, this.panelX + 37 + 117, this.panelY + 49 + 82 - 14, 2, GameScreen.blinkTick / 3 % 4, false);
         }
         break;
      case 1:
         // The cell is the position inside the visible 5-by-3 grid. For example, selectedIndex 12
         // with scrollOffset 5 gives cell 7, which is column 2 and row 1, so the cursor is drawn
         // at x offset 39 + 42 and y offset 121 + 21.
         int cell = this.selectedIndex - this.scrollOffset;
         cursorX = this.panelX + 39 + cell % 5 * 21;
         cursorY = this.panelY + 121 + cell / 5 * 21;
      }

      if(this.cooldown > 0) {
         --this.cooldown;
      }

      int itemCount = this.bagItems.size();

      // Always draws 15 cell frames. Icons appear only for cells that fall before the end of the
      // bag list.
      for(int slot = 0; slot < 15; ++slot) {
         graphics.setColor(1663654);
         graphics.fillRect(this.panelX + 40 + slot % 5 * 21, this.panelY + 122 + slot / 5 * 21, 20, 20);
         graphics.setColor(2201841);
         graphics.fillRect(this.panelX + 41 + slot % 5 * 21, this.panelY + 123 + slot / 5 * 21, 18, 18);
         if(this.scrollOffset + slot < itemCount) {
            IconTable.drawItem((MagicState)this.bagItems.elementAt(this.scrollOffset + slot), graphics, this.panelX + 42 + slot % 5 * 21, this.panelY + 124 + slot / 5 * 21, true);
         }
      }

      int thumbY = 122;
      if(itemCount > 15) {
         // Integer arithmetic places the scroll thumb. With 20 items, 60 / 4 = 15 px per row, so
         // scrollOffset 5 puts the thumb at 122 + 15 = 137.
         thumbY += 60 / (itemCount / 5) * (this.scrollOffset / 5);
      }

      graphics.setColor(1653907);
      graphics.fillRect(this.panelX + 147, this.panelY + 123, 3, 60);
      graphics.setColor(7039594);
      graphics.fillRect(this.panelX + 145, this.panelY + thumbY, 7, 7);
      graphics.setColor(3531651);
      graphics.fillRect(this.panelX + 147, this.panelY + thumbY + 2, 3, 3);
      if(this.mode == 2 || this.mode == 3) {
         // Mode 3 names the bag item picked for insertion, and mode 2 names the item in the slot
         // being emptied.
         StringBuffer message = new StringBuffer("\u662f\u5426\u5c06 *");
         if(this.mode == 3) {
            message.append(IconTable.getItemInfoAt(((MagicState)this.bagItems.elementAt(this.selectedIndex)).typeIndex, ((MagicState)this.bagItems.elementAt(this.selectedIndex)).levelIndex).name);
            message.append("/\u653e\u5165");
         } else {
            message.append(IconTable.getItemInfoAt(this.ingredients[this.menuCursor].typeIndex, this.ingredients[this.menuCursor].levelIndex).name);
            message.append("/\u5378\u4e0b");
         }

         // drawConfirm returns the position used to place the arrow icon. The icon jitters by 0 to
         // 2 px as blinkTick advances.
         int[] textPos = GameUtil.drawConfirm(this.game, message.toString(), graphics, this.choiceIndex);
         graphics.drawImage(GameScreen.arrowIcon, textPos[0] + 5 + GameScreen.blinkTick / 3 % 3, textPos[1] - 6, 0);
      }

      if(this.synthesizing) {
         // The lookup runs exactly once per synthesis, on the first paint after confirmation.
         // synthStep then stays at 1 until the compose animation finishes.
         if(this.synthStep == 0) {
            this.composeFrame = 0;
            if(this.trySynthesize()) {
               this.composeResult = 1;
            } else {
               this.composeResult = 2;
            }

            ++this.synthStep;
         } else if(this.synthStep != 1) {
            if(this.synthStep == 2) {
               IconTable.drawItem(this.resultItem, graphics, this.panelX + 44 + 87, this.panelY + 46 + 23 + this.progress, true);
               this.progress += 3;
               // Starting from 0 and adding 3 each paint, progress first exceeds 90 at 93, which
               // happens on the 31st paint of the slide.
               if(this.progress > 90) {
                  this.synthesizing = false;
                  this.synthStep = 0;
                  this.progress = 0;
                  // The result item joins the inventory only here, after the slide. The bag list
                  // is then rebuilt so consumed items disappear and the new item can show up.
                  this.game.player.addItem(this.resultItem);
                  this.bagItems = null;
                  this.bagItems = this.game.player.filterItems(this.typeFilter);
                  StringBuffer message = new StringBuffer("\u606d\u559c\u4f60\u83b7\u5f97 *");
                  message.append(IconTable.getItemInfoAt(this.resultItem.typeIndex, this.resultItem.levelIndex).name);
                  this.game.addWrappedText(message.toString());
               }
            } else if(this.synthStep == 3) {
               this.game.addWrappedText("\u4f60\u6240\u9009\u7684\u7269\u54c1\u65e0\u6cd5\u5408\u6210");
               this.synthesizing = false;
               this.synthStep = 0;
            }
         }
      }

      // The square cursor appears only in slot selection and bag browsing. When the confirm entry
      // is selected, the animated arrow drawn in slot selection marks it instead.
      if((this.mode != 0 || this.menuCursor != 2) && (this.mode == 0 || this.mode == 1)) {
         graphics.setColor(11947030);
         graphics.drawRect(cursorX, cursorY, 21, 21);
         graphics.drawRect(cursorX + 1, cursorY + 1, 19, 19);
      }

      if(this.mode == 4) {
         // The amount box is four CJK character widths plus 10 px wide and one font height plus 10
         // px tall. Its right edge sits at panelX + 120 and its bottom at panelY + 110.
         GameUtil.drawPanel(graphics, this.panelX + 120 - (MainCanvas.cjkCharWidth * 4 + 10), this.panelY + 110 - (MainCanvas.fontHeight + 10), MainCanvas.cjkCharWidth * 4 + 10, MainCanvas.fontHeight + 10, true, 2);
         GameUtil.drawText(GameScreen.canvas, graphics, "@\u6570\u76ee/ " + this.amount, this.panelX + 120 - (MainCanvas.cjkCharWidth * 4 + 10) + 5, this.panelY + 110 - (MainCanvas.fontHeight + 10) + 5, 0);
      }

   }

   public void handleKey() {
      // While synthesis runs, every key press is discarded, so no mode or slot can change
      // mid-sequence.
      if(this.synthesizing) {
         GameScreen.canvas.clearKeys();
      } else {
         if(this.mode == 0) {
            switch(MainCanvas.pressedKeys) {
            case 1:
            case 8:
            case 512:
            case 8192:
               --this.menuCursor;
               if(this.menuCursor < 0) {
                  this.menuCursor = 2;
               }
               break;
            case 2:
            case 4:
            case 2048:
            case 32768:
               ++this.menuCursor;
               if(this.menuCursor > 2) {
                  this.menuCursor = 0;
               }
               break;
            case 16:
            case 4096:
               // Synthesis starts only with both slots filled. The actual work happens over the
               // following paints.
               if(this.menuCursor == 2) {
                  if(this.ingredients[0] != null && this.ingredients[1] != null) {
                     this.synthesizing = true;
                     this.synthStep = 0;
                     this.cooldown = 3;
                  } else {
                     this.game.addWrappedText("\u8bf7\u5148\u653e\u5165\u9053\u5177");
                  }
               } else if(this.ingredients[this.menuCursor] == null) {
                  // Browsing needs at least two items in the filtered bag list; otherwise a
                  // message is shown and the mode stays 0.
                  if(this.bagItems != null && this.bagItems.size() >= 2) {
                     // The bag may have shrunk since the last visit, for example after a
                     // synthesis, so the remembered selection is clamped to the last item and the
                     // view scrolled up to its row if it lies above.
                     if(this.selectedIndex > this.bagItems.size() - 1) {
                        this.selectedIndex = this.bagItems.size() - 1;
                     }

                     if(this.selectedIndex - this.scrollOffset < 0) {
                        this.scrollOffset = this.selectedIndex / 5 * 5;
                     }

                     this.game.setCaption(IconTable.describeItem((MagicState)this.bagItems.elementAt(this.selectedIndex)), true);
                     // Moves from mode 0 to mode 1, bag browsing, with the caption showing the
                     // remembered item.
                     ++this.mode;
                  } else {
                     this.game.addWrappedText("\u80cc\u5305\u4e2d\u6ca1\u6709\u8db3\u591f\u7684\u6750\u6599");
                  }
               } else {
                  // A filled slot goes to the removal confirmation instead of the bag.
                  this.mode = 2;
               }
               break;
            case 64:
               // Leaves the screen through the game's state stack.
               this.game.popState();
            }
         } else if(this.mode == 1) {
            switch(MainCanvas.pressedKeys) {
            case 1:
            case 512:
               // Moves one row back. On the first row the step is undone, so the selection stays
               // put.
               this.selectedIndex -= 5;
               if(this.selectedIndex < 0) {
                  this.selectedIndex += 5;
               }

               if(this.selectedIndex - this.scrollOffset < 0) {
                  this.scrollOffset = this.selectedIndex / 5 * 5;
               }

               this.game.setCaption(IconTable.describeItem((MagicState)this.bagItems.elementAt(this.selectedIndex)), true);
               break;
            case 2:
            case 32768:
               this.selectedIndex += 5;
               if(this.selectedIndex >= this.bagItems.size()) {
                  this.selectedIndex -= 5;
                  // When a full row step would pass the end, the selection jumps to the last item
                  // unless it is already on the last row. With 12 items, index 8 moves to 11,
                  // while index 11 stays.
                  if(this.selectedIndex / 5 < (this.bagItems.size() - 1) / 5) {
                     this.selectedIndex = this.bagItems.size() - 1;
                  }
               }

               if(this.selectedIndex - this.scrollOffset > 14) {
                  // Scrolls so the selected item sits in the bottom visible row, keeping the
                  // offset a multiple of 5. For example, index 19 gives ((19 - 15) / 5 + 1) * 5 =
                  // 5, showing items 5 to 19.
                  this.scrollOffset = (this.selectedIndex - 15) / 5 + 1;
                  this.scrollOffset *= 5;
               }

               this.game.setCaption(IconTable.describeItem((MagicState)this.bagItems.elementAt(this.selectedIndex)), true);
               break;
            case 4:
            case 2048:
               --this.selectedIndex;
               if(this.selectedIndex < 0) {
                  this.selectedIndex = 0;
               }

               if(this.selectedIndex - this.scrollOffset < 0) {
                  this.scrollOffset = this.selectedIndex / 5 * 5;
               }

               this.game.setCaption(IconTable.describeItem((MagicState)this.bagItems.elementAt(this.selectedIndex)), true);
               break;
            case 8:
            case 8192:
               ++this.selectedIndex;
               if(this.selectedIndex >= this.bagItems.size()) {
                  --this.selectedIndex;
               }

               if(this.selectedIndex - this.scrollOffset > 14) {
                  // Same bottom-row scroll as the row step. For example, index 15 with offset 0
                  // gives ((15 - 14) / 5 + 1) * 5 = 5.
                  this.scrollOffset = (this.selectedIndex - 14) / 5 + 1;
                  this.scrollOffset *= 5;
               }

               this.game.setCaption(IconTable.describeItem((MagicState)this.bagItems.elementAt(this.selectedIndex)), true);
               break;
            case 16:
            case 4096:
               // Only items of type 8, the same value as typeFilter, move on to amount input.
               if(((MagicState)this.bagItems.elementAt(this.selectedIndex)).typeIndex == 8) {
                  this.mode = 4;
                  this.amount = 1;
               } else {
                  this.game.addWrappedText("\u8bf7\u9009\u62e9\u5408\u6210\u6750\u6599");
               }

               // Clears the caption set by setCaption while browsing.
               this.game.caption = null;
               break;
            case 64:
               this.mode = 0;
               this.game.caption = null;
            }
         } else if(this.mode == 2 || this.mode == 3) {
            switch(MainCanvas.pressedKeys) {
            case 1:
            case 4:
            case 512:
            case 2048:
               --this.choiceIndex;
               if(this.choiceIndex < 0) {
                  this.choiceIndex = 1;
               }
               break;
            case 2:
            case 8:
            case 8192:
            case 32768:
               ++this.choiceIndex;
               if(this.choiceIndex > 1) {
                  this.choiceIndex = 0;
               }
               break;
            case 16:
            case 4096:
               if(this.choiceIndex == 1) {
                  if(this.mode == 3) {
                     MagicState picked = (MagicState)this.bagItems.elementAt(this.selectedIndex);
                     // The slot gets a new MagicState carrying only type and level, with count set
                     // to the chosen amount. The bag itself is untouched until a successful
                     // synthesis removes that amount.
                     this.ingredients[this.menuCursor] = new MagicState(picked.typeIndex, picked.levelIndex);
                     this.ingredients[this.menuCursor].count = this.amount;
                  } else {
                     this.ingredients[this.menuCursor] = null;
                  }
               }

               // Both choices return to slot selection, and choiceIndex resets so the next dialog
               // starts on choice 0.
               this.mode = 0;
               this.choiceIndex = 0;
            }
         } else if(this.mode == 4) {
            switch(MainCanvas.pressedKeys) {
            case 1:
            case 4:
            case 512:
            case 2048:
               ++this.amount;
               // The amount is capped by how many of that item the player holds and by 20. The
               // step is undone when either cap would be exceeded.
               if(this.amount > this.game.player.getItemCount((MagicState)this.bagItems.elementAt(this.selectedIndex)) || this.amount > 20) {
                  --this.amount;
               }
               break;
            case 2:
            case 8:
            case 8192:
            case 32768:
               --this.amount;
               if(this.amount < 1) {
                  this.amount = 1;
               }
               break;
            case 16:
            case 4096:
               // Confirming the amount leads to the insertion confirmation, which reads amount
               // when it fills the slot.
               this.mode = 3;
               break;
            case 64:
               this.mode = 0;
            }
         }

         // Clears the pressed keys once each press has been handled.
         GameScreen.canvas.clearKeys();
      }
   }

   public void reset() {
   }

   public void release() {
      // Drops the animation references so they can be reclaimed; initialize must run again before
      // the next paint.
      this.backgroundAnim = null;
      this.composeAnim = null;
      this.arrowAnim = null;
      System.gc();
   }
}
