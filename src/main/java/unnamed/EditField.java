/*
 * Implements a single-line text field for phone keypads: digit keys cycle through letters by
 * multi-tap, and an optional Vietnamese input method (VNI digits or TELEX letters) rewrites the
 * word before the caret when a character is committed. Key events arrive through onKey, onKeyDown
 * and onKeyUp. pressKey inserts or replaces the pending character and hands this field to a new
 * RunnableTimerTask with 700 ms; run then calls commitPending, which may call applyInputMethod.
 * The content lives in text, mirrored by maskedText in echo mode 1, and every edit keeps cursor,
 * cursorX and the visible window scrollStart..scrollEnd in step so paintContent draws only what
 * fits. Drawing goes to an offscreen image sized to the box, which is then copied to the parent's
 * Graphics with the title and mode labels.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable so that pressKey can pass this field to the RunnableTimerTask whose run ends a
 * multi-tap cycle.
 */
public final class EditField extends Widget implements Runnable  {
    /**
     * Index into caseLabels for the indicator beside the title: 0 to 2 follow cycleCase (lower,
     * upper, symbols), while 3 and 4 are 0 and 1 plus 3 while a one-shot shift is armed. The
     * constructor seeds it from echoMode.
     */
    private byte caseMode                          = 0;
    private static final String[] caseLabels   = {"abc",
                                                 "ABC",
                                                 "123",
                                                 "Abc",
                                                 "aBC"};
    /**
     * Indexed by inputMethod (0 none, 1 VNI, 2 TELEX); index 0 draws a blank.
     */
    private static final String[] modeLabels    = {" ",
                                                 "VNI",
                                                 "TELEX"};
    /**
     * Multi-tap rows indexed by the result of keyToDigit: rows 0 to 9 belong to the digit keys,
     * row 10 to '*' and row 11 to '#'. Repeated presses step charIndex through a row and wrap
     * after its last entry, so each digit key ends its cycle on its own digit.
     */
    private static final String[] lowerKeyChars = {"0",
                                                  ".,-?!'@:;/()1",
                                                  "abc\u00e5\u00e4\u00e6\u00e0\u00e72",
                                                  "def\u00e8\u00e93",
                                                  "ghi\u00ec4",
                                                  "jkl5",
                                                  "mno\u00f1\u00f6\u00f8\u00f26",
                                                  "pqrs\u00df7",
                                                  "tuv\u00fc\u00f98",
                                                  "wxyz9",
                                                  "*",
                                                  " #*+"};
  /**
   * Rows must keep the same lengths as lowerKeyChars, because pressKey wraps charIndex by the
   * lowercase row length whichever table keyChar reads.
   */
  private static final String[] upperKeyChars = {"0",
                                                ".,-?!'@:;/()1",
                                                "ABC\u00c5\u00c4\u00c6\u00c0\u00c72",
                                                "DEF\u00c8\u00c93",
                                                "GHI\u00cc4",
                                                "JKL5",
                                                "MNO\u00d1\u00d6\u00d8\u00d26",
                                                "PQRS\u00df7",
                                                "TUV\u00dc\u00d98",
                                                "WXYZ9",
                                                "*",
                                                " #*+"};
    /**
     * 12 rows; pressKey uses this as the upper bound for a key.
     */
    private static final int keyTableSize = lowerKeyChars.length;
    /**
     * The offscreen buffer covers only the input box, which is width minus labelWidth by height
     * minus labelHeight.
     */
    private Graphics bufferGraphics;
    private Image bufferImage;
    private StringBuffer text = null;
    /**
     * In echo mode 1 this holds one character for each character of text, so indices and widths
     * agree. A freshly typed character appears here in clear until remaskAll turns it back into
     * '*'.
     */
    private StringBuffer maskedText = null;
    private String title = null;
    /**
     * Only one of labelHeight and labelWidth is non-zero. With showLabel the title sits left of
     * the box and takes labelWidth; otherwise it sits above the box and takes labelHeight.
     */
    private int labelHeight = 0;
    private int labelWidth = 0;
    private boolean showLabel = false;
    /**
     * 0 is plain and 1 is masked through maskedText. With 2, onKey inserts raw key codes instead
     * of using multi-tap, and the case and mode labels are hidden.
     */
    private byte echoMode = 0;
    /**
     * 0 follows lowerCase; 1 and 2 make keyChar use the lower or the upper table.
     */
    private byte keySet = 0;
    private boolean lowerCase = true;
    private boolean symbolMode = false;
    /**
     * A negative value means no limit; onKey and onKeyUp stop accepting characters once text
     * reaches it.
     */
    private int maxLength = -1;
    /**
     * Set by onKeyDown and cleared by the next onKeyUp, which then skips its case-indicator
     * update.
     */
    private boolean keyDown = false;
    /**
     * True from a multi-tap press until commitPending or an unfocused run; paintContent hides the
     * caret meanwhile.
     */
    private boolean keyPending = false;
    /**
     * cursor is a character index into the shown text, and scrollStart..scrollEnd is the half-open
     * range that gets drawn. cursorX is the caret's pixel offset from scrollStart. A range fits
     * when its width plus 3 is at most width minus 5.
     */
    private int cursorX;
    private int cursor;
    private int scrollStart;
    private int scrollEnd;
    private RunnableTimerTask repeatTimer = null;
    /**
     * The key row being cycled by multi-tap, or -1 so the next press starts a new character.
     */
    private int lastKey          = -1;
    private int charIndex;
    /**
     * capsToggle arms a one-shot case flip ('*' in onKey). pressKey applies it by flipping
     * lowerCase and setting pendingCommit. The next new key, or commitPending, flips lowerCase
     * back and clears capsToggle.
     */
    private boolean pendingCommit;
    private boolean capsToggle;
    /**
     * Set by onKeyDown so that the onKeyUp that follows does not also insert '0'.
     */
    private boolean suppressZero = false;
    /**
     * Laid out as the comment in applyMark describes. Indices 0 and 1 form the d pair that
     * applyVni '9' and applyTelex 'd' swap, and 74 onward repeats the table in uppercase.
     */
    private String vietnameseChars="d\u0111a\u00e1\u00e0\u1ea3\u00e3\u1ea1\u00e2\u1ea5\u1ea7\u1ea9\u1eab\u1ead\u0103\u1eaf\u1eb1\u1eb3\u1eb5\u1eb7e\u00e9\u00e8\u1ebb\u1ebd\u1eb9\u00ea\u1ebf\u1ec1\u1ec3\u1ec5\u1ec7o\u00f3\u00f2\u1ecf\u00f5\u1ecd\u00f4\u1ed1\u1ed3\u1ed5\u1ed7\u1ed9\u01a1\u1edb\u1edd\u1edf\u1ee1\u1ee3u\u00fa\u00f9\u1ee7\u0169\u1ee5\u01b0\u1ee9\u1eeb\u1eed\u1eef\u1ef1i\u00ed\u00ec\u1ec9\u0129\u1ecby\u00fd\u1ef3\u1ef7\u1ef9\u1ef5"
                                   +"D\u0110A\u00c1\u00c0\u1ea2\u00c3\u1ea0\u00c2\u1ea4\u1ea6\u1ea8\u1eaa\u1eac\u0102\u1eae\u1eb0\u1eb2\u1eb4\u1eb6E\u00c9\u00c8\u1eba\u1ebc\u1eb8\u00ca\u1ebe\u1ec0\u1ec2\u1ec4\u1ec6O\u00d3\u00d2\u1ece\u00d5\u1ecc\u00d4\u1ed0\u1ed2\u1ed4\u1ed6\u1ed8\u01a0\u1eda\u1edc\u1ede\u1ee0\u1ee2U\u00da\u00d9\u1ee6\u0168\u1ee4\u01af\u1ee8\u1eea\u1eec\u1eee\u1ef0I\u00cd\u00cc\u1ec8\u0128\u1ecaY\u00dd\u1ef2\u1ef6\u1ef8\u1ef4 ";
    /**
     * Set by hasTransformTarget: prefix is the text up to and including the last space before the
     * key, word is the part to transform, and suffix is the text from the caret on. applyVni and
     * applyTelex join them again.
     */
    private String prefix,word,suffix;
    /**
     * The key the input method interprets. The apply methods set it to 0 when they consume the
     * key, so it is not written back.
     */
    private char pendingChar=0;
    /**
     * After applyMark or applyMarkTable, -1 means nothing matched; otherwise callers compare it
     * with a threshold to decide whether the key was consumed.
     */
    private int matchIndex=-1,spaceIndex;
    /**
     * onKeyDown cycles this on '*', and paintContent uses it as the modeLabels index.
     */
    public int inputMethod =1; // 0=none, 1=VNI, 2=TELEX

