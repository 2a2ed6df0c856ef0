package org.alrerio.solitaire.cardrender;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.Pair;

import org.alrerio.solitaire.Card.Rank;
import org.alrerio.solitaire.Card.Suit;
import org.alrerio.solitaire.CardStyle;
import org.alrerio.solitaire.utility.PathGraphic;

/**
 * Classic theme: a diamond-pattern back and faces with a rank and suit index in the top-left and a
 * large rank glyph filling the rest.
 */
public class ClassicCardRenderer extends ResourceCardRenderer
{
	public ClassicCardRenderer ( Resources resources, CardStyle palette )
	{
		super( resources, palette );
	}
	
	@Override
	protected Bitmap createSlot ( )
	{
		// create border by rendering slot
		Bitmap bitmap = super.createSlot( );
		Canvas canvas = new Canvas( bitmap );
		Paint paint   = new Paint( Paint.ANTI_ALIAS_FLAG );
		RectF border  = new RectF( margin, margin, width - margin, height - margin );
		RectF rect    = new RectF(
			border.left  + strokeWidth * 5,
			border.top   + strokeWidth * 5,
			border.right - strokeWidth * 5,
			border.bottom- strokeWidth * 5
		);
		
		int w_div = 12;
		// Rows follow the aspect ratio so cells come out close to square. A 200 by 300 area gives
		// 18 rows, with both offsets about 16.7.
		int h_div = (int) ( w_div *  rect.height( ) / rect.width( ) );
		float w_ofs  = rect.width( )  / w_div;
		float h_ofs  = rect.height( ) / h_div;
		
		// Draw diamonds
		Path path = new Path( );
		// One diamond, w_ofs wide, placed at the origin. offset with a destination writes into
		// xformed and leaves path unmoved, so every cell offsets from the origin.
		path.moveTo( w_ofs / 2,   0     );
		path.lineTo( w_ofs,       w_ofs / 2 );
		path.lineTo( w_ofs / 2,   w_ofs );
		path.lineTo( 0,           w_ofs / 2 );
		path.close( );
		
		paint.setColor( style.getBackPatternColor( ) );
		paint.setStyle( Paint.Style.FILL );
		
		// draw background pattern
		Path xformed = new Path( );
		
		for ( int y = 0; y < h_div; ++y )
		{
			for ( int x = 0; x < w_div; ++x )
			{
				path.offset(
					rect.left + x * w_ofs,
					rect.top + y * h_ofs,
					xformed 
				);
				
				canvas.drawPath( xformed, paint );
			}
		}
		
		float inset    = strokeWidth * 3;
		// The border sits inside the outer edge and outside the pattern, which is inset by five
		// strokes. Width 300 gives radius 10 minus inset 9, so the corner radius is 1.
		float adj_corner = cornerRadius - inset;
		RectF d_border = new RectF(
			border.left  + inset,
			border.top   + inset,
			border.right - inset,
			border.bottom- inset
		);
		
		
		// add border around diamonds back pattern
		paint.setColor( style.getBackPatternColor( ) );
		paint.setStyle( Paint.Style.STROKE );
		paint.setStrokeWidth( strokeWidth );
		
		canvas.drawRoundRect( d_border, adj_corner, adj_corner, paint );
		
		return bitmap;
	}
	
