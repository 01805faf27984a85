/*
 * Pre-renders the rank labels A..K and a joker label for drawing on cards at a requested text
 * height. Glyphs are rendered from the chosen typeface at twice that height. Their transparent
 * margins are trimmed through `RankSource`, and multi-character ranks are assembled from single
 * glyphs with 1-pixel gaps, squeezed when too wide. Every rank is then scaled into one sprite
 * sheet of 13 columns by 5 colour rows. `drawRank` copies a single cell from that sheet, and
 * `drawJoker` blits the separately built joker bitmap.
 */
package com.telsafen.android.cards

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import com.telsafen.android.settings.Flag
import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Utils
import com.telsafen.android.ui.GameActivity
import kotlin.math.max
import kotlin.math.min

class CardRankData(private val activity: GameActivity, height: Int, maxWidth: Int) {
    private val rankImages: Bitmap?
    private val jokerImage: Bitmap?
    private val paint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
    }

    /**
     * Width of one sheet cell, kept within 2..maxWidth.
     */
    val width: Int
    /**
     * Cell height: the requested height plus room for the deepest descender.
     */
    val height: Int
    /**
     * Extra rows below the requested height, i.e. `this.height - height`.
     */
    val bottom: Int

    init {
        val typeface = activity.rankFonts.current
        val rankText = getRankText()

        val textPaint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
            color = Color.WHITE
            textAlign = Paint.Align.LEFT
            // Drawing at twice the target size and scaling down later keeps the scaled labels
            // smooth.
            textSize = (2 * height).toFloat()
            this.typeface = typeface
        }
        val fm = textPaint.fontMetricsInt
        val rankSource = arrayOfNulls<RankSource>(rankText.size)
        val multiCharSources = arrayOfNulls<Array<RankSource?>>(rankText.size)
        var maxGlyphWidth = 0
        // `maxTop` starts at 2 and later divides the cell sizes, so it is never zero.
        var maxTop = 2
        var maxBottom = 0

        // Single-character ranks set maxGlyphWidth, the widest single glyph.
        for (r in 1..13)
            if (rankText[r].length == 1) {
                RankSource(rankText[r], textPaint, fm).apply {
                    maxTop = max(maxTop, top)
                    maxBottom = max(maxBottom, bottom)
                    maxGlyphWidth = max(maxGlyphWidth, rect.width())
                    rankSource[r] = this
                }
            }

        // A multi-character width is its glyph widths plus one pixel per gap, e.g. "10" with
        // glyphs 40 and 45 gives 86.
        var totalRankWidth = maxGlyphWidth
        for (r in 1..13) {
            val shape = rankText[r]
            val totalLen = shape.length
            if (totalLen > 1) {
                val shapeSource = arrayOfNulls<RankSource>(totalLen)
                var width = totalLen - 1
                for (i in 0 until totalLen) {
                    RankSource(shape.substring(i, i + 1), textPaint, fm).apply {
                        maxTop = max(maxTop, top)
                        maxBottom = max(maxBottom, bottom)
                        width += rect.width()
                        shapeSource[i] = this
                    }
                }
                multiCharSources[r] = shapeSource
                totalRankWidth = max(totalRankWidth, width)
            }
        }

        // Caps composite labels at 6/5 of the widest single glyph, e.g. 50 gives at most 60.
        totalRankWidth = min(totalRankWidth, 6 * maxGlyphWidth / 5)
        // Converts from the doubled render size to the target: height 20, total 60 and maxTop 40
        // give 30, then clamped to maxWidth.
        this.width = max(2, min(height * totalRankWidth / maxTop, maxWidth))

        val desRect = Rect()
        for (rank in 1..13) {
            val glyphs = multiCharSources[rank] ?: continue
            var width = glyphs.size - 1
            for (shape in glyphs)
                width += shape!!.rect.width()

            // Too-wide ranks are re-rendered horizontally squeezed, e.g. 86 against a cap of 60
            // sets textScaleX to about 0.70, and the width is re-measured.
            if (width > totalRankWidth) {
                textPaint.textScaleX = totalRankWidth.toFloat() / width
                width = glyphs.size - 1
                for (i in glyphs.indices) {
                    val ch = rankText[rank].substring(i, i + 1)
                    RankSource(ch, textPaint, fm).apply {
                        maxTop = max(maxTop, top)
                        maxBottom = max(maxBottom, bottom)
                        width += rect.width()
                        glyphs[i] = this
                    }
                }
            }

            // A blank full-line-height canvas receives the glyphs left to right; since all share
            // the same baseline offset, copying each trimmed rect at its own top keeps them
            // aligned, and `setImageRect` then trims the result.
            RankSource(width, fm).apply {
                image?.let {
                    val canvas = Canvas(it)
                    var pos = 0
                    for (shape in glyphs) {
                        shape!!
                        desRect.left = pos
                        desRect.right = pos + shape.rect.width()
                        desRect.top = shape.rect.top
                        desRect.bottom = shape.rect.bottom
                        shape.image?.let { shapeImage -> canvas.drawBitmap(shapeImage, shape.rect, desRect, textPaint) }
                        pos += shape.rect.width() + 1
                    }

                    setImageRect()
                }
                rankSource[rank] = this
            }
        }

        // Adds descender room in proportion, e.g. maxTop 40, maxBottom 10 and height 20 give 25,
        // so `bottom` is 5.
        this.height = max((maxTop + maxBottom) * height / maxTop, 2)
        bottom = this.height - height

        textPaint.textScaleX = 1f
        // Column r-1 holds rank r; row i is drawn with filter i, so rows 0..3 carry the suit
        // colours and row 4, whose filter stays null, keeps the white text.
        rankImages = Utils.createBitmap(13 * width, 5 * this.height)?.apply {
            val canvas = Canvas(this)

            val filters = arrayOfNulls<ColorMatrixColorFilter>(5).apply {
                for (i in 0..3)
                    this[i] = Utils.createColorFilter(activity.settings.getSuitColor(i))
            }

            val bottomOver = this@CardRankData.height - height

            for (r in 1..13) {
                rankSource[r]?.apply {
                    image?.let {
                        val srcRect = rect
                        desRect.top = 0
                        // Glyphs that drop more than half the descender room stretch down in
                        // proportion: with bottomOver 5 and a glyph bottom equal to maxBottom the
                        // drawn height is 20 + 5 = 25.
                        desRect.bottom = if (bottom > bottomOver / 2)
                            bottom * bottomOver / maxBottom + height
                        else
                            height
                        // Keeps the trimmed glyph's aspect, caps it at the cell width and centres
                        // it in its column.
                        val shapeWidth = min(this@CardRankData.width, srcRect.width() * desRect.bottom / srcRect.height())
                        desRect.left = (r - 1) * this@CardRankData.width + (this@CardRankData.width - shapeWidth) / 2
                        desRect.right = desRect.left + shapeWidth

                        // Each pass moves the target down one cell height, filling the five rows
                        // of the column.
                        for (i in filters.indices) {
                            textPaint.colorFilter = filters[i]
                            canvas.drawBitmap(it, srcRect, desRect, textPaint)
                            desRect.top += this@CardRankData.height
                            desRect.bottom += this@CardRankData.height
                        }
                    }
                }
            }
        }

        // The joker text is measured per character with 1-pixel gaps; `yOffset` is the tallest
        // ascent and becomes the baseline, and `textHeight` adds the deepest descent.
        textPaint.textScaleX = 1f
        val shape = rankText[0]
        val totalLen = shape.length
        val textRect = Rect()
        var totalWidth = totalLen - 1
        var textHeight = 0
        var yOffset = 0

        for (i in 0 until totalLen) {
            textPaint.getTextBounds(shape, i, i + 1, textRect)
            totalWidth += textRect.width()
            textHeight = max(textHeight, textRect.bottom)
            yOffset = max(yOffset, -textRect.top)
        }
        textHeight += yOffset

        var pos = 0
        jokerImage = Utils.createBitmap(totalWidth, textHeight)?.run {
            eraseColor(Color.TRANSPARENT)
            val canvas = Canvas(this)
            for (i in 0 until totalLen) {
                textPaint.getTextBounds(shape, i, i + 1, textRect)
                canvas.drawText(shape.substring(i, i + 1), (pos - textRect.left).toFloat(), yOffset.toFloat(), textPaint)
                pos += textRect.width() + 1
            }

            // The text is trimmed, then scaled to the cell height keeping aspect, with width
            // capped at twice maxWidth; if that last bitmap cannot be created the joker image
            // stays null.
            val srcRect = getImageRect(this, totalWidth, textHeight)
            val shapeWidth = min(maxWidth * 2, this@CardRankData.height * srcRect.width() / srcRect.height())
            desRect.set(0, 0, shapeWidth, this@CardRankData.height)
            Utils.createBitmap(shapeWidth, this@CardRankData.height)?.apply {
                Canvas(this).drawBitmap(this@run, srcRect, desRect, textPaint)
            }
        }
    }

    /**
     * Expects rank 1..13 and a row 0..4 as `suit`; the rects come from the activity and are
     * returned through `free` after the draw.
     */
    fun drawRank(canvas: Canvas, rank: Int, suit: Int, x: Int, y: Int) {
        rankImages?.let {
            val width = it.width / 13

            val srcRect = activity.rect.apply {
                top = suit * height
                left = (rank - 1) * width
                bottom = top + height
                right = left + width
            }
            val dstRect = activity.getRect(x, y, x + width, y + height)
            canvas.drawBitmap(it, srcRect, dstRect, paint)
            activity.free(srcRect)
            activity.free(dstRect)
        }
    }

    fun drawJoker(canvas: Canvas, x: Int, y: Int) {
        jokerImage?.let { canvas.drawBitmap(it, x.toFloat(), y.toFloat(), paint) }
    }

    /**
     * Index 0 is the joker and 1..13 the ranks; unless `USE_AJQK` is set, the joker and letter
     * ranks come from string resources while 2..10 stay as digits.
     */
    private fun getRankText(): Array<String> {
        val res = arrayOf("Joker", "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K")
        if (!activity.settings[Flag.USE_AJQK]) {
            res[0] = activity.getString(R.string.Joker)
            res[1] = activity.getString(R.string.A)
            res[11] = activity.getString(R.string.J)
            res[12] = activity.getString(R.string.Q)
            res[13] = activity.getString(R.string.K)
        }
        return res
    }

    /**
     * Moves each edge of the full rect inward while the whole row or column along it is
     * transparent, giving the bounds of the drawn pixels.
     */
    private fun getImageRect(image: Bitmap, width: Int, height: Int): Rect {
        val res = Rect(0, 0, width, height)

        for (y in 0 until height) {
            var empty = true
            for (x in 0 until width) {
                if (image.getPixel(x, y) != Color.TRANSPARENT) {
                    empty = false
                    break
                }
            }
            if (empty)
                res.top += 1
            else
                break
        }

        for (y in height - 1 downTo 0) {
            var empty = true
            for (x in 0 until width) {
                if (image.getPixel(x, y) != Color.TRANSPARENT) {
                    empty = false
                    break
                }
            }
            if (empty)
                res.bottom -= 1
            else
                break
        }

        for (x in 0 until width) {
            var empty = true
            for (y in 0 until height) {
                if (image.getPixel(x, y) != Color.TRANSPARENT) {
                    empty = false
                    break
                }
            }
            if (empty)
                res.left += 1
            else
                break
        }

        for (x in width - 1 downTo 0) {
            var empty = true
            for (y in 0 until height) {
                if (image.getPixel(x, y) != Color.TRANSPARENT) {
                    empty = false
                    break
                }
            }
            if (empty)
                res.right -= 1
            else
                break
        }

        return res
    }

    /**
     * Holds one rendered bitmap, a rect marking its trimmed ink area, and the baseline it was
     * drawn on.
     */
    private class RankSource {
        val image: Bitmap?
        val rect: Rect = Rect()

        private val baseLine: Int

        /**
         * Blank canvas of the given width and full font line height, used to compose
         * multi-character ranks.
         */
        constructor(width: Int, fm: Paint.FontMetricsInt) {
            baseLine = -fm.top
            val height = baseLine + fm.bottom
            image = Utils.createBitmap(width, height)?.apply { eraseColor(Color.TRANSPARENT) }
            rect[0, 0, width] = height
        }

        /**
         * Renders only the first character, shifted by `-rect.left` so its ink starts at x = 0,
         * with the baseline at `-fm.top`; both sizes are at least 2.
         */
        constructor(text: String, paint: Paint, fm: Paint.FontMetricsInt) {
            baseLine = -fm.top
            paint.getTextBounds(text, 0, 1, rect)
            val width = max(2, rect.width())
            val height = max(2, baseLine + fm.bottom)

            image = Utils.createBitmap(width, height)?.apply {
                eraseColor(Color.TRANSPARENT)
                Canvas(this).drawText(text, (-rect.left).toFloat(), -fm.top.toFloat(), paint)
            }
            rect[0, 0, width] = height
            setImageRect()
        }

        /**
         * Height of the ink above the baseline.
         */
        val top: Int
            get() = baseLine - rect.top

        /**
         * Depth of the ink below the baseline, never negative.
         */
        val bottom: Int
            get() = max(0, rect.bottom - baseLine)

        /**
         * Trims the rect inward like `getImageRect`; the scan assumes the rect still starts at (0,
         * 0), as both constructors set it.
         */
        fun setImageRect() {
            val image = image ?: return
            val width = rect.width()
            val height = rect.height()

            for (y in 0 until height) {
                var empty = true
                for (x in 0 until width) {
                    if (image.getPixel(x, y) != Color.TRANSPARENT) {
                        empty = false
                        break
                    }
                }
                if (empty)
                    rect.top += 1
                else
                    break
            }

            for (y in height - 1 downTo 0) {
                var empty = true
                for (x in 0 until width) {
                    if (image.getPixel(x, y) != Color.TRANSPARENT) {
                        empty = false
                        break
                    }
                }
                if (empty)
                    rect.bottom -= 1
                else
                    break
            }

            for (x in 0 until width) {
                var empty = true
                for (y in 0 until height) {
                    if (image.getPixel(x, y) != Color.TRANSPARENT) {
                        empty = false
                        break
                    }
                }
                if (empty)
                    rect.left += 1
                else
                    break
            }

            for (x in width - 1 downTo 0) {
                var empty = true
                for (y in 0 until height) {
                    if (image.getPixel(x, y) != Color.TRANSPARENT) {
                        empty = false
                        break
                    }
                }
                if (empty)
                    rect.right -= 1
                else
                    break
            }
        }
    }
}
