package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Every instance shares the static lineEndChar, newlineChar, smileySheet and updating, so layout
 * or painting in one box also holds off scrolling and painting in any other.
 */
public final class SmileyTextBox extends Widget {

  /**
   * Ends each message in textBuffer and each laid-out line in flatText; paintBackBuffer trims it
   * off the end of a line slice before drawing.
   */
  public static char lineEndChar = '¶';
  /**
   * Splits one 188 or 189 message into several laid-out lines inside layoutMessage; relayout does
   * not split on it.
   */
  public static char newlineChar = '\n';

  //object references and loaded resources
  private ChatScreen host;
  /**
   * Grid of 18-pixel smiley cells at a 19-pixel pitch with a 1-pixel margin; drawLine cuts one
   * cell from it for each smiley mark it draws.
   */
  public static Image smileySheet;
  /**
   * Scratch image that drawLine replaces with a freshly cut cell for every smiley.
   */
  private Image smileyIcon = null;
  private Image measureImage = null;

  //String variables
  private Vector wrapMarks;
  /**
   * One TextRun per displayed line, in order; a line runs from its own start to the next entry's
   * start, or to the end of flatText for the last one.
   */
  private Vector lines;
  /**
   * Prefix put in front of 189 lines, and rightPrefix in front of 188 lines; both end in ": " once
   * their setter has run.
   */
  private String leftPrefix = "";
  private String rightPrefix = "";
  /**
   * Source text: every message keeps its marker as first character and ends with lineEndChar;
   * relayout rebuilds all layout from it.
   */
  private String textBuffer = "";
  /**
   * Shown text after markers are replaced by prefixes, one lineEndChar per laid-out line; it stays
   * null until clear or relayout runs.
   */
  private String flatText;
  /**
   * Scratch line shared between methods: appendText sets it, then layoutMessage reads it and
   * replaces it with the shown form.
   */
  private String currentLine;
  private Font textFont;

  //Position/size variables
  private int scrollOffset = 0;
  /**
   * Copied from lines.size() after each layout; the scroll limits and the scrollbar arithmetic use
   * it.
   */
  private int lineCount = 0;
  /**
   * Whole lines that fit, from visibleLinesFor: 7 for the default height 150 with lineHeight 19.
   */
  private int visibleLines = 0;
  /**
   * Vertical step per line; relayout raises it when the font is taller than 19 pixels.
   */
  private int lineHeight = 19;
  /**
   * Wrap limit used by layoutLine, width - 10; countWrappedLines measures against width - 12
   * instead.
   */
  private int maxLineWidth = 0;

  //Boolean flags
  public static boolean updating = false;
  /**
   * False until the first paint with a non-zero size has run relayout.
   */
  public boolean initialized = false;

  //Graphics variables
  private Image backBuffer = null;
  private Image frameBuffer = null;
  /**
   * Graphics of backBuffer, both created in onSizeChanged; paintContent draws nothing while
   * backBuffer is still null.
   */
  private Graphics backGraphics = null;
  /**
   * When true, drawLine paints the prefixes and headers in full; when false it hides the leading
   * name piece. setLeftName and setRightName read it only at call time.
   */
  public boolean showNames = false;
  /**
   * Colour chosen per line by drawLine from the leading flag character and reused for the prefix
   * overlay.
   */
  private int textColor = 0;
  /**
   * Set by drawLine for a hidden header line so that paintBackBuffer does not advance offsetY;
   * paintBackBuffer clears it again.
   */
  private boolean skipLine = false;

  /**
   * When false, addMessage and addText collapse 190 and 177 headers into 188 and 189 lines,
   * dropping the text through "): ".
   */
  public boolean showTimestamp = false;

  /**
   * Last name given to setRightName; addSelfMessage puts it right after marker 191.
   */
  private String senderName;

  /**
   * Needs width set first, because maxLineWidth and the measureImage size come from it. An
   * IOException is caught, and images not yet created by then stay as they were.
   */
  private void loadResources() {

    textFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    maxLineWidth = width - 10;

    wrapMarks = new Vector();
    lines = new Vector();

    try {

      smileySheet = Image.createImage("/Image/smileys7.PNG");

      // Cuts the first 18 by 18 cell of the sheet, at (1, 1).
      smileyIcon = Image.createImage(smileySheet, 1, 1, 18, 18, 0);

      // Only used for its Graphics, to measure text in textFont.
      measureImage = Image.createImage(width - 12, 19);

    } catch (IOException e) { }

  }

  /**
   * Sets a 150 by 150 size before loadResources runs, so maxLineWidth starts at 140 and
   * measureImage at 138 by 19.
   */
  public SmileyTextBox(ChatScreen chatScreen) {
    host = chatScreen;
    height = 150;
    width = 150;
    loadResources();
  }

  /**
   * Ignores its arguments and sizes both images from the current width and height fields;
   * backBuffer stays null, and nothing is painted, until this has run.
   */
  public final void onSizeChanged(int newWidth, int newHeight) {
    backBuffer = Image.createImage(this.width, this.height);
    frameBuffer = Image.createImage(this.width, this.height);
    backGraphics = backBuffer.getGraphics();
  }

  /**
   * markDirty asks the host to repaint this widget's slot; drawFrame picks the outer border colour
   * from focused.
   */
  public final void setFocused(boolean newFocused) {
    focused = newFocused;
    host.markDirty(slot);
  }

  /**
   * Moves the chat screen's focus to this box once loaded messages are in, as ChatScreen does.
   */
  public final void activate() {
    // The item that held focus is unfocused first, so it repaints without the focus border before
    // this box takes over.
    host.focusedItem.setFocused(false);
    host.focusedItem = this;
    setFocused(true);
  }

  public final void setLeftName(String name) {
    // The name is kept only if showNames is already true at call time; otherwise the prefix is just
    // ": ". Both forms end in ": ", and layout relies on that when it cuts the last 2 characters.
    if (this.showNames) {
      leftPrefix = name + ": ";
    } else {
      leftPrefix = ": ";
    }
  }

  /**
   * Unlike setLeftName, also keeps the bare name in senderName, even when showNames is false.
   */
  public final void setRightName(String name) {
    if (this.showNames) {
      rightPrefix = name + ": ";
    } else {
      rightPrefix = ": ";
    }
    this.senderName = name;
  }

