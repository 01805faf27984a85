/*
 * Holds one playing card: its suit and rank, bit masks derived from them, and mutable layout
 * state, namely position, nextOffset and the opened, marked and locked flags. nextOffset picks
 * which part of the card stays uncovered, and draw, getOverlapping and the visible-center getters
 * all work on that part, while INVISIBLE_CARD removes the card from drawing, hit tests and
 * overlap. All sizes come from the CardData passed in. letter and the companion's getLetterRank
 * and getLetterSuit map cards to and from single characters.
 */
package com.telsafen.android.solitaires

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

import com.telsafen.android.cards.CardData

open class Card {

    val suit: Int
    val rank: Int
    val color: Int
    val suitMask: Int
    val rankMask: Int
    val mask: Int
    private val paint = Paint()
    var xPos: Int = 0
    var yPos: Int = 0
    var nextOffset: Int = 0
    var isOpened: Boolean = false
    var isMarked: Boolean = false
    var isLocked: Boolean = false

    constructor(suit: Int, rank: Int) {
        this.suit = suit
        this.rank = rank

        // Suits 0 and 1 give color 0 and suits 2 and 3 give color 1. suitMask maps suit 0 to
        // SPADES_MASK, 1 to CLUBS_MASK, 2 to DIAMONDS_MASK and 3 to HEARTS_MASK, so color 1
        // matches RED_MASK.
        color = suit / 2
        suitMask = 0x10000 shl suit
        // Rank 0 (JOKER) takes bit 0 and KING takes bit 13, so rank bits stay inside RANK_MASK and
        // below the suit bits.
        rankMask = 1 shl rank
        mask = suitMask or rankMask
    }

    /**
     * Copies every field, position and flags included, but the new card builds its own Paint.
     */
    constructor(card: Card) {
        suit = card.suit
        rank = card.rank
        color = card.color
        suitMask = card.suitMask
        rankMask = card.rankMask
        mask = card.mask
        xPos = card.xPos
        yPos = card.yPos
        nextOffset = card.nextOffset
        isOpened = card.isOpened
        isMarked = card.isMarked
        isLocked = card.isLocked
    }

