/*
 * Implements a single-line text field for a phone keypad, with multi-tap letter entry, a masked
 * mode (mode 1) and a direct-digit mode (mode 2). Key events arrive through onKeyPressed,
 * onKeyRepeat and onKeyReleased. Digits go either to handleMultiTap, which cycles through one
 * key's character group, or straight to insertChar. Every edit and caret move keeps a visible
 * window from scrollStart to scrollEnd, plus caretWidth, the caret's pixel offset inside that
 * window, so paintContent only draws that slice. A pending multi-tap character stays open until
 * commitPending runs, from run or from a caret move or deletion.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the widget can be passed to its own RunnableTimerTask after each
 * multi-tap press; run then closes the cycle.
 */
public final class TextInputItem extends Widget implements Runnable {

    /**
     * The real content, returned by getText; insertions and deletions always change it, in every
     * mode.
     */
    private StringBuffer text;
    /**
     * Only built in mode 1; it holds one character per character of text and is what layout and
     * painting measure in that mode. A just-typed character is stored here unmasked until maskText
     * replaces it with '*'.
     */
    private StringBuffer maskedText;
    /**
     * The image is never drawn; its graphics clip width and height, equal to the widget size at
     * construction, size the borders in paintContent.
     */
    private Image offscreenImage;
    private Graphics offscreenGraphics;
    /**
     * Compared with 0, 1 and 2 throughout: 1 masks the text, 0 and 1 use multi-tap, 2 inserts
     * digits directly.
     */
    private byte mode;
    /**
     * Set from outside; 1 forces lower case and 2 forces upper case in getKeyChar, and any other
     * value defers to lowerCaseActive.
     */
    public byte caseMode;
    private boolean lowerCaseActive;
    /**
     * Toggled by the '*' press; while set, number keys insert their own character instead of
     * multi-tap letters.
     */
    private boolean symbolMode;
    /**
     * A negative value, the default, means no length limit in onKeyRepeat.
     */
    private int maxLength;
    /**
     * Set on each onKeyPressed and cleared at the end of onKeyRelease, so a press suppresses the
     * release logic that follows it.
     */
    private boolean keyConsumed;
    /**
     * True while a multi-tap character can still be replaced; it hides the caret in paintContent.
     */
    private boolean multiTapActive;
    /**
     * Invariant kept by the layout methods: the pixel width of the characters from scrollStart up
     * to caretIndex.
     */
    private int caretWidth;
    private int caretIndex;
    /**
     * scrollStart and scrollEnd bound the drawn characters; the slice must satisfy width + 3 <=
     * this.width - 5, leaving a 3 px caret margin inside the 5 px inset.
     */
    private int scrollStart;
    private int scrollEnd;
    private RunnableTimerTask repeatTimer;
    /**
     * Group index of the key being cycled, or -1 when no multi-tap character is pending.
     */
    private int currentKey;
    private int cycleIndex;
    /**
     * Set when a one-shot capital flipped lowerCaseActive for the current character, so the flip
     * can be undone when that character is committed.
     */
    private boolean caseToggled;
    /**
     * One-shot shift requested by releasing '*' in lower case.
     */
    private boolean capsToggled;
    /**
     * Set to 1 by that '*' release and cleared by the next press or release.
     */
    private int holdState;

    /**
     * Indexed by keyToIndex: entries 0 to 9 belong to digit keys 0 to 9, entry 11 to '#'; each
     * string lists the characters one key cycles through, in order.
     */
    private static final String[] lowerCaseKeys = {
        "+0",
        ".,'!1?\"-()@/:_;+&%*=<>£$¥¤[]{}\\~^¡¿§#|",
        "abc2",
        "def3",
        "ghi4",
        "jkl5",
        "mno6",
        "pqrs7",
        "tuv8",
        "wxyz9",
        "*",
        " #",
    };
    /**
     * Each entry has the same length as its lowerCaseKeys counterpart, which lets handleMultiTap
     * wrap cycleIndex using the lower-case length in both cases.
     */
    private static final String[] upperCaseKeys = {
        "+0",
        ".,'!1?\"-()@/:_;+&%*=<>£$¥¤[]{}\\~^¡¿§#|",
        "ABC2",
        "DEF3",
        "GHI4",
        "JKL5",
        "MNO6",
        "PQRS7",
        "TUV8",
        "WXYZ9",
        "*",
        " #",
    };
    private static final int keyGroupCount = lowerCaseKeys.length;