  /**
   * Replaces the whole transcript with message, which may hold many marked messages joined by
   * lineEndChar. It is taken only when its first character is one of the five markers; any other
   * non-empty message is ignored, and an empty one clears the box.
   */
  public final void addMessage(String message) {

    if (message.length() != 0) {

      if (message.charAt(0) == 189 || message.charAt(0) == 188 ||
       message.charAt(0) == 177 || message.charAt(0) == 190 ||
       message.charAt(0) == 191) {

        // Raised for the whole rebuild so scroll and paintContent leave the half-built lines
        // alone.
        updating = true;

        int tempIndex;
        textBuffer = message;

        if (!showTimestamp) {
          // Each 190 marker that starts a line, together with the text through the next "): ",
          // collapses to a single 188. Each 177 becomes 189 the same way. The same characters
          // inside a message body are kept as they are.
          for (tempIndex = 0; (tempIndex = textBuffer.indexOf(190, tempIndex)) != -1; tempIndex++) {
            // For example, marker 190 + "A (B): hi" + lineEndChar becomes marker 188 + "hi" +
            // lineEndChar; tempIndex++ then resumes the search just after the new marker.
            if (tempIndex == 0 || textBuffer.charAt(tempIndex - 1) == lineEndChar)
              textBuffer = textBuffer.substring(0, tempIndex) + (char)188 + textBuffer.substring(textBuffer.indexOf("): ", tempIndex) + 3);
          }
          for (tempIndex = 0; (tempIndex = textBuffer.indexOf(177, tempIndex)) != -1; tempIndex++) {
            if (tempIndex == 0 || textBuffer.charAt(tempIndex - 1) == lineEndChar)
              textBuffer = textBuffer.substring(0, tempIndex) + (char)189 + textBuffer.substring(textBuffer.indexOf("): ", tempIndex) + 3);
          }
        }

        // relayout lays out only segments closed by lineEndChar, so the last message needs one.
        if (message.charAt(message.length() - 1) != lineEndChar) {
          textBuffer += lineEndChar;
        }

        relayout();

        // A transcript that overflows opens at its last page; one that fits starts at the top.
        if (lineCount > visibleLines) {
          updateScrollbar(true);
        } else {
          resetScroll();
        }

        updating = false;

        host.markDirty(slot);
        
      }

    } else {

      this.clear();

    }

  }

  /**
   * Adds one marked message after the existing text; message must be non-empty. The header rewrite
   * looks only at the first character and cuts three characters past the first "):", so marker 177
   * + "A (B): hi" becomes marker 189 + "hi".
   */
  public final void addText(String message, boolean repaint) {
    if (!showTimestamp) {
      if (message.charAt(0) == 177) {
        message = (char)189 + message.substring(message.indexOf("):") + 3);
      } else if (message.charAt(0) == 190) {
        message = (char)188 + message.substring(message.indexOf("):") + 3);
      }
    }
    appendText(message, repaint);
  }

  /**
   * Lays out only the new pieces instead of rebuilding: each piece ending in lineEndChar goes to
   * layoutMessage at the current end of flatText, so flatText must already be set by clear or
   * relayout. optMessage must be non-empty.
   */
  private void appendText(String optMessage, boolean repaint) {

    updating = true;
    int index = 0;
    int newIndex = -1;
    String tempStr = optMessage;

    if (tempStr.charAt(tempStr.length() - 1) != lineEndChar) {
      tempStr = tempStr + lineEndChar;
    }

    // newIndex starts at -1 so that the first search begins at index 0.
    while ((newIndex = tempStr.indexOf(lineEndChar, newIndex + 1)) != -1) {

      // Each piece keeps its lineEndChar. layoutMessage also reads this field, so it has to be set
      // before that call. layoutMessage turns the field into the shown form, so textBuffer takes
      // the piece itself.
      currentLine = tempStr.substring(index, newIndex + 1);

      layoutMessage(currentLine, flatText.length());
      textBuffer = textBuffer + tempStr.substring(index, newIndex + 1);

      if (lineCount > visibleLines) {
        // scrollOffset is set to the last page just before the check, so isScrolledToEnd holds
        // here and updateScrollbar sets the same offset from lines.size(), marking the slot dirty
        // only when repaint is set.
        scrollOffset = lineCount - visibleLines;
        if (isScrolledToEnd()) {
          updateScrollbar(repaint);
        }
      }

      index = newIndex + 1;

    }

    updating = false;

    // With repaint false, neither this method nor updateScrollbar marks the slot dirty; the caller
    // has to ask for the repaint.
    if (repaint) {
      host.markDirty(slot);
    }

  }

  /**
   * Marker 191 makes layoutMessage lay the text out as type 3, with a single leading space and the
   * bold font.
   */
  public final void addSelfMessage(String optMessage, boolean repaint) {
    appendText(((char)191) + this.senderName + optMessage, repaint);
  }

  /**
   * Resets to an empty transcript; flatText becomes an empty string rather than null, which
   * appendText needs before it can add text.
   */
  public final void clear() {
    
    textBuffer = "";
    flatText = "";
  
    this.scrollOffset = 0;
    
    lineCount = 0;
    visibleLines = this.visibleLinesFor(this.height);
    
    lines.removeAllElements();
    lines = null;
    lines = new Vector();
    System.gc();

    host.markDirty(slot);
    
  }

  /**
   * Returns length - 1 so that findMarks, adding it to its index before the loop's own increment,
   * resumes right after the matched sequence: a 3-character mark at 5 moves the scan on to 8.
   */
  private static int addMark(Vector marks, int code, int start, int length) {
    marks.addElement(new LineBreak(code, start, length));
    return length - 1;
  }

