/*
 * Keeps a check or radio state for each list item in a Vector beside the inherited items, draws a
 * state icon before each row, and changes those states from key presses or setChecked. Bit 0 of
 * flags picks radio mode, where checking an item clears the first checked one, over check-box
 * mode, where items toggle on their own. With singleSelect the list shrinks to one row showing the
 * checked item when it loses focus and grows back when it gains focus, recomputing its height and
 * asking the parent to relayout. Key presses that change a state repaint the list and are then
 * reported to the parent through onWidgetEvent.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** A scrolling list of check boxes or radio buttons. */
public final class ChoiceList extends ListBox
{
  /** Control flags. */
  private byte flags;

  /** Whether the list shows a single row while it has no focus. */
  private boolean singleSelect;

  /** Saved visible item count. */
  private int savedCount;

  /** Check state of each item. */
  private Vector checks;

  /**
   * Creates a check box or radio button list.
   *
   * @param parent parent
   * @param flags  control flags
   * @param count  number of visible items
   */
  public ChoiceList( ThemedCanvas parent, byte flags, int count )
  {
    this.parent = parent;
    // flags is zero before this, so the OR just stores the given flags; bit 0 selects radio mode
    // in loadImages, setChecked and handleKey.
    this.flags |= flags;
    this.checks = new Vector();
    this.padding = 1;
    this.spacing = 1;
    // Row height is the text baseline plus both spacings plus 2, so a baseline of 12 with spacing
    // 1 gives 16.
    this.rowHeight = (byte)( textBaseline + 2 * spacing + 2 );
    // Height holds the rows, alignY above and below, and 23 more pixels; 3 rows of 16 with alignY
    // 2 give 48 + 4 + 23 = 75.
    this.height = ( count * rowHeight ) + ( 2 * alignY ) + 23;
    this.visibleCount = count;
    this.savedCount = count;
    loadImages();
  }

  /**
   * Creates a check box or radio button list.
   *
   * @param parent       parent
   * @param flags        control flags
   * @param count        number of visible items
   * @param titleChanged layout flag that selects the taller row and box height
   * @param singleSelect whether the list shows a single row while it has no focus
   */
  public ChoiceList( ThemedCanvas parent, byte flags, int count, boolean titleChanged,
      boolean singleSelect )
  {
    this.parent = parent;
    this.flags |= flags;
    this.checks = new Vector();
    this.padding = 8;
    this.spacing = 1;
    // titleChanged adds one pixel to each row, and below it adds 23 to the box height instead of
    // subtracting 3.
    if( titleChanged )
    {
      this.rowHeight = (byte)( textBaseline + 2 * spacing + 2 );
    }
    else
    {
      this.rowHeight = (byte)( textBaseline + 2 * spacing + 1 );
    }

    this.savedCount = count;
    this.titleChanged = titleChanged;

    // A single-select list starts with one row showing, while savedCount keeps the full count for
    // when it gains focus.
    if( singleSelect )
    {
      this.singleSelect = singleSelect;
      this.visibleCount = 1;
    }
    else
    {
      this.visibleCount = count;
    }

    if( titleChanged )
    {
      this.height = ( visibleCount * rowHeight ) + ( 2 * alignY ) + 23;
    }
    else
    {
      this.height = ( visibleCount * rowHeight ) + ( 2 * alignY ) - 3;
    }

    loadImages();
  }

  /** Sets whether this list box has input focus. */
  public final void setFocused( boolean focused )
  {
    // The list is resized only for a single-select list whose focus really changes; otherwise only
    // the flag is stored and its slot repainted.
    if( singleSelect && this.focused != focused )
    {
      if( focused )
      {
        // Gaining focus restores the full row count and scrolls back to the first item.
        this.visibleCount = savedCount;
        this.scrollOffset = 0;
      }
      else
      {
        // The current row count is saved before collapsing so that the next focus gain restores
        // it.
        this.savedCount = this.visibleCount;
        this.visibleCount = 1;
        // The collapsed row shows the first checked item, or the first item when none is checked,
        // and that item becomes the selection.
        this.scrollOffset = Math.max(0, firstCheckedIndex());
        this.selectedIndex = this.scrollOffset;
      }

      // Height uses the same formulas as the second constructor, so it follows the new
      // visibleCount, and the parent is asked to reset its layout and repaint because the size
      // changed.
      if( titleChanged )
      {
        this.height = ( visibleCount * rowHeight ) + ( 2 * alignY ) + 23;
      }
      else
      {
        this.height = ( visibleCount * rowHeight ) + ( 2 * alignY ) - 3;
      }

      parent.resetLayout();
      parent.invalidateAll();
      this.focused = focused;
    }
    else
    {
      this.focused = focused;
      parent.markDirty( slot );
    }
  }

