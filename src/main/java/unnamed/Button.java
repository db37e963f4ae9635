/*
 * Draws a clickable widget as either an icon inside a one-pixel frame or a centred text label on a
 * filled or theme-backed box. The constructor chosen fixes the kind through type and sets the
 * size. setIcon and setFocused change state and ask the parent canvas to repaint this widget's
 * slot, and paintContent draws according to type.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class Button
extends Widget {

    // 0 = image button, 1 = text button
    private int type;
    private String text;
    private Image icon;
    private int[] data;

    public Button(ThemedCanvas parent, String text) {
        this(parent, text, 0, 0);
    }

    /**
     * precalc runs before type is set and reads the inherited font, so the font must already be
     * usable here; the size becomes text width plus 4 by font height plus 4.
     */
    private Button(ThemedCanvas parent, String text, int x, int y) {
        this.parent = parent;
        this.text = text;
        this.x = x;
        this.y = y;
        precalc();
        this.type = 1;
        this.color = ThemedCanvas.colorSubtext;
    }

    public Button(ThemedCanvas parent, Image image, boolean keepPixels) {
        this.parent = parent;
        this.icon = ImageEffects.makeTransparent(image, true);
        // Two extra pixels per axis leave room for the one-pixel frame, since the icon is drawn at
        // x+1, y+1.
        this.width = (image.getWidth() + 2);
        this.height = (image.getHeight() + 2);
        this.type = 0;
        if (keepPixels) {
            this.data = new int[image.getWidth() * image.getHeight()];
            image.getRGB(this.data, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        }
        this.color = ThemedCanvas.colorSubtext;
    }

    /**
     * Ignored for image buttons; width and height are not recomputed and no repaint is requested.
     */
    public final void setText(String text) {
        if (this.type == 1) {
            this.text = text;
        }
    }

    private void precalc() {
        this.width = (this.font.stringWidth(this.text) + 4);
        this.height = (this.font.getHeight() + 4);
    }

    public final void setIcon(Image icon) {
        this.icon = icon;
        this.parent.markDirty(this.slot);
    }

    public final void setFocused(boolean focused) {
        this.focused = focused;
        this.parent.markDirty(this.slot);
    }

    public final void paintContent(Graphics g) {
        g.setFont(this.font);
        if (this.type == 0) {
            if (ThemedCanvas.isUsingBackgroundImage()) {
                // Copies the matching region of the theme background under the button (transform
                // 0, anchor 20 = TOP|LEFT) so the frame area shows the backdrop.
                g.drawRegion(ThemedCanvas.themeImages[4], this.x, this.y, this.width, this.height, 0, this.x, this.y, 20);
            }
            g.drawImage(this.icon, this.x + 1, this.y + 1, 0);
            if (this.focused) {
                g.setColor(ThemedCanvas.colorAlert);
                // drawRect covers width+1 by height+1 pixels, so subtracting 1 keeps the frame
                // inside the widget bounds.
                g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
            }
        }
        else {
            if (ThemedCanvas.isUsingBackgroundImage()) {
                g.drawRegion(ThemedCanvas.themeImages[this.colorIndex], this.x, this.y, this.width, this.height, 0, this.x, this.y, 20);
            } else {
                g.setColor(this.color);
                g.fillRect(this.x, this.y, this.width, this.height);
            }
            g.setColor(this.fillColor);
            // Anchor 17 is TOP|HCENTER, so the text is centred on x + width/2 and sits 2 pixels
            // below the top.
            g.drawString(this.text, this.x + this.width / 2, this.y + 2, 17);
        }
    }
}
