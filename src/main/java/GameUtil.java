import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers for images, random numbers, text, bitmap digits, regions, panels, lists,
 * rectangles and parsing.
 *
 * Text markup: '&' breaks a line; '@', '#', '*' and '$' start a coloured run and '/' returns to
 * the caller's colour. The marks are not drawn and take no width.
 *
 * Digit sheets hold the 13 glyphs "0123456789/+-" in one row per style (colour), 3 rows.
 */
public class GameUtil {
    static Random rand = new Random();

    /** 数字图的字符顺序 */
    static final String DIGITS = "0123456789/+-";

    /** Colours of the marks '@', '#', '*' and '$'. */
    static final int[] MARK_COLORS = new int[]{0x3366ff, 0xff3300, 0x00cc00, 0xffcc00};

    /** Panel fill and border colours by style; style 1 is dark, 2 and 3 are light. */
    static final int[] PANEL_FILL = new int[]{0x202838, 0x202838, 0xe8e0c8, 0xf8f8f0};
    static final int[] PANEL_BORDER = new int[]{0xa0a8c0, 0xa0a8c0, 0x705838, 0x404040};

    /**
     * Loads the image at path; old is not reused. Returns null when it cannot be loaded.
     */
    static Image loadImage(Image old, String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /** A random number from 0 to n - 1, or 0 when n is not positive. */
    static int random(int n) {
        if (n <= 0) {
            return 0;
        }
        return rand.nextInt(n);
    }

    // ---- text --------------------------------------------------------------

    /** Colour of mark c, base for '/', -1 when c is not a mark. */
    private static int markColor(char c, int base) {
        switch (c) {
            case '@':
                return MARK_COLORS[0];
            case '#':
                return MARK_COLORS[1];
            case '*':
                return MARK_COLORS[2];
            case '$':
                return MARK_COLORS[3];
            case '/':
                return base;
        }
        return -1;
    }

    /**
     * Splits text at '&' and line ends and wraps it to maxWidth pixels of MainCanvas.font. The
     * marks stay in the lines; a colour still open at a break is opened again on the next line.
     */
    static String[] wrapText(String text, int maxWidth, MainCanvas canvas) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int width = 0;
        char open = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\r') {
                continue;
            }
            if (c == '&' || c == '\n') {
                lines.addElement(line.toString());
                line = new StringBuffer();
                width = 0;
                if (open != 0) {
                    line.append(open);
                }
                continue;
            }
            if (markColor(c, 0) != -1) {
                open = c == '/' ? 0 : c;
                line.append(c);
                continue;
            }
            int w = MainCanvas.font.charWidth(c);
            if (width > 0 && width + w > maxWidth) {
                lines.addElement(line.toString());
                line = new StringBuffer();
                width = 0;
                if (open != 0) {
                    line.append(open);
                }
            }
            line.append(c);
            width += w;
        }
        if (width > 0 || lines.isEmpty()) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws one line with its colour marks, starting in the Graphics' current colour, which is
     * restored afterwards.
     */
    static void drawText(MainCanvas canvas, Graphics g, String line, int x, int y, int anchor) {
        int base = g.getColor();
        int start = 0;
        for (int i = 0; i < line.length(); i++) {
            int color = markColor(line.charAt(i), base);
            if (color != -1) {
                g.drawSubstring(line, start, i - start, x, y, anchor);
                x += g.getFont().substringWidth(line, start, i - start);
                g.setColor(color);
                start = i + 1;
            }
        }
        g.drawSubstring(line, start, line.length() - start, x, y, anchor);
        g.setColor(base);
    }

    /**
     * Draws text in color at (x, y).
     */
    static void drawColoredString(Graphics g, String text, int x, int y, int color, int anchor) {
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws a centred yes/no box with text. Choice 1 ("是") is on the left and 0 ("否") on the
     * right. Returns {x, y} for the selection arrow of choice cursor, which callers draw 6 pixels
     * above y.
     */
    static int[] drawConfirm(GameScreen game, String text, Graphics g, int cursor) {
        MainCanvas canvas = GameScreen.canvas;
        int lineHeight = MainCanvas.fontHeight + 2;
        String[] lines = wrapText(text, canvas.canvasWidth - 60, canvas);
        int w = canvas.canvasWidth - 40;
        int h = lineHeight * (lines.length + 1) + 20;
        int x = (canvas.canvasWidth - w) / 2;
        int y = (canvas.canvasHeight - h) / 2;
        drawPanel(g, x, y, w, h, true, 3);
        g.setColor(0);
        for (int i = 0; i < lines.length; i++) {
            drawText(canvas, g, lines[i], x + 10, y + 10 + i * lineHeight, 0);
        }
        int choiceY = y + 10 + lines.length * lineHeight;
        int yesX = x + w / 4 - MainCanvas.cjkCharWidth / 2;
        int noX = x + w * 3 / 4 - MainCanvas.cjkCharWidth / 2;
        g.drawString("是", yesX, choiceY, 0);
        g.drawString("否", noX, choiceY, 0);
        return new int[]{(cursor == 1 ? yesX : noX) - 10, choiceY + MainCanvas.fontHeight / 2 + 3};
    }

    /**
     * Draws items as a column of rows in the box, scrolled so that row selected shows. The
     * selected row is highlighted only while active.
     */
    static void drawList(MainCanvas canvas, String[] items, Graphics g, int selected, int x, int y, int w, int h, boolean active) {
        int rowHeight = MainCanvas.fontHeight + 8;
        int rows = h / rowHeight;
        int first = selected >= rows ? selected - rows + 1 : 0;
        for (int i = first; i < items.length && i < first + rows; i++) {
            int rowY = y + (i - first) * rowHeight;
            boolean lit = active && i == selected;
            drawPanel(g, x, rowY, w, rowHeight - 2, true, lit ? 1 : 2);
            g.setColor(lit ? 0xffffff : 0);
            drawText(canvas, g, items[i], x + 6, rowY + 3, 0);
        }
    }

    /**
     * Draws the lines from line top that fit in the box, in the current colour. Returns top
     * limited to 0 .. lines.length minus the rows that fit. flag is false at every caller.
     */
    static int drawScrollList(MainCanvas canvas, Graphics g, String[] lines, int top, int x, int y, int w, int h, boolean flag) {
        int lineHeight = MainCanvas.fontHeight + 2;
        int rows = h / lineHeight;
        int last = lines.length - rows;
        if (top > last) {
            top = last;
        }
        if (top < 0) {
            top = 0;
        }
        for (int i = top; i < lines.length && i < top + rows; i++) {
            drawText(canvas, g, lines[i], x, y + (i - top) * lineHeight, 0);
        }
        return top;
    }

    // ---- bitmap digits -----------------------------------------------------

    /**
     * Draws s from the digit sheet digits, cells cellW x cellH, style row row, left to right from
     * (x, y). Characters outside DIGITS leave a gap.
     */
    static void drawDigits(Graphics g, Image digits, int x, int y, String s, int row, int cellW, int cellH) {
        for (int i = 0; i < s.length(); i++) {
            int glyph = DIGITS.indexOf(s.charAt(i));
            if (glyph != -1) {
                drawCell(g, digits, glyph * cellW, row * cellH, cellW, cellH, x + i * cellW, y);
            }
        }
    }

    /**
     * Same, with the cell size taken from the sheet (13 glyphs by 3 rows). flag changes nothing.
     */
    static void drawDigits(Graphics g, Image digits, int x, int y, String s, int row, boolean flag) {
        drawDigits(g, digits, x, y, s, row, digits.getWidth() / DIGITS.length(), digits.getHeight() / 3);
    }

    /**
     * Same, from the small digit sheet /smallNum.png (7 x 7 cells).
     */
    static void drawDigits(Graphics g, int x, int y, String s, int row, boolean flag) {
        drawDigits(g, GameScreen.smallNumImage, x, y, s, row, flag);
    }

    // ---- images, regions and panels ----------------------------------------

    /** Draws the region (sx, sy, w, h) of img at (x, y) through the clip. */
    private static void drawCell(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws cell frame of img, cut into w x h cells numbered row by row, at (x, y).
     */
    static void drawFrame(Graphics g, Image img, int x, int y, int w, int h, int frame) {
        int columns = img.getWidth() / w;
        drawCell(g, img, frame % columns * w, frame / columns * h, w, h, x, y);
    }

    /** Same; flag is false at every caller and changes nothing. */
    static void drawFrame(Graphics g, Image img, int x, int y, int w, int h, int frame, boolean flag) {
        drawFrame(g, img, x, y, w, h, frame);
    }

    /**
     * Draws the top-left w x h of img at (x, y) with a Sprite.TRANS_* transform.
     */
    static void drawRegion(Graphics g, Image img, int x, int y, int w, int h, int transform) {
        g.drawRegion(img, 0, 0, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the region (sx, sy, w, h) of img at (dx, dy); an empty region draws nothing.
     */
    static void drawRegion(Graphics g, Image img, int dx, int dy, int sx, int sy, int w, int h) {
        drawCell(g, img, sx, sy, w, h, dx, dy);
    }

    /** Graphics.drawRegion with the same arguments. */
    static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int dx, int dy, int anchor) {
        g.drawRegion(img, sx, sy, w, h, transform, dx, dy, anchor);
    }

    /**
     * Draws a framed box; filled also paints its inside. The colour is restored afterwards.
     */
    static void drawPanel(Graphics g, int x, int y, int w, int h, boolean filled, int style) {
        int color = g.getColor();
        if (filled) {
            g.setColor(PANEL_FILL[style]);
            g.fillRect(x, y, w, h);
        }
        g.setColor(PANEL_BORDER[style]);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.setColor(color);
    }

    // ---- rectangles --------------------------------------------------------

    /** Whether the two rectangles overlap; touching edges do not. */
    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** Whether point (px, py) lies in the rectangle. */
    static boolean pointInRect(int rx, int ry, int rw, int rh, int px, int py) {
        return px >= rx && px < rx + rw && py >= ry && py < ry + rh;
    }

    /** Whether (x2, y2) is at most r from (x1, y1). */
    static boolean withinRange(int x1, int y1, int x2, int y2, int r) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        return dx * dx + dy * dy <= r * r;
    }

    // ---- parsing and small helpers -----------------------------------------

    /** Reads n comma-separated ints. */
    static int[] parseInts(String s, int n) {
        int[] values = new int[n];
        int start = 0;
        for (int i = 0; i < n; i++) {
            int end = s.indexOf(',', start);
            if (end == -1) {
                end = s.length();
            }
            values[i] = Integer.parseInt(s.substring(start, end));
            start = end + 1;
        }
        return values;
    }

    /** Reads comma-separated ints as rows of cols values; an empty string gives no rows. */
    static int[][] parseIntMatrix(String s, int cols) {
        int count = 0;
        if (s.length() > 0) {
            count = 1;
            for (int i = s.indexOf(','); i != -1; i = s.indexOf(',', i + 1)) {
                count++;
            }
        }
        int[] values = parseInts(s, count);
        int[][] rows = new int[count / cols][cols];
        for (int i = 0; i < rows.length * cols; i++) {
            rows[i / cols][i % cols] = values[i];
        }
        return rows;
    }

    /** A new array holding rows and then row. */
    static int[][] appendRow(int[][] rows, int[] row) {
        int[][] result = new int[rows.length + 1][];
        System.arraycopy(rows, 0, result, 0, rows.length);
        result[rows.length] = row;
        return result;
    }

    static String joinPath(StringBuffer prefix, String tail) {
        return prefix.append(tail).toString();
    }

    /** Whether keys holds the pair {mapId, beid}. */
    static boolean hasEvent(int mapId, int beid, Vector keys) {
        for (int i = 0; i < keys.size(); i++) {
            int[] key = (int[]) keys.elementAt(i);
            if (key[0] == mapId && key[1] == beid) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Sprite.TRANS_* value of a map tile from its two flags: flipX mirrors it left to right,
     * flipY top to bottom.
     */
    static byte getTransform(byte flipX, byte flipY) {
        if (flipX != 0 && flipY != 0) {
            return (byte) javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
        }
        if (flipX != 0) {
            return (byte) javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        }
        if (flipY != 0) {
            return (byte) javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
        }
        return (byte) javax.microedition.lcdui.game.Sprite.TRANS_NONE;
    }

    /** Stats are stored as shown. */
    static int toDisplay(int value) {
        return value;
    }

    /** The opposite facing: 0 up and 1 down swap, as do 2 left and 3 right. */
    static int oppositeDirection(int facing) {
        return facing % 2 == 0 ? facing + 1 : facing - 1;
    }
}