  /** Loads static images. */
  private void loadImages()
  {
    Vector images = new Vector();
    try
    {
      // A clear bit 0 loads check-box images and a set bit loads radio images; paintContent draws
      // the first of the pair for unchecked and the second for checked.
      if( ( flags & 1 ) == 0 )
      {
        images.addElement( Image.createImage( "/Image/check1.png" ) );
        images.addElement( Image.createImage( "/Image/check2.png" ) );
      }
      else
      {
        images.addElement( Image.createImage( "/Image/radio1.png" ) );
        images.addElement( Image.createImage( "/Image/radio2.png" ) );
        // In radio mode a true entry is stored before any item exists, so the first item added
        // reads as checked, and checks holds one more entry than there are items until clear
        // empties it.
        this.checks.addElement( new Boolean( true ) );
      }
      addImages( images );
    }
    catch( IOException ex )
    {
      // If either image fails to load, addImages is not called and in radio mode no initial true
      // entry is stored.
      return;
    }
  }

  public final void addItem( String item )
  {
    super.addItem( item );
    // Each new item starts unchecked, which keeps checks aligned with the items.
    checks.addElement( new Boolean( false ) );
  }

  public final void clear()
  {
    super.clear();
    checks.removeAllElements();
  }

  public final synchronized void paintContent( Graphics g )
  {
    g.setFont( font );
    super.paintContent( g );
    g.setColor( fillColor );
    // Paints each row in the scroll window, from scrollOffset through scrollOffset + visibleCount
    // - 1, reading both the item and its entry in checks for every index.
    for( int i = scrollOffset; i < visibleCount + scrollOffset; i++ )
    {
      int index;
      // An item of the form N, tab, text gets the state icon, then image N parsed as a decimal
      // number 15 pixels further right, then the text at 30; a non-numeric prefix makes parseInt
      // throw NumberFormatException.
      if( ( index = getItem( i ).indexOf( "\t" ) ) != -1 )
      {
        String piImageIndex = getItem( i ).substring( 0, index );
        String text = getItem( i ).substring( index + 1 );

        int imageIndex = Integer.parseInt( piImageIndex, 10 );
        boolean status = ( ( Boolean )checks.
            elementAt( i ) ).booleanValue();

        // Icons are centred on their row: with rowHeight 16, alignY 2, scrollOffset 1 and i 3, the
        // centre is y + 2 * 16 + 2 + 8 = y + 42.
        if( status )
          g.drawImage( getImage( 1 ), x + alignX + padding,
              y
              + ( i - scrollOffset ) * rowHeight + alignY + rowHeight / 2,
              Graphics.VCENTER | Graphics.LEFT );
        else
          g.drawImage( getImage( 0 ), x + alignX + padding,
              y
              + ( i - scrollOffset ) * rowHeight + alignY + rowHeight / 2,
              Graphics.VCENTER | Graphics.LEFT );

        g.drawImage( getImage( imageIndex ), x + 15 + alignX + padding,
            y
            + ( i - scrollOffset ) * rowHeight + alignY + rowHeight / 2,
            Graphics.VCENTER | Graphics.LEFT );

        // Text is anchored at its top, spacing - 2 pixels below the top edge of the row.
        g.drawString( text, x + 30 + alignX + padding,
            y
            + ( i - scrollOffset ) * rowHeight + alignY + spacing - 2,
            Graphics.TOP | Graphics.LEFT );
      }
      else
      {
        // A plain item has no item image, so its text moves left to the 15-pixel column.
        boolean status = ( ( Boolean )checks.elementAt( i ) ).booleanValue();
        if( status )
          g.drawImage( getImage( 1 ), x + alignX + padding,
              y
              + ( i - scrollOffset ) * rowHeight + alignY + rowHeight / 2,
              Graphics.VCENTER | Graphics.LEFT );
        else
          g.drawImage( getImage( 0 ), x + alignX + padding,
              y
              + ( i - scrollOffset ) * rowHeight + alignY + rowHeight / 2,
              Graphics.VCENTER | Graphics.LEFT );

        g.drawString( getItem( i ), x + 15 + alignX + padding,
            y
            + ( i - scrollOffset ) * rowHeight + alignY + spacing - 2,
            Graphics.TOP | Graphics.LEFT );
      }
    }

    // The highlight band, the repainted selected row and the border are all drawn only while the
    // list has focus.
    if (!focused)
    {
      return;
    }

    // highlight
    int highlightIndex = selectedIndex;
    g.setColor( color );

    // With a background image the band is copied from the same screen position of theme image 5,
    // so the image lines up with the screen; otherwise it is filled in color.
    if (ThemedCanvas.isUsingBackgroundImage())
    {
      g.drawRegion( ThemedCanvas.themeImages[5],
        x + alignX, y + ( highlightIndex - scrollOffset ) * rowHeight + alignY,
        width - 2 * alignX, rowHeight,
        Sprite.TRANS_NONE,
        x + alignX, y + ( highlightIndex - scrollOffset ) * rowHeight + alignY,
        Graphics.TOP | Graphics.LEFT );
    }
    else
    {
      g.fillRect( x + alignX, y + ( highlightIndex - scrollOffset ) * rowHeight + alignY,
          width - 2 * alignX, rowHeight );
    }

    // Paint selected item
    g.setColor( ThemedCanvas.colorAlert );

    int index;
    // The selected row is painted again over the band in colorAlert, with the same layout as the
    // loop above, so its icons and text stay visible.
    if( ( index = getItem( highlightIndex ).indexOf( "\t" ) ) != -1 )
    {
      String piImageIndex = getItem( highlightIndex ).substring( 0, index );
      String text = getItem( highlightIndex ).substring( index + 1 );

      int imageIndex = Integer.parseInt( piImageIndex, 10 );
      boolean status = ( ( Boolean )checks.elementAt( highlightIndex ) ).booleanValue();
      if( status )
        g.drawImage( getImage( 1 ), x + alignX + padding,
            y
            + ( highlightIndex - scrollOffset ) * rowHeight + alignY + rowHeight / 2,
            Graphics.VCENTER | Graphics.LEFT );
      else
        g.drawImage( getImage( 0 ), x + alignX + padding,
            y
            + ( highlightIndex - scrollOffset ) * rowHeight + alignY + rowHeight / 2,
            Graphics.VCENTER | Graphics.LEFT );

      g.drawImage( getImage( imageIndex ), x + 15 + alignX + padding,
          y
          + ( highlightIndex - scrollOffset ) * rowHeight + alignY + rowHeight / 2,
          Graphics.VCENTER | Graphics.LEFT );

      g.drawString( text, x + 30 + alignX + padding,
          y
          + ( highlightIndex - scrollOffset ) * rowHeight + alignY + spacing - 2,
          Graphics.TOP | Graphics.LEFT );
    }
    else
    {
      boolean status = ( ( Boolean )checks.elementAt( highlightIndex ) ).booleanValue();
      if( status )
        g.drawImage( getImage( 1 ), x + alignX + padding,
            y
            + ( highlightIndex - scrollOffset ) * rowHeight + alignY + rowHeight / 2,
            Graphics.VCENTER | Graphics.LEFT );
      else
        g.drawImage( getImage( 0 ), x + alignX + padding,
            y
            + ( highlightIndex - scrollOffset ) * rowHeight + alignY + rowHeight / 2,
            Graphics.VCENTER | Graphics.LEFT );

      g.drawString( getItem( highlightIndex ), x + 15 + alignX + padding,
          y
          + ( highlightIndex - scrollOffset ) * rowHeight
          + alignY + spacing - 2,
          Graphics.TOP | Graphics.LEFT );
    }

    // Paint box border
    if( needsRefresh )
    {
      // With needsRefresh set, an inner frame in colorText and an outer frame one pixel further
      // out are drawn, both sized by getAvailableHeight(true).
      g.setColor( ThemedCanvas.colorText );
      g.drawRect( x + 1, y + 1, width - 3, getAvailableHeight( true ) - 2 );
      if( focused )
      {
        g.setColor( ThemedCanvas.colorAlert );
      }
      else
      {
        g.setColor( color );
      }

      g.drawRect( x, y, width - 1, getAvailableHeight( true ) );
    }
  }