  // Records the separators ('-', '\\', ' ') and smiley codes found in the text
  private void findMarks(String text, Vector marks) {

    // Marks are added in text order and never overlap, because each match skips its own length;
    // layoutLine and drawLine rely on that when they cut the text between marks.
    char[] textChars = text.toString().toCharArray();
    int stringLength = text.length();

    // The last character is never a start, so a look at offsetD + 1 stays inside the array; looks
    // further ahead are guarded by stringLength - 2 or stringLength - 3 checks.
    for(int offsetD = 0; offsetD < stringLength - 1; offsetD++) {

      switch (textChars[offsetD]) {
        // Length-1 marks are separators: code 1 here and codes 0 and 2 further down index the '-',
        // '\\', ' ' arrays in layoutLine and drawLine. Every longer mark is a smiley whose code
        // picks a sheet cell.
        case 92:
          offsetD += addMark(marks, 1, offsetD, 1);
          break;
        case 47:
          if (offsetD < stringLength - 2 && textChars[offsetD + 1] == 58 && textChars[offsetD + 2] == 41) {
            offsetD += addMark(marks, 23, offsetD, 3);
          }
          break;
        case 91:
          if (offsetD < stringLength - 2 && textChars[offsetD + 1] == 45 && textChars[offsetD + 2] == 40) {
            offsetD += addMark(marks, 33, offsetD, 3);
          }
          break;
        case 76:
        case 108:
          if (offsetD < stringLength - 2 && textChars[offsetD + 1] == 45 && textChars[offsetD + 2] == 41) {
            offsetD += addMark(marks, 30, offsetD, 3);
          }
          break;
        case 73:
        case 105:
          if (offsetD < stringLength - 2 && textChars[offsetD + 1] == 45 && textChars[offsetD + 2] == 41) {
            offsetD += addMark(marks, 28, offsetD, 3);
          }
          break;
        case 66:
        case 98:
          if (offsetD < stringLength - 2 && textChars[offsetD + 1] == 45 && textChars[offsetD + 2] == 41) {
            offsetD += addMark(marks, 16, offsetD, 3);
          }
          break;
        // A sequence starting with character 58 is chosen by the characters after it; where a
        // longer and a shorter form share a start, the longer one is tested first, so a
        // 3-character form wins over its 2-character beginning.
        case 58:
          switch (textChars[offsetD + 1]) {
            case 40:
              if (offsetD < stringLength - 2 && textChars[offsetD + 2] == 40) {
                offsetD += addMark(marks, 20, offsetD, 3);
              } else {
                offsetD += addMark(marks, 2, offsetD, 2);
              }
              break;
            case 120:
            case 88:
              offsetD += addMark(marks, 8, offsetD, 2);
              break;
            case 68:
            case 100:
              offsetD += addMark(marks, 4, offsetD, 2);
              break;
            case 41:
              if (offsetD < stringLength - 2 && textChars[offsetD + 2] == 93) {
                offsetD += addMark(marks, 49, offsetD, 3);
              } else if (offsetD < stringLength - 2 && textChars[offsetD + 2] == 41) {
                offsetD += addMark(marks, 21, offsetD, 3);
              } else {
                offsetD += addMark(marks, 1, offsetD, 2);
              }
              break;
            case 112:
              offsetD += addMark(marks, 10, offsetD, 2);
              break;
            case 42:
              offsetD += addMark(marks, 11, offsetD, 2);
              break;
            case 111:
            case 79:
              if (offsetD < stringLength - 2 && textChars[offsetD + 2] == 41) {
                offsetD += addMark(marks, 34, offsetD, 3);
              } else {
                offsetD += addMark(marks, 13, offsetD, 2);
              }
              break;
            // With a middle character 45 the third character picks the code; an unlisted third
            // character records nothing and the scan moves on by one.
            case 45:
              if (offsetD < stringLength - 2) {
                switch (textChars[offsetD + 2]) {
                  case 40:
                    offsetD += addMark(marks, 2, offsetD, 3);
                    break;
                  case 41:
                    offsetD += addMark(marks, 1, offsetD, 3);
                    break;
                  case 68:
                  case 100:
                    offsetD += addMark(marks, 4, offsetD, 3);
                    break;
                  case 42:
                    offsetD += addMark(marks, 11, offsetD, 3);
                    break;
                  case 80:
                  case 112:
                    offsetD += addMark(marks, 10, offsetD, 3);
                    break;
                  case 83:
                  case 115:
                    // A fourth character of 115 or 83 extends this to a 4-character mark with its
                    // own code.
                    if (offsetD < stringLength - 3 && (textChars[offsetD + 3] == 115 || textChars[offsetD + 3] == 83)) {
                      offsetD += addMark(marks, 42, offsetD, 4);
                    } else {
                      offsetD += addMark(marks, 17, offsetD, 3);
                    }
                    break;
                  case 79:
                  case 111:
                    offsetD += addMark(marks, 13, offsetD, 3);
                    break;
                  case 88:
                  case 120:
                    offsetD += addMark(marks, 8, offsetD, 3);
                    break;
                  case 67:
                  case 99:
                    offsetD += addMark(marks, 50, offsetD, 3);
                    break;
                  case 87:
                  case 119:
                    offsetD += addMark(marks, 45, offsetD, 3);
                    break;
                  case 124:
                    offsetD += addMark(marks, 22, offsetD, 3);
                    break;
                  case 66:
                  case 98:
                    offsetD += addMark(marks, 26, offsetD, 3);
                    break;
                  case 84:
                  case 116:
                    offsetD += addMark(marks, 53, offsetD, 3);
                    break;
                  case 72:
                  case 104:
                    offsetD += addMark(marks, 52, offsetD, 3);
                    break;
                  case 63:
                    offsetD += addMark(marks, 39, offsetD, 3);
                    break;
                  case 36:
                    offsetD += addMark(marks, 32, offsetD, 3);
                    break;
                  case 47:
                  case 92:
                    offsetD += addMark(marks, 7, offsetD, 3);
                    break;
                  case 62:
                    offsetD += addMark(marks, 15, offsetD, 3);
                    break;
                  case 38:
                    offsetD += addMark(marks, 31, offsetD, 3);
                    break;
                  case 60:
                    offsetD += addMark(marks, 46, offsetD, 3);
                }
              } else if (offsetD < stringLength - 3) {
                if (textChars[offsetD + 2] == 40 && textChars[offsetD + 3] == 40) {
                  offsetD += addMark(marks, 20, offsetD, 4);
                } else if (textChars[offsetD + 2] == 41 && textChars[offsetD + 3] == 41) {
                  offsetD += addMark(marks, 21, offsetD, 4);
                }
              }
              break;
            case 62:
              offsetD += addMark(marks, 15, offsetD, 2);
              break;
            case 34:
              if (offsetD < stringLength - 2 && textChars[offsetD + 2] == 62) {
                offsetD += addMark(marks, 9, offsetD, 3);
              }
              break;
            case 94:
              if (offsetD < stringLength - 2 && (textChars[offsetD + 2] == 111 || textChars[offsetD + 2] == 79)) {
                offsetD += addMark(marks, 44, offsetD, 3);
              }
              break;
            case 124:
              offsetD += addMark(marks, 22, offsetD, 2);
          }
          break;
        case 64:
          if (offsetD < stringLength - 2 && textChars[offsetD + 1] == 45 && textChars[offsetD + 2] == 41) {
            offsetD += addMark(marks, 43, offsetD, 3);
          }
          break;
        case 59:
          if (textChars[offsetD + 1] == 41) {
            offsetD += addMark(marks, 3, offsetD, 2);
          } else if (textChars[offsetD + 1] == 59) {
            if (offsetD < stringLength - 2 && textChars[offsetD + 2] == 41) {
              offsetD += addMark(marks, 5, offsetD, 3);
            }
          } else if (textChars[offsetD + 1] == 45) {
            if (offsetD < stringLength - 2 && textChars[offsetD + 2] == 41) {
              offsetD += addMark(marks, 3, offsetD, 3);
            }
          }
          break;
        case 61:
          if (textChars[offsetD + 1] == 59) {
            offsetD += addMark(marks, 27, offsetD, 2);
          } else if (offsetD < stringLength - 2 && textChars[offsetD + 1] == 41 && textChars[offsetD + 2] == 41) {
            offsetD += addMark(marks, 24, offsetD, 3);
          } else if (offsetD < stringLength - 2 && textChars[offsetD + 1] == 68 && textChars[offsetD + 2] == 62) {
            offsetD += addMark(marks, 41, offsetD, 3);
          } else if (offsetD < stringLength - 2 && textChars[offsetD + 1] == 40 && textChars[offsetD + 2] == 40) {
            offsetD += addMark(marks, 12, offsetD, 3);
          } else if (offsetD < stringLength - 2 && textChars[offsetD + 1] == 80 && textChars[offsetD + 2] == 126) {
            offsetD += addMark(marks, 38, offsetD, 3);
          }
          break;
        case 60:
          if (offsetD < stringLength - 3 && textChars[offsetD + 1] == 58 && textChars[offsetD + 2] == 45) {
            if (textChars[offsetD + 3] == 112 || textChars[offsetD + 3] == 80) {
              offsetD += addMark(marks, 36, offsetD, 4);
            }
          } else if (offsetD < stringLength - 3 && textChars[offsetD + 1] == 41 && textChars[offsetD + 2] == 58 && textChars[offsetD + 3] == 41) {
            offsetD += addMark(marks, 48, offsetD, 4);
          }
          break;
        case 45:
          offsetD += addMark(marks, 0, offsetD, 1);
          break;
        case 126:
          if (offsetD < stringLength - 2 && textChars[offsetD + 2] == 40 && (textChars[offsetD + 1] == 120 || textChars[offsetD + 1] == 88)) {
            offsetD += addMark(marks, 51, offsetD, 3);
          }
          break;
        // Each space is a mark of its own, so layoutLine can wrap between words.
        case 32:
          offsetD += addMark(marks, 2, offsetD, 1);
          break;
        case 35:
          if (offsetD < stringLength - 2 && textChars[offsetD + 1] == 45) {
            if (textChars[offsetD + 2] == 111 || textChars[offsetD + 2] == 79) {
              offsetD += addMark(marks, 40, offsetD, 3);
            }
          } else if (offsetD < stringLength - 3 && textChars[offsetD + 1] == 58 && textChars[offsetD + 2] == 45 && (textChars[offsetD + 3] == 115 || textChars[offsetD + 3] == 83)) {
            offsetD += addMark(marks, 18, offsetD, 4);
          }
          break;
        case 40:
          if (offsetD < stringLength - 2 && textChars[offsetD + 1] == 58 && textChars[offsetD + 2] == 124) {
            offsetD += addMark(marks, 37, offsetD, 3);
          }
          break;
        case 56:
          if (textChars[offsetD + 1] == 45) {
            if (offsetD < stringLength - 2 && textChars[offsetD + 2] == 124) {
              offsetD += addMark(marks, 29, offsetD, 3);
            } else if (offsetD < stringLength - 2 && textChars[offsetD + 2] == 125) {
              offsetD += addMark(marks, 35, offsetD, 3);
            } else if (offsetD < stringLength - 2 && textChars[offsetD + 2] == 62) {
              offsetD += addMark(marks, 54, offsetD, 3);
            }
          }
          break;
        case 62:
          if (textChars[offsetD + 1] == 58 && offsetD < stringLength - 2) {
            if (textChars[offsetD + 2] == 41) {
              offsetD += addMark(marks, 19, offsetD, 3);
            } else if (textChars[offsetD + 2] == 80) {
              offsetD += addMark(marks, 47, offsetD, 3);
            } else if (offsetD < stringLength - 3 && textChars[offsetD + 2] == 68 && textChars[offsetD + 3] == 60) {
              offsetD += addMark(marks, 6, offsetD, 4);
            }
          }
          break;
        case 79:
        case 111:
          if (offsetD < stringLength - 3 && textChars[offsetD + 1] == 58 && textChars[offsetD + 2] == 45 && textChars[offsetD + 3] == 41) {
            offsetD += addMark(marks, 25, offsetD, 4);
          }
          break;
        case 88:
        case 120:
          if (textChars[offsetD + 1] == 40) {
            offsetD += addMark(marks, 14, offsetD, 2);
          } else if (offsetD < stringLength - 2 && textChars[offsetD + 1] == 45 && textChars[offsetD + 2] == 40) {
            offsetD += addMark(marks, 14, offsetD, 3);
          }
          break;
        default:
          break;
      }
    }

  }


