/*
 * Draws a preview grid of card faces: four rows, one per suit, and as many columns as fit the view
 * width, up to 13. setCards builds the card images from the activity and requests a redraw. onDraw
 * does nothing until then.
 */
package com.telsafen.android.theme;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.cards.CardDataImages;
import com.telsafen.android.solitaires.Card;
import com.telsafen.android.ui.GameActivity;

public class CardsPreview extends View {

    private CardData cardData = null;

    public CardsPreview(Context context) {
        super(context);
    }

    public CardsPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardsPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCards(GameActivity activity, CardDataImages images) {
        cardData = new CardData(activity, images);
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (cardData == null)
            return;

        // Example: an 800-pixel view with 100-pixel cards fits 8 columns; a view narrower than one
        // card gives 0 and nothing is drawn.
        int count = getWidth() / cardData.width;
        if (count > 13)
            count = 13;

        // Ace first, then the lowest ranks that fit, then 10..King at the end
        int[] ranks = new int[count];
        int n;
        // Each check pre-increments n, so step k runs only when count is at least k. Tracing count
        // = 8: ranks[0] = 1, ranks[7..4] = 13, 12, 11, 10, then the loop fills ranks[1..3] with 2,
        // 3, 4. With count = 3 this gives Ace, Queen, King.
        n = 0;
        if (count >= ++n)
            ranks[0] = 1;
        if (count >= ++n)
            ranks[count - 1] = 13;
        if (count >= ++n)
            ranks[count - 2] = 12;
        if (count >= ++n)
            ranks[count - 3] = 11;
        if (count >= ++n)
            ranks[count - 4] = 10;
        for (n = 1; count - n >= 5; n++)
            ranks[n] = n + 1;

        int y = 0;
        for (int suit = 0; suit < 4; suit++) {
            int x = 0;
            for (int rank : ranks) {
                // A fresh card is placed at each column and row, so no game state is touched.
                Card card = new Card(suit, rank);
                card.xPos = x;
                card.yPos = y;
                card.nextOffset = 0;
                card.isOpened = true;
                card.draw(canvas, cardData);
                x += cardData.width;
            }
            y += cardData.height;
        }
    }
}
