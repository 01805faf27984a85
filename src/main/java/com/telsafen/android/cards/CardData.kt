/*
 * Derives a card's size, corner radius, border width and the offsets for ranks, suit marks and
 * pictures from the screen size and a column/row grid, then draws card faces and empty slots at
 * those sizes. The constructor works out the card box and rank data first. When images are
 * requested, it then builds a CardDataImages from those values and a back bitmap through CardBack.
 * Each draw method takes the card's top-left corner and adds the stored offsets. Methods that need
 * bitmaps draw nothing when no images are loaded, or fall back to one centred suit mark when
 * pictures or pip bitmaps are missing.
 */
package com.telsafen.android.cards

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader

import com.telsafen.android.settings.ColorKey
import com.telsafen.android.settings.EnumKey
import com.telsafen.android.settings.Flag
import com.telsafen.android.settings.IntKey
import com.telsafen.android.solitaires.Utils
import com.telsafen.android.theme.Theme
import com.telsafen.android.ui.GameActivity

class CardData {
    val activity: GameActivity
    val sketch: Boolean

    /**
     * Stays null until loadImages runs, so it remains null for instances built with isLoadImages
     * false.
     */
    var backImage: Bitmap? = null
        private set

    /**
     * Angle in pixels
     */
    val angle: Int

    /**
     * Card border width in pixels
     */
    val borderWidth: Int

    /**
     * Vertical offset of rank from the card border in pixels
     */
    val yTextOffset: Int

    /**
     * Horizontal gap between the border and the corner rank or suit mark; it equals yTextOffset
     * once dx exceeds 40.
     */
    private val textOffset: Int

    /**
     * Rank data
     */
    val rank: CardRankData

    /**
     * Horizontal offset of the picture (A K J Q) from the card border in pixels
     */
    val xOffset: Int

    /**
     * Vertical offset of the picture (A K J Q) from the card border in pixels
     */
    val yOffset: Int

    /**
     * Card width in pixels
     */
    val width: Int

    /**
     * Card height in pixels
     */
    val height: Int
    private var backType: Int = 0
    /**
     * Read from settings in the constructor; loadImages refreshes it only when the back type is
     * not 1.
     */
    var backNumber: Int = 0
    /**
     * Taken from the custom colour settings when the CUSTOM_CARD_COLORS flag is on, otherwise from
     * the theme.
     */
    val baseColor: Int
    val highlightColor: Int
    /**
     * Used for every bitmap draw, while strokePaint is reconfigured on each drawEmpty call.
     */
    private val paint: Paint
    private val strokePaint: Paint
    var images: CardDataImages? = null
        private set

    constructor(
        activity: GameActivity,
        screenWidth: Int,
        screenHeight: Int,
        columnCount: Int,
        rowCount: Int,
        isLoadImages: Boolean,
        sketch: Boolean = false
    ) {
        this.activity = activity
        this.sketch = sketch

        val settings = activity.settings

        // Width comes from the column share and height is 1.5 times the width, unless that exceeds
        // the row share. Example: 1920x1080 with 8 columns and 5 rows gives dx 240 and dy 360,
        // which is above 216, so dy becomes 216 and dx becomes 144.
        var dx = screenWidth / columnCount

        var dy = dx * 3 / 2
        val maxHeight = screenHeight / rowCount
        if (dy > maxHeight) {
            dy = maxHeight
            dx = dy * 2 / 3
        }

        // Scales with width against BASE_DIMENSION; dx 135 gives 135*32/480 = 9.
        angle = dx * 32 / BASE_DIMENSION
        // The border is 2 pixels once the card is at least 60 pixels wide.
        borderWidth = if (dx * 8 >= BASE_DIMENSION) 2 else 1

        if (dx <= 30) {
            textOffset = 1
            yTextOffset = 1
        } else if (dx <= 40) {
            textOffset = 1
            yTextOffset = 2
        } else {
            // dx 135 gives 135*16/480 = 4 for both offsets.
            yTextOffset = dx * 16 / BASE_DIMENSION
            textOffset = yTextOffset
        }

        // cardRankSize is treated as a percentage of the card height; 30 with dy 202 gives 60.
        val rankSize = settings.cardRankSize * dy / 100
        // The last argument is half the card width less the text offset, the border and one more
        // pixel.
        rank = CardRankData(activity, rankSize, dx / 2 - textOffset - borderWidth - 1)
        xOffset = rank.width + 2 * textOffset + borderWidth
        // When the rank's bottom value does not exceed yTextOffset, the gap under the rank
        // doubles.
        yOffset = rank.height + borderWidth + if (rank.bottom > yTextOffset) yTextOffset else yTextOffset * 2
        width = dx
        // The height grows beyond dy when the picture area cannot fit; width 135 needs 114 +
        // yOffset + borderWidth.
        height = maxOf(dy, width * 11 / 13 + yOffset + borderWidth)
        // CardDataImages reads only activity, rank, width, height, borderWidth, yOffset,
        // yTextOffset, angle and sketch, which are all assigned above, so this call must stay
        // after them.
        if (isLoadImages) {
            loadImages(CardDataImages(this))
        } else {
            backType = settings[EnumKey.CARDBACK_TYPE]
            backNumber = settings[IntKey.CARD_BACK]
        }

        if (settings[Flag.CUSTOM_CARD_COLORS]) {
            baseColor = settings[ColorKey.CARD_BACKGROUND]
            highlightColor = settings[ColorKey.CARD_HIGHLIGHT]
        } else {
            baseColor = Theme.CARDS_COLOR.color
            highlightColor = Theme.CARDS_HIGHLIGHT.color
        }

        paint = Paint()
        paint.isAntiAlias = true

        strokePaint = Paint()
        strokePaint.isAntiAlias = true
        strokePaint.style = Paint.Style.STROKE
    }

