/*
 * Builds the editor fields for a family of custom solitaire games, then turns the stored field
 * values into the game's piles, card-move rules, conditions, screen layout and rules text.
 * Subclasses switch features on or off through the abstract flags, and each getter reads those
 * flags together with the current field values. prepare() resets and registers the pile indices
 * and sets packLocation. Most other methods depend on both, so the layout, the pack coordinates
 * and the rules text are only correct after prepare() has run; getRulesText() calls it first. In
 * two-foundation-group mode the base foundation count is split in half between FOUNDATION and
 * FOUNDATION2.
 */
package com.telsafen.android.custom

import android.text.Spanned

import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.CardOrder
import com.telsafen.android.solitaires.CardsLayout
import com.telsafen.android.solitaires.Condition
import com.telsafen.android.solitaires.ConditionElement
import com.telsafen.android.solitaires.ConditionGroup
import com.telsafen.android.solitaires.CoordinateX
import com.telsafen.android.solitaires.CoordinateY
import com.telsafen.android.solitaires.Game
import com.telsafen.android.ui.BaseActivity
import com.telsafen.android.ui.RulesTextBuilder

/**
 * Every override dispatches on getIndexType(index), so index values only make sense for the pile
 * list that prepare() last registered.
 */
abstract class Type0Game(activity: BaseActivity, info: CustomGameInfo) : CustomGame(activity, info) {
    /**
     * Only decides whether the pack field is offered in the editor; prepare() still reads the
     * Waste field to place the pack.
     */
    protected abstract val isEnableStock: Boolean
    /**
     * When false, getFreeCellCount() returns 0, which removes the freecell index, the freecell
     * deduction in maxTableauCardCount and the extra freecell line.
     */
    protected abstract val isEnableFreecells: Boolean
    /**
     * isSeries() requires this flag, so the series fields, series rules and series rules text all
     * depend on it.
     */
    protected abstract val isEnableTableauSeries: Boolean
    protected abstract val isUsedSecretPiles: Boolean
    /**
     * Splits the base foundation count between FOUNDATION and FOUNDATION2. Because FOUNDATION2
     * then has piles, getFoundationBuild() is forced to 1.
     */
    protected abstract val isTwoFoundationGroup: Boolean
    /**
     * Chooses which reserve fields createFields() adds and how getReserveCount() derives the
     * number of reserve piles.
     */
    protected abstract val reservePilesAvailability: PilesAvailability
    /**
     * Lower bound of the FreecellCount editor field, also passed as the second argument when
     * getFreeCellCount() reads that field.
     */
    protected abstract val minFreeCellCount: Int

    /**
     * UNAVAILABLE hides the reserve entirely. AVAILABLE lets the count start at 0. REQUIRED always
     * yields at least one reserve pile, because reserve type 0 forces a count of 1.
     */
    protected enum class PilesAvailability {
        UNAVAILABLE,
        AVAILABLE,
        REQUIRED
    }

    // Placement of the stock pile, chosen in prepare()
    var packLocation = 0
        private set

    /**
     * super.createFields() runs first; the remaining fields are appended section by section, and
     * each section opens with addTitle().
     */
    override fun createFields() {
        super.createFields()
        addField("Wrap", R.string.editor_cards_wrap)
        addRedealField()
        if (isEnableStock)
            addPackField(FieldValues.WASTE_TYPE_VALUES, 6)

        createFoundationFields()

        if (isUsedSecretPiles) {
            addTitle(R.string.editor_secret_piles)
            addField("SecretType", R.string.editor_secret_type, FieldValues.SECRET_TYPE_VALUES)
        }

        createTableauFields()

        if (isEnableFreecells)
            createFreeCellFields()

        if (reservePilesAvailability != PilesAvailability.UNAVAILABLE)
            createReserveFields(reservePilesAvailability)
    }

    /**
     * A series-enabled tableau returns 3. A reserve of type 0 returns 2 and any other reserve type
     * returns 1, matching the ALL_PLAY versus TOP_ONE_PLAY text chosen in getRulesText().
     */
    override fun getRemoveType(index: Int) = when (getIndexType(index)) {
        TABLEAU_INDEX -> if (isSeries()) 3 else super.getRemoveType(index)
        RESERVE_INDEX -> if (getReserveType() == 0) 2 else 1
        else -> super.getRemoveType(index)
    }

    /**
     * In two-group mode only the FoundationFilled toggle is offered, because getFoundationBuild()
     * ignores FoundationBuild once FOUNDATION2 has piles.
     */
    protected open fun createFoundationFields() {

        addTitle(R.string.editor_foundation_piles)
        if (isTwoFoundationGroup)
            addField("FoundationFilled", R.string.editor_fixed_aces_kings)
        else {
            addField("FoundationBuild", R.string.editor_foundations_build, FieldValues.FOUNDATION_BUILD_VALUES)

            // The title and availability read the raw FoundationBuild field. Build 0 is titled
            // with fixed aces and build 1 with fixed kings, and the field is hidden for the
            // base-card builds 2 and 3.
            addField(object : EditorField(this, "FoundationFilled", R.string.editor_fixed_aces) {
                override fun getTitle(): String = activity.
                        getString(if (getGame().getField("FoundationBuild") == 0) R.string.editor_fixed_aces else R.string.editor_fixed_kings)

                override val isAvailable: Boolean get() {
                    val build = getGame().getField("FoundationBuild")
                    return (build == 0) || (build == 1)
                }
            })
        }

        addField("FoundationRemove", R.string.editor_remove_from_foundation)
    }

    /**
     * Holds the tableau size, the suit build, the rank build, the optional series fields and the
     * empty-pile rule, in that order.
     */
    protected open fun createTableauFields() {
        addTitle(R.string.editor_tableau_piles)
        addTableauSizeField()
        addField("TableauBuild", R.string.editor_tableau_build, FieldValues.TABLEAU_BUILD_SUIT_VALUES)

        // The value list follows getFoundationBuild(). A build of 1 offers the upward list, the
        // same case in which getTableauRulesText() writes BUILD_UP.
        addField(object : EditorField(this, "TableauBuildRank", R.string.editor_tableau_build, FieldValues.TABLEAU_BUILD_RANK_UP_VALUES) {
            override val valueTitles: IntArray get() = if (getFoundationBuild() == 1)
                FieldValues.TABLEAU_BUILD_RANK_UP_VALUES else FieldValues.TABLEAU_BUILD_RANK_DOWN_VALUES
        })

        if (isEnableTableauSeries) {
            // Series moves are only offered for TableauBuildRank 0. isSeries() checks the same
            // value, so a stored Series flag has no effect once the rank build changes.
            addField(object : EditorField(this, "Series", R.string.editor_move_cards_by_series) {
                override val isAvailable: Boolean get() {
                    return this@Type0Game.getField("TableauBuildRank") == 0
                }
            })

            addField(object : EditorField(this, "TableauSeriesSuit", R.string.editor_suits_in_group, FieldValues.TABLEAU_SERIES_SUIT_VALUES) {
                override val isAvailable: Boolean get() {
                    return isSeries()
                }
            })

            // Only meaningful with a suit grouping. getSeriesOrder() falls back to getAddRules()
            // when TableauSeriesSuit is 0, and that path ignores this flag.
            addField(object : EditorField(this, "TableauSeriesIgnoreRank", R.string.editor_ignore_ranks_in_group) {
                override val isAvailable: Boolean get() {
                    return isSeries() && (this@Type0Game.getField("TableauSeriesSuit") != 0)
                }
            })

            addField(object : EditorField(this, "TableauSeriesType", R.string.editor_move_series_type_title, FieldValues.TABLEAU_SERIES_ADD_TYPE_VALUES) {
                override val isAvailable: Boolean get() {
                    return isSeries()
                }
            })
        }

        addField(object : EditorField(this, "TableauEmpty", R.string.editor_add_to_empty_tableau, FieldValues.TABLEAU_ADD_EMPTY_VALUES) {
            override val valueTitles: IntArray get() {
                val build = getGame().getField("FoundationBuild")
                // Base-card foundations get their own list of empty-tableau options, matched by
                // TABLEAU_ADD_EMPTY_BASE..TABLEAU_ADD_EMPTY_BASE_PREV.
                return if ((build != 0) && (build != 1))
                    FieldValues.TABLEAU_ADD_EMPTY_BASE_VALUES
                else
                    FieldValues.TABLEAU_ADD_EMPTY_VALUES
            }
        })
    }

