/*
 * Full-screen MIDP canvas that keeps an ordered list of widgets. It lays them out on the first
 * paint after construction or resetLayout, and afterwards repaints only the slots marked dirty.
 * addComponent fixes each widget's slot and layout mode; markDirty, showOverlay and invalidateAll
 * record what needs drawing and request a repaint, and paint consumes those flags. The repainting
 * and repaintPending flags fold requests made during a paint into one follow-up repaint. The
 * static colors and images hold the current theme, which applyTheme switches for every canvas at
 * once.
 */
package unnamed;

import BradaNix.MobileChatMain;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ThemedCanvas extends Canvas {
    public MobileChatMain app = null;
    public int originX;
    public int originY;
    public int width;
    public int height;
    /**
     * layoutX and layoutY are the top-left corner of the area not yet taken by laid-out widgets,
     * and remainingWidth and remainingHeight are its size. layoutComponent shrinks this area
     * widget by widget.
     */
    public int layoutX;
    public int layoutY;
    public int remainingHeight;
    public int remainingWidth;
    /**
     * Colors passed to Graphics.setColor, which uses only the low 24 bits as RGB; applyTheme
     * overwrites all six.
     */
    public static int colorBackground = -2621461;
    public static int colorHighlight = -26;
    public static int colorAlert = -1703936;
    public static int colorText = -32640;
    public static int colorSubtext = -32640;
    public static int colorMuted = -13108;
    public Vector components;
    /**
     * One flag per slot, allocated by markDirty or invalidateAll while laidOut is false. paint
     * indexes it, so one of those calls has to run before the first paint of a non-empty list.
     */
    private boolean[] dirtyFlags;
    private boolean needsFullRedraw = true;
    /**
     * True from a repaint request until paint finishes; requests made meanwhile only set
     * repaintPending.
     */
    private boolean repainting = false;
    private boolean repaintPending = false;
    /**
     * Single widget for paint's fast path; a later showOverlay replaces an earlier one.
     */
    private Widget pendingOverlay = null;
    private boolean overlayPending = false;
    public boolean laidOut = false;
    private static boolean useBackgroundImage = false;
    private static int themeIndex = 0;
    public static Image backgroundImage;
    public static Image[] themeImages;

    public ThemedCanvas() {
        // Full-screen mode is set before the size is read, since the size MIDP reports for a
        // canvas depends on that mode.
        setFullScreenMode(true);
        this.width = getWidth();
        this.height = getHeight();
        this.originY = 0;
        this.originX = 0;
        this.layoutY = 0;
        this.layoutX = 0;
        this.remainingWidth = this.width;
        this.remainingHeight = this.height;
        this.components = new Vector();
    }

    public static void setColorText(int i) {
        colorText = i;
    }

    /**
     * Updates the size and the free area but keeps laidOut and the layout cursor, so widgets keep
     * their positions until resetLayout runs.
     */
    public void sizeChanged(int newWidth, int newHeight) {
        this.width = newWidth;
        this.height = newHeight;
        this.remainingWidth = this.width;
        this.remainingHeight = this.height;
    }

    /**
     * Returns the free area to the whole canvas and clears laidOut, so the next paint lays every
     * component out again.
     */
    public final void resetLayout() {
        this.width = getWidth();
        this.height = getHeight();
        this.originY = 0;
        this.originX = 0;
        this.layoutY = 0;
        this.layoutX = 0;
        this.remainingWidth = this.width;
        this.remainingHeight = this.height;
        this.laidOut = false;
    }

    /**
     * The slot is the widget's index in components, which is also its paint order and its
     * dirty-flag index.
     */
    public final void addComponent(Widget widget, byte mode) {
        widget.layoutMode = mode;
        widget.slot = (byte) this.components.size();
        this.components.addElement(widget);
    }

    /**
     * Placement by mode, against the free area: 0 takes a full-height column on the left, 1 a
     * column on the right, 2 a full-width strip at the top, 3 a strip at the bottom, and 4
     * everything left. Mode 5 takes a full-width strip at the bottom of the whole canvas and uses
     * no free space.
     */
    public final void layoutComponent(Widget widget, byte layoutMode) {
        switch (layoutMode) {
            case 0:
                widget.x = this.layoutX + widget.marginLeft;
                widget.y = this.layoutY + widget.marginTop;
                widget.height = this.remainingHeight - (widget.marginBottom + widget.marginTop);
                this.layoutX += widget.width + widget.marginLeft + widget.marginRight;
                this.remainingWidth -= widget.width + widget.marginLeft + widget.marginRight;
                break;
            case 1:
                // x counts back from the right edge of the free area. layoutX stays put, so later
                // left-side widgets still start at the left.
                widget.x = this.remainingWidth - widget.width + this.layoutX - widget.marginRight;
                widget.y = this.layoutY + widget.marginTop;
                widget.height = this.remainingHeight - widget.marginBottom - widget.marginTop;
                this.remainingWidth -= widget.width + widget.marginLeft + widget.marginRight;
                break;
            case 2:
                widget.x = this.layoutX + widget.marginLeft;
                widget.y = this.layoutY + widget.marginTop;
                widget.width = this.remainingWidth - (widget.marginLeft + widget.marginRight);
                this.layoutY += widget.height + widget.marginTop + widget.marginBottom;
                this.remainingHeight -= widget.height + widget.marginTop + widget.marginBottom;
                break;
            case 3:
                widget.x = this.layoutX + widget.marginLeft;
                // Example: with 320 pixels free from y 0, a widget 23 pixels high with top margin
                // 8 lands at y 297 and leaves 289 pixels.
                widget.y = this.remainingHeight - widget.height + this.layoutY - widget.marginBottom;
                widget.width = this.remainingWidth - (widget.marginLeft + widget.marginRight);
                this.remainingHeight -= widget.height + (widget.marginTop + widget.marginBottom);
                break;
            case 4:
                widget.x = this.layoutX + widget.marginLeft;
                widget.y = this.layoutY + widget.marginTop;
                widget.width = this.remainingWidth - (widget.marginLeft + widget.marginRight);
                widget.height = this.remainingHeight - (widget.marginTop + widget.marginBottom);
                // Zeroing both sizes leaves no width or height for widgets laid out after this
                // one.
                this.remainingHeight = 0;
                this.remainingWidth = 0;
                break;
            case 5:
                widget.x = widget.marginLeft;
                widget.y = (this.height - widget.height) - widget.marginBottom;
                widget.width = this.width - (widget.marginLeft + widget.marginRight);
                break;
        }
        // Widgets are given the full canvas size, not their own box.
        widget.onSizeChanged(this.width, this.height);
        widget.layoutMode = layoutMode;
    }

    /**
     * Out-of-range slots are ignored. Before the first layout, each call allocates the flag array
     * again and so drops earlier marks; paint sets every flag once its layout pass is done.
     */
    public final void markDirty(byte slot) {
        if (slot >= this.components.size()) {
            return;
        }
        if (!this.laidOut) {
            this.dirtyFlags = new boolean[this.components.size()];
        }
        this.dirtyFlags[slot] = true;
        // A paint already requested will pick this flag up, and repaintPending makes that paint
        // request one more.
        if (this.repainting) {
            this.repaintPending = true;
            return;
        }
        this.repainting = true;
        repaint();
    }

    /**
     * Queues one widget for paint's fast path, which draws only that widget without clearing the
     * background. The fast path is taken only when no follow-up repaint is pending.
     */
    public final void showOverlay(Widget widget) {
        this.pendingOverlay = widget;
        this.overlayPending = true;
        if (this.repainting) {
            this.repaintPending = true;
            return;
        }
        this.repainting = true;
        repaint();
    }

    public final void invalidateAll() {
        if (!this.laidOut) {
            this.dirtyFlags = new boolean[this.components.size()];
        }
        for (int i = 0; i < this.components.size(); i++) {
            this.dirtyFlags[i] = true;
        }
        this.needsFullRedraw = true;
        if (this.repainting) {
            this.repaintPending = true;
            return;
        }
        this.repainting = true;
        repaint();
    }

    /**
     * The overlay path runs when an overlay is queued and no follow-up is pending. Otherwise the
     * background is cleared if needed, components are laid out on the first pass, and each visible
     * widget whose flag is set is drawn.
     */
    public void paint(Graphics g) {
        if (this.overlayPending && !this.repaintPending) {
            g.setColor(this.pendingOverlay.color);
            if (this.pendingOverlay.visible) {
                this.pendingOverlay.paintContent(g);
            }
            this.pendingOverlay = null;
            this.overlayPending = false;
        } else {
            if (this.needsFullRedraw) {
                g.setColor(colorBackground);
                if (useBackgroundImage) {
                    g.drawImage(backgroundImage, 0, 0, 0);
                } else {
                    g.fillRect(this.originX, this.originY, this.width, this.height);
                }
                this.needsFullRedraw = false;
            }
            for (int i = 0; i < this.components.size(); i++) {
                Widget widget = (Widget) this.components.elementAt(i);
                if (!this.laidOut) {
                    layoutComponent(widget, widget.layoutMode);
                }
                if (this.dirtyFlags[i]) {
                    if (widget.visible) {
                        widget.paintContent(g);
                    }
                    // Flags are cleared for hidden widgets too, so a widget made visible again
                    // needs a new mark.
                    this.dirtyFlags[i] = false;
                }
            }
            // After the first layout pass everything is marked again and pending requests are
            // dropped. No repaint is requested here, so the next request draws the full layout.
            if (!this.laidOut) {
                this.laidOut = true;
                this.needsFullRedraw = true;
                this.repainting = false;
                this.repaintPending = false;
                this.overlayPending = false;
                for (int i2 = 0; i2 < this.components.size(); i2++) {
                    this.dirtyFlags[i2] = true;
                }
            }
        }
        // A request that came in during this paint leads to exactly one more repaint.
        this.repainting = false;
        if (this.repaintPending) {
            this.repaintPending = false;
            this.repainting = true;
            repaint();
        }
    }

    /**
     * Empty hooks for subclasses; ContactDialog overrides onWidgetEvent.
     */
    public void onWidgetEvent(Widget widget, int pos, boolean repaint) {
    }

    public void onAction(int action) {
    }

    public static boolean isUsingBackgroundImage() {
        return useBackgroundImage;
    }

    /**
     * Reapplies the current theme so that turning the flag on loads that theme's images.
     */
    public static void setUseBackgroundImage(boolean enabled) {
        useBackgroundImage = enabled;
        applyTheme(themeIndex);
    }

    /**
     * Indexes 1 to 4 select their own palettes and any other index selects the default. colorText
     * and colorSubtext get the same value in every branch, and images are reloaded only while
     * background images are on.
     */
    public static void applyTheme(int index) {
        if (index == 1) {
            colorBackground = -2097174;
            colorHighlight = -17;
            colorAlert = -2555904;
            colorText = -32640;
            colorSubtext = -32640;
            colorMuted = -10795;
        } else if (index == 2) {
            colorBackground = -3606;
            colorHighlight = -1510687;
            colorAlert = -10975687;
            colorText = -8275621;
            colorSubtext = -8275621;
            colorMuted = -4531802;
        } else if (index == 3) {
            colorBackground = -1245697;
            colorHighlight = -3362;
            colorAlert = -1422080;
            colorText = -29869;
            colorSubtext = -29869;
            colorMuted = -15706;
        } else if (index == 4) {
            colorBackground = -2949122;
            colorHighlight = -1316609;
            colorAlert = -8781668;
            colorText = -4045590;
            colorSubtext = -4045590;
            colorMuted = -2180353;
        } else {
            colorBackground = -1;
            colorHighlight = -2429702;
            colorAlert = -16750934;
            colorText = -16742689;
            colorSubtext = -16742689;
            colorMuted = -6764047;
        }
        themeIndex = index;
        if (useBackgroundImage) {
            loadBackgroundImages();
        }
    }

    /**
     * Loads the JPEG resource for themeIndex 0 to 4; any other index, or an IOException, leaves
     * backgroundImage null. themeImages is then rebuilt as tinted copies in the order
     * Widget.setColor numbers colors (0 background, 1 highlight, 2 alert, 3 text, 4 subtext, 5
     * muted), with 2 and 3 sharing the subtext image.
     */
    private static void loadBackgroundImages() {
        backgroundImage = null;
        try {
            if (themeIndex == 0) {
                backgroundImage = Image.createImage("/Image/BG_Blue.jpg");
            } else if (themeIndex == 1) {
                backgroundImage = Image.createImage("/Image/BG_Red.jpg");
            } else if (themeIndex == 2) {
                backgroundImage = Image.createImage("/Image/BG_Green.jpg");
            } else if (themeIndex == 3) {
                backgroundImage = Image.createImage("/Image/BG_Orange.jpg");
            } else if (themeIndex == 4) {
                backgroundImage = Image.createImage("/Image/BG_Violet.jpg");
            }
        } catch (IOException e) {
        }
        themeImages = new Image[6];
        themeImages[1] = null;
        themeImages[1] = ImageEffects.tintImage(backgroundImage, colorHighlight, 140, 0);
        themeImages[4] = null;
        themeImages[4] = ImageEffects.tintImage(backgroundImage, colorSubtext, 120, 0);
        themeImages[5] = null;
        themeImages[5] = ImageEffects.tintImage(backgroundImage, colorMuted, 70, 0);
        themeImages[0] = null;
        themeImages[0] = ImageEffects.tintImage(backgroundImage, colorBackground, 70, 2);
        themeImages[2] = null;
        themeImages[2] = themeImages[4];
        themeImages[3] = null;
        themeImages[3] = themeImages[4];
    }
}
