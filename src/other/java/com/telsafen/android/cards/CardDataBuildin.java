/*
 * Supplies card images for a built-in deck named by a BuildinCards constant, loading Android
 * drawables and scaling them to requested sizes. The constructor measures only the first and last
 * suit drawable of each suit. getSuit then binary-searches the rest by size and caches the bounds
 * it measures in mSuitWidth and mSuitHeight, so later calls skip decoding them. getPicture,
 * getSuit and getJoker keep the aspect ratio using integer arithmetic, and getMaxPictureHeight
 * predicts the tallest image getPicture can return for a width.
 */
package com.telsafen.android.cards;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.telsafen.android.solitaires.Utils;

public class CardDataBuildin extends CardDataResources {

	/**
	 * Decoding with inJustDecodeBounds fills outWidth and outHeight without allocating pixels.
	 * Middle entries stay zero, which getSuit treats as not yet measured.
	 */
	public CardDataBuildin(Context context, BuildinCards card_ids) {
		mContext = context;
		mCardIds = card_ids;
		
		Resources res = mContext.getResources();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		
		final int suit_count = card_ids.mSuitIds.length;
		mSuitWidth = new int[suit_count][];
		mSuitHeight = new int[suit_count][];
		
		for (int i = 0; i < suit_count; i++) {
			int[] suit_ids = card_ids.mSuitIds[i];
			final int id_count = suit_ids.length;
			mSuitWidth[i] = new int[id_count];
			mSuitHeight[i] = new int[id_count];
			
			opts.inJustDecodeBounds = true;
			// The out fields are cleared first so that a failed decode records zero instead of the
			// previous drawable's size.
			opts.outHeight = opts.outWidth = 0;
			BitmapFactory.decodeResource(res, suit_ids[0], opts);
			mSuitWidth[i][0] = opts.outWidth;
			mSuitHeight[i][0] = opts.outHeight;
			
			opts.inJustDecodeBounds = true;
			opts.outHeight = opts.outWidth = 0;
			BitmapFactory.decodeResource(res, suit_ids[id_count - 1], opts);
			mSuitWidth[i][id_count - 1] = opts.outWidth;
			mSuitHeight[i][id_count - 1] = opts.outHeight;			
		}
	}

	@Override
	public Bitmap getPicture(int value, int suit, int width, int angle) {
		Bitmap result;
		// Values 1 to 9 use the superclass's SMALL_PICS or NORMAL_PICS only at widths up to 32,
		// with small images at 24 or less. Every other case starts as null.
		if ((value >= 1) && (value <= 9) && (width <= 32)) {
			Resources res = mContext.getResources();
			result = (width <= 24)? 
					Utils.loadBitmap(res, SMALL_PICS[suit][value - 1]) :
					Utils.loadBitmap(res, NORMAL_PICS[suit][value - 1]);
		}
		else 
			result = null;
		
		// Face values 10 to 12 are scaled to the requested width, keeping proportion. For example,
		// a 100x150 source at width 60 gives 60x90.
		if ((result == null) && (value >= 10) && (value <= 12)) {
			Bitmap src_image = Utils.loadBitmap(mContext.getResources(), mCardIds.mPictireIds[value - 10][suit]);
			if (src_image != null) {
				if (src_image.getWidth() != width) {
					result = Utils.createScaledBitmap(src_image, width, src_image.getHeight() * width / src_image.getWidth());
				} 
				else {
					// When the width already matches, a same-size copy is drawn so that the source
					// can be recycled below while the copy is modified.
					Bitmap tmp_image = Utils.createBitmap(src_image.getWidth(), src_image.getHeight());
					if (tmp_image != null) {
						Canvas canvas = new Canvas(tmp_image);
						canvas.drawBitmap(src_image, 0, 0, new Paint());
					}
					result = tmp_image;
				}				
			
				// the source image is used as is when no copy could be made
				if (result != null) {
					makeTranstarentAngle(result, angle);
					src_image.recycle();
				}
				else
					result = src_image;
			}			
		}
		return result;
	}