    /**
     * FreecellCount ranges from minFreeCellCount to FREECELL_MAX_COUNT. The filled toggle is
     * hidden while the count is 0, since maxTableauCardCount only reads it for a positive count.
     */
    protected open fun createFreeCellFields() {
        addTitle(R.string.editor_freecell_piles)
        addField("FreecellCount", R.string.editor_freecell_count, minFreeCellCount, FieldValues.FREECELL_MAX_COUNT)

        addField(object : EditorField(this, "FreecellFilled", R.string.editor_freecell_filled) {
            override val isAvailable: Boolean get() {
                return getGame().getField("FreecellCount") > 0
            }
        })
    }

    /**
     * AVAILABLE asks for the count first and hides everything else while it is 0. REQUIRED asks
     * for the type first and only asks for a count when the type is 1, because getReserveCount()
     * forces type 0 to one pile.
     */
    private fun createReserveFields(availability: PilesAvailability) {
        when (availability) {
            PilesAvailability.AVAILABLE -> {
                addTitle(R.string.editor_reserve_piles)
                addField("ReserveCount", R.string.editor_reserve_count, 0, FieldValues.RESERVE_MAX_COUNT)

                addField(object : EditorField(this, "ReserveType", R.string.editor_reserve_remove_type, FieldValues.RESERVE_REMOVE_VALUES) {
                    override val isAvailable: Boolean get() {
                        return getGame().getField("ReserveCount") > 0
                    }
                })

                addField(object : EditorField(this, "ReserveSize", R.string.editor_reserve_size, 1, 20) {
                    override val isAvailable: Boolean get() {
                        return getGame().getField("ReserveCount") > 0
                    }
                })

                // The closed-cards option is offered only when at least one reserve pile exists
                // and the reserve type is 1.
                addField(object : EditorField(this, "ReserveClosed", R.string.editor_reserve_cards_closed) {
                    override val isAvailable: Boolean get() {
                        return (getGame().getField("ReserveCount") > 0) && (getGame().getField("ReserveType") == 1)
                    }
                })
            }
            PilesAvailability.REQUIRED -> {
                addTitle(R.string.editor_reserve_piles)
                addField("ReserveType", R.string.editor_reserve_remove_type, FieldValues.RESERVE_REMOVE_VALUES)

                // This count starts at 1 instead of 0, so a REQUIRED reserve of type 1 never ends
                // up with no piles.
                addField(object : EditorField(this, "ReserveCount", R.string.editor_reserve_count, 1, FieldValues.RESERVE_MAX_COUNT) {
                    override val isAvailable: Boolean get() {
                        return getGame().getField("ReserveType") == 1
                    }
                })

                addField("ReserveSize", R.string.editor_reserve_size, 1, 20)

                addField(object : EditorField(this, "ReserveClosed", R.string.editor_reserve_cards_closed) {
                    override val isAvailable: Boolean get() {
                        return getGame().getField("ReserveType") == 1
                    }
                })
            }
            else -> {}
        }
    }

    /**
     * Secret piles number one fewer than the foundations: 4 foundations give 3 secret piles, which
     * matches the SECRET_CLOSE_3 and SECRET_LOCK_3 texts. The joker pile is always a single pile.
     */
    override fun getPileCount(index: Int) = when (getIndexType(index)) {
        FOUNDATION_INDEX -> getFoundationCount()
        FOUNDATION2_INDEX -> getFoundation2Count()
        TABLEAU_INDEX -> getTableauCount()
        WASTE_INDEX -> getWasteCount()
        JOKERS_INDEX -> 1
        FREECELL_INDEX -> getFreeCellCount()
        RESERVE_INDEX -> getReserveCount()
        SECRET_INDEX -> getFoundationCount() - 1
        else -> 0
    }

    /**
     * With SecretType S_CLOSE, getSecretCondition() governs when a secret pile opens. With S_LOCK,
     * the same condition governs removal instead (next method). Every other pile keeps the
     * inherited behaviour.
     */
    override fun getOpenCondition(game: Game, index: Int, emptyCondition: Condition): Condition = if ((getIndexType(index) == SECRET_INDEX) &&
            (getField("SecretType") == S_CLOSE)) getSecretCondition(game) else super.getOpenCondition(game, index, emptyCondition)

    override fun getRemoveCondition(game: Game, index: Int, emptyCondition: Condition): Condition = if ((getIndexType(index) == SECRET_INDEX &&
            getField("SecretType") == S_LOCK)) getSecretCondition(game) else super.getRemoveCondition(game, index, emptyCondition)

    /**
     * Series-enabled tableaux return add type 2; every other case defers to the superclass.
     */
    override fun getAddType(index: Int) = if ((getIndexType(index) == TABLEAU_INDEX) && isSeries()) 2 else super.getAddType(index)

    /**
     * The foundation's empty-pile card depends on getFoundationBuild(): one value for build 0, one
     * for build 1, and one shared by both base-card builds. FOUNDATION2 reuses the build-0 value,
     * in line with getFixedRank() returning 1 for both.
     */
    override fun getAddEmptyCard(index: Int) = when (getIndexType(index)) {
        FOUNDATION_INDEX -> when (getFoundationBuild()) {
            0 -> 983042
            1 -> 991232
            else -> 999422
        }
        FOUNDATION2_INDEX -> 983042
        // The three base options of TableauEmpty are tested identically here, in getAddEmptyType()
        // and in getAddEmptyCondition(). A new base option has to be added to all three methods.
        TABLEAU_INDEX -> if (isBaseCardFoundation() && getField("TableauEmpty").let { it == FieldValues.TABLEAU_ADD_EMPTY_BASE || it == FieldValues.TABLEAU_ADD_EMPTY_BASE_NEXT || it == FieldValues.TABLEAU_ADD_EMPTY_BASE_PREV })
            999423 else super.getAddEmptyCard(index)
        else -> super.getAddEmptyCard(index)
    }

    override fun getAddEmptyType(index: Int) = if ((getIndexType(index) == TABLEAU_INDEX) && isBaseCardFoundation() &&
            getField("TableauEmpty").let { it == FieldValues.TABLEAU_ADD_EMPTY_BASE || it == FieldValues.TABLEAU_ADD_EMPTY_BASE_NEXT || it == FieldValues.TABLEAU_ADD_EMPTY_BASE_PREV }) 1 else super.getAddEmptyType(index)

