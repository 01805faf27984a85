/*
 * Edits one integer game field as a bitmask of face-down cards, shown as a row of clickable cards
 * inside a dialog. Card i maps to bit i, and a set bit means the card is closed. Each tap flips
 * one card, writes the new mask straight to the game field and redraws. When the dialog closes,
 * the editor's field list is rebuilt.
 */
package com.telsafen.android.custom

import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View

import com.telsafen.android.cards.CardData
import com.telsafen.android.solitaires.Card
import com.telsafen.android.ui.Dialog

internal class ClosedCardSelect private constructor (private val list: CustomGameEditor,
                                                    private val fieldName: String,
                                                    cardCount: Int) : View(list.activity), Dialog.OnCloseListener {
    private val cardData: CardData
    private val cards: Array<Card>
    private var mask: Int

    init {
        cardData = CardData(list.activity, list.activity.displayWidth, list.activity.displayHeight,
            cardCount / 2 + 1, 4, true)
        mask = list.game.getField(fieldName)

        var suit = 0
        var rank = 1
        var m = 1
        // Cards run suit by suit with ranks 1 to 13, so index 14 is suit 1, rank 2, read from bit
        // 1 shl 14.
        cards = Array(cardCount) { index ->
            val card = Card(suit, rank)
            card.isOpened = (mask and m) == 0
            card.nextOffset = 0
            m = m shl 1

            if (++rank > 13) {
                rank = 1
                suit++
            }
            card
        }
    }

    private fun getPadding() = (12f * list.activity.scale).toInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val padding = getPadding() * 2
        val length = cards.size
        val dx = cardData.width / 2
        // Asks for room for at most 14 cards spaced half a card apart. With 52 cards, the width is
        // 7.5 card widths plus the padding on both sides.
        val width = cardData.width + (if (length < 14) length - 1 else 13) * dx + padding
        val height = cardData.height + padding
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val length = cards.size
        val padding = getPadding()
        // Spreads the cards across the width actually given, so more cards overlap more. A single
        // card gets a step of 0.
        val dx = if (length > 1) (w - padding * 2 - cardData.width) / (length - 1) else 0

        var x = padding
        for (card in cards) {
            card.xPos = x
            card.yPos = padding
            x += dx
        }
    }

    override fun onDraw(canvas: Canvas) {
        for (card in cards)
            card.draw(canvas, cardData)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val x = event.x.toInt()
            val y = event.y.toInt()
            // Searches from the last card because onDraw paints in array order, so the topmost
            // card under the finger wins.
            var i = cards.size - 1
            while (i >= 0) {
                val card = cards[i]
                if (card.isBelong(x, y, cardData)) {
                    val m = 1 shl i
                    // Setting the bit closes an open card, and clearing it opens a closed one,
                    // which keeps the mask and isOpened in step.
                    mask = if (card.isOpened)
                        mask or m
                    else
                        mask and m.inv()
                    card.isOpened = !card.isOpened
                    list.game.setField(fieldName, mask)
                    invalidate()
                    break
                }
                i--
            }
            // Consumes every ACTION_DOWN, even one that misses all cards.
            return true
        }
        return super.onTouchEvent(event)
    }

    override fun onDialogClosed() {
        list.rebuildFieldList()
    }

    companion object {
        fun show(list: CustomGameEditor, fieldName: String, cardCount: Int, title: String?) {
            val select = ClosedCardSelect(list, fieldName, cardCount)
            // The same view serves as the dialog content and as its close listener.
            Dialog.showView(list.activity, title, select, select)
        }
    }
}
