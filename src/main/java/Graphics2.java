/*
 * Wraps an MIDP Graphics held in the public field graphics, which must be set before any other
 * method is called. Most methods forward to it with a top-left anchor. drawIconAligned uses
 * ByteCodec to fetch an icon sheet and its cell size, then shows only one cell by narrowing the
 * clip.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Graphics2 {

    public Graphics graphics;

    public final void setFont(Font font) {
        graphics.setFont(font);
    }

    public final void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public final void drawIcon(int index, int x, int y) {
        drawIconAligned(index, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public final void drawImage(Image image, int x, int y) {
        graphics.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public final void drawString(String text, int x, int y) {
        graphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public final void setClip(int rx, int ry, int rwidth, int rheight) {
        graphics.setClip(rx, ry, rwidth, rheight);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Draws cell i % 100 of sheet i / 100, and -1 means no icon. With cells of 16x12 and a
     * 64-pixel-wide sheet there are 4 columns, so i = 105 is cell 5 at column 1, row 1, giving sx
     * = 16 and sy = 12.
     */
    public final void drawIconAligned(int i, int x, int y, int align) {
        if (i == -1) {
            return;
        }
        Image image = null;
        if ((image = ByteCodec.loadIcon(i)) == null) {
            return;
        }
        int[] is = ByteCodec.getIconSize(i);
        int iw = is[0], ih = is[1];
        int col = image.getWidth() / iw;
        int sx = (i % 100) % col * iw;
        int sy = (i % 100) / col * ih;
        // Moves (x, y) from the anchor point to the cell's top-left corner. When both TOP and
        // BOTTOM are set, TOP wins, and likewise LEFT wins over RIGHT.
        if ((align & Graphics.VCENTER) == Graphics.VCENTER) {
            y -= (ih / 2);
        } else if ((align & Graphics.TOP) != Graphics.TOP && (align & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y -= ih;
        }
        if ((align & Graphics.HCENTER) == Graphics.HCENTER) {
            x -= (iw / 2);
        } else if ((align & Graphics.LEFT) != Graphics.LEFT && (align & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= iw;
        }
        // Set clip before drawing
        int ox = graphics.getClipX();
        int oy = graphics.getClipY();
        int ow = graphics.getClipWidth();
        int oh = graphics.getClipHeight();
        // Intersects the clip with the cell, then draws the whole sheet shifted by (sx, sy) so
        // that only the chosen cell shows at (x, y). The caller's clip is restored afterwards,
        // even when the cell lies outside it and nothing is drawn.
        graphics.clipRect(x, y, iw, ih);
        if (graphics.getClipWidth() > 0 && graphics.getClipHeight() > 0) {
            graphics.drawImage(image, x - sx, y - sy, Graphics.LEFT | Graphics.TOP);
        }
        graphics.setClip(ox, oy, ow, oh);
    }

    /**
     * Decodes image bytes, and returns null instead of throwing when the data cannot be decoded.
     */
    public static Image createImage(byte data[], int offset, int length) {
        try {
            return Image.createImage(data, offset, length);
        } catch (Exception e) {
            return null;
        }
    }

    public final int getColor() {
        return graphics.getColor();
    }
}