    /**
     * On a base-card tableau the three options produce ConditionElements that differ only in the
     * second argument: 0, 1 and -1. Base-card foundations pass their own index as the fourth
     * argument.
     */
    override fun getAddEmptyCondition(game: Game, index: Int, emptyCondition: Condition): Condition = when (getIndexType(index)) {
        TABLEAU_INDEX -> if (isBaseCardFoundation()) when (getField("TableauEmpty")) {
            FieldValues.TABLEAU_ADD_EMPTY_BASE -> ConditionElement(game, 4, 0, 0, 0)
            FieldValues.TABLEAU_ADD_EMPTY_BASE_NEXT -> ConditionElement(game, 4, 1, 0, 0)
            FieldValues.TABLEAU_ADD_EMPTY_BASE_PREV -> ConditionElement(game, 4, -1, 0, 0)
            else -> super.getAddEmptyCondition(game, index, emptyCondition)
        } else super.getAddEmptyCondition(game, index, emptyCondition)
        FOUNDATION_INDEX -> if (isBaseCardFoundation())
            ConditionElement(game, 4, 0, index, 0) else super.getAddEmptyCondition(game, index, emptyCondition)
        else -> super.getAddEmptyCondition(game, index, emptyCondition)
    }

    /**
     * Only a single-deck FOUNDATION2 gets a rotated suit: pile 0 gives 2, pile 1 gives 3, pile 2
     * gives 0 and pile 3 gives 1.
     */
    override fun getFixedSuit(index: Int, pileNumber: Int): Int {
        return if ((getIndexType(index) == FOUNDATION2_INDEX) && (deckCount == 1))
            (pileNumber + 2) % 4
        else
            super.getFixedSuit(index, pileNumber)
    }

    /**
     * Base-card foundations have no fixed card; their first card is dealt instead (see
     * getStartSize).
     */
    override fun isFixedCard(index: Int) = if (((getIndexType(index) == FOUNDATION_INDEX) || (getIndexType(index) == FOUNDATION2_INDEX)) &&
            isBaseCardFoundation()) false else super.isFixedCard(index)

    /**
     * FOUNDATION2 is always fixed to rank 1. FOUNDATION uses 1 for build 0, 13 for build 1, and 0
     * for both base-card builds, which have no fixed rank.
     */
    override fun getFixedRank(index: Int, pileNumber: Int) = when (getIndexType(index)) {
        FOUNDATION2_INDEX -> 1
        FOUNDATION_INDEX -> when (getFoundationBuild()) {
            0 -> 1
            1 -> 13
            else -> 0
        }
        else -> super.getFixedRank(index, pileNumber)
    }

    /**
     * With a base-card foundation, size type 1 combined with getStartSize() deals exactly one card
     * into foundation pile 0 and none into the others.
     */
    override fun getStartSizeType(index: Int) = if ((getIndexType(index) == FOUNDATION_INDEX) && isBaseCardFoundation()) 1 else super.getStartSizeType(index)

    override fun getStartSize(index: Int, pileNumber: Int): Int = if ((getIndexType(index) == FOUNDATION_INDEX) && isBaseCardFoundation())
        if (pileNumber == 0) 1 else 0 else super.getStartSize(index, pileNumber)

    /**
     * Starts from cardCount and subtracts the cards dealt anywhere other than the tableau.
     * Example: 52 cards with 4 filled foundations leaves 48; 3 secret piles leave 45; 4 filled
     * freecells leave 41; 2 reserves of size 13 leave 15.
     */
    override val maxTableauCardCount: Int get() {
        var count = cardCount

        if (getField("FoundationFilled") != 0)
            count -= getFoundationCount() + getFoundation2Count()

        if (isUsedSecretPiles)
            count -= getFoundationCount() - 1

        val freeCellCount = getFreeCellCount()

        if (freeCellCount > 0)
            if (getField("FreecellFilled") != 0) count -= freeCellCount

        val reserveCount = getReserveCount()
        if (reserveCount > 0)
            count -= reserveCount * getField("ReserveSize")

        return count
    }

    /**
     * S_CLOSE secret piles start with open state 2, and S_LOCK piles start with 0.
     */
    override fun getStartOpenState(index: Int) = when (getIndexType(index)) {
        SECRET_INDEX -> if (getField("SecretType") == S_CLOSE) 2 else 0
        else -> super.getStartOpenState(index)
    }

    /**
     * For foundations, the first pile may not be emptied only when the foundation is base-card,
     * which is the pile that getStartSize() seeds.
     */
    override fun isDisableEmptyFirstPile(index: Int) = if (getIndexType(index) == FOUNDATION_INDEX) isBaseCardFoundation() else super.isDisableEmptyFirstPile(index)
    /**
     * A TableauBuild of any suit or by suit uses F_AUTOPLAY_UP_DOWN; every other build uses
     * F_AUTOPLAY_ALL.
     */
    override fun getAutoplay() = if (getField("TableauBuild").let {(it == FieldValues.TABLEAU_BUILD_ANY_SUIT) || (it == FieldValues.TABLEAU_BUILD_BY_SUIT)}) F_AUTOPLAY_UP_DOWN else F_AUTOPLAY_ALL
    /**
     * Base-card foundations always allow wrapping, whatever the superclass decides.
     */
    override fun isNoWrap() = if (isBaseCardFoundation()) false else super.isNoWrap()

    /**
     * Foundations use rank order 3 for FOUNDATION_BUILD_DOWN or base-down and 2 otherwise.
     * getTableauRankOrder() picks the opposite pair for the tableau. The four tableau suit builds
     * map in order to suit arguments 0 to 3.
     */
    override fun getAddRules(game: Game, index: Int): CardOrder {
        return when (getIndexType(index)) {
            FOUNDATION_INDEX ->
                CardOrder(game, if (getFoundationBuild().let { (it == FieldValues.FOUNDATION_BUILD_DOWN) || (it == F_BUILD_BASE_DOWN) }) 3 else 2, 1, true)
            FOUNDATION2_INDEX -> CardOrder(game, 2, 1, true)
            TABLEAU_INDEX -> when (getField("TableauBuild")) {
                FieldValues.TABLEAU_BUILD_ANY_SUIT -> CardOrder(game, getTableauRankOrder(), 0, true)
                FieldValues.TABLEAU_BUILD_BY_SUIT -> CardOrder(game, getTableauRankOrder(), 1, true)
                FieldValues.TABLEAU_BUILD_RED_BLACK -> CardOrder(game, getTableauRankOrder(), 2, true)
                FieldValues.TABLEAU_BUILD_BY_COLOR -> CardOrder(game, getTableauRankOrder(), 3, true)
                else -> super.getAddRules(game, index)
            }
            else -> super.getAddRules(game, index)
        }
    }

    /**
     * Returns null for every pile except the tableau. TableauSeriesSuit values 1 to 4 map to suit
     * arguments 0 to 3, with rank order 0 when ranks are ignored. Any other value makes a series
     * follow the normal add rules.
     */
    override fun getSeriesOrder(game: Game, index: Int): CardOrder? = if (getIndexType(index) == TABLEAU_INDEX) {
        val rankOrder = if (getField("TableauSeriesIgnoreRank") == 0) getTableauRankOrder() else 0
        when (getField("TableauSeriesSuit")) {
            1 -> CardOrder(game, rankOrder, 0, true)
            2 -> CardOrder(game, rankOrder, 1, true)
            3 -> CardOrder(game, rankOrder, 2, true)
            4 -> CardOrder(game, rankOrder, 3, true)
            else -> getAddRules(game, index)
        }
    } else null

