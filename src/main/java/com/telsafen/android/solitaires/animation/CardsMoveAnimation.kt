package com.telsafen.android.solitaires.animation

import android.graphics.Canvas

import com.telsafen.android.cards.CardData
import com.telsafen.android.solitaires.Card
import com.telsafen.android.solitaires.CardList
import com.telsafen.android.solitaires.Game
import com.telsafen.android.solitaires.GameAction
import com.telsafen.android.solitaires.Pile

import java.util.Vector

import kotlin.math.abs
import kotlin.math.max

/**
 * Moves the last count cards of one pile onto the end of another as a group. Under game.cardSync,
 * the constructor takes the cards off, snapshots them as CardState with their start coordinates,
 * appends them to the destination and lays it out. It then reads each card's end coordinates from
 * the new layout. It also picks one shared nextOffset for the moved cards. prepare() hides the
 * real moved cards, draw interpolates the snapshots, and resize() reads the end coordinates again.
 */
class CardsMoveAnimation @Throws(CardAnimation.Exception::class) constructor(game:Game, private val fromPile:Pile, private val toPile:Pile, count:Int,
                                  nextAction:GameAction?):CardAnimation(game, nextAction) {
    private val cards:Array<CardState>

    init {
        synchronized(game.cardSync) {
            // Asking for more cards than the pile holds fails before anything is changed.
            if (fromPile.size < count)
                throw CardAnimation.Exception("fromPile.size == " + fromPile.size + ", number of moved card == " + count)

            val list: CardList = fromPile.removeLast(count)
            // If removeLast returns a different number of cards, they are put back on fromPile
            // before throwing, so the source pile is restored.
            if (count != list.size) {
                fromPile.append(list)
                throw CardAnimation.Exception("fromPile.removeLast(" + count + ").size == " + list.size)
            }

            fromPile.correct()

            // Keeps the last visible, non-zero offset among the moved cards as they sat in the
            // source pile.
            var next:Int = 0

            val v = Vector<CardState>()
            list.forEach { card ->
                card.isLocked = false
                v.add(CardState(card))
                val offset = card.nextOffset
                if ((offset != 0) && (offset != Card.INVISIBLE_CARD))
                    next = offset
            }

            cards = v.toTypedArray()

            this.toPile.append(list)
            this.toPile.correct()

            // Only the first moved card is locked, and only when the cards came from a foundation.
            list.firstCard?.isLocked = this.fromPile.isFoundation

            var j:Int = 0
            var offset:Int = 0
            list.forEach { card ->
                cards[j].xEnd = card.xPos
                cards[j].yEnd = card.yPos
                val cardOffset:Int = card.nextOffset
                if ((cardOffset != 0) && (cardOffset != Card.INVISIBLE_CARD))
                    offset = cardOffset
                j++
            }

            // The source spacing is kept only if it matches the spacing the destination layout
            // gave. For example, 20 in the source against 30 in the destination resets it to 0.
            if (next != offset)
                next = 0

            list.forEach { card -> card.nextOffset = next }

            // Whatever spacing was chosen, the top card gets offset 0.
            list.lastCard?.apply { nextOffset = 0 }

            game.needRedraw()
        }
    }

    override fun getDistance():Int {
        var dist:Int = 0
        cards.forEach {
            card ->
                dist = max(dist, abs(card.xStart - card.xEnd))
                dist = max(dist, abs(card.yStart - card.yEnd))
        }
        return dist
    }

    override fun prepare() {
        val size:Int = cards.size
        // The moved cards are the last cards.size entries of toPile. For example, with 7 cards and
        // 3 moved, start is 4. Indexes 4 to 6 are hidden and index 3 gets offset 0.
        val start:Int = toPile.size - size
        if (start > 0)
            toPile.get(start - 1)?.nextOffset = 0
        for (i in 0 ..  size - 1)
            toPile.get(start + i)?.nextOffset = Card.INVISIBLE_CARD
    }

    override fun finish() {
        toPile.correct()
        game.needRedraw()
    }

    override fun draw(canvas:Canvas, time:Int, duration:Int) {
        val cardData:CardData? = game.cardData
        if (cardData != null)
            cards.forEach {
                card ->
                    card.xPos = card.xStart + (card.xEnd - card.xStart) * time / duration
                    card.yPos = card.yStart + (card.yEnd - card.yStart) * time / duration
                    card.draw(canvas, cardData)
            }
    }

    override fun resize() {
        // Assumes the moved cards are still the last entries of toPile and pairs them in order
        // with the snapshots.
        var i:Int = toPile.size - cards.size
        cards.forEach { card ->
            val c:Card? = toPile.get(i)
            if (c != null) {
                card.xEnd = c.xPos
                card.yEnd = c.yPos
            }
            i++
        }
        prepare()
    }
}
