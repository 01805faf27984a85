/*
 * Built-in card faces. Each set names a title string, a joker drawable, four suit drawables and a
 * grid of court-card pictures, all as Android resource ids. Entries are looked up by suit index 0
 * to 3 in every array, so each set keeps the same shape and the same suit order.
 */
package com.telsafen.android.cards

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.telsafen.android.solitairelib.R

/**
 * pictureIds holds three rows, following the jack, queen and king resources, and each row has four
 * entries indexed by suit, so a picture is read as pictureIds[row][suit]; vectorSuit is indexed by
 * the same suit number.
 */
enum class BuiltinCards(@StringRes val nameId:Int, @DrawableRes val jokerId:Int, val vectorSuit:IntArray, val pictureIds:Array<IntArray>) {
    /**
     * A new set must supply exactly four suit drawables and a 3-by-4 picture grid, or lookups by
     * row and suit would index outside the arrays.
     */
    Russian(R.string.russian_cards, R.drawable.rus_joker,
            intArrayOf(R.drawable.rus_suit0, R.drawable.rus_suit1, R.drawable.rus_suit2, R.drawable.rus_suit3),
            arrayOf(
                    intArrayOf(R.drawable.rus_jack0, R.drawable.rus_jack1, R.drawable.rus_jack2, R.drawable.rus_jack3),
                    intArrayOf(R.drawable.rus_queen0, R.drawable.rus_queen1, R.drawable.rus_queen2, R.drawable.rus_queen3),
                    intArrayOf(R.drawable.rus_king0, R.drawable.rus_king1, R.drawable.rus_king2, R.drawable.rus_king3))),
    American(R.string.american_cards, R.drawable.eng_joker,
            intArrayOf(R.drawable.eng_suit0, R.drawable.eng_suit1, R.drawable.eng_suit2, R.drawable.eng_suit3),
            arrayOf(
                    intArrayOf(R.drawable.eng_jack0, R.drawable.eng_jack1, R.drawable.eng_jack2, R.drawable.eng_jack3),
                    intArrayOf(R.drawable.eng_queen0, R.drawable.eng_queen1, R.drawable.eng_queen2, R.drawable.eng_queen3),
                    intArrayOf(R.drawable.eng_king0, R.drawable.eng_king1, R.drawable.eng_king2, R.drawable.eng_king3))),
    Berlin(R.string.berlin_cards, R.drawable.berlin_joker,
          intArrayOf(R.drawable.berlin_suit0, R.drawable.berlin_suit1, R.drawable.berlin_suit2, R.drawable.berlin_suit3),
          arrayOf(
                  intArrayOf(R.drawable.berlin_jack0, R.drawable.berlin_jack1, R.drawable.berlin_jack2, R.drawable.berlin_jack3),
                  intArrayOf(R.drawable.berlin_queen0, R.drawable.berlin_queen1, R.drawable.berlin_queen2, R.drawable.berlin_queen3),
                  intArrayOf(R.drawable.berlin_king0, R.drawable.berlin_king1, R.drawable.berlin_king2, R.drawable.berlin_king3))),
    Vienna(R.string.vienna_cards, R.drawable.vienna_joker,
            intArrayOf(R.drawable.vienna_suit0, R.drawable.vienna_suit1, R.drawable.vienna_suit2, R.drawable.vienna_suit3),
            arrayOf(
                    intArrayOf(R.drawable.vienna_jack0, R.drawable.vienna_jack1, R.drawable.vienna_jack2, R.drawable.vienna_jack3),
                    intArrayOf(R.drawable.vienna_queen0, R.drawable.vienna_queen1, R.drawable.vienna_queen2, R.drawable.vienna_queen3),
                    intArrayOf(R.drawable.vienna_king0, R.drawable.vienna_king1, R.drawable.vienna_king2, R.drawable.vienna_king3)));
}
