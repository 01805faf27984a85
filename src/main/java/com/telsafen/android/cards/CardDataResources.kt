/*
 * Builds card artwork from the built-in set chosen by `id`. Suit symbols are rendered from vector
 * drawables, tinted with each suit's colour from settings, and fitted into a box. Picture cards
 * are loaded, scaled to a width, cut to a maximum height and given transparent corners. The joker
 * image is shrunk to fit a box. The four suit drawables are shared state that `getSuits` mutates,
 * so it holds a lock while drawing them.
 */
package com.telsafen.android.cards

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.Log
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.telsafen.android.solitaires.Utils
import com.telsafen.android.ui.GameActivity
import kotlin.math.min

class CardDataResources(private val activity: GameActivity, val id: Int) {
    /**
     * `id` indexes `BuiltinCards.entries` directly, so an out-of-range id throws while
     * constructing.
     */
    private val cardIds: BuiltinCards = BuiltinCards.entries[id]
    /**
     * One drawable per suit index 0..3; the `!!` makes construction fail if any vector cannot be
     * created.
     */
    private val suits: Array<Drawable> = Array(4) { VectorDrawableCompat.create(activity.resources, cardIds.vectorSuit[it], null)!! }

    fun getSuits(width: Int, height: Int): Array<Bitmap> {
        // The colour filter and bounds are set on these shared drawables right before each draw,
        // so concurrent callers must not interleave.
        synchronized(suits) {
            val srcWidth = suits[0].intrinsicWidth
            val srcHeight = suits[0].intrinsicHeight
            // Fits the first suit's aspect ratio into the box: intrinsic 100x120 in a 50x80 box
            // gives 50x60; in a 50x40 box height 60 is too tall, so it becomes 33x40.
            var desHeight = width * srcHeight / srcWidth
            val desWidth = if (desHeight > height) {
                desHeight = height
                srcWidth * height / srcHeight
            } else width
            return activity.settings.run {
                Array(suits.size) {
                    suits[it].isFilterBitmap = true
                    suits[it].colorFilter = Utils.createColorFilter(getSuitColor(it))
                    suits[it].setBounds(0, 0, desWidth, desHeight)
                    Bitmap.createBitmap(desWidth, desHeight, Bitmap.Config.ARGB_8888).apply {
                        eraseColor(Color.TRANSPARENT)
                        suits[it].draw(Canvas(this))
                    }
                }
            }
        }
    }

    fun getPicture(rank: Int, suit: Int, width: Int, maxHeight: Int, angle: Int): Bitmap? =
        if (rank in 10..12) {
            val resources = activity.resources
            val image = Utils.loadBitmap(resources, cardIds.pictureIds[rank - 10][suit])
            if (image != null) {
                if (image.isRecycled) {
                    Log.e("CardDataResources.getPicture", "Recycled image")
                    null
                } else {
                    val res = if (image.width != width) { // Scale image if needed
                        // Keeps aspect while matching width, e.g. a 200x300 image at width 100
                        // gives height 150; with maxHeight 120 only the top 120 rows are copied.
                        val scaledHeight = image.height * width / image.width
                        Utils.createScaledBitmap(image, width, scaledHeight)
                            ?.let {
                                if (scaledHeight <= maxHeight) {
                                    it
                                } else {
                                    // If the cut bitmap cannot be created, the scaled but uncut
                                    // image is used.
                                    val cut = Utils.createBitmap(it.width, maxHeight) ?: return@let it
                                    cut.eraseColor(Color.TRANSPARENT)
                                    Canvas(cut).drawBitmap(it, 0f, 0f, Paint())
                                    cut
                                }
                            } ?: return image // Fail to scale image
                    } else // Cut image if it is too high
                        Utils.createBitmap(image.width, min(image.height, maxHeight))?.apply {
                            eraseColor(Color.TRANSPARENT)
                            Canvas(this).drawBitmap(image, 0f, 0f, Paint())
                        } ?: return image // Fail to cut image

                    // Clears a stepped triangle in both bottom corners: with angle 3 the
                    // third-last row loses 1 pixel per side, the next 2, the last 3.
                    if (angle > 0) { // Angle corners
                        val height = res.height
                        val width = res.width
                        for (y in 0 until angle)
                            for (x in 0..y) {
                                res.setPixel(x, height - angle + y, Color.TRANSPARENT)
                                res.setPixel(((width - 1) - x), height - angle + y, Color.TRANSPARENT)
                            }
                    }
                    res
                }
            } else
                null // Fail to load image
        } else
            null

    fun getJoker(width: Int, height: Int): Bitmap? {
        val resources = activity.resources
        var image = Utils.loadBitmap(resources, cardIds.jokerId) ?: return null
        val srcWidth = image.width
        val srcHeight = image.height

        // Scales only when heights differ and the source is too wide; a 400x300 source in a
        // 200x200 box gives desWidth 266 > 200, so it becomes 200x150.
        if (srcHeight != height && srcWidth > width) {
            val desWidth = height * srcWidth / srcHeight
            image = if (desWidth > width)
                Utils.createScaledBitmap(image, width, srcHeight * width / srcWidth) ?: return null
            else
                Utils.createScaledBitmap(image, desWidth, height) ?: return null
        }

        return image
    }
}
