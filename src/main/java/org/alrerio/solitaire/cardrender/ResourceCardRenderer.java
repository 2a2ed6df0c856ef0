package org.alrerio.solitaire.cardrender;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.util.Pair;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alrerio.solitaire.Card.Rank;
import org.alrerio.solitaire.Card.Suit;
import org.alrerio.solitaire.CardStyle;
import org.alrerio.solitaire.R;
import org.alrerio.solitaire.utility.PathGraphic;

/**
 * Renderer that draws cards from vector graphics held as resources. It keeps the largest width and
 * height of each group so every rank or suit can be drawn at one shared scale.
 */
public abstract class ResourceCardRenderer extends BaseCardRenderer
{
	public ResourceCardRenderer ( Resources resources, CardStyle style )
	{
		super( style );
		
		this.resources = resources;
		
		faceGraphics = new HashMap( );
		// The constructor loads every graphic once to measure it. The loaded graphics stay in the
		// soft caches for later use.
		faceSize     = computeMaxSize( faceResources, faceGraphics, resources );
		
		smallIconGraphics = new EnumMap( Suit.class );
		smallIconSize     = computeMaxSize( smallSuitIcons, smallIconGraphics, resources );
		
		largeIconGraphics = new EnumMap( Suit.class );
		largeIconSize     = computeMaxSize( largeSuitIcons, largeIconGraphics, resources );
	}
	
	@Override
	public void setCardSize ( int width, int height )
	{
		// These are set before super.setCardSize because it calls the create methods, which read
		// them. With width 300 they come to radius 10, margin 7.5 and stroke 3.
		cornerRadius =  width / 30.0f;
		margin       =  width / 40.0f;
		strokeWidth  =  width / 100.0f;
		
		super.setCardSize( width, height );
	}
	
	/**
	 * Returns the largest width and largest height found in the group, taken independently.
	 * Graphics that fail to load are skipped, so if none load the result stays 0,0.
	 */
	private static PointF computeMaxSize (
		Map resource_ids, Map graphic_cache, Resources resources
	)
	{
		PointF size = new PointF( );
		
		for ( Object obj : resource_ids.entrySet( ) )
		{
			Map.Entry     entry   = (Map.Entry) obj;
			PathGraphic graphic = loadGraphic( entry.getKey( ), graphic_cache, resource_ids, resources );
			
			if ( graphic == null )
				continue;
			
			float w = graphic.getWidth( );
			
			if ( w > size.x )
				size.x = w;
			
			float h = graphic.getHeight( );
			
			if ( h > size.y )
				size.y = h;
		}
		
		return size;
	}
	
	/**
	 * The cache holds soft references, so the collector may drop a graphic under memory pressure
	 * and it is then parsed again here. Returns null when the key has no resource or the parse
	 * fails; a failure is logged and not cached, so it is tried again next time.
	 */
	protected static PathGraphic loadGraphic (
		Object key, Map graphic_cache, Map resource_ids, Resources resources
	)
	{
		
		SoftReference ref    = (SoftReference) graphic_cache.get( key );
		PathGraphic graphic = (PathGraphic)   ( ref == null ? null : ref.get( ) );

		if ( graphic == null )
		{
			try
			{
				Integer res_id = (Integer) resource_ids.get( key );
				
				if ( res_id != null )
					graphic = PathGraphic.load( resources, res_id );
			}
			catch ( PathGraphic.ParseException ex )
			{
				Log.e( "o.i.solitaire", "error loading graphic: " + key, ex );
			}
			
			if ( graphic != null )
				graphic_cache.put( key, new SoftReference( graphic ) );
		}
		
		return graphic;
	}
	
	@Override
	protected Bitmap createEmptyAnchor ( )
	{
		// Octagon inset by margin, with each corner cut diagonally over cornerRadius in both
		// directions.
		Path path = new Path( );
		path.moveTo( margin, margin + cornerRadius );
		path.lineTo( margin + cornerRadius, margin );
		path.lineTo( width - margin - cornerRadius, margin );
		path.lineTo( width - margin, margin + cornerRadius );
		path.lineTo( width - margin, height - margin - cornerRadius );
		path.lineTo( width - margin - cornerRadius, height - margin );
		path.lineTo( margin + cornerRadius, height - margin );
		path.lineTo( margin, height - margin - cornerRadius );
		path.close( );
		
		Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( bitmap );
		Paint paint  = new Paint( Paint.ANTI_ALIAS_FLAG );
		
		paint.setColor( style.getOctagonFillColor( ) );
		paint.setStyle( Paint.Style.FILL );
		// The fill is drawn before the stroke so the outline stays on top. The same order is used
		// in createSlot and createFace.
		canvas.drawPath( path, paint );
		
		paint.setColor( style.getOctagonStrokeColor( ) );
		paint.setStyle( Paint.Style.STROKE );
		paint.setStrokeWidth( strokeWidth );
		canvas.drawPath( path, paint );
		
		return bitmap;
	}
	
