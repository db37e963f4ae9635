/*
 * Paints a scrolling list whose rows are either plain text or an image index and text joined by a
 * tab, then draws a highlight band on the selected row and repaints that row over it. Items,
 * images, scroll position and the base painting come from the inherited ListBox fields and
 * methods, and key handling is passed straight to ListBox.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/** A scrolling list of image/items. */
public class IconList extends ListBox
{
	/** Creates a new instance of IconList. */
	public IconList()
	{
		// Raises the inherited textBaseline by one, once for each icon list created.
		this.textBaseline++;
	}

	public void handleKey( int keyCode )
	{
		super.handleKey( keyCode );
	}

	public void paintContent( Graphics g )
	{
		g.setFont( font );
		super.paintContent( g );
		g.setColor( fillColor );
		for( int i = scrollOffset; i < visibleCount + scrollOffset; i++ )
		{
			int index;
			// An item of the form N, tab, text draws image N, parsed as a decimal number, 2 pixels
			// lower than its text, and moves the text 16 pixels plus one more padding to the
			// right; other items draw their whole text where the image would go.
			if( ( index = getItem( i ).indexOf( "\t" ) ) != -1 )
			{
				String piImageIndex = getItem( i ).substring( 0, index );
				String text = getItem( i ).substring( index + 1 );
				
				int imageIndex = Integer.parseInt( piImageIndex, 10 );
				g.drawImage( getImage( imageIndex ), x + alignX + padding, y + (i - scrollOffset) * rowHeight + alignY + spacing + 2, Graphics.TOP | Graphics.LEFT);
				g.drawString( text, x + 16 + alignX + (2*padding), y + (i - scrollOffset) * rowHeight + alignY + spacing, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.drawString( getItem( i ), x + alignX + padding, y + (i - scrollOffset) * rowHeight + alignY + spacing, Graphics.TOP | Graphics.LEFT);
			}
		}

		// Paint highlight after text
		int index;
		// The highlight is drawn whenever selectedIndex is 0 or more, whether or not the list has
		// focus; a negative index skips it.
		if( ( index = selectedIndex ) >= 0 )
		{
			g.setColor( ThemedCanvas.colorSubtext );

			if (!ThemedCanvas.isUsingBackgroundImage())
			{
				// The band starts one pixel below the top of the row.
				g.fillRect( x + alignX, y + (index - scrollOffset) * rowHeight + alignY + 1, width - 2 * alignX, rowHeight );
			}
			else
			{
				g.drawRegion( ThemedCanvas.themeImages[5], x + alignX, y + (index - scrollOffset) * rowHeight + alignY + 1, width - 2 * alignX, rowHeight, Sprite.TRANS_NONE,
					x + alignX, y + (index - scrollOffset) * rowHeight + alignY + 1, Graphics.TOP | Graphics.LEFT );
			}

			// The selected row is redrawn over the band in white on a filled band or in black on
			// the theme image.
			if( !ThemedCanvas.isUsingBackgroundImage() )
			{
				g.setColor( 0xFFFFFF );
			}
			else
			{
				g.setColor( 0 );
			}


			int tabIndex;
			if( ( tabIndex = getItem( index ).indexOf( "\t" ) ) != -1 )
			{
				String piImageIndex = getItem( index ).substring( 0, tabIndex );
				String text = getItem( index ).substring( tabIndex + 1 );
				
				int imageIndex = Integer.parseInt( piImageIndex, 10 );
				g.drawImage( getImage( imageIndex ), x + alignX + padding, y + (index - scrollOffset) * rowHeight + alignY + spacing + 2, Graphics.TOP | Graphics.LEFT);
				g.drawString( text, x + 16 + alignX + (2*padding), y + (index - scrollOffset) * rowHeight + alignY + spacing , Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.drawString( getItem( index ), x + alignX + padding, y + (index - scrollOffset) * rowHeight + alignY + spacing, Graphics.TOP | Graphics.LEFT);
			}
		}

		// Paint box border
		if( needsRefresh )
		{
			// The border, drawn only when needsRefresh is set, leaves the bottom 23 pixels of the
			// height outside the frame.
			g.setColor( ThemedCanvas.colorText );
			g.drawRect( x + 1, y + 1, width - 3,  height - 3 - 23 );
			if( focused )
			{
				g.setColor( ThemedCanvas.colorAlert );
			}
			else
			{
				g.setColor( color );
			}
			g.drawRect( x, y, width - 1,  height - 1 - 23 );
		}
	}
}
