/**
 * List row for one message. It is read from and written to a Packet with the same attribute ids in
 * both directions.
 */
public final class ContactRow extends ListItem
{
  private static boolean initialized = false;
  private static int dimColor = 0x999999;
  private static int accentColor = 0xaec18a;                            
  public boolean outgoing;
  /**
   * fromMessage sets this to 1 instead of reading it, while toMessage writes it under id 208.
   */
  public int recordType = 0;
  public String messageId = "";
  public String sender = "";
  public String recipient = "";
  public ContactProfile profile = null;
  public int index = 0;
  /**
   * Stored as long but read with readInt and written with an (int) cast, so only 32-bit values
   * survive a round trip. Zero means the event has not happened yet.
   */
  public long sentTime = 0;
  public long receivedTime = 0;
  public long readTime = 0;
  public boolean unsent;

  /**
   * Icons and flags are not set here. resetCachedHeight derives them from sender, so it must run
   * before painting.
   */
  public ContactRow() 
  { 
    super();
    if( !initialized ) initialized = true;

    this.normalBackColor = -1;
    this.activeTextColor = -1;
    this.activeBackColor = 0xaeec37;
    topLevel = true;
    super.text = "";
    maxLines = 2;
    textAlign = 20;
    leftIconAlign = 36;
    rightIconAlign = 36;
  }
  /**
   * Takes the parent's width, picks the outgoing or incoming layout, and lets the base class
   * compute the height. It then makes sure there is room for every line plus 4 pixels. For 2 lines
   * in a 12-pixel font the minimum is 28, so a base height of 24 is raised to 28.
   */
  public final void resetCachedHeight()
  {
    if( parent != null ) width = parent.width;

    // A sender of "0" marks an outgoing row with a right icon. Its text stays red until
    // sentTime is non-zero.
    if( "0".equals( sender ) )
    {
      outgoing = true;
      rightIconAlign = 40;
      defaultFlags = flagBackground | flagRightIcon;
      activeFlags = flagBackground | flagRightIcon;
      normalTextColor = ( sentTime == 0 ? 0xff0000 : 0x666666 );
      rightIconIndex = 802;
    }
    else
    {
      outgoing = false;
      leftIconAlign = 36;
      defaultFlags = flagBackground | flagLeftIcon;
      activeFlags = flagBackground | flagLeftIcon;
      // An incoming row stays in color 0 until readTime is set, then uses the same dimmed color as
      // a sent outgoing row.
      normalTextColor = ( readTime == 0 ? 0 : 0x666666 );
      // Without a profile no left icon is drawn. Otherwise the icon id is profile.messageIconIndex.
      if( profile == null )
      {
        defaultFlags = flagBackground;
        activeFlags = flagBackground;
      }
      else if( profile != null ) leftIconIndex = profile.messageIconIndex;
    }

    super.resetCachedHeight();
    int quatity = lineCount * font.getHeight();
    if( quatity + 4 > cachedHeight ) cachedHeight = quatity + 4;
  }
  /**
   * Chooses the flags and colors for the focus state, then draws in layers: the background with
   * corner images, the left icon, the text, the right icon, and a focus marker last.
   */
  public final void paintContent( Graphics2 g )
  {
    int[] pos = getAbsolutePosition();
    int baseX = pos[0];
    int baseY = pos[1];
    int lx = baseX;
    int ly = baseY;
    int flags, fg, bg;

    if( focused )
    {
      flags = activeFlags;
      fg = activeTextColor;
      bg = activeBackColor;
      // Focused rows swap icon indexes here, and the unfocused branch restores them, so each paint
      // leaves them matching the current focus.
      if( outgoing )
        rightIconIndex = 803;
      else if( profile != null && profile.messageIconIndex == 800 )
        leftIconIndex = 801;
    }
    else
    {
      if( outgoing )
        rightIconIndex = 802;
      else if( profile != null ) leftIconIndex = profile.messageIconIndex;
      flags = defaultFlags;
      fg = normalTextColor;
      bg = normalBackColor;
    }

    g.setFont( font );


    if( ( flags & flagBackground ) == flagBackground )
    {
      // corner images of the row background
      int topRight = 703;
      int topLeft = 702;
      int bottomRight = 701;
      int bottomLeft = 700;
      if( focused )
      {
        g.setColor( accentColor );
        // The accent is filled first so that the background fill and the corner icons are layered
        // over it.
        g.fillRect( baseX, baseY + 2, width, getLayoutHeight() - 2 );
        topRight = 707;
        topLeft = 706;
        bottomRight = 705;
        bottomLeft = 704;
      }

      g.setColor( bg );
      int w;
      // Outgoing rows end their background 4 pixels before the right icon, and the four vertical
      // lines fill that gap.
      if( outgoing )
      {
        // For width 240 and a 20-pixel right icon, w is 220, the fill is 216 wide, and the gap
        // lines are drawn at x 219 to 216.
        w = width - ByteCodec.getIconWidth( rightIconIndex );

        g.fillRect( baseX, baseY + 2, w - 4, getLayoutHeight() - 3 );

        g.drawLine( w - 1, baseY + 6, w - 1, baseY + getLayoutHeight() - 5 );
        g.drawLine( w - 2, baseY + 6, w - 2, baseY + getLayoutHeight() - 5 );
        g.drawLine( w - 3, baseY + 6, w - 3, baseY + getLayoutHeight() - 5 );
        g.drawLine( w - 4, baseY + 6, w - 4, baseY + getLayoutHeight() - 5 );

        g.setColor( dimColor );
        g.drawLine( baseX, baseY + getLayoutHeight() - 1, w - 4, baseY + getLayoutHeight() - 1 );

        g.drawIcon( topRight, w - ByteCodec.getIconWidth( topRight ), baseY + 2 );

        g.drawIcon( bottomRight, w - ByteCodec.getIconWidth( bottomRight ), baseY + getLayoutHeight() - ByteCodec.getIconHeight( bottomRight ) );
      }
      else
      {
        // Mirrors the outgoing layout: the background starts 4 pixels past the left icon, and the
        // gap lines fill those 4 pixels.
        w = ByteCodec.getIconWidth( leftIconIndex );
        g.fillRect( baseX + w + 4, baseY + 2, width - w, getLayoutHeight() - 3 );

        g.drawLine( baseX + w, baseY + 6, baseX + w, baseY + getLayoutHeight() - 5 );
        g.drawLine( baseX + w + 1, baseY + 6, baseX + w + 1, baseY + getLayoutHeight() - 5 );
        g.drawLine( baseX + w + 2, baseY + 6, baseX + w + 2, baseY + getLayoutHeight() - 5 );
        g.drawLine( baseX + w + 3, baseY + 6, baseX + w + 3, baseY + getLayoutHeight() - 5 );

        g.setColor( dimColor );
        g.drawLine( baseX + w + 4, baseY + getLayoutHeight() - 1, width, baseY + getLayoutHeight() - 1 );

        g.drawIcon( topLeft, baseX + w, baseY + 2 );
        g.drawIcon( bottomLeft, baseX + w, baseY + getLayoutHeight() - ByteCodec.getIconHeight( bottomLeft ) );
      }



    }


    if( ( flags & flagLeftIcon ) == flagLeftIcon && leftIconIndex != -1 )
    {
      drawIcon( g, leftIconIndex, baseX, baseY, leftIconAlign );


      // Shifts the origin so the text and right icon start after the left icon.
      baseX += ByteCodec.getIconWidth( leftIconIndex );
    }

    g.setColor( fg );
    drawLines( g, baseX, baseY + 2, textAlign );

    if( ( flags & flagRightIcon ) == flagRightIcon && rightIconIndex != -1 )
      drawIcon( g, rightIconIndex, baseX, baseY, rightIconAlign );

    if( !focused ) return;
    // Drawn at the saved, unshifted origin, so the left icon does not move it.
    drawIcon( g, 19, lx, ly, 10 );
  }
  /**
   * Every attribute is optional, and a missing id leaves the field at its default. Any exception
   * during reading becomes an IllegalArgumentException, and the original cause is dropped.
   */
  public final static ContactRow fromMessage( Packet message )
  {
    try
    {
      DataValue attribute;
      ContactRow contact = new ContactRow();

      contact.recordType = 1;

      if( ( attribute = message.get( (short)401 ) ) != null )
        contact.messageId = attribute.readString();

      if( ( attribute = message.get( (short)203 ) ) != null )
        contact.sender = attribute.readString();

      if( ( attribute = message.get( (short)200 ) ) != null )
        contact.recipient = attribute.readString();

      if( ( attribute = message.get( (short)207 ) ) != null )
        contact.setText( attribute.readString() );


      if( ( attribute = message.get( (short)205 ) ) != null )
        contact.sentTime = attribute.readInt();

      if( ( attribute = message.get( (short)204 ) ) != null )
        contact.receivedTime = attribute.readInt();

      if( ( attribute = message.get( (short)206 ) ) != null )
        contact.readTime = attribute.readInt();

      return contact;
    }
    catch( Exception ex ){ throw new IllegalArgumentException( "Incorrect message format" ); }
  }
  /**
   * Every field is written every time, including empty strings and zero times, so the reader
   * always finds each id.
   */
  public final Packet toMessage()
  {
    Packet message = new Packet( (short)302 );

    message.add( new DataValue( (short)208 ).writeInt( recordType ) );

    message.add( new DataValue( (short)401 ).writeString( messageId ) );
    message.add( new DataValue( (short)203 ).writeString( sender ) );
    message.add( new DataValue( (short)200 ).writeString( recipient ) );
    message.add( new DataValue( (short)207 ).writeString( super.text ) );

    message.add( new DataValue( (short)205 ).writeInt( (int)sentTime ) );
    message.add( new DataValue( (short)206 ).writeInt( (int)readTime ) );
    message.add( new DataValue( (short)204 ).writeInt( (int)receivedTime ) );

    return message;
  }
}
