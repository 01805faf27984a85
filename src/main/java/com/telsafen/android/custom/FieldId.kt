/*
 * Defines string constants for custom game settings. They sit in the companion object of an
 * interface with no other members, so they are read as FieldId.NAME, and internal limits them to
 * this module.
 */
package com.telsafen.android.custom

@Suppress("ConstPropertyName")
internal interface FieldId {
    /**
     * When one of these is used as a field name, the string value counts, not the identifier.
     * Several values differ from their identifiers, e.g. TABLEAU_BUILD_SUIT is "TableauBuild" and
     * TABLEAU_ADD_EMPTY is "TableauEmpty". Renaming a constant keeps its value, but editing a
     * string gives a different name.
     */
    companion object {
        const val DESK_TYPE = "Desk"
        const val WASTE_TYPE = "Waste"
        const val WASTE_COUNT = "WasteCount"
        const val TABLEAU_TYPE = "TableauType"
        const val TABLEAU_COUNT = "TableauCount"
        const val TABLEAU_BUILD_SUIT = "TableauBuild"
        const val TABLEAU_SERIES_TYPE = "TableauSeriesType"
        const val TABLEAU_SERIES_SUIT = "TableauSeriesSuit"
        const val TABLEAU_BUILD_RANK = "TableauBuildRank"
        const val TABLEAU_START_SIZE = "TableauStartSize"
        const val TABLEAU_START_SIZE_TYPE = "TableauStartSizeType"
        const val TABLEAU_CLOSED = "TableauClosed"
        const val TABLEAU_ADD_EMPTY = "TableauEmpty"
        const val TABLEAU_SERIES_IGNORE_RANK = "TableauSeriesIgnoreRank"
        const val ANY_CARD_ON_JOKER = "AnyCardOnJoker"
        const val CARDS_WRAP = "Wrap"
        const val FOUNDATION_BUILD = "FoundationBuild"
        const val FOUNDATION_REMOVE = "FoundationRemove"
        const val USE_FOUNDATIONS = "UseFoundations"
        const val FOUNDATION_FILLED = "FoundationFilled"
        /**
         * "FoundationBuild2" is a value of its own, so it names a setting separate from
         * FOUNDATION_BUILD.
         */
        const val FOUNDATION_BUILD2 = "FoundationBuild2"
        const val RESERVE_SIZE = "ReserveSize"
        const val FREECELL_COUNT = "FreecellCount"
        const val SERIES = "Series"
        /**
         * The value is "Redeal" with no Count suffix, unlike WASTE_COUNT and RESERVE_COUNT, whose
         * values end in Count.
         */
        const val REDEAL_COUNT = "Redeal"
        const val SHUFFLE = "Shuffle"
        const val PACK_DEAL = "PackDeal"
        const val PACK_REDEAL = "PackRedeal"
        const val RESERVE_TYPE = "ReserveType"
        const val RESERVE_COUNT = "ReserveCount"
        const val RESERVE_CLOSED = "ReserveClosed"
        const val FREECELL_FILLED = "FreecellFilled"
        const val FIGURE_TYPE = "FigureType"
        const val FIGURE_WIDTH = "FigureWidth"
        const val FIGURE_HEIGHT = "FigureHeight"
        const val FIGURE_CLOSED = "FigureClosed"
        const val SCORPION_BUILD = "ScorpionBuild"
        const val KING_RETINUE_TYPE = "RetinueType"
        const val TRASH_RULE = "TrashRule"
        const val SECRET_TYPE = "SecretType"
        const val TABLEAU_CLOSE_CARDS = "TableauCloseCards"
        const val NUMBER_OF_SHUFFLES = "NumberOfShuffles"
    }
}