	@Override
	protected Bitmap createFace ( Suit suit, Rank rank )
	{
		// draw face background
		Bitmap bitmap = super.createFace( suit, rank );
		Canvas canvas = new Canvas( bitmap );
		Paint paint   = new Paint( );
		paint.setAntiAlias( true );
		// SRC_IN keeps each graphic's coverage and replaces its colour with the suit colour.
		paint.setColorFilter(
			new PorterDuffColorFilter(
				style.getSuitColor( suit ),
				PorterDuff.Mode.SRC_IN
			)
		);
		
		// calculate spacing between indices
		float grid_width    = ( width - margin * 2 ) / 4.0f;
		float index_offset_x = margin + strokeWidth / 2 + grid_width / 2;
		float index_offset_y = margin + strokeWidth / 2 + 0.15f * grid_width;
		
		// calculate size a 1x1 grid cell can fill with a suit icon
		float small_scale  = grid_width * .8f / smallIconSize.x;
		float small_y_size = smallIconSize.y * small_scale;
		
		// calculate size of letter if drawn with grid * 1 cell height.
		float face_scale  = grid_width * .8f / faceSize.x;
		float face_y_size = faceSize.y * face_scale;
		
		// draw index faces
		PathGraphic face_graphic = loadGraphic(
			Pair.create( suit.getColor( ), rank ),
			faceGraphics, faceResources, resources
		);
		
		if ( face_graphic != null )
		{
			float x_size = face_graphic.getWidth( ) * face_scale;
			float y_size = face_graphic.getHeight( ) * face_scale;
			
			canvas.save( Canvas.MATRIX_SAVE_FLAG );
			canvas.translate(
				index_offset_x - x_size / 2,
				( face_y_size - y_size ) / 2 + index_offset_y
			);
			canvas.scale( face_scale, face_scale );
			
			face_graphic.draw( canvas, paint );
			
			canvas.restore( );
			
			// calculate area to draw the large rank graphic
			
			float code_area_x  = width  - margin * 2 - grid_width;
			float code_area_y  = height - margin * 2 - face_y_size;
			
			float code_offset_x = margin + grid_width + code_area_x / 2;
			float code_offset_y = margin + face_y_size + code_area_y / 2;
			
			float code_scale = Math.min(
				code_area_x / faceSize.x,
				code_area_y / faceSize.y
			) * .9f;
			
			x_size = face_graphic.getWidth( ) * code_scale;
			y_size = face_graphic.getHeight( ) * code_scale;
			
			canvas.save( Canvas.MATRIX_SAVE_FLAG );
			canvas.translate(
				code_offset_x - x_size / 2,
				code_offset_y - y_size / 2
			);
			
			canvas.scale( code_scale, code_scale );
			
			face_graphic.draw( canvas, paint );
			
			canvas.restore( );
		}
		
		// draw suit indices beside and below the rank index
		PathGraphic suit_graphic = loadGraphic(
			suit, smallIconGraphics, smallSuitIcons, resources
		);
		
		if ( suit_graphic != null )
		{
			float x_size;
			float y_size;
			
			// draw first index
			x_size = suit_graphic.getWidth( ) * small_scale;
			y_size = suit_graphic.getHeight( ) * small_scale;
			
			canvas.save( Canvas.MATRIX_SAVE_FLAG );
			// The first suit icon goes half a column to the right of the rank index.
			canvas.translate(
				grid_width / 2 + index_offset_x,
				( face_y_size - y_size ) / 2 + index_offset_y
			);
			canvas.scale( small_scale, small_scale );
			
			suit_graphic.draw( canvas, paint );
			
			canvas.restore( );
			
			
			// draw second index
			canvas.save( Canvas.MATRIX_SAVE_FLAG );
			// The second suit icon goes below the rank index, under the same column centre.
			canvas.translate(
				index_offset_x - x_size / 2,
				grid_width * .15f + ( index_offset_y + face_y_size ) + ( small_y_size - y_size ) / 2
			);
			canvas.scale( small_scale, small_scale );
			
			suit_graphic.draw( canvas, paint );
			
			canvas.restore( );
		}
		
		return bitmap;
	}

	@Override
	public float getSpacingX ( boolean faceDown )
	{
		// Card fractions for fanning out. Width 120 gives 30, or 10 for face-down cards.
		return width / ( faceDown ? 12f : 4f );
	}

	@Override
	public float getSpacingY ( boolean faceDown )
	{
		return height / ( faceDown ? 10f : 3.75f );
	}
}
