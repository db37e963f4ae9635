/*
 * Keeps a list of string items with a wrapping selection, a scroll window over the items and an
 * optional 23-pixel header strip at the bottom edge showing title, subtitle and a round scroll
 * indicator. Item changes only set a dirty flag. The next paintContent zeroes visibleCount and
 * reruns onSizeChanged, which recomputes the header flag, the selection, the visible row count and
 * the scroll offset before drawing. Key codes -1 and -2 move the selection, skip items marked by a
 * leading space and notify the parent widget.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class ListBox extends Widget {

    private Vector items = new Vector();
    private Vector images = new Vector();
    private boolean hasHeader = false;
    private boolean scrollIndicator = false;
    /**
     * Set by item and selection changes; paintContent clears it after recomputing layout.
     */
    private boolean dirty = false;
    /** Items passed over by the current moveSelection. */
    private int skipped = 0;
    public int selectedIndex = -1;
    private String title = "";
    private String subtitle = "";
    public int scrollOffset = 0;
    public int visibleCount = 0;
    public int containerWidth;
    public int containerHeight;
    public int textBaseline = font.getBaselinePosition() + 1;
    public byte padding = 1;
    public byte spacing = 2;
    /**
     * rowHeight is computed once at construction, e.g. font baseline 12 gives textBaseline 13 and
     * rowHeight 13 + 2*2 = 17.
     */
    public int rowHeight = this.textBaseline + (2 * this.spacing);
    private int remaining;
    private int position;
    private int schemeColor = 0xff0000;
    /**
     * r, g and b are 0/1 flags for which colour channels are full in the scheme; the fields after
     * them are scratch values for painting the scroll indicator.
     */
    private int r;
    private int g;
    private int b;
    private int red;
    private int green;
    private int blue;
    private int step;
    private int multiplier;
    private int threshold;
    /**
     * Set by setTitle and setSubtitle and never cleared here; it decides the extra height
     * allowance and whether overflow forces the header on.
     */
    public boolean titleChanged;
    public String currentItem = null;

    public ListBox() {
        this.applyColor(this.schemeColor);
    }

    private void applyColor(int color) {
        this.schemeColor = color;
        // Zero is treated as white, which sets all three channel flags.
        if (this.schemeColor == 0)
            this.schemeColor = 0xffffff;

        // A flag is 1 only when its channel is exactly 0xff, e.g. 0xff00ff gives r=1, g=0, b=1.
        this.r = (this.schemeColor & 0xff0000) == 0xff0000 ? 1 : 0;
        this.g = (this.schemeColor & 0xff00) == 0xff00 ? 1 : 0;
        this.b = (this.schemeColor & 0xff) == 0xff ? 1 : 0;
    }

    /**
     * Any index outside 1-4 falls through to blue, and index 3 gives the same colour as 1.
     */
    public final void setColorScheme(int index) {
        if (index == 1) { // red
            this.schemeColor = 0xff0000;
        } else if (index == 2) { // green
            this.schemeColor = 0x00ff00;
        } else if (index == 3) { // red
            this.schemeColor = 0xff0000;
        } else if (index == 4) { // magenta
            this.schemeColor = 0xff00ff;
        } else { // blue
            this.schemeColor = 0x0000ff;
        }
        this.applyColor(this.schemeColor);
    }

    public final void onSizeChanged(int w, int h) {
        this.containerWidth = w;
        this.containerHeight = h;
        this.scrollIndicator = false;
        // The header shows whenever title or subtitle is non-empty; overflow below can also turn
        // it on.
        if (this.title.length() > 0 || this.subtitle.length() > 0)
            this.hasHeader = true;
        else
            this.hasHeader = false;

        int count = this.items.size();
        if (count <= 0)
            this.selectedIndex = -1;
        else if (this.selectedIndex == -1 || this.selectedIndex >= count) {
            this.selectedIndex = -1;
            this.moveSelection(1, false);
            this.scrollOffset = 0;
        }
        int listHeight = getAvailableHeight(false);
        // With no title change the rows may use four extra pixels.
        if (!this.titleChanged)
            listHeight += 4;
        // A non-zero visibleCount is kept as is; paintContent zeroes it first when the list is
        // dirty so a fresh count is made.
        if (this.visibleCount != 0)
            ;
        else if (count * this.rowHeight > listHeight) {
            // Example: listHeight 100 and rowHeight 17 with 10 items needs 170 pixels, so 100 / 17
            // = 5 rows are shown and scrolling is needed.
            this.visibleCount = listHeight / this.rowHeight;
            if (this.titleChanged)
                this.scrollIndicator = this.hasHeader = true;
        } else
            this.visibleCount = count;

        // Shift the window so the selection lies in [scrollOffset, scrollOffset + visibleCount).
        if (this.selectedIndex < this.scrollOffset)
            this.scrollOffset = this.selectedIndex;
        else if (this.selectedIndex >= this.scrollOffset + this.visibleCount)
            this.scrollOffset = this.selectedIndex - this.visibleCount + 1;
    }

    public void addItem(String item) {
        this.items.addElement(item);
        this.dirty = true;
    }

    public final void replaceItem(int index, String item) {
        currentItem = (String) this.items.elementAt(index);
        // When the old item is a skip marker, the new text gets a leading space so it stays
        // skipped.
        if (currentItem.length() > 1 && currentItem.charAt(0) == ' ') {
            StringBuffer key = new StringBuffer();
            key.append(' ');
            key.append(item);
            this.items.setElementAt(key.toString(), index);
        } else {
            this.items.setElementAt(item, index);
        }
    }

    public void clear() {
        this.items.removeAllElements();
        // Makes the selection relative to the old window top, e.g. selection 7 with offset 5
        // becomes 2; layout later resets it if out of range.
        this.selectedIndex -= this.scrollOffset;
        this.scrollOffset = 0;
        this.dirty = true;
    }

    public final void reset(boolean reprocess) {
        this.clear();
        // Passing true forces the next layout to pick the first selectable item.
        if (reprocess) {
            this.selectedIndex = -1;
        }
    }

    public final void setSelectedIndex(int index) {
        // Wraps: a negative index selects the last item, one past the end selects the first.
        if (index < 0)
            index = this.items.size() - 1;
        if (index >= this.items.size())
            index = 0;

        this.selectedIndex = index;
        this.dirty = true;
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final String getItem(int index) {
        if (index > -1 && index < this.items.size()) {
            return (String) this.items.elementAt(index);
        }
        return "";
    }

    public final String getItemValue(int index) {
        String key = (String) items.elementAt(index);
        // With no tab indexOf gives -1, so the whole item is returned; an index out of range makes
        // Vector.elementAt throw, unlike getItem.
        int delimIndex = key.indexOf("\t");
        return ((String) items.elementAt(index)).substring(delimIndex + 1);
    }

    public final void addImages(Vector images) {
        for (int i = 0; i < images.size(); i += 1)
            this.images.addElement(images.elementAt(i));
    }

    public final Image getImage(int index) {
        return (Image) this.images.elementAt(index);
    }

    public final void setTitle(String title) {
        this.title = title;
        this.titleChanged = true;
    }

    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        this.titleChanged = true;
    }

    /**
     * Height left for rows: the widget height, less 23 when the header strip shows, less 2 *
     * alignY unless parentOffset is true.
     */
    public final int getAvailableHeight(boolean parentOffset) {

        int yOff = 0;
        if (!parentOffset)
            yOff = 2 * this.alignY;

        if (this.hasHeader)
            return super.height - 23 - yOff;
        else
            return super.height - yOff;
    }

    /**
     * Wraps at both ends. An item starting with a space and longer than one character is passed
     * over by recursing in the same direction, once round the list at most. The parent is
     * notified only for the item finally landed on. An empty list keeps its selection.
     */
    public final void moveSelection(int i, boolean parentKeys) {
        if (this.getItemCount() == 0) {
            return;
        }

        selectedIndex += i;

        if (i < 0) {
            if (this.selectedIndex < 0) {
                this.selectedIndex = this.getItemCount() - 1;
            }
        } else {
            if (this.selectedIndex >= this.getItemCount()) {
                this.selectedIndex = 0;
            }
        }
        if (this.selectedIndex < this.scrollOffset) {
            this.scrollOffset = this.selectedIndex;
        } else if (this.selectedIndex >= this.scrollOffset + this.visibleCount) {
            this.scrollOffset = this.selectedIndex - this.visibleCount + 1;
        }
        this.currentItem = (String) this.items.elementAt(this.selectedIndex);
        // skipped counts hops within one chain of calls; once it reaches the item count, e.g. when
        // every item is a marker, the current item is kept. Example: with [" a", "b"] and item 1
        // selected, moving +1 wraps to 0, skips " a" and lands on 1.
        if (currentItem.length() > 1 && currentItem.charAt(0) == ' ' && ++this.skipped < this.getItemCount()) {
            // items starting with a space are skipped
            this.moveSelection(i, parentKeys);
        } else if (parentKeys) {
            // Layout mode 5 asks the parent to show this widget as an overlay; otherwise only this
            // widget's slot is marked for repaint.
            if (this.layoutMode == 5) {
                this.parent.showOverlay(this);
            } else {
                this.parent.markDirty(this.slot);
            }
        }
        this.skipped = 0;
    }

    public void setFocused(boolean focus) {
        this.focused = focus;
        this.parent.markDirty(this.slot);
    }

    public synchronized void handleKey(int key) {
        // Code -1 moves back one item and -2 forward one, both notifying the parent; any other
        // code is ignored.
        if (key == -1) {
            this.moveSelection(-1, true);
        } else if (key == -2) {
            this.moveSelection(1, true);
        }
    }

    public final void keyPressed(int keyCode) {
        this.handleKey(keyCode);
    }

    public void paintContent(Graphics g) {
        g.setFont(font);

        // The background is this widget's region of the theme image for its colour index, or else
        // a flat fill of the available height.
        if (ThemedCanvas.isUsingBackgroundImage()) {
            g.drawRegion(ThemedCanvas.themeImages[this.colorIndex], this.x, this.y,
                    this.width, this.height, Sprite.TRANS_NONE, this.x, this.y,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(this.color);
            g.fillRect(this.x, this.y, this.width,
                    this.getAvailableHeight(true));
        }

        // Layout is refreshed after the background but before the header, so the header flags
        // match the current items.
        if (this.dirty) {
            this.dirty = false;
            this.visibleCount = 0;
            this.onSizeChanged(this.containerWidth, this.containerHeight);
        }
        if (this.hasHeader) {
            g.setColor(ThemedCanvas.colorSubtext);
            if (ThemedCanvas.isUsingBackgroundImage()) {
                g.drawRegion(ThemedCanvas.themeImages[4], 0, this.containerHeight - 23,
                        this.containerWidth, 23, Sprite.TRANS_NONE, 0,
                        this.containerHeight - 23,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                g.fillRect(0, this.containerHeight - 23, this.containerWidth, 23);
            }
            g.setColor(fillColor);

            if (this.title.length() > 0)
                g.drawString(this.title, this.alignX, this.containerHeight - 23 + 1,
                        Graphics.TOP | Graphics.LEFT);

            if (this.subtitle.length() > 0)
                g.drawString(this.subtitle, this.containerWidth - this.alignX,
                        this.containerHeight - 23 + 1, Graphics.TOP | Graphics.RIGHT);

            if (this.scrollIndicator) {
                g.setColor(0xffffff);
                // A white disc 18 pixels across at the top of the header strip sits behind both
                // arrows.
                g
                        .fillArc(this.width / 2 - 1 - 8, this.containerHeight - 23 + 0,
                                18, 18, 0, 360);

                if (this.getItemCount() <= 1) {
                    // With one item both counts are 1 and step is 1020, so both arrows pass the
                    // threshold.
                    step = 1020;
                    position = 1;
                    remaining = 1;
                } else {
                    // step spreads 1020 over the gaps between items, so step * remaining never
                    // exceeds 1020 and channels outside the scheme, at most 1020 / 4, stay within
                    // 255.
                    step = 1020 / (this.getItemCount() - 1);
                    remaining = this.getItemCount() - this.selectedIndex - 1;
                    position = this.selectedIndex;
                }

                // the up arrow gets brighter the more items lie below the selection
                multiplier = ((schemeColor == 0xffffff) ? 1 : 2);
                // Channels outside the scheme rise only once the product reaches 510, half of
                // 1020, which fades the arrow toward white.
                threshold = ((step * remaining < 510) ? 0 : 1);
                // Example, red scheme with five items and item 1 selected: step 255, remaining 3,
                // multiplier 2, threshold 1; red = 2*255*3/4 = 382, clamped to 255, and green and
                // blue = 765/4 = 191.
                red = (multiplier * r + (1 - r) * threshold) * step * remaining / 4;
                if (r * red > 255)
                    red = 255;
                green = (multiplier * this.g + (1 - this.g) * threshold) * step * remaining / 4;
                if (this.g * green > 255)
                    green = 255;
                blue = (multiplier * b + (1 - b) * threshold) * step * remaining / 4;
                if (b * blue > 255)
                    blue = 255;

                g.setColor(red, green, blue);
                g.fillTriangle(this.width / 2, this.containerHeight - 23 + 1,
                        this.width / 2 - 8, this.containerHeight - 23 + 1 + 8,
                        this.width / 2 + 8, this.containerHeight - 23 + 1 + 8);

                // the down arrow gets brighter the more items lie above the selection
                multiplier = ((schemeColor == 0xffffff) ? 1 : 2);
                threshold = ((step * position < 510) ? 0 : 1);
                // Same example: position 1 gives 255 < 510 and threshold 0, so red = 2*255/4 = 127
                // and green and blue are 0.
                red = (multiplier * r + (1 - r) * threshold) * step * position / 4;
                if (r * red > 255)
                    red = 255;
                green = (multiplier * this.g + (1 - this.g) * threshold) * step * position / 4;
                if (this.g * green > 255)
                    green = 255;
                blue = (multiplier * b + (1 - b) * threshold) * step * position / 4;
                if (b * blue > 255)
                    blue = 255;

                g.setColor(red, green, blue);
                g.fillTriangle(this.width / 2, this.containerHeight - 23 + 18 - 1,
                        this.width / 2 - 8 + 1, this.containerHeight - 23 + 2 + 8,
                        this.width / 2 + 8 - 1, this.containerHeight - 23 + 2 + 8);
            }
        }
    }
}