  /**
   * Returns whether an item in the list has been checked.
   *
   * @param index item index to query
   * @return whether item is checked
   */
  public final boolean isChecked( int index )
  {
    // Reads the stored state directly, so an index outside checks makes Vector throw
    // ArrayIndexOutOfBoundsException.
    return ( ( Boolean )checks.elementAt( index ) ).booleanValue();
  }

  /** Return the index of the first checked item in the list, or -1 if none. */
  public final int firstCheckedIndex()
  {
    // Scans only the first getItemCount entries and returns the lowest checked index; setFocused
    // turns the -1 result into 0.
    for( int i = 0; i < getItemCount(); i++ )
    {
      if( isChecked( i ) )
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Sets the check state of an item.
   *
   * @param index   item index
   * @param checked whether item is checked
   */
  public final void setChecked( int index, boolean checked )
  {
    // In radio mode the checked argument is ignored: with B of A, B, C checked, setChecked(2,
    // false) clears B and checks C.
    if( ( flags & 1 ) != 0 )
    {
      // The scan stops at the first checked entry, so at most one earlier state is cleared.
      for( int i = 0; i < getItemCount(); i++ )
      {
        if( isChecked( i ) )
        {
          // A state is replaced by removing it and inserting the new one at the same index, so the
          // other indices stay where they were.
          checks.removeElementAt( i );
          checks.insertElementAt( new Boolean( false ), i );
          break;
        }
      }
      checks.removeElementAt( index );
      checks.insertElementAt( new Boolean( true ), index );
    }
    else
    {
      checks.removeElementAt( index );
      checks.insertElementAt( new Boolean( checked ), index );
    }

    // A collapsed single-select list scrolls to the changed item and selects it, so its one
    // visible row shows that item.
    if( singleSelect && !focused )
    {
      scrollOffset = index;
      selectedIndex = scrollOffset;
    }
  }

  public final void handleKey( int keyCode )
  {
    switch( keyCode )
    {
      // Key -7 only reports index -1 to the parent and changes no state.
      case -7:
        parent.onWidgetEvent( this, -1, true );
        break;

      case -6:
      case -5: // toggle the highlighted item and report it
      {
        if( ( flags & 1 ) != 0 )
        {
          // make sure the highlighted item is the only one checked
          for( int i = 0; i < getItemCount(); i++ )
          {
            if( isChecked( i ) )
            {
              checks.removeElementAt( i );
              checks.insertElementAt( new Boolean( false ), i );
              break;
            }
          }
          checks.removeElementAt( selectedIndex );
          checks.insertElementAt( new Boolean( true ), selectedIndex );
        }
        else
        {
          Boolean status = ( Boolean )checks.elementAt( selectedIndex );
          checks.removeElementAt( selectedIndex );
          checks.insertElementAt( new Boolean( !status.booleanValue() ),
              selectedIndex );
        }

        // In layout mode 5 the parent is asked to show this widget as an overlay instead of
        // repainting its slot; after either, the parent is told the changed index.
        if( layoutMode == 5 )
        {
          parent.showOverlay( this );
        }
        else
        {
          parent.markDirty( slot );
        }

        parent.onWidgetEvent( this, selectedIndex, true );
        break;
      }

      case -4:
      case -3:
      {
        // Keys -4 and -3 are passed to the parent with the key code itself as the index.
        parent.onWidgetEvent( this, keyCode, true );
        break;
      }

      case '1': // number keys check the matching radio item
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
      {
        if( ( flags & 1 ) != 0 )
        {
          // Digits act only in radio mode: key 3 selects index 2 if there are at least three items
          // and that item is not already both selected and checked, so repeating the same digit
          // sends no second event.
          if( ( keyCode - '1' ) < getItemCount()
              &&
              ( selectedIndex != keyCode - '1'
                  || !isChecked( selectedIndex ) ) )
          {
            selectedIndex = keyCode - '1';
            setChecked( selectedIndex, true );
            parent.onWidgetEvent( this, selectedIndex, true );
          }
        }
        break;
      }
      default:
        super.handleKey( keyCode );
    }
  }
}
