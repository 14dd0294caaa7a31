import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite animation loaded from a .ani resource. Callers reach it only through the static
 * methods, which take the animation as their first argument.
 *
 * The .ani file is read with DataInputStream, big-endian, in this order:
 * <pre>
 * UTF    png path of the atlas image, e.g. "/ani/char.png"
 * short  module count, then per module: short x, short y, short w, short h (a region of the png)
 * short  frame count, then per frame:
 *          byte piece count, then per piece: short module, short dx, short dy, byte transform
 *               (dx, dy place the transformed piece's top-left corner relative to the anchor;
 *               transform is a javax.microedition.lcdui.game.Sprite.TRANS_* value)
 *          short bodyX, short bodyY, short bodyW, short bodyH      body box, relative to the anchor
 *          short atkX, short atkY, short atkW, short atkH          attack box, all 0 = none
 * short  action count, then per action: short n, then n × short frame index
 * </pre>
 * There are no frame durations; callers time the frames. A frame's size is the bounding box of
 * its pieces. For characters the anchor is the bottom centre (the foot point).
 */
public class Animation {
    /** 图集图片 */
    Image image = null;

    /** 每个模块4个值：x, y, w, h */
    short[] modules = null;

    /** 每帧的图块，每块4个值：模块号, dx, dy, 变换 */
    short[][] pieces = null;

    /** 每帧8个值：身体框 x, y, w, h，然后攻击框 x, y, w, h */
    short[][] boxes = null;

    /** 每帧的宽和高 */
    int[] frameWidths = null;
    int[] frameHeights = null;

    /** 每个动作的帧号列表 */
    short[][] actions = null;

    public Animation(String path) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            image = GameUtil.loadImage(image, in.readUTF());

            int count = in.readShort();
            modules = new short[count * 4];
            for (int i = 0; i < modules.length; i++) {
                modules[i] = in.readShort();
            }

            count = in.readShort();
            pieces = new short[count][];
            boxes = new short[count][8];
            frameWidths = new int[count];
            frameHeights = new int[count];
            for (int frame = 0; frame < count; frame++) {
                int pieceCount = in.readByte();
                pieces[frame] = new short[pieceCount * 4];
                int left = 0;
                int top = 0;
                int right = 0;
                int bottom = 0;
                for (int p = 0; p < pieceCount; p++) {
                    short module = in.readShort();
                    short dx = in.readShort();
                    short dy = in.readShort();
                    short transform = in.readByte();
                    pieces[frame][p * 4] = module;
                    pieces[frame][p * 4 + 1] = dx;
                    pieces[frame][p * 4 + 2] = dy;
                    pieces[frame][p * 4 + 3] = transform;
                    int w = modules[module * 4 + 2];
                    int h = modules[module * 4 + 3];
                    // Transforms 4 to 7 turn the piece a quarter, so width and height swap.
                    if (transform >= 4) {
                        w = modules[module * 4 + 3];
                        h = modules[module * 4 + 2];
                    }
                    if (p == 0 || dx < left) {
                        left = dx;
                    }
                    if (p == 0 || dy < top) {
                        top = dy;
                    }
                    if (p == 0 || dx + w > right) {
                        right = dx + w;
                    }
                    if (p == 0 || dy + h > bottom) {
                        bottom = dy + h;
                    }
                }
                frameWidths[frame] = right - left;
                frameHeights[frame] = bottom - top;
                for (int i = 0; i < 8; i++) {
                    boxes[frame][i] = in.readShort();
                }
            }

            count = in.readShort();
            actions = new short[count][];
            for (int action = 0; action < count; action++) {
                actions[action] = new short[in.readShort()];
                for (int i = 0; i < actions[action].length; i++) {
                    actions[action][i] = in.readShort();
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println("load ani error " + path);
        }
    }

    /**
     * Draws frame number frame of action action with the anchor at (x, y). Every caller passes
     * false for flip, and the frame is drawn as stored.
     */
    static void draw(Animation anim, Graphics g, int x, int y, int action, int frame, boolean flip) {
        short[] framePieces = anim.pieces[anim.actions[action][frame]];
        for (int p = 0; p < framePieces.length; p += 4) {
            int module = framePieces[p] * 4;
            g.drawRegion(anim.image, anim.modules[module], anim.modules[module + 1], anim.modules[module + 2], anim.modules[module + 3],
                    framePieces[p + 3], x + framePieces[p + 1], y + framePieces[p + 2], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** 动作的帧数 */
    static int frameCount(Animation anim, int action) {
        return anim.actions[action].length;
    }

    /** 动作数 */
    static int getActionCount(Animation anim) {
        return anim.actions.length;
    }

    /**
     * Returns {width, height} of the frame.
     */
    static int[] getSize(Animation anim, int action, int frame) {
        int index = anim.actions[action][frame];
        return new int[]{anim.frameWidths[index], anim.frameHeights[index]};
    }

    /**
     * Returns a new body box of the frame, relative to the anchor.
     */
    static Bounds getBounds(Animation anim, int action, int frame) {
        return box(anim.boxes[anim.actions[action][frame]], 0);
    }

    /**
     * Returns a new attack box of the frame, relative to the anchor. A frame without an attack
     * area gives an all-zero box, never null.
     */
    static Bounds getHitBox(Animation anim, int action, int frame) {
        return box(anim.boxes[anim.actions[action][frame]], 4);
    }

    private static Bounds box(short[] values, int from) {
        Bounds b = new Bounds();
        b.x = values[from];
        b.y = values[from + 1];
        b.width = values[from + 2];
        b.height = values[from + 3];
        return b;
    }

    /**
     * 释放图片和数据
     */
    static void release(Animation anim) {
        anim.image = null;
        anim.modules = null;
        anim.pieces = null;
        anim.boxes = null;
        anim.frameWidths = null;
        anim.frameHeights = null;
        anim.actions = null;
    }
}