	@Override
	protected Bitmap createSlot ( )
	{
		Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( bitmap );
		Paint paint  = new Paint( Paint.ANTI_ALIAS_FLAG );
		RectF rect    = new RectF( margin, margin, width - margin, height - margin );
		
		paint.setColor( style.getSlotFillColor( ) );
		paint.setStyle( Paint.Style.FILL );
		canvas.drawRoundRect( rect, cornerRadius, cornerRadius, paint );
		
		paint.setColor( style.getSlotStrokeColor( ) );
		paint.setStyle( Paint.Style.STROKE );
		paint.setStrokeWidth( strokeWidth );
		canvas.drawRoundRect( rect, cornerRadius, cornerRadius, paint );
		
		return bitmap;
	}
	
	@Override
	protected Bitmap createFace ( Suit suit, Rank rank )
	{
		Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( bitmap );
		Paint paint  = new Paint( Paint.ANTI_ALIAS_FLAG );
		RectF rect = new RectF( margin, margin, width - margin, height - margin );
	
		// fill face background
		paint.setColor( style.getFaceFillColor( ) );
		paint.setStyle( Paint.Style.FILL );
		canvas.drawRoundRect( rect, cornerRadius, cornerRadius, paint );
		
		paint.setColor( style.getFaceStrokeColor( ) );
		paint.setStyle( Paint.Style.STROKE );
		paint.setStrokeWidth( strokeWidth );
		canvas.drawRoundRect( rect, cornerRadius, cornerRadius, paint );
		
		return bitmap;
	}
	
	
	protected float strokeWidth;
	protected float margin;
	protected float cornerRadius;
	
	protected final Resources    resources;
	
	protected final Map faceGraphics;
	protected final PointF faceSize;
	
	protected final Map smallIconGraphics;
	protected final PointF smallIconSize;
	
	protected final Map largeIconGraphics;
	protected final PointF largeIconSize;
	
	
	/**
	 * Keyed by colour and rank, so both suits of one colour share a rank glyph. Lookup relies on
	 * Pair comparing by content.
	 */
	protected final static HashMap faceResources = new HashMap( );
	
	protected final static EnumMap smallSuitIcons;
	protected final static EnumMap largeSuitIcons;
	
	protected final static EnumMap pipLayouts;
	
