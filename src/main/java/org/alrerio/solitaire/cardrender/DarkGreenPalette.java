package org.alrerio.solitaire.cardrender;

import android.graphics.Color;

import org.alrerio.solitaire.Card.Suit;
import org.alrerio.solitaire.CardStyle;

/**
 * Dark theme. Slot and face use the same fill, so they are told apart by stroke and pattern.
 */
public class DarkGreenPalette implements CardStyle
{
	@Override
	public int getBackgroundColor ( )
	{
		return Color.argb( 0xff, 0, 0x30, 0 );
	}

	@Override
	public int getOctagonFillColor ( )
	{
		// Low alpha lets the table colour show through the empty-anchor octagon.
		return Color.argb( 0x20, 0, 0, 0 );
	}

	@Override
	public int getOctagonStrokeColor ( )
	{
		return Color.argb( 0xff, 64, 144, 64 );
	}

	@Override
	public int getSlotFillColor ( )
	{
		return Color.argb( 0xff, 32, 32, 32 );
	}

	@Override
	public int getSlotStrokeColor ( )
	{
		return Color.argb( 0xff, 128, 128, 128 );
	}

	@Override
	public int getBackPatternColor ( )
	{
		return Color.argb( 0xff, 0x60, 0x60, 0x60 );
	}

	@Override
	public int getFaceFillColor ( )
	{
		return Color.argb( 0xff, 32, 32, 32 );
	}

	@Override
	public int getFaceStrokeColor ( )
	{
		return Color.argb( 0xff, 0x80, 0x80, 0x80 );
	}

	@Override
	public int getSuitColor ( Suit s )
	{
		switch ( s )
		{
			case SPADES:
			case CLUBS:
				return Color.argb( 0xff, 0x90, 0x90, 0x90 );
				
			case HEARTS:
			case DIAMONDS:
				return Color.argb( 0xff, 0xe0, 0x00, 0x00 );				
		}
		
		// Reached only if Suit gains a value that neither case covers.
		throw new IllegalStateException( );
	}
}
