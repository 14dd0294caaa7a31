/*
 * Draws and drives a two-page bonus menu over the game screen. Page 0 lists the bonus names and
 * shows the matching help text as a caption; choosing entry 5 opens page 1, an equipment list
 * drawn in a centred panel. handleKey moves the selection with wrap-around, passes choices to
 * Config.tryUnlock, and either steps back a page or leaves the menu via popState. paint reads the
 * same selected and page fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ShopMenu2 {
    String[] bonusNames = new String[]{
        "双倍经验",
        "双倍金币",
        "双倍掉落",
        "购买金币",
        "等级提升",
        "极品装备",
        "洗点"
    };

    /**
     * Help texts line up by index with bonusNames, so both arrays need the same length.
     */
    String[] helpTexts = new String[]{
        "#怪物掉落经验翻倍",
        "#怪物掉落金币翻倍",
        "#怪物掉落物品几率翻倍",
        "#可得到10000金币",
        "#等级提升3级(最高可升至99级)",
        "#购买一件顶级装备",
        "#取消已加的属性点和技能点"
    };

    String[] itemNames = new String[]{
        "雷神之怒",
        "光子曲速引擎",
        "光子推进器",
        "泰坦装甲",
        "光子闪避器",
        "光子能量罩"
    };

    GameScreen game = null;
    int selected = 0;
    int page = 0;
    int spare = 0;
    /**
     * Static, so the last equipment index chosen on page 1 stays readable after this menu is
     * closed.
     */
    static int lastSelected = 0;

    private Image background = null;

    public ShopMenu2(GameScreen game) {
        this.game = game;
    }

    /**
     * Resets the selection to the first bonus and shows its help text; page is not reset here.
     */
    public void showMain() {
        this.selected = 0;
        background = GameUtil.loadImage(background, "/ui/bg.png");
        this.game.setCaption(helpTexts[this.selected], true);
    }

    public void paint(Graphics g) {
        this.game.drawMapBuffer(g);
        this.game.paintTopLayer(g);

        // Tile counts round up by adding one: a 240-pixel width gives 7+1 = 8 columns of 32
        // pixels, covering up to 256.
        int xCount = GameScreen.canvas.canvasWidth / 32 + 1;
        int yCount = GameScreen.canvas.canvasHeight / 32 + 1;
        for (int x = 0; x < xCount; ++x) {
            for (int y = 0; y < yCount; ++y) {
                g.drawImage(background, x * 32, y * 32, 0);
            }
        }

        // The bonus list is drawn on both pages; its last argument is true only on page 0.
        GameUtil.drawList(GameScreen.canvas, bonusNames, g, this.selected, 0, 0,
                GameScreen.canvas.canvasWidth, GameScreen.canvas.canvasHeight - 20, this.page == 0);

        GameScreen.drawPageArrows(g, 0);

        if (this.page == 1) {
            // Panel height is one line per item plus 10 pixels, centred vertically, and each name
            // is centred horizontally.
            int panelH = itemNames.length * this.game.lineHeight + 10;
            GameUtil.drawPanel(g, 0, (GameScreen.canvas.canvasHeight - panelH) / 2,
                    GameScreen.canvas.canvasWidth, panelH, true, 2);
            for (int i = 0; i < itemNames.length; ++i) {
                g.drawString(itemNames[i],
                        (GameScreen.canvas.canvasWidth - MainCanvas.font.stringWidth(itemNames[i])) / 2,
                        (GameScreen.canvas.canvasHeight - panelH) / 2 + 5 + i * this.game.lineHeight, 0);
            }
            // The arrow sits 10 pixels to the right of the selected name's right edge.
            g.drawImage(GameScreen.arrowIcon,
                    GameScreen.canvas.canvasWidth / 2
                            + MainCanvas.font.stringWidth(itemNames[this.selected]) / 2 + 10,
                    (GameScreen.canvas.canvasHeight - panelH) / 2 + 10 + this.selected * this.game.lineHeight, 0);
        }
    }

    public void detach() {
        this.game.bonusMenu = null;
    }

    public void handleKey() {
        switch (MainCanvas.pressedKeys) {
            // Steps the selection back one entry, wrapping from the first to the last entry of the
            // list on the current page; on page 0 the caption follows.
            case 1:
            case 4:
            case 512:
            case 2048:
                if (this.page == 0) {
                    --this.selected;
                    if (this.selected < 0) {
                        this.selected = bonusNames.length - 1;
                    }
                    this.game.setCaption(helpTexts[this.selected], true);
                    break;
                }
                if (this.page == 1) {
                    --this.selected;
                    if (this.selected < 0) {
                        this.selected = itemNames.length - 1;
                    }
                    break;
                }
                break;
            // Steps the selection forward, wrapping from the last entry back to 0.
            case 2:
            case 8:
            case 8192:
            case 32768:
                if (this.page == 0) {
                    ++this.selected;
                    if (this.selected > bonusNames.length - 1) {
                        this.selected = 0;
                    }
                    this.game.setCaption(helpTexts[this.selected], true);
                    break;
                }
                if (this.page == 1) {
                    ++this.selected;
                    if (this.selected > itemNames.length - 1) {
                        this.selected = 0;
                    }
                    break;
                }
                break;
            case 16:
            case 32:
            case 4096:
                // On page 1 the chosen index goes to lastSelected and unlock 5 is requested. On
                // page 0, entry 5 opens page 1 with the selection reset to 0, which keeps it
                // inside the six item names. Entry 4 is refused at level 99, and any other entry
                // shows an opened message only when tryUnlock returns true.
                if (this.page == 1) {
                    lastSelected = this.selected;
                    Config.tryUnlock(5);
                } else if (this.selected == 5) {
                    if (this.page == 0) {
                        this.selected = 0;
                        this.page = 1;
                    }
                } else if (this.selected == 4 && this.game.player.level == 99) {
                    this.game.addWrappedText("已升至最高级");
                } else if (Config.tryUnlock(this.selected)) {
                    StringBuffer msg = new StringBuffer("已开通");
                    msg.append(bonusNames[this.selected]);
                    this.game.addWrappedText(msg.toString());
                }
                this.game.caption = null;
                break;
            case 64:
                // On page 0 this leaves the menu: detach clears game.bonusMenu before popState. On
                // page 1 it returns to page 0 with the first entry selected.
                if (this.page == 0) {
                    this.detach();
                    this.game.caption = null;
                    this.game.popState();
                    break;
                }
                --this.page;
                this.selected = 0;
                break;
        }
        // Key state is cleared after every call, whatever was pressed.
        GameScreen.canvas.clearKeys();
    }
}