    /**
     * Sizes cards for a grid of 8 columns by 5 rows of the display.
     */
    constructor(activity: GameActivity, isLoadImages: Boolean) : this(
        activity,
        activity.displayWidth,
        activity.displayHeight,
        8,
        5,
        isLoadImages
    )

    /**
     * Reuses the given images instead of scaling new ones; loadImages re-reads the back settings
     * and rebuilds only the back bitmap.
     */
    constructor(activity: GameActivity, images: CardDataImages) : this(activity, false) {
        loadImages(images)
    }

    private fun loadImages(images: CardDataImages) {
        this.images = images
        val settings = activity.settings
        val back: CardBack
        backImage = null
        backType = settings[EnumKey.CARDBACK_TYPE]
        // Type 1 builds the back from the activity; any other type uses the numbered back from
        // settings.
        if (backType == 1) {
            back = CardBack(activity)
        } else {
            backNumber = settings[IntKey.CARD_BACK]
            back = CardBack(backNumber)
        }
        backImage = back.createBitmap(activity, this)
    }

    /**
     * Each paint helper resets the caller's paint first, so no earlier shader, style or colour
     * carries over.
     */
    fun setSubstratePaint(paint: Paint, color: Int) {
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        paint.color = color
    }

    fun setBorderPaint(paint: Paint) {
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.color = Color.BLACK
        // Since borderWidth is only ever 1 or 2, this always gives a 1-pixel stroke.
        paint.strokeWidth = (if (borderWidth > 1) borderWidth - 1 else 1).toFloat()
    }

    fun setBorder2Paint(paint: Paint) {
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        paint.color = 0xffa0a0a0.toInt()
    }

    /**
     * Places the rank inside the border by textOffset horizontally and yTextOffset vertically.
     */
    fun drawTopLeftRank(canvas: Canvas, cardX: Int, cardY: Int, rank: Int, suit: Int) {
        this.rank.drawRank(
            canvas, rank, suit,
            cardX + textOffset + borderWidth, cardY + yTextOffset + borderWidth
        )
    }

    /**
     * Mirrors the top-left placement by subtracting the rank's own width and height from the far
     * edges.
     */
    fun drawBottomRightRank(canvas: Canvas, cardX: Int, cardY: Int, rank: Int, suit: Int) {
        this.rank.drawRank(
            canvas, rank, suit,
            cardX + width - this.rank.width - textOffset - borderWidth,
            cardY + height - this.rank.height - yTextOffset - borderWidth
        )
    }

    /**
     * Draws nothing when no images are loaded; the mark's right edge sits textOffset inside the
     * border.
     */
    fun drawTopRightSuit(canvas: Canvas, cardX: Int, cardY: Int, suit: Int) {
        val images = images
        if (images != null) {
            val suitImage = images.suitImage[suit] ?: return
            canvas.drawBitmap(
                suitImage,
                (cardX + width - borderWidth - textOffset - suitImage.width).toFloat(),
                (cardY + borderWidth + yTextOffset).toFloat(), paint
            )
        }
    }

