/*
 * Base for anything a ThemedCanvas lays out and paints. It holds position, size, margins, colors
 * and flags, and subclasses supply paintContent. The canvas writes slot and layoutMode when the
 * widget is added, and x, y, width and height during layout.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public int x;
    public int y;
    public int width;
    public int height;
    public int colorIndex = 1;
    public int color = -26;
    public int fillColor = -16777216;
    public byte alignX = 3;
    public byte alignY = 3;
    public byte layoutMode;
    public byte slot;
    public int marginLeft;
    public int marginRight;
    public int marginTop;
    public int marginBottom;
    public boolean visible = true;
    public boolean focused = false;
    public boolean needsRefresh = true;
    public Font font = Font.getFont(0, 1, 0);
    public ThemedCanvas parent;

    public Widget() {
    }

    public Widget(ThemedCanvas parent, int x, int y, int width, int height) {
        this.parent = parent;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public abstract void paintContent(Graphics graphics);

    public void onSizeChanged(int containerWidth, int containerHeight) {
    }

    /**
     * colorIndex becomes the first theme color equal to the value, checked in order. Under
     * applyTheme's palettes colorSubtext equals colorText, so it gets 3; an unmatched color keeps
     * the previous index.
     */
    public final void setColor(int i) {
        this.color = i;
        if (this.color == ThemedCanvas.colorBackground) {
            this.colorIndex = 0;
        } else if (this.color == ThemedCanvas.colorHighlight) {
            this.colorIndex = 1;
        } else if (this.color == ThemedCanvas.colorAlert) {
            this.colorIndex = 2;
        } else if (this.color == ThemedCanvas.colorText) {
            this.colorIndex = 3;
        } else if (this.color == ThemedCanvas.colorSubtext) {
            this.colorIndex = 4;
        } else if (this.color == ThemedCanvas.colorMuted) {
            this.colorIndex = 5;
        }
    }

    public void setFocused(boolean flag) {
        this.focused = flag;
    }

    public Font getFont() {
        return this.font;
    }

    /**
     * Order is left, right, top, bottom.
     */
    public final void setMargins(int left, int right, int top, int bottom) {
        this.marginLeft = left;
        this.marginRight = right;
        this.marginTop = top;
        this.marginBottom = bottom;
    }
}