    /**
     * Returns 4 in two-group mode or when TableauBuildRank is 1. Otherwise it returns 2 for a
     * downward or base-down foundation and 3 for the rest. getTableauRulesText() tests the same
     * conditions to choose between the BUILD_UP_DOWN and BUILD_UP/BUILD_DOWN texts.
     */
    private fun getTableauRankOrder() = if (!isTwoFoundationGroup && (getField("TableauBuildRank") != 1)) {
        if ((getFoundationBuild() == FieldValues.FOUNDATION_BUILD_DOWN) || (getFoundationBuild() == F_BUILD_BASE_DOWN)) {
            2
        } else {
            3
        }
    } else 4

    /**
     * Whenever FOUNDATION2 has piles, the build is fixed at 1 and the stored field is ignored. The
     * rules, layout and text all read the build through this method; only the editor-field lambdas
     * read the raw field.
     */
    protected open fun getFoundationBuild() = if (getFoundation2Count() == 0) getField("FoundationBuild") else 1

    private fun getWasteType(): Int = getField("Waste")
    /**
     * WasteCount is only read for waste type 1, and 1 is passed as the second argument; every
     * other type has no waste piles.
     */
    private fun getWasteCount() = if (getWasteType() == 1) getField("WasteCount", 1) else 0
    /**
     * True for the two base-card builds F_BUILD_BASE_UP and F_BUILD_BASE_DOWN. Since two-group
     * mode forces build 1, it is false whenever FOUNDATION2 exists.
     */
    protected fun isBaseCardFoundation(): Boolean = getFoundationBuild().let {it == F_BUILD_BASE_UP || it == F_BUILD_BASE_DOWN}

    /**
     * Nine or ten tableau piles switch to the 10-column grid; maxColumnCount returns the same
     * counts.
     */
    private fun isSmallCards() = getTableauCount().let { it == 9 || it == 10 }

    /**
     * Example: a base count of 8 gives 4 FOUNDATION piles in two-group mode and 8 otherwise.
     */
    override fun getFoundationCount() = super.getFoundationCount().let { if (isTwoFoundationGroup) it / 2 else it }

    /**
     * Integer division gives FOUNDATION2 the other half: a base count of 8 gives 4 piles.
     */
    private fun getFoundation2Count() = if (isTwoFoundationGroup) super.getFoundationCount() / 2 else 0

    /**
     * Returns 0 when freecells are disabled, so the freecellCount > 0 tests elsewhere also cover
     * that case.
     */
    fun getFreeCellCount() = if (isEnableFreecells) {
        getField("FreecellCount", minFreeCellCount)
    } else 0

    /**
     * Without a reserve the type reads as 0, the same value as a type-0 reserve, so
     * getRemoveType() and the text must not be reached for a reserve that does not exist.
     */
    fun getReserveType(): Int = if (reservePilesAvailability == PilesAvailability.UNAVAILABLE) 0 else getField("ReserveType")

    /**
     * REQUIRED with type 0 always yields one pile, whatever ReserveCount holds.
     */
    fun getReserveCount() = when (reservePilesAvailability) {
        PilesAvailability.UNAVAILABLE -> 0
        PilesAvailability.AVAILABLE   -> getField("ReserveCount")
        PilesAvailability.REQUIRED    -> if (getField("ReserveType") == 0) 1 else getField("ReserveCount")
    }

    /**
     * Must run before the layout or the rules are queried: it rebuilds the index list in a fixed
     * order and sets packLocation, which getDefaultCardsLayout(), packX, packY and the rules text
     * all read.
     */
    override fun prepare() {
        resetIndex()
        addIndex(FOUNDATION_INDEX, FOUNDATION_LABEL)
        if (getFoundation2Count() > 0) addIndex(FOUNDATION2_INDEX, FOUNDATION2_LABEL)
        if (isUsedSecretPiles) addIndex(SECRET_INDEX, SECRET_LABEL)
        addIndex(TABLEAU_INDEX, TABLEAU_LABEL)
        val freecellCount = getFreeCellCount()
        if (freecellCount > 0) addIndex(FREECELL_INDEX, FREECELL_LABEL)
        if (getReserveCount() > 0) addIndex(RESERVE_INDEX, RESERVE_LABEL)

        // The pack placement compares the tableau count with the columns left after the reserve
        // columns: 10 columns for small cards, 8 otherwise.
        val reserveColumnCount = getReserveColumnCount()
        val tableauCount = getTableauCount()
        val foundations = getFoundationCount() + getFoundation2Count()
        val smallCards = isSmallCards()
        val columnCount = if (smallCards) 10 else 8

        // Waste type 0 centres the pack. Type 1 adds the waste index. Type 2 adds no waste pile,
        // and only moves the pack off the top when 8 or more foundations fill the first row on the
        // 8-column grid.
        packLocation = when (getWasteType()) {
            0 -> PACK_AT_CENTER
            1 -> {
                addIndex(WASTE_INDEX, WASTE_LABEL)
                if (getWasteCount() == 1) {
                    // One waste pile goes on top only with exactly 4 foundations and no freecells
                    // pushed onto a lower line. Otherwise a full tableau row sends the pack to the
                    // bottom, and a shorter row sends it to the right. Example: 8 foundations and
                    // 8 tableaux with no reserve gives PACK_AT_BOTTOM, and 7 tableaux give
                    // PACK_AT_RIGHT.
                    if ((foundations != 4) || ((freecellCount != 0) && (getFreeCellLine() <= 0))) {
                        if (tableauCount != columnCount - reserveColumnCount) PACK_AT_RIGHT else PACK_AT_BOTTOM
                    } else {
                        PACK_AT_TOP
                    }
                } else {
                    PACK_AT_BOTTOM
                }
            }
            2 -> if (!smallCards && (foundations >= 8)) {
                if (tableauCount != columnCount - reserveColumnCount) PACK_AT_RIGHT else PACK_AT_BOTTOM
            } else {
                PACK_AT_TOP
            }
            else -> PACK_AT_CENTER
        }

        // The jokers are registered after the pack decision, so the joker pile never affects
        // packLocation.
        if (jokerCount > 0) addIndex(JOKERS_INDEX, JOKERS_LABEL)
    }

    /**
     * Nine or ten tableaux widen the grid to that many columns; every other count uses 8.
     */
    override val maxColumnCount: Int get() {
        val tableauCount = getTableauCount()
        return when (tableauCount) {
            9,10 -> tableauCount
            else -> 8
        }
    }

    override fun getGamePurpose(): String = activity.getString(R.string.rules002)