    /**
     * The fourth and fifth parameters are assigned to x and y, whatever their names suggest.
     */
    public TextInputItem(ThemedCanvas parent, String content, int yOffset, int heightOverride, byte mode, boolean focused) {
        this.text = null;
        this.maskedText = null;
        this.mode = (byte) 0;
        this.lowerCaseActive = true;
        this.symbolMode = false;
        this.maxLength = -1;
        this.keyConsumed = false;
        this.multiTapActive = false;
        this.currentKey = -1;
        this.caseToggled = false;
        this.capsToggled = false;
        this.holdState = 0;
        this.parent = parent;
        this.mode = mode;
        if (content != null) {
            this.text = new StringBuffer(content);
        } else {
            this.text = new StringBuffer("");
        }
        this.focused = focused;
        this.x = yOffset;
        this.y = heightOverride;
        // Width and height are kept if already non-zero; otherwise they default to the parent's
        // width and the font height plus 6 px.
        this.width = this.width != 0 ? this.width : ((Displayable) parent).getWidth();
        this.height = this.height != 0 ? this.height : font.getHeight() + 6;
        this.caretWidth = 0;
        this.scrollEnd = 0;
        this.scrollStart = 0;
        this.caretIndex = 0;
        // The mask must exist before recomputeLayout, which measures maskedText in mode 1.
        if (mode == 1) {
            buildMask();
        }
        recomputeLayout();
        // The offscreen image takes the final size, so its clip later reproduces width and height
        // for the border rectangles.
        offscreenImage = Image.createImage(this.width, this.height);
        offscreenGraphics = offscreenImage.getGraphics();
        setColor(ThemedCanvas.colorHighlight);
        parent.markDirty(slot);
    }

    /**
     * Replaces the content and places the caret at its end, scrolling so the tail is visible; null
     * becomes an empty string.
     */
    public final void setText(String newText) {
        this.text = new StringBuffer(newText == null ? "" : newText);
        this.caretWidth = 0;
        this.scrollEnd = 0;
        this.scrollStart = 0;
        this.caretIndex = 0;
        if (mode == 1) {
            buildMask();
        }
        recomputeLayout();
        parent.markDirty(slot);
    }

    public final String getText() {
        return this.text.toString();
    }

    public final void setFocused(boolean focus) {
        this.focused = focus;
        parent.markDirty(slot);
    }

