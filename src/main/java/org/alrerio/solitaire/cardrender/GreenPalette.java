package org.alrerio.solitaire.cardrender;

import android.graphics.Color;

import org.alrerio.solitaire.Card.Suit;
import org.alrerio.solitaire.CardStyle;

/**
 * Light theme: pale faces and slots on a mid-green table.
 */
public class GreenPalette implements CardStyle
{
	@Override
	public int getBackgroundColor ( )
	{
		return Color.argb( 255, 0, 96, 0 );
	}
	
	@Override
	public int getOctagonFillColor ( ) { return Color.argb( 32, 0, 0, 0 ); }
	@Override
	public int getOctagonStrokeColor ( ) { return Color.argb( 255, 0, 72, 0 ); }
	
	@Override
	public int getSlotFillColor ( ) { return Color.argb( 255, 220, 220, 220 ); }
	@Override
	public int getSlotStrokeColor ( ) { return Color.argb( 255, 64, 64, 64 ); }
	
	@Override
	public int getBackPatternColor ( ) { return Color.argb( 255, 80, 80, 200 ); }
	
	@Override
	public int getFaceFillColor ( ) { return Color.argb( 255, 240, 240, 240 ); }
	@Override
	public int getFaceStrokeColor ( ) { return Color.argb( 255, 64, 64, 64 ); }
	
	@Override
	public int getSuitColor ( Suit s )
	{
		switch ( s )
		{
			case SPADES:
			case CLUBS:
				return Color.argb( 255, 32, 32, 32 );
				
			case HEARTS:
			case DIAMONDS:
				return Color.argb( 255, 224, 0, 0 );
		}
		
		// Reached only if Suit gains a value that neither case covers.
		throw new IllegalStateException( );
	}
}