    /**
     * Opens a section titled by the foundation count, placed according to packLocation and the
     * secret row. The shared endSection() at the end of the method closes whichever section is
     * still open.
     */
    protected open fun getFoundationRulesText(builder: RulesTextBuilder) {
        val remove = getField("FoundationRemove") != 0
        val freecellCount = getFreeCellCount()
        val foundationCount = getFoundationCount()
        val foundationBuild = getFoundationBuild()
        val secret = isUsedSecretPiles
        // When freecells exist, the removal text also names the reserve.
        val topOne = if (freecellCount > 0) RulesTextId.TOP_ONE_PLAY_FOUNDATION_OR_TABLEAU_OR_RESERVE
                else RulesTextId.TOP_ONE_PLAY_FOUNDATION_OR_TABLEAU

        // Two-group mode writes a king section that builds down, followed by an ace section that
        // builds up, with titles chosen for 4 piles per group or 2.
        if (isTwoFoundationGroup) {
            builder.startSection(if (foundationCount == 4) RulesTextId.KING_FOUNDATION4 else RulesTextId.KING_FOUNDATION2,
                    if (secret) RulesTextId.SECOND_LINE_LEFT else RulesTextId.TOP_LEFT)
            builder.addItem(RulesTextId.FOUNDATION_BUILD_DOWN)
            if (remove)
                builder.addItem(topOne)
            // The empty-space item appears when cards can be removed or the foundations are not
            // pre-filled, since in either case a foundation can be empty.
            if (remove || (getField("FoundationFilled") == 0))
                builder.addItem(RulesTextId.SPACES_FILLED_KING)
            builder.endSection()

            builder.startSection(if (foundationCount == 4) RulesTextId.ACE_FOUNDATION4 else RulesTextId.ACE_FOUNDATION2,
                    if (secret) RulesTextId.SECOND_LINE_RIGHT else RulesTextId.TOP_RIGHT)
            builder.addItem(RulesTextId.FOUNDATION_BUILD_UP)
            if (remove)
                builder.addItem(topOne)
            if (remove || (getField("FoundationFilled") == 0))
                builder.addItem(RulesTextId.SPACES_FILLED_ACE)
        } else {
            val line = when (packLocation) {
                PACK_AT_BOTTOM, PACK_AT_CENTER -> if (secret) RulesTextId.SECOND_LINE_RIGHT else RulesTextId.TOP_RIGHT
                else -> if (secret)
                    RulesTextId.SECOND_LINE_LEFT
                else if ((getFreeCellCount() > 0) && (getFreeCellLine() == 0))
                    RulesTextId.TOP
                else
                    RulesTextId.TOP_LEFT
            }
            builder.startSection(if (foundationCount == 8) RulesTextId.FOUNDATION8 else RulesTextId.FOUNDATION4, line)

            // Both base-card builds add the BASE_CARD item before their direction text; builds 0
            // and 1 only name the direction.
            when (foundationBuild) {
                0 -> builder.addItem(RulesTextId.FOUNDATION_BUILD_UP)
                1 -> builder.addItem(RulesTextId.FOUNDATION_BUILD_DOWN)
                F_BUILD_BASE_UP -> {
                    builder.addItem(RulesTextId.BASE_CARD)
                    builder.addItem(RulesTextId.FOUNDATION_BUILD_BASE_UP)
                }
                F_BUILD_BASE_DOWN -> {
                    builder.addItem(RulesTextId.BASE_CARD)
                    builder.addItem(RulesTextId.FOUNDATION_BUILD_BASE_DOWN)
                }
            }

            // Base-card foundations also state that the seeded base card cannot be taken back.
            if (remove) {
                builder.addItem(topOne)
                if (isBaseCardFoundation())
                    builder.addItem(RulesTextId.FORBIDDEN_REMOVE_BASE_CARD)
            }

            // Only builds 0 and 1 describe how empty foundations are filled; base-card foundations
            // add nothing here.
            if (remove || (getField("FoundationFilled") == 0)) {
                when (foundationBuild) {
                    0 -> builder.addItem(RulesTextId.SPACES_FILLED_ACE)
                    1 -> builder.addItem(RulesTextId.SPACES_FILLED_KING)
                }
            }
        }

        builder.endSection()
    }

    /**
     * Series moves need the feature flag, TableauBuildRank 0 and the Series toggle all at once;
     * the editor availability checks follow the same rule.
     */
    internal fun isSeries(): Boolean = isEnableTableauSeries &&
            (getField("TableauBuildRank") == 0) && (getField("Series") != 0)

    protected open fun getTableauRulesText(builder: RulesTextBuilder) {
        val freecellCount = getFreeCellCount()
        val foundationBuild = getFoundationBuild()

        // The title index starts at two piles: 7 tableaux select TABLEAU[5]. Counts outside the
        // array fall back to the generic tableau title.
        val tableauIndex = getTableauCount() - 2
        builder.startSection(if ((tableauIndex >= 0) && (tableauIndex < RulesTextId.TABLEAU.size))
            RulesTextId.TABLEAU[tableauIndex] else R.string.editor_tableau_piles)

        val build = getField("TableauBuild")
        if ((build >= 0) && (build < RulesTextId.BUILD_UP_DOWN.size)) {
            // Mirrors getTableauRankOrder(): rank order 4 gets the up-or-down text, otherwise the
            // direction is the opposite of the foundation build.
            if (!isTwoFoundationGroup && (getField("TableauBuildRank") != 1)) {
                if (foundationBuild == 1)
                    builder.addItem(RulesTextId.BUILD_UP[build])
                else
                    builder.addItem(RulesTextId.BUILD_DOWN[build])
            } else
                builder.addItem(RulesTextId.BUILD_UP_DOWN[build])
        }

        builder.addItem(if (freecellCount > 0) RulesTextId.TOP_ONE_PLAY_FOUNDATION_OR_TABLEAU_OR_RESERVE
                else RulesTextId.TOP_ONE_PLAY_FOUNDATION_OR_TABLEAU)

        if (isSeries()) {
            builder.addItem(RulesTextId.TOP_ONE_OR_SERIES_PLAY_TABLEAU)
            val suit = getField("TableauSeriesSuit")
            val ignoreRank = getField("TableauSeriesIgnoreRank") != 0

            // Suit 0 means the series follow the normal build sequence. Otherwise the text depends
            // on whether ranks are ignored, and then on the build direction, with each array index
            // range-checked.
            if (suit == 0)
                builder.addItem(RulesTextId.SERIES_IN_SEQUENCE)
            else if (ignoreRank) {
                if ((suit >= 0) && (suit < RulesTextId.SERIES_RANDOM.size))
                    builder.addItem(RulesTextId.SERIES_RANDOM[suit])
            } else if (foundationBuild == 1) {
                if ((suit >= 0) && (suit < RulesTextId.SERIES_UP.size))
                    builder.addItem(RulesTextId.SERIES_UP[suit])
            } else if ((suit >= 0) && (suit < RulesTextId.SERIES_DOWN.size))
                builder.addItem(RulesTextId.SERIES_DOWN[suit])

            // TableauSeriesType 0 adds no restriction text; 1 limits series moves to empty piles
            // and 2 limits them to non-empty piles.
            when (getField("TableauSeriesType")) {
                1 -> builder.addItem(RulesTextId.ADD_SERIES_ONLY_TO_EMPTY)
                2 -> builder.addItem(RulesTextId.ADD_SERIES_ONLY_TO_NON_EMPTY)
            }
        }

        val empty = getField("TableauEmpty")
        // A CanfieldGame with a reserve fills spaces from the reserve first. In that case only
        // TableauEmpty values from 2 upward add a further fill rule.
        if ((getReserveCount() > 0) && (this is CanfieldGame)) {
            builder.addItem(RulesTextId.SPACES_FILLED_FROM_RESERVE)
            if (empty >= 2) {
                if (isBaseCardFoundation()) {
                    if (empty < RulesTextId.SPACES_FILLED_BASE.size)
                        builder.addItem(RulesTextId.SPACES_FILLED_BASE[empty])
                } else if (empty < RulesTextId.SPACES_FILLED.size)
                    builder.addItem(RulesTextId.SPACES_FILLED[empty])
            }
        } else if (isBaseCardFoundation()) {
            if ((empty >= 0) && (empty < RulesTextId.SPACES_FILLED_BASE.size))
                builder.addItem(RulesTextId.SPACES_FILLED_BASE[empty])
        } else if ((empty >= 0) && (empty < RulesTextId.SPACES_FILLED.size))
            builder.addItem(RulesTextId.SPACES_FILLED[empty])

        if (getField("Wrap") != 0)
            builder.addItem(RulesTextId.WRAPAROUND)

        builder.endSection()
    }

