/*
 * A list box whose items carry a tab-separated prefix. The fire key reports the selected index to
 * the parent, and every other key goes to IconList.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PrefixedListBox extends IconList
{
	public PrefixedListBox (ThemedCanvas parent)
	{
		this.parent = parent;
    }

	
	public final void paintContent (Graphics graphics)
    {
        super.paintContent(graphics);
    }


    public final void setPrefix (int index, byte prefix)
    {
    	// Rebuilds the item as the prefix's decimal value, a tab, and the text after the first
    	// tab. An item with no tab keeps all of its text.
    	replaceItem(index, prefix + "\t" + getItem(index).substring(
    	    getItem(index).indexOf("\t") + 1));
    }
    
    
    public final void handleKey (int keyCode)
    {
        if (getItemCount() == 0)
            return;

        switch (keyCode)
        {
            // select / fire key
            case -5:

                parent.onWidgetEvent(this, selectedIndex, true);
                break;

            default:

                super.handleKey(keyCode);
        }
    }
	
}
