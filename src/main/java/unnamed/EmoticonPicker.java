/*
 * Shows the shared smiley sheet centred on the canvas as a grid of 9 columns by 6 rows of 19-pixel
 * cells, and moves a highlighted cell in response to key codes. layout centres the sheet once.
 * paintContent draws the sheet, a shadowed frame and the cell highlight. handleKey reports choices
 * to the parent through onWidgetEvent, sending either the cell index row*9+column or -1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final public class EmoticonPicker extends Widget {

    private int offsetX;
    private int offsetY;
    private boolean positioned = false;

    public EmoticonPicker() {
        this.visible = false;
    }

    public final void attach(ThemedCanvas parent) {
        this.parent = parent;
        this.visible = true;
    }

    private int selectedColumn = 0;
    private int selectedRow = 0;

    /**
     * Only the first call computes offsets; later calls just update parent. Example: width 240 and
     * a 171-pixel-wide sheet give offsetX (240-171)/2 = 34. After positioning the picker stays
     * hidden until attach is called.
     */
    public final void layout(ThemedCanvas parent, int width, int height) {
        this.parent = parent;
        if (positioned) {
            return;
        }
        offsetX = (width - SmileyTextBox.smileySheet.getWidth()) / 2;
        offsetY = (height - SmileyTextBox.smileySheet.getHeight()) / 2;
        positioned = true;
        visible = false;
    }

    public final void onSizeChanged(int width, int height) {
    }

    /**
     * Type 0 draws a plain gray frame. Type 1 draws a black frame plus a gray one a pixel wider
     * and taller. Type 2 draws a black frame with a two-step gray shadow below and to the right.
     * Other types draw nothing.
     */
    private static void drawBorder(Graphics graphics, int type, int x, int y, int w, int h) {
        switch (type) {
            case 0: {
                graphics.setColor(0x808080);
                graphics.drawRect(x, y, w, h);
                break;
            }
            case 2: {
                graphics.setColor(0);
                graphics.drawRect(x, y, w, h);
                graphics.setColor(0x808080);
                graphics.drawLine(x + 2, y + h + 1, x + w + 1, y + h + 1);
                graphics.drawLine(x + w + 1, y + 2, x + w + 1, y + h + 1);
                graphics.setColor(0xc8c8c8);
                graphics.drawLine(x + 4, y + h + 2, x + w + 2, y + h + 2);
                graphics.drawLine(x + w + 2, y + 4, x + w + 2, y + h + 2);
                break;
            }
            case 1: {
                graphics.setColor(0);
                graphics.drawRect(x, y, w, h);
                graphics.setColor(0x808080);
                graphics.drawRect(x, y, w + 1, h + 1);
                break;
            }
        }
    }

    public final void paintContent(Graphics g) {
        g.drawImage(SmileyTextBox.smileySheet, offsetX, offsetY, 20);
        drawBorder(g, 2, offsetX, offsetY, SmileyTextBox.smileySheet.getWidth() - 1, SmileyTextBox.smileySheet.getHeight() - 1);
        drawBorder(g, 1, offsetX + selectedColumn * 19, offsetY + selectedRow * 19, 19, 19);
    }

    public final void handleKey(int keyCode) {
        switch (keyCode) {
            case -5: {
                // The index is row*9+column, e.g. row 2, column 3 gives 21; keys -5 and -6 both
                // report it.
                parent.onWidgetEvent(this, selectedRow * 9 + selectedColumn, true);
                break;
            }
            case -1: {
                // Rows wrap within 0..5 and columns within 0..8, so moving past an edge lands on
                // the opposite side.
                selectedRow = selectedRow - 1;
                if (selectedRow < 0) {
                    selectedRow = 5;
                }
                break;
            }
            case -2: {
                selectedRow = selectedRow + 1;
                if (selectedRow > 5) {
                    selectedRow = 0;
                }
                break;
            }
            case -3: {
                selectedColumn = selectedColumn - 1;
                if (selectedColumn < 0) {
                    selectedColumn = 8;
                }
                break;
            }
            case -4: {
                selectedColumn = selectedColumn + 1;
                if (selectedColumn > 8) {
                    selectedColumn = 0;
                }
                break;
            }
            case -7: {
                // -1 is reported in place of a cell index.
                parent.onWidgetEvent(this, -1, true);
                break;
            }
            case -6:
            {
                parent.onWidgetEvent(this, selectedRow * 9 + selectedColumn, true);
                break;
            }
        }
        // Every key except -5, including codes not handled above, asks the parent to show this
        // picker as an overlay.
        if (keyCode != -5) {
            parent.showOverlay(this);
        }
    }

    public final void keyPressed(int keyCode)
    {
        handleKey(keyCode);
    }
}
