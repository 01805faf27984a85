/*
 * Lists the element groups of a theme file: tag is the XML element name and titleId is its display
 * string. Entry order sets the element order when a theme is stored.
 */
package com.telsafen.android.theme

import com.telsafen.android.solitairelib.R

enum class ThemeGroup(val tag: String, val titleId: Int) {
    TOOLBAR("Toolbar", R.string.theme_group_toolbar),
    HIGHLIGHT("Highlight", R.string.theme_group_highlight),
    POPUP("Popup", R.string.theme_group_popups),
    ARROW("Arrow", R.string.theme_group_arrow),
    PACK_LABEL("PackLabel", R.string.theme_group_pack_label),
    CARDS("Cards", R.string.cards);
}
