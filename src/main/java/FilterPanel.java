/*
 * Narrows a list screen to items whose label has a word starting with the text typed into a
 * multi-tap filter field. Each edit in the field calls back through its owner into applyFilter.
 * applyFilter hides non-matching items, stores the match position and length as the item's margin,
 * and shows a shared "No Match Found" item when nothing matches. handleKey sends keypad and letter
 * keys to the field and still lets UP and DOWN move through the list. Filtering and resetting do
 * nothing until items is assigned.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class FilterPanel extends GameScreen
{
	public Vector items;
	public String sourceTitle;

	/**
	 * Created once and shared by every panel, so removing it before each pass keeps it from being
	 * counted or added twice.
	 */
	private static ListItem noMatchItem;
	private int matchCount;

	public MultiTapTextField	filterField;

	public FilterPanel( Widget header, Widget body, Widget footer )
	{
		super( header, body, footer );

		sourceTitle = body.text;


		filterField = new MultiTapTextField( 10, 1 );
		filterField.leftIconIndex = 20;
		filterField.leftIconAlign = 5;
		filterField.labelText = "Filter: ";
		filterField.maxLines = 1;
		filterField.boldLabel = true;

		filterField.labelAlign = 4;
		filterField.textAlign = 4;

		filterField.owner = this;

		filterField.activeTextColor = -1;
		filterField.activeBackColor = 0xaeec37;
		filterField.activeFlags = ListItem.flagBackground | ListItem.flagLeftIcon;
		filterField.defaultFlags = ListItem.flagLeftIcon;



		if( noMatchItem == null )
		{
			noMatchItem = new ListItem();
			noMatchItem.setText( "No Match Found" );
		}

		resetFilter();
	}
	public final boolean handleKey( GameCanvas gc, int keyCode )
	{
		switch( keyCode )
		{
			// -8 is the clear / backspace key
			case -8:
			case Canvas.KEY_POUND:
			case Canvas.KEY_STAR:
			case Canvas.KEY_NUM0:
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM9:
			return filterField.handleKey( keyCode );
		}


		// In mode 1 this lets typed letters through, not only keypad codes.
		if( filterField.acceptsChar( (char)keyCode ) )
			return filterField.handleKey( keyCode );

		int gameAction = ( (Canvas)gc ).getGameAction( keyCode );
		// While the field is focused and holds text, all other keys also go to the field. UP and
		// DOWN move the list first.
		if( hasFilterText() && ( (Widget)filterField ).focused )
		{
			switch( gameAction )
			{
				case Canvas.UP:
				case Canvas.DOWN: super.handleKey( gc, keyCode ); break;
				default: break;
			}
			return filterField.handleKey( keyCode );
		}

		return super.handleKey( gc, keyCode );
	}
	public final void applyFilter()
	{
		if( items == null ) return;

		matchCount = 0;
		// Removed first so a leftover placeholder is neither filtered nor duplicated when no item
		// matches again.
		items.removeElement( noMatchItem );


		for( int i = 0; i < items.size(); i++ )
		{
			Widget ce = (Widget)items.elementAt( i );
			int match;
			if( ( match = indexOfMatch( ce.label ) ) >= 0 )
			{
				// For a label "JOHN SMITH" and filter "SM", match is 5 and the margin becomes (5,
				// 2).
				ce.setMargin( match, filterField.getText().length() );
				ce.visible = true;
				matchCount++;
			}
			else
			{
				ce.setMargin( 0, 0 );
				ce.visible = false;
			}
		}


		if( matchCount == 0 )
			items.addElement( noMatchItem );

		// Focus is dropped because the focused item may now be hidden, and then the list is
		// redrawn.
		rootWidget.unfocus();
		Crickee.getController().refreshContactList();
	}
	// Returns the index of the first word starting with the filter text, or -1.
	private int indexOfMatch( String str )
	{
		// Traced for "ANNA BELL" and filter "BE": the first space is at 4, so relativeIndex
		// becomes 5 and "BELL" matches, returning 5. An empty filter matches at 0. Comparison is
		// case-sensitive on the raw strings.
		int offset = 0;
		int relativeIndex = 0;
		if( str != null )
		{
			while( !str.startsWith( filterField.getText() ) )
			{
				offset = str.indexOf( ' ' );
				if( offset < 0 || relativeIndex == str.length() - 1 ) return -1;
				relativeIndex += ( offset + 1 );
				str = str.substring( offset + 1 );
			}
			return relativeIndex;
		}

		return -1;
	}
	/**
	 * Uppercases first, then strips the accent from each character one by one. A null input is
	 * returned as null.
	 */
	public static String normalize( String str )
	{
		if( str == null ) return null;

		str = str.toUpperCase();

		StringBuffer buffer = new StringBuffer();
		for( int i = 0; i < str.length(); i++ )
			buffer.append( ListItem.stripAccent( str.charAt( i ) ) );

		return buffer.toString();
	}
	public final boolean hasFilterText() 
	{
		String str = filterField.getText();
		if( str == null || str.length() <= 0 ) return false;

		return true;
	}
	public final void resetFilter()
	{
		// setText on the field does not call back into applyFilter, so visibility and margins are
		// restored by hand below.
		filterField.setText( "" );

		if( items == null ) return;
		items.removeElement( noMatchItem );

		Enumeration en = items.elements();
		while( en.hasMoreElements() )
		{
			Widget item;
			item = (Widget)en.nextElement();
			item.visible = true;
			item.setMargin( 0, 0 );
		}
	}
}
