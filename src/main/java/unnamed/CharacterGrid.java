/*
 * Pop-up grid of 34 symbol characters from which the user picks one by key. layout sizes the grid
 * once from the available width, and paintContent draws the panel, cells, highlight and a bottom
 * command bar from those fields. handleKey moves selectedIndex with wraparound and reports a
 * choice or a cancel through parent.onWidgetEvent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class CharacterGrid extends Widget {
    
    private static final String charset = ".,'?!\"-()@/:_;+&%*=<>£$¥[]{}\\~^¡#|";

    private boolean laidOut = false;
    /**
     * Side of each square cell: font height plus 3 pixels.
     */
    private byte cellSize = (byte) (font.getHeight() + 3);
    private byte gridMargin;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private byte selectedIndex = 0;
    private byte columns;
    private byte rows;
    

    public CharacterGrid() {
        super.visible = false;
    }

    public final void setHost(ThemedCanvas canvas) {
        parent = canvas;
        super.visible = true;
    }

    public final void layout(ThemedCanvas canvas, int availWidth, int availHeight) {
        parent = canvas;
        // Runs only once; later calls just update parent, so columns and rows are never
        // recomputed.
        if (!laidOut) {
            screenWidth = availWidth;
            screenHeight = availHeight;

            // Example: width 176, alignX 2 and cellSize 15 give (176-4+1)/15 = 11 columns.
            columns = (byte) ((availWidth - 2 * alignX + 1) / cellSize);
            // 33 is one less than the 34 characters, so this rounds up: 33/11+1 = 4 rows.
            rows = (byte) (33 / columns + 1);

            // Leftover width, 176-4-165 = 7 in the example. It is added to the height whole, then
            // halved to 3 as the offset that centres the cells.
            gridMargin = (byte) (availWidth - 2 * alignX - cellSize * columns);
            // The 23 reserves room for the bottom command bar.
            height = rows * cellSize + 2 * alignY + 23 + gridMargin;
            gridMargin /= 2;
            laidOut = true;
            super.visible = false;
        }
    }

    public final void onSizeChanged(int newWidth, int newHeight) {
        screenWidth = newWidth;
        screenHeight = newHeight;
    }

    public final void paintContent(Graphics g) {
        g.setFont(font);
        if (ThemedCanvas.isUsingBackgroundImage()) {
            g.drawRegion(ThemedCanvas.themeImages[super.colorIndex], x, y, super.width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(super.color);
            g.fillRect(x, y, super.width, height);
        }
        
        //? draw cmd bar
        if (ThemedCanvas.isUsingBackgroundImage()) {
            // The bar spans the full screen width at the screen's bottom, not the grid's.
            g.drawRegion(ThemedCanvas.themeImages[4], 0, screenHeight - 23, screenWidth, 23, Sprite.TRANS_NONE, 0, screenHeight - 23, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(ThemedCanvas.colorSubtext);
            g.fillRect(0, screenHeight - 23, screenWidth, 23);
        }

        g.setColor(super.fillColor);
        g.drawString("Select", alignX, screenHeight - 23 + 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("Cancel", screenWidth - alignX, screenHeight - 23 + 2, Graphics.TOP | Graphics.RIGHT);

        g.setColor(ThemedCanvas.colorText);
        g.drawRect(x, y, super.width - 1, height - 1 - 23);
        g.setColor(ThemedCanvas.colorAlert);
        g.drawRect(x + 1, y + 1, super.width - 3, height - 3 - 23);
        g.setFont(getFont());
        g.setColor(super.fillColor);

        // Draw character cells
        byte cell = 0;
        while (cell < charset.length()) {
            // Column is index modulo columns and row is index divided by columns; outlines start
            // one pixel up and left of the cell.
            g.drawRect(x + alignX + gridMargin + cell % columns * cellSize - 1, y + alignY + gridMargin + cell / columns * cellSize - 1, cellSize, cellSize);
            g.drawString(charset.substring(cell, cell + 1), x + alignX + gridMargin + cell % columns * cellSize + (cellSize - font.stringWidth(charset.substring(cell, cell + 1))) / 2, y + alignY + gridMargin + cell / columns * cellSize + 2, Graphics.TOP | Graphics.LEFT);
            cell++;
        }

        // Draw selected cell
        g.setColor(ThemedCanvas.colorSubtext);
        // Drawn after all cells so the highlight and its redrawn glyph sit on top.
        g.fillRect(x + alignX + gridMargin + selectedIndex % columns * cellSize, y + alignY + gridMargin + selectedIndex / columns * cellSize, cellSize - 1, cellSize - 1);
        g.setColor(super.fillColor);
        g.drawString(charset.substring(selectedIndex, selectedIndex + 1), x + alignX + gridMargin + selectedIndex % columns * cellSize + (cellSize - font.stringWidth(charset.substring(selectedIndex, selectedIndex + 1))) / 2, y + alignY + gridMargin + selectedIndex / columns * cellSize + 2, Graphics.TOP | Graphics.LEFT);

    }

    public final void handleKey(int keyCode) {
        switch (keyCode) {
            // Cancel reports -1, which no character code can equal.
            case -7:
                parent.onWidgetEvent(this, -1, true);
                break;
            case -6:
            case -5:
                parent.onWidgetEvent(this, charset.charAt(selectedIndex), true);
                return;
            // Wraps from the last cell to 0; -3 wraps the other way.
            case -4:
                selectedIndex++;
                if (selectedIndex >= charset.length()) {
                    selectedIndex = 0;
                }

                parent.showOverlay(this);
                return;

            case -3:
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = (byte) (charset.length() - 1);
                }
                parent.showOverlay(this);
                return;

            // Past the end it wraps to the top of the same column: index 30 with 11 columns gives
            // 41, then 41 % 11 = 8.
            case -2:
                selectedIndex += columns;
                if (selectedIndex >= charset.length()) {
                    selectedIndex %= columns;
                }

                parent.showOverlay(this);
                return;

            // Above the top it walks down to the column's last existing row: index 3 gives -8,
            // then 3, 14, 25, and stops because 36 exceeds 33.
            case -1:
                selectedIndex -= columns;
                if (selectedIndex < 0) {
                    while (selectedIndex + columns < charset.length()) {
                        selectedIndex += columns;
                    }
                }

                parent.showOverlay(this);
                return;

        }
    }

    public final void keyRepeated(int keyCode) {
        handleKey(keyCode);
    }

}