  /**
   * Wraps text character by character, starting breakPos pixels in. Whenever the running width
   * plus breakPos passes width - 12, it adds a continuation run (type 3 kept, anything else -1) at
   * baseIndex + offsetD and counts a line; it returns the count, at least 1. With width 150,
   * breakPos 100 and 8-pixel characters, the fifth character overflows (40 + 100 > 138).
   */
  private int countWrappedLines(Font f, String text, int startPos, int baseHeight, int direction, Vector lines, int baseIndex, int type) {

    int numLines = 1;
    int currentLineWidth = 0;
    int breakPos = startPos;

    for (int offsetD = 0; offsetD < text.length(); offsetD++) {

      char c = text.charAt(offsetD);
      currentLineWidth += f.charWidth(c);

      if (currentLineWidth + breakPos > width - 12) {
        currentLineWidth = 0;
        numLines++;
        lines.addElement(new TextRun(type == 3 ? 3 : -1, baseIndex + offsetD));
        // After the first wrap every line restarts at the 6-pixel left margin.
        if (breakPos > 6) {
          breakPos = 6;
        }
      }

    }

    return numLines;

  }

  /**
   * Adds the runs for one line of text, a first run of the given type at baseIndex and a
   * continuation run at every wrap, and returns the y after it. baseIndex is where text starts in
   * flatText, so each run start is baseIndex plus a character offset. direction is the per-line
   * step (lineHeight in every call here); offsetY grows by it once per wrap and once more for the
   * line itself.
   */
  private int layoutLine(Graphics g, String text, int offsetX, int offsetY, Vector lines, int type, int baseIndex, int direction) {

    Font f = g.getFont();
    int currentLineWidth = 0;
    int i;

    if (text.length() != 0) {

      // wrapMarks is scratch shared with drawLine; the marked branch empties it again before
      // returning.
      this.findMarks(text, wrapMarks);

      // Type 3 is measured in the bold font that drawLine also uses for it.
      if (type == 3) {
        f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
      }

      if (wrapMarks.size() == 0) {

        lines.addElement(new TextRun(type, baseIndex));
        if (offsetX + f.stringWidth(text) > width - 12) {
          // direction becomes lineHeight times the wrapped line count, so the return value steps
          // past all of them: 3 lines of 19 pixels from 6 return 6 + 57 = 63.
          direction *= countWrappedLines(f, text, offsetX, offsetY, direction, lines, baseIndex, type);
        }

      } else {

        // cumulativeLeft counts the characters of text consumed so far and gives the flatText
        // offset of each new run.
        int lastBreakIndex = 0;
        int prevLineWidth = 0;
        currentLineWidth = 0;
        int cumulativeLeft = 0;

        lines.addElement(new TextRun(type, baseIndex));

        // Each pass places the plain text before one mark, then the mark itself.
        for (i = 0; i < wrapMarks.size(); i++) {

          LineBreak lb = (LineBreak)wrapMarks.elementAt(i);

          String sub = text.substring(lastBreakIndex, lb.start);
          currentLineWidth += f.stringWidth(sub);
          cumulativeLeft += sub.length();

          // When the text before the mark no longer fits on the current line, a new line is
          // started.
          if (currentLineWidth + offsetX > maxLineWidth) {

            // A piece wider than a whole line is broken per character from prevLineWidth; one line
            // fewer is added because the current line is already counted, and the width modulo
            // maxLineWidth stands in for what is left on the last line.
            if (f.stringWidth(sub) > maxLineWidth) {
              offsetY += direction * (countWrappedLines(f, sub, prevLineWidth, offsetY, direction, lines, baseIndex + cumulativeLeft - sub.length(), type) - 1);
              currentLineWidth %= maxLineWidth;
            } else {
              // Otherwise the whole piece moves down, and the new run begins at its first
              // character, cumulativeLeft minus its length.
              offsetY += direction;
              currentLineWidth = f.stringWidth(sub);
              lines.addElement(new TextRun(type == 3 ? 3 : -1, baseIndex + cumulativeLeft - sub.length()));
              if (currentLineWidth + offsetX > maxLineWidth) {
                offsetY += direction * (countWrappedLines(f, sub, 0 + offsetX, offsetY, direction, lines, baseIndex + cumulativeLeft - sub.length(), type) - 1);
              }
            }

          }

          char[] chars = { '-', '\\', ' ' };

          // Length-1 marks are separators drawn as a character; longer marks are smileys that take
          // 18 pixels.
          if (lb.length == 1) {

            char cc = chars[lb.code];
            currentLineWidth += f.charWidth(cc);
            cumulativeLeft++;
            if (currentLineWidth + offsetX > maxLineWidth) {
              offsetY += direction;
              // A space that overflows is swallowed at the end of the line. A '-' or '\\' moves to
              // the new line along with its width, so the new run starts at it.
              if (chars[lb.code] != 32) {
                currentLineWidth = f.charWidth(cc);
              } else {
                currentLineWidth = 0;
              }
              lines.addElement(new TextRun(type == 3 ? 3 : -1, baseIndex + cumulativeLeft - (chars[lb.code] != 32 ? 1 : 0)));
            }

          } else {

            currentLineWidth += 18;
            // A smiley that overflows moves whole to the next line, which then starts 18 pixels
            // wide with a run at the smiley's first character.
            if (currentLineWidth + offsetX > maxLineWidth) {
              currentLineWidth = 18;
              offsetY += direction;
              lines.addElement(new TextRun(type == 3 ? 3 : -1, baseIndex + cumulativeLeft));
            }

            cumulativeLeft += lb.length;

          }

          // The next piece of plain text begins just past this mark.
          lastBreakIndex = lb.start + lb.length;
          prevLineWidth = currentLineWidth;

        }

        // Text after the last mark is placed the same way: the whole tail moves down if it does
        // not fit, and is broken per character if it is wider than a line.
        if (lastBreakIndex < text.length()) {

          String sub;
          sub = text.substring(lastBreakIndex, text.length());

          if (offsetX + currentLineWidth + f.stringWidth(sub) > maxLineWidth) {
            offsetY += direction;
            lines.addElement(new TextRun(type == 3 ? 3 : -1, baseIndex + lastBreakIndex));
            if (offsetX + f.stringWidth(sub) > maxLineWidth) {
              direction *= countWrappedLines(f, sub, offsetX, offsetY, direction, lines, baseIndex + lastBreakIndex, type);
            }
          }

        }

        wrapMarks.removeAllElements();

      }

    }

    // One more step for the line itself, so consecutive calls stack: from offsetY 6, a line that
    // does not wrap returns 25.
    return offsetY + direction;

  }

