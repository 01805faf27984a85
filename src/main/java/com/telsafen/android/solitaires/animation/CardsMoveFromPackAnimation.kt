package com.telsafen.android.solitaires.animation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

import com.telsafen.android.cards.CardData
import com.telsafen.android.solitaires.Card
import com.telsafen.android.solitaires.CardList
import com.telsafen.android.solitaires.Game
import com.telsafen.android.solitaires.GameAction
import com.telsafen.android.solitaires.Pile

import java.util.Vector

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max

/**
 * Deals cards from game.pack onto the end of a pile, either face-down or face-up with a flip
 * effect. The primary constructor is private. One public constructor deals a single card, open or
 * not. The other deals count cards, always open. Under game.cardSync, the initializer takes up to
 * count cards from the pack, snapshots them and appends them to toPile. It lays out both piles and
 * records the end coordinates. For open cards, draw shows a flip of the back image turning into
 * the pre-rendered face along the axis of greater travel. Otherwise it just slides the cards.
 */
class CardsMoveFromPackAnimation @Throws(CardAnimation.Exception::class) private constructor(game: Game, private val toPile: Pile, count: Int, private val isOpen: Boolean, nextAction: GameAction?):CardAnimation(game, nextAction) {
    private val cards:Array<CardState>
    /**
     * True when vertical travel is larger than horizontal travel for some card. The flip then
     * squashes the height instead of the width.
     */
    private var isVerticalRotation:Boolean = false
    private var backImage:Bitmap? = null
    private val paint: Paint = Paint().apply {setAntiAlias(true); isFilterBitmap = true}
    private val srcRect = Rect()
    private val dstRect = Rect()

    @Throws(CardAnimation.Exception::class)
    constructor(game: Game, toPile: Pile, isOpen: Boolean, nextAction: GameAction?):
            this(game, toPile, 1, isOpen, nextAction)

    @Throws(CardAnimation.Exception::class)
    constructor(game: Game, toPile: Pile, count: Int, nextAction: GameAction?):
            this(game, toPile, count, true, nextAction)

    init {
        synchronized(game.cardSync) {
            val cardData: CardData =
                game.cardData ?: throw CardAnimation.Exception("game.getCardData() == null")
            val list = CardList()
            for (i in 1..count) {
                // Dealing stops early when the pack runs out. Only an empty result is an error.
                if (game.pack.moveLastTo(list) == null) {
                    break
                }
            }
            if (list.size == 0)
                throw CardAnimation.Exception("pack.remove(...) == 0. pack.size() == ${game.pack.size}", )

            val v = Vector<CardState>()
            list.forEach { card ->
                v.add(if (isOpen) CardState(card, cardData) else CardState(card))
                card.isOpened = isOpen
                this.toPile.append(card)
                }

            cards = v.toTypedArray()

            game.pack.correct()
            this.toPile.correct()

            game.needRedraw()

            var xd:Int = 0
            var yd:Int = 0
            var i:Int = 0
            list.forEach {  card ->
                cards[i].xEnd = card.xPos
                cards[i].yEnd = card.yPos
                // Snapshots are drawn with no offset and in their final open or closed state.
                cards[i].nextOffset = 0
                cards[i].isOpened = isOpen
                xd = max(xd, abs(cards[i].xStart - cards[i].xEnd))
                yd = max(yd, abs(cards[i].yStart - cards[i].yEnd))
                i++
            }
            isVerticalRotation = yd > xd
            backImage = cardData.backImage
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
        if (cardData == null)
            return

        val backImg: Bitmap? = backImage

        // Closed deals, or a missing back image, fall back to a plain slide with no flip.
        if (!isOpen || (backImg == null)) {
            cards.forEach {
                card ->
                    card.xPos = card.xStart + (card.xEnd - card.xStart) * time / duration
                    card.yPos = card.yStart + (card.yEnd - card.yStart) * time / duration
                    card.draw(canvas, cardData)
            }
            return
        }

        // Flip effect: the back is shrunk during the first half, the face grows during the second
        var width:Int = cardData.width
        var height:Int = cardData.height
        srcRect.set(0, 0, width, height)

        val middleTime:Int = duration / 2
        // The angle rises from 0 to π/2 at the middle and falls back. For example, with duration
        // 200 and time 50 or 150, the angle is π/4 and a 100 px width becomes 70. At time 100 it
        // is π/2 and the width becomes 0.
        val angle:Double = (if (time > middleTime) duration - time else time) * PI / duration
        if (isVerticalRotation)
            height = (height * cos(angle)).toInt()
            else
            width = (width * cos(angle)).toInt()
        // Near the middle the scaled side collapses, and that frame draws none of the cards.
        if ((width <= 1) || (height <= 1))
            return

        for (i in cards.indices) {
            val card:CardState = cards[i]
            val img:Bitmap? = card.image
            // A card whose face bitmap could not be created slides without the flip.
            if (img == null) {
                card.xPos = card.xStart + (card.xEnd - card.xStart) * time / duration
                card.yPos = card.yStart + (card.yEnd - card.yStart) * time / duration
                card.draw(canvas, cardData)
                continue
            }
            var x:Int = card.xStart + (card.xEnd - card.xStart) * time / duration
            // Centres the narrowed rectangle on the card's interpolated position.
            x += (cardData.width - width) / 2
            var y:Int = card.yStart + (card.yEnd - card.yStart) * time / duration
            y += (cardData.height - height) / 2
            dstRect.set(x, y, x + width, y + height)
            // The back is shown before the middle time and the face after it.
            canvas.drawBitmap(if (time > middleTime) img  else backImg, srcRect, dstRect, paint)
        }
    }

    override fun resize() {
        // Assumes the dealt cards are still the last entries of toPile.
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
