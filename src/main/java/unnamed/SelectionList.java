/*
 * Shows a pop-up list anchored to a given bottom edge and hidden until layout makes it visible.
 * paintContent draws a double frame, a highlighted selected row and the visible item strings.
 * handleKey reports a choice or a cancel (-1) to the owning canvas through onWidgetEvent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SelectionList extends ListBox {
    public SelectionList() {
        this.visible = false;
        this.setTitle("Select");
        this.setSubtitle("Cancel");
    }

    public final void layout(ThemedCanvas canvas, int rowCount, boolean visible, int bottom) {
        this.parent = canvas;
        this.visible = visible;
        // Example: 3 rows of height 20 and alignY 2 give 60 + 4 + 23 = 87, so y is bottom - 87;
        // the frame in paintContent leaves those 23 pixels out.
        this.height = rowCount * this.rowHeight + 2 * this.alignY + 23;
        this.y = bottom - this.height;
        this.visibleCount = rowCount;
    }

    public final void paintContent(Graphics graphics) {

        super.paintContent(graphics);
        graphics.setFont(this.getFont());
        graphics.setColor(ThemedCanvas.colorText);
        graphics.drawRect(this.x, this.y, this.width - 1, this.height - 1 - 23);
        graphics.setColor(ThemedCanvas.colorAlert);
        graphics.drawRect(this.x + 1, this.y + 1, this.width - 3, this.height - 3 - 23);
        int selected;
        // With no selection no row is highlighted; the item text is drawn all the same.
        if ((selected = this.selectedIndex) != -1) {
            graphics.setColor(ThemedCanvas.colorMuted);
            if (ThemedCanvas.isUsingBackgroundImage()) {
                // Copies the matching rectangle of theme image 5 onto the same place, with anchor
                // 20 (TOP | LEFT).
                graphics.drawRegion(ThemedCanvas.themeImages[5], this.x + this.alignX, this.y + this.rowHeight * (selected - this.scrollOffset) + this.alignY, this.width - 2 * this.alignX, this.rowHeight, 0, this.x + this.alignX, this.y + this.rowHeight * (selected - this.scrollOffset) + this.alignY, 20);
            } else {
                graphics.fillRect(this.x + this.alignX, this.y + this.rowHeight * (selected - this.scrollOffset) + this.alignY, this.width - 2 * this.alignX, this.rowHeight);
            }
        }

        graphics.setColor(this.fillColor);

        // Draws visibleCount rows starting at scrollOffset, each placed by its offset from the
        // first visible row.
        for (int row = this.scrollOffset; row < this.visibleCount + this.scrollOffset; ++row) {
            graphics.drawString(this.getItem(row), this.x + this.alignX + this.padding, this.y + this.rowHeight * (row - this.scrollOffset) + this.alignY + this.spacing - 1, 20);
        }


    }

    public final void handleKey(int key) {
        switch (key) {
            case -7:
                this.parent.onWidgetEvent(this, -1, true);
                return;
            case -6:
            case -5:
                this.parent.onWidgetEvent(this, this.selectedIndex, true);
                return;
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // Keys 49 to 57 pick item key - 49, so 51 picks index 2; a key past the item count
                // is consumed without effect.
                if (key - 49 < this.getItemCount()) {
                    this.parent.onWidgetEvent(this, key - 49, true);
                    return;
                }
                break;
            default:
                super.handleKey(key);
                break;
        }
    }
}