    /**
     * Paints the background, the visible slice of text, the caret and, without a theme image, two
     * border rectangles.
     */
    public final void paintContent(Graphics g) {
        int voff;
        char[] str;
        // A theme image is used only if the whole field lies within the background image's height;
        // the region is copied at the same coordinates, so the field shows the matching slice of
        // the theme image, with image 5 when focused.
        if (ThemedCanvas.isUsingBackgroundImage() && this.y <= ThemedCanvas.backgroundImage.getHeight() - this.height) {
            if (this.focused) {
                g.drawRegion(ThemedCanvas.themeImages[5], this.x, this.y, this.width, this.height, 0, this.x, this.y, 20);
            } else {
                g.drawRegion(ThemedCanvas.themeImages[this.colorIndex], this.x, this.y, this.width, this.height, 0, this.x, this.y, 20);
            }
        } else {
            g.setColor(this.color);
            g.fillRect(this.x, this.y, this.width, this.height);
        }
        g.setColor(this.fillColor);
        g.setFont(font);
        voff = 0;
        if (this.mode == 1) {
        str = this.maskedText.toString().toCharArray();
        } else {
        str = this.text.toString().toCharArray();
        }
        if (str != null) {
            // Centres the text vertically and shifts it up 1 px; anchor 20 is TOP|LEFT.
            voff = ((this.height - font.getHeight()) / 2) - 1;
            g.setFont(font);
            g.drawChars(str, this.scrollStart, this.scrollEnd - this.scrollStart, this.x + 5, voff + this.y, 20);
        }
        // The caret is a 2 px bar at caretWidth past the 5 px text inset, hidden while a multi-tap
        // character is still open.
        if (this.focused && !this.multiTapActive) {
            g.setColor(ThemedCanvas.colorAlert);
            g.fillRect(this.caretWidth + 3 + 2 + this.x, this.y + 4, 2, font.getBaselinePosition() + 3);
        }
        g.setColor(ThemedCanvas.colorSubtext);
        if (!ThemedCanvas.isUsingBackgroundImage()) {
            g.drawRect(this.x + 2, this.y + 2, offscreenGraphics.getClipWidth() - 5 - this.x, offscreenGraphics.getClipHeight() - 5);
        }
        if (this.focused) {
            g.setColor(ThemedCanvas.colorAlert);
        } else {
            g.setColor(ThemedCanvas.colorBackground);
        }
        // The inner rectangle is drawn in the alert colour when focused and in the background
        // colour otherwise, so focus changes only its colour.
        if (!ThemedCanvas.isUsingBackgroundImage()) {
            g.drawRect(this.x + 1, this.y + 1, offscreenGraphics.getClipWidth() - 3 - this.x, offscreenGraphics.getClipHeight() - 3);
        }
    }

    /**
     * Rebuilds the mask from scratch, one '*' per character of text.
     */
    private void buildMask() {
        int i;
        this.maskedText = new StringBuffer();
        for (i = 0; i < this.text.length(); i++) {
            this.maskedText.append('*');
        }
    }

    /**
     * Puts the caret after the last character and drops leading characters until the visible slice
     * fits. Example: width 100 gives a limit of 95; a 110 px text advances scrollStart one
     * character at a time until the remaining slice plus 3 px is at most 95, and caretWidth ends
     * as that slice's width.
     */
    private void recomputeLayout() {
        StringBuffer txt;
        String str;
        if (this.mode == 1) {
            txt = this.maskedText;
        } else {
            txt = this.text;
        }
        this.scrollEnd = this.caretIndex = txt.length();
        this.scrollStart = 0;
        this.caretWidth = font.stringWidth(txt.toString());
        while (this.caretWidth + 3 > this.width - 5) {
            this.scrollStart++;
            str = txt.toString();
            int i = this.scrollStart;
            this.caretWidth = font.substringWidth(str, i, this.scrollEnd - this.scrollStart);
        }
    }

