import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map screen that scrolls a wrapped tile buffer in place, redrawing one row or column at a time.
 * It draws the dialog, banner and label overlays on top according to the static state.
 */
public class GameScreen implements Screen {
   static GameScreen instance = null;
   static MainCanvas canvas = null;
   static byte state = 1;
   TileMap tileMap = new TileMap();
   AnimationTable coordConverter = new AnimationTable(this);
   int bubbleTimer = 3;
   int cursorX = -1;
   int cursorY = -1;
   boolean dialogActive = false;
   Player2 player;
   boolean frameVisible = false;
   Vector activeBuffs = new Vector(3);
   int labelEndX = 0;
   Vector dialogs = new Vector();
   boolean linesChanged;
   int lineCount = 0;
   Vector chatLog = new Vector();
   boolean dialogVisible;
   String[] bottomLines = null;
   boolean bottomActive;
   int bottomStep = 0;
   int bottomHeight = 0;
   int bottomOffset = 0;
   String caption;
   boolean captionSet;
   int subtitleHeight = 0;
   int captionWidth = 0;
   int captionState = 0;
   int captionX = 0;
   /**
    * Overlay line spacing is the font height capped at 18 px.
    */
   int lineHeight = MainCanvas.fontHeight > 18 ? 18 : MainCanvas.fontHeight;
   static Image tileImage;
   Image arrowImage;
   ShopMenu battleScreen = null;
   ShopMenu2 helpScreen = null;
   MainMenuPanel actionMenu = null;
   ComposeMenu dialog;
   int frameIndex2;
   int pageIndex;
   int mapCols;
   int mapRows;
   int cameraX;
   int cameraY;
   int bufferCols;
   int bufferRows;
   int drawOffsetX;
   int drawOffsetY;
   Image bufferImage;
   Graphics bufferGraphics;
   int startRow;
   int startCol;
   int bufferShiftX;
   int bufferShiftY;
   int offsetX;
   int offsetY;
   static int blinkTick = 0;

   /**
    * Loads mapName and builds the tile buffer around the start position. A startX or startY of -1
    * places the cursor at the map centre on that axis instead.
    */
   void loadMap(String mapName, int startX, int startY) {
      this.tileMap.load(mapName);
      // Tiles needed to cover the canvas, rounded up: 180 px with 16 px tiles needs 12.
      int visibleCols = canvas.canvasWidth % TileMap.tileWidth != 0 ? canvas.canvasWidth / TileMap.tileWidth + 1 : canvas.canvasWidth / TileMap.tileWidth;
      int visibleRows = canvas.canvasHeight % TileMap.tileHeight != 0 ? canvas.canvasHeight / TileMap.tileHeight + 1 : canvas.canvasHeight / TileMap.tileHeight;
      // When the map is at most one tile wider than the view, the buffer holds every column.
      // Otherwise it keeps one spare column beyond the view for tiles sliding in.
      if(this.tileMap.mapColumns - 2 < visibleCols) {
         this.mapCols = this.tileMap.mapColumns;
         this.bufferCols = this.tileMap.mapColumns;
      } else {
         this.mapCols = visibleCols;
         this.bufferCols = this.mapCols + 1;
      }

      if(this.tileMap.mapRows - 2 < visibleRows) {
         this.mapRows = this.tileMap.mapRows;
         this.bufferRows = this.tileMap.mapRows;
      } else {
         this.mapRows = visibleRows;
         this.bufferRows = this.mapRows + 1;
      }

      this.bufferImage = null;
      this.bufferImage = Image.createImage(TileMap.tileWidth * this.bufferCols, TileMap.tileHeight * this.bufferRows);
      this.bufferGraphics = this.bufferImage.getGraphics();
      if(startX == -1) {
         // Default X is half the map width plus one tile, plus half a tile for an odd column
         // count: 20 columns of 16 px give 176, and 21 give 192.
         this.cursorX = this.tileMap.mapColumns * TileMap.tileWidth / 2 + TileMap.tileWidth;
         if(this.tileMap.mapColumns % 2 != 0) {
            this.cursorX += TileMap.tileWidth / 2;
         }
      } else {
         this.cursorX = startX;
      }

      if(startY == -1) {
         this.cursorY = this.tileMap.mapRows * TileMap.tileHeight / 2;
         if(this.tileMap.mapRows % 2 != 0) {
            this.cursorY += TileMap.tileHeight / 2;
         }
      } else {
         this.cursorY = startY;
      }

      this.clampViewport();
      // Despite its name, startRow is the first map column held in the buffer, and startCol is the
      // first map row. A camera exactly on a tile edge starts one tile earlier: cameraX 32 gives 1
      // and 40 gives 2 with 16 px tiles.
      this.startRow = this.cameraX % TileMap.tileWidth != 0?this.cameraX / TileMap.tileWidth:this.cameraX / TileMap.tileWidth - 1;
      this.startCol = this.cameraY % TileMap.tileHeight != 0?this.cameraY / TileMap.tileHeight:this.cameraY / TileMap.tileHeight - 1;
      // Keeps the buffer window inside the map, from 0 to mapColumns - bufferCols.
      if(this.startRow < 0) {
         this.startRow = 0;
      } else if(this.startRow > this.tileMap.mapColumns - this.bufferCols) {
         this.startRow = this.tileMap.mapColumns - this.bufferCols;
      }

      if(this.startCol < 0) {
         this.startCol = 0;
      } else if(this.startCol > this.tileMap.mapRows - this.bufferRows) {
         this.startCol = this.tileMap.mapRows - this.bufferRows;
      }

      // Must run after startRow and startCol are final, since the buffer is filled from them.
      this.renderTiles();
      // Screen X of the buffer: minus how far the camera lies inside the first buffered tile,
      // minus half the amount the view overhangs the canvas. For cameraX 40, startRow 2, mapCols
      // 12 and a 180 px canvas, this is -8 - 6 = -14.
      this.drawOffsetX = -1 * (this.cameraX - this.startRow * TileMap.tileWidth) - (this.mapCols * TileMap.tileWidth - canvas.canvasWidth) / 2;
      this.drawOffsetY = -1 * (this.cameraY - this.startCol * TileMap.tileHeight) - (this.mapRows * TileMap.tileHeight - canvas.canvasHeight) / 2;
   }

