/*
 * Holds a card snapshot for animations: the fixed starting coordinates, plus end coordinates that
 * the animation fills in later. The second constructor draws the card face-up at the origin into a
 * card-sized bitmap. It then restores the source card's opened flag and nextOffset. image stays
 * null when the first constructor is used or bitmap creation fails.
 */
package com.telsafen.android.solitaires.animation

import android.graphics.Bitmap
import android.graphics.Canvas

import com.telsafen.android.cards.CardData
import com.telsafen.android.solitaires.Card
import com.telsafen.android.solitaires.Utils

class CardState:Card {
    val xStart:Int
    val yStart:Int
    var xEnd:Int = 0
    var yEnd:Int = 0
    val image:Bitmap?

    constructor (card:Card):super(card) {
        xStart = card.xPos
        yStart = card.yPos
        image = null
    }

    constructor(card:Card, data:CardData):super(card.suit, card.rank) {
        xStart = card.xPos
        yStart = card.yPos
        isOpened = true
        nextOffset = 0
        yPos = 0
        xPos = yPos

        // Pre-render the card face to use it while flipping
        val bitmap:Bitmap? = Utils.createBitmap(data.width, data.height)
        if (bitmap != null)
            draw(Canvas(bitmap), data)
        image = bitmap
        isOpened = card.isOpened
        nextOffset = card.nextOffset
    }
}
