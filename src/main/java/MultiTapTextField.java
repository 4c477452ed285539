/*
 * Keypad text field with two modes. Mode 0 inserts digits, '#' and '*' as typed. Mode 1 does
 * multi-tap: repeated presses of one key replace the character before the cursor with the key's
 * next letter, until a 1000 ms timer clears lastKey. The cursor is a line index plus an offset
 * into lineStarts. Each edit resets the text, rebuilds the cached layout, and only then moves the
 * cursor and notifies the owning FilterPanel. Text is capped at maxLength.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;

public final class MultiTapTextField extends ListItem
{
	private int maxLength;
	private int mode;

	/**
	 * The absolute text position is lineStarts[cursorIndex] + cursorOffset.
	 */
	private int cursorIndex;
	private int cursorOffset;

	private Timer commitTimer;
	
	public FilterPanel owner;

	/**
	 * lastKey is -1 when no letter is pending. multiTapIndex is the position of the shown letter
	 * within that key's letters.
	 */
	public int multiTapIndex;
	public int lastKey;

	public MultiTapTextField( int maxLength, int mode )
	{
		super();
		this.maxLength = maxLength;
		this.mode = mode;

		cursorOffset = 0;
		cursorIndex = 0;
		lastKey = -1;
		multiTapIndex = 0;
		topLevel = true;
	}
	public final void paint( Graphics2 g )
	{
		super.paint( g );

		int lineHeight = font.getHeight();

		g.setColor( 0x666666 );

		int[] pos = getAbsolutePosition();
		// A one-pixel bar placed after the text that precedes the cursor on its line.
		g.fillRect( 
		endX + font.stringWidth( text.substring( lineStarts[cursorIndex], lineStarts[cursorIndex] + cursorOffset ) ), 
		pos[1] + cursorIndex * lineHeight, 1, lineHeight
		);
	}
	/**
	 * Resets the cursor to the start and drops any pending letter. With maxLength 10,
	 * "ABCDEFGHIJKL" is stored as "ABCDEFGHIJ".
	 */
	public final void setText( String value )
	{
		cursorOffset = 0;
		cursorIndex = 0;
		lastKey = -1;
		multiTapIndex = 0;


		if( value == null ) value = "";
		if( value.length() > maxLength )
			super.setText( value.substring( 0, maxLength ) );
		else super.setText( value );
	}
	public final boolean handleKey( int keyCode )
	{
		switch( keyCode )
		{
			// -8 is the clear / backspace key
			case -8:
			deleteChar();
			return true;

			case Canvas.KEY_POUND:
			if( mode == 0 ) insertText( "#" );
			else if( mode == 1 ) pressKey( 10 );
			return true;

			case Canvas.KEY_STAR:
			if( mode == 0 ) insertText( "*" );
			else if( mode == 1 ) pressKey( 11 );
			return true;

			case Canvas.KEY_NUM0:
			if( mode == 0 ) insertText( "0" );
			else if( mode == 1 ) pressKey( 0 );
			return true;

			case Canvas.KEY_NUM1:
			if( mode == 0 ) insertText( "1" );
			else if( mode == 1 ) pressKey( 1 );
			return true;

			case Canvas.KEY_NUM2:
			if( mode == 0 ) insertText( "2" );
			else if( mode == 1 ) pressKey( 2 );
			return true;

			case Canvas.KEY_NUM3:
			if( mode == 0 ) insertText( "3" );
			else if( mode == 1 ) pressKey( 3 );
			return true;

			case Canvas.KEY_NUM4:
			if( mode == 0 ) insertText( "4" );
			else if( mode == 1 ) pressKey( 4 );
			return true;

			case Canvas.KEY_NUM5:
			if( mode == 0 ) insertText( "5" );
			else if( mode == 1 ) pressKey( 5 );
			return true;

			case Canvas.KEY_NUM6:
			if( mode == 0 ) insertText( "6" );
			else if( mode == 1 ) pressKey( 6 );
			return true;

			case Canvas.KEY_NUM7:
			if( mode == 0 ) insertText( "7" );
			else if( mode == 1 ) pressKey( 7 );
			return true;

			case Canvas.KEY_NUM8:
			if( mode == 0 ) insertText( "8" );
			else if( mode == 1 ) pressKey( 8 );
			return true;

			case Canvas.KEY_NUM9:
			if( mode == 0 ) insertText( "9" );
			else if( mode == 1 ) pressKey( 9 );
			return true;

			default:
			break;
		}

		// Keys that are not keypad codes are read as game actions for cursor movement and
		// deletion.
		int gameAction = ( (Canvas)GameCanvas.instance ).getGameAction( keyCode );
		switch( gameAction )
		{
			case Canvas.UP:
			if( cursorIndex > 0 )
			{
				cursorIndex--;
				// Moving up clamps the offset to the length of the line above.
				int charWidth = lineStarts[cursorIndex + 1] - lineStarts[cursorIndex];
				if( cursorOffset > charWidth ) cursorOffset = charWidth;
			}
			return true;

			case Canvas.LEFT:
			deleteChar();
			return true;

			case Canvas.RIGHT:
			moveCursor( true );
			return true;

			case Canvas.DOWN:

			if( cursorIndex < lineCount - 1 )
			{
				cursorIndex++;
				int charWidth = ( cursorIndex + 1 == lineCount ? text.length() : lineStarts[cursorIndex + 1] ) - lineStarts[cursorIndex];
				if( cursorOffset > charWidth ) cursorOffset = charWidth;
			}
			return true;

			default:
			break;
		}

		// A typed character in mode 1 is inserted uppercased as a finished letter. insertChar
		// clears the pending state.
		if( mode == 1 && acceptsChar( (char)keyCode ) )
			insertChar( Character.toUpperCase( (char)keyCode ) );

		return false;
	}
	private void deleteChar()
	{
		lastKey = -1;
		multiTapIndex = 0;

		// With nothing before the cursor there is nothing to delete.
		if( cursorIndex == 0 && cursorOffset == 0 ) return;

		int offset = lineStarts[cursorIndex] + cursorOffset;

		String newValue = text.substring( 0, offset - 1 ) + text.substring( offset );

		super.setText( newValue );
		// lineStarts must be rebuilt before moveCursor reads it for the new text.
		resetCachedHeight();
		moveCursor( false );

		if( owner != null ) owner.applyFilter();
	}
	private void insertText( String additional )
	{
		// An insert that would exceed maxLength is dropped whole.
		if( text.length() + additional.length() > maxLength ) return;

		int offset = lineStarts[cursorIndex] + cursorOffset;

		String newValue = text.substring( 0, offset ) + additional + text.substring( offset );

		super.setText( newValue );
		resetCachedHeight();
		moveCursor( true );

		if( owner != null ) owner.applyFilter();
	}
	// Replaces the character before the cursor, used while cycling through a key's letters.
	private void replaceText( String additional )
	{
		// The replaced character is subtracted, so cycling a letter at full length is still
		// allowed.
		if( text.length() - 1 + additional.length() > maxLength ) return;

		int offset = lineStarts[cursorIndex] + cursorOffset;

		String newValue = text.substring( 0, offset - 1 ) + additional + text.substring( offset );

		super.setText( newValue );
		resetCachedHeight();
		// Steps back over the removed character, then forward once for each inserted one.
		moveCursor( false );

		for( int i = 0; i < additional.length(); i++ )
			moveCursor( true );

		if( owner != null ) owner.applyFilter();
	}
	private void moveCursor( boolean forward )
	{
		if( forward )
		{
			// The last line has no next line start, so its length runs to the end of the text.
			int charWidth = ( cursorIndex + 1 == lineCount ? text.length() : lineStarts[cursorIndex + 1] ) - lineStarts[cursorIndex];
			if( cursorOffset < charWidth )
			{
				cursorOffset++;
				return;
			}

			if( cursorIndex < lineCount - 1 )
			{
				cursorIndex++;
				// Offset 1 places the cursor just after the first character of the next line.
				cursorOffset = 1;
			}
		}
		else
		{
			// On lines after the first, offset 1 jumps to the end of the previous line instead of
			// going to 0.
			if( cursorOffset > 1 || ( cursorOffset == 1 && cursorIndex == 0 ) )
			{
				cursorOffset--;
				return;
			}

			if( cursorIndex > 0 )
			{
				cursorIndex--;
				cursorOffset = lineStarts[cursorIndex + 1] - lineStarts[cursorIndex];
			}
		}
	}
	public final String getText()
	{
		return text;
	}
	private synchronized void pressKey( int keyCode )
	{
		// Pressing a different key ends the pending letter, so the branch below inserts a fresh
		// one.
		if( keyCode != lastKey &&  lastKey >= 0 )
			commitPending();
		if( lastKey >= 0 )
		{
			multiTapIndex++;

			// Wraps the cycle. For a key with 3 letters, index 2 goes back to 0.
			if( multiTapIndex >= ListItem.keyLetters[keyCode].length() )
				multiTapIndex = 0;

			replaceText( ListItem.keyLetters[lastKey].substring( multiTapIndex, multiTapIndex + 1 ) );
		}
		else 
		{
			multiTapIndex = 0;
			insertText( ListItem.keyLetters[keyCode].substring( multiTapIndex, multiTapIndex + 1 ) );
		}

		// Only the most recent press keeps a live timer, so the pending letter ends 1000 ms after
		// the last press.
		if( commitTimer != null )
			commitTimer.cancel();

		commitTimer = new Timer();
		commitTimer.schedule( new DelayedTask( DelayedTask.kind_flush_multitap, this ), 1000L );
		lastKey = keyCode;
	}
	private void insertChar( char c )
	{
		insertText( ( new StringBuffer() ).append( c ).toString() );

		lastKey = -1;
		multiTapIndex = 0;
	}
	private void commitPending()
	{
		lastKey = -1;
		multiTapIndex = 0;
	}
	public final boolean acceptsChar( char c )
	{
		// Mode 0 takes digits only. Mode 1 takes any uppercased character found in a keyLetters
		// entry or in the second string of an accentGroups entry.
		if( mode == 0 ) return Character.isDigit( c );

		c = Character.toUpperCase( c );
		for( int i = 0; i < ListItem.keyLetters.length; i++ )
			if( ListItem.keyLetters[i].indexOf( c ) >= 0 ) return true;

		for( int i = 0; i < ListItem.accentGroups.length; i++ )
			if( ListItem.accentGroups[i][1].indexOf( c ) >= 0 ) return true;
		return false;
	}
}