    fun drawBottomLeftSuit(canvas: Canvas, cardX: Int, cardY: Int, suit: Int) {
        val images = images
        if (images != null) {
            val suitImage = images.suitImage[suit] ?: return
            canvas.drawBitmap(
                suitImage, (cardX + borderWidth + textOffset).toFloat(),
                (cardY + height - borderWidth - yTextOffset - suitImage.height).toFloat(),
                paint
            )
        }
    }

    /**
     * Centres one suit mark horizontally and puts its top a third of the way down the free space
     * below yOffset. Example: height 210, yOffset 60 and a 40-pixel mark give a top of 60 + 110/3
     * = 96.
     */
    private fun drawDefaultPicture(canvas: Canvas, cardX: Int, cardY: Int, suit: Int) {
        val images = images
        if (images != null) {
            val bitmap = images.suitImage[suit] ?: return
            canvas.drawBitmap(
                bitmap, (cardX + (width - bitmap.width) / 2).toFloat(),
                (cardY + yOffset + (height - yOffset - bitmap.height) / 3).toFloat(), paint
            )
        }
    }

    /**
     * rank is 1-based (1 to 13). Sketch cards always get the single centred mark. A loaded picture
     * is centred and rests on the bottom border. Otherwise the pip layout comes from
     * PICTURE_SCHEME.
     */
    fun drawPicture(canvas: Canvas, cardX: Int, cardY: Int, suit: Int, rank: Int) {
        if (sketch) {
            drawDefaultPicture(canvas, cardX, cardY, suit)
            return
        }
        val images = images
        if (images != null) {
            val picture = images.pictureImage[suit][rank - 1]
            if (picture != null) {
                canvas.drawBitmap(
                    picture, (cardX + (width - picture.width) / 2).toFloat(),
                    (cardY + height - borderWidth - picture.height).toFloat(), paint
                )
                return
            } else {
                // Ranks 2 to 8 use a five-row grid and ranks 9 and 10 a seven-row grid; ace, jack,
                // queen and king fall to the single mark.
                when (PICTURE_SCHEME[rank - 1]) {
                    PICTURE_SCHEME_3 -> {
                        run {
                            val pic = images.suit3hImage
                            if (pic == null) {
                                drawDefaultPicture(canvas, cardX, cardY, suit)
                                return
                            }
                            val mark = pic[suit]
                            val markWidth = mark.width
                            val markHeight = mark.height
                            // xStart is the centre column, and yStart puts the bottom row
                            // yTextOffset above the border. pictureHeight is the span from yOffset
                            // down to that row. Example: height 210, yOffset 60, border 2,
                            // yTextOffset 4 and mark 30 give a span of 114, a yStep of 28 and a
                            // yStart of 174.
                            val xStart = cardX + (width - markWidth) / 2
                            val yStart =
                                cardY + height - borderWidth - yTextOffset - markHeight
                            val pictureHeight =
                                height - yOffset - borderWidth - yTextOffset - markHeight
                            val yStep = pictureHeight / 4
                            val data = PICTURE_DATA[rank - 1]
                            // The high nibble selects column 0, 1 or 2 as offsets of -1, 0 and +1
                            // mark widths. The low nibble selects row 0 to 4, measured up from
                            // yStart. With the numbers above, row 0 lands at 174 - 4*28 = 62 and
                            // row 2 at 118.
                            for (k in data) {
                                canvas.drawBitmap(
                                    mark, (markWidth * ((k shr 4) - 1) + xStart).toFloat(),
                                    (yStart - yStep * (4 - (k and 0x0F))).toFloat(), paint
                                )
                            }
                        }
                    }

                    PICTURE_SCHEME_4 -> {
                        run {
                            val pic = images.suit4hImage
                            if (pic == null) {
                                drawDefaultPicture(canvas, cardX, cardY, suit)
                                return
                            }
                            val mark = pic[suit]
                            val markWidth = mark.width
                            val markHeight = mark.height
                            val xStart = cardX + (width - markWidth) / 2
                            // Columns are one mark width plus textOffset apart, and the span is
                            // cut into six steps for rows 0 to 6.
                            val xStep = markWidth + textOffset
                            val yStart =
                                cardY + height - borderWidth - yTextOffset - markHeight
                            val pictureHeight =
                                height - yOffset - borderWidth - yTextOffset - markHeight
                            val yStep = pictureHeight / 6
                            val data = PICTURE_DATA[rank - 1]
                            for (k in data) {
                                canvas.drawBitmap(
                                    mark, (xStart + xStep * ((k shr 4) - 1)).toFloat(),
                                    (yStart - yStep * (6 - (k and 0x0F))).toFloat(), paint
                                )
                            }
                        }
                    }

                    else -> {
                        drawDefaultPicture(canvas, cardX, cardY, suit)
                        return
                    }
                }
            }
        }
    }

