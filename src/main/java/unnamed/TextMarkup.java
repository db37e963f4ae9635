/*
 * Static helpers for chat text: one tests for characters above 127, and the other removes inline
 * formatting. stripMarkup chains the removal passes, and each pass builds and returns a new
 * string.
 */
package unnamed;

public abstract class TextMarkup {
    public static boolean containsNonAscii(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 127) {
                return true;
            }
        }
        return false;
    }

    public static String stripMarkup(String text) {
        return stripCloseTags(stripCloseTags(stripOpenTags(stripEscapeCodes(text), 0), 0), 1);
    }

    // Removes escape sequences running from ESC up to and including the next 'm'
    private static String stripEscapeCodes(String source) {
        String result = source;
        while (true) {
            // Each pass searches again from the start of the shortened string. An ESC with no
            // later 'm' ends the loop and leaves it, and all text after it, unchanged.
            int start = result.indexOf('\u001b');
            if (start < 0) {
                return result;
            }
            int terminator = result.indexOf('m', start);
            if (terminator < 0) {
                return result;
            }
            int end = terminator + 1;
            result = new StringBuffer().append(result.substring(0, start)).append(result.substring(end, result.length())).toString();
        }
    }

    /**
     * Type 0 is <font, 1 is <FADE and any other value <ALT. Matching is case-sensitive and by
     * prefix, and removal runs from the tag text through the next '>'. An opener with no '>' after
     * it stops removal for that tag type.
     */
    private static String stripOpenTags(String source, int tagType) {
        String toeval = source;
        String tag;
        switch (tagType) {
            case 0:
                tag = "<font";
                break;
            case 1:
                tag = "<FADE";
                break;
            default:
                tag = "<ALT";
                break;
        }
        while (true) {
            int start = toeval.indexOf(tag);
            if (start < 0) {
                return toeval;
            }
            int close = toeval.indexOf('>', start + tag.length());
            if (close < 0) {
                return toeval;
            }
            int end = close + 1;
            toeval = new StringBuffer().append(toeval.substring(0, start)).append(toeval.substring(end, toeval.length())).toString();
        }
    }

    /**
     * Type 0 handles ALT and any other value FADE; openers are stripped before the exact closing
     * tag.
     */
    private static String stripCloseTags(String source, int tagType) {
        String result;
        String ending;
        switch (tagType) {
            case 0:
                result = stripOpenTags(source, 2);
                ending = "</ALT>";
                break;
            default:
                result = stripOpenTags(source, 1);
                ending = "</FADE>";
                break;
        }
        while (true) {
            int start = result.indexOf(ending);
            if (start < 0) {
                return result;
            }
            int end = start + ending.length();
            result = new StringBuffer().append(result.substring(0, start)).append(result.substring(end, result.length())).toString();
        }
    }
}