   /**
    * Moves the cursor up by amount pixels and scrolls the buffer to follow. The move is undone if
    * the cursor, or the top of the player's current frame, would go above the map.
    */
   void scrollUp(int amount) {
      this.cursorY -= amount;
      if(this.cursorY < 0) {
         this.cursorY += amount;
      } else {
         Bounds_ frame = Animation.getFrameBounds(this.coordConverter.getImage(this.player.sheetIndex, this.player.subIndex), this.player.dir, this.player.frame);
         if(this.cursorY + frame.y < 0) {
            this.cursorY += amount;
         } else {
            this.clampViewport();
            int viewTop = this.cursorY - this.mapRows * TileMap.tileHeight / 2;
            // Tiles scroll only while the unclamped view top is inside the scroll range. Near a
            // map edge the cursor moves but the view holds still.
            if(viewTop >= 0 && viewTop < this.tileMap.mapRows * TileMap.tileHeight - this.mapRows * TileMap.tileHeight) {
               int overflow = 0;
               if(this.tileMap.mapColumns * TileMap.tileWidth - this.mapCols * TileMap.tileWidth < viewTop + amount) {
                  overflow = viewTop + amount - this.tileMap.mapColumns * TileMap.tileWidth - this.mapCols * TileMap.tileWidth;
               }

               int newOffset = this.drawOffsetY + amount;
               // Once the buffer top would come down past the upper margin, the row above is drawn
               // in and the offset is pulled back one tile. At map row 0 the offset is left
               // unchanged.
               if(newOffset > (canvas.canvasHeight - this.mapRows * TileMap.tileHeight) / 2) {
                  int newRow = this.startCol - 1;
                  if(newRow >= 0) {
                     this.shiftRowsUp(newRow);
                     this.drawOffsetY = newOffset - TileMap.tileHeight;
                  }
               } else {
                  this.drawOffsetY = newOffset;
               }

            }
         }
      }
   }

   void scrollRight(int amount) {
      this.cursorX += amount;
      if(this.cursorX > this.tileMap.mapColumns * TileMap.tileWidth) {
         this.cursorX -= amount;
      } else {
         Bounds_ frame = Animation.getFrameBounds(this.coordConverter.getImage(this.player.sheetIndex, this.player.subIndex), this.player.dir, this.player.frame);
         if(this.cursorX + frame.x + frame.width > this.tileMap.mapColumns * TileMap.tileWidth) {
            this.cursorX -= amount;
         } else {
            this.clampViewport();
            int viewLeft = this.cursorX - this.mapCols * TileMap.tileWidth / 2;
            if(viewLeft > 0 && viewLeft <= this.tileMap.mapColumns * TileMap.tileWidth - this.mapCols * TileMap.tileWidth) {
               int overflow = 0;
               if(amount - viewLeft > 0) {
                  overflow = amount - viewLeft;
               }

               int newOffset = this.drawOffsetX - amount;
               // A shift happens when the buffer's right edge would pass left of the view's right
               // margin. A new column comes in only while startRow + 1 + bufferCols still fits in
               // the map.
               if(newOffset + this.bufferCols * TileMap.tileWidth < canvas.canvasWidth - (canvas.canvasWidth - this.mapCols * TileMap.tileWidth) / 2) {
                  int newColumn = this.startRow + 1;
                  if(newColumn + this.bufferCols <= this.tileMap.mapColumns) {
                     this.shiftColumnsRight(newColumn);
                     this.drawOffsetX = newOffset + TileMap.tileWidth;
                  }
               } else {
                  this.drawOffsetX = newOffset;
               }

            }
         }
      }
   }