	static
	{
		faceResources.put( Pair.create( Suit.Color.BLACK, Rank.ACE    ), R.drawable.black_a  );
		faceResources.put( Pair.create( Suit.Color.BLACK, Rank.TWO    ), R.drawable.black_2  );
		faceResources.put( Pair.create( Suit.Color.BLACK, Rank.THREE  ), R.drawable.black_3  );
		faceResources.put( Pair.create( Suit.Color.BLACK, Rank.FOUR   ), R.drawable.black_4  );
		faceResources.put( Pair.create( Suit.Color.BLACK, Rank.FIVE   ), R.drawable.black_5  );
		faceResources.put( Pair.create( Suit.Color.BLACK, Rank.SIX    ), R.drawable.black_6  );
		faceResources.put( Pair.create( Suit.Color.BLACK, Rank.SEVEN  ), R.drawable.black_7  );
		faceResources.put( Pair.create( Suit.Color.BLACK, Rank.EIGHT  ), R.drawable.black_8  );
		faceResources.put( Pair.create( Suit.Color.BLACK, Rank.NINE   ), R.drawable.black_9  );
		faceResources.put( Pair.create( Suit.Color.BLACK, Rank.TEN    ), R.drawable.black_10 );
		faceResources.put( Pair.create( Suit.Color.BLACK, Rank.JACK   ), R.drawable.black_j  );
		faceResources.put( Pair.create( Suit.Color.BLACK, Rank.QUEEN  ), R.drawable.black_q  );
		faceResources.put( Pair.create( Suit.Color.BLACK, Rank.KING   ), R.drawable.black_k  );
		faceResources.put( Pair.create( Suit.Color.RED,   Rank.ACE    ), R.drawable.red_a    );
		faceResources.put( Pair.create( Suit.Color.RED,   Rank.TWO    ), R.drawable.red_2    );
		faceResources.put( Pair.create( Suit.Color.RED,   Rank.THREE  ), R.drawable.red_3    );
		faceResources.put( Pair.create( Suit.Color.RED,   Rank.FOUR   ), R.drawable.red_4    );
		faceResources.put( Pair.create( Suit.Color.RED,   Rank.FIVE   ), R.drawable.red_5    );
		faceResources.put( Pair.create( Suit.Color.RED,   Rank.SIX    ), R.drawable.red_6    );
		faceResources.put( Pair.create( Suit.Color.RED,   Rank.SEVEN  ), R.drawable.red_7    );
		faceResources.put( Pair.create( Suit.Color.RED,   Rank.EIGHT  ), R.drawable.red_8    );
		faceResources.put( Pair.create( Suit.Color.RED,   Rank.NINE   ), R.drawable.red_9    );
		faceResources.put( Pair.create( Suit.Color.RED,   Rank.TEN    ), R.drawable.red_10   );
		faceResources.put( Pair.create( Suit.Color.RED,   Rank.JACK   ), R.drawable.red_j    );
		faceResources.put( Pair.create( Suit.Color.RED,   Rank.QUEEN  ), R.drawable.red_q    );
		faceResources.put( Pair.create( Suit.Color.RED,   Rank.KING   ), R.drawable.red_k    );
		
		smallSuitIcons = new EnumMap( Suit.class );
		
		smallSuitIcons.put( Suit.CLUBS,    R.drawable.club_small    );
		smallSuitIcons.put( Suit.DIAMONDS, R.drawable.diamond_small );
		smallSuitIcons.put( Suit.HEARTS,   R.drawable.heart_small   );
		smallSuitIcons.put( Suit.SPADES,   R.drawable.spade_small   );
		
		largeSuitIcons = new EnumMap( Suit.class );
		
		largeSuitIcons.put( Suit.CLUBS,    R.drawable.club_big    );
		largeSuitIcons.put( Suit.DIAMONDS, R.drawable.diamond_big );
		largeSuitIcons.put( Suit.HEARTS,   R.drawable.heart_big   );
		largeSuitIcons.put( Suit.SPADES,   R.drawable.spade_big   );

		// Pip positions as fractions from 0 to 1 of the pip area. The derived layouts reuse the
		// same PointF objects, so changing one point changes it in every rank that shares it.
		// Jack, Queen and King have no entry here.
		pipLayouts = new EnumMap( Rank.class );
		
		// calculate layouts
		PointF[] l_1 = {
			new PointF( .5f,  .5f ),
		};
		pipLayouts.put( Rank.ACE, l_1 );
		
		PointF[] l_2 = {
			new PointF( .5f, .0f ),
			new PointF( .5f, 1f  ),
		};
		pipLayouts.put( Rank.TWO, l_2 );
		
		// Copied into a new list because the list from Arrays.asList cannot grow.
		List<PointF> l_3 = new ArrayList( Arrays.asList( l_2 ) );
		
		l_3.add( 0, new PointF( .5f, .5f ) );
		pipLayouts.put( Rank.THREE, l_3.toArray( new PointF[ 3 ] ) );
		
		PointF[] l_4 = {
			new PointF( .0f, .0f ),
			new PointF( 1f,  .0f ),
			new PointF( .0f, 1f  ),
			new PointF( 1f,  1f  )
		};
		pipLayouts.put( Rank.FOUR, l_4 );
		
		List<PointF> l_5 = new ArrayList( Arrays.asList( l_4 ) );
		
		l_5.add( new PointF( .5f, .5f ) );
		pipLayouts.put( Rank.FIVE, l_5.toArray( new PointF[ 5 ] ) );
		
		List<PointF> l_6 = new ArrayList( Arrays.asList( l_4 ) );
		l_6.add( new PointF( .0f, .50f ) );
		l_6.add( new PointF( 1f,  .50f ) );
		pipLayouts.put( Rank.SIX, l_6.toArray( new PointF[ 6 ] ) );
		
		List<PointF> l_7 = new ArrayList( l_6 );
		l_7.add( new PointF( .5f, .25f ) );
		pipLayouts.put( Rank.SEVEN, l_7.toArray( new PointF[ 7 ] ) );
		
		List<PointF> l_8 = new ArrayList( l_7 );
		l_8.add( new PointF( .5f, .75f ) );
		pipLayouts.put( Rank.EIGHT, l_8.toArray( new PointF[ 8 ] ) );
		
		// Nine builds on the five layout (corners plus centre) and adds pips on both sides at one
		// third and two thirds of the height.
		List<PointF> l_9 = new ArrayList( l_5 );
		l_9.add( new PointF( .0f, .33333334f  ) );
		l_9.add( new PointF( 1f,  .33333334f  ) );
		l_9.add( new PointF( .0f, .66666667f  ) );
		l_9.add( new PointF( 1f,  .66666667f  ) );
		pipLayouts.put( Rank.NINE, l_9.toArray( new PointF[ 9 ] ) );
		
		// Ten uses the four corners, side pips at the thirds, and centre pips at one sixth and
		// five sixths.
		List<PointF> l_10 = new ArrayList( Arrays.asList( l_4 ) );
		l_10.add( new PointF( .5f,  .16666667f   ) );
		l_10.add( new PointF( .0f,  .33333334f  ) );
		l_10.add( new PointF( 1f,   .33333334f  ) );
		l_10.add( new PointF( .0f,  .66666667f  ) );
		l_10.add( new PointF( 1f,   .66666667f  ) );
		l_10.add( new PointF( .5f,   .8333333f  ) );
		pipLayouts.put( Rank.TEN, l_10.toArray( new PointF[ 10 ] ) );
	}
}
