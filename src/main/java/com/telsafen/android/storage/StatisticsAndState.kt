/*
 * Extends Statistics with a game ID, a saved state string and a stored version. Of these three,
 * only stored_version is added to the written values.
 */
package com.telsafen.android.storage

import android.content.ContentValues
import android.database.Cursor

class StatisticsAndState : Statistics {
    val gameID: Int
    val state: String?
    var storedVersion: Int = 0

    constructor () {
        gameID = 0
        state = null
    }

    constructor (gameID: Int, cursor: Cursor, state: String?, storedVersion: Int) : super (cursor) {
        this.gameID = gameID
        this.state = state
        this.storedVersion = storedVersion
    }

    override fun getContentValues(values: ContentValues) {
        super.getContentValues(values)
        values.put("stored_version", storedVersion)
    }
}