   /**
    * Unlike the other directions, only the cursor itself is checked against the map bottom, not
    * the player's frame.
    */
   void scrollDown(int amount) {
      this.cursorY += amount;
      if(this.cursorY > this.tileMap.mapRows * TileMap.tileHeight) {
         this.cursorY -= amount;
      } else {
         if(this.cursorY > this.tileMap.mapRows * TileMap.tileHeight) {
            this.cursorY -= amount;
            return;
         }

         this.clampViewport();
         int viewTop = this.cursorY - this.mapRows * TileMap.tileHeight / 2;
         if(viewTop > 0 && viewTop <= this.tileMap.mapRows * TileMap.tileHeight - this.mapRows * TileMap.tileHeight) {
            int overflow = 0;
            if(amount - viewTop > 0) {
               overflow = amount - viewTop;
            }

            int newOffset = this.drawOffsetY - amount;
            if(newOffset + this.bufferRows * TileMap.tileHeight < canvas.canvasHeight - (canvas.canvasHeight - this.mapRows * TileMap.tileHeight) / 2) {
               int newRow = this.startCol + 1;
               if(newRow + this.bufferRows <= this.tileMap.mapRows) {
                  this.shiftRowsDown(newRow);
                  this.drawOffsetY = newOffset + TileMap.tileHeight;
               }
            } else {
               this.drawOffsetY = newOffset;
            }

         }
      }
   }

   void scrollLeft(int amount) {
      this.cursorX -= amount;
      if(this.cursorX < 0) {
         this.cursorX += amount;
      } else {
         Bounds_ frame = Animation.getFrameBounds(this.coordConverter.getImage(this.player.sheetIndex, this.player.subIndex), this.player.dir, this.player.frame);
         if(this.cursorX + frame.x < 0) {
            this.cursorX += amount;
         } else {
            this.clampViewport();
            int viewLeft = this.cursorX - this.mapCols * TileMap.tileWidth / 2;
            if(viewLeft >= 0 && viewLeft < this.tileMap.mapColumns * TileMap.tileWidth - this.mapCols * TileMap.tileWidth) {
               int overflow = 0;
               if(this.tileMap.mapColumns * TileMap.tileWidth - this.mapCols * TileMap.tileWidth < viewLeft + amount) {
                  overflow = viewLeft + amount - this.tileMap.mapColumns * TileMap.tileWidth - this.mapCols * TileMap.tileWidth;
               }

               int newOffset = this.drawOffsetX + amount;
               if(newOffset > (canvas.canvasWidth - this.mapCols * TileMap.tileWidth) / 2) {
                  int newColumn = this.startRow - 1;
                  if(newColumn >= 0) {
                     this.shiftColumnsLeft(newColumn);
                     this.drawOffsetX = newOffset - TileMap.tileWidth;
                  }
               } else {
                  this.drawOffsetX = newOffset;
               }

            }
         }
      }
   }

   // The tile buffer wraps around: bufferShiftX/bufferShiftY mark where its first column and row now lie.
   void shiftRowsUp(int row) {
      // Moving up, the wrap point steps back first. That slot, which held the old bottom row, is
      // then overwritten with the new top map row, startCol.
      this.startCol = row;
      --this.bufferShiftY;
      if(this.bufferShiftY < 0) {
         this.bufferShiftY = this.bufferRows - 1;
      }

      if(this.bufferGraphics == null) {
         this.bufferGraphics = this.bufferImage.getGraphics();
      }

      int column;
      for(column = 0; column < this.bufferShiftX; ++column) {
         // Buffer column c holds map column startRow + ((c - bufferShiftX) mod bufferCols), so the
         // columns left of bufferShiftX carry the right end of the window. With bufferCols 12 and
         // bufferShiftX 3, buffer column 0 draws map column startRow + 9.
         this.tileMap.drawLayers(this.bufferGraphics, column * TileMap.tileWidth, this.bufferShiftY * TileMap.tileHeight, column + this.startRow + (this.bufferCols - this.bufferShiftX), this.startCol);
      }

      for(column = this.bufferShiftX; column < this.bufferCols; ++column) {
         this.tileMap.drawLayers(this.bufferGraphics, column * TileMap.tileWidth, this.bufferShiftY * TileMap.tileHeight, column - this.bufferShiftX + this.startRow, this.startCol);
      }

      this.bufferGraphics = null;
   }

   void shiftRowsDown(int row) {
      this.startCol = row;
      if(this.bufferGraphics == null) {
         this.bufferGraphics = this.bufferImage.getGraphics();
      }

      int column;
      for(column = 0; column < this.bufferShiftX; ++column) {
         // Moving down, the current top slot is redrawn with the new bottom map row (startCol +
         // bufferRows - 1) before bufferShiftY advances, so that slot becomes the last row of the
         // window.
         this.tileMap.drawLayers(this.bufferGraphics, column * TileMap.tileWidth, this.bufferShiftY * TileMap.tileHeight, column + this.startRow + (this.bufferCols - this.bufferShiftX), this.bufferRows - 1 + this.startCol);
      }

      for(column = this.bufferShiftX; column < this.bufferCols; ++column) {
         this.tileMap.drawLayers(this.bufferGraphics, column * TileMap.tileWidth, this.bufferShiftY * TileMap.tileHeight, column - this.bufferShiftX + this.startRow, this.bufferRows - 1 + this.startCol);
      }

      ++this.bufferShiftY;
      if(this.bufferShiftY % this.bufferRows == 0) {
         this.bufferShiftY = 0;
      }

      this.bufferGraphics = null;
   }