    /**
     * Calls prepare() first so that packLocation and the indices match the current fields.
     * Sections are then written in a fixed order: foundations, secret piles, tableau, freecells,
     * stock and waste, jokers, reserve, redeals.
     */
    override fun getRulesText(): Spanned {
        prepare()
        val builder = RulesTextBuilder(activity)

        val freecellCount = getFreeCellCount()
        val foundationCount = getFoundationCount()

        val foundationBuild = getFoundationBuild()
        val reserveCount = getReserveCount()
        val secret = isUsedSecretPiles

        getFoundationRulesText(builder)

        if (secret) {
            val rulesTextID: Int
            val condition: Int
            // The title counts the secret piles (3 for 4 foundations, otherwise 7), and the
            // condition names the card that the foundation build starts from.
            if (getField("SecretType") == S_CLOSE) {
                rulesTextID = if (foundationCount == 4) RulesTextId.SECRET_CLOSE_3 else RulesTextId.SECRET_CLOSE_7
                condition = if (foundationBuild == 1) RulesTextId.SECRET_CLOSE_IF_NOT_ACE else RulesTextId.SECRET_CLOSE_IF_NOT_KING
            } else {
                rulesTextID = if (foundationCount == 4) RulesTextId.SECRET_LOCK_3 else RulesTextId.SECRET_LOCK_7
                condition = if (foundationBuild == 1) RulesTextId.SECRET_LOCK_IF_NOT_ACE else RulesTextId.SECRET_LOCK_IF_NOT_KING
            }

            val line = when (packLocation) {
                PACK_AT_BOTTOM, PACK_AT_CENTER -> RulesTextId.TOP_RIGHT
                else -> RulesTextId.TOP_LEFT
            }
            builder.startSection(rulesTextID, line)
            builder.addItem(condition)
            builder.endSection()
        }

        getTableauRulesText(builder)
        getFreecellsRulesText(builder, freecellCount, getFreeCellLine(), RulesTextId.TOP_ONE_PLAY_FOUNDATION_OR_TABLEAU)
        getStockAndWasteRulesText(builder, getWasteType(), packLocation, getRightPackY(),
                (if (freecellCount > 0) RulesTextId.TOP_ONE_PLAY_FOUNDATION_OR_TABLEAU_OR_RESERVE
                else RulesTextId.TOP_ONE_PLAY_FOUNDATION_OR_TABLEAU))

        if (jokerCount > 0) {
            // The joker pile text follows the layout positions set in getDefaultCardsLayout(). A
            // centred pack with 8 or more foundations on the 8-column grid moves the jokers to the
            // freecell line when isJokersInFreecellLine() allows it.
            val xy = when (packLocation) {
                PACK_AT_TOP -> RulesTextId.TOP_LEFT
                PACK_AT_BOTTOM -> RulesTextId.BOTTOM_LEFT
                PACK_AT_RIGHT -> RulesTextId.BOTTOM_RIGHT
                PACK_AT_CENTER -> {
                    if (isSmallCards() || (getFoundationCount() + getFoundation2Count() < 8))
                        RulesTextId.TOP_LEFT
                    else
                        if (isJokersInFreecellLine())
                            RulesTextId.SECOND_LINE_LEFT
                        else
                            RulesTextId.BOTTOM_LEFT
                }
                else -> RulesTextId.BOTTOM_LEFT
            }
            getJokerPileRulesText(builder, xy)
        }

        if (reserveCount > 0) {
            // RESERVE is indexed from one pile: 2 reserves select RESERVE[1]. A type-0 reserve
            // lets every card play, and any other type only the top one.
            builder.startSection(RulesTextId.RESERVE[reserveCount - 1], RulesTextId.RIGHT)
            builder.addItem(if (getReserveType() == 0) RulesTextId.ALL_PLAY_FOUNDATION_OR_TABLEAU else RulesTextId.TOP_ONE_PLAY_FOUNDATION_OR_TABLEAU)
            builder.endSection()
        }

        // REDEALS_2_10 starts at two redeals: 3 redeals select index 1. A single redeal adds only
        // REDEAL_TEXT, because index -1 fails the range check.
        var redeals = getRedealCount()
        if (redeals > 0) {
            builder.startSection(RulesTextId.REDEAL_TITLE)
            builder.addItem(RulesTextId.REDEAL_TEXT)
            redeals -= 2
            if ((redeals >= 0) && (redeals < RulesTextId.REDEALS_2_10.size))
                builder.addItem(RulesTextId.REDEALS_2_10[redeals])
            builder.endSection()
        }

        return builder.text
    }

    /**
     * Foundations finish through a ConditionGroup with argument 2 for build 1 and 1 for any other
     * build, and FOUNDATION2 always uses 1. The tableau, waste, freecells and reserve share one
     * ConditionElement, and every other pile returns emptyCondition.
     */
    override fun getFinishCondition(game: Game, index: Int, emptyCondition: Condition): Condition = when (getIndexType(index)) {
        FOUNDATION_INDEX -> ConditionGroup(game, if (getFoundationBuild() == 1) 2 else 1, index, false)
        FOUNDATION2_INDEX -> ConditionGroup(game, 1, index, false)
        TABLEAU_INDEX, WASTE_INDEX, FREECELL_INDEX, RESERVE_INDEX -> ConditionElement(game, 0, 0, index, -1)
        else -> emptyCondition
    }

    /**
     * Only a centred pack uses CoordinateX(3, -1, false); every other placement uses
     * CoordinateX(1, 0, true).
     */
    override val packX: CoordinateX get() = if (packLocation == PACK_AT_CENTER)
        CoordinateX(3, -1, false) else CoordinateX(1, 0, true)

    /**
     * A right-hand pack takes its row from getRightPackY(), so that it clears the foundation and
     * freecell rows.
     */
    override val packY: CoordinateY get() = when (packLocation) {
        PACK_AT_TOP -> CoordinateY(0, 0, false)
        PACK_AT_RIGHT -> CoordinateY(0, getRightPackY(), false)
        else -> CoordinateY(1, 0, true)
    }

    /**
     * Row for a right-hand pack. 8 freecells on a line of their own on the 8-column grid give 2,
     * any other freecell setup gives 1, and with no freecells 8 or more foundations on the
     * 8-column grid give 1, otherwise 0.
     */
    private fun getRightPackY(): Int {
        val freecellCount = getFreeCellCount()

        return if (freecellCount > 0) {
            if ((getFreeCellLine() > 0) && (freecellCount == 8) && !isSmallCards()) 2 else 1
        } else {
            if ((getFoundationCount() + getFoundation2Count() >= 8) && !isSmallCards()) 1 else 0
        }

    }

