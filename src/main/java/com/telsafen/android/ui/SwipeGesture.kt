/*
 * Lists the two- and three-finger swipe directions, each with a numeric id, an icon and a default
 * command (null where none is assigned). It also lets callers look up a gesture by id and receive
 * recognized gestures through Listener.
 */
package com.telsafen.android.ui

import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Command

enum class SwipeGesture(val id: Int, val iconId: Int, val defaultCommand: Command?) {
    LEFT_TO_RIGHT2(0, R.drawable.icon_2fingers_right, null),
    RIGHT_TO_LEFT2(1, R.drawable.icon_2fingers_left,Command.QUICK_UNDO_REDO),
    TOP_DOWN2(2, R.drawable.icon_2fingers_down, Command.AVAILABLE),
    BOTTOM_UP2(3, R.drawable.icon_2fingers_up, Command.COLLECT),
    LEFT_TO_RIGHT3(4, R.drawable.icon_3fingers_right, null),
    RIGHT_TO_LEFT3(5, R.drawable.icon_3fingers_left, null),
    TOP_DOWN3(6, R.drawable.icon_3fingers_down, Command.SET_BOOKMARK),
    BOTTOM_UP3(7, R.drawable.icon_3fingers_up, Command.BACK_BOOKMARK);

    companion object {
        /**
         * Searches the entries in order and returns null for an id that no gesture has, such as 8.
         */
        fun getById(id: Int): SwipeGesture? {
            for (gesture in SwipeGesture.entries) {
                if (gesture.id == id)
                    return gesture
            }
            return null
        }
    }

    interface Listener {
        fun onSwipeGesture(gesture: SwipeGesture)
    }
}
