/*
 * Animates one card from a given index in one pile to a position in another pile. Under
 * game.cardSync, the constructor moves the real card between the piles right away and records its
 * coordinates before and after the move. It keeps a detached copy to draw in flight. prepare()
 * hides the real card at its destination with INVISIBLE_CARD, so only the copy is seen until
 * finish() lays out toPile again. resize() reads the end coordinates again after a layout change.
 */
package com.telsafen.android.solitaires.animation

import android.graphics.Canvas

import com.telsafen.android.cards.CardData
import com.telsafen.android.solitaires.Card
import com.telsafen.android.solitaires.Game
import com.telsafen.android.solitaires.GameAction
import com.telsafen.android.solitaires.Pile

import kotlin.math.abs

class CardMoveAnimation @Throws(CardAnimation.Exception::class) constructor(game:Game, private val fromPile:Pile, private val fromNumber:Int,
                                 private val toPile:Pile, toNumber:Int,
                                 nextAction:GameAction?):CardAnimation(game, nextAction) {
    private val card:Card
    private val toNumber:Int
    private var xEnd:Int = 0
    private var yEnd:Int = 0
    private var xStart:Int = 0
    private var yStart:Int = 0

    init {
        synchronized(game.cardSync) {
            // If remove returns null, construction stops with CardAnimation.Exception and neither
            // pile is changed.
            val newCard: Card = fromPile.remove(fromNumber)
                ?: throw CardAnimation.Exception("fromPile.remove(" + fromNumber + ") == null, fromPile.size == " + fromPile.size)

            xStart = newCard.xPos
            yStart = newCard.yPos

            card = Card(newCard)
            card.nextOffset = 0

            fromPile.correct()

            toPile.forEach { card -> card.isLocked = false }

            // An index at or past the end appends the card. For example, with size 3 and toNumber
            // 5 the card goes to index 3, and this.toNumber becomes 3.
            val number: Int = if (toNumber >= this.toPile.size) {
                val n = this.toPile.size
                this.toPile.append(newCard)
                n
            } else {
                this.toPile.insert(newCard, toNumber)
                toNumber
            }

            this.toPile.correct()
            // The moved card is locked only when it came from a foundation pile.
            newCard.isLocked = this.fromPile.isFoundation

            this.toNumber = number
            // The end coordinates are read after correct(), so they are the card's laid-out place
            // in toPile.
            xEnd = newCard.xPos
            yEnd = newCard.yPos

            if (number > 0) {
                this.toPile.get(number - 1)?.nextOffset = 0
            }

            game.needRedraw()
        }
    }

    override fun getDistance():Int {
        val w:Int = abs(xStart - xEnd)
        val h:Int = abs(yStart - yEnd)
        return if (w > h) w else h
    }

    override fun prepare() {
        toPile.get(toNumber)?.nextOffset = Card.INVISIBLE_CARD
        if (toNumber > 0)
            toPile.get(toNumber - 1)?.nextOffset = 0
    }

    override fun finish() {
        toPile.correct()
        game.needRedraw()
    }

    override fun resize() {
        val c:Card? = toPile.get(toNumber)
        if (c != null) {
            xEnd = c.xPos
            yEnd = c.yPos
        }
        prepare()
    }

    override fun draw(canvas:Canvas, time:Int, duration:Int) {
        // Plain linear interpolation. For example, xStart 100, xEnd 300 and time 35 of 70 give 100
        // + 200*35/70 = 200.
        card.xPos = xStart + (xEnd - xStart) * time / duration
        card.yPos = yStart + (yEnd - yStart) * time / duration
        val cardData:CardData? = game.cardData
        if (cardData != null)
            card.draw(canvas, cardData)
    }
}