    public EditField(ThemedCanvas parent, String title, String initialText, int x, int y, byte echoMode, boolean focused, boolean showLabel) {
        this.parent = parent;
        this.echoMode = echoMode;
        this.caseMode = echoMode;
        this.text = new StringBuffer(initialText == null ? "" : initialText);
        this.title = title;
        this.focused = focused;
        super.x = x;
        super.y = y;
        // Keeps a size already set on the widget; otherwise the field spans the canvas width and
        // is one text line plus 6 pixels tall.
        super.width = super.width != 0 ? super.width : ((Displayable)parent).getWidth();
        super.height = super.height != 0 ? super.height : font.getHeight() + 6;
        this.showLabel = showLabel;
        if (showLabel) {
            this.labelWidth = font.stringWidth(this.title) + 2 * alignX;
        } else {
            // Without a side label, the title gets a band above the box that is 3 pixels shorter
            // than the box, and the widget grows by that band.
            this.labelHeight = super.height - 3;
            super.height += this.labelHeight;
        }

        this.cursorX = 0;
        this.scrollEnd = 0;
        this.scrollStart = 0;
        this.cursor = 0;
        // maskedText must exist before computeScroll, which reads it in echo mode 1.
        if (echoMode == 1) {
            this.createMask();
        }

        // Starts with the caret after the last character and the window scrolled so that the end
        // shows.
        this.computeScroll();
        // The buffer size depends on labelWidth and labelHeight, so they must be final before
        // this.
        this.bufferImage = javax.microedition.lcdui.Image.createImage(super.width - this.labelWidth, super.height - this.labelHeight);
        this.bufferGraphics = this.bufferImage.getGraphics();
        parent.markDirty(super.slot);
    }

    public final void setTitle(String title) {
        this.title = title;
        // Only the side-label layout depends on the title width, so only that layout rebuilds the
        // buffer.
        if (this.showLabel) {
            this.labelWidth = font.stringWidth(this.title) + 2 * alignX;
            this.bufferImage = null;
            this.bufferImage = javax.microedition.lcdui.Image.createImage(super.width - this.labelWidth, super.height - this.labelHeight);
            this.bufferGraphics = this.bufferImage.getGraphics();
        }

    }

    /**
     * Replaces the content and repeats the constructor's reset, leaving the caret at the end.
     */
    public final void setText(String value) {
        this.text = new StringBuffer(value == null ? "" : value);
        this.cursorX = 0;
        this.scrollEnd = 0;
        this.scrollStart = 0;
        this.cursor = 0;
        if (this.echoMode == 1) {
            this.createMask();
        }

        this.computeScroll();
        this.parent.markDirty(super.slot);
    }

    public final String getText() {
        return String.valueOf(this.text);
    }

    public final void setFocused(boolean focused) {
        this.focused = focused;
        this.parent.markDirty(super.slot);
    }

