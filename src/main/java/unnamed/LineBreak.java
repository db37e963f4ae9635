package unnamed;

/**
 * A mark inside a SmileyTextBox line. With length 1, code indexes the break characters
 * {'-', '\\', ' '}; otherwise code is the 1-based smiley cell that replaces length characters.
 */
public final class LineBreak {
    public int code;
    public int start;
    public int length;

    public LineBreak(int code, int start, int length) {
        this.code = code;
        this.start = start;
        this.length = length;
    }
}
