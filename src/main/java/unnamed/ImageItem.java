/*
 * Loads an image resource, passes it through ImageEffects.makeTransparent, and paints it centred
 * over a background. The background is either a region of the theme image or a solid colour.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageItem extends Widget {
	private Image image = null;

	public ImageItem(ThemedCanvas canvas, String resName) {
		parent = canvas;
		try {
			image = Image.createImage(resName);
			image = ImageEffects.makeTransparent(image, false);
			// Height follows the image. Width is left to whatever the layout assigns.
			height = image.getHeight();
		} catch (IOException ioexception) {
			// a missing resource leaves the item without an image
		}
	}

	/**
	 * Empty on purpose, so the size set by the layout and by the constructor is kept.
	 */
	public final void onSizeChanged(int i, int j) {
	}

	public final synchronized void paintContent(Graphics g) {
		if (ThemedCanvas.isUsingBackgroundImage())
			g.drawRegion(ThemedCanvas.themeImages[colorIndex], x, y, width,
					height, Sprite.TRANS_NONE, x, y, Graphics.LEFT
							| Graphics.TOP);
		else {
			g.setColor(color);
			g.fillRect(x, y, width, height);
		}
		if (image != null)
			g.drawImage(image, x + width / 2, y + height / 2,
					Graphics.HCENTER | Graphics.VCENTER);
	}
	
}