    protected open fun getTableauTop(): Int = 1

    /**
     * Freecells share the foundation line unless they overflow it. With 8 columns and 4
     * foundations, 4 freecells fit (4 + 4 = 8), while 5 give 9 > 8 and move down one line. Secret
     * piles raise the base line to 1.
     */
    private fun getFreeCellLine(): Int {
        val freecellCount = getFreeCellCount()
        val columnCount = if (isSmallCards()) 10 else 8

        return getFoundationsLine() +
                if ((freecellCount > 0) && (freecellCount + getFoundationCount() + getFoundation2Count() > columnCount)) 1 else 0
    }

    /**
     * Jokers go at the start of the freecell line only when a centred pack has freecells on a
     * separate line with a column to spare. Example: 8 columns, 4 freecells, no reserve and a
     * right pack row of 1 give 8 - 4 - 0 - 1 = 3 free columns, so the result is true.
     */
    private fun isJokersInFreecellLine(): Boolean {
        if (jokerCount <= 0)
            return false

        if (packLocation != PACK_AT_CENTER)
            return false

        val freecellCount = getFreeCellCount()
        if (freecellCount <= 0)
            return false

        val freeCellLine = getFreeCellLine()
        if (freeCellLine <= 0)
            return false

        val columnCount = if (isSmallCards()) 10 else 8

        var delta = columnCount - freecellCount - getReserveColumnCount()
        if (getRightPackY() == 1)
            delta--

        return delta > 0
    }

    /**
     * One or two reserve piles take one column and three or more take two; the reserve layout
     * switches to type 2 in the same case.
     */
    private fun getReserveColumnCount(): Int = when (getReserveCount()) {
        0 -> 0
        1, 2 -> 1
        else -> 2
    }

    private fun getFoundationsLine() = if (isUsedSecretPiles) 1 else 0

    /**
     * Landscape packs an overflowing tableau into 3 lines and portrait into 4 (next method); the
     * line count is only used when the tableau needs more than two rows.
     */
    override fun getLandscapeLayout(index: Int) = getDefaultCardsLayout(index, 3)

    override fun getPortraitLayout(index: Int) = getDefaultCardsLayout(index, 4)