    public final synchronized void paintContent(Graphics graphics) {
        graphics.setFont(font);
        this.bufferGraphics.setFont(font);
        // With a theme image, the box background is a region of theme image 5 when focused, or of
        // the widget's color-indexed image otherwise. Without one, the box is filled with the
        // widget color inside a 2-pixel inset.
        if (ThemedCanvas.isUsingBackgroundImage()) {
            if (this.focused) {
                this.bufferGraphics.drawRegion(ThemedCanvas.themeImages[5], super.x, super.y + this.bufferGraphics.getClipHeight() - 3, this.bufferGraphics.getClipWidth(), this.bufferGraphics.getClipHeight(), 0, 0, 0, 20);
            } else {
                this.bufferGraphics.drawRegion(ThemedCanvas.themeImages[super.colorIndex], super.x, super.y + this.bufferGraphics.getClipHeight() - 3, this.bufferGraphics.getClipWidth(), this.bufferGraphics.getClipHeight(), 0, 0, 0, 20);
            }
        } else {
            // Resets the buffer clip to the whole box, so the fill and the border below use its
            // full size.
            this.bufferGraphics.setClip(0, 0, super.width - this.labelWidth, super.height - this.labelHeight);
            this.bufferGraphics.setColor(super.color);
            this.bufferGraphics.fillRect(2, 3, this.bufferGraphics.getClipWidth() - 4, this.bufferGraphics.getClipHeight() - 5);
        }

        this.bufferGraphics.setColor(super.fillColor);

        char[] chars;
        // Draws the masked copy in echo mode 1, so the only clear character shown is one that has
        // not yet been remasked.
        if (this.echoMode == 1) {
            chars = this.maskedText.toString().toCharArray();
        } else {
            chars = this.text.toString().toCharArray();
        }

        if (chars != null) {
            // Centres one text line vertically; anchor 20 is TOP|LEFT.
            int textY = (super.height - this.labelHeight - font.getHeight()) / 2;
            this.bufferGraphics.drawChars(chars, this.scrollStart, this.scrollEnd - this.scrollStart, 4, textY, 20);
        }

        // The caret is hidden while a multi-tap character is still cycling. Its offset is measured
        // here from the window start, which overwrites the cursorX an edit left behind.
        if (this.focused && !this.keyPending) {
            this.bufferGraphics.setColor(ThemedCanvas.colorAlert);
            if (this.echoMode == 1) {
                this.cursorX = font.substringWidth(this.maskedText.toString(), this.scrollStart, this.cursor - this.scrollStart);
            } else {
                this.cursorX = font.substringWidth(this.text.toString(), this.scrollStart, this.cursor - this.scrollStart);
            }

            // A 2-pixel bar placed 3 pixels in from the offset, so it lines up with text drawn at
            // x 4.
            this.bufferGraphics.fillRect(this.cursorX + 3, 4, 2, font.getBaselinePosition() + 2);
        }

        this.bufferGraphics.setColor(ThemedCanvas.colorSubtext);
        if (!ThemedCanvas.isUsingBackgroundImage()) {
            this.bufferGraphics.drawRect(1, 1, this.bufferGraphics.getClipWidth() - 3, this.bufferGraphics.getClipHeight() - 3);
        }

        // The box goes after the side label or below the top label.
        graphics.drawImage(this.bufferImage, super.x + this.labelWidth, super.y + this.labelHeight, 0);
        graphics.setColor(ThemedCanvas.colorBackground);
        // Clears the label band; with a side label, labelHeight is 0 and nothing is cleared.
        if (ThemedCanvas.isUsingBackgroundImage()) {
            graphics.drawRegion(ThemedCanvas.themeImages[0], super.x, super.y, super.width, this.labelHeight, 0, super.x, super.y, 20);
        } else {
            graphics.fillRect(super.x, super.y, super.width, this.labelHeight);
        }

        graphics.setColor(super.fillColor);
        graphics.drawString(this.title, super.x + alignX, super.y + alignY, 20);
        // The indicators appear only with a top label. Anchor 24 is TOP|RIGHT, so the case label
        // ends at the right edge and the mode label ends 4 alignX plus the case label's width
        // further left.
        if (this.echoMode != 2 && !this.showLabel) {
            graphics.setColor(ThemedCanvas.colorSubtext);
            graphics.drawString(caseLabels[this.caseMode], super.x + super.width - alignX, super.y + alignY, 24);
            // Draw IME mode label
             graphics.setColor(ThemedCanvas.colorMuted);
             graphics.drawString(modeLabels[inputMethod],  super.x + super.width - 4*alignX - font.stringWidth(caseLabels[this.caseMode]), super.y + alignY, 24);
        }

        // The outer frame uses the alert color when focused and the background color otherwise,
        // and is drawn only without a theme image.
        if (this.focused) {
            graphics.setColor(ThemedCanvas.colorAlert);
        } else {
            graphics.setColor(ThemedCanvas.colorBackground);
        }

        if (!ThemedCanvas.isUsingBackgroundImage()) {
            graphics.drawRect(super.x, super.y, super.width - 1, super.height - 1);
        }

    }

    /**
     * Rebuilds maskedText with one '*' for each character of text, so both buffers have the same
     * length.
     */
    private void createMask() {
        this.maskedText = new StringBuffer();

        for(int i = 0; i < this.text.length(); ++i) {
            this.maskedText.append('*');
        }

    }

    /**
     * Moves the caret to the end and drops characters from the front of the window until the rest
     * fits. Example: a width of 100 gives a limit of 95, so a 120-pixel text loses leading
     * characters until the remainder is at most 92 pixels wide. cursorX becomes that remainder's
     * width, which is the caret's offset at the window end.
     */
    private void computeScroll() {
        StringBuffer shown;
        if (this.echoMode == 1) {
            shown = this.maskedText;
        } else {
            shown = this.text;
        }

        this.scrollStart = 0;
        this.scrollEnd = this.cursor = shown.length();

        int shownWidth;
        for(shownWidth = font.stringWidth(shown.toString()); shownWidth + 3 > super.width - 5; shownWidth = font.substringWidth(shown.toString(), ++this.scrollStart, this.scrollEnd - this.scrollStart)) {
        }

        this.cursorX = shownWidth;
    }

    /**
     * Moves the caret one character (onKey passes +1 or -1) and scrolls the window by one
     * character when the caret crosses an edge.
     */
    private void moveCursor(int step) {
        StringBuffer shown;
        if (this.echoMode == 1) {
            shown = this.maskedText;
        } else {
            shown = this.text;
        }

        if (step > 0) {
            // Inside the window, the caret gains the width of the character it steps over. If that
            // passes the limit, the window start advances and cursorX becomes the width from the
            // new start to scrollEnd.
            if (this.cursor < this.scrollEnd) {
                this.cursorX += font.charWidth(shown.charAt(this.cursor));
                this.cursor += step;

                while(this.cursorX + 3 > super.width - 5) {
                    this.scrollStart += step;
                    this.cursorX = font.substringWidth(shown.toString(), this.scrollStart, this.scrollEnd - this.scrollStart);
                }
            } else if (this.cursor == this.scrollEnd && this.cursor < shown.length() && this.cursorX <= super.width - 5) {
                this.cursor += step;
                this.scrollEnd += step;

                int visibleWidth;
                for(visibleWidth = font.substringWidth(shown.toString(), this.scrollStart, this.scrollEnd - this.scrollStart); visibleWidth + 3 > super.width - 5; visibleWidth = font.substringWidth(shown.toString(), this.scrollStart, this.scrollEnd - this.scrollStart)) {
                    this.scrollStart += step;
                }

                this.cursorX = visibleWidth;
            }

        } else if (step < 0) {
            // Inside the window, the caret loses the width of the character now to its right.
            if (this.cursor > this.scrollStart) {
                this.cursor += step;
                this.cursorX -= font.charWidth(shown.charAt(this.cursor));
            } else if (this.cursor == this.scrollStart && this.cursor > 0 && this.cursorX == 0) {
                this.cursor += step;
                this.scrollStart += step;
                this.cursorX = 0;

                for(int visibleWidth = font.substringWidth(shown.toString(), this.scrollStart, this.scrollEnd - this.scrollStart); visibleWidth + 3 > super.width - 5; visibleWidth = font.substringWidth(shown.toString(), this.scrollStart, this.scrollEnd - this.scrollStart)) {
                    this.scrollEnd += step;
                }
            }

        }
    }

    /**
     * Puts the cursor at the start and ends the visible range where the text from the start still
     * fits.
     */
    public final void resetCursor() {
        String shown = (this.echoMode == 1 ? this.maskedText : this.text).toString();
        this.cursorX = 0;
        this.scrollStart = 0;
        this.cursor = 0;
        // scrollEnd only shrinks here, starting from whatever value it held, until the text from
        // index 0 fits.
        while (font.substringWidth(shown, 0, this.scrollEnd) + 3 > super.width - 5) {
            --this.scrollEnd;
        }
        this.parent.markDirty(super.slot);
    }

