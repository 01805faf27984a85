/*
 * A popup that lets the player choose how cards should move from one pile to another. Each
 * MoveVariant is drawn as a small stack of the cards it would move, in a grid of cells. resize()
 * lays the grid out and points the popup's callout at the target pile. draw() and getNumberByPos()
 * share cellWidth, lineSize and lineHeight. Releasing over a cell hides the popup and hands that
 * variant to the game's doVariantAction.
 */
package com.telsafen.android.ui.popup

import android.graphics.Canvas

import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Card
import com.telsafen.android.solitaires.CardsLayout
import com.telsafen.android.solitaires.GamePlayType0
import com.telsafen.android.solitaires.MoveVariant
import com.telsafen.android.solitaires.Pile
import com.telsafen.android.theme.HighlightDrawer

import java.util.Vector

import kotlin.math.max

/**
 * The constructor is private; popups are created through the companion show().
 */
class MoveSelectPopup private constructor(private val fromPile: Pile, private val toPile: Pile, private val variants: Vector<MoveVariant>) : PopupContent(fromPile.group
        .game
        .activity, R.string.move_variants_title) {
    private var cellPadding = 0
    private var cellWidth = 0
    private var lineCount = 0
    private var lineSize = 0
    /**
     * Height of each grid row, in pixels, including the padding above and below its cards.
     */
    private var lineHeight = IntArray(0)
    /**
     * Index of the highlighted variant, or -1 for none.
     */
    private var current = -1
    private val highlightDrawer = HighlightDrawer()
    override fun resize(minWidth: Int, maxWidth: Int, maxHeight: Int) {
        val game = fromPile.group.game
        val cardData = game.cardData ?: return
        cellPadding = cardData.width / 16
        val padding = cellPadding * 2
        val cardCount = variants.size
        // Example: maxWidth 1000 and cards 160 wide give cellPadding 10 and 180 px cells, so 5
        // cells fit; 7 variants then need 2 lines, and lineSize becomes 4, not 5, giving rows of 4
        // and 3 instead of 5 and 2.
        val cellCount = maxWidth / (cardData.width + padding)
        lineCount = (cardCount + cellCount - 1) / cellCount
        lineSize = (cardCount + lineCount - 1) / lineCount
        lineHeight = IntArray(lineCount)
        var n = 0
        for (variant in variants) {
            val line = n / lineSize
            // A line is as tall as its tallest stack: one full card plus a yOffset step for each
            // further card in the variant, plus padding.
            lineHeight[line] = max(lineHeight[line], cardData.height + padding + cardData.yOffset * (variant.count - 1))
            ++n
        }
        cellWidth = cardData.width + padding
        width = lineSize * cellWidth
        if (width < minWidth) {
            width = minWidth
            // When stretched to minWidth, cells widen, and draw() centres each card within its
            // cell using xpad.
            cellWidth = width / lineSize
        }
        height = 0
        for (h in lineHeight) height += h
        if (height > maxHeight) {
            // Shrink the card area of every line proportionally, keeping the padding
            val maxCardHeight = maxHeight - padding * lineCount
            // Example: lines of 300 and 200 with padding 20 and maxHeight 400 give 360 / 460 of
            // the card areas, so 280 becomes 219 and 180 becomes 140, and the lines become 239 and
            // 160; truncation can leave a few pixels spare.
            val totalCardHeight = height - padding * lineCount
            for (i in 0 until lineCount) {
                lineHeight[i] = lineHeight[i] - padding
                lineHeight[i] = lineHeight[i] * maxCardHeight / totalCardHeight
                lineHeight[i] = lineHeight[i] + padding
            }
            height = maxHeight
        }
        anchorX = (toPile.cardBounds.left + toPile.cardBounds.right) / 2
        anchorY = (toPile.cardBounds.top + toPile.cardBounds.bottom) / 2
        // For a fanned pile, point at the end of the fan where the top card lies
        if (toPile.size > 1 && toPile.group.visible != Pile.VISIBLE_ONLY_LAST) when (toPile.group.layout.layout) {
            CardsLayout.TOP_DOWN -> anchorY = toPile.cardBounds.top + cardData.yOffset / 2
            CardsLayout.BOTTOM_UP -> anchorY = toPile.cardBounds.bottom - cardData.yOffset / 2
            CardsLayout.LEFT_TO_RIGHT -> anchorX = toPile.cardBounds.left + cardData.xOffset / 2
            CardsLayout.RIGHT_TO_LEFT -> anchorX = toPile.cardBounds.right - cardData.xOffset / 2
        }
        // The anchor is computed in game-view coordinates, then shifted to the popup layer's
        // coordinates.
        anchorX += game.gameView.left
        anchorY += game.gameView.top
        val gameCenterY = (game.screen.top + game.screen.bottom) / 2
        // A target in the lower half of the screen prefers BOTTOM_CALLOUT, otherwise TOP_CALLOUT.
        preferredCallout = if (anchorY >= gameCenterY) BOTTOM_CALLOUT else TOP_CALLOUT
    }

    override fun draw(canvas: Canvas, left: Int, top: Int) {
        var y = top
        val cardData = fromPile.group.game.cardData ?: return
        // Horizontal margin that centres a card in a cell widened by minWidth.
        val xpad = (cellWidth - cardData.width) / 2
        var cardNumber = 0
        for (i in 0 until lineCount) {
            val lineBottom = y + lineHeight[i]
            var column = 0
            while (column < lineSize) {
                // The last line may be only partly filled, so drawing stops once every variant is
                // drawn.
                if (cardNumber >= variants.size) {
                    fromPile.correct()
                    return
                }
                val variant = variants.get(cardNumber)
                val x = left + cellWidth * column
                if (cardNumber == current) {
                    val rect = activity.getRect(x, y, x + cellWidth, lineBottom)
                    highlightDrawer.draw(canvas, rect, activity.scale)
                    activity.free(rect)
                }
                var cardX = x + xpad
                var cardY = y + cellPadding
                val startPos: Int
                val endPos: Int
                val step: Int
                // SEQUENTIALLY variants are drawn from the pile's top card downward, so the stack
                // appears in reverse order. Other multi-card variants show the top count cards in
                // pile order. A single-card variant shows the card at variant.number, which need
                // not be the top card.
                if (variant.type === MoveVariant.Type.SEQUENTIALLY) {
                    startPos = fromPile.size - 1
                    endPos = startPos - variant.count + 1
                    step = -1
                } else {
                    if (variant.count > 1) {
                        endPos = fromPile.size - 1
                        startPos = endPos - variant.count + 1
                    } else {
                        startPos = variant.number
                        endPos = startPos
                    }
                    step = 1
                }
                if (variant.count > 1) {
                    var pos = startPos
                    var card = fromPile.get(pos)
                    if (card != null) {
                        card.nextOffset = Card.NEXT_DOWN
                        card.xPos = cardX
                        card.yPos = cardY
                        card.isMarked = false
                        card.draw(canvas, cardData)
                    }
                    cardY += cardData.yOffset
                    if (variant.count > 2) {
                        val cardHeight = cardData.height
                        // Cards between the first and the last share the space left above the full
                        // last card. For example, 60 px left for 4 cards gives two gaps of 30. The
                        // gap is capped at yOffset and kept at least twice the border width, so
                        // the stack may overflow a squeezed line.
                        var middleCardOffset = (lineBottom - cellPadding - cardY - cardHeight) / (variant.count - 2)
                        if (middleCardOffset > cardData.yOffset) middleCardOffset = cardData.yOffset else if (middleCardOffset < cardData.borderWidth * 2) middleCardOffset = cardData.borderWidth * 2
                        pos += step
                        while (pos != endPos) {
                            card = fromPile.get(pos)
                            if (card != null) {
                                card.nextOffset = Card.NEXT_DOWN
                                card.xPos = cardX
                                card.yPos = cardY
                                card.isMarked = false
                                card.draw(canvas, cardData)
                            }
                            cardY += middleCardOffset
                            pos += step
                        }
                    }
                }
                val card = fromPile.get(endPos)
                if (card != null) {
                    // The last card is drawn with NEXT_NO, so it appears in full.
                    card.nextOffset = Card.NEXT_NO
                    card.xPos = cardX
                    card.yPos = cardY
                    card.isMarked = false
                    card.draw(canvas, cardData)
                }
                ++column
                ++cardNumber
            }
            y = lineBottom
        }
        // Drawing overwrote the cards' xPos, yPos, nextOffset and isMarked fields;
        // fromPile.correct() runs after that on both the early return and the normal exit.
        fromPile.correct()
    }

    private fun getNumberByPos(x: Int, y: Int): Int {
        if (x < 0 || y < 0) return -1
        // Columns are uniform, but rows vary, so the row is found by summing lineHeight until y
        // falls inside; cells are numbered row by row, and empty cells in the last row give -1.
        val column = x / cellWidth
        if (column >= lineSize) return -1
        var lineBottom = 0
        for (i in 0 until lineCount) {
            lineBottom += lineHeight[i]
            if (y < lineBottom) {
                val number = lineSize * i + column
                return if (number < variants.size) number else -1
            }
        }
        return -1
    }

    override fun touchDown(x: Int, y: Int): Boolean {
        current = getNumberByPos(x, y)
        if (current >= 0) activity.popupLayer.invalidate()
        return true
    }

    override fun touchUp(x: Int, y: Int) {
        touchMove(x, y)
        // Only games of type GamePlayType0 receive the chosen variant; for other games the popup
        // just closes.
        if (current in 0 until variants.size) {
            activity.popupLayer.hide(this, false)
            val game = fromPile.group.game as? GamePlayType0
            if (game != null) game.doVariantAction(fromPile, toPile, variants.get(current))
        }
        // Reset on every release, so a later touch starts with no highlight.
        current = -1
    }

    override fun touchMove(x: Int, y: Int) {
        val number = getNumberByPos(x, y)
        if (number != current) {
            current = number
            activity.popupLayer.invalidate()
        }
    }

    override fun touchCancel() {
        if (current >= 0) {
            current = -1
            activity.popupLayer.invalidate()
        }
    }

    companion object {
        /**
         * Creates the popup and passes it to the popup layer of the activity that owns fromPile's
         * game.
         */
        fun show(fromPile: Pile, toPile: Pile, variants: Vector<MoveVariant>) {
            fromPile.group
                    .game
                    .activity
                    .popupLayer.show(MoveSelectPopup(fromPile, toPile, variants))
        }
    }
}
