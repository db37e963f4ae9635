package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** A popup dialog. */
public final class ConfirmDialog extends Widget
{
	/** Text to show in the left side of the command bar.
	 * Pressing the SoftKey1 button calls the parent's onWidgetEvent with index 1.
	 */
	public String leftLabel = "";

	/** Text to show in the right side of the command bar.
	 * Pressing the SoftKey2 button calls the parent's onWidgetEvent with index 0.
	 */
	public String rightLabel = "";

	/** Text to display on the screen. */
	private String message = "";

	/** Screen width when this dialog is visible. */
	public int screenWidth = 0;
	/** Screen height when this dialog is visible. */
	public int screenHeight = 0;

	/** Distance between baseline of font and baseline of next line. */
	public byte lineSpacing = (byte)( font.getBaselinePosition() + 1 );
	/** Horizontal offset of the message text. */
	public byte frameIndex = 1;
	/** Vertical spacing just above text. */
	public byte padding = 2;
	/** Height of a text line including its padding. */
	public byte labelOffset = (byte)( lineSpacing + (2 * padding) );
	/** Dialog type, which selects the command labels. */
	public byte buttonType = 0;

	/** Creates a new instance of ConfirmDialog. */
	public ConfirmDialog()
	{
		visible = false;
	}

	/** Shows up a reference to the parent, the text to display, and the
	 * height of the parent so that this dialog can align itself correctly. 
	 * */
	public final void show( ThemedCanvas parent, String text, byte type, int loopCount )
	{
		this.parent = parent;
		this.message = text;
		// The 23 pixels hold the command bar; e.g. labelOffset 15 and alignY 2 give 15 + 12 + 23 =
		// 50.
		this.height = labelOffset + (6 * alignY) + 23;
		// Places the bottom of the dialog at loopCount; e.g. 320 with height 50 puts y at 270.
		this.y = loopCount - height;
		this.visible = true;

		buttonType = type;

                // Any type other than 0 or 1 keeps the labels from the previous show.
                if( type == 0 )
                {
                  leftLabel = "Yes";
                  rightLabel = "Cancel";
                }
                else if( type == 1 )
                {
                  leftLabel = "";
                  rightLabel = "Back";
                }

		this.message = text;
	}

	public final void onSizeChanged( int w, int h )
	{
		screenWidth = w;
		screenHeight = h;
	}

	public final void paintContent( Graphics g )
	{
		g.setFont( font );

		// Paint background image
		if( !ThemedCanvas.isUsingBackgroundImage() )
		{
			g.setColor( color );
			g.fillRect( x, y, width, height );
			g.setColor( ThemedCanvas.colorSubtext );
			// The command bar spans the bottom 23 pixels of the screen and relies on
			// onSizeChanged; until it is called, both sizes stay 0.
			g.fillRect( 0, screenHeight - 23, screenWidth, 23 );
		}
		else
		{
			Image.createImage( ThemedCanvas.backgroundImage, x, y, width, height, Sprite.TRANS_NONE );
			g.drawRegion( ThemedCanvas.themeImages[colorIndex], x, y, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT );
		}

		// Draw text and dividers
		g.setColor( fillColor );
		// An empty label is not drawn, and handleKey ignores its key.
		if( leftLabel.length() > 0 )
		{
			g.drawString( leftLabel, alignX, screenHeight - 23 + 2, Graphics.TOP | Graphics.LEFT );
		}
		if( rightLabel.length() > 0 )
		{
			g.drawString( rightLabel, screenWidth - alignX, screenHeight - 23 + 2, Graphics.TOP | Graphics.RIGHT );
		}

		g.setColor( ThemedCanvas.colorText );
		// Both frames stop 23 pixels short so they stay clear of the command bar.
		g.drawRect( x, y, width - 1,  height - 1 - 23 );
		g.setColor( ThemedCanvas.colorAlert );
		g.drawRect( x+1, y+1, width - 3,  height - 3 - 23 );

		g.setFont( getFont() );
		g.setColor( fillColor );
		g.drawString( message, x + 3*alignX + frameIndex, y + 3*alignY + padding, Graphics.TOP | Graphics.LEFT );
	}

	public final void handleKey( int keyCode )
	{
		switch( keyCode )
		{
			case -7: // right command
				if( rightLabel.length() > 0 )
				{
					parent.onWidgetEvent( this, 0, true );
				}
				break;

			case -6: // left command
				if( leftLabel.length() > 0 )
				{
					parent.onWidgetEvent( this, 1, true );
				}
				break;
		}
	}
}
