/*
 * Supplies built-in card art as bitmaps. This covers face pictures for values 10 to 12, suit
 * symbols and the joker, each scaled to the size the caller asks for. Face pictures come from one
 * of two paths. On displays whose shorter side is 320, they are cut from a shared sheet with four
 * suit rows. Otherwise each card has its own resource, which is scaled to width. create returns
 * LoResCardData instead for the Russian deck on 240 displays. Card values are drawn as text
 * through TextCardValueData.
 */
package com.telsafen.android.cards;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.telsafen.android.solitaires.CardSize;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.LaunchActivity;

public class BuildinCardDataResources extends CardDataResources {
	private final Rect src_rect = new Rect();
	private final Rect dst_rect = new Rect();
	private final Paint paint = new Paint();
	
	private final LaunchActivity mActivity;
	private final BuildinCards mCardIds; 
	/**
	 * Lazily loaded picture sheets, kept once loaded. Index 0 serves widths up to 32, index 1
	 * larger widths.
	 */
	private final Bitmap[] mHvgaPicture = new Bitmap[2];
	
	private BuildinCardDataResources(LaunchActivity activity, BuildinCards card_ids) {
		mActivity = activity;
		mCardIds = card_ids;
	}
	
	public static CardDataResources create(LaunchActivity context, 
			BuildinCards card_ids) {
		
		if (card_ids == BuildinCards.Russian)
			switch (Utils.getMinDislpaySide(context)) {
				// Only the 240 case of the Russian deck leaves this class; every other size and
				// deck falls through.
				case 240: return new LoResCardData(context, true);
			}
		
		return new BuildinCardDataResources(context, card_ids);
	}
	
	@Override
	public Bitmap getPicture(int value, int suit, int width, int angle) {
		
		if (Utils.getMinDislpaySide(mActivity) == 320 && value >= 10 && value <= 12) {
			int i = width <= 32 ? 0 : 1;
			if (mHvgaPicture[i] == null)
				mHvgaPicture[i] = Utils.loadBitmap(mActivity.getResources(), mCardIds.mHvgaPictireIds[i]);
			
			if (mHvgaPicture[i] != null) {
				int h = mHvgaPicture[i].getHeight() / 4;
				// mHvgaData[i] holds a pair per value: the left edge at value*2 and the width at
				// value*2+1. For values 10 to 12 that needs entries up to 25. For example, value
				// 11, suit 2 on a 400-high sheet gives h = 100. The source rows are 200 to 300,
				// the columns start at entry 22 and span entry 23.
				int w = mCardIds.mHvgaData[i][(value * 2) + 1];

				src_rect.left = mCardIds.mHvgaData[i][(value * 2)];
				src_rect.right = src_rect.left + w;
				src_rect.top = suit * h;
				src_rect.bottom = (suit + 1) * h;
				
				dst_rect.top = 0;
				dst_rect.left = 0;
				dst_rect.right = w;
				dst_rect.bottom = h;
				
				Bitmap bitmap = Utils.createBitmap(w, h);
				if (bitmap != null) {
					Canvas canvas = new Canvas(bitmap);
					canvas.drawBitmap(mHvgaPicture[i], src_rect, dst_rect, paint);
	
					return bitmap;
				}
			}
		}
		
		Bitmap bitmap = null;
		if (value >= 10 && value <= 12) {
			bitmap = Utils.loadBitmap(mActivity.getResources(), mCardIds.mPictireIds[value - 10][suit]);
			if (bitmap != null) {
				Bitmap src_image = bitmap;
				// Scales to the requested width and keeps the aspect ratio. For example, 200x300
				// at width 50 becomes 50x75. At the same width it still draws a fresh copy, so the
				// angle treatment never touches the loaded source.
				if (bitmap.getWidth() != width)
					bitmap = Utils.createScaledBitmap(bitmap, 
							width, bitmap.getHeight() * width / bitmap.getWidth());
				else {
					bitmap = Utils.createBitmap(src_image.getWidth(), src_image.getHeight());
					if (bitmap != null) {
						Canvas canvas = new Canvas(bitmap);
						canvas.drawBitmap(src_image, 0, 0, new Paint());
					}
				}
				
				if (bitmap != null) {
					makeTranstarentAngle(bitmap, angle);
					
					src_image.recycle();
				} else
					bitmap = src_image;
			}
		}
		
		// Values outside 10 to 12 return null.
		return bitmap;
	}

	@Override
	public int getMaxPictureHeight(int width) {
		Resources res = mActivity.getResources();
		
		if (Utils.getMinDislpaySide(mActivity) == 320) {
			int i = width <= 32 ? 0 : 1;
			if (mHvgaPicture[i] == null)
				mHvgaPicture[i] = Utils.loadBitmap(res, mCardIds.mHvgaPictireIds[i]);
			
			if (mHvgaPicture[i] != null)
				return mHvgaPicture[i].getHeight() / 4;
		}
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, mCardIds.mPictireIds[0][0], opts);
		// Only the bounds of the first picture are decoded. For example, a 200x300 picture at
		// width 50 gives 75. A zero decoded width gives 0.
		return opts.outWidth > 0 ? opts.outHeight * width / opts.outWidth : 0;
	}

	@Override
	public Bitmap getSuit(int suit, int width, int height) {
		Bitmap src = BitmapFactory.decodeResource(mActivity.getResources(), 
				width <= 20 ? mCardIds.mSuit20Ids[suit] : mCardIds.mSuit40Ids[suit]);
		if (src.getWidth() == width && src.getHeight() <= height)
			return src;
		
		int w = width;
		int h = src.getHeight() * width / src.getWidth();
		// Fits the image into width x height and keeps the aspect ratio. For example, a 40x40
		// image asked for 30x20 first gets h = 30. That is over 20, so it becomes 20x20.
		if (h > height) {
			h = height;
			w = src.getWidth() * height / src.getHeight(); 
		}

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.TRANSPARENT);
		
		Canvas canvas = new Canvas(bitmap);
		Rect src_rect = new Rect(0, 0, src.getWidth(), src.getHeight());
		Rect dst_rect = new Rect(0, 0, w, h);
		
		Paint paint = new Paint();
	    
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
	    
	    canvas.drawBitmap(src, src_rect, dst_rect, paint);
	    
		return bitmap;
	}

	@Override
	public Bitmap getJoker(int width, int height) {
		Bitmap image = Utils.loadBitmap(mActivity.getResources(), mCardIds.mJokerId);
		if (image == null)
			return null;
			
		int image_width = image.getWidth();
		int image_height = image.getHeight();

		// Scaling happens only when the height differs and the image is wider than allowed. For
		// example, 100x150 into 60x80 gives w = 53, which fits, so the result is 53x80. When w
		// exceeds the width, the image is scaled to the full width instead.
		if (image_height != height && image_width > width) {

			int w = height * image_width / image_height;
			if (w > width)
				image = Utils.createScaledBitmap(image, width, width * image_height / image_width);
			else
				image = Utils.createScaledBitmap(image, w, height);
		}
		return image;
	}
	
	@Override
	public int[] getSubstrateColors() {
		return new int[] {Color.WHITE};
	}
	
	@Override
	public int[] getMarkColors() {
		return new int[] {0xFFFFF47F};
	}

	@Override
	public float[] getSubstratePositions() {
		return null;
	}

	@Override
	public float[] getMarkPositions() {
		return null;
	}
	
	@Override
	public CardValueData getValueData(LaunchActivity activity, CardSize size, Typeface font) {
		return new TextCardValueData(activity, size, font);
	}
}
