/*
 * Shows text either as one row or as word-wrapped rows that are scrolled by key or automatically
 * by a timer. wrapText() cuts text into rows and records each row's end offset in lineEnds.
 * paintContent parses lineEnds back to draw rows from topLine onward, colouring rows by leading
 * markers and splitting them at '~'. Changing the text, wrap mode or size clears lineEnds or
 * visibleRows so the next paint rebuilds them. While scrollTimer exists, run() moves the view up
 * one pixel per tick, and paint draws the earlier rows again below the last one.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollingText extends Widget implements Runnable
{
    private String text   = null;
    private String line   = null;
    /**
     * End offsets into text of each wrapped row, each followed by a space, for example "5 12 20 ".
     * null means wrapText() must rebuild the rows at the next paint.
     */
    private String lineEnds = null;
    
    /**
     * topLine is the first row shown, rowIndex counts rows during a paint, and lineCount is the
     * number of wrapped rows.
     */
    private int topLine = 0;
    private int rowIndex = 0;
    private int lineCount = 0;
    /**
     * A value of 1 selects the single-row paint path. A value of 0 asks the next multi-row paint
     * to compute how many rows fit.
     */
    private int visibleRows = 1;
    private boolean wrapped = false;
    /**
     * Colour carried from a marker row onto the rows after it: 0 means fillColor, 1 means
     * colorAlert, and 2 and 3 mean colorSubtext.
     */
    private int colorState = 0;
    /**
     * 0 is centered, 1 is left and 2 is right, as read by alignedX.
     */
    private byte align = 1;
    
    /**
     * Evaluated from the inherited font and alignY before any constructor body runs; every
     * constructor then overwrites it.
     */
    private int rowHeight = font.getHeight() + alignY;
    /**
     * Zero or negative: the number of pixels the rows have been shifted up by auto-scroll within
     * the current row.
     */
    private int pixelOffset = 0;
    /**
     * Pixels the scrollbar thumb moves per row of scroll; set by wrapText().
     */
    private int pageHeight;
    /**
     * Width reserved for the scrollbar strip; wrapText also keeps it free on both sides.
     */
    private int padding = 3;
    
    /**
     * Parse state over lineEnds during paint. segmentX and segmentStart bracket the current
     * number, while segmentPrev and segmentEnd hold the previous and current row end offsets into
     * text.
     */
    private int segmentX;
    private int segmentStart;
    private int segmentPrev;
    private int segmentEnd;
    private RunnableTimerTask scrollTimer;
    /**
     * Timer period handed to RunnableTimerTask; increaseSpeed and decreaseSpeed change it in steps
     * of 10.
     */
    private int scrollDelay = 33;
    
    public ScrollingText (ThemedCanvas parent)
    {
        this(parent, "", 0, 0);
    }

    
    public ScrollingText (ThemedCanvas parent, String text)
    {
        this(parent, text, 0, 0);
        // Leaves out the +1 of the four-argument form, so the row is one pixel shorter.
        height = rowHeight = font.getHeight() + alignY;
    }
                
    
    public ScrollingText (ThemedCanvas parent, String text, int x, int y)
    {
        this.parent = parent;
        this.text = text;
        this.x = x;
        this.y = y;
        // Sets the margins and makes the widget exactly one row tall; width is not set here.
        // needsRefresh false means no border is drawn.
        alignX = 2;
        alignY = 3;
        height = rowHeight = font.getHeight() + alignY + 1;
        color = ThemedCanvas.colorBackground;
        needsRefresh = false;
    }


    public ScrollingText (ThemedCanvas parent, String text, 
    		int x, int y, int width, int height)
    {
        this.parent = parent;
        this.text = text;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // The whole given height is one row, so visibleRows stays 1 and the widget paints as a
        // single row until setWrapped resets it.
        rowHeight = height;   
        color = ThemedCanvas.colorBackground;
        needsRefresh = false;
    }

    
    public final void onSizeChanged (int newWidth, int newHeight)
    {
        // Only a wrapped widget laid out with layoutMode 4 recomputes its row count from the
        // height. For example, height 66, alignY 3 and rowHeight 15 give 4 rows.
        if (layoutMode == 4 && wrapped)
            visibleRows = (height - 2 * alignY) / rowHeight;

        if (scrollTimer != null)
        {
           // While auto-scrolling, appends visibleRows - 1 padded rows (4 visible rows add 3).
           // Each call appends again, and layout only picks them up once lineEnds is rebuilt.
           for (int index = 0; index < visibleRows - 1; index++)
           {
               text = text + "\n   ";
           }
        }
    }


    public final void startTimer()
    {
        // A call made while a task exists keeps that task as it is.
        if (scrollTimer == null)
            scrollTimer = new RunnableTimerTask (this, 500, scrollDelay);
    }


    public final void stopTimer()
    {
        if (scrollTimer == null)
            return;

        scrollTimer.cancelTimer();
        scrollTimer = null;
    }


    public final void increaseSpeed()
    {
        if (scrollTimer == null)
            return;

        // From the default 33 the delay goes to 23, 13 and then 3, and stays at 3 because 3 is not
        // above 10.
        if (scrollDelay > 10)
        {
            scrollDelay = scrollDelay - 10;

            if (scrollTimer != null)
            {
                // The task is replaced rather than adjusted. pixelOffset and topLine are kept, so
                // scrolling resumes where it was.
                stopTimer();
                scrollTimer = new RunnableTimerTask (this, 0, scrollDelay);
            }
        }
    }


    public final void decreaseSpeed()
    {
        if (scrollTimer == null)
            return;

        // From 33 the delay climbs through 43, 53, 63 and 73 to 83, then stops changing.
        if (scrollDelay < 80)
        {
            scrollDelay = scrollDelay + 10;
            if (scrollTimer != null)
            {
                stopTimer();
                scrollTimer = new RunnableTimerTask (this, 0, scrollDelay);
            }
        }
    }


    public final boolean scrollUp()
    {
        // Returns true only when the view changed. The usual case moves up one row and drops any
        // partial pixel shift.
        if (topLine > 0)
        {
            pixelOffset = 0;
            topLine--;
            return true;
        }
        else if (pixelOffset < 0)
        {
                // At the top with an auto-scroll shift pending, the view snaps and wraps to the
                // last row.
                pixelOffset = 0;
                if (topLine == 0)
                    topLine = lineCount - 1;

                return true;           
        }

        return false;
    }
    
    
    public final boolean scrollDown()
    {
        // Advances while rows remain below the last visible one. At the end, only a pending
        // auto-scroll shift lets it step on, wrapping from lineCount back to 0.
        if (topLine + visibleRows < lineCount)
        {
            pixelOffset = 0;
            topLine++;
            return true;
        }
        else if (pixelOffset < 0)
        {
                pixelOffset = 0;
                topLine++;
                if (topLine >= lineCount)
                    topLine = 0;

                return true;
        }

        return false;
    }


    public final void setText (String text)
    {
        this.text = text;

        // For layoutMode 0 or 1, a single unwrapped row is resized to fit its text. Mode 1 also
        // moves x by the width change so the right edge stays put: width 100 shrinking to 44
        // shifts x by 56.
        if ((layoutMode == 0
        		|| layoutMode == 1) 
        		&& !wrapped && text.length() > 0)
        {
            if (layoutMode == 1)
                x += width - (font.stringWidth(text) + 2 * alignX);

            width = font.stringWidth(text) + 2 * alignX;
        }

        if (wrapped || visibleRows > 1)
        {
            // Multi-row state is cleared so the next paint recomputes visibleRows and rewraps the
            // new text from the top.
            lineEnds = null;
            topLine = 0;
            colorState = 0;
            visibleRows = 0;
        }
    }
    

    public final void setFont (int face, int style, int size)
    {
        font = Font.getFont(face, style, size);
        // Height follows the new font as one row. Only SIZE_LARGE gets the alignY + 1 margin;
        // other sizes get 2 pixels.
        if (size != Font.SIZE_LARGE)
            height = rowHeight = font.getHeight() + 2;
        else
            height = rowHeight = font.getHeight() + alignY + 1;        
    }

    
    public final Font getFont() 
    {
        return font;
    }

    
    public final void setWrapped (boolean mode)
    {
        wrapped = mode;
        // Row count is recomputed at the next paint. lineEnds is left as is.
        visibleRows = 0;
    }

    
    public final void setAlignment (byte alignment)
    {
        align = alignment;
        // Applies the same width rule as setText but leaves x unchanged.
        if ((layoutMode == 0 
        		|| layoutMode == 1) 
        		&& !wrapped && text.length() > 0)
            width = font.stringWidth (text) + 2 * alignX;
    }


    private int alignedX (String string)
    {
        // Returns an x offset inside the widget, not an absolute x. Empty strings and unknown
        // alignments fall back to the left margin.
        if (string.length() == 0)
            return alignX;

        // 0 = centered, 1 = left, 2 = right
        switch (align)
        {    
            // Example: width 100 and a 40 px string give 30, or 27 with padding 3.
            case 0:
                
                // Cases 0 and 2 leave padding for the scrollbar strip when wrapped rows overflow.
                if (wrapped && lineCount > visibleRows)
                    return (width - font.stringWidth(string)) / 2 - padding;
                else
                    return (width - font.stringWidth(string)) / 2;
                
            case 1:
                return alignX;
                
            case 2:
                
                if (wrapped && lineCount > visibleRows)
                    return width - font.stringWidth(string) - alignX - padding;
                else
                    return width - font.stringWidth(string) - alignX;
        }
        
        return alignX;
    }


    /**
     * Needs non-empty text, which paintContent checks before calling. Fills lineEnds, lineCount
     * and pageHeight.
     */
    private void wrapText()
    {
        // Drops one leading newline so the first row is not empty.
        if (text.charAt(0) == '\n')
            text = text.substring(1);

        // The width budget leaves margin and padding on both sides: width 100, alignX 2 and
        // padding 3 give 90.
        int maxWidth = width - 2 * (alignX + padding);
        int pos = 0;
        int length = text.length();
        lineEnds = "";
        lineCount = 0;

        do
        {
            int index = 0;
            int breakpoint = -1;

            // Grows the row one character at a time while the text measured so far is narrower
            // than maxWidth.
            while (pos + index < length && font.stringWidth(
                text.substring(pos, pos + index)) < maxWidth)
            {
                // A newline after the row start ends the row at the newline's offset and skips the
                // newline; breakpoint -2 tells the code below that the row is already recorded. A
                // newline at index 0 stays in the row, and paint strips it.
                if (index > 0 && text.charAt(pos + index) == '\n')
                {
                    pos += index;
                    lineEnds += String.valueOf(pos) + " ";
                    pos++;
                    breakpoint = -2;
                    break;
                }

                // Remembers the offset just after the last space or period as a soft break.
                if (text.charAt(pos + index) == ' ' 
                		|| text.charAt(pos + index) == '.')
                    breakpoint = pos + index + 1;

                index++;
            }

            if (breakpoint != -2)
            {
                // With no soft break, or once the text ran out, the row is cut where measuring
                // stopped, which can split a word.
                if (breakpoint == -1 || pos + index >= length)
                {
                    pos += index;
                    lineEnds += String.valueOf(pos) + " ";
                }
                else
                {
                    // Otherwise the row ends after the last space or period, and the next row
                    // starts there.
                    lineEnds += String.valueOf(breakpoint) + " ";
                    pos = breakpoint;
                }
            }

            lineCount++;
        }
        while (pos < length);

        // Example: height 60 with 10 rows and 4 visible gives 60 / 8 = 7 pixels per row of scroll.
        if (lineCount > visibleRows)
            pageHeight = height / (lineCount - visibleRows + 2);
    }
    

    public final synchronized void paintContent (Graphics g)
    {
        g.setFont (font);
        
        // Single-row path: redraws the background from the theme image region or the plain color,
        // then draws the text at its aligned x.
        if (visibleRows == 1)
        {
            if (ThemedCanvas.isUsingBackgroundImage())
            {
                g.drawRegion (ThemedCanvas.themeImages[colorIndex], x, y, 
                              width, height, 0, x, y, Graphics.TOP | 
                              Graphics.LEFT);                                          				
            }
            else
            {
                g.setColor (color);                       
                g.fillRect (x, y, width, height);
            }
            
            g.setColor (fillColor);                       
            g.drawString (text, x + alignedX(text), y + 1, 
            		      Graphics.TOP | Graphics.LEFT);                                
        }
        else if (text.length() > 0)
        {
            // 0 is the reset value from setText and setWrapped. It is recomputed before wrapping
            // because wrapText uses it for pageHeight.
            if (visibleRows == 0)
                visibleRows = (height - 2 * alignY) / rowHeight;

            if (lineEnds == null)
                wrapText();

            if (wrapped)
            {
                if (ThemedCanvas.isUsingBackgroundImage())
                {
                    g.drawRegion (ThemedCanvas.themeImages[colorIndex], 
                                  x, y, width, height, 0, x, y, 
                                  Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    g.setColor (color);
                    g.fillRect (x, y, width, height);
                }

                // Clips off the top 5 pixels, matching the border that starts at y + 5.
                g.clipRect (x, y + 5, width, height - 5);
            }

            // Restarts the lineEnds parse at the first row on every paint. Rows above topLine are
            // still walked, so the carried colorState matches the text before them.
            segmentEnd = 0;
            segmentStart = 0;
            rowIndex = 0;

            do
            {
                segmentX = segmentStart;
                // Example with lineEnds "5 12 ": the first pass reads "5", the second reads " 12",
                // which trim() cleans, and the missing third space ends the loop.
                segmentStart = lineEnds.indexOf (" ", segmentX + 1);
                                
                if (segmentStart > 0)
                {
                    try
                    {
                        segmentPrev = segmentEnd;
                        segmentEnd = Integer.parseInt (lineEnds.substring((segmentX), 
                        		                  segmentStart).trim());
                    }
                    catch (NumberFormatException ex)
                    {                            
                        break;
                    }

                    // Each row spans from the previous end offset to its own.
                    line = text.substring (segmentPrev, segmentEnd);

                    // A row that begins at a newline keeps it from wrapText, so the newline is
                    // stripped here; an empty row stops drawing.
                    if (line.charAt(0) == '\n')
                        line = line.substring(1);
                    
                    if (line.length() == 0)
                    	break;                    

                    // Leading markers pick the colour: '*' gives alert, '#' and '->' give subtext,
                    // and '- ' and ' -' give plain. Other rows of two or more characters keep the
                    // colour of the last marker, so a wrapped paragraph stays in one colour.
                    if (line.charAt(0) == '*')
                    {
                        g.setColor (ThemedCanvas.colorAlert);
                        colorState = 1;
                    }
                    else if (line.charAt(0) == '#')
                    {
                        g.setColor (ThemedCanvas.colorSubtext);
                        colorState = 2;
                    }
                    else if (line.length() >= 2)
                    {
                        if (line.charAt (0) == '-' && line.charAt (1) == '>')
                        {
                            g.setColor (ThemedCanvas.colorSubtext);
                            colorState = 3;
                        }
                        else if (line.charAt (0) == '-' && line.charAt (1) == ' ')
                        {
                            colorState = 0;
                            g.setColor (fillColor);
                        }                            
                        else if (line.charAt (0) == ' ' && line.charAt (1) == '-')
                        {
                            colorState = 0;
                            g.setColor (fillColor);
                        }                            
                        else if (colorState == 1)
                            g.setColor (ThemedCanvas.colorAlert);
                        else if (colorState == 2)
                            g.setColor (ThemedCanvas.colorSubtext);
                        else if (colorState == 3)
                            g.setColor (ThemedCanvas.colorSubtext); 
                        else
                            g.setColor (fillColor);
                    }

                    // Text before a '~' at position 1 or later is drawn in the current colour. The
                    // rest is drawn in fillColor, shifted right by the prefix width plus 2.
                    int tilde = line.indexOf ("~");

                    // Visible rows sit at their distance from topLine. For example, alignY 3,
                    // rowHeight 15, rowIndex 4, topLine 2 and pixelOffset -5 give y + 6 + 30 + 1 -
                    // 5 = y + 32.
                    if (rowIndex - topLine >= 0)
                    {
                        if (tilde > 0)
                        {
                            g.drawString (line.substring (0, tilde), 
                                x + alignedX (line.substring (0, tilde)), 
                                y + alignY * 2 + (rowIndex - topLine) * 
                                rowHeight + 1 + pixelOffset, 
                                Graphics.TOP | Graphics.LEFT);

                            g.setColor (fillColor);
                            
                            g.drawString (line.substring(tilde + 1), 
                                x + alignedX (line.substring(tilde + 1)) + 
                                font.stringWidth (line.substring (0, tilde)) + 2, 
                                y + alignY * 2 + (rowIndex - topLine) * 
                                rowHeight + 1 + pixelOffset, 
                                Graphics.TOP | Graphics.LEFT);
                        }
                        else
                        {
                            g.drawString (line, 
                                x + alignedX (line), 
                                y + alignY * 2 + (rowIndex - topLine) * 
                                rowHeight + 1 + pixelOffset, 
                                Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    else
                    {
                        // While auto-scrolling, rows above topLine are drawn again after the last
                        // row with one empty row between, so the text loops. With 10 rows and
                        // topLine 8, row 0 lands in slot 3, after rows 8 and 9.
                        if (scrollTimer != null)
                        {
                            if (tilde > 0)
                            {
                                g.drawString (line.substring (0, tilde), 
                                    x + alignedX (line.substring (0, tilde)), 
                                    y + alignY * 2 + (lineCount - topLine + 
                                    rowIndex + 1) * rowHeight + 1 + pixelOffset, 
                                    Graphics.TOP | Graphics.LEFT);

                                g.setColor (fillColor);
                                
                                g.drawString (line.substring(tilde + 1), 
                                    x + alignedX (line.substring(tilde + 1)) + 
                                    font.stringWidth (line.substring(0, tilde)) + 2, 
                                    y + alignY * 2 + (lineCount - topLine + 
                                    rowIndex + 1) * rowHeight + 1 + pixelOffset, 
                                    Graphics.TOP | Graphics.LEFT);
                            }
                            else
                            {
                                g.drawString (line, 
                                    x + alignedX (line), 
                                    y + alignY * 2 + (lineCount - topLine + 
                                    rowIndex + 1) * rowHeight + 1 + pixelOffset, 
                                    Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }

                    // A row with a tilde ends any carried colour.
                    if (tilde > 0)
                        colorState = 0;

                    rowIndex++;
                }
                else
                    break;
            }
            // Without the timer, only visibleRows rows past topLine are drawn. With the timer, two
            // more are drawn, so the row sliding in from below shows during the pixel shift.
            while (scrollTimer == null ? rowIndex - topLine < visibleRows : 
            	rowIndex - topLine < visibleRows + 2);

            // The scrollbar shows only when not auto-scrolling and rows overflow. The thumb is
            // height minus pageHeight times the hidden rows tall: with height 60, pageHeight 7 and
            // 6 hidden rows it is 18 tall, and it reaches the bottom at topLine 6.
            if (scrollTimer == null && lineCount > visibleRows)
            {
                g.setColor (ThemedCanvas.colorMuted);
                g.fillRect (x + width - padding - 2, y, padding + 2, height);
                g.setColor (ThemedCanvas.colorAlert);
                g.fillRect ((x + width - padding - 2), y + pageHeight * 
                            topLine, padding + 2, height - pageHeight * 
                            (lineCount - visibleRows));
            }
        }

        // The border is drawn over both paint paths, starting 5 pixels down.
        if (needsRefresh)
        {
            g.setColor (ThemedCanvas.colorText);
            g.drawRect (x, y + 5, width - 1, height - 6);
        }
    }


    public final void run()
    {
        // Timer callback; it does nothing while all rows fit.
        if (lineCount <= visibleRows)
            return;
        
        // Shifts up one pixel per tick. With rowHeight 15 the offset runs from 0 to -14, and the
        // 15th tick resets it and advances topLine.
        if ((-pixelOffset) < rowHeight - 1)
        {
            pixelOffset--;
        }
        else
        {
            pixelOffset = 0;
            // topLine can reach lineCount, where the view shows the empty gap row and then row 0.
            // The next full row after that resets topLine to 0.
            if (topLine < lineCount)
            {
               pixelOffset = 0;
               topLine ++;
            }
            else
               topLine = 0;
        }

        // Hands the widget to the parent's showOverlay after every tick, including ticks that only
        // change pixelOffset.
        parent.showOverlay(this);
    }
}
