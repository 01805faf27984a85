/*
 * Renders a card back into a bitmap the size of the card. Its settings come either from the
 * activity's saved settings, for a custom image file, or from a built-in back picked by index.
 * createBitmap loads the source image and fills a rounded rectangle with it by tiling, stretching,
 * or centre-cropping then stretching. It can add a coloured frame inside the border and always
 * outlines the card in the border colour. A custom image that cannot be loaded is replaced by
 * built-in back 0.
 */
package com.telsafen.android.cards;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.storage.Settings;
import com.telsafen.android.ui.GameActivity;

public class CardBack {
	
	public static final String IMAGE_FILE_KEY = "CARDBACK_IMAGE_FILE";
	public static final String IMAGE_TYPE_KEY = "CARDBACK_IMAGE_TYPE";
	public static final String BORDER_COLOR_KEY = "CARDBACK_BORDER";
	public static final String FRAME_KEY = "CARDBACK_FRAME";
	public static final String FRAME_COLOR_KEY = "CARDBACK_FRAME_COLOR";
	
	private static final float BORDER_WIDTH = 1f;
	
	/**
	 * Marks a custom image. It is not a resource id.
	 */
	private static final int CUSTOM_BITMAP = -2;
	
	final static int TILE = 0;
	final static int STRETCH = 1;
	final static int STRETCH_AND_CUT = 2;
	
	private final int type;
	private final int imageId;
	private final int borderColor;
	private final int frameColor;
	private final boolean hasFrame;

	/**
	 * Set only by the settings constructor, so it is null for built-in backs.
	 */
	private String imageFile;
	
	public CardBack(GameActivity activity) {
		Settings settings = activity.mSettings;
	
	  imageId = CUSTOM_BITMAP;
	  imageFile = settings.getString(IMAGE_FILE_KEY, null);
	  type = settings.getInt(IMAGE_TYPE_KEY, STRETCH);
	  borderColor = settings.getInt(BORDER_COLOR_KEY, Color.BLACK);
	  hasFrame = settings.getBoolean(FRAME_KEY, false);
	  frameColor = settings.getInt(FRAME_COLOR_KEY, Color.WHITE);
	}

	public CardBack(int index) {
		BuiltinCardBack[] cards = BuiltinCardBack.values();
		// An out-of-range index selects the first back. For example, -1 or values().length both
		// give entry 0.
		BuiltinCardBack card = cards[(index < 0 || index >= cards.length) ? 0 : index];
		
		imageId = card.imageId;
		type = card.type;
		borderColor = card.borderColor;
		frameColor = card.frameColor;
		hasFrame = card.hasFrame;
	}
	
	public int getType() {
		return type;
	}
	