    /**
     * Does nothing for INVISIBLE_CARD. A closed card draws only the uncovered strip of backImage.
     * An open card draws a rounded face, then the picture and the corner ranks and suits that fit
     * the visible part, then one or two borders. Errors are printed, not thrown.
     */
    fun draw(canvas: Canvas, data: CardData) {
        if(nextOffset == INVISIBLE_CARD) return

        val activity = data.activity
        // src holds the bitmap region and dest the canvas region, as drawBitmap takes them; all
        // three are handed back to activity in finally.
        val dest = activity.rect
        val src = activity.rect

        val rect = activity.rectF
        try {
            dest.set(xPos, yPos, xPos + data.width, yPos + data.height)

            if (!isOpened) {
                src.set(0, 0, data.width, data.height)
                when (nextOffset) {
                    // The matching strip of the back, yOffset or xOffset plus angle * 2 pixels,
                    // goes to the same place on the canvas; NEXT_NO and NEXT_DRAG keep the whole
                    // back.
                    NEXT_UP -> {
                        src.top = data.height - data.yOffset - data.angle * 2
                        dest.top += src.top
                    }
                    NEXT_DOWN -> {
                        src.bottom = data.yOffset + data.angle * 2
                        dest.bottom = yPos + src.bottom
                    }
                    NEXT_LEFT -> {
                        src.left = data.width - data.xOffset - data.angle * 2
                        dest.left += src.left
                    }
                    NEXT_RIGHT -> {
                        src.right = data.xOffset + data.angle * 2
                        dest.right = xPos + src.right
                    }
                }

                val backImage: Bitmap? = data.backImage
                if (backImage != null) {
                    paint.reset()
                    paint.isAntiAlias = true
                    canvas.drawBitmap(backImage, src, dest, paint)
                }
            } else {
                // The face is inset by half the border width, and its corner radius shrinks by the
                // same amount but never drops below 2: border 4 with radius 10 gives inset 2 and
                // radius 8.
                var radius: Float = data.borderWidth / 2.0f
                val offset: Float = radius
                radius = data.borderRadius - radius
                if (radius < 2)
                    radius = 2f

                rect.set(
                    xPos + offset, yPos + offset, (
                            xPos + data.width) - offset, (
                            yPos + data.height) - offset
                )

                val color: Int
                if (nextOffset == NEXT_DRAG)
                    // Clearing the top alpha bits caps the dragged card's alpha at 0xC0.
                    color = data.baseColor and 0xC0FFFFFF.toInt()
                else if (isMarked) {
                    color = data.highlightColor
                    // A translucent highlight is laid over an opaque base-color face, so nothing
                    // behind the card shows through.
                    if (Color.alpha(color) < 255) {
                        data.setSubstratePaint(paint, data.baseColor)
                        canvas.drawRoundRect(rect, radius, radius, paint)
                    }
                } else
                    color = data.baseColor

                data.setSubstratePaint(paint, color)

                canvas.drawRoundRect(rect, radius, radius, paint)

                if (rank > 0) {
                    // The center picture appears only when the whole face is visible.
                    if (nextOffset == NEXT_NO || nextOffset == NEXT_DRAG) data.drawPicture(
                        canvas,
                        xPos,
                        yPos,
                        suit,
                        rank
                    )

                    // The rank goes to the top-left corner unless NEXT_UP or NEXT_LEFT leaves only
                    // the bottom or right strip. The suit goes to the top-right unless NEXT_UP or
                    // NEXT_RIGHT hides that corner, and then it goes to the bottom-left.
                    if (nextOffset == NEXT_NO || nextOffset == NEXT_DOWN || nextOffset == NEXT_RIGHT || nextOffset == NEXT_DRAG) data.drawTopLeftRank(
                        canvas,
                        xPos,
                        yPos,
                        rank,
                        suit
                    )
                    else
                        data.drawBottomRightRank(canvas, xPos, yPos, rank, suit)

                    if (nextOffset == NEXT_NO || nextOffset == NEXT_LEFT || nextOffset == NEXT_DOWN || nextOffset == NEXT_DRAG) data.drawTopRightSuit(
                        canvas,
                        xPos,
                        yPos,
                        suit
                    )
                    else
                        data.drawBottomLeftSuit(canvas, xPos, yPos, suit)
                } else if (rank == JOKER) {
                    // The joker image is drawn at its own size, centered on the card, reusing src
                    // and dest.
                    val jokerImage = data.images?.jokerImage
                    if (jokerImage != null) {
                        val jokerWidth = jokerImage.width
                        val jokerHeight = jokerImage.height
                        src.set(0, 0, jokerWidth, jokerHeight)
                        dest.left = xPos + (data.width - jokerWidth) / 2
                        dest.right = dest.left + jokerWidth
                        dest.top = yPos + (data.height - jokerHeight) / 2
                        dest.bottom = dest.top + jokerHeight
                        paint.reset()
                        paint.isAntiAlias = true
                        canvas.drawBitmap(jokerImage, src, dest, paint)
                    }
                }

                // With a thin border, one stroke is drawn half a pixel inside the edge. With
                // borderWidth above 1, that outer stroke uses the border2 paint and the main
                // border moves to half the border width inside.
                rect.set(
                    xPos + 0.5f, yPos + 0.5f,
                    (xPos + data.width) - 0.5f,
                    (yPos + data.height) - 0.5f
                )

                if (data.borderWidth > 1) {
                    data.setBorder2Paint(paint)
                    canvas.drawRoundRect(rect, radius, radius, paint)
                    val border: Float = data.borderWidth / 2.0f
                    rect.set(
                        xPos + border, yPos + border,
                        (xPos + data.width) - border,
                        (yPos + data.height) - border
                    )
                }

                data.setBorderPaint(paint)
                canvas.drawRoundRect(rect, radius, radius, paint)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            // The rects are taken from activity and handed back here even when drawing throws.
            activity.free(dest)
            activity.free(src)
            activity.free(rect)
        }
    }

    /**
     * Hit-tests the full card rectangle with half-open bounds, so x = xPos + width falls outside,
     * and covered parts still count.
     */
    fun isBelong(x: Int, y: Int, data: CardData): Boolean {
        if (nextOffset == INVISIBLE_CARD)
            return false

        return (x in xPos until xPos + data.width) && y in yPos until yPos + data.height
    }

    /**
     * Returns the area where this card's uncovered strip meets the other card's full rectangle, or
     * 0 if they don't touch. Example: width 100, height 150 and yOffset 30, with this card at
     * (0,0) using NEXT_DOWN and the other at (50,20). The strip 0..100 by 0..30 meets 50..150 by
     * 20..170, giving 50 * 10 = 500.
     */
    fun getOverlapping(card: Card, data: CardData): Int {
        var cardX = xPos
        var cardY = yPos
        var cardWidth = data.width
        var cardHeight = data.height

        if (nextOffset == INVISIBLE_CARD) return 0

        when (nextOffset) {
            NEXT_DOWN -> cardHeight = data.yOffset
            NEXT_UP -> {
                cardY += data.height - data.yOffset
                cardHeight = data.yOffset
            }
            NEXT_RIGHT -> cardWidth = data.xOffset
            NEXT_LEFT -> {
                cardX += data.width - data.xOffset
                cardWidth = data.xOffset
            }
        }

        cardWidth += cardX
        cardHeight += cardY

        val width = card.xPos + data.width
        val height = card.yPos + data.height

        return if (card.xPos >= cardWidth || cardX >= width || card.yPos >= cardHeight || cardY >= height) 0 else ((
                if (width < cardWidth) width else cardWidth) -
                if (cardX < card.xPos) card.xPos else cardX) *
                ((
                        if (height < cardHeight) height else cardHeight) -
                        if (cardY < card.yPos) card.yPos else cardY)
    }

    /**
     * Returns the center of the uncovered strip: NEXT_LEFT leaves the right xOffset strip, so its
     * center lies xOffset / 2 from the right edge.
     */
    fun getVisibleCenterX(data: CardData) = when (nextOffset) {
        NEXT_LEFT -> xPos + data.width - data.xOffset / 2
        NEXT_RIGHT -> xPos + data.xOffset / 2
        else -> xPos + data.width / 2
    }

    fun getVisibleCenterY(data: CardData) = when (nextOffset) {
        NEXT_UP -> yPos + data.height - data.yOffset / 2
        NEXT_DOWN -> yPos + data.yOffset / 2
        else -> yPos + data.height / 2
    }

    /**
     * Suits 0 and 1 use 'A'..'M' and 'N'..'Z', and suits 2 and 3 use 'a'..'m' and 'n'..'z', ace
     * first. The queen of suit 2 gives 'a' + 11 = 'l', and any joker gives '@'.
     */
    val letter: Char get() {
        if (rank == JOKER)
            return '@'

        return 'A' + (when (suit) {
            1 -> 'N' - 'A'
            2 -> 'a' - 'A'
            3 -> 'n' - 'A'
            else -> 0
        }) + rank - 1
    }

    companion object {
        const val ACE = 1
        const val JACK = 11
        const val QUEEN = 12
        const val KING = 13
        const val JOKER = 0

        const val NEXT_NO = 0
        const val NEXT_DOWN = 1
        const val NEXT_UP = 2
        const val NEXT_RIGHT = 3
        const val NEXT_LEFT = 4
        const val NEXT_DRAG = 5
        const val INVISIBLE_CARD = -1

        const val RED_COLOR = -0x190000
        const val BLACK_COLOR = -0x1000000

        /**
         * Suit bits sit from 0x10000 up and rank bits in the low 14, so one int can carry a set of
         * suits and ranks together.
         */
        const val SUIT_MASK = 0xf0000
        const val CLUBS_MASK = 0x20000
        const val DIAMONDS_MASK = 0x40000
        const val HEARTS_MASK = 0x80000
        const val SPADES_MASK = 0x10000
        const val RED_MASK = DIAMONDS_MASK or HEARTS_MASK
        const val BLACK_MASK = CLUBS_MASK or SPADES_MASK

        const val RANK_MASK = (1 shl 14) - 1
        const val RANK_MASK_WITHOUT_JOKER = RANK_MASK - 1
        const val SUIT_RANK_MASK = RANK_MASK or SUIT_MASK
        const val SUIT_RANK_MASK_WITHOUT_JOKER = RANK_MASK_WITHOUT_JOKER or SUIT_MASK

        const val JOKER_MASK = 1 shl JOKER
        const val ACE_MASK = 1 shl ACE
        const val KING_MASK = 1 shl KING

        /**
         * Inverts letter: 'l' gives rank 11 % 13 + 1 = 12 and suit 11 / 13 + 2 = 2. Characters
         * other than letters and '@' give -1.
         */
        fun getLetterRank(letter: Char) = when (letter) {
            '@' -> 0
            in 'A'..'Z' -> (letter - 'A') % 13 + ACE
            in 'a'..'z' -> (letter - 'a') % 13 + ACE
            else -> -1
        }

        fun getLetterSuit(letter: Char) = when (letter) {
            '@' -> 0
            in 'A'..'Z' -> (letter - 'A') / 13
            in 'a'..'z' -> (letter - 'a') / 13 + 2
            else -> -1
        }
    }
}
