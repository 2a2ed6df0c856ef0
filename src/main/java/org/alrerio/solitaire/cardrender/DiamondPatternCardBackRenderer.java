/*
 * Decorates the bitmaps made by the superclass. The slot bitmap gets a grid of filled diamonds and
 * an inset rounded outline. Each face gets a corner index drawn once to a scratch bitmap and
 * stamped twice, upright and turned 180 degrees, then a center layout of large suit pips or,
 * failing that, one enlarged face graphic. Both builders rely on inherited size fields and graphic
 * caches. The spacing methods give the offsets SplayedCardAnchor.place uses, with face-down cards
 * packed tighter.
 */
package org.alrerio.solitaire.cardrender;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.Pair;

import org.alrerio.solitaire.Card;
import org.alrerio.solitaire.CardStyle;
import org.alrerio.solitaire.utility.PathGraphic;

/**
 * A card renderer that extends from {@link ResourceCardRenderer}, but which
 * gets the back of the card from a fixed diamond pattern design.
 */
public class DiamondPatternCardBackRenderer extends ResourceCardRenderer {
    public DiamondPatternCardBackRenderer(Resources resources, CardStyle style) {
        super(resources, style);
    }

    @Override
    protected Bitmap createSlot() {
        // We create a regular card slot bitmap as a starting background
        Bitmap slotBitmap = super.createSlot();
        Canvas canvas = new Canvas(slotBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        RectF slotRect = new RectF(margin, margin, width-margin, height-margin);
        // The diamond area sits five stroke widths inside the slot rectangle on every side.
        RectF rect = new RectF(slotRect.left + strokeWidth*5,
                               slotRect.top + strokeWidth*5,
                               slotRect.right - strokeWidth*5,
                               slotRect.bottom - strokeWidth*5);
        
        // Compute the number of diamonds to draw based on the width and height
        final int numHorizontalDiamonds = 15;
        // The row count follows the area's aspect ratio and is truncated; for a 150 by 210 area it
        // gives (int)(15*210/150) = 21 rows, with diamondWidth 10 and diamondHeight 10.
        int numVerticalDiamonds = (int) (numHorizontalDiamonds * rect.height() / rect.width());
        float diamondWidth = rect.width() / numHorizontalDiamonds;
        float diamondHeight = rect.height() / numVerticalDiamonds;
        
        // The template is built once at the origin with diamondWidth in both directions, so each
        // cell holds a square diamond while rows step by diamondHeight.
        Path diamond = new Path();
        diamond.moveTo(diamondWidth/2, 0);
        diamond.lineTo(diamondWidth, diamondWidth/2);
        diamond.lineTo(diamondWidth/2, diamondWidth);
        diamond.lineTo(0, diamondWidth/2);
        diamond.close();
        
        paint.setColor(style.getBackPatternColor());
        paint.setStyle(Paint.Style.FILL);
        
        // Draw the diamonds onto the slot bitmap
        Path path = new Path();
        for (int j = 0; j < numVerticalDiamonds; ++j) {
            for (int i = 0; i < numHorizontalDiamonds; ++i) {
                // Offsetting into a destination path writes a moved copy, leaving the template at
                // the origin for the next cell.
                diamond.offset(rect.left + i*diamondWidth, rect.top + j*diamondHeight, path);
                canvas.drawPath(path, paint);
            }
        }
        
        // Finish off by drawing a small outline around the rounded rect.
        float inset = strokeWidth*3;
        // Shrinking the corner radius by the same inset keeps the outline's corners concentric
        // with the slot's rounded corners.
        float fill_corner_radius = cornerRadius - inset;
        RectF outline_rect = new RectF(slotRect.left + inset, slotRect.top + inset,
                                       slotRect.right - inset, slotRect.bottom - inset);
        paint.setColor(style.getBackPatternColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawRoundRect(outline_rect, fill_corner_radius, fill_corner_radius, paint);
        
        return slotBitmap;
    }

    @Override
    protected Bitmap createFace(Card.Suit suit, Card.Rank rank) {
        Bitmap faceBitmap = super.createFace(suit, rank);
        Canvas canvas = new Canvas(faceBitmap);
        
        // The scratch bitmap holds only the corner index so that it can be drawn onto the face
        // twice.
        Bitmap tmpBitmap = Bitmap.createBitmap(width, height, faceBitmap.getConfig());
        Canvas tmpCanvas = new Canvas(tmpBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // SRC_IN keeps each drawn pixel's alpha but replaces its color with the suit color, so
        // every graphic drawn with this paint is tinted by suit.
        paint.setColorFilter(new PorterDuffColorFilter(style.getSuitColor(suit), PorterDuff.Mode.SRC_IN));
        
        PointF[] pips = (PointF[]) pipLayouts.get(rank);
        
        // pip size just right would be to match the smallSuitIconSize to 80% pipSize
        float pipSize = (width - margin*2)/5;
        // pipSize is a fifth of the inner width; with width 200 and margin 10 it is 36, so the
        // index column is centered at 28 plus half a stroke, the face graphic is scaled to 80
        // percent of a pip and a 15 percent gap separates it from the suit icon.
        float pipX = margin + strokeWidth/2 + pipSize/2;
        float pipY = margin + strokeWidth/2 + pipSize*(0.15f);
        float pipScale = (0.8f) * pipSize / faceSize.x;
        float pipHeight = faceSize.y * pipScale;
        float pipSpacing = pipSize * (0.15f);
        
        // Face graphics are keyed by suit color and rank; when none is loaded the index shows only
        // the suit icon.
        PathGraphic faceGraphic = loadGraphic(Pair.create(suit.getColor(), rank), faceGraphics, faceResources, resources);
        if (faceGraphic != null) {
            float iconWidth = pipScale * faceGraphic.getWidth();
            float iconHeight = pipScale * faceGraphic.getHeight();
            
            tmpCanvas.save(Canvas.MATRIX_SAVE_FLAG);
            tmpCanvas.translate(pipX - iconWidth/2, pipY + (pipHeight - iconHeight) / 2);
            tmpCanvas.scale(pipScale, pipScale);
            faceGraphic.draw(tmpCanvas, paint);
            tmpCanvas.restore();
        }
        
        float smallSuitScale = (0.8f) * pipSize / smallIconSize.x;
        float smallSuitHeight = smallIconSize.y * smallSuitScale;
        PathGraphic iconGraphic = loadGraphic(suit, smallIconGraphics, smallSuitIcons, resources);
        if (iconGraphic != null) {
            float iconWidth = smallSuitScale * iconGraphic.getWidth();
            float iconHeight = smallSuitScale * iconGraphic.getHeight();
            
            // The small suit icon goes beside the face graphic only for ranks with no pip layout
            // or a single pip; it is always drawn below it.
            if (pips == null || pips.length <= 1) {
                /* Draw pip on right side of face */
                tmpCanvas.save(Canvas.MATRIX_SAVE_FLAG);
                tmpCanvas.translate(pipX + pipSize/2, pipY + (pipHeight - iconHeight) / 2);
                tmpCanvas.scale(smallSuitScale, smallSuitScale);
                iconGraphic.draw(tmpCanvas, paint);
                tmpCanvas.restore();
            }
            
            /* Draw pip below face */
            tmpCanvas.save(Canvas.MATRIX_SAVE_FLAG);
            tmpCanvas.translate(pipX - iconWidth/2, pipY + pipHeight + pipSpacing + (smallSuitHeight - iconHeight) / 2);
            tmpCanvas.scale(smallSuitScale, smallSuitScale);
            iconGraphic.draw(tmpCanvas, paint);
            tmpCanvas.restore();
        }
        
        // Draw the tmpBitmap onto the canvas and then again, flipped 180-degrees.
        canvas.drawBitmap(tmpBitmap, 0, 0, null);
        // Rotating the scratch bitmap about the card center places the second copy of the index in
        // the opposite corner, upside down.
        Matrix rotationMatrix = new Matrix();
        rotationMatrix.setRotate(180, width/2.0f, height/2.0f);
        canvas.drawBitmap(tmpBitmap, rotationMatrix, null);
        
        iconGraphic = loadGraphic(suit, largeIconGraphics, largeSuitIcons, resources);
        // Center pips need both a large icon and a pip layout; otherwise the face graphic, if any,
        // fills the center instead.
        if (iconGraphic != null && pips != null) {
            float centerLayoutWidth = width - margin*2 - pipSize*2;
            float centerLayoutHeight = height - margin*2 - pipSize*2;
            float suitIconScale;
            // With several pips the icon is scaled so three columns and four rows of large icons
            // fit the center area.
            if (pips.length > 1) {
                // Several pips share the center area
                suitIconScale = Math.min(centerLayoutWidth / (3*largeIconSize.x),
                        centerLayoutHeight / (4*largeIconSize.y));
            } else {
                suitIconScale = Math.min(centerLayoutWidth / largeIconSize.x,
                        centerLayoutHeight / largeIconSize.y);
            }

            float iconWidth = suitIconScale * iconGraphic.getWidth();
            float iconHeight = suitIconScale * iconGraphic.getHeight();
            
            // spacingX is the gap between three icon columns; with centerLayoutWidth 108 and
            // iconWidth 30 it is 9, spreadWidth is 99 and startX is 65.5, so pip.x of 0 and 1
            // center icons at 65.5 and 134.5, symmetric about 100.
            float spacingX = (centerLayoutWidth - 3*iconWidth)/2;
            float spreadWidth = centerLayoutWidth - spacingX;
            float startX = (width - spreadWidth + iconWidth) / 2;
            float startY = (height - centerLayoutHeight + iconHeight) / 2;
            
            for (PointF pip : pips) {
                float x = startX + pip.x*(spreadWidth - iconWidth);
                float y = startY + pip.y*(centerLayoutHeight - iconHeight);
                
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.translate(x, y);
                // Pips in the lower half are drawn upside down
                if (pip.y > 0.5f) {
                    canvas.scale(-1, -1);
                }
                // The pip's (x, y) is the icon center; shifting by half the icon after any flip
                // keeps a flipped icon centered on that point.
                canvas.translate(-iconWidth/2, -iconHeight/2);
                canvas.scale(suitIconScale, suitIconScale);
                iconGraphic.draw(canvas, paint);
                canvas.restore();
            }
        } else if (faceGraphic != null) {
            // Just draw the face
            float scaledIconWidth = 0.5f*width;
            float scaledIconHeight = (2.0f/3.0f)*height;
            // The fallback scale fits the face graphic within half the card width and two thirds
            // of its height, then centers it.
            float scale = Math.min(scaledIconWidth / faceSize.x, scaledIconHeight / faceSize.y);
            float iconWidth = scale * faceGraphic.getWidth();
            float iconHeight = scale * faceGraphic.getHeight();
            
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.translate((width-iconWidth) / 2.0f, (height-iconHeight) / 2.0f);
            canvas.scale(scale, scale);
            faceGraphic.draw(canvas, paint);
            canvas.restore();
        }
        
        return faceBitmap;
    }
    
    @Override
    public float getSpacingX(boolean faceDown) {
        // Face-down cards overlap three times more tightly; for width 150 the offsets are 10 face
        // down and 30 face up.
        return width / (faceDown ? 15.0f : 5.0f);
    }
    
    @Override
    public float getSpacingY(boolean faceDown) {
        // Vertical offsets follow the same rule; for height 240 they are 20 face down and 60 face
        // up.
        return height / (faceDown ? 12.0f : 4.0f);
    }
}
