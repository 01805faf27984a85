/*
 * Builds an HTML string of rule sections from string resources and turns it into styled text
 * through `Utils.htmlToSpanned`. `startSection` opens a paragraph that only `endSection` closes,
 * so calls are meant to run as a start, any number of items, then an end.
 */
package com.telsafen.android.ui

import android.content.Context
import android.text.Spanned

import com.telsafen.android.solitaires.Utils

class RulesTextBuilder(private val context: Context) {
    private val builder = StringBuilder()

    fun startSection(titleId: Int, locationId: Int) {
        with(builder) {
            append("<p><b>")
            append(context.getString(titleId))
            append(" (")
            append(context.getString(locationId))
            append(")</b></p><p>")
        }
    }

    fun startSection(titleId: Int) {
        with(builder) {
            append("<p><b>")
            append(context.getString(titleId))
            append("</b></p><p>")
        }
    }

    fun endSection() {
        builder.append("</p>")
    }

    fun addItem(itemId: Int) {
        with(builder) {
            append("• ")
            append(context.getString(itemId))
            append("<br />")
        }
    }

    /**
     * This converts the whole buffer again on every read. Resource strings are inserted as they
     * are, so any markup in them is parsed.
     */
    val text: Spanned
        get() = Utils.htmlToSpanned(builder.toString())
}
