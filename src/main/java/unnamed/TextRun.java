package unnamed;

/**
 * One visual line of SmileyTextBox: its run type and the index in flatText where it starts.
 */
public final class TextRun {
    public int type;
    public int start;

    public TextRun(int type, int start) {
        this.type = type;
        this.start = start;
    }
}
