package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws images, cells of image sheets and bitmap-font text on one Graphics. ViewFactory makes it.
 */
public abstract class Painter {
    protected final Graphics g;

    protected Painter(Graphics g) {
        this.g = g;
    }

    /** Whole image with a Sprite.TRANS_* transform, then an anchor. */
    public void drawImage(Image img, int x, int y, int transform, int anchor) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    /** Cell frame of a frameW x frameH grid laid over the image, row by row. */
    public void drawFrame(int frame, Image img, int x, int y, int transform, int anchor, int frameW, int frameH) {
        int cols = img.getWidth() / frameW;
        g.drawRegion(img, frame % cols * frameW, frame / cols * frameH, frameW, frameH, transform, x, y, anchor);
    }

    /**
     * Text in a bitmap font: the glyph of a character is its index in charset, a cell of a
     * horizontal strip of glyphW x glyphH glyphs.
     */
    public void drawBitmapText(Image glyphs, String text, String charset, int x, int y, int glyphW, int glyphH,
                               int anchor, int unused1, int unused2) {
        int width = text.length() * glyphW;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= glyphH / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= glyphH;
        }
        for (int i = 0; i < text.length(); i++) {
            int index = charset.indexOf(text.charAt(i));
            if (index >= 0) {
                g.drawRegion(glyphs, index * glyphW, 0, glyphW, glyphH, 0, x + i * glyphW, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Header box over the shop's top menu; the shop draws its own frame, so nothing is added. */
    public static void drawHeader(int x, int y, int w, int h) {
    }
}