	@Override
	public int getMaxPictureHeight(int width) {
		Resources res = mContext.getResources();
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		int result;
		opts.inJustDecodeBounds = true;
		// The height comes from the first face drawable only, scaled to the width. For example,
		// 100x150 at width 30 gives 45. A zero outWidth from a failed decode yields 0 instead of a
		// division by zero.
		BitmapFactory.decodeResource(res, mCardIds.mPictireIds[0][0], opts);
		if (opts.outWidth > 0)
			result = opts.outHeight * width / opts.outWidth;
		else result = 0;
			
		
		// For widths where getPicture may return a SMALL_PICS or NORMAL_PICS image, that image's
		// height is kept if it is larger.
		if (width <= 24) {
			opts.outWidth = opts.outHeight = 0;
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, SMALL_PICS[0][0], opts);
			if (opts.outHeight > result)
				result = opts.outHeight;
		}
		else if (width <= 32) {
			opts.outWidth = opts.outHeight = 0;
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, NORMAL_PICS[0][0], opts);
			if (opts.outHeight > result)
				result = opts.outHeight;
		}
		
		return result;
	}
	
	@Override
	public Bitmap getSuit(int suit, int width, int height) {	
		Resources res = mContext.getResources();
		
		int[] suit_ids = mCardIds.mSuitIds[suit];
		int[] suit_width = mSuitWidth[suit];
		int[] suit_height = mSuitHeight[suit];
		int low = 0;
		int high = suit_ids.length - 1;

		// The smallest drawable is loaded up front only when it is at least as tall and as wide as
		// requested.
		Bitmap src_image = (suit_height[low] < height || suit_width[low] < width)? null : Utils.loadBitmap(res, suit_ids[low]);	
		if ((suit_height[high] > height) || (suit_width[high] > width)) {
			// binary search for the best fitting image size, sizes are read lazily
			BitmapFactory.Options opts = new BitmapFactory.Options();
			while (low + 1 < high) {
				final int mid = (low + high) / 2;
				
				if ((suit_width[mid] == 0) || (suit_height[mid] == 0)) {
					opts.inJustDecodeBounds = true;
					opts.outHeight = opts.outWidth = 0;
					BitmapFactory.decodeResource(res, suit_ids[mid], opts);
					suit_width[mid] = opts.outWidth;
					suit_height[mid] = opts.outHeight;
				} 
				
				// Narrowing keeps low below the requested height and high at or above it. The
				// search ends early on an entry that is shorter but exactly as wide, or exactly as
				// tall and no wider.
				if (suit_height[mid] < height) {
					if (suit_width[mid] == width) {
						src_image = Utils.loadBitmap(res, suit_ids[mid]);
						break;
					} 
					else low = mid;
				} 
				else if ((suit_height[mid] == height) && (suit_width[mid] <= width)) {
					src_image = Utils.loadBitmap(res, suit_ids[mid]);
					break;
				} 
				else high = mid;				
			}

			if (src_image == null) {
				// Without an exact hit, the closer neighbour by ratio wins. For a requested height
				// of 50 between heights 40 and 80, 50/40=1.25 is less than 80/50=1.6, so the
				// smaller drawable is loaded.
				if ((float)height / (float)suit_height[low] < (float)suit_height[high] / (float)height)
					src_image = Utils.loadBitmap(res, suit_ids[low]);
				else src_image = Utils.loadBitmap(res, suit_ids[high]);
			}
		} 
		else src_image = Utils.loadBitmap(res, suit_ids[high]);
		
		if (src_image == null)
			return null;

		final int image_width = src_image.getWidth();
		final int image_height = src_image.getHeight();
		// Scaling fits the height first, then shrinks to the width if the result is too wide. A
		// 30x40 image requested at 30x50 gives width 37, which is over 30, so it becomes 30x40.
		if ((image_height != height) || (image_width > width)) {
			int dst_width = height * image_width / image_height;
			int dst_height = height;
			if (dst_width > width) {
				dst_width = width;
				dst_height = width * image_height / image_width;
			}
			
			return Utils.createScaledBitmap(src_image, dst_width, dst_height);
		}		
		return src_image;		
	}

	@Override
	public Bitmap getJoker(int width, int height) {
		Bitmap src_image = Utils.loadBitmap(mContext.getResources(), mCardIds.mJokerId);	
		if (src_image == null)
			return null;

		final int image_width = src_image.getWidth();
		final int image_height = src_image.getHeight();
		// The image is scaled when its height differs or it is wider than requested.
		// Otherwise it is returned at its own size.
		if ((image_height != height) || (image_width > width)) {
			// This is the same fit as in getSuit, with integer division rounding down.
			int dst_width = height * image_width / image_height;
			if (dst_width > width) 
				return Utils.createScaledBitmap(src_image, width, width * image_height / image_width);
			
			return Utils.createScaledBitmap(src_image, dst_width, height);
		}		
		return src_image;		
	}

	@Override
	public int[] getSubstrateColors() {
		// A single color is returned, and getSubstratePositions pairs it with null positions.
		return new int[] {Color.WHITE};
	}

	@Override
	public float[] getSubstratePositions() {
		return null;
	}

	@Override
	public int[] getMarkColors() {
		// The mark color is one opaque ARGB value, again paired with null positions.
		return new int[] {0xFFFFF47F};
	}

	@Override
	public float[] getMarkPositions() {
		return null;
	}
	
	private final Context mContext;
	private final BuildinCards mCardIds;
	/**
	 * getSuit writes into these rows through local references, so sizes measured there persist for
	 * the lifetime of this object.
	 */
	private final int[][] mSuitWidth;
	private final int[][] mSuitHeight;
}