    /**
     * Draws the outline of an empty pile slot. A symbol of 1 to 13 adds that rank at the top-left
     * with suit index 4, and 0 adds a joker. Any other value draws only the outline.
     */
    fun drawEmpty(canvas: Canvas, xPos: Int, yPos: Int, symbol: Int) {
        val radius = borderRadius
        // Insetting by half the stroke keeps the whole stroke inside the card box.
        val w = borderWidth / 2f
        strokePaint.strokeWidth = borderWidth.toFloat()
        // The shader is cleared on each call so a missing border bitmap does not reuse an earlier
        // one.
        strokePaint.shader = null
        val images = images
        if (images != null && images.borderImage != null) strokePaint.shader =
            BitmapShader(
                images.borderImage,
                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT
            )
        val rect = activity.getRectF(
            xPos + w, yPos + w,
            xPos + width - w, yPos + height - w
        )
        canvas.drawRoundRect(rect, radius, radius, strokePaint)
        // The rect from getRectF is handed back to the activity once drawing is done.
        activity.free(rect)
        // symbol is a rank (1..13) or 0 for the joker
        if (symbol >= 1 && symbol <= 13) drawTopLeftRank(
            canvas, xPos, yPos,
            symbol, 4
        ) else if (symbol == 0) rank.drawJoker(
            canvas,
            xPos + textOffset + borderWidth, yPos + yTextOffset + borderWidth
        )
    }

    /**
     * Twice the angle; angle 9 gives an 18-pixel corner radius.
     */
    val borderRadius: Float
        get() = (angle * 2).toFloat()

    companion object {
        const val MIN_CARD_RANK_SIZE = 15

        private const val BASE_DIMENSION = 480
        private const val BASE_ANGLE = 4
        private const val BASE_TEXT_OFFSET = 2

        private const val PICTURE_SCHEME_3 = 0
        private const val PICTURE_SCHEME_4 = 1
        private const val PICTURE_SCHEME_ACE = 2

        // Indexed by rank - 1, so ace and the three court ranks use the single-mark fallback.
        private val PICTURE_SCHEME = intArrayOf(
            PICTURE_SCHEME_ACE,
            PICTURE_SCHEME_3,
            PICTURE_SCHEME_3, PICTURE_SCHEME_3, PICTURE_SCHEME_3,
            PICTURE_SCHEME_3, PICTURE_SCHEME_3, PICTURE_SCHEME_3, PICTURE_SCHEME_4,
            PICTURE_SCHEME_4, PICTURE_SCHEME_ACE, PICTURE_SCHEME_ACE, PICTURE_SCHEME_ACE
        )

        /**
         * Constant for positions of suits in cards
         * 0xXY where
         * - X is the column (0 - left, 1 - middle, 2 - right)
         * - Y is the row, counted down from the top (0 - top)
         */
        private val PICTURE_DATA = arrayOf(
            intArrayOf(0x00),
            intArrayOf(0x10, 0x14),
            intArrayOf(0x10, 0x12, 0x14),
            intArrayOf(0x00, 0x04, 0x20, 0x24),
            intArrayOf(0x00, 0x04, 0x20, 0x24, 0x12),
            intArrayOf(0x00, 0x02, 0x04, 0x20, 0x22, 0x24),
            intArrayOf(0x00, 0x02, 0x04, 0x20, 0x22, 0x24, 0x11),
            intArrayOf(0x00, 0x02, 0x04, 0x20, 0x22, 0x24, 0x11, 0x13),
            intArrayOf(0x00, 0x02, 0x04, 0x06, 0x20, 0x22, 0x24, 0x26, 0x13),
            intArrayOf(0x00, 0x02, 0x04, 0x06, 0x20, 0x22, 0x24, 0x26, 0x11, 0x15),
            intArrayOf(0x00), intArrayOf(0x00), intArrayOf(0x00)
        )

        // One eighth of the shorter display side.
        fun getNormalWidth(context: Context): Int {
            return Utils.getMinDisplaySide(context) / 8
        }
    }
}
