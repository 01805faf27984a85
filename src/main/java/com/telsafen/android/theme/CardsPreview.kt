/*
 * Draws a sample of cards with the given card images so a theme can be previewed. setCards builds
 * a CardData and requests a relayout and a redraw. onMeasure sizes the view to one card row, or to
 * four rows for a per-suit grid. onDraw picks as many ranks as fit across the width and lays the
 * cards edge to edge.
 */
package com.telsafen.android.theme

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.telsafen.android.cards.CardData
import com.telsafen.android.cards.CardDataImages
import com.telsafen.android.solitaires.Card
import com.telsafen.android.ui.GameActivity
import kotlin.math.min

class CardsPreview : View {

	constructor(context: Context) : super(context)

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

	constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

	private var singleRow = true

	private var cardData: CardData? = null

	fun setCards(activity: GameActivity, images: CardDataImages, singleRow: Boolean) {
		this.singleRow = singleRow
		cardData = CardData(activity, images)
		requestLayout()
		postInvalidate()
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// Until setCards has been called, the height falls back to 50 pixels.
		val height = (cardData?.height ?: 50)

		setMeasuredDimension(widthMeasureSpec,
			View.MeasureSpec.makeMeasureSpec(
				if (singleRow)
					height
				else
					height * 4,
				View.MeasureSpec.UNSPECIFIED))
	}

	override fun onDraw(canvas: Canvas) {
		val cardData = cardData ?: return

		// Ace first, the four highest ranks last, low ranks in between
		val count = min(width / cardData.width, 13)
		// With room for 7 cards the ranks are 1, 2, 3, 10, 11, 12, 13, and with room for 3 they
		// are 1, 12, 13. If a card is wider than the view, the count is 0 and nothing is drawn.
		val ranks = IntArray(count)
		if (count >= 1)
			ranks[0] = 1
		if (count >= 2)
			ranks[count - 1] = 13
		if (count >= 3)
			ranks[count - 2] = 12
		if (count >= 4)
			ranks[count - 3] = 11
		if (count >= 5)
			ranks[count - 4] = 10
		for (i in 1..count - 5)
			ranks[i] = i + 1

		if (singleRow) {
			var xPos = 0
			for ((i, rank) in ranks.withIndex()) {
				// In a single row the suit cycles with position (i % 4), so neighbouring cards
				// differ in suit.
				val card = Card(i % 4, rank)
				card.xPos = xPos
				card.yPos = 0
				card.nextOffset = 0
				card.isOpened = true
				// Twos are drawn marked to show the marked-card look; in the grid only the two of
				// suit 0 is marked.
				card.isMarked = rank == 2

				card.draw(canvas, cardData)
				xPos += cardData.width
			}
		} else {
			var yPos = 0
			for (suit in 0..3) {
				var xPos = 0
				for (rank in ranks) {
					val card = Card(suit, rank)
					card.xPos = xPos
					card.yPos = yPos
					card.nextOffset = 0
					card.isOpened = true
					card.isMarked = rank == 2 && suit == 0

					card.draw(canvas, cardData)
					xPos += cardData.width
				}
				yPos += cardData.height
			}
		}
	}
}