   void shiftColumnsRight(int column) {
      this.startRow = column;
      if(this.bufferGraphics == null) {
         this.bufferGraphics = this.bufferImage.getGraphics();
      }

      int row;
      for(row = 0; row < this.bufferShiftY; ++row) {
         // Rows follow the same wrap rule: buffer row r holds map row startCol + ((r -
         // bufferShiftY) mod bufferRows). The slot at bufferShiftX was the leftmost column. It
         // receives the new rightmost map column before the shift advances.
         this.tileMap.drawLayers(this.bufferGraphics, this.bufferShiftX * TileMap.tileWidth, row * TileMap.tileHeight, this.bufferCols - 1 + this.startRow, row + this.startCol + (this.bufferRows - this.bufferShiftY));
      }

      for(row = this.bufferShiftY; row < this.bufferRows; ++row) {
         this.tileMap.drawLayers(this.bufferGraphics, this.bufferShiftX * TileMap.tileWidth, row * TileMap.tileHeight, this.bufferCols - 1 + this.startRow, row - this.bufferShiftY + this.startCol);
      }

      ++this.bufferShiftX;
      if(this.bufferShiftX % this.bufferCols == 0) {
         this.bufferShiftX = 0;
      }

      this.bufferGraphics = null;
   }

   void shiftColumnsLeft(int column) {
      this.startRow = column;
      // The wrap point steps back first, and that slot is then filled with map column startRow,
      // the new leftmost column.
      --this.bufferShiftX;
      if(this.bufferShiftX < 0) {
         this.bufferShiftX = this.bufferCols - 1;
      }

      if(this.bufferGraphics == null) {
         this.bufferGraphics = this.bufferImage.getGraphics();
      }

      int row;
      int pass;
      for(pass = 0; pass < 1; ++pass) {
         for(row = 0; row < this.bufferShiftY; ++row) {
            this.tileMap.drawLayers(this.bufferGraphics, this.bufferShiftX * TileMap.tileWidth, row * TileMap.tileHeight, this.startRow, row + this.startCol + (this.bufferRows - this.bufferShiftY));
         }
      }

      for(pass = 0; pass < 1; ++pass) {
         for(row = this.bufferShiftY; row < this.bufferRows; ++row) {
            this.tileMap.drawLayers(this.bufferGraphics, this.bufferShiftX * TileMap.tileWidth, row * TileMap.tileHeight, this.startRow, row - this.bufferShiftY + this.startCol);
         }
      }

      this.bufferGraphics = null;
   }

   /**
    * Draws through bufferGraphics without fetching it, so it relies on loadMap having just created
    * it.
    */
   void renderTiles() {
      for(int column = 0; column < this.bufferCols; ++column) {
         // Stops at the map edges so tiles are never requested past the last column or row.
         for(int row = 0; row < this.bufferRows && column + this.startRow < this.tileMap.mapColumns && row + this.startCol < this.tileMap.mapRows; ++row) {
            this.tileMap.drawLayers(this.bufferGraphics, column * TileMap.tileWidth, row * TileMap.tileHeight, column + this.startRow, row + this.startCol);
         }
      }

      this.bufferGraphics = null;
      // Resetting the wrap points is what makes a full redraw valid: buffer cell (0,0) again holds
      // map cell (startRow, startCol).
      this.bufferShiftX = 0;
      this.bufferShiftY = 0;
   }

   /**
    * The camera is the cursor minus half the view, held within 0..(mapColumns - mapCols) *
    * tileWidth. When the whole map fits, mapCols equals mapColumns and the camera stays at 0.
    */
   void clampViewport() {
      this.cameraX = this.cursorX - this.mapCols * TileMap.tileWidth / 2;
      if(this.cameraX < 0) {
         this.cameraX = 0;
      } else if(this.cameraX > this.tileMap.mapColumns * TileMap.tileWidth - this.mapCols * TileMap.tileWidth) {
         this.cameraX = this.tileMap.mapColumns * TileMap.tileWidth - this.mapCols * TileMap.tileWidth;
      }

      this.cameraY = this.cursorY - this.mapRows * TileMap.tileHeight / 2;
      if(this.cameraY < 0) {
         this.cameraY = 0;
      } else if(this.cameraY > this.tileMap.mapRows * TileMap.tileHeight - this.mapRows * TileMap.tileHeight) {
         this.cameraY = this.tileMap.mapRows * TileMap.tileHeight - this.mapRows * TileMap.tileHeight;
      }

   }

