/*
 * A widget container that places its children against the edges of a free rectangle. The
 * rectangle's top-left corner is (cursorX, cursorY) and its size is remainingWidth by
 * remainingHeight, and it shrinks as each child is placed. Children are stored with a layout mode
 * by addChild. They are positioned inside paintContent on the first paint after onSizeChanged has
 * reset the free area. Placement follows insertion order, so the order of addChild calls decides
 * which child claims space first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class BoxLayout extends Widget {
	public Vector children = new Vector();
	public int cursorX, cursorY, remainingHeight, remainingWidth;
	public boolean laidOut;

	public BoxLayout(final ThemedCanvas parent, final int width,
			final int height) {
		this(parent, 0, 0, width, height);
	}

	private BoxLayout(final ThemedCanvas parent, final int x, final int y,
			final int width, final int height) {
		super(parent, x, y, width, height);
	}

	public final void addChild(Widget widget, final byte layoutMode) {
		widget.layoutMode = layoutMode;
		children.addElement(widget);
	}

	/**
	 * Resets the free area to the whole box, so the next paint places the children again from the
	 * top-left corner.
	 */
	public final void onSizeChanged(int width, int height) {
		laidOut = false;
		cursorX = x;
		cursorY = y;
		remainingWidth = this.width;
		remainingHeight = this.height;
		// Each child takes the box's slot value.
		for (int i = 0; i < children.size(); i++)
			((Widget) children.elementAt(i)).slot = slot;
	}

	/**
	 * Mode 0 docks the widget left, 1 right, 2 top and 3 bottom, and 4 fills whatever is left.
	 * Mode 5 pins the widget to the bottom of the whole box and ignores the free area. Any other
	 * mode moves nothing. Example: a box at x=0 with width 100 and a mode 0 child of width 20 with
	 * margins 2 left and 3 right gives x=2, cursorX=25 and remainingWidth=75. A following mode 1
	 * child of width 10 with margins 0 left and 1 right gets x=75-10+25-1=89, and remainingWidth
	 * becomes 64.
	 */
	private void placeChild(Widget widget, final byte layoutMode) {
		switch (layoutMode) {
		case 0:
			widget.x = cursorX + widget.marginLeft;
			widget.y = cursorY + widget.marginTop;
			widget.height = remainingHeight
					- (widget.marginBottom + widget.marginTop);
			cursorX += widget.width + widget.marginLeft + widget.marginRight;
			remainingWidth -= widget.width + widget.marginLeft
					+ widget.marginRight;
			break;
		case 1:
			// A right-docked widget shrinks the free width but leaves cursorX where it is, so
			// later left-docked children still start at the same cursor.
			widget.x = remainingWidth - widget.width + cursorX
					- widget.marginRight;
			widget.y = cursorY + widget.marginTop;
			widget.height = remainingHeight - widget.marginBottom
					- widget.marginTop;
			remainingWidth -= widget.width + widget.marginLeft
					+ widget.marginRight;
			break;
		case 2:
			widget.x = cursorX + widget.marginLeft;
			widget.y = cursorY + widget.marginTop;
			widget.width = remainingWidth - (widget.marginLeft + widget.marginRight);
			cursorY += widget.height + widget.marginTop + widget.marginBottom;
			remainingHeight -= widget.height + widget.marginTop
					+ widget.marginBottom;
			break;
		case 3:
			widget.x = cursorX + widget.marginLeft;
			widget.y = remainingHeight - widget.height + cursorY
					- widget.marginBottom;
			widget.width = remainingWidth
					- (widget.marginLeft + widget.marginRight);
			remainingHeight -= widget.height
					+ (widget.marginTop + widget.marginBottom);
			break;
		case 4:
			widget.x = cursorX + widget.marginLeft;
			widget.y = cursorY + widget.marginTop;
			widget.width = remainingWidth
					- (widget.marginLeft + widget.marginRight);
			widget.height = remainingHeight
					- (widget.marginTop + widget.marginBottom);
			// After a fill, later children in modes 0 to 4 get zero or negative sizes, because no
			// space is left.
			remainingHeight = remainingWidth = 0;
			break;
		case 5:
			widget.x = widget.marginLeft;
			// Uses the box's own size rather than the free area, so mode 5 neither takes space
			// from nor depends on earlier children.
			widget.y = this.height - widget.height - widget.marginBottom;
			widget.width = this.width
					- (widget.marginLeft + widget.marginRight);
			break;
		}
		// A child that is itself a BoxLayout resets its own free area here, so it lays out its own
		// children on its next paint.
		widget.onSizeChanged(this.width, this.height);
		widget.layoutMode = layoutMode;
	}

	public final synchronized void paintContent(Graphics g) {
		g.setFont(font);
		g.setColor(color);
		// Without a background image the box is filled with colorSubtext. With one, the matching
		// region of the theme image is copied to the same coordinates.
		if (!ThemedCanvas.isUsingBackgroundImage()) {
			g.setColor(ThemedCanvas.colorSubtext);
			g.fillRect(x, y, width, height);
		} else
			g.drawRegion(ThemedCanvas.themeImages[colorIndex], x, y, width,
					height, Sprite.TRANS_NONE, x, y, Graphics.LEFT
							| Graphics.TOP);
		for (int i = 0; i < children.size(); i++) {
			Widget widget = (Widget) children.elementAt(i);
			// Children are placed on the first paint after the box is laid out. Later paints reuse
			// those positions.
			if (!laidOut)
				placeChild(widget, widget.layoutMode);
			if (widget.visible)
				widget.paintContent(g);
		}
		// Set only after every child has been visited, so a single paint places all children at
		// once.
		laidOut = true;
	}
}
