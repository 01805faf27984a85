/*
 * Shows a popup of copies of a pile's cards laid out in a grid, anchored at the pile's centre.
 * setPile snapshots the pile, resize lays out the copies and sets the popup size, anchor and
 * callout side, and draw paints them at the popup origin. A touch outside the popup that lands on
 * another non-empty pile of the same group swaps the snapshot and refreshes the layer.
 */
package com.telsafen.android.ui.popup

import android.graphics.Canvas

import com.telsafen.android.solitaires.Card
import com.telsafen.android.solitaires.CardList
import com.telsafen.android.solitaires.Pile
import com.telsafen.android.solitaires.PlayPage

class ShowPilePopup private constructor(private var pile: Pile) : PopupContent(pile.group.game.activity) {
	private val cards: CardList = CardList()

	init {
		setPile(pile)
	}

	/**
	 * Copies suit, rank and open state, so resize can rewrite positions without moving the real
	 * pile's cards.
	 */
	private fun setPile(pile: Pile) {
		this.pile = pile
		cards.clear()
		for (card in pile) {
			val copy = Card(card.suit, card.rank)
			copy.isOpened = card.isOpened
			cards.append(copy)
		}
	}

	override fun resize(minWidth: Int, maxWidth: Int, maxHeight: Int) {
		val game = pile.group.game
		val cardData = game.cardData ?: return
		val n = cards.size
		if (n == 0) return

		// For example, maxWidth 300, card width 70 and xOffset 40 give 230 / 40 + 1 = 6 columns.
		val fit = (maxWidth - cardData.width) / cardData.xOffset + 1
		val cols: Int
		val rows: Int
		// If every card fits on one row, or fit is zero, all n cards go in a single row.
		if (fit <= n && fit != 0) {
			cols = fit
			rows = (n + cols - 1) / cols
		} else {
			cols = n
			rows = 1
		}
		val lastIndex = n - 1
		val lastCol = cols - 1

		var x = 0
		var y = 0
		var i = 0
		for (card in cards) {
			card.xPos = x
			card.yPos = y
			// The last column or the last card ends a row, and the next card starts at x 0 one
			// card height lower.
			if (i == lastIndex || i % cols == lastCol) {
				card.nextOffset = Card.NEXT_NO
				y += cardData.height
				x = 0
			} else {
				card.nextOffset = Card.NEXT_RIGHT
				x += cardData.xOffset
			}
			i++
		}
		width = cardData.width + cardData.xOffset * lastCol
		height = cardData.height * rows

		val popupLayer = activity.popupLayer
		val top = popupLayer.top
		val left = popupLayer.left
		// The pile's card centre is converted from game-view coordinates to popup-layer
		// coordinates.
		anchorX = (pile.cardBounds.left + pile.cardBounds.right) / 2 + game.gameView.left - left
		anchorY = (pile.cardBounds.top + pile.cardBounds.bottom) / 2 + game.gameView.top - top

		val screenCenterY = (game.screen.top + game.screen.bottom) / 2
		preferredCallout = if (anchorY >= screenCenterY) BOTTOM_CALLOUT else TOP_CALLOUT
	}

	override fun draw(canvas: Canvas, left: Int, top: Int) {
		val cardData = pile.group.game.cardData ?: return
		for (card in cards) {
			// Shifting to the draw origin and back keeps the stored layout relative to the popup.
			card.xPos += left
			card.yPos += top
			card.draw(canvas, cardData)
			card.xPos -= left
			card.yPos -= top
		}
	}

	override fun outsideTouchDown(x: Int, y: Int): Boolean {
		val popupLayer = activity.popupLayer
		val absX = x + popupLayer.left
		val absY = y + popupLayer.top

		val group = pile.group
		// Switching only happens in groups with several piles that are not all visible.
		if (group.piles.size <= 1 || group.visible == Pile.VISIBLE_ALL) return false

		val view = (activity.currentPage as? PlayPage)?.gameView ?: return false
		val relX = absX - view.left
		val relY = absY - view.top

		var nextPile: Pile? = null
		for (other in group.piles) {
			if (other !== pile && other.size > 0 && other.cardBounds.contains(relX, relY)) {
				nextPile = other
				break
			}
		}
		val newPile = nextPile ?: return false

		setPile(newPile)
		popupLayer.updateContent()
		return true
	}

	companion object {
		fun show(pile: Pile) {
			pile.group.game.activity.popupLayer.show(ShowPilePopup(pile))
		}
	}
}
