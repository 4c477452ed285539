/*
 * Lays out and paints one list entry. This can be wrapped text with an optional label, left and
 * right icons from ByteCodec sheets, and a background fill, or else a container that paints child
 * items over an optional background item. layoutText records each line's start index and pixel
 * width in lineStarts and lineWidths, and drawLines reads them back. setText clears lineCount, so
 * text that has not been laid out again is drawn as a single line, and resetCachedHeight lays it
 * out and stores the height. Factory methods build child items, and two static helpers compare
 * strings while ignoring a fixed set of accents.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListItem extends Widget {

    /**
     * Letters grouped as on a phone keypad. stripAccent returns any character found here
     * unchanged.
     */
    public static final String keyLetters[] = {"0+", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", "#", "* "};
    /**
     * Each row pairs a base letter with a string of characters that stripAccent maps to that
     * letter.
     */
    public static final String[][] accentGroups = new String[][]{
        {"A", "\300\301\302\303\304\305\306"},
        {"C", "\307"},
        {"E", "\311\312\313\310"},
        {"I", "\314\315\316\317"},
        {"O", "\330\322\323\324\325\326"},
        {"N", "\321"},
        {"U", "\331\332\333\334"},
    };

    /**
     * Flag bits. paintContent tests them against activeFlags while the item is focused and against
     * defaultFlags otherwise.
     */
    public static int flagBackground = 1 << 0;
    public static int flagLeftIcon = 1 << 2;
    public static int flagRightIcon = 1 << 3;

    /**
     * Filled by layoutText: the start index in the text and the pixel width of each line. Their
     * length of 32 is the most lines an item can hold.
     */
    public short[] lineStarts = new short[32];
    public short[] lineWidths = new short[32];
    public int lineCount = 0;
    /**
     * A negative value or one above 32 makes layoutText allow up to 32 lines. splitLines and
     * createLink set it to -1.
     */
    public int maxLines = 1;
    public boolean initialized = false;
    public Font font;
    public int textAlign = Graphics.VCENTER | Graphics.LEFT;

    public boolean boldText = false;
    public int normalTextColor;
    public int activeTextColor;
    public int normalBackColor;
    public int activeBackColor;
    public String labelText = null;
    public int labelAlign = Graphics.RIGHT | Graphics.VCENTER;
    public boolean boldLabel = true;
    public ListItem background = null;
    /**
     * Drawn centred in the item, and only while flagBackground is set.
     */
    public Image icon;
    public int activeFlags = 0;
    public int defaultFlags = 0;
    public int leftIconIndex = -1;
    public int rightIconIndex = -1;
    public int leftIconAlign = Graphics.VCENTER | Graphics.LEFT;
    public int rightIconAlign = Graphics.VCENTER | Graphics.LEFT;
    /**
     * When fitText shortens text that contains this string, the shortened text ends with "..."
     * followed by this string.
     */
    public String suffix;
    private boolean underlined;
    /**
     * When set, resetCachedHeight and drawLines use one asterisk per character of the text instead
     * of the text itself.
     */
    private boolean password;

    public ListItem() {

        if (!initialized) {
            initialized = true;
        }

        font = Preferences.getFont();
    }

    /**
     * Builds a top-level container. Its empty child vector makes paint draw children instead of
     * text, and it has no flags set in either state.
     */
    static public ListItem create(ListItem background) {
        ListItem pi = new ListItem();
        pi.children = new Vector();
        pi.topLevel = true;
        pi.normalBackColor = -1;
        pi.activeBackColor = -1;
        pi.activeFlags = pi.defaultFlags;
        pi.background = background;
        return pi;
    }

    /**
     * The background item is painted first so this item lands on top of it. An item with children
     * draws only the children, never its own text.
     */
    public void paint(Graphics2 g) {
        if (background != null) {
            background.paint(g);
        }
        if (children != null) {
            paintChildren(g);
        } else {
            paintContent(g);
        }
    }
    /**
     * Left edge of the drawn text: paintContent sets it to the item's x, and drawLines lowers it
     * to the leftmost line start whenever there are lines.
     */
    public int endX;

    /**
     * Paints in this order: background and centred icon, left icon, label, text, right icon, then
     * icon 19 at the right edge when the item is focused and has a select command. Bold text is
     * drawn a second time one pixel further right.
     */
    public void paintContent(Graphics2 g) {
        int[] a = getAbsolutePosition();
        int x = a[0];
        int y = a[1];
        int ox = x, oy = y;
        endX = x;
        int flags, fg, bg;
        if (focused) {
            flags = activeFlags;
            fg = activeTextColor;
            bg = activeBackColor;
        } else {
            flags = defaultFlags;
            fg = normalTextColor;
            bg = normalBackColor;
        }
        g.setFont(font);
        if ((flags & flagBackground) == flagBackground) {
            g.setColor(bg);
            g.fillRect(x, y, width, getLayoutHeight());
            if (icon != null) {
                g.drawImage(icon, x + (width - icon.getWidth()) / 2,
                        y + (getLayoutHeight() - icon.getHeight()) / 2);
            }
        }
        if ((flags & flagLeftIcon) == flagLeftIcon && leftIconIndex != -1) {
            drawIcon(g, leftIconIndex, x, y, leftIconAlign);
            // Text then starts after the left icon. The right icon still uses the original origin
            // (ox, oy).
            x += ByteCodec.getIconWidth(leftIconIndex);
        }
        g.setColor(fg);
        int tx = x;
        // Label on the same row as the text
        if (labelText != null) {
            // A right-aligned label is drawn from the item's left edge, because drawLabel itself
            // offsets it to the right edge. Any other label pushes the text right by the width of
            // the label plus a space.
            if ((labelAlign & Graphics.RIGHT) == Graphics.RIGHT)
                x = a[0];
            else
                tx += font.stringWidth(labelText + " ");
            drawLabel(g, x, y, labelAlign);
            if (boldLabel) {
                drawLabel(g, x + 1, y, labelAlign);
            }
        }

        drawLines(g, tx, y, textAlign);
        if (boldText) {
            drawLines(g, tx + 1, y, textAlign);
        }
        if ((flags & flagRightIcon) == flagRightIcon && rightIconIndex != -1) {
            drawIcon(g, rightIconIndex, ox, oy, rightIconAlign);
        }
        if (getSelectCommand() != null && focused) {
            drawIcon(g, 19, ox, oy, Graphics.VCENTER | Graphics.RIGHT);
        }
    }

    public final void layoutText(String text, int width) {
        if (text == null || text.length() <= 0) {
            this.lineCount = 0;
            return;
        }
        StringBuffer remainingText = new StringBuffer(text);
        int char_count = remainingText.length();
        int lastWordEnd = -1;
        int lineCount = 0;
        int currentLineStart = 0;
        int currentLineWidth = 0;
        int currentLineWordEnd = 0;
        int i = 0;
        final Font font = this.font;
        int maxLines;
        // Clamps the line limit so the writes below stay inside the 32-entry arrays.
        if (this.maxLines >= 0 && this.maxLines <= this.lineStarts.length) {
            maxLines = this.maxLines;
        } else {
            maxLines = this.lineStarts.length;
        }

        while (char_count > 0 && lineCount < maxLines) {
            char ch = (char) remainingText.charAt(i);
            int cw = font.charWidth(ch);
            currentLineWidth = currentLineWidth + cw;
            if (ch == (char) ' ' && currentLineWidth < width) {
                lastWordEnd = i;
                currentLineWordEnd = currentLineWidth;
            } else if (ch != '\n' && ch != '\r') {
                if ((currentLineWidth) >= width) {
                    int word_end = i;
                    // The last allowed line is never broken at a word, so it can be cut mid-word
                    // and have the rest of the text's width added to it after the loop.
                    if (lastWordEnd >= 0 && lineCount < maxLines - 1) {
                        this.lineWidths[lineCount] = (short) currentLineWordEnd;
                        word_end = lastWordEnd;
                        currentLineWidth = currentLineWidth - currentLineWordEnd + cw;
                        lastWordEnd = -1;
                    } else {
                        this.lineWidths[lineCount] = (short) (currentLineWidth - cw);
                        currentLineWidth = cw;
                    }
                    this.lineStarts[lineCount] = (short) currentLineStart;
                    lineCount++;
                    currentLineStart = word_end;
                }
            } else {
                // A newline ends the line at once, and the next line starts at the newline
                // character's own index. A second newline or return right after it is consumed, so
                // "\r\n" counts as one break.
                this.lineStarts[lineCount] = (short) currentLineStart;
                this.lineWidths[lineCount] = (short) currentLineWidth;
                currentLineStart = i;
                currentLineWidth = 0;
                lineCount++;
                if (char_count - 1 > 0) {
                    ch = (char) remainingText.charAt(i + 1);
                    if (ch == '\n' || ch == '\r') {
                        i++;
                        char_count--;
                    }
                }
            }
            i++;
            char_count--;
        }

        // Records the line still being built. If the limit was reached instead, the remaining
        // characters are measured and added to the last line's width, which later makes drawLines
        // shorten that line with fitText.
        if (lineCount < maxLines) {
            this.lineStarts[lineCount] = (short) currentLineStart;
            this.lineWidths[lineCount] = (short) currentLineWidth;
            lineCount++;
        } else if (lineCount < this.lineStarts.length) {
            // Continue extending the last line
            while (char_count > 0) {
                char ch = (char) remainingText.charAt(i);
                int cw = font.charWidth(ch);
                currentLineWidth = currentLineWidth + cw;
                i++;
                char_count--;
            }
            this.lineWidths[lineCount - 1] += (short) currentLineWidth;
        }

        this.lineCount = lineCount;
    }

    /**
     * The vertical offset uses the text's line count, so the label is placed beside the text
     * block. Right alignment puts the label 12 pixels in from the right edge, and any other
     * alignment starts it 4 pixels in.
     */
    public final void drawLabel(Graphics2 g, int x, int y, int align) {
        int tx = 4;
        int ty = 0;
        int ldy = lineCount;
        String l = labelText;
        if (l != null && l.length() > 0) {
            int ld = font.getHeight();
            if ((align & Graphics.VCENTER) == Graphics.VCENTER) {
                ty = (getLayoutHeight() - (ld * ldy)) / 2;
            }
            if ((align & Graphics.TOP) == Graphics.TOP) {
                ty = 0;
            }
            if ((align & Graphics.BOTTOM) == Graphics.BOTTOM) {
                ty = getLayoutHeight() - (ld * ldy);
            }
            if ((align & Graphics.RIGHT) == Graphics.RIGHT) {
                int lw = font.stringWidth(l);
                tx = width - lw - 12;
            }
            g.drawString(l, x + tx, y + ty);
        }
    }

    /**
     * Each line is the substring from its start to the next line's start, and the last line runs
     * to the end of the text. Before any layout a non-empty text is drawn as one line starting at
     * 0. Lines are inset 4 pixels and move down one font height each.
     */
    public final void drawLines(Graphics2 g, int x, int y, int align) {
        int tx = 0, ty = 0;
        int lw = textWidth();
        String s = text;
        int oldColor = g.getColor();
        int cc = 0;
        int dy = lineCount;
        if (lineCount == 0 && s != null && s.length() > 0) {
            dy = 1;
            lineStarts[0] = 0;
        }
        int ld = font.getHeight();
        if ((align & Graphics.VCENTER) == Graphics.VCENTER) {
            ty = (getLayoutHeight() - (ld * dy)) / 2;
        }
        if ((align & Graphics.TOP) == Graphics.TOP) {
            ty = 0;
        }
        if ((align & Graphics.BOTTOM) == Graphics.BOTTOM) {
            ty = getLayoutHeight() - (ld * dy);
        }
        if (dy == 0) {
            if (underlined) {
                g.drawLine(x, y + ty + (ld / 2), x + width, y + ty + (ld / 2));
            }
        } else {
            int maxEnd = x + width;
            while (dy > 0) {
                int offset = lineStarts[cc];
                int lwx = lineWidths[cc];
                // With dy counting down, dy == 1 marks the last line, which ends at the end of the
                // text.
                int len = (dy == 1 ? s.length() : (int) lineStarts[cc + 1]) - offset;
                String as = s.substring(offset, offset + len);
                // Show how many characters
                if (password) {
                    as = "";
                    while (as.length() < s.length()) {
                        as = as + "*";
                    }
                }
                // A line whose recorded width reaches textWidth is cut down with fitText, and the
                // returned width replaces lwx so the alignment uses what is actually drawn.
                if (lwx >= lw) {
                    Object[] res = fitText(font, as, 0, len, lw);
                    as = (String) res[0];
                    lwx = ((Integer) res[1]).intValue();
                }
                // When several horizontal bits are set, the last matching block wins: RIGHT over
                // LEFT over HCENTER.
                if ((align & Graphics.HCENTER) == Graphics.HCENTER) {
                    tx = (width - lwx) / 2;
                    if (underlined) {
                        int oc = g.getColor();
                        g.setColor(0x658b20);
                        g.drawLine(x, y + ty + (ld / 2), x + tx, y + ty + (ld / 2));
                        g.drawLine(x + tx + 4 + lwx, y + ty + (ld / 2), width, y + ty + (ld / 2));
                        g.setColor(oc);
                    }
                }
                if ((align & Graphics.LEFT) == Graphics.LEFT) {
                    tx = 0;
                    if (underlined) {
                        int oc = g.getColor();
                        g.drawLine(x + tx + 4 + lwx, y + ty + (ld / 2), width, y + ty + (ld / 2));
                        g.setColor(oc);
                    }
                }
                if ((align & Graphics.RIGHT) == Graphics.RIGHT) {
                    tx = width - lwx;
                    if (underlined) {
                        int oc = g.getColor();
                        g.drawLine(x, y + ty + (ld / 2), x + tx, y + ty + (ld / 2));
                        g.setColor(oc);
                    }
                }
                // Tracks the smallest start x over all lines. It becomes endX.
                if (x + tx + 4 < maxEnd) {
                    maxEnd = x + tx + 4;
                }
                g.drawString(as, x + tx + 4, y + ty);
                // Highlight
                if (marginY != 0) {
                    int css = 0;
                    String ctext = as;
                    if (marginX > 0) {
                        css = font.stringWidth(ctext.substring(0, marginX));
                    }
                    g.setColor(focused ? 0xffffff : activeBackColor);
                    ctext = as.substring(marginX, marginX + marginY);
                    g.fillRect(x + tx + 4 + css, y + ty, font.stringWidth(ctext), getLayoutHeight());
                    g.setColor(oldColor);
                    g.drawString(ctext, x + tx + 4 + css, y + ty);
                }
                y = y + ld;
                cc++;
                dy--;
            }
            endX = maxEnd;
        }
    }

    /**
     * @return Text width: item width minus margins and left and right icons
     */
    public final int textWidth() {
        // With width 100 and a left icon from sheet 0 (16 wide), the result is 100 - 4 - 16 = 80.
        int tw = width - 4;
        if (rightIconIndex != -1) {
            tw -= ByteCodec.getIconWidth(rightIconIndex);
        }
        if (leftIconIndex != -1) {
            tw -= ByteCodec.getIconWidth(leftIconIndex);
        }
        return tw;
    }

    /**
     * Works out the icon's offset inside the item box and draws it with a top-left anchor. For an
     * item 30 high and an icon 12 high, VCENTER gives iy = 9. A later matching bit overrides an
     * earlier one.
     */
    public final void drawIcon(Graphics2 g, int i, int x, int y, int align) {
        int ix = 0, iy = 0;
        int ih = ByteCodec.getIconHeight(i);
        int iw = ByteCodec.getIconWidth(i);
        if ((align & Graphics.VCENTER) == Graphics.VCENTER) {
            iy = (getLayoutHeight() - ih) / 2;
        }
        if ((align & Graphics.TOP) == Graphics.TOP) {
            iy = 0;
        }
        if ((align & Graphics.BOTTOM) == Graphics.BOTTOM) {
            iy = getLayoutHeight() - ih;
        }
        if ((align & Graphics.HCENTER) == Graphics.HCENTER) {
            ix = (width - iw) / 2;
        }
        if ((align & Graphics.LEFT) == Graphics.LEFT) {
            ix = 0;
        }
        if ((align & Graphics.RIGHT) == Graphics.RIGHT) {
            ix = width - iw;
        }
        g.drawIconAligned(i, x + ix, y + iy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Takes the source's text for a moment and lays it out with no line limit. It adds one
     * top-level child for each line, with the given font and alignment, then puts its own text
     * back. It returns the first child, or null for empty text, and maxLines stays -1 afterwards.
     */
    public final ListItem splitLines(ListItem source, Font font, int align) {
        // Set number of lines to unlimited
        maxLines = -1;
        String s = text;
        setText(source.text);
        layoutText(text, textWidth());

        ListItem ret = null;

        for (int i = 0; i < lineCount; i++) {
            ListItem cit = new ListItem();
            cit.font = font;
            cit.textAlign = align;
            cit.topLevel = true;
            cit.setText(text.substring(lineStarts[i], i == lineCount - 1 ? text.length() : (int) lineStarts[i + 1]));
            this.addChild(cit);
            if (ret == null) {
                ret = cit;
            }
        }

        setText(s);
        return ret;
    }

    /**
     * The link starts hidden. Its target's focus listener, which replaces any listener the target
     * had, shows the link while the target has focus and hides it again when focus leaves. The
     * parent's height is recomputed before the link is added.
     */
    public final ListItem createLink(String text, Widget target) {
        ListItem l = new ListItem();
        l.width = width;
        l.topLevel = false;
        l.setText(text);
        l.data = target;
        l.selectCommand = null;
        l.backCommand = null;
        l.textAlign = Graphics.TOP | Graphics.LEFT;
        l.normalTextColor = 0x666666;
        l.normalBackColor = 0xd2dcbd;
        l.defaultFlags |= flagBackground;
        l.activeTextColor = -1;
        l.activeBackColor = 0xaeec37;
        l.activeFlags |= flagBackground;
        l.maxLines = -1;
        l.visible = false;
        resetCachedHeight();
        addChild(l);

        final ListItem lf = l;
        target.focusListener = new FocusListener() {

            public final void focusGained() {
                lf.visible = true;
            }

            public final void focusLost() {
                lf.visible = false;
            }
        };
        return l;
    }

    /**
     * A negative li or ri means no icon on that side. The background fill is set only in the
     * focused state, while an icon is shown in both states.
     */
    public final ListItem createItem(String text, Object data, boolean topLevel, Command sc, Command bc, Font font, int align, int li, int ri) {
        ListItem l = new ListItem();
        l.width = width;
        l.topLevel = topLevel;
        l.setText(text);
        l.data = data;
        l.selectCommand = sc;
        l.backCommand = bc;
        if (font != null) {
            l.font = font;
        }
        l.textAlign = align;
        l.normalTextColor = 0x666666;
        l.activeTextColor = -1;
        l.activeBackColor = 0xaeec37;
        if (li < 0) {
            l.activeFlags |= flagBackground;
        } else {
            l.leftIconIndex = li;
            l.activeFlags |= (flagLeftIcon | flagBackground);
            l.defaultFlags |= flagLeftIcon;
            l.leftIconAlign = Graphics.VCENTER | Graphics.LEFT;
        }
        if (ri >= 0) {
            l.rightIconIndex = ri;
            l.activeFlags |= (flagRightIcon | flagBackground);
            l.defaultFlags |= flagRightIcon;
            l.rightIconAlign = Graphics.VCENTER | Graphics.RIGHT;
        }

        this.addChild(l);
        return l;
    }

    /**
     * The height is the font height times the line count, with at least one line, but never less
     * than the preset height: a 14-pixel font and 3 lines give 42, which beats a height of 30.
     */
    public void resetCachedHeight() {
        String ds = text;
        if (password) {
            ds = "";
            while (ds.length() < text.length()) {
                ds = ds + "*";
            }
        }
        this.layoutText(ds, textWidth());
        int lh = font.getHeight() * (lineCount > 0 ? lineCount : 1);
        cachedHeight = lh > height ? lh : height;
    }

    /**
     * Starts from the width of the ellipsis and adds characters while the total stays within
     * maxWidth. With a 12-pixel "..." and 8-pixel characters, maxWidth 40 keeps 3 characters,
     * giving "abc..." at width 36. It returns the string and its width as an Integer.
     */
    public final Object[] fitText(Font font, String s, int offset, int len, int maxWidth) {
        int mx = 0;
        int endC = -1;
        Object[] res = new Object[2];
        String ex = "...";
        if (suffix != null && suffix.length() > 0) {
            // When the suffix is present, the loop stops after the suffix's first character, and
            // the ellipsis is followed by the suffix.
            if ((endC = s.indexOf(suffix)) != -1) {
                ex = ex + suffix;
                len = endC - offset + 1;
            }
        }
        mx = font.stringWidth(ex);
        int i;
        System.out.println("String " + s.length() + " start " + offset + "," + len);
        for (i = offset; i < len; i++) {
            int cw = font.charWidth(s.charAt(i));
            mx += cw;
            if (mx > maxWidth) {
                mx -= cw;
                break;
            }
        }
        res[0] = s.substring(offset, i) + ex;
        res[1] = new Integer(mx);
        return res;
    }

    // Need to relayout when setting text
    public void setText(String s) {
        // Setting the same text again keeps the existing layout. Otherwise lineCount is cleared so
        // that the next layout starts fresh.
        if (lineCount != 0 && text != null && text.equals(s)) {
            return;
        }
        super.setText(s);
        lineCount = 0;
    }

    public void setData(int command, Object data) {
        switch (command) {
            // Command 1 carries an Integer font size. The face and style are kept, and the cached
            // height is cleared so it is worked out again with the new font.
            case 1:
                // Font size
                font = Font.getFont(font.getFace(), font.getStyle(), ((Integer) data).intValue());
                cachedHeight = 0;
                break;
            default:
                super.setData(command, data);
                break;
        }
    }

    /**
     * Returns c when it is on a keypad key, the base letter when it is in an accent group, and ' '
     * otherwise. compareIgnoreAccents treats ' ' as "keep the original character".
     */
    public static char stripAccent(char c) {
        for (int i = 0; i < keyLetters.length; i++) {
            if (keyLetters[i].indexOf(c) >= 0) {
                return c;
            }
        }
        for (int i = 0; i < accentGroups.length; i++) {
            if (accentGroups[i][1].indexOf(c) >= 0) {
                return accentGroups[i][0].charAt(0);
            }
        }
        return ' ';
    }

    /**
     * Upper-cases and strips accents from each pair of characters, then returns the difference at
     * the first pair that differs, or else the difference in length. "abc" against "ABD" gives 'C'
     * - 'D' = -1, and "ab" against "abc" gives -1.
     */
    public static int compareIgnoreAccents(String s1, String s2) {
        char[] chars1 = s1.toCharArray();
        char[] chars2 = s2.toCharArray();
        int diff = 0;
        for (int i = 0; i < chars1.length && i < chars2.length; i++) {
            char c1 = Character.toUpperCase(chars1[i]);
            char c2 = Character.toUpperCase(chars2[i]);
            char c3 = stripAccent(c1);
            char c4 = stripAccent(c2);
            if (c3 == ' ') {
                c3 = c1;
            }
            if (c4 == ' ') {
                c4 = c2;
            }
            if ((diff = ((int) c3) - ((int) c4)) != 0) {
                break;
            }
        }
        if (diff == 0) {
            diff = chars1.length - chars2.length;
        }
        return diff;
    }
}
