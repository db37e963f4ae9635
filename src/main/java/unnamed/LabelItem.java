package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text widget. With maxLines 1 it draws one line; above 1 it wraps at spaces, '/' and '.', and
 * ends the last line with "..." when text remains.
 */
public final class LabelItem extends Widget {

    public String text = null;
    private String line = null;
    private int lineStart = 0;
    private Font textFont = font;
    public byte alignment = 1; // Default is left alignment
    /**
     * A negative value makes onSizeChanged derive the count from height.
     */
    private byte maxLines = 1;
    private int lineHeight = textFont.getHeight() + 1;

    
    public LabelItem(ThemedCanvas parent, String text) {
        this(parent, text, 0, 0);
        // Sized to the text plus 4 pixels; only this constructor does so.
        this.width = textFont.stringWidth(text) + 4; // Adjust width for text size
    }

   
    public LabelItem(ThemedCanvas parent, String text, int x, int y) {
        this.parent = parent;
        this.text = text;
        this.x = x;
        this.y = y;
        // lineHeight is copied from height only here, while setFont changes height alone.
        this.height = textFont.getHeight() + 1;
        this.lineHeight = this.height;
        setColor(ThemedCanvas.colorBackground); // Default background color
    }

    
    @Override
    public final void onSizeChanged(final int width, final int height) {
        if (maxLines < 0) {
            // Example: height 45 and lineHeight 15 give 3 lines.
            this.maxLines = (byte) (this.height / lineHeight); // Calculate max lines based on height
        }
    }

    
    public final void setFont(final int face, final int style, final int size) {
        this.textFont = Font.getFont(face, style, size);
        this.height = textFont.getHeight() + 1; // Adjust height based on new font
    }

    
    /**
     * Returns the x offset for alignment 0 (centre), 1 (left) or 2 (right). Example: width 100 and
     * text 40 give 30 centred and 58 right-aligned.
     */
    private int alignX(final String text) {
        switch (alignment) {
            case 0: // Center alignment
                return (width - textFont.stringWidth(text)) / 2;
            case 1: // Left alignment
                return 2; // Default padding from left
            case 2: // Right alignment
                return width - textFont.stringWidth(text) - 2; // Padding from right
            default:
                return 0; // No alignment
        }
    }

   
    /**
     * Puts the next line into line and advances lineStart past it. Returns false when width is 0
     * or less, or when no text is left.
     */
    private boolean wrapNextLine(final int width, final int lineIndex) {
        int i = 1;
        String temp;

        if ((width <= 0) || lineStart >= text.length()) {
            return false;
        } else {
            int j = -1;
            // Try to fit as much text as possible into the line
            while ((lineStart + i < text.length()) && (textFont.stringWidth(text.substring(lineStart, lineStart + i)) < width)) {
                // Look for spaces or appropriate breakpoints
                if ((text.charAt(lineStart + i) == ' ') || (text.charAt(lineStart + i) == '/') || (text.charAt(lineStart + i) == '.')) {
                    // Break after the separator so it stays on the current line.
                    j = lineStart + i + 1;
                }
                i++;
            }

            // Check if we need to wrap the text further
            if ((j != -1) && ((lineIndex + 1) != maxLines) && ((lineStart + i) < text.length())) {
                temp = text.substring(lineStart, j);
                line = temp;
                lineStart = j;
            } else {
                // If we reach the max lines limit, add "..." at the end
                if (((lineIndex + 1) == maxLines) && ((lineStart + i) < text.length())) {
                    temp = text.substring(lineStart, lineStart + i) + "...";
                    while (textFont.stringWidth(temp) > width) {
                        --i;
                        temp = text.substring(lineStart, lineStart + i) + "...";
                    }
                    line = temp;
                } else {
                    line = text.substring(lineStart, lineStart + i); // Simply take the string
                }
                lineStart += i;
            }
            return true;
        }
    }

    /**
     * With a single line the whole widget background is filled; with several lines each line is
     * filled separately. The theme image is used where it covers the widget, otherwise a solid
     * colour.
     */
    public final void paintContent(final Graphics g) {
        // Draw background color or image
        if (maxLines == 1) {
            if (ThemedCanvas.isUsingBackgroundImage() && (y <= ThemedCanvas.backgroundImage.getHeight() - height)) {
                g.drawRegion(ThemedCanvas.themeImages[colorIndex], x, y, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(color);
                g.fillRect(x, y, width, height);        
            }
        }
        g.setFont(textFont);
        int j = 0;

        if (maxLines > 1) {
            // Wrapping restarts from the beginning of the text on every paint.
            lineStart = 0;
            // Use a margin for wrapping text
            while (wrapNextLine(width - 5, j)) {
                if (ThemedCanvas.isUsingBackgroundImage()) {
                    g.drawRegion(ThemedCanvas.themeImages[colorIndex], x, y + j * lineHeight, width, lineHeight, 0, x, y + (j * lineHeight), Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(color);
                    g.fillRect(x, y + j * lineHeight, width, lineHeight);
                }
                g.setColor(fillColor);
                g.drawString(line, x + alignX(line), y + 2 + j * lineHeight, Graphics.TOP | Graphics.LEFT);
                j++;
                // Stops after maxLines lines even if text remains.
                if (j >= maxLines) break;
            }
            return;
        }

        // Draw single line of text
        g.setColor(fillColor);
        g.drawString(text, x + alignX(text) + 2, y + 1, Graphics.TOP | Graphics.LEFT);
    }
}