  /**
   * Paints one line, the flatText slice with a colour flag in front, at (offsetX, offsetY),
   * drawing text, separators and smileys in turn from the same marks layoutLine used. It returns
   * true when a type 4 or type 2 header with showNames on has no "): " or "):" on this line, which
   * makes paintBackBuffer treat the next line as a header too.
   */
  private boolean drawLine(Graphics g, String text, int offsetX, int offsetY, TextRun line) {

    String tempString = text;
    int prevStringWidth = 0;
    // Lines with neither flag stay red.
    textColor = 0x00FF0000;

    // The first character is the colour flag that paintBackBuffer adds: character 126 ('~') means
    // red and 124 ('|') means blue. It is removed before drawing.
    if (tempString.charAt(0) == 126) {
      textColor = 0x00FF0000;
    } else if (tempString.charAt(0) == 124) {
      textColor = 0x000000FF;
    }

    if (tempString.charAt(0) == 124 || tempString.charAt(0) == 126) {
      tempString = tempString.substring(1);
    }

    boolean result = false;

    int currentLineWidth = 0;

    int oldColor = g.getColor();
    Font f = g.getFont();

    if (tempString.length() != 0) {

      this.findMarks(tempString, wrapMarks);

      // Type 3 lines switch to the bold font and grey; the font and colour are put back after the
      // marks are drawn.
      if (line.type == 3) {
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(0x00C0C0C0);
      }

      if (wrapMarks.size() == 0) {

        // With names shown, the line is drawn as it is in the current colour and the prefix is
        // painted over it afterwards.
        if (showNames) {
          g.drawString(tempString, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        } else {
          // When showNames is false, header types 0, 1, 2 and 4 with no marks are not drawn at all.
          // skipLine tells paintBackBuffer not to advance the line.
          if (line.type != 0 && line.type != 2 && line.type != 4 && line.type != 1) {
            g.setColor(0x00C0C0C0);
            g.drawString(tempString, offsetX + 1, offsetY + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(textColor);
            g.drawString(tempString, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
          } else {
            skipLine = true;
          }
        }

      } else {

        int lastBreakIndex = 0;
        int drawnWidth = 0;
        currentLineWidth = 0;

        for (int i = 0; i < wrapMarks.size(); i++) {

          LineBreak lb = (LineBreak)wrapMarks.elementAt(i);
          String sub = tempString.substring(lastBreakIndex, lb.start);
          currentLineWidth += g.getFont().stringWidth(sub);

          // With names hidden, the first piece of a header line (types 0, 1, 2, 4) is not drawn;
          // its width goes into prevStringWidth and every later piece, separator and smiley is
          // shifted left by it. For ": hi you" the ':' is hidden, the space lands at offsetX and
          // "hi" starts one space width in. Each shown piece gets a grey copy one pixel down and
          // right, then is drawn in textColor.
          if (!showNames && line.type != 3) {

            if ((line.type == 2 || line.type == 4) && i <= 0) {
              prevStringWidth = g.getFont().stringWidth(sub);
            }

            if (i > 0) {
              g.setColor(0x00C0C0C0);
              g.drawString(sub, offsetX + drawnWidth - prevStringWidth + 1, offsetY + 1, Graphics.TOP | Graphics.LEFT);
              g.setColor(textColor);
              g.drawString(sub, offsetX + drawnWidth - prevStringWidth, offsetY, Graphics.TOP | Graphics.LEFT);
            } else if (line.type != 0 && line.type != 2 && line.type != 4 && line.type != 1) {
              prevStringWidth = 0;
              g.setColor(0x00C0C0C0);
              g.drawString(sub, offsetX + drawnWidth - 0 + 1, offsetY + 1, Graphics.TOP | Graphics.LEFT);
              g.setColor(textColor);
              g.drawString(sub, offsetX + drawnWidth - 0, offsetY, Graphics.TOP | Graphics.LEFT);
            } else {
              prevStringWidth = g.getFont().stringWidth(sub);
            }

          } else {
            g.drawString(sub, offsetX + drawnWidth, offsetY, Graphics.TOP | Graphics.LEFT);
          }

          int oldCurrentLineWidth = currentLineWidth;

          char[] chars = { 0x002D /* - */, 0x005C /* \ */, 0x0020 /* space */ };

          if (lb.length == 1) {

            char c = chars[lb.code];
            currentLineWidth += g.getFont().charWidth(c);

            // Separators are drawn in whatever colour the previous piece left set.
            g.drawChar(c, offsetX + oldCurrentLineWidth - prevStringWidth, offsetY, Graphics.TOP | Graphics.LEFT);

          } else {

            currentLineWidth += 18;
            // Cells run down columns of 6: code c sits in column (c - 1) / 6 and row (c - 1) % 6
            // at a 19-pixel pitch, so code 1 is cut at (1, 1) and code 8 at (20, 20).
            int imageX = ((lb.code - 1) / 6) * 19 + 1;
            int imageY = ((lb.code - 1) % 6) * 19 + 1;

            smileyIcon = Image.createImage(smileySheet, imageX, imageY, 18, 18, 0);

            // With a theme background image the cell goes through ImageEffects.makeTransparent
            // before it is drawn.
            if (!ThemedCanvas.isUsingBackgroundImage()) {
              if (showNames) {
                g.drawImage(smileyIcon, offsetX + oldCurrentLineWidth, offsetY, Graphics.TOP | Graphics.LEFT);
              } else {
                g.drawImage(smileyIcon, offsetX + oldCurrentLineWidth - prevStringWidth, offsetY, Graphics.TOP | Graphics.LEFT);
              }
            } else {
              if (showNames) {
                g.drawImage(ImageEffects.makeTransparent(smileyIcon, true), offsetX + oldCurrentLineWidth, offsetY, Graphics.TOP | Graphics.LEFT);
              } else {
                g.drawImage(ImageEffects.makeTransparent(smileyIcon, true), offsetX + oldCurrentLineWidth - prevStringWidth, offsetY, Graphics.TOP | Graphics.LEFT);
              }
            }

          }

          lastBreakIndex = lb.start + lb.length;
          drawnWidth = currentLineWidth;

        }

        // The tail after the last mark goes at the full running width, shifted left by
        // prevStringWidth when names are hidden.
        if (lastBreakIndex < tempString.length()) {

          String sub;

          sub = tempString.substring(lastBreakIndex, tempString.length());

          if (showNames || line.type == 3) {
            g.drawString(sub, offsetX + currentLineWidth, offsetY, Graphics.TOP | Graphics.LEFT);
          } else {
            g.setColor(0x00C0C0C0);
            g.drawString(sub, offsetX + currentLineWidth - prevStringWidth + 1, offsetY + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(textColor);
            g.drawString(sub, offsetX + currentLineWidth - prevStringWidth, offsetY, Graphics.TOP | Graphics.LEFT);
            g.setColor(oldColor);
          }

        }

        wrapMarks.removeAllElements();

      }

    }

    // Restores colour and font, undoing the bold font of type 3, before the prefix overlays below.
    g.setColor(oldColor);
    g.setFont(f);

    // With showNames on, the prefix or header is painted again over the start of the line, with
    // shadow and colour.
    switch (line.type) {
      case 0:
        if (showNames) {
          g.setColor(0x00C0C0C0);
          g.drawString(this.leftPrefix, offsetX + 1, offsetY + 1, Graphics.TOP | Graphics.LEFT);
          g.setColor(textColor);
          g.drawString(this.leftPrefix, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
          g.setColor(oldColor);
        }
        break;
      case 1:
        if (showNames) {
          g.setColor(0x00C0C0C0);
          g.drawString(this.rightPrefix, offsetX + 1, offsetY + 1, Graphics.TOP | Graphics.LEFT);
          g.setColor(textColor);
          g.drawString(this.rightPrefix, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
          g.setColor(oldColor);
        }
        break;
      // Headers are repainted only up to and including "):"; when the line has none the whole line
      // is painted and result tells paintBackBuffer the header carries on.
      case 4:
        if (this.showNames) {
          String sub;
          int tmpIndex = tempString.indexOf("): ");
          if (tmpIndex == -1) {
            result = true;
            sub = tempString.substring(0, tempString.length());
          } else {
            sub = tempString.substring(0, tmpIndex + 2);
          }
          g.setColor(0x00C0C0C0);
          g.drawString(sub, offsetX + 1, offsetY + 1, Graphics.TOP | Graphics.LEFT);
          g.setColor(textColor);
          g.drawString(sub, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
          g.setColor(oldColor);
        }
        break;
      case 2:
        if (this.showNames) {
          String sub;
          int tmpIndex = tempString.indexOf("):");
          if (tmpIndex == -1) {
            result = true;
            sub = tempString.substring(0, tempString.length());
          } else {
            sub = tempString.substring(0, tmpIndex + 2);
          }
          g.setColor(0x00C0C0C0);
          g.drawString(sub, offsetX + 1, offsetY + 1, Graphics.TOP | Graphics.LEFT);
          g.setColor(textColor);
          g.drawString(sub, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
          g.setColor(oldColor);
        }
    }

    return result;

  }

  /**
   * Draws an inner rectangle in the theme subtext colour and an outer one a pixel larger, in the
   * alert colour when focused and in this.color otherwise. Styles 1 and 2 add a grey border;
   * paintBackBuffer passes 0, which adds none.
   */
  private void drawFrame(Graphics g, int applicationStyle, int left, int top, int width, int height) {

    g.setColor(ThemedCanvas.colorSubtext);
    g.drawRect(left, top, width, height);
    
    if (focused) {
      g.setColor(ThemedCanvas.colorAlert);
    } else {
      g.setColor(this.color);
    }
    g.drawRect(left - 1, top - 1, width + 2, height + 2);
    
    if (!focused) {
      g.setColor(ThemedCanvas.colorSubtext);
    }

    if (applicationStyle == 1) {
      g.setColor(0x00808080);
      g.drawRect(left, top, width + 1, height + 1);
    } else if (applicationStyle == 2) {
      g.setColor(220, 220, 220);
      g.drawLine(left, top, width, top);
      g.drawRect(left, top, width + 1, height + 1);
    }

  }

  /**
   * Whole lines that fit in the height less 12 pixels of margin, by integer division: (150 - 12) /
   * 19 = 7.
   */
  private int visibleLinesFor(int height) {
    return (int)(height - 12) / lineHeight;
  }

  /**
   * Jumps back to the first line and asks for a repaint.
   */
  public final void resetScroll() {
    scrollOffset = 0;
    host.markDirty(slot);
  }

  /**
   * Jumps to the last page, where the final visibleLines lines show; it does nothing while
   * everything fits.
   */
  private void updateScrollbar(boolean repaint) {

    if (lineCount > visibleLines) {

      this.scrollOffset = lines.size() - visibleLines;

      if (repaint) {
        host.markDirty(slot);
      }

    }

  }

  public final boolean isAtTop() {
    if (scrollOffset == 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Uses the same bound as scroll does for moving down.
   */
  public final boolean isScrolledToEnd() {
    if (scrollOffset == lineCount - visibleLines) {
      return true;
    } else {
      return false;
    }
  }

  public final boolean fitsWithoutScroll() {
    if (lineCount <= visibleLines) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Moves the view one line: -1 up and -2 down, kept between 0 and lineCount - visibleLines. Other
   * values do nothing, both directions are ignored while updating is set, and a move that hits the
   * limit still repaints.
   */
  public final synchronized void scroll(int dir) {

    switch(dir) {
      case -1:
        if (updating) {
          return;
        }
        if (scrollOffset > 0) {
          scrollOffset--;
        }
        host.markDirty(slot);
        break;
      case -2:
        if (updating) {
          return;
        }
        if (scrollOffset < lineCount - visibleLines) {
          scrollOffset++;
        }
        host.markDirty(slot);
    }

  }

  /**
   * Lays out one marked message at the end of the transcript: the marker becomes a prefix,
   * layoutLine runs from y = 6 + lineHeight * lineCount, the shown text plus lineEndChar is added
   * to flatText and lineCount is refreshed. initialIndex must equal flatText's length before the
   * call so that the new runs point at the added text. It returns how many lines the message took.
   */
  private int layoutMessage(String optMessage, int initialIndex) {

    Graphics g = measureImage.getGraphics();

    g.setFont(textFont);

    int newIndex = -1;
    int index = 0;

    int offsetY = 6;

    offsetY += lineHeight * lineCount;

    // optMessage still holds its marker and trailing lineEndChar; substring(1, length - 1) drops
    // both.
    switch(optMessage.charAt(0)) {
      case 177:
        // leftPrefix without its trailing ": ", plus one space; leftPrefix must hold at least two
        // characters, so setLeftName has to run before a 177 message arrives. Type 4 marks a
        // header line.
        String prefix = this.leftPrefix.substring(0, this.leftPrefix.length() - 2) + " ";
        currentLine = prefix + currentLine.substring(1, currentLine.length() - 1);
        offsetY = layoutLine(g, currentLine, 6, offsetY, lines, 4, initialIndex, lineHeight);
        flatText += currentLine + lineEndChar;
        break;
      case 188:
        // Here direction is the line type handed to layoutLine: 1 for the first line, -1 for each
        // line after a newlineChar, which drawLine draws without a prefix.
        int direction = 1;
        // The appended newlineChar lets the loop below also take the last piece.
        String tempStr = rightPrefix + optMessage.substring(1, optMessage.length() - 1) + newlineChar;
        while ((newIndex = tempStr.indexOf(newlineChar, newIndex + 1)) != -1) {
          currentLine = tempStr.substring(index, newIndex);
          offsetY = layoutLine(g, currentLine, 6, offsetY, lines, direction, initialIndex, lineHeight);
          flatText += currentLine + lineEndChar;
          // Steps past the line and the lineEndChar added to flatText, keeping later run starts
          // aligned with it.
          initialIndex += currentLine.length() + 1;
          index = newIndex + 1;
          direction = -1;
        }
        break;
      case 189:
        // Same as the 188 case but with leftPrefix, giving type 0 for the first line.
        direction = 0;
        tempStr = leftPrefix + optMessage.substring(1, optMessage.length() - 1) + newlineChar;
        while ((newIndex = tempStr.indexOf(newlineChar, newIndex + 1)) != -1) {
          currentLine = tempStr.substring(index, newIndex);
          offsetY = layoutLine(g, currentLine, 6, offsetY, lines, direction, initialIndex, lineHeight);
          flatText += currentLine + lineEndChar;
          initialIndex += currentLine.length() + 1;
          index = newIndex + 1;
          direction = -1;
        }
        break;
      case 190:
        prefix = this.rightPrefix.substring(0, this.rightPrefix.length() - 2) + " ";
        currentLine = prefix + currentLine.substring(1, currentLine.length() - 1);
        offsetY = layoutLine(g, currentLine, 6, offsetY, lines, 2, initialIndex, lineHeight);
        flatText += currentLine + lineEndChar;
        break;
      case 191:
        // Self messages get a single space in place of a name prefix and are laid out as type 3.
        prefix = " ";
        currentLine = prefix + currentLine.substring(1, currentLine.length() - 1);
        offsetY = layoutLine(g, currentLine, 6, offsetY, lines, 3, initialIndex, lineHeight);
        flatText += currentLine + lineEndChar;
    }

    // Lines covered since the start, less those that existed before: a one-line message at
    // lineCount 4 goes from y 82 to 101, and (101 - 6) / 19 - 4 = 1.
    int i = (offsetY - 6) / lineHeight - lineCount;

    // Read only after i, since i needs the old count.
    lineCount = lines.size();

    return i;

  }

  /**
   * Rebuilds lines and flatText from all of textBuffer: each segment closed by lineEndChar gets a
   * prefix for its marker and is laid out from y = 6 down, then visibleLines and lineCount are
   * refreshed. Markers map to types as in layoutMessage (177 to 4, 188 to 1, 189 to 0, 190 to 2,
   * 191 to 3), but 188 and 189 segments are not split at newlineChar.
   */
  private void relayout() {

    Graphics g = measureImage.getGraphics();

    g.setFont(textFont);

    int newIndex = -1;
    int index = 0;
    int startPos = 0;

    int offsetY = 6;

    String tempStr = textBuffer;
    String finalText = "";

    // A font taller than 19 pixels gets a step of its baseline plus 4; otherwise the default 19
    // stays.
    if (g.getFont().getHeight() > 19) {
      lineHeight = g.getFont().getBaselinePosition() + 4;
    }

    lines.removeAllElements();

    // tempStr is cut after every segment, so each search starts at 0 and index stays 0.
    while ((newIndex = tempStr.indexOf(lineEndChar)) != -1) {
      currentLine = tempStr.substring(index, newIndex);
      if (currentLine.length() != 0) {
        switch(currentLine.charAt(0)) {
          case 177:
            String prefix = this.leftPrefix.substring(0, this.leftPrefix.length() - 2) + " ";
            currentLine = prefix + currentLine.substring(1, currentLine.length());
            offsetY = layoutLine(g, currentLine, 6, offsetY, lines, 4, startPos, lineHeight);
            // startPos tracks where the next segment begins in flatText. A segment of newIndex
            // characters, marker included, is shown as newIndex - 1 + prefix length characters
            // plus a lineEndChar: marker 189 + "hi" with leftPrefix ": " has newIndex 3 and adds
            // ": hi" and the mark, 5 = 3 + 2 characters.
            startPos += newIndex + prefix.length();
            break;
          case 188:
            currentLine = rightPrefix + currentLine.substring(1, currentLine.length());
            offsetY = layoutLine(g, currentLine, 6, offsetY, lines, 1, startPos, lineHeight);
            startPos += newIndex + rightPrefix.length();
            break;
          case 189:
            currentLine = leftPrefix + currentLine.substring(1, currentLine.length());
            offsetY = layoutLine(g, currentLine, 6, offsetY, lines, 0, startPos, lineHeight);
            startPos += newIndex + leftPrefix.length();
            break;
          case 190:
            prefix = this.rightPrefix.substring(0, this.rightPrefix.length() - 2) + " ";
            currentLine = prefix + currentLine.substring(1, currentLine.length());
            offsetY = layoutLine(g, currentLine, 6, offsetY, lines, 2, startPos, lineHeight);
            startPos += newIndex + prefix.length();
            break;
          case 191:
            prefix = " ";
            currentLine = prefix + currentLine.substring(1, currentLine.length());
            offsetY = layoutLine(g, currentLine, 6, offsetY, lines, 3, startPos, lineHeight);
            startPos += newIndex + prefix.length();
        }
      }
      tempStr = tempStr.substring(newIndex + 1, tempStr.length());
      // Every segment adds its text and one lineEndChar to finalText, whichever branch ran.
      finalText += currentLine + lineEndChar;
    }

    flatText = finalText;

    visibleLines = visibleLinesFor(height);

    lineCount = lines.size();

  }

  /**
   * Keys go straight to scroll, so -1 and -2 are the only directions that do anything.
   */
  public final void onKey(int dir) {

    scroll(dir);

  }

  /**
   * Integer division that rounds halves up for non-negative values; y must not be 0. 7 / 2 gives 3
   * remainder 1, and 1 * 2 >= 2 makes it 4.
   */
  private static int divideRounded(int x, int y) {

    int result = x / y;
    int modulus = x % y;

    if (modulus * 2 >= y) {
      result++;
    }

    return result;

  }

  /**
   * Redraws the whole widget into g: background, frame, the visible lines and, when needed, a
   * scrollbar. The first paint with a size runs relayout. Each line is cut from flatText between
   * consecutive run starts, given a colour flag and passed to drawLine.
   */
  private void paintBackBuffer(Graphics g) {

    // Taken from width on every paint, so later layout calls wrap to the current width.
    maxLineWidth = width - 10;

    g.setGrayScale(255);

    if (!ThemedCanvas.isUsingBackgroundImage()) {

      g.fillRect(0, 0, this.width, this.height);

    } else {

      // With a theme image, the part of it behind this widget is copied in as the background.
      g.drawRegion(ThemedCanvas.themeImages[colorIndex], this.x, this.y, this.width, this.height, Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);

    }

    g.setColor(0);
    g.setFont(textFont);

    g.setClip(0, 0, width, height);

    drawFrame(g, 0, 1, 1, width - 3, height - 3);

    // relayout waits for a size; while width and height are both 0 only the frame is drawn.
    if (!initialized) {
      if (width == 0 && height == 0) {
        return;
      }
      relayout();
      initialized = true;
    }

    if (flatText == null || flatText.length() == 0) {
      return;
    }

    int offsetY = 0;

    // Centres the block of visible lines vertically: (150 - 7 * 19) / 2 = 8.
    offsetY = 0 + ((height - (visibleLines * lineHeight)) / 2);

    boolean oldText = false;
    // A sentinel run at the end of flatText closes the last line.
    TextRun endRun = new TextRun(-1, flatText.length());

    // Clips to the text area so nothing spills past visibleLines rows or into the right margin.
    g.setClip(6, 0 + offsetY, width - 12, visibleLines * lineHeight);

    // Stops after the last visible line or the last line, whichever comes first.
    int stopAt = scrollOffset + visibleLines > lineCount ? lineCount : scrollOffset + visibleLines;
    String prefix = "";

    // The loop starts at 0 rather than at scrollOffset so that prefix picks up its value from
    // earlier lines; only lines from scrollOffset on are drawn.
    for (int i = 0; i < stopAt; i++) {

      TextRun currentStartRun = (TextRun)lines.elementAt(i);
      TextRun currentEndRun = i < lines.size() - 1 ? (TextRun)lines.elementAt(i + 1) : endRun;
      
      int newLineSize = 0;

      // A line that closes a segment has a lineEndChar just before the next run's start; it is
      // left out of the slice.
      if (flatText.charAt(currentEndRun.start - 1) == lineEndChar) {
        newLineSize = 1;
      }

      // Types 4 and 0 get '|' (blue in drawLine) and types 1 and 2 get '~' (red); types -1 and 3
      // keep the flag of the nearest header above, so wrapped lines share their header's colour.
      if (currentStartRun.type != 4 && currentStartRun.type != 0) {
        if (currentStartRun.type == 1 || currentStartRun.type == 2) {
          prefix = "~";
        }
      } else {
        prefix = "|";
      }

      currentLine = flatText.substring(currentStartRun.start, currentEndRun.start - newLineSize);
      currentLine = prefix + currentLine;

      if (i >= scrollOffset) {

        // When the previous header had no "):" on its line, this run becomes type 2; the change is
        // stored in the TextRun and lasts for later paints.
        if (oldText) {
          currentStartRun.type = 2;
        }

        oldText = drawLine(g, currentLine, 6, offsetY + 0, currentStartRun);

        // A hidden header line takes up no vertical space.
        if (!skipLine) {
          offsetY += lineHeight;
        } else {
          skipLine = false;
        }

      }

    }

    // A wider clip lets the scrollbar at the right edge be drawn.
    g.setClip(3, 3, width - 6, height - 6);

    if (lineCount > visibleLines) {

      // scrollbarTop is used as the x position of a 3-pixel strip 6 pixels in from the right edge.
      int scrollbarTop = width - 6;
      int scrollHeight = height - 6;

      // The bar length is the visible share of the track, with lineHeight and 100 cancelling out:
      // track 144 with 7 of 14 lines visible gives 72. The bar's offset spreads scrollOffset over
      // the free track: at the last page, 7 * 72 / 7 = 72.
      int barHeight = divideRounded(scrollHeight * 100 * visibleLines * lineHeight, lineCount * lineHeight * 100);
      int barTop = divideRounded(scrollOffset * (scrollHeight - barHeight), lineCount - visibleLines);

      g.setColor(220, 220, 220);
      g.fillRect(scrollbarTop, 3, 3, scrollHeight);

      g.setColor(0, 128, 255);
      g.fillRect(scrollbarTop, 3 + barTop, 3, barHeight);

    }

  }

  /**
   * Skips painting while updating is set by any box, since the flag is static; otherwise it raises
   * the flag around paintBackBuffer, so scroll calls are ignored meanwhile, and then copies
   * backBuffer to the widget's position.
   */
  public final void paintContent(Graphics g) {

    
    if (updating) {
      return;
    }

    // backBuffer exists only once onSizeChanged has run.
    if (backBuffer != null) {

      updating = true;
      paintBackBuffer(backGraphics);
      updating = false;

      g.drawImage(backBuffer, this.x, this.y, Graphics.TOP | Graphics.LEFT);

    }

  }

}