    /**
     * Moves the caret one step; dir is +1 or -1 from onKeyRepeat.
     */
    private void moveCaret(int dir) {
        StringBuffer txt;
        String str;
        if (this.mode == 1) {
            txt = this.maskedText;
        } else {
            txt = this.text;
        }
        if (dir > 0) {
            // Inside the window: add the crossed character's width; if the caret now overruns the
            // field, scroll the window start right until it fits again.
            if (this.caretIndex < this.scrollEnd) {
                this.caretWidth += font.charWidth(txt.charAt(this.caretIndex));
                this.caretIndex += dir;
                while (this.caretWidth + 3 > this.width - 5) {
                    this.scrollStart += dir;
                    this.caretWidth = font.substringWidth(txt.toString(), this.scrollStart, this.scrollEnd - this.scrollStart);
                }
                return;
            } else if (this.caretIndex == this.scrollEnd && this.caretIndex < txt.length() && this.caretWidth <= this.width - 5) {
                this.caretIndex += dir;
                this.scrollEnd += dir;
                this.caretWidth = font.substringWidth(txt.toString(), this.scrollStart, this.scrollEnd - this.scrollStart);
                while (this.caretWidth + 3 > this.width - 5) {
                    this.scrollStart += dir;
                    int i;
                    str = txt.toString();
                    int scrollStart = this.scrollStart;
                    i = this.scrollEnd;
                    this.caretWidth = font.substringWidth(str, scrollStart, i - this.scrollStart);
                }
                return;
            } else {
                return;
            }
        } else if (dir < 0) {
            // Moving left inside the window only subtracts the width of the character now after
            // the caret.
            if (this.caretIndex > this.scrollStart) {
                this.caretIndex += dir;
                this.caretWidth -= font.charWidth(txt.charAt(this.caretIndex));
                return;
            } else if (this.caretIndex == this.scrollStart && this.caretIndex > 0 && this.caretWidth == 0) {
                this.caretIndex += dir;
                this.scrollStart += dir;
                // the caret stays at the left edge of the visible range
                this.caretWidth = 0;
                int textWidth = font.substringWidth(txt.toString(), this.scrollStart, this.scrollEnd - this.scrollStart);
                while (textWidth + 3 > this.width - 5) {
                    this.scrollEnd += dir;
                    textWidth = font.substringWidth(txt.toString(), this.scrollStart, this.scrollEnd - this.scrollStart);
                }
                return;
            } else {
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Deletes the character before the caret from text and, in mode 1, from maskedText, then
     * repairs the window. Nothing happens when the caret is at 0.
     */
    private void deleteBackward() {
        int i;
        StringBuffer txt;
        String str;
        if (this.mode == 1) {
            txt = this.maskedText;
        } else {
            txt = this.text;
        }
        // A negative window start only triggers a repaint.
        if (this.scrollStart < 0) {
            parent.markDirty(slot);
            return;
        }
        if (this.caretIndex == 0) {
            return;
        }
        if (this.caretIndex > this.scrollStart) {
            // The width is subtracted before deleting, while the character is still at caretIndex
            // - 1.
            this.caretWidth -= font.charWidth(txt.charAt(this.caretIndex - 1));
            if (this.mode == 1) {
                this.maskedText.deleteCharAt(this.caretIndex - 1);
            }
            this.text.deleteCharAt(this.caretIndex - 1);
            this.caretIndex--;
            // Clamp the window end to the shorter text, then trim it until the slice fits.
            if (this.scrollEnd > txt.length()) {
                this.scrollEnd = txt.length();
            }
            while (font.substringWidth(txt.toString(), this.scrollStart, this.scrollEnd - this.scrollStart) + 3 > this.width - 5) {
                this.scrollEnd--;
            }
        } else {
            if (this.mode == 1) {
                this.maskedText.deleteCharAt(this.caretIndex - 1);
            }
            this.text.deleteCharAt(this.caretIndex - 1);
            this.caretIndex--;
            if (this.scrollStart > 5) {
                this.scrollStart -= 5;
            } else {
                this.scrollStart = 0;
            }
            this.caretWidth = font.substringWidth(txt.toString(), this.scrollStart, this.caretIndex - this.scrollStart);
            if (this.scrollEnd > txt.length()) {
                this.scrollEnd = txt.length();
            }
            int i2;
            str = txt.toString();
            i = this.scrollStart;
            int scrollStart = this.scrollEnd;
            i2 = i;
            i = font.substringWidth(str, i2, scrollStart - this.scrollStart);
            // Then the window end is trimmed if the slice is too wide, or extended while it is
            // narrower and text remains.
            if (i + 3 > this.width - 5) {
                while (i + 3 > this.width - 5) {
                    this.scrollEnd--;
                    str = txt.toString();
                    i2 = this.scrollStart;
                    scrollStart = this.scrollEnd;
                    i = font.substringWidth(str, i2, scrollStart - this.scrollStart);
                }
            } else if (i + 3 < this.width - 5) {
                while (i + 3 < this.width - 5 && this.scrollEnd < txt.length()) {
                    this.scrollEnd++;
                    str = txt.toString();
                    i2 = this.scrollStart;
                    scrollStart = this.scrollEnd;
                    i = font.substringWidth(str, i2, scrollStart - this.scrollStart);
                }
            }
        }
        parent.markDirty(slot);
    }

    /**
     * Inserts ch at the caret, advances caret and window end, then restores the width invariants.
     * In mode 1 ch goes unmasked into maskedText too.
     */
    public final void insertChar(char ch) {
        StringBuffer txt;
        int i;
        int i2;
        if (this.mode == 1) {
            txt = this.maskedText;
        } else {
            txt = this.text;
        }
        if (this.mode == 1) {
            this.maskedText.insert(this.caretIndex, ch);
        }
        StringBuffer stringBuffer = this.text;
        int i3 = this.caretIndex;
        this.caretIndex = i3 + 1;
        stringBuffer.insert(i3, ch);
        this.scrollEnd++;
        // While the whole text is narrower than the field, nothing scrolls and only the new
        // character's width is added.
        if (font.stringWidth(txt.toString()) < this.width - 5) {
            this.caretWidth += font.charWidth(ch);
            return;
        }
        String str = txt.toString();
        int i4 = this.scrollStart;
        int i5 = this.scrollEnd;
        i = font.substringWidth(str, i4, i5 - this.scrollStart);
        if (i + 3 > this.width - 5) {
            // Caret inside the window: keep the start and cut characters off the end.
            if (this.caretIndex < this.scrollEnd) {
                while (i + 3 > this.width - 5) {
                    this.scrollEnd--;
                    str = txt.toString();
                    i2 = this.scrollStart;
                    i5 = this.scrollEnd;
                    i = font.substringWidth(str, i2, i5 - this.scrollStart);
                    i2 = i;
                }
                this.caretWidth = font.substringWidth(txt.toString(), this.scrollStart, this.caretIndex - this.scrollStart);
                return;
            } else if (this.caretIndex == this.scrollEnd) {
                while (i + 3 > this.width - 5) {
                    this.scrollStart++;
                    str = txt.toString();
                    i = this.scrollStart;
                    int i6 = this.scrollEnd;
                    i2 = font.substringWidth(str, i, i6 - this.scrollStart);
                    i = i2;
                }
                this.caretWidth = i;
                return;
            } else {
                return;
            }
        }
        this.caretWidth = font.substringWidth(txt.toString(), this.scrollStart, this.caretIndex - this.scrollStart);
    }

    /**
     * Maps key codes to group indexes: '0'..'9' (48..57) to 0..9 and '#' (35) to 11; '*' (42) and
     * any other code give -1.
     */
    private static int keyToIndex(int key) {
        if (key >= 48 && key <= 57) {
            return key - 48;
        }
        switch (key) {
            case 35:
                return 11;
            case 42:
            default:
                return -1;
        }
    }

    /**
     * Picks character idx of group grp; caseMode 1 or 2 overrides the lowerCaseActive case.
     */
    private char getKeyChar(int grp, int idx) {
        char ch;
        switch (this.caseMode) {
            case 1:
                ch = lowerCaseKeys[grp].charAt(idx);
                break;
            case 2:
                ch = upperCaseKeys[grp].charAt(idx);
                break;
            default:
                if (this.lowerCaseActive) {
                    ch = lowerCaseKeys[grp].charAt(idx);
                } else {
                    ch = upperCaseKeys[grp].charAt(idx);
                }
                break;
        }
        return ch;
    }

    /**
     * Replaces every character of the mask with '*', hiding the character shown while it was being
     * cycled, then recomputes caretWidth, because '*' may differ in width.
     */
    private void maskText() {
        if (this.maskedText != null) {
            for (int i = 0; i < this.maskedText.length(); i++) {
                if (this.maskedText.charAt(i) != '*') {
                    this.maskedText.setCharAt(i, '*');
                }
            }
        }
        this.caretWidth = font.substringWidth(this.maskedText.toString(), this.scrollStart, this.caretIndex - this.scrollStart);
    }

    /**
     * Starts or continues a multi-tap cycle for a key group. A different key closes the previous
     * character and inserts the group's first character; the same key replaces the last inserted
     * character with the next in the group.
     */
    private void handleMultiTap(int keyIndex) {
        // A negative index ends any cycle, so the next valid key starts a new character.
        if (keyIndex < 0 || keyIndex > keyGroupCount) {
            this.currentKey = -1;
            return;
        }
        this.multiTapActive = true;
        if (keyIndex != this.currentKey) {
            this.cycleIndex = 0;
            this.currentKey = keyIndex;
            if (this.mode == 1) {
                maskText();
            }
            // One-shot capital: after a '*' release sets capsToggled, the new character flips
            // lowerCaseActive and sets caseToggled. Example with lower case active: '2' gives 'A';
            // commitPending then flips back, clears capsToggled, and the next letter is lower
            // case.
            if (this.caseToggled) {
                this.lowerCaseActive = !this.lowerCaseActive;
                this.capsToggled = !this.capsToggled;
                this.caseToggled = false;
            }
            if (this.capsToggled) {
                this.lowerCaseActive = !this.lowerCaseActive;
                this.caseToggled = true;
            }
            insertChar(getKeyChar(this.currentKey, this.cycleIndex));
        } else {
            // same key again: replace the last character with the next one of the group
            this.cycleIndex++;
            deleteBackward();
            // Wraps the cycle. For group "abc2", five presses give a, b, c, 2, then a.
            if (this.cycleIndex >= lowerCaseKeys[this.currentKey].length()) {
                this.cycleIndex = 0;
            }
            insertChar(getKeyChar(this.currentKey, this.cycleIndex));
        }
        // The previous task is cancelled first; the new task gets this widget and a 700 ms value.
        if (this.repeatTimer != null) {
            this.repeatTimer.cancel();
            this.repeatTimer = null;
        }
        this.repeatTimer = new RunnableTimerTask(this, 700L);
    }

    /**
     * Key codes for '0'..'9' and '#' equal their character codes, so the cast inserts that
     * character.
     */
    private void insertDigit(int digit) {
        insertChar((char) digit);
    }

    /**
     * Moves the caret to the end with recomputeLayout and repaints.
     */
    public final void reflow() {
        recomputeLayout();
        parent.markDirty(slot);
    }

    /**
     * Resets the caret and scrollStart, and ends the visible range where the text from the start
     * still fits.
     */
    public final void resetCaret() {
        String txt = (this.mode == 1 ? this.maskedText : this.text).toString();
        this.caretWidth = 0;
        this.scrollStart = 0;
        this.caretIndex = 0;
        // scrollEnd only shrinks from its current value, until the text prefix ending there fits
        // the field.
        while (font.substringWidth(txt, 0, this.scrollEnd) + 3 > this.width - 5) {
            this.scrollEnd--;
        }
        parent.markDirty(slot);
    }

    /**
     * True only if the whole text is visible from index 0 with the caret after its last character.
     */
    public final boolean isCaretAtEnd() {
        StringBuffer txt = null;
        if (this.mode == 1) {
            txt = this.maskedText;
        } else {
            txt = this.text;
        }
        int tw = font.stringWidth(txt.toString());
        if (this.scrollStart == 0 && this.caretIndex == txt.length() && this.scrollEnd == txt.length() && this.caretWidth == tw) {
            return true;
        }
        return false;
    }

    public final boolean isCaretAtStart() {
        if (this.caretIndex == 0 && this.scrollStart == 0 && this.caretWidth == 0) {
            return true;
        }
        return false;
    }

    /**
     * Handles number keys and the caret and delete codes. '*' and '#' are ignored here and handled
     * by the press and release handlers.
     */
    public final void onKeyRepeat(int keyCode) {
        if (!this.focused) {
            return;
        }
        if (keyCode >= 0) {
            // At the length limit, number keys are ignored; the caret and delete codes below still
            // work.
            if (this.maxLength >= 0 && this.text.length() >= this.maxLength) {
                return;
            }
            int keyIndex = keyToIndex(keyCode);
            switch (keyCode) {
                case 35:
                case 42:
                    break;
                default:
                    // Symbol mode wins over mode, so even in modes 0 and 1 a number key inserts
                    // its own digit.
                    if (this.symbolMode) {
                        insertDigit(keyCode);
                        break;
                    } else if (this.mode == 0 || this.mode == 1) {
                        handleMultiTap(keyIndex);
                        break;
                    } else if (this.mode == 2) {
                        insertDigit(keyCode);
                        break;
                    }
                    break;
            }
            parent.markDirty(slot);
            return;
        } else if (keyCode != -8) {
            switch (keyCode) {
                case -4:
                    // Moving the caret, like deleting below, ends a multi-tap cycle.
                    commitPending();
                    moveCaret(1);
                    parent.markDirty(slot);
                    return;
                case -3:
                    commitPending();
                    moveCaret(-1);
                    parent.markDirty(slot);
                    return;
                default:
                    return;
            }
        } else {
            commitPending();
            deleteBackward();
            return;
        }
    }

    /**
     * Runs the release logic only if no onKeyPressed preceded it; keyConsumed is cleared at the
     * end either way.
     */
    public final void onKeyReleased(int keyCode) {
        if (!this.keyConsumed) {
            if (keyCode > 0 && keyCode != 42 && this.holdState == 1) {
                parent.onAction(0);
                this.holdState = 0;
            }
            if (keyCode != 42) {
                // On release '#' is inserted directly in symbol mode or mode 2, or cycled as group
                // 11 in modes 0 and 1.
                if (keyCode == 35) {
                    if (this.symbolMode) {
                        insertDigit(keyCode);
                    } else if (this.mode == 0 || this.mode == 1) {
                        handleMultiTap(keyToIndex(keyCode));
                    } else if (this.mode == 2) {
                        insertDigit(keyCode);
                    }
                }
            } else {
                if (this.holdState == 1) {
                    this.holdState = 0;
                }
                // Outside symbol mode, each '*' release steps the case in the order lower,
                // one-shot capital, upper, lower, telling the parent through onAction.
                if (!this.symbolMode) {
                    if (this.lowerCaseActive) {
                        if (!this.capsToggled) {
                            parent.onAction(3);
                            this.capsToggled = true;
                            this.holdState = 1;
                        } else {
                            parent.onAction(1);
                            this.capsToggled = false;
                            this.lowerCaseActive = false;
                        }
                    } else {
                        parent.onAction(0);
                        this.lowerCaseActive = true;
                        this.capsToggled = false;
                    }
                }
            }
        }
        this.keyConsumed = false;
    }

    /**
     * Sets keyConsumed, so the matching release is skipped, and handles '*' (symbol mode toggle),
     * '#' (sent to the parent) and digits.
     */
    public final void onKeyPressed(int keyCode) {
        this.holdState = 0;
        if (!this.keyConsumed) {
            this.keyConsumed = true;
            if (keyCode == 42) {
                this.capsToggled = false;
                // Leaving symbol mode also goes back to lower case; either way capsToggled is
                // cleared.
                if (!this.symbolMode) {
                    parent.onAction(2);
                    this.symbolMode = !this.symbolMode;
                } else {
                    parent.onAction(0);
                    this.lowerCaseActive = true;
                    this.symbolMode = !this.symbolMode;
                }
                parent.markDirty(slot);
                parent.onAction(-1);
            } else if (keyCode == 35) {
                parent.onWidgetEvent(this, keyCode, true);
            } else if (keyCode >= 48 && keyCode <= 57) {
                // A digit press first deletes the character before the caret, so the digit
                // replaces it; with the caret at 0 it is just inserted.
                deleteBackward();
                insertDigit(keyCode);
            }
        }
    }

    /**
     * Closes a pending multi-tap character: masks it in mode 1, undoes a one-shot capital, and
     * clears currentKey so the same key starts a new character. It does nothing when no cycle is
     * pending.
     */
    private void commitPending() {
        if (this.currentKey != -1) {
            if (this.mode == 1) {
                maskText();
            }
            if (this.caseToggled) {
                this.lowerCaseActive = !this.lowerCaseActive;
                this.capsToggled = !this.capsToggled;
                this.caseToggled = false;
            }
            this.currentKey = -1;
            this.multiTapActive = false;
            // The repaint is skipped when the field no longer has focus, though the state is still
            // updated.
            if (this.focused) {
                parent.markDirty(slot);
            }
        }
    }

    /**
     * Commits the pending character, also when focus has left the field meanwhile.
     */
    public final void run() {
        commitPending();
    }
}
