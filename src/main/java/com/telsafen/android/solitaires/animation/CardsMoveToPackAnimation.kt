/*
 * Moves the top count cards of a pile face down onto the game's pack and animates the move. The
 * constructor does the real move at once, under game.cardSync. It takes the cards off fromPile,
 * appends them to the pack, lets both piles re-layout, and records each card's new end position.
 * prepare hides the pack cards that are still in flight, and draw interpolates positions each
 * frame, adding a flip when a back image exists. resize re-reads the end positions after a
 * re-layout.
 */
package com.telsafen.android.solitaires.animation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import com.telsafen.android.solitaires.Card
import com.telsafen.android.solitaires.Game
import com.telsafen.android.solitaires.GameAction
import com.telsafen.android.solitaires.Pile

internal class CardsMoveToPackAnimation(game: Game, private val fromPile: Pile, count: Int, nextAction: GameAction?) : CardAnimation(game, nextAction) {
	private val cards = mutableListOf<CardState>()
	private var isVerticalRotation = false
	/**
	 * When null, draw only slides the cards and does no flip.
	 */
	private var backImage: Bitmap? = null
	private val paint: Paint

	private val srcRect = Rect()
	private val dstRect = Rect()

	init {
		synchronized(game.cardSync) {
			// Both the missing card data and a pile that is too short throw before anything is
			// removed, so the piles are unchanged on failure.
			val data = game.cardData ?: throw CardAnimation.Exception("game.getCardData() == null")
			val cardCount = count
			if (fromPile.size < cardCount)
				throw CardAnimation.Exception("fromPile.size == " + fromPile.size + ", number of moved card == " + count)

			val removedCards = fromPile.removeLast(cardCount)
			cards.addAll(removedCards.map { card -> CardState(card, data) })

			fromPile.correct()
			// Appending in reverse puts removedCards[0] on top of the pack: for removed A, B, C
			// the pack gets C, B, A. resize matches cards to the pack in this order.
			for (i in removedCards.size - 1 downTo 0) {
				val card = removedCards[i] ?: continue
				card.isOpened = false
				game.pack.append(card)
			}
			game.pack.correct()
			// This is the largest horizontal and vertical travel over the moved cards. The larger
			// one picks the flip axis, so a mostly vertical move squeezes the card's height rather
			// than its width.
			var dx = 0
			var dy = 0
			removedCards.forEachIndexed { index, card ->
				val state = cards[index]
				// End positions come from the pack layout done by correct() just above, so that
				// call must come before this loop.
				state.xEnd = card.xPos
				state.yEnd = card.yPos
				state.nextOffset = 0
				state.isOpened = false
				dx = Math.max(dx, Math.abs(state.xStart - state.xEnd))
				dy = Math.max(dy, Math.abs(state.yStart - state.yEnd))
			}
			isVerticalRotation = (dy > dx)
			backImage = data.backImage
		}

		paint = Paint()
		paint.isAntiAlias = true
		paint.isFilterBitmap = true
	}

	/**
	 * The longest single-axis travel of any moved card; a card going 120 px left and 40 px down
	 * counts as 120.
	 */
	override fun getDistance(): Int =
		cards.fold(0) { value, cardState ->
			Math.max(Math.max(value, Math.abs(cardState.xStart - cardState.xEnd)), Math.abs(cardState.yStart - cardState.yEnd))
		}

	override fun prepare() {
		val cardCount = game.pack.size
		// If the pack holds only the moved cards, its first and last cards are marked invisible.
		// If it held exactly one card before, only the last one is marked.
		if (cards.size == cardCount) {
			game.pack.firstCard?.nextOffset = Card.INVISIBLE_CARD
			game.pack.lastCard?.nextOffset = Card.INVISIBLE_CARD
		}
		else if (cards.size == cardCount - 1)
			game.pack.lastCard?.nextOffset = Card.INVISIBLE_CARD
	}

	/**
	 * Re-lays the pack once the animation ends, then asks for a redraw.
	 */
	override fun finish() {
		game.pack.correct()
		game.needRedraw()
	}

	override fun draw(canvas: Canvas, time: Int, duration: Int) {
		val data = game.cardData ?: return
		val image = backImage
		if (image == null) {
			for (state in cards) {
				state.xPos = state.xStart + (state.xEnd - state.xStart) * time / duration
				state.yPos = state.yStart + (state.yEnd - state.yStart) * time / duration
				state.draw(canvas, data)
			}
		} else {
			var dx = data.width
			var dy = data.height

			srcRect.set(0, 0, dx, dy)
			// Card flip: the face shrinks during the first half, the back grows during the second
			val actualTime = if (time <= duration / 2) time else duration - time
			val scale = Math.cos(Math.PI * actualTime / duration)
			if (isVerticalRotation)
				dy = (dy * scale).toInt()
			else
				dx = (dx * scale).toInt()

			// Near the midpoint the squeezed card is at most one pixel across, so this frame draws
			// nothing at all.
			if (dx <= 1 || dy <= 1) return

			for (state in cards) {
				val bitmap = state.image
				// A card with no image of its own only slides, unscaled.
				if (bitmap == null) {
					state.xPos = state.xStart + (state.xEnd - state.xStart) * time / duration
					state.yPos = state.yStart + (state.yEnd - state.yStart) * time / duration
					state.draw(canvas, data)
				} else {
					// Centres the squeezed card on its path; with width 100 and dx 70 it shifts 15
					// px right.
					val x = state.xStart + (state.xEnd - state.xStart) * time / duration + (data.width - dx) / 2
					val y = state.yStart + (state.yEnd - state.yStart) * time / duration + (data.height - dy) / 2
					dstRect.set(x, y, x + dx, y + dy)
					canvas.drawBitmap(if (time <= duration / 2) bitmap else image, srcRect, dstRect, paint)
				}
			}
		}
	}

	override fun resize() {
		// Walks the pack from its top down, so cards[0] is matched to the top card, which is the
		// order the constructor appended in. A null entry keeps its old end position.
		var index = game.pack.size - 1
		cards.forEach { cardState ->
			val card = game.pack[index--]
			if (card != null) {
				cardState.xEnd = card.xPos
				cardState.yEnd = card.yPos
			}
		}

		prepare()
	}
}