   // Draws the wrapped tile buffer in up to four pieces so that it appears contiguous.
   void drawMapBuffer(Graphics gfx) {
      // offsetX and offsetY shift every piece equally, on top of the scroll offset.
      int shakeX = this.offsetX;
      int shakeY = this.offsetY;
      if(this.bufferImage == null) {
         return;
      }

      // A map no wider than the canvas is centred, overriding the scroll offset. For example, 10
      // columns of 16 px on a 176 px canvas give drawOffsetX 8.
      if(this.tileMap.mapColumns * TileMap.tileWidth <= canvas.canvasWidth) {
         this.drawOffsetX = canvas.canvasWidth - this.tileMap.mapColumns * TileMap.tileWidth >> 1;
      }

      if(this.tileMap.mapRows * TileMap.tileHeight <= canvas.canvasHeight) {
         this.drawOffsetY = canvas.canvasHeight - this.tileMap.mapRows * TileMap.tileHeight >> 1;
      }

      // Each piece starts at the wrap point. The part from bufferShiftX/bufferShiftY to the
      // buffer's end goes top-left, and the part before it follows to the right and below. With
      // bufferCols 12, bufferShiftX 3 and 16 px tiles, buffer x 48..191 lands at 0..143 and buffer
      // x 0..47 at 144..191, relative to drawOffsetX.
      if(this.bufferShiftX == 0 && this.bufferShiftY == 0) {
         gfx.drawImage(this.bufferImage, this.drawOffsetX + shakeX, this.drawOffsetY + shakeY, 0);
      } else if(this.bufferShiftX != 0 && this.bufferShiftY == 0) {
         DrawUtil.drawRegion(gfx, this.bufferImage, this.drawOffsetX + shakeX, this.drawOffsetY + shakeY, this.bufferShiftX * TileMap.tileWidth, 0, (this.bufferCols - this.bufferShiftX) * TileMap.tileWidth, this.bufferRows * TileMap.tileHeight);
         DrawUtil.drawRegion(gfx, this.bufferImage, this.drawOffsetX + shakeX + (this.bufferCols - this.bufferShiftX) * TileMap.tileWidth, this.drawOffsetY + shakeY, 0, 0, this.bufferShiftX * TileMap.tileWidth, this.bufferRows * TileMap.tileHeight);
      } else if(this.bufferShiftX == 0 && this.bufferShiftY != 0) {
         DrawUtil.drawRegion(gfx, this.bufferImage, this.drawOffsetX + shakeX, this.drawOffsetY + shakeY, 0, this.bufferShiftY * TileMap.tileHeight, this.bufferCols * TileMap.tileWidth, (this.bufferRows - this.bufferShiftY) * TileMap.tileHeight);
         DrawUtil.drawRegion(gfx, this.bufferImage, this.drawOffsetX + shakeX, this.drawOffsetY + shakeY + (this.bufferRows - this.bufferShiftY) * TileMap.tileHeight, 0, 0, this.bufferCols * TileMap.tileWidth, this.bufferShiftY * TileMap.tileHeight);
      } else {
         DrawUtil.drawRegion(gfx, this.bufferImage, this.drawOffsetX + shakeX, this.drawOffsetY + shakeY, this.bufferShiftX * TileMap.tileWidth, this.bufferShiftY * TileMap.tileHeight, (this.bufferCols - this.bufferShiftX) * TileMap.tileWidth, (this.bufferRows - this.bufferShiftY) * TileMap.tileHeight);
         DrawUtil.drawRegion(gfx, this.bufferImage, this.drawOffsetX + shakeX, this.drawOffsetY + shakeY + (this.bufferRows - this.bufferShiftY) * TileMap.tileHeight, this.bufferShiftX * TileMap.tileWidth, 0, (this.bufferCols - this.bufferShiftX) * TileMap.tileWidth, this.bufferShiftY * TileMap.tileHeight);
         DrawUtil.drawRegion(gfx, this.bufferImage, this.drawOffsetX + shakeX + (this.bufferCols - this.bufferShiftX) * TileMap.tileWidth, this.drawOffsetY + shakeY, 0, this.bufferShiftY * TileMap.tileHeight, this.bufferShiftX * TileMap.tileWidth, (this.bufferRows - this.bufferShiftY) * TileMap.tileHeight);
         DrawUtil.drawRegion(gfx, this.bufferImage, this.drawOffsetX + shakeX + (this.bufferCols - this.bufferShiftX) * TileMap.tileWidth, this.drawOffsetY + shakeY + (this.bufferRows - this.bufferShiftY) * TileMap.tileHeight, 0, 0, this.bufferShiftX * TileMap.tileWidth, this.bufferShiftY * TileMap.tileHeight);
      }

   }

   public void showActionMenu() {
      if(this.actionMenu == null) {
         this.actionMenu = new MainMenuPanel(this);
      }

      this.actionMenu.layoutMenu();
      canvas.clearKeys();
   }

