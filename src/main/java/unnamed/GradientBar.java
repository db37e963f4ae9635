/*
 * Draws a bar of vertical segments whose shades form a ramp that slides along on each paint. The
 * shade is applied only to the RGB channels of color that are exactly 255. prepare() must run
 * before painting, because it sets the segment layout and the shade cycle that paintContent
 * divides by. start() installs a RunnableTimerTask whose run() marks the widget dirty and raises
 * event 0 on the parent. Each paintContent then advances offset, and stop() resets offset and
 * drops the task.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GradientBar extends Widget implements Runnable
{
    private RunnableTimerTask timer = null;
    private int offset = 0;
    private int shade;
    private int shadeStep;
    private int shadeBase;
    
    private int cycleLength;
    private int redMask;
    private int greenMask;
    private int blueMask;
    private int segmentWidth;
    private int remainderWidth;
    
    private int segmentCount = 50;
    private int extraPause = 0;
    private int speedFactor = 4;


    public GradientBar (ThemedCanvas parent, int x, int y, int width, int height)
	{
        this.parent = parent;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
    }
	
	
	public final void prepare()
	{
        offset = 0;
        // Each mask is 1 only when that channel of color is 0xff, so a white color gives a grey
        // ramp and a pure red one a red ramp.
        redMask = ((color & 0x00ff0000) == 0x00ff0000) ? 1 : 0;
        greenMask = ((color & 0x0000ff00) == 0x0000ff00) ? 1 : 0;
        blueMask =  ((color & 0x000000ff) == 0x000000ff) ? 1 : 0;

        if (segmentCount > width - 4)
            segmentCount = width - 4;

        // Example: width 204 leaves 200 inner pixels, giving 50 segments of 4 px, remainder 0,
        // shadeStep 5, cycleLength 250 and shadeBase 5.
        segmentWidth = (width - 4) / segmentCount;
        segmentCount = (width - 4) / segmentWidth;
        remainderWidth = (width - 4) % segmentWidth;
        shadeStep = 255 / segmentCount;
        cycleLength = segmentCount * shadeStep;
        shadeBase = 255 - cycleLength;

        if (width <= 300)
            extraPause = (300 - width) / 80;

        if (extraPause < 0)
            extraPause = 0;
	}
	
    
    public final void start()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }

        // Any existing task is cancelled first, so only one task drives the widget.
        timer = new RunnableTimerTask (this, 0, 150);
    }
    
    
    public final void stop()
    {
        offset = 0;
        timer.cancel();
        timer = null;
    }


    public final boolean isRunning()
    {
    	if (timer != null)
    		return true;

    	return false;
    }
    
    
    public final void paintContent (Graphics g)
    {
    	if (needsRefresh)
        {
        	g.setColor (ThemedCanvas.colorText);
        	g.drawRect (x, y, width - 1, height - 1);
        }

        for (int i = 0; i < segmentCount; i++)
        {
            // The shade is folded into a triangle wave over cycleLength. With offset 0 in the
            // example above, segment 0 gets 249 and maps to 254, and segment 49 gets 4 and maps to
            // 9.
            shade = cycleLength - i * shadeStep + offset - 1;
            
            if (((shade / cycleLength) % 2) == 0)
                shade = shadeBase + shade % cycleLength;
            else
                shade = shadeBase + cycleLength - shade % cycleLength - 1;

            g.setColor (redMask * shade, greenMask * shade, blueMask * shade);
            g.fillRect (x + 2 + i * segmentWidth, y + 2, segmentWidth, 
            height - 4);
        }
        
        // The leftover strip reuses the colour of the last segment.
        g.fillRect (x + 2 + segmentCount * segmentWidth, y + 2, remainderWidth, 
        height - 4);
        offset += (speedFactor + extraPause) * shadeStep;

        if (shade == 0)
            offset = 0;
    }

    
    public final void run()
    {
       parent.markDirty(slot);
       parent.onWidgetEvent(this, 0, true);
    }
    
}
