/*
 * Supplies the artwork for built-in card decks: face-card pictures, suit symbols, the joker and a
 * white background, all taken from resource ids in a BuiltinCards set. The factory returns a
 * low-resolution implementation for the Russian deck when the display's shorter side is at most
 * 240. When the shorter side is exactly 320, face pictures are cut from one of two cached strip
 * bitmaps with four rows, one per color. Their offsets and widths come from mHvgaData. On other
 * displays each picture is loaded on its own and scaled to the card width.
 */
package com.telsafen.android.cards;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.GameActivity;

public class BuiltinCardDataResources extends CardDataResources {
    private final BuiltinCards mCardIds;
    private final GameActivity mActivity;

    /**
     * Lazily loaded strips: index 0 is used for card widths up to 32, index 1 for wider cards. A
     * slot whose load failed stays null and is retried on the next call.
     */
    private final Bitmap[] mHvgaPicture = new Bitmap[2];
    /**
     * Scratch rectangles and paint shared by getPicture calls instead of being allocated on each
     * call.
     */
    private final Rect src_rect = new Rect();
    private final Rect dst_rect = new Rect();
    private final Paint paint = new Paint();

    private BuiltinCardDataResources(GameActivity activity, BuiltinCards cardIds) {
        mActivity = activity;
        mCardIds = cardIds;
    }

    public static CardDataResources create(GameActivity activity, BuiltinCards cardIds) {
        if ((cardIds == BuiltinCards.Russian) && (Utils.getMinDisplaySide(activity) <= 240))
            return new LoResCardData(activity, true);

        return new BuiltinCardDataResources(activity, cardIds);
    }

    @Override
    public int getMaxPictureHeight(int cardWidth) {
        Resources resources = mActivity.getResources();
        if (Utils.getMinDisplaySide(mActivity) == 320) { //For HVGA resolution using resized bitmap
            int index = (cardWidth <= 32) ? 0 : 1;

            if (mHvgaPicture[index] == null)
                mHvgaPicture[index] = Utils.loadBitmap(resources, mCardIds.mHvgaPictureIds[index]);
            // A strip stacks four color rows, so one card's height is a quarter of the strip. If
            // loading fails, the code falls through to the regular measurement below.
            if (mHvgaPicture[index] != null)
                return mHvgaPicture[index].getHeight() / 4;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the dimensions are decoded, so no pixels are allocated just to measure.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(resources, mCardIds.mPictureIds[0][0], options);

        // Keeps the aspect ratio of the first picture: a 100x150 picture at width 60 gives 90. A
        // zero width yields 0 instead of dividing by zero.
        return (options.outWidth > 0) ? (cardWidth * options.outHeight / options.outWidth) : 0;
    }

    @Override
    public Bitmap getPicture(int value, int color, int cardWidth, int angle) {
        if ((Utils.getMinDisplaySide(mActivity) == 320) && (value >= 10) && (value <= 12)) {
            int index = (cardWidth <= 32) ? 0 : 1;
            if (mHvgaPicture[index] == null)
                mHvgaPicture[index] = Utils.loadBitmap(mActivity.getResources(), mCardIds.mHvgaPictureIds[index]);
            if (mHvgaPicture[index] != null) {
                // Each mHvgaData row stores a pair per value, with the left offset at the even
                // index and the width at the odd index. Value 11 reads entries 22 and 23.
                int fullCardWidth = mCardIds.mHvgaData[index][2 * value + 1];
                int fullCardHeight = mHvgaPicture[index].getHeight() / 4;

                src_rect.left = mCardIds.mHvgaData[index][2 * value];
                src_rect.right = src_rect.left + fullCardWidth;
                // The color selects the row: color 2 with a row height of 40 spans 80 to 120.
                src_rect.top = color * fullCardHeight;
                src_rect.bottom = (color + 1) * fullCardHeight;
                dst_rect.top = 0;
                dst_rect.left = 0;
                dst_rect.right = fullCardWidth;
                dst_rect.bottom = fullCardHeight;

                Bitmap bitmap = Utils.createBitmap(fullCardWidth, fullCardHeight);
                if (bitmap != null) {
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawBitmap(mHvgaPicture[index], src_rect, dst_rect, paint);
                    return bitmap;
                }
            }
        }

        if ((value >= 10) && (value <= 12)) {
            Resources resources = mActivity.getResources();
            // Subtracting 10 maps values 10, 11 and 12 to picture rows 0, 1 and 2.
            Bitmap bitmap = Utils.loadBitmap(resources, mCardIds.mPictureIds[value - 10][color]);
            if (bitmap != null) {
                Bitmap res = null;
                // Scales to the card width while keeping the ratio: 120x180 at width 60 becomes
                // 60x90.
                if (bitmap.getWidth() != cardWidth)
                    res = Utils.createScaledBitmap(bitmap, cardWidth, bitmap.getHeight() * cardWidth / bitmap.getWidth());
                else {
                    // At the same width the picture is copied into a new bitmap, so the corner
                    // processing and the recycle below act on separate objects.
                    res = Utils.createBitmap(bitmap.getWidth(), bitmap.getHeight());
                    if (res != null) {
                        Canvas canvas = new Canvas(res);
                        canvas.drawBitmap(bitmap, 0, 0, new Paint());
                    }
                }

                if (res != null) {
                    makeTransparentAngle(res, angle);
                    // The source is recycled only after a replacement exists. Otherwise it is
                    // returned without corner processing.
                    bitmap.recycle();
                    bitmap = res;
                }
            }
            return bitmap;
        }
        return null;
    }

    @Override
    public Bitmap getSuit(int color, int cardWidth, int cardHeight) {
        @SuppressLint("RestrictedApi") VectorDrawableCompat vector = VectorDrawableCompat.create(mActivity.getResources(), mCardIds.mVectorSuit[color], null);
        if ( vector == null)
            return null;

        int width = cardWidth;
        // Fits the width first, then the height if the result is too tall. With intrinsic 100x120
        // in a 50x40 card, the height of 60 is too tall, so it becomes 40 and the width 33.
        int height = vector.getIntrinsicHeight() * width / vector.getIntrinsicWidth();
        if ( height > cardHeight) {
            height = cardHeight;
            width = vector.getIntrinsicWidth() * height / vector.getIntrinsicHeight();
        }

        Bitmap bitmap = Utils.createBitmap(width, height);
        if ( bitmap == null)
            return null;
        // Starts from a transparent background so only the vector's shapes are visible.
        bitmap.eraseColor(Color.TRANSPARENT);
        vector.setBounds(0, 0, width, height);
        vector.draw(new Canvas(bitmap));

        return bitmap;
    }

    @Override
    public int getSubstrateColor() {
        return Color.WHITE;
    }

    @Override
    public Bitmap getJoker(int width, int height) {
        Bitmap bitmap = Utils.loadBitmap(mActivity.getResources(), mCardIds.mJokerId);
        if (bitmap == null)
            return null;
        int bmWidth = bitmap.getWidth();
        int bmHeight = bitmap.getHeight();
        // Returned unscaled when the height already matches or both sides already fit.
        if ((bmHeight == height) || ((bmWidth <= width) && (bmHeight <= height)))
            return bitmap;

        // The width when scaled to the full height. If it is too wide, the image is scaled to the
        // width instead. A 200x300 joker in 100x120 gives w=80, so 80x120.
        int w = height * bmWidth / bmHeight;
        return (w > width) ? Utils.createScaledBitmap(bitmap, width, bmHeight * width / bmWidth)
                : Utils.createScaledBitmap(bitmap, w, height);
    }
}
