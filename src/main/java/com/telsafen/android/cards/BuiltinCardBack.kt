/*
 * Built-in card backs, each with a drawable, a CardBack fill mode (0 tile, 1 stretch, 2 stretch
 * and crop), an ARGB border colour and an optional frame colour.
 */
package com.telsafen.android.cards

import com.telsafen.android.solitairelib.R

enum class BuiltinCardBack(val imageId:Int, val type:Int, val borderColor:Int, val frameColor:Int = 0) {
    BACK0(R.drawable.back0, 0, 0xFF000000.toInt(), 0xFFFFFFFF.toInt()),
    BACK1(R.drawable.back1, 0, 0xFF000000.toInt(), 0xFFFFFFFF.toInt()),
    BACK2(R.drawable.back2, 2, 0xFFBC9D00.toInt()),
    BACK3(R.drawable.back3, 2, 0xFFC4A300.toInt()),
    BACK4(R.drawable.back4, 1, 0xFF7777D6.toInt()),
    BACK5(R.drawable.back5, 1, 0xFFFFD800.toInt()),
    BACK6(R.drawable.back6, 1, 0xFF0026FF.toInt()),
    BACK7(R.drawable.back7, 1, 0xFF7777D6.toInt());

    /**
     * A frame colour of 0 means no frame, so only BACK0 and BACK1 get one.
     */
    val hasFrame: Boolean = frameColor != 0
}
