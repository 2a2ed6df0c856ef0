package org.alrerio.solitaire.cardrender;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;

import org.alrerio.solitaire.Card;
import org.alrerio.solitaire.Card.Rank;
import org.alrerio.solitaire.Card.Suit;
import org.alrerio.solitaire.CardStyle;
import org.alrerio.solitaire.CardTheme;

/**
 * Base for card themes that render every bitmap once per card size and then only blits the cached
 * bitmaps. Subclasses supply the three create methods, which may read width and height.
 */
public abstract class BaseCardRenderer implements CardTheme
{
	protected BaseCardRenderer ( CardStyle style )
	{
		this.style = style;
	}
	
	@Override
	public CardStyle getPalette ( )
	{
		return style;
	}
	
	@Override
	public void setCardSize ( int width, int height )
	{
		// Same size means the cached bitmaps still fit, so nothing is rebuilt.
		if ( width == this.width && height == this.height )
			return;
		
		this.width  = width;
		this.height = height;
		
		// create base bitmaps
		emptyAnchorBitmap = createEmptyAnchor( );
		cardBackBitmap = createSlot( );
		
		// create face bitmaps
		faceBitmaps = new ArrayList( Suit.values( ).length * Rank.values( ).length );
		
		// add(index, …) needs index == size() at each step. Suits outer and ranks inner in ordinal
		// order give exactly 0, 1, 2, …; any other loop order throws.
		for ( Suit suit : Suit.values( ) )
		{
			int suit_offset = suit.ordinal( ) * Rank.values( ).length;
			
			for ( Rank rank : Rank.values( ) )
			{
				int rank_offset = rank.ordinal( );
				Bitmap face     = createFace( suit, rank );
				
				faceBitmaps.add( rank_offset + suit_offset, face );
			}
		}
	}
	
	@Override
	public void drawEmptyAnchor ( Canvas canvas, float x, float y )
	{
		canvas.drawBitmap( emptyAnchorBitmap, x, y, null );
	}
	
	@Override
	public void drawCardBack ( Canvas canvas, float x, float y )
	{
		canvas.drawBitmap( cardBackBitmap, x, y, null );
	}
	
	@Override
	public void drawCardFace ( Canvas canvas, float x, float y, Card card )
	{
		// Must match the layout built in setCardSize: suit ordinal times the rank count, plus rank
		// ordinal. With 13 ranks, suit 2 and rank 4 give index 30.
		int index = card.getSuit( ).ordinal( ) * Rank.values( ).length + card.getRank( ).ordinal( );
		
		canvas.drawBitmap( (Bitmap) faceBitmaps.get( index ), x, y, null );
	}
	
	
	protected abstract Bitmap createFace ( Suit suit, Rank rank );
	protected abstract Bitmap createEmptyAnchor ( );
	protected abstract Bitmap createSlot ( );
	
	
	protected CardStyle    style;
	
	protected int width;
	protected int height;
	
	private Bitmap emptyAnchorBitmap;
	private Bitmap cardBackBitmap;
	private ArrayList faceBitmaps;
	
}