	public Bitmap createBitmap(GameActivity activity, CardData card) {
		int id = imageId;
		if (id == CUSTOM_BITMAP) {
			id = BuiltinCardBack.BACK0.imageId; 	
		}

		float scale = activity.getScale();

		Bitmap back = null;
		if (imageId == CUSTOM_BITMAP && imageFile != null)
			back = Utils.loadBitmap(imageFile, card.width - 2, card.height - 2);

		if (back == null) {
			// a custom image that can't be loaded falls back to the first built-in back
			if (imageId == CUSTOM_BITMAP) {
				return new CardBack(0).createBitmap(activity, card);
			}

			try {
				// If decoding runs out of memory, it is retried once after a collection. A second
				// failure returns null.
				back = BitmapFactory.decodeResource(activity.getResources(), id);
			} catch (OutOfMemoryError error) {
				error.printStackTrace();
				System.gc();
				try {
					back = BitmapFactory.decodeResource(activity.getResources(), id);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					return null;
				}
			}
		}

		Bitmap bitmap = Utils.createBitmap(card.width, card.height);
		if (bitmap == null)
			return null;

		// Starts transparent, so the area outside the rounded rectangle stays clear.
		bitmap.eraseColor(Color.TRANSPARENT);
		
		Canvas canvas = new Canvas(bitmap);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setStyle(Style.FILL);
		
		float radius = card.getBorderRadius();
		float borderWidth = BORDER_WIDTH * scale;
		// Half the stroke width, so the outline stays inside the bitmap. At scale 2 the border is
		// 2 and the inset is 1.
		float inset = borderWidth / 2f;
		
		RectF cardRect = new RectF(inset, inset, card.width - inset, card.height - inset);
		
		RectF rectf = cardRect;
		// With a frame, the whole card is filled in the frame colour and the image area shrinks by
		// the border plus the card's border width. The radius shrinks by the same width and never
		// drops below 1: a radius of 10 with a width of 3 gives 7.
		if (hasFrame) {
			paint.setColor(frameColor);
			canvas.drawRoundRect(cardRect, radius, radius, paint);

			inset = borderWidth + card.getBorderWidth();
			rectf = new RectF(inset, inset, card.width - inset, card.height - inset);
			
			radius -= (float)card.getBorderWidth();
			if (radius < 1f)
				radius = 1f;
		}	else if (type != TILE) {
			// Without a frame, stretched images are inset by the full border width, while a tiled
			// image fills cardRect.
			rectf = new RectF(borderWidth, borderWidth, card.width - borderWidth, card.height - borderWidth);
		}
		
		Bitmap tile = null;
		
    if (back != null) {
      switch (type) {
      case TILE:
    		// Tiling uses the source bitmap itself at its native size, repeated by the shader. It
    		// is not recycled.
    		tile = back;
        break;

      case STRETCH:
        tile = Utils.createBitmap(card.width, card.height);
        if (tile != null) {
        	Canvas c = new Canvas(tile);
        	Rect r = new Rect(0, 0, back.getWidth(), back.getHeight());
        	// The whole image is scaled into rectf on a card-sized bitmap placed at the origin, so
        	// the shader maps it one-to-one.
        	c.drawBitmap(back, r, rectf, paint);
        } 
				back.recycle();
				break;
        
      case STRETCH_AND_CUT:
      	tile = Utils.createBitmap(card.width, card.height);
      	if (tile != null) {
        	int w = back.getWidth();
        	int h = back.getHeight();
        	
        	// crop the centre of the image to the aspect ratio of the target rectangle
        	int dh = w * (int)rectf.height() / (int)rectf.width();
        	int dw;
        	// Example with a 100x150 rect and a 200x200 image: dh = 200*150/100 = 300 > 200, so dw
        	// = 200*100/150 = 133 and dh = 200. The crop then starts at x = 33, y = 0. All
        	// divisions truncate.
        	if (dh > h) { 
        		dw = h * (int)rectf.width() / (int)rectf.height();
        	  dh = h;
        	} else {
        		dw = w;
        	}
        	
        	int x = (w - dw) / 2;
        	int y = (h - dh) / 2;
        	
        	Canvas c = new Canvas(tile);
        	
        	Rect r = new Rect(x, y, x + dw, y + dh);
        	c.drawBitmap(back, r, rectf, paint);
      	} 
				back.recycle();
				break;
      }
    }
        
    if (tile != null) {
    	// The card-sized tile is painted through the rounded rectangle so the corners are clipped.
    	// The previous shader is then restored.
    	Shader oldShader = paint.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
    	canvas.drawRoundRect(rectf, radius, radius, paint);
    	paint.setShader(oldShader);
    }

    // Clears the shader and filter settings before the stroke passes.
    paint.reset();
    paint.setAntiAlias(true);
    paint.setStyle(Style.STROKE);
    
    if (hasFrame) {
			// The frame stroke is centred half its width plus one pixel from the edge, and its
			// radius is reduced by the same amount.
			inset = (float)card.getBorderWidth() / 2f + 1f;
			rectf.set(inset, inset, card.width - inset, card.height - inset);
			
			paint.setStrokeWidth(card.getBorderWidth());
			paint.setColor(frameColor);
			
			float borderRadius = card.getBorderRadius() - inset;
			canvas.drawRoundRect(rectf, borderRadius, borderRadius, paint);
    }
    
    paint.setStrokeWidth(borderWidth);
    paint.setColor(borderColor);
    radius = card.getBorderRadius();
		// The outer outline is drawn last at the full radius, on top of the fill and the frame.
		canvas.drawRoundRect(cardRect, radius, radius, paint);

		return bitmap;
	}
}