   public void showPopup() {
      if(this.helpScreen == null) {
         this.helpScreen = new ShopMenu2(this);
      }

      this.helpScreen.showMain();
      canvas.clearKeys();
   }

   public void render(Graphics gfx) {
      switch(state) {
      case 1:
      case 5:
      case 6:
      case 11:
      case 14:
      case 15:
         this.paint(gfx);
         this.drawBanner(gfx);
         if(this.frameVisible) {
            this.drawMinimap(gfx, (canvas.canvasWidth - 176) / 2, (canvas.canvasHeight - 208) / 2, 176, 208);
         }
         break;
      case 4:
         try {
            this.drawDialog(gfx);
         } catch (Exception e) {
            System.out.println("drawSpeak error");
         }
         break;
      case 7:
         this.battleScreen.paint(gfx);
         break;
      case 8:
         this.drawItems(gfx);
         break;
      case 9:
         this.drawGrid(gfx);
         break;
      case 10:
         // The action menu is created on first use. States 7 and 12 have no such guard and need
         // battleScreen or helpScreen set beforehand.
         if(this.actionMenu == null) {
            this.showActionMenu();
         }

         this.actionMenu.paint(gfx);
         break;
      case 12:
         this.helpScreen.paint(gfx);
         break;
      case 13:
         this.paintProgressBar(gfx);
         break;
      case 17:
         this.drawMapBuffer(gfx);
         this.paintCells(gfx);
         this.dialog.paint(gfx);
         break;
      case 18:
         this.paintBanner(gfx);
      }

      if(this.dialogVisible) {
         // An empty queue clears the flag and returns from render, so every later overlay is
         // skipped for that frame. The overlays below behave the same way.
         if(this.chatLog.isEmpty()) {
            this.dialogVisible = false;
            return;
         }

         // The head of chatLog is a String[] of lines. At most frameIndex2 of them are shown,
         // starting at pageIndex, which is clamped to 0..length - frameIndex2.
         String[] lines = (String[])this.chatLog.elementAt(0);
         int shownLines = lines.length;
         if(shownLines > this.frameIndex2) {
            shownLines = this.frameIndex2;
         }

         DrawUtil.drawPanel(gfx, 0, (canvas.canvasHeight - this.lineHeight * shownLines - 10) / 2, canvas.canvasWidth, this.lineHeight * shownLines + 10, true, 3);
         gfx.setColor(0);
         if(lines.length - this.frameIndex2 > 0) {
            if(this.pageIndex > lines.length - this.frameIndex2) {
               this.pageIndex = lines.length - this.frameIndex2;
            } else if(this.pageIndex < 0) {
               this.pageIndex = 0;
            }

            for(int line = this.pageIndex; line < this.pageIndex + this.frameIndex2; ++line) {
               // Left-aligned at x 20 while Config.currentIndex is set, centred otherwise.
               DrawUtil.drawText(canvas, gfx, lines[line], Config.currentIndex != -1?20:(canvas.canvasWidth - MainCanvas.font.stringWidth(lines[line])) / 2, (canvas.canvasHeight - this.lineHeight * this.frameIndex2 - 10) / 2 + 5 + (line - this.pageIndex) * this.lineHeight, 0);
            }
         } else {
            for(int line = 0; line < lines.length; ++line) {
               DrawUtil.drawText(canvas, gfx, lines[line], Config.currentIndex != -1?20:(canvas.canvasWidth - MainCanvas.font.stringWidth(lines[line])) / 2, (canvas.canvasHeight - this.lineHeight * lines.length - 10) / 2 + 5 + line * this.lineHeight, 0);
            }
         }

         if(lines.length > this.frameIndex2 && this.pageIndex != lines.length - this.frameIndex2) {
            // Anchor 40 is BOTTOM|RIGHT, so the arrow sits at the lower-right corner and jitters 0
            // to 2 px every three frames while more lines remain.
            gfx.drawImage(this.arrowImage, canvas.canvasWidth + canvas.frameCounter / 3 % 3, canvas.canvasHeight, 40);
         }
      }

      String message;
      if(this.linesChanged) {
         if(this.dialogs.isEmpty()) {
            this.linesChanged = false;
            return;
         }

         message = this.dialogs.elementAt(0).toString();
         // The banner slides down 2 px per frame to lineHeight + 10 and holds there for
         // bubbleTimer frames. It then slides back up, and the message is dropped once hidden.
         if(this.bubbleTimer > 0) {
            this.lineCount += 2;
            if(this.lineCount > this.lineHeight + 10) {
               this.lineCount = this.lineHeight + 10;
               --this.bubbleTimer;
            }
         } else {
            this.lineCount -= 2;
            if(this.lineCount < 0) {
               this.dialogs.removeElementAt(0);
               // Messages after the first hold for 4 frames instead of the initial 3.
               this.bubbleTimer = 4;
               this.lineCount = 0;
            }
         }

         DrawUtil.drawPanel(gfx, 0, this.lineCount - (this.lineHeight + 10), canvas.canvasWidth, this.lineHeight + 10, true, 3);
         gfx.setColor(0);
         DrawUtil.drawText(canvas, gfx, message, (canvas.canvasWidth - MainCanvas.font.stringWidth(message)) / 2, this.lineCount - this.lineHeight - 5, 0);
      }

      if(this.captionSet) {
         if(this.caption == null) {
            this.captionSet = false;
            return;
         }

         // The caption runs in phases. While captionX equals the canvas width, the panel rises.
         // Once it is full height, the text moves left by captionState per frame until it is
         // captionWidth + 10 px past the left edge; then the panel sinks and the caption is
         // cleared. A captionState of 0 keeps it in the first phase.
         if(this.captionX == canvas.canvasWidth) {
            this.subtitleHeight += 2;
            if(this.subtitleHeight > this.lineHeight + 10) {
               this.subtitleHeight = this.lineHeight + 10;
               this.captionX -= this.captionState;
            }
         } else if(this.captionX > -(this.captionWidth + 10)) {
            this.captionX -= this.captionState;
         } else {
            this.captionX -= this.captionState;
            this.subtitleHeight -= 2;
            if(this.subtitleHeight < 0) {
               this.subtitleHeight = 0;
               this.caption = null;
               this.captionSet = false;
               return;
            }
         }

         DrawUtil.drawPanel(gfx, 0, canvas.canvasHeight - this.subtitleHeight, canvas.canvasWidth, this.lineHeight + 10, true, 3);
         gfx.setColor(0);
         gfx.setClip(10, 0, canvas.canvasWidth - 20, canvas.canvasHeight);
         DrawUtil.drawText(canvas, gfx, this.caption, this.captionX, canvas.canvasHeight - this.lineHeight - 5, 0);
         gfx.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
      }

      if(this.activeBuffs != null && this.activeBuffs.size() != 0) {
         this.labelEndX += 3;
         int size = this.activeBuffs.size();
         int startIndex = 0;
         gfx.setClip(canvas.canvasWidth / 2, canvas.canvasHeight - this.lineHeight - 31, canvas.canvasWidth / 2, this.lineHeight);
         gfx.setColor(0);

         for(int i = startIndex; i < size; ++i) {
            String[] label = (String[])this.activeBuffs.elementAt(i);
            // Each entry is {text, delay}, and the delay must parse as an int or
            // NumberFormatException escapes. An entry appears once labelEndX, advancing 3 px per
            // frame, reaches its delay, and it enters from the right edge.
            int delay = Integer.parseInt(label[1]);
            if(delay <= this.labelEndX) {
               DrawUtil.drawText(canvas, gfx, label[0], canvas.canvasWidth - this.labelEndX + delay, canvas.canvasHeight - this.lineHeight - 31, 0);
               if(canvas.canvasWidth - this.labelEndX + delay + MainCanvas.font.stringWidth(label[0]) < 0) {
                  // Removed once fully past the left edge; i and size step back so the following
                  // entry is not skipped.
                  this.activeBuffs.removeElementAt(i);
                  --i;
                  --size;
               }
            }
         }

         gfx.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
         if(this.activeBuffs.size() == 0) {
            // The label clock restarts only once the list has emptied.
            this.labelEndX = 0;
         }
      }

      if(this.bottomActive) {
         if(this.bottomLines == null) {
            this.bottomActive = false;
            return;
         }

         // The panel grows 4 px per frame up to three lines while bottomOffset is still at the
         // canvas height. The lines then scroll up by bottomStep until bottomOffset is (lines + 3)
         // * (lineHeight + 4) above the bottom, and the panel shrinks. With 2 lines and lineHeight
         // 18 that distance is 110 px.
         if(this.bottomHeight < this.lineHeight * 3 && this.bottomOffset == canvas.canvasHeight) {
            this.bottomHeight += 4;
         } else if(this.bottomOffset >= canvas.canvasHeight - (this.bottomLines.length + 3) * (this.lineHeight + 4)) {
            this.bottomOffset -= this.bottomStep;
         } else {
            this.bottomHeight -= 4;
            if(this.bottomHeight <= 0) {
               this.bottomLines = null;
               this.bottomActive = false;
               return;
            }
         }

         DrawUtil.drawPanel(gfx, 0, canvas.canvasHeight - this.bottomHeight, canvas.canvasWidth, this.bottomHeight, true, 3);
         gfx.setColor(0);
         gfx.setClip(10, canvas.canvasHeight - this.lineHeight * 3 + 5, canvas.canvasWidth, this.lineHeight * 3 - 10);

         for(int line = 0; line < this.bottomLines.length; ++line) {
            DrawUtil.drawText(canvas, gfx, this.bottomLines[line], 10, this.bottomOffset + (this.lineHeight + 4) * line, 0);
         }

         gfx.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
      }

      if(Config.currentIndex != -1) {
         message = Config.getText(Config.currentIndex, null);
         if(message != null) {
            this.addWrappedText(message);
         }

         gfx.setColor(0);
         gfx.fillRect(0, canvas.canvasHeight - MainCanvas.fontHeight, canvas.canvasWidth, MainCanvas.fontHeight);
         gfx.setColor(16777215);
         gfx.drawString("返回", canvas.canvasWidth - MainCanvas.font.stringWidth("返回"), canvas.canvasHeight - MainCanvas.fontHeight, 0);
         gfx.setColor(16711680);
         gfx.drawString("点播", 0, canvas.canvasHeight - MainCanvas.fontHeight, 0);
      }

   }

