/*
 * Builds the bitmaps that CardData draws from values CardData has already computed. These are
 * corner suit marks, a tiled border image, a joker image, the full picture for each suit and rank,
 * and two sets of smaller pip marks. Pip marks are sized so three columns fit inside the card and
 * a five- or seven-row layout fits under the rank. Sketch cards skip pictures and pip marks, so
 * CardData falls back to its single centred mark. All suit marks go through createSuits, which
 * keeps the source aspect ratio.
 */
package com.telsafen.android.cards

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect

import com.telsafen.android.settings.Settings
import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Utils

class CardDataImages(cardData: CardData) {
    /**
     * Bitmap of card border
     */
    val borderImage: Bitmap?

    /**
     * Bitmap of joker
     */
    val jokerImage: Bitmap?

    /**
     * Bitmap of suits
     */
    val suitImage: Array<Bitmap>

    /**
     * Picture bitmaps by suit and rank
     */
    var pictureImage: Array<Array<Bitmap?>> =
        Array(4) { arrayOfNulls<Bitmap?>(13) }

    /**
     * Suit bitmaps for the pips of cards 2 to 8
     */
    val suit3hImage: Array<Bitmap>?

    /**
     * Suit bitmaps for the pips of cards 9 and 10
     */
    val suit4hImage: Array<Bitmap>?

    init {
        // Requests source suits of at least 32 pixels each way, at 1.5 times the rank glyph, so
        // scaling is mostly downward.
        val suits =
            cardData.activity.cardResources.getSuits(
                maxOf(32, cardData.rank.width * 3 / 2),
                maxOf(32, (cardData.rank.height - cardData.rank.bottom) * 3 / 2)
            )

        suitImage = createSuits(
            suits,
            cardData.rank.width,
            cardData.rank.height - cardData.rank.bottom,
            cardData.activity.settings
        )

        // The picture area is the card width inside both borders by the height below yOffset.
        val suitBaseHeight = suitImage[0].height
        val pictureWidth: Int = cardData.width - cardData.borderWidth * 2
        var pictureHeight: Int = cardData.height - cardData.yOffset - cardData.borderWidth
        val resources: Resources = cardData.activity.resources
        borderImage = Utils.loadBitmap(resources, R.drawable.border)
        // The joker gets a margin of border plus yTextOffset on every side.
        val xOffset: Int = cardData.borderWidth + cardData.yTextOffset
        val innerWidth: Int = cardData.width - xOffset * 2
        jokerImage = cardData.activity.cardResources.getJoker(innerWidth, cardData.height - xOffset * 2)
        if (cardData.sketch) {
            suit3hImage = null
            suit4hImage = null
        } else {
            var maxPictureHeight = 0
            // Asks for 4 suits by 13 ranks with 0-based ranks; a null result leaves that slot
            // empty, and CardData then draws pips.
            for (suit in pictureImage.indices) for (rank in pictureImage[suit].indices) {
                val picture =
                    cardData.activity.cardResources.getPicture(
                        rank,
                        suit,
                        pictureWidth,
                        pictureHeight,
                        cardData.angle
                    )
                if (picture != null) {
                    maxPictureHeight = maxOf(maxPictureHeight, picture.height)
                }

                pictureImage[suit][rank] = picture
            }

            // The pip area loses one yTextOffset only when it is taller than the tallest loaded
            // picture plus that offset.
            if (pictureHeight > maxPictureHeight + cardData.yTextOffset) {
                pictureHeight -= cardData.yTextOffset
            }

            // Marks are a third of the inner width less a gap on both sides, and 90% of the corner
            // mark height. Their height is capped per row count for the two pip layouts.
            val markWidth: Int = innerWidth / 3 - cardData.yTextOffset * 2
            val markHeight: Int = suitBaseHeight * 9 / 10
            suit3hImage = createSuits(
                suits,
                markWidth,
                minOf(markHeight, pictureHeight / 3 - cardData.yTextOffset),
                cardData.activity.settings
            )

            suit4hImage = createSuits(
                suits,
                markWidth,
                minOf(markHeight, pictureHeight / 4 - cardData.yTextOffset),
                cardData.activity.settings
            )
        }
    }

    /**
     * Returns one bitmap per source suit. Every source is assumed to have the same size as src[0].
     */
    private fun createSuits(
        src: Array<Bitmap>,
        dstWidth: Int,
        dstHeight: Int,
        settings: Settings
    ): Array<Bitmap> {
        var dstWidth = dstWidth
        var dstHeight = dstHeight
        val srcWidth: Int = src[0].width
        val srcHeight: Int = src[0].height
        // Fits the source inside the target with its aspect ratio kept. Example: a 100x120 source
        // into 30x30 gives h 36, which is more than 30, so the width becomes 30*100/120 = 25 and
        // the height stays 30.
        val h = dstWidth * srcHeight / srcWidth
        if (h > dstHeight) dstWidth = dstHeight * srcWidth / srcHeight
        else dstHeight = h

        val paint = Paint()
        paint.isAntiAlias = true
        paint.isFilterBitmap = true

        // When a side would fall under 2 pixels, a solid block of at least 2x2 in the suit's
        // colour replaces the scaled image.
        if (dstHeight < 2 || dstWidth < 2) {
            val height = maxOf(dstHeight, 2)
            val width = maxOf(dstWidth, 2)
            return Array(src.size) { index ->
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(settings.getSuitColor(index))
                bitmap
            }
        }

        val sourceRect: Rect = Rect(0, 0, srcWidth, srcHeight)
        val destRect: Rect = Rect(0, 0, dstWidth, dstHeight)
        return Array(src.size) { index ->
            val bitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888)
            // Starts transparent so only the scaled suit shape shows on the card.
            bitmap.eraseColor(Color.TRANSPARENT)
            val canvas = Canvas(bitmap)
            canvas.drawBitmap(src[index], sourceRect, destRect, paint)
            bitmap
        }
    }
}