    /**
     * Recomputes the window from scratch, which also puts the caret at the end, then repaints.
     */
    public final void updateView() {
        this.computeScroll();
        this.parent.markDirty(super.slot);
    }

    /**
     * Removes the character before the caret from text, and from maskedText in echo mode 1, then
     * repairs the window. With the caret at 0 it does nothing, not even a repaint.
     */
    private void deleteChar() {
        StringBuffer shown;
        if (this.echoMode == 1) {
            shown = this.maskedText;
        } else {
            shown = this.text;
        }

        if (this.scrollStart >= 0) {
            if (this.cursor == 0) {
                return;
            }

            // When the caret is more than 7 characters from the window start, it stays in view.
            // cursorX just loses the deleted character's width, and the window end is clamped and
            // trimmed.
            if (this.cursor > this.scrollStart + 7) {
                this.cursorX -= font.charWidth(shown.charAt(this.cursor - 1));
                // The width above was read from shown, which is maskedText in this mode, so both
                // buffers lose the same index.
                if (this.echoMode == 1) {
                    this.maskedText.deleteCharAt(this.cursor - 1);
                }

                this.text.deleteCharAt(--this.cursor);
                if (this.scrollEnd > shown.length()) {
                    this.scrollEnd = shown.length();
                }

                while(font.substringWidth(shown.toString(), this.scrollStart, this.scrollEnd - this.scrollStart) + 3 > super.width - 5) {
                    --this.scrollEnd;
                }
            } else {
                if (this.echoMode == 1) {
                    this.maskedText.deleteCharAt(this.cursor - 1);
                }

                this.text.deleteCharAt(--this.cursor);
                // Near the window start, the window jumps back by up to 7 characters so some
                // context before the caret shows. Example: scrollStart 10 and cursor 15 give
                // cursor 14, scrollStart 3, and cursorX equal to the width of characters 3 to 13.
                if (this.scrollStart > 7) {
                    this.scrollStart -= 7;
                } else {
                    this.scrollStart = 0;
                }

                this.cursorX = font.substringWidth(shown.toString(), this.scrollStart, this.cursor - this.scrollStart);
                // The text is now shorter, so scrollEnd is clamped to its end before any width is
                // measured.
                if (this.scrollEnd > shown.length()) {
                    this.scrollEnd = shown.length();
                }

                int visibleWidth;
                if ((visibleWidth = font.substringWidth(shown.toString(), this.scrollStart, this.scrollEnd - this.scrollStart)) + 3 > super.width - 5) {
                    for(; visibleWidth + 3 > super.width - 5; visibleWidth = font.substringWidth(shown.toString(), this.scrollStart, this.scrollEnd - this.scrollStart)) {
                        --this.scrollEnd;
                    }
                }
            }
        }

        this.parent.markDirty(super.slot);
    }

    /**
     * Inserts at the caret into text, and the same character unmasked into maskedText in echo mode
     * 1. It advances the caret and the window end, then restores the fit rule.
     */
    public final void insertChar(char ch) {
        StringBuffer shown;
        if (this.echoMode == 1) {
            shown = this.maskedText;
        } else {
            shown = this.text;
        }

        if (this.echoMode == 1) {
            this.maskedText.insert(this.cursor, ch);
        }

        this.text.insert(this.cursor++, ch);
        ++this.scrollEnd;
        int shownWidth;
        // If the whole text fits, the caret just moves right by the new character's width.
        if ((shownWidth = font.stringWidth(shown.toString())) < super.width - 5) {
            this.cursorX += font.charWidth(ch);
        } else if ((shownWidth = font.substringWidth(shown.toString(), this.scrollStart, this.scrollEnd - this.scrollStart)) + 3 > super.width - 5) {
            // With the caret inside the window, characters are trimmed off the window end and the
            // start stays put.
            if (this.cursor < this.scrollEnd) {
                for(; shownWidth + 3 > super.width - 5; shownWidth = font.substringWidth(shown.toString(), this.scrollStart, this.scrollEnd - this.scrollStart)) {
                    --this.scrollEnd;
                }

                this.cursorX = font.substringWidth(shown.toString(), this.scrollStart, this.cursor - this.scrollStart);
            } else if (this.cursor == this.scrollEnd) {
                while(shownWidth + 3 > super.width - 5) {
                    ++this.scrollStart;
                    this.cursorX = font.substringWidth(shown.toString(), this.scrollStart, this.scrollEnd - this.scrollStart);
                    shownWidth = font.substringWidth(shown.toString(), this.scrollStart, this.scrollEnd - this.scrollStart);
                }

                this.cursorX = shownWidth;
            }
        } else {
            // The window still fits, so only the caret offset is remeasured.
            this.cursorX = font.substringWidth(shown.toString(), this.scrollStart, this.cursor - this.scrollStart);
        }

        this.parent.markDirty(super.slot);
    }