   public void drawMinimap(Graphics gfx, int left, int top, int width, int height) {
      int areaWidth = width;
      int areaHeight = height;
      int reserved = 0;
      int cellSize;
      // The cell size is the smaller fit so the grid fits in both directions: a 30x20 map in
      // 176x208 gives min(5, 10) = 5, so 35x41 cells. The map may have no more columns than width
      // and no more rows than height; otherwise cellSize is 0 and the next division throws
      // ArithmeticException.
      if(width / this.tileMap.mapColumns > height / this.tileMap.mapRows) {
         cellSize = height / this.tileMap.mapRows;
      } else {
         cellSize = width / this.tileMap.mapColumns;
      }

      int cols = width / cellSize;
      int rows = height / cellSize;
      // The player and markers convert pixels to cells with a fixed 16, not TileMap.tileWidth. The
      // player's cell is one row above y / 16.
      int playerCol = this.player.x / 16;
      int playerRow = this.player.y / 16 - 1;
      int firstCol = playerCol - cols / 2;
      int firstRow = playerRow - rows / 2;
      // This clamp can go negative when the map is smaller than the grid. The checks below then
      // reset it to 0 and shrink the grid to the map size.
      if(firstCol < 0) {
         firstCol = 0;
      } else if(firstCol + cols >= this.tileMap.mapColumns) {
         firstCol = this.tileMap.mapColumns - cols;
      }

      if(firstRow < 0) {
         firstRow = 0;
      } else if(firstRow + rows >= this.tileMap.mapRows) {
         firstRow = this.tileMap.mapRows - rows;
      }

      if(this.tileMap.mapColumns < cols) {
         firstCol = 0;
         cols = this.tileMap.mapColumns;
      }

      if(this.tileMap.mapRows < rows) {
         firstRow = 0;
         rows = this.tileMap.mapRows;
      }

      int originX = left + (areaWidth - cols * cellSize) / 2;
      int originY = top + (areaHeight - rows * cellSize) / 2;

      for(int col = firstCol; col < firstCol + cols; ++col) {
         for(int row = firstRow; row < firstRow + rows; ++row) {
            // Colour priority: the player cell (alternating every three blinkTick steps), then
            // marker kinds 0, 1, 2, then terrain by isTileBlocked.
            if(col == playerCol && row == playerRow) {
               if(blinkTick / 3 % 2 == 0) {
                  gfx.setColor(16777215);
               } else {
                  gfx.setColor(65535);
               }
            } else if(this.hasMarkerAt(col, row, 0)) {
               gfx.setColor(3407616);
            } else if(this.hasMarkerAt(col, row, 1)) {
               gfx.setColor(16711680);
            } else if(this.hasMarkerAt(col, row, 2)) {
               gfx.setColor(16776960);
            } else if(instance.isTileBlocked(col, row) == 0) {
               gfx.setColor(6591981);
            } else {
               gfx.setColor(1513239);
            }

            gfx.fillRect(originX + cellSize * (col - firstCol), originY + cellSize * (row - firstRow), cellSize, cellSize);
         }
      }

      DrawUtil.drawPanel(gfx, originX - 4, originY - 4, cols * cellSize + 8, rows * cellSize + 7, false, 2);
   }

   /**
    * Linear scan of the npcs (kind 0), blockers (1) or actors (2) of the static instance, not
    * this, for an entry whose 16 px cell matches. Any other kind gives false.
    */
   public boolean hasMarkerAt(int col, int row, int kind) {
      switch(kind) {
      case 0: {
         int size = instance.npcs.size();
         for(int i = 0; i < size; ++i) {
            Monster_ npc = (Monster_)instance.npcs.elementAt(i);
            if(col == npc.x / 16 && row == npc.y / 16) {
               return true;
            }
         }
         break;
      }
      case 1: {
         int size = instance.blockers.size();
         for(int i = 0; i < size; ++i) {
            Blocker blocker = (Blocker)instance.blockers.elementAt(i);
            if(col == blocker.x / 16 && row == blocker.y / 16) {
               return true;
            }
         }
         break;
      }
      case 2: {
         int size = instance.actors.size();
         for(int i = 0; i < size; ++i) {
            Monster2_ actor = (Monster2_)instance.actors.elementAt(i);
            if(col == actor.x / 16 && row == actor.y / 16) {
               return true;
            }
         }
         break;
      }
      default:
         break;
      }

      return false;
   }
}
