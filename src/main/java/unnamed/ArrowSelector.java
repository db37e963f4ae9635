/*
 * A one-of-many chooser widget that holds strings in a Vector and shows the selected one between
 * two triangle arrows. Left and right keys move the selection with wrap-around. Selection changes
 * are reported to the parent canvas through onWidgetEvent, and repaints are requested by marking
 * this widget's slot dirty on the parent. paintContent fits the selected text into the space
 * between the arrows, places it with layoutText, then shades each arrow from the base colour set
 * by setColorScheme and from how many items lie on one side of the selection. Most numeric fields
 * are scratch values that each paint rewrites.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class ArrowSelector extends Widget {
    /**
     * remainingAfter counts the items after the selection and itemsBefore equals its index;
     * paintContent recomputes both and uses them only to shade the arrows.
     */
    private int remainingAfter, itemsBefore;
    /**
     * -1 means nothing is selected, set by clear or by removing the last item; addItem turns -1
     * back into 0.
     */
    public int selectedIndex = 0;
    private int baseColor = 0xFF0000;
    /**
     * Each flag is 1 only when that channel of baseColor is exactly 0xFF and 0 otherwise, so it
     * can act as a multiplier in the shade formulas.
     */
    private int hasRed, hasGreen, hasBlue;
    private int redLevel, greenLevel, blueLevel;
    private int step, colorScale;
    private int brightFlag;
    private int textWidth, arrowWidth, arrowHeight, padding;
    /**
     * In layoutText, alignment 0 centres the text, 1 puts it after the left arrow, and 2 ends it
     * before the right arrow; this class only ever assigns 0.
     */
    private int arrowTop, alignment = 0;
    /**
     * When true, the arrows sit at the widget's edges; otherwise they are placed around the text.
     * This class only ever assigns true.
     */
    private boolean compact = true;
    private int textX, textPad;
    public Vector items;

    public ArrowSelector(ThemedCanvas parent) {
        this(parent, 0, 0, 0, 0);
        // The five-argument constructor leaves the height field at 0 when given 0, so the default
        // is written to the field here.
        if (this.height == 0) {
            this.height = this.font.getHeight() + 5;
        }
    }

    public ArrowSelector(ThemedCanvas parent, int x, int y, int width, int height) {
        this.parent = parent;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // Only the local height takes the default; the arrows are sized from it
        if (height == 0) {
            height = this.font.getHeight() + 5;
        }
        this.items = new Vector();
        this.applyColor(this.baseColor);
        // The arrow height always comes out even: height 20 gives 16-2-4 = 10, arrowTop 18-10-4 =
        // 4, arrowWidth 5 and padding 2; height 21 gives 17-1-4 = 12, arrowTop 3 and arrowWidth 6.
        this.arrowHeight = (height - 4) % 2 == 0 ? (height - 4) - 2 - 4 : (height - 4) - 1 - 4;
        this.arrowTop = (height - 2) - this.arrowHeight - 4;
        this.arrowWidth = this.arrowHeight / 2;
        this.padding = this.arrowHeight / 5;
    }

    public final int addItem(String s) {
        this.items.addElement(s);
        if (this.selectedIndex == -1) {
            this.selectedIndex = 0;
        }
        // The returned value is the new item's index, because items are only ever appended.
        return this.items.size() - 1;
    }

    public final void removeItem(int i) {
        if (i >= this.items.size() || i < 0) {
            return;
        }
        this.items.removeElementAt(i);
        // This keeps the selection in range; when the last item is removed, size-1 makes it -1.
        if (this.selectedIndex >= this.items.size()) {
            this.selectedIndex = this.items.size() - 1;
        }
        // The parent is notified, but no repaint is requested here.
        this.parent.onWidgetEvent(this, this.selectedIndex, true);
    }

    public final void clear() {
        this.selectedIndex = -1;
        this.items.removeAllElements();
    }

    public final String getItem(int i) {
        return (String) this.items.elementAt(i);
    }

    public final void select(int i) {
        this.setSelectedIndex(i, true);
    }

    public final void setSelectedIndex(int i, boolean flag) {
        // Only indexes at or past the end are rejected.
        if (i >= this.items.size()) {
            return;
        }
        this.selectedIndex = i;
        this.parent.markDirty(this.slot);
        this.parent.onWidgetEvent(this, this.selectedIndex, flag);
    }

    private void applyColor(int color) {
        this.baseColor = color;
        if (this.baseColor == 0) {
            this.baseColor = 0xFFFFFF;
        }
        // Example: 0xFF00FF gives red 1, green 0, blue 1, while 0x800000 gives red 0 because the
        // channel is not full.
        this.hasRed = (this.baseColor & 0xFF0000) == 0xFF0000 ? 1 : 0;
        this.hasGreen = (this.baseColor & 0x00FF00) == 65280 ? 1 : 0;
        this.hasBlue = (this.baseColor & 0x0000FF) == 255 ? 1 : 0;
    }

    public final void setColorScheme(int i) {
        // Schemes 1 and 3 both give red, and any unknown value gives blue.
        if (i == 1) {
            this.baseColor = 0xFF0000;
        } else if (i == 2) {
            this.baseColor = 0x00FF00;
        } else if (i == 3) {
            this.baseColor = 0xFF0000;
        } else if (i == 4) {
            this.baseColor = 0xFF00FF;
        } else {
            this.baseColor = 0x0000FF;
        }
        this.applyColor(this.baseColor);
    }

    public final void setFocused(boolean flag) {
        this.focused = flag;
        this.markDirty();
    }

    private String ellipsize(String s, int i) {
        this.textPad = 0;
        // On this early return textWidth keeps its previous value; only textPad is reset.
        if (i <= 0 || s.length() == 0) {
            return "";
        }
        if (this.font.stringWidth(s) <= i) {
            this.textWidth = this.font.stringWidth(s);
            return s;
        }
        // The loop drops one trailing character at a time until the text fits, without adding any
        // marker.
        for (; this.font.stringWidth(s) > i; s = s.substring(0, s.length() - 1)) {
        }
        // Trimmed text claims the whole area between the arrows, and textPad centres the shorter
        // string within it.
        this.textWidth = this.width - (2 * (this.padding + this.arrowWidth));
        this.textPad = (this.textWidth - this.font.stringWidth(s)) / 2;
        return s;
    }

    private void layoutText() {
        switch (this.alignment) {
            case 0:
                // The drawString call adds arrowWidth+padding back. Example: width 100, textWidth
                // 40, padding 2, arrowWidth 5 gives textX 23, so the text lands at x+30, centred.
                this.textX = (this.width - this.textWidth) / 2 - this.padding - this.arrowWidth;
                return;
            case 1:
                this.textX = 0;
                return;
            case 2:
                this.textX = (this.width - this.textWidth) - (2 * (this.padding + this.arrowWidth));
            default:
                return;
        }
    }

    private void markDirty() {
        this.parent.markDirty(this.slot);
    }

    public final void paintContent(Graphics g) {
        g.setFont(this.font);
        if (this.items.size() == 0) {
            g.setColor(this.color);
            if (ThemedCanvas.isUsingBackgroundImage()) {
                // The region copied from the theme image has the same coordinates as its
                // destination, so the background lines up with the screen.
                g.drawRegion(
                    ThemedCanvas.themeImages[this.colorIndex],
                    this.x,
                    this.y,
                    this.width,
                    this.height,
                    Sprite.TRANS_NONE,
                    this.x,
                    this.y,
                    Graphics.TOP | Graphics.LEFT
                );
            } else {
                g.fillRect(this.x, this.y, this.width, this.height);
            }
            // needsRefresh draws an inner frame in the text colour, and focus draws an outer frame
            // in the alert colour.
            if (this.needsRefresh) {
                g.setColor(ThemedCanvas.colorText);
                g.drawRect(this.x + 1, this.y + 1, this.width - 3, this.height - 3);
            }
            if (this.focused) {
                g.setColor(ThemedCanvas.colorAlert);
                g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
            }
            return;
        }
        String s = this.ellipsize(this.getItem(this.selectedIndex), this.width - (2 * (this.arrowWidth + this.padding)));
        this.layoutText();
        g.setColor(this.color);
        if (ThemedCanvas.isUsingBackgroundImage()) {
            g.drawRegion(
                    ThemedCanvas.themeImages[this.colorIndex],
                    this.x,
                    this.y,
                    this.width,
                    this.height,
                    Sprite.TRANS_NONE,
                    this.x,
                    this.y,
                    Graphics.TOP | Graphics.LEFT
            );
        } else {
            g.fillRect(this.x, this.y, this.width, this.height);
        }
        g.setColor(this.fillColor);
        // The anchor 0x14 is TOP|LEFT.
        g.drawString(s, this.x + this.textX + this.textPad + this.arrowWidth + this.padding, this.y + 2, 0x14);
        // Arrow shades scale with the number of items on each side of the selection
        if (this.items.size() <= 1) {
            // With a single item, both shades work out to pure white (255 in every channel), so
            // neither arrow is drawn.
            this.step = 255;
            this.remainingAfter = 1;
            this.itemsBefore = 1;
        } else {
            this.step = 255 / (this.items.size() - 1);
            this.remainingAfter = (this.items.size() - this.selectedIndex) - 1;
            this.itemsBefore = this.selectedIndex;
        }
        this.colorScale = (this.baseColor == 0xFFFFFF) ? 1 : 2;
        // brightFlag lifts the channels missing from baseColor once twice the step times the count
        // reaches 255, which fades the arrow toward white.
        this.brightFlag = (2 * this.step) * this.remainingAfter < 255 ? 0 : 1;
        // Example: red base, 5 items, index 1: step 63 and remainingAfter 3; 2*63*3 = 378 is
        // capped to 255 for red, green and blue are 1*63*3 = 189, and the left arrow is
        // (255,189,189).
        this.redLevel = (this.colorScale * this.hasRed + (1 - this.hasRed) * this.brightFlag) * this.step * this.remainingAfter;
        // For a missing channel hasRed is 0, so no cap applies, but step times count never exceeds
        // 255 there.
        if (this.hasRed * this.redLevel > 255) {
            this.redLevel = 255;
        }
        this.greenLevel = (this.colorScale * this.hasGreen + (1 - this.hasGreen) * this.brightFlag) * this.step * this.remainingAfter;
        if (this.hasGreen * this.greenLevel > 255) {
            this.greenLevel = 255;
        }
        this.blueLevel = (this.colorScale * this.hasBlue + (1 - this.hasBlue) * this.brightFlag) * this.step * this.remainingAfter;
        if (this.hasBlue * this.blueLevel > 255) {
            this.blueLevel = 255;
        }
        g.setColor(this.redLevel, this.greenLevel, this.blueLevel);
        // Only a pure white shade hides the arrow; a count of 0 gives black, which is still drawn.
        if (g.getColor() != 0xFFFFFF) {
            if (!this.compact) {
                g.fillTriangle(
                    (this.x + this.textX) + 2,
                    (this.y + this.arrowTop) + (this.arrowHeight / 2),
                    ((this.x + this.textX) + 2) + this.arrowWidth,
                    this.y + this.arrowTop,
                    ((this.x + this.textX) + 2) + this.arrowWidth,
                    (this.y + this.arrowTop) + this.arrowHeight
                );
            } else {
                g.fillTriangle(
                        this.x + 2, (this.y + this.arrowTop) + (this.arrowHeight / 2),
                        (this.x + 2) + this.arrowWidth,
                        this.y + this.arrowTop,
                        (this.x + 2) + this.arrowWidth,
                        (this.y + this.arrowTop) + this.arrowHeight
                );
            }
        }
        this.colorScale = (this.baseColor == 0xFFFFFF) ? 1 : 2;
        // The right arrow uses the same formula with itemsBefore. In the example above: 2*63*1 =
        // 126 < 255, so the right arrow is (126,0,0).
        this.brightFlag = (2 * this.step) * this.itemsBefore < 255 ? 0 : 1;
        this.redLevel = (this.colorScale * this.hasRed + (1 - this.hasRed) * this.brightFlag) * this.step * this.itemsBefore;
        if (this.hasRed * this.redLevel > 255) {
            this.redLevel = 255;
        }
        this.greenLevel = (this.colorScale * this.hasGreen + (1 - this.hasGreen) * this.brightFlag) * this.step * this.itemsBefore;
        if (this.hasGreen * this.greenLevel > 255) {
            this.greenLevel = 255;
        }
        this.blueLevel = (this.colorScale * this.hasBlue + (1 - this.hasBlue) * this.brightFlag) * this.step * this.itemsBefore;
        if (this.hasBlue * this.blueLevel > 255) {
            this.blueLevel = 255;
        }
        g.setColor(this.redLevel, this.greenLevel, this.blueLevel);
        if (g.getColor() != 0xFFFFFF) {
            if (!this.compact) {
                g.fillTriangle(
                    ((((this.x + this.textX) - 3) + this.textWidth) + (2 * this.arrowWidth)) + (2 * this.padding),
                    ((this.y + this.arrowTop) + this.arrowWidth),
                    (((((this.x + this.textX) - 3) + this.textWidth) + (2 * this.padding))
                    + this.arrowWidth),
                    (this.y + this.arrowTop),
                    (((((this.x + this.textX) - 3) + this.textWidth) + (2 * this.padding)) + this.arrowWidth),
                    ((this.y + this.arrowTop) + this.arrowHeight)
                );
            } else {
                // The tip's vertical offset uses arrowWidth, which is half of arrowHeight, so the
                // tip sits at the arrow's vertical middle.
                g.fillTriangle(
                        ((this.x + this.width) - 3),
                        (this.y + this.arrowTop) + this.arrowWidth,
                        (((this.x + this.width) - this.arrowWidth) - 3),
                        this.y + this.arrowTop,
                        (((this.x + this.width) - this.arrowWidth) - 3),
                        (this.y + this.arrowTop) + this.arrowHeight
                    );
            }
        }
        if (this.needsRefresh) {
            g.setColor(ThemedCanvas.colorText);
            g.drawRect(this.x + 1, this.y + 1, this.width - 3, this.height - 3);
        }
        if (this.focused) {
            g.setColor(ThemedCanvas.colorAlert);
            g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
        }
    }

    public final synchronized void navigate(int action) {
        switch (action) {
            // left key
            case -3:
                this.selectedIndex--;
                // Moving left from index 0 wraps to the last item; on an empty list the result is
                // -1.
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.items.size() - 1;
                }
                this.markDirty();
                this.parent.onWidgetEvent(this, this.selectedIndex, true);
                return;

            // right key
            case -4:
                this.selectedIndex++;
                // Moving right past the last item wraps to 0; other key codes fall through the
                // switch and are ignored.
                if (this.selectedIndex >= this.items.size()) {
                    this.selectedIndex = 0;
                }
                this.markDirty();
                this.parent.onWidgetEvent(this, this.selectedIndex, true);
                return;
        }
    }

    public final int getCount() {
        return this.items.size();
    }
}