    /**
     * Maps key codes 48 to 57 ('0' to '9') to rows 0 to 9 and 35 ('#') to row 11. Anything else,
     * '*' included, gives -1, which pressKey rejects.
     */
    private static int keyToDigit(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return keyCode - 48;
        } else {
            return keyCode == 35 ? 11 : -1;
        }
    }

    /**
     * Reads entry index of the given row from the table that keySet picks, or that lowerCase picks
     * when keySet is 0.
     */
    private char keyChar(int key, int index) {
        switch(this.keySet) {
            default:
                if (this.lowerCase) {
                    return lowerKeyChars[key].charAt(index);
                }

                return upperKeyChars[key].charAt(index);
            case 1:
                return lowerKeyChars[key].charAt(index);
            case 2:
                return upperKeyChars[key].charAt(index);
        }
    }

    /**
     * Turns any clear character in maskedText back into '*' and remeasures the caret from the
     * masked text. Both callers invoke it only in echo mode 1, where maskedText exists.
     */
    private void remaskAll() {
        if (this.maskedText != null) {
            for(int i = 0; i < this.maskedText.length(); ++i) {
                if (this.maskedText.charAt(i) != '*') {
                    this.maskedText.setCharAt(i, '*');
                }
            }
        }

        this.cursorX = font.substringWidth(this.maskedText.toString(), this.scrollStart, this.cursor - this.scrollStart);
    }

    /**
     * Handles a digit key in multi-tap mode. A row other than lastKey remasks, settles the
     * one-shot shift and inserts the row's first entry. Pressing the same row again replaces the
     * character before the caret with the row's next entry, wrapping at the end. Example: pressing
     * 2 three times gives 'a', then 'b', then 'c'.
     */
    private void pressKey(int key) {
            // A rejected key also ends any cycle in progress.
            if (key < 0 || key > keyTableSize) {
                lastKey = -1;
                return;
            }
            keyPending = true; // hides the cursor while a key cycles
            if (key != lastKey) {
                // new key pressed
                charIndex = 0;
                lastKey = key;
                if (echoMode == 1) {
                    remaskAll();
                }
                // A one-shot shift used for the previous character is undone before the new one.
                if (pendingCommit) {
                    lowerCase = !lowerCase;
                    capsToggle = !capsToggle;
                    pendingCommit = false;
                }
                // An armed shift flips the case for this character only. pendingCommit makes the
                // next new key or commit flip it back, and the indicator drops from 3 or 4 to 0 or
                // 1.
                if (capsToggle) {
                    lowerCase = !lowerCase;
                    pendingCommit = true;
                    if (caseMode > 2) caseMode = (byte) (caseMode - 3);
                    if (focused) parent.markDirty(slot);
                }
                insertChar(keyChar(lastKey, charIndex));
            } else {
                // same key pressed: replace the last character with the next one on the key
                charIndex++;
                // The character before the caret is the one this cycle inserted, because deleting
                // and moving the caret both reset lastKey.
                deleteChar();
                // Wraps using the lowercase row length, which equals the uppercase one.
                if (charIndex >= lowerKeyChars[lastKey].length()) {
                    charIndex = 0;
                }
                insertChar(keyChar(lastKey, charIndex));
            }
            // Each press replaces the pending task with a new one made for this field and 700 ms;
            // its run commits the character through commitPending.
            if (repeatTimer != null) {
                repeatTimer.cancel();
                repeatTimer = null;
            }
            repeatTimer = new RunnableTimerTask(this, 700L);
    }

    /**
     * Inserts a key code as a character; for example, 50 inserts '2'.
     */
    private void insertCode(int code) {
        insertChar((char) code);
    }

    /**
     * Handles key presses while focused. Among non-negative codes, '*' arms the one-shot shift and
     * '0' is left to onKeyDown and onKeyUp. Other keys go in directly in symbol mode or echo mode
     * 2, or through multi-tap in echo modes 0 and 1. Negative codes -8, -4 and -3 delete, move
     * right and move left.
     */
    public final void onKey(int keyCode) {
        if (!this.focused) {
            return;
        } else {
            if (keyCode >= 0) {
                // At maxLength new characters are dropped, while deleting and cursor keys still
                // work.
                if (this.maxLength >= 0 && this.text.length() >= this.maxLength) {
                    return;
                }

                int digit = keyToDigit(keyCode);
                if (keyCode == 42) {
                    this.capsToggle = !this.capsToggle;
                } else if (keyCode != 48) {
                    if (this.symbolMode) {
                        this.insertCode(keyCode);
                    } else if (this.echoMode != 0 && this.echoMode != 1) {
                        if (this.echoMode == 2) {
                            this.insertCode(keyCode);
                        }
                    } else {
                        // Any key except the digits and '#' maps to -1, and pressKey ignores it.
                        this.pressKey(digit);
                    }
                }

                this.parent.markDirty(super.slot);
            } else if (keyCode == -8) {
                // Deleting, like moving the cursor below, ends a multi-tap cycle: the same key
                // then starts a new character.
                this.lastKey = -1;
                this.deleteChar();
                this.parent.onAction(-1);
            } else {
                switch(keyCode) {
                    case -4:
                        this.lastKey = -1;
                        this.moveCursor(1);
                        this.parent.markDirty(super.slot);
                        break;
                    case -3:
                        this.lastKey = -1;
                        this.moveCursor(-1);
                        this.parent.markDirty(super.slot);
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Finishes a key press. A '0' inserts itself only when no onKeyDown came since the previous
     * release. If onKeyDown did come, its keyDown flag is consumed here. Otherwise, with no
     * one-shot shift in use, the indicator shows whether a shift is armed: 0 becomes 3 and 1
     * becomes 4, or it moves back by 3 once the shift is gone.
     */
    public final void onKeyUp(int keyCode) {
        if (!this.suppressZero && keyCode == 48) {
            this.insertCode('0');
        }

        this.suppressZero = false;
        // Input at maxLength leaves the indicator unchanged.
        if (this.maxLength < 0 || this.text.length() < this.maxLength) {
            if (this.keyDown) {
                this.keyDown = false;
            } else if (!this.pendingCommit) {
                if (this.capsToggle) {
                    if (this.caseMode < 2) {
                        this.caseMode = (byte)(this.caseMode + 3);
                    }
                } else if (this.caseMode > 2) {
                    this.caseMode = (byte)(this.caseMode - 3);
                    this.parent.onAction(-1);
                }

                this.parent.markDirty(super.slot);
            }
        }
    }

    /**
     * Acts once until onKeyUp clears keyDown. '*' drops the armed shift and steps inputMethod
     * through 0, 1 and 2. '#' deletes the character before the caret and reports to the parent.
     * '0' cycles the case. '1' to '9' replace the character before the caret with the digit
     * itself, so a multi-tap letter can be turned into its digit.
     */
    public final void onKeyDown(int keyCode) {
        // Set even on repeats, so the following onKeyUp never inserts '0'.
        this.suppressZero = true;
        if (!this.keyDown) {
            this.keyDown = true;
            if (keyCode == 42) {
                this.capsToggle = false;
                this.parent.markDirty(super.slot);
                this.parent.onAction(-1);
                // 2 wraps to 0, since (2 + 1) % 3 is 0.
                inputMethod = (inputMethod + 1) % 3;
                this.parent.markDirty(super.slot);
                return;
            }

            if (keyCode == 35) {
                deleteChar();
                this.parent.onWidgetEvent(this, keyCode, true);
                return;
            }

            if (keyCode == 48) {
                this.cycleCase();
                return;
            }

            if (keyCode > 48 && keyCode <= 57) {
                deleteChar();
                insertCode(keyCode);
            }
        }
    }

    /**
     * Ends the current multi-tap character: it masks it, undoes a one-shot shift, and lets the
     * input method rewrite the word unless the last row was 11, the '#' row holding the space.
     * Then it shows the caret again.
     */
    private void commitPending() {
        if (this.echoMode == 1) {
            this.remaskAll();
        }

        if (this.pendingCommit) {
            this.lowerCase  = !this.lowerCase;
            this.capsToggle = !this.capsToggle;
            this.pendingCommit = false;
        }
        // This test reads lastKey, so it must come before lastKey is cleared.
        if (inputMethod > 0 && lastKey!=11) applyInputMethod();

        this.lastKey = -1;
        this.keyPending = false;
        this.parent.markDirty(super.slot);

    }

    /**
     * The 0 key steps through lowercase, uppercase and symbols, setting caseMode to 1, 2 and then
     * 0, and reports each mode to the parent through onAction. Entering symbol mode leaves
     * lowerCase false, so leaving it flips lowerCase back to true.
     */
    private void cycleCase() {
        if (!this.symbolMode) {
            if (!this.lowerCase) {
                this.parent.onAction(2);
                this.symbolMode = !this.symbolMode;
                this.caseMode = 2;
            } else {
                this.parent.onAction(1);
                this.lowerCase = !this.lowerCase;
                this.caseMode = 1;
            }
        } else {
            this.parent.onAction(0);
            this.lowerCase = !this.lowerCase;
            this.symbolMode = !this.symbolMode;
            this.caseMode = 0;
        }

        this.parent.markDirty(super.slot);
    }

    /**
     * True only when the window runs from 0 to the end of the text with the caret at the end, at
     * an offset equal to the full text width.
     */
    public final boolean isCaretAtEnd() {
        StringBuffer shown;
        if (this.echoMode == 1) {
            shown = this.maskedText;
        } else {
            shown = this.text;
        }

        int shownWidth = font.stringWidth(shown.toString());
        if (this.scrollStart == 0 && this.cursor == shown.length() && this.scrollEnd == shown.length() && this.cursorX == shownWidth) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called through the RunnableTimerTask made in pressKey. An unfocused field just clears the
     * cycle flags, with no masking or input-method step.
     */
    public final void run() {
        if (!this.focused) {
            this.lastKey    = -1;
            this.keyPending    = false;
            this.pendingCommit = false;
        } else {
            this.commitPending();
        }
    }
    /**
     * Runs at commit time, and the transform happens only when hasTransformTarget finds a word. A
     * masked field (echoMode 1) is never transformed, so its text stays as typed.
     */
    private void applyInputMethod() {
        if (inputMethod>0) {
            if (this.echoMode != 1 && hasTransformTarget()) {
                if (inputMethod == 1) {
                    applyVni();
                } else if (inputMethod == 2) {
                    applyTelex();
                }
            }
        }
        // The parent gets onAction(-1) whether or not a transform happened.
        if (this.focused)
            this.parent.markDirty(super.slot);
        if (inputMethod<3) // notify word change
            this.parent.onAction(-1);
    }
    /**
     * Splits text around the caret for the input methods. For VNI and TELEX, the character before
     * the caret is the key. word runs from just after the last space up to the key, prefix is
     * everything before word, and suffix is everything after the caret. Example: 'xin cha2' with
     * the caret at 8 gives key '2', prefix 'xin ', word 'cha' and suffix ''. It returns false with
     * the caret at 0, or when word is empty, as when the key is itself a space.
     */
    private boolean hasTransformTarget() {
        if (cursor<1) return false;
        // inputMethod 3 uses '*' as the key and keeps the character before the caret inside word.
        if (inputMethod == 3) pendingChar = '*';
        else pendingChar = (char)String.valueOf(text).charAt(cursor-1);
        if (pendingChar != 0) {
            word = String.valueOf(text);
            // the word includes the character before the cursor
            if (inputMethod == 3) {
                suffix = word.substring(cursor);
                spaceIndex = word.lastIndexOf(' ', cursor - 1);
                if (spaceIndex < 0) {
                    prefix = "";
                    word = word.substring(0, cursor);
                } else {
                    prefix = word.substring(0, spaceIndex + 1);
                    if (spaceIndex + 1 < cursor) word = word.substring(spaceIndex + 1, cursor);
                    else word = "";
                }
            }
            // VNI | TELEX: the last typed character is the pending key
            else {
                suffix = word.substring(cursor);
                spaceIndex = word.lastIndexOf(' ', cursor - 1);
                if (spaceIndex < 0) {
                    prefix = "";
                    word = word.substring(0, cursor - 1);
                } else {
                    prefix = word.substring(0, spaceIndex + 1);
                    if (spaceIndex + 1 < cursor - 1)
                        word = word.substring(spaceIndex + 1, cursor - 1);
                    else word = "";
                }
            }
            if (word.length() == 0) return false;
            return true;
        }
        return false;
    }
    /**
     * Applies one replacement table. mark holds marksLen source indices into vietnameseChars,
     * followed by marksLen targets in the same order. The rightmost character matching any source,
     * in either case, becomes its target in the same case. matchIndex is set to the source's
     * position, and callers compare it with a threshold to tell the undo pairs listed first from
     * forward ones. Example: VNI '6' on 'a' finds index 2 at position 18, so the target is
     * mark[66], which is 8 (base of the â group).
     */
    private String applyMarkTable(String strParts, int[] mark, int marksLen) {
        int iPos = -1,iCase=0;
        matchIndex = -1;
        int lastIndex;
        for (int ia = 0; ia < marksLen; ia++) {
            lastIndex = strParts.lastIndexOf(vietnameseChars.charAt(mark[ia]));
            if (lastIndex > iPos) {
                iPos = lastIndex;
                matchIndex = ia;
                iCase = 0;
            }
            // Uppercase forms sit 74 entries later; iCase records which case matched.
            lastIndex = strParts.lastIndexOf(vietnameseChars.charAt(mark[ia] + 74));
            if (lastIndex > iPos) {
                iPos = lastIndex;
                matchIndex = ia;
                iCase = 1;
            }
        }
        if (iPos >= 0) {
            int ik = mark[matchIndex + marksLen];
            // indexOf returns -1 for characters outside the table, such as consonants, and -1
            // falls in none of the ranges below.
            int pre = iPos > 0 ? vietnameseChars.indexOf(strParts.charAt(iPos - 1)) : 0;
            // u/ư before an ô/ơ target: transform the vowel pair together
            if (
                    ((pre >= 50 && pre <= 61) || (pre >= 124 && pre <= 135))
                            && ((ik >= 44 && ik <= 49) || (ik >= 38 && ik <= 43))
                            && (iPos <= 1 || strParts.charAt(iPos - 2) != 'q' && strParts.charAt(iPos - 2) != 'Q')
                            && !(iPos > 2 && iPos == strParts.length() - 1 && strParts.substring(iPos - 3, iPos - 1).toLowerCase().equals("th"))
                    ) {
                // This path is skipped after q, and when the vowel ends the word right after 'th'
                // in either case. Otherwise the preceding vowel becomes base u (50) for an ô
                // target or base ư (56) for an ơ target, in the matched character's case, so any
                // tone it carried is dropped.
                strParts = strParts.substring(0, iPos - 1)
                        + vietnameseChars.charAt(50 + (ik >= 44 ? 6 : 0) + iCase * 74)
                        + vietnameseChars.charAt(ik + iCase * 74)
                        + strParts.substring(iPos + 1);
            } else
                strParts = strParts.substring(0, iPos)
                        + vietnameseChars.charAt(ik + iCase * 74)
                        + strParts.substring(iPos + 1);
        }
        return strParts;
    }
    /**
     * Sets, replaces or removes a tone mark on one vowel of strParts. It finds the rightmost
     * vowel, skipping unmarked ones when marks is 0. For marks 1 to 5 it may move to the preceding
     * vowel of a pair, and the new index is the group base plus marks. Typing the mark the vowel
     * already has removes it and sets matchIndex to 0, so callers keep the key. Otherwise
     * matchIndex stays at the vowel's index, 2 or more, or -1 when no vowel matched.
     */
    private String applyMark(String strParts,int marks) {
    /*
     vowel groups in vietnameseChars (unmarked form first, then the five tone marks):
     a = 2 .. 7, â = 8 .. 13, ă = 14 .. 19, e = 20 .. 25, ê = 26 .. 31,
     o = 32 .. 37, ô = 38 .. 43, ơ = 44 .. 49, u = 50 .. 55, ư = 56 .. 61,
     i = 62 .. 67, y = 68 .. 73; uppercase forms are at +74
     */
        int lastIndex=0,iPos=-1,iCase=0;
        matchIndex = -1;

        // Each position holds one character, so iPos ends at the rightmost vowel and matchIndex at
        // its lowercase index.
        for (int ia=2;ia<74;ia++) {
            if (marks == 0 && (ia - 2) % 6 == 0) continue; // removing a mark: skip unmarked vowels
            lastIndex = strParts.lastIndexOf(vietnameseChars.charAt(ia));
            if (lastIndex > iPos) {
                iPos = lastIndex;
                matchIndex = ia;
                iCase = 0;
            }
            lastIndex = strParts.lastIndexOf(vietnameseChars.charAt(ia + 74));
            if (lastIndex > iPos) {
                iPos = lastIndex;
                matchIndex = ia;
                iCase = 1;
            }
        }
        if (iPos>=0) {
            if (marks>0) {
                if (iPos>0) {
                    int pre = vietnameseChars.indexOf(strParts.charAt(iPos - 1));
                    if (matchIndex >= 32 && matchIndex <= 61) {
                        // o/ô/ơ/u/ư after a/â/ă/e/ê: mark the preceding vowel
                        if ((pre >= 2 && pre <= 31) || (pre >= 76 && pre <= 105)) {
                            if (pre >= 76) {
                                matchIndex = pre - 74;
                                iCase = 1;
                            } else {
                                matchIndex = pre;
                                iCase = 0;
                            }
                            iPos--;
                        }
                    }
                    // final a/â/ă
                    else if (matchIndex >= 2 && matchIndex <= 19 && iPos == strParts.length() - 1) {
                        // preceded by o/ô/ơ/u/ư
                        if ((pre >= 32 && pre <= 61) || (pre >= 106 && pre <= 135)) {
                            if (pre >= 106) {
                                matchIndex = pre - 74;
                                iCase = 1;
                            } else {
                                matchIndex = pre;
                                iCase = 0;
                            }
                            iPos--;
                        }
                        // preceded by i, unless after g
                        else if (
                                ((pre >= 62 && pre <= 67) || (pre >= 136 && pre <= 141))
                                        &&
                                        !(iPos > 1 && (strParts.charAt(iPos - 2) == 'g' || strParts.charAt(iPos - 2) == 'G'))
                        ) {
                            if (pre >= 106) {
                                matchIndex = pre - 74;
                                iCase = 1;
                            } else {
                                matchIndex = pre;
                                iCase = 0;
                            }
                            iPos--;
                        }
                    }
                    // final e/ê
                    else if (matchIndex >= 20 && matchIndex <= 31 && iPos == strParts.length() - 1) {
                        // preceded by o/ô/ơ
                        if ((pre >= 32 && pre <= 49) || (pre >= 106 && pre <= 123)) {
                            if (pre >= 106) {
                                matchIndex = pre - 74;
                                iCase = 1;
                            } else {
                                matchIndex = pre;
                                iCase = 0;
                            }
                            iPos--;
                        }
                    }
                    // final i/y
                    else if (matchIndex >= 62 && matchIndex <= 73 && iPos == strParts.length() - 1) {
                        // preceded by a/â/ă or o..ư, unless after q
                        if ((iPos == 1 || strParts.charAt(iPos - 2) != 'q' && strParts.charAt(iPos - 2) != 'Q')
                                &&
                                ((pre >= 2 && pre <= 19) || (pre >= 76 && pre <= 93) || (pre >= 32 && pre <= 61) || (pre >= 106 && pre <= 135))
                                ) {
                            if (pre > 74) {
                                matchIndex = pre - 74;
                                iCase = 1;
                            } else {
                                matchIndex = pre;
                                iCase = 0;
                            }
                            iPos--;
                        }
                    }
                }
                // rem is the current tone, 0 for unmarked and 1 to 5 for the marks. Example: 'hoa'
                // with marks 2 moves from the final 'a' to the preceding 'o' (index 32), and rem 0
                // gives index 34.
                int rem = (matchIndex-2) % 6;
                if (rem==0)  lastIndex = matchIndex+marks;
                else if (rem==marks) {
                    // The same mark again goes back to the base vowel, and matchIndex 0 tells the
                    // caller to keep the key.
                    lastIndex = matchIndex-rem;
                    matchIndex = 0;
                }
                else lastIndex = matchIndex-rem+marks;
            }
            else {
                // Removing a mark goes back to the group base.
                int rem = (matchIndex-2) % 6;
                if (rem==0)  matchIndex = 0;
                else lastIndex = matchIndex-rem;
            }
            // lastIndex now holds the target index, and iCase restores uppercase.
            strParts = strParts.substring(0,iPos)
                    + vietnameseChars.charAt(lastIndex+iCase*74)
                    + strParts.substring(iPos+1);
        }
        return strParts;
    }

    /**
     * Interprets the VNI key in pendingChar. 0 removes a tone and 1 to 5 set tones through
     * applyMark; 6, 7, 8 and 9 switch vowel or d forms through applyMarkTable, each table listing
     * its undo pairs first. The key is consumed (pendingChar 0) only after a forward change. After
     * an undo or no match it is written back after word, so 6 on a vowel that already has that
     * form gives the plain vowel followed by '6'. Any other key leaves text unchanged.
     */
    private void applyVni() {
        int[] mark;
        switch (pendingChar) {
            case '0':
                word = applyMark(word, 0); // remove mark if had
                if (matchIndex > 0) pendingChar = 0;
                break;
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
                word = applyMark(word, (pendingChar - '0')); // sắc,huyền,hỏi,ngã,nặng
                if (matchIndex > 0) pendingChar = 0;
                break;
            case '9':
                // The pairs are 1 to 0, then 0 to 1. Position 0 is the undo, so only position 1
                // consumes the key.
                mark = new int[]{1, 0, 0, 1};
                word = applyMarkTable(word, mark, 2);
                if (matchIndex >= 1) pendingChar = 0;
                break;
            case '6':
                // Sources â, ô and ê (positions 0 to 17) undo to a, o and e. Then a and ă become
                // â, o and ơ become ô, and e becomes ê. The targets start at position 48.
                mark = new int[]{8, 9, 10, 11, 12, 13, 38, 39, 40, 41, 42, 43,
                        26, 27, 28, 29, 30, 31, 2, 3, 4, 5, 6, 7, 14, 15, 16, 17, 18, 19, 32, 33, 34, 35, 36, 37, 44, 45, 46, 47, 48, 49, 20, 21, 22, 23, 24, 25, 2, 3, 4, 5, 6, 7, 32, 33, 34, 35, 36, 37, 20, 21, 22, 23, 24, 25, 8, 9, 10, 11, 12, 13, 8, 9, 10, 11, 12, 13, 38, 39, 40, 41, 42, 43, 38, 39, 40, 41, 42, 43, 26, 27, 28, 29, 30, 31};
                word = applyMarkTable(word, mark, 48);
                if (matchIndex >= 18) pendingChar = 0;
                break;
            case '7':
                // ơ and ư (positions 0 to 11) undo to o and u. Then o and ô become ơ, and u
                // becomes ư.
                mark = new int[]{44, 45, 46, 47, 48, 49,
                        56, 57, 58, 59, 60, 61,
                        32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43,
                        50, 51, 52, 53, 54, 55,
                        32, 33, 34, 35, 36, 37,
                        50, 51, 52, 53, 54, 55,
                        44, 45, 46, 47, 48, 49,
                        44, 45, 46, 47, 48, 49,
                        56, 57, 58, 59, 60, 61};
                word = applyMarkTable(word, mark, 30);
                if (matchIndex >= 12) pendingChar = 0;
                break;
            case '8':
                // ă undoes to a, and a and â become ă.
                mark = new int[]{14, 15, 16, 17, 18, 19,
                        2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
                        2, 3, 4, 5, 6, 7,
                        14, 15, 16, 17, 18, 19,
                        14, 15, 16, 17, 18, 19};
                word = applyMarkTable(word, mark, 18);
                if (matchIndex >= 6) pendingChar = 0;
                break;
            default:
                return;
        }
        String strMiddle;
        // A consumed key is dropped from the text, so the caret and the window end step back one.
        // cursorX is remeasured from the start of the text.
        if (pendingChar == 0) {
            strMiddle = prefix + word + suffix;
            cursor--;
            scrollEnd--;
            cursorX = font.stringWidth(prefix + word);
        } else strMiddle = prefix + word + pendingChar + suffix;
        // The text is rebuilt in place and maskedText is left alone; applyInputMethod never
        // reaches this in echo mode 1.
        text.setLength(0);
        text.append(strMiddle);
    }
    /**
     * Follows the same scheme as applyVni with letter keys in either case. s, f, r, x and j set
     * tones 1 to 5, z removes a tone, d swaps the d pair, and a, o, e and w switch vowel forms.
     * Example: an 'a' typed after 'a' finds source position 6 and target mark[24] = 8 (base â).
     * Since 6 meets the threshold, the second 'a' disappears.
     */
    private void applyTelex() {
        int[] mark;
        switch (pendingChar) {
            case 's':
            case 'S':
                word = applyMark(word, 1); // sắc
                if (matchIndex > 0) pendingChar = 0;
                break;
            case 'f':
            case 'F':
                word = applyMark(word, 2); // huyền
                if (matchIndex > 0) pendingChar = 0;
                break;
            case 'r':
            case 'R':
                word = applyMark(word, 3); // hỏi
                if (matchIndex > 0) pendingChar = 0;
                break;
            case 'x':
            case 'X':
                word = applyMark(word, 4); // ngã
                if (matchIndex > 0) pendingChar = 0;
                break;
            case 'j':
            case 'J':
                word = applyMark(word, 5); // nặng
                if (matchIndex > 0) pendingChar = 0;
                break;
            case 'z':
            case 'Z':
                word = applyMark(word, 0); // remove mark if had
                if (matchIndex > 0) pendingChar = 0;
                break;
            case 'd':
            case 'D':
                mark = new int[]{1, 0, 0, 1};
                word = applyMarkTable(word, mark, 2);
                if (matchIndex >= 1) pendingChar = 0;
                break;
            case 'a':
            case 'A':
                // â undoes to a, and a and ă become â.
                mark = new int[]{8, 9, 10, 11, 12, 13,
                        2, 3, 4, 5, 6, 7, 14, 15, 16, 17, 18, 19,
                        2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
                        8, 9, 10, 11, 12, 13};
                word = applyMarkTable(word, mark, 18);
                if (matchIndex >= 6) pendingChar = 0;
                break;
            case 'o':
            case 'O':
                // ô undoes to o, and o and ơ become ô.
                mark = new int[]{38, 39, 40, 41, 42, 43,
                        32, 33, 34, 35, 36, 37, 44, 45, 46, 47, 48, 49,
                        32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43,
                        38, 39, 40, 41, 42, 43};
                word = applyMarkTable(word, mark, 18);
                if (matchIndex >= 6) pendingChar = 0;
                break;
            case 'e':
            case 'E':
                // ê undoes to e, and e becomes ê.
                mark = new int[]{26, 27, 28, 29, 30, 31,
                        20, 21, 22, 23, 24, 25,
                        20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31};
                word = applyMarkTable(word, mark, 12);
                if (matchIndex >= 6) pendingChar = 0;
                break;
            case 'w':
            case 'W':
                // ă, ơ and ư (positions 0 to 17) undo to a, o and u. Then a and â become ă, o and
                // ô become ơ, and u becomes ư.
                mark = new int[]{14, 15, 16, 17, 18, 19,
                        44, 45, 46, 47, 48, 49,
                        56, 57, 58, 59, 60, 61,
                        2, 3, 4, 5, 6, 7,
                        8, 9, 10, 11, 12, 13,
                        32, 33, 34, 35, 36, 37,
                        38, 39, 40, 41, 42, 43,
                        50, 51, 52, 53, 54, 55,
                        2, 3, 4, 5, 6, 7,
                        32, 33, 34, 35, 36, 37,
                        50, 51, 52, 53, 54, 55,
                        14, 15, 16, 17, 18, 19,
                        14, 15, 16, 17, 18, 19,
                        44, 45, 46, 47, 48, 49,
                        44, 45, 46, 47, 48, 49,
                        56, 57, 58, 59, 60, 61};
                word = applyMarkTable(word, mark, 48);
                if (matchIndex >= 18) pendingChar = 0;
                break;
            default:
                return;
        }
        String strMiddle;
        // As in applyVni, a consumed key shortens the text by one, so the caret and the window end
        // step back.
        if (pendingChar == 0) {
            strMiddle = prefix + word + suffix;
            cursor--;
            scrollEnd--;
            cursorX = font.stringWidth(prefix + word);
        } else strMiddle = prefix + word + pendingChar + suffix;
        text.setLength(0);
        text.append(strMiddle);
    }


}