    /**
     * Builds one CardsLayout from a type, the visible pile count, a vertical flag and the corner
     * coordinates x1, y1, x2, y2. Every branch assigns each val exactly once, which the compiler
     * enforces for the declarations without initialisers above.
     */
    private fun getDefaultCardsLayout(index: Int, tableauLineCount: Int): CardsLayout {
        val foundationCount = getFoundationCount()
        val foundation2Count = getFoundation2Count()
        val reserveColumnCount = getReserveColumnCount()

        val type: Int
        var visibleCount: Int
        val x1: CoordinateX
        val y1: CoordinateY
        val x2: CoordinateX
        val y2: CoordinateY
        val vertical: Boolean
        when (getIndexType(index)) {
            FOUNDATION_INDEX -> {
                type = 0

                when (packLocation) {
                    PACK_AT_TOP -> if ((getFreeCellCount() > 0) && (getFreeCellLine() == 0)) {
                        x1 = CoordinateX(1, foundationCount, true)
                        x2 = CoordinateX(1, x1.pos - foundationCount + 1, true)
                    } else {
                        x1 = CoordinateX(0, if (jokerCount > 0) 1 else 0, false)
                        x2 = CoordinateX(0, x1.pos + foundationCount - 1, false)
                    }
                    PACK_AT_BOTTOM, PACK_AT_CENTER -> if (foundation2Count == 0) {
                        x1 = CoordinateX(1, foundationCount - 1, false)
                        x2 = CoordinateX(1, 0, false)
                    } else {
                        x1 = CoordinateX(0, 0, false)
                        x2 = CoordinateX(0, foundationCount - 1, false)
                    }
                    PACK_AT_RIGHT -> if (getRightPackY() == 0) {
                        x1 = CoordinateX(0, 0, false)
                        x2 = CoordinateX(0, foundationCount - 1, false)
                    } else {
                        x1 = CoordinateX(1, foundationCount - 1, false)
                        x2 = CoordinateX(1, 0, false)
                    }
                    else -> {
                        x1 = CoordinateX(0, 0, false)
                        x2 = CoordinateX(0, foundationCount - 1, false)
                    }
                }

                // Both corners use the same line, so the foundations form a single row.
                y1 = CoordinateY(0, getFoundationsLine(), false)
                y2 = CoordinateY(0, y1.pos, false)
                visibleCount = foundationCount
                vertical = false
            }
            FOUNDATION2_INDEX -> {
                type = 0

                when (packLocation) {
                    // On a top pack, FOUNDATION2 starts right after FOUNDATION; the joker pile
                    // shifts it one column along.
                    PACK_AT_TOP -> if (jokerCount > 0) {
                        x1 = CoordinateX(0, foundationCount + 1, false)
                        x2 = CoordinateX(0, foundationCount + foundation2Count, false)
                    } else if (getRightPackY() == 0) {
                        x1 = CoordinateX(0, foundationCount, false)
                        x2 = CoordinateX(0, foundationCount + foundation2Count - 1, false)
                    } else {
                        x1 = CoordinateX(1, foundationCount - 1, false)
                        x2 = CoordinateX(1, 0, false)
                    }
                    PACK_AT_BOTTOM,
                    PACK_AT_CENTER -> {
                        x1 = CoordinateX(1, foundationCount - 1, false)
                        x2 = CoordinateX(1, 0, false)
                    }
                    PACK_AT_RIGHT -> if (getRightPackY() == 0) {
                        x1 = CoordinateX(0, foundationCount, false)
                        x2 = CoordinateX(0, foundationCount + foundation2Count - 1, false)
                    } else {
                        x1 = CoordinateX(1, foundationCount - 1, false)
                        x2 = CoordinateX(1, 0, false)
                    }
                    else -> {
                        x1 = CoordinateX(1, foundationCount - 1, false)
                        x2 = CoordinateX(1, 0, false)
                    }
                }

                y1 = CoordinateY(0, getFoundationsLine(), false)
                y2 = CoordinateY(0, y1.pos, false)
                visibleCount = foundation2Count
                vertical = false
            }
            // The tableau starts below the foundation and freecell lines, and its columns shrink
            // by the reserve columns, plus one more for a right-hand pack.
            TABLEAU_INDEX -> {
                visibleCount = getTableauCount()
                x1 = CoordinateX(0, 0, false)
                y1 = CoordinateY(0, getTableauTop() + getFreeCellLine(), true)

                var columnCount = if (isSmallCards()) 10 else 8
                columnCount -= reserveColumnCount

                when (packLocation) {
                    PACK_AT_TOP,
                    PACK_AT_CENTER -> {
                        x2 = CoordinateX(1, reserveColumnCount, false)
                        y2 = CoordinateY(1, 0, false)
                    }
                    PACK_AT_BOTTOM -> {
                        x2 = CoordinateX(1, reserveColumnCount, false)
                        y2 = CoordinateY(1, 1, false)
                    }
                    PACK_AT_RIGHT -> {
                        x2 = CoordinateX(1, reserveColumnCount + 1, false)
                        y2 = CoordinateY(1, 0, false)
                        columnCount--
                    }
                    else -> {
                        x2 = CoordinateX(1, reserveColumnCount, false)
                        y2 = CoordinateY(1, 1, false)
                    }
                }
                // Overflowing tableaux are folded into rows. With 8 columns, 12 piles give (12 +
                // 1) / 2 = 6 per row with type 0. In portrait, 20 piles exceed 16 and give (20 +
                // 3) / 4 = 5 with type 2.
                if (visibleCount > columnCount) {
                    if (visibleCount > columnCount * 2) {
                        visibleCount = (visibleCount + tableauLineCount - 1) / tableauLineCount
                        type = 2
                    } else {
                        visibleCount = (visibleCount + 1) / 2
                        type = 0
                    }
                } else
                    type = 0
                vertical = false
            }
            WASTE_INDEX -> {
                visibleCount = getWasteCount()

                // A top pack puts the waste after the foundations and the optional joker pile. A
                // right pack stacks it vertically below the pack row. Any other placement puts it
                // on the bottom row.
                when (packLocation) {
                    PACK_AT_TOP -> {
                        x1 = CoordinateX(0, if (jokerCount > 0) foundationCount + foundation2Count + 1
                                else foundationCount + foundation2Count, false)
                        y1 = CoordinateY(0, 0, false)
                        x2 = CoordinateX(1, 1, true)
                        y2 = CoordinateY(0, 0, false)
                        type = 2
                        vertical = false
                    }
                    PACK_AT_RIGHT -> {
                        x1 = CoordinateX(1, 0, false)
                        y1 = CoordinateY(0, getRightPackY() + 1, true)
                        x2 = CoordinateX(1, 0, false)
                        // A joker pile, several waste piles or a single one each pick a different
                        // lower corner for the right-hand waste column.
                        y2 = if (jokerCount > 0) CoordinateY(1, 1, true) else
                            if (getWasteCount() > 1) CoordinateY(1, 0, false) else CoordinateY(0, getRightPackY() + 3, false)
                        type = 0
                        vertical = true
                    }
                    else -> {
                        x1 = if (jokerCount > 0) CoordinateX(0, 1, true) else
                            if (getWasteCount() > 1) CoordinateX(0, 0, false) else CoordinateX(1, 4, false)
                        y1 = CoordinateY(1, 0, false)
                        x2 = CoordinateX(1, 1, true)
                        y2 = CoordinateY(1, 0, false)
                        type = 2
                        vertical = false
                    }
                }
            }
            JOKERS_INDEX -> {
                type = 0
                visibleCount = 1

                when (packLocation) {
                    PACK_AT_TOP -> {
                        x1 = CoordinateX(0, 0, false)
                        y1 = CoordinateY(0, 0, false)
                    }
                    PACK_AT_RIGHT -> {
                        x1 = CoordinateX(1, 0, false)
                        y1 = CoordinateY(1, 0, false)
                    }
                    // On the 8-column grid with 8 or more foundations, a centred pack moves the
                    // jokers to the freecell line or the bottom row, because the top row is full.
                    PACK_AT_CENTER -> if (!isSmallCards() && (foundationCount + foundation2Count >= 8)) {
                        if (isJokersInFreecellLine()) {
                            x1 = CoordinateX(0, 0, false)
                            y1 = CoordinateY(0, getFreeCellLine(), false)
                        } else {
                            x1 = CoordinateX(0, 0, false)
                            y1 = CoordinateY(1, 0, false)
                        }
                    } else {
                        x1 = CoordinateX(0, 0, false)
                        y1 = CoordinateY(0, 0, false)
                    }
                    else -> {
                        x1 = CoordinateX(0, 0, false)
                        y1 = CoordinateY(1, 0, false)
                    }
                }

                // The joker pile is a single spot, so the second corner copies the first.
                x2 = CoordinateX(x1.type, x1.pos, false)
                y2 = CoordinateY(y1.type, y1.pos, false)

                vertical = false
            }
            FREECELL_INDEX -> {
                type = 0
                visibleCount = getFreeCellCount()
                val freecellLine = getFreeCellLine()

                // Freecells start one column in when the jokers share their line. On their own
                // line, the end position also leaves room for a right pack in row 1 and for the
                // reserve columns.
                x1 = CoordinateX(0, if (isJokersInFreecellLine()) 1 else 0, false)
                y1 = CoordinateY(0, freecellLine, false)

                x2 = if (freecellLine > 0)
                     CoordinateX(1, (if (isPackUse && (getRightPackY() == 1)) 1 else 0) + reserveColumnCount, false)
                    else
                     CoordinateX(0, visibleCount - 1, false)

                y2 = CoordinateY(0, freecellLine, false)

                vertical = false
            }
            RESERVE_INDEX -> {
                visibleCount = 1

                y1 = CoordinateY(0, getTableauTop() + getFreeCellLine(), true)
                // x2 must be set before x1, because x1 is derived from x2. Example: a right pack
                // with 3 reserves has 2 columns, so x2 is at 1 and x1 at 2.
                x2 = CoordinateX(1, if (packLocation == PACK_AT_RIGHT) 1 else 0, false)
                x1 = CoordinateX(1, x2.pos + reserveColumnCount - 1, false)
                y2 = if (packLocation == PACK_AT_BOTTOM) CoordinateY(1, 1, true) else CoordinateY(1, 0, false)

                type = if (getReserveCount() > 2) 2 else 0
                vertical = false
            }
            SECRET_INDEX -> {
                val count = foundationCount - 1
                type = 0
                visibleCount = count

                when (packLocation) {
                    PACK_AT_TOP -> {
                        x1 = CoordinateX(0, if (jokerCount > 0) 1 else 0, false)
                        x2 = CoordinateX(0, x1.pos + count - 1, false)
                    }
                    PACK_AT_BOTTOM,
                    PACK_AT_CENTER -> {
                        if (foundation2Count == 0) {
                            x1 = CoordinateX(1, count, false)
                            x2 = CoordinateX(1, 1, false)
                        } else {
                            x1 = CoordinateX(0, 0, false)
                            x2 = CoordinateX(0, foundationCount - 2, false)
                        }
                    }
                    else -> {
                        x1 = CoordinateX(0, 0, false)
                        x2 = CoordinateX(0, foundationCount - 2, false)
                    }
                }

                y1 = CoordinateY(0, 0, false)
                y2 = CoordinateY(0, y1.pos, false)

                vertical = false
            }
            else -> {
                type = 0
                visibleCount = 1

                x1 = CoordinateX(0, 0, false)
                y1 = CoordinateY(0, 0, false)
                x2 = x1
                y2 = y1

                vertical = false
            }
        }

        return CardsLayout(type, 0, visibleCount, vertical, x1, y1, x2, y2)
    }

    /**
     * Shared by getOpenCondition() and getRemoveCondition(); SecretType decides which of the two
     * uses it.
     */
    private fun getSecretCondition(game: Game): Condition = ConditionElement(game, 0, 13, 0, -1)

    companion object {
        // FoundationBuild values for the base-card builds. The FoundationFilled field is only
        // available for builds 0 and 1, and these two are the only other values handled by
        // isBaseCardFoundation().
        private const val F_BUILD_BASE_UP = 2
        private const val F_BUILD_BASE_DOWN = 3
        // getAutoplay() return values.
        private const val F_AUTOPLAY_ALL = 2
        private const val F_AUTOPLAY_UP_DOWN = 3
        // SecretType values: S_CLOSE applies the secret condition to opening, S_LOCK to removal.
        private const val S_CLOSE = 0
        private const val S_LOCK = 1
    }
}
