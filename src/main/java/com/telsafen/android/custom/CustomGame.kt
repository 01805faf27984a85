/*
 * Holds the editable definition of a user-built solitaire and answers the game engine's
 * per-pile-group questions from its stored rule values. Subclasses build an ordered list of editor
 * fields with createFields and the add*Field helpers, and fill the index table with resetIndex and
 * addIndex. initFields then copies the saved rules into the fields map that every getField call
 * reads. Many editor fields decide their own visibility by reading other rules back through
 * getGame, so which rules are compared and saved depends on the current values. save classifies
 * the edits against the loaded info, writes the document built by prepareWriter, and copies the
 * edited values back into info only after a successful commit.
 */
package com.telsafen.android.custom

import android.text.Spanned
import com.telsafen.android.settings.Settings
import com.telsafen.android.settings.TextKey
import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.BitStack
import com.telsafen.android.solitaires.CardOrder
import com.telsafen.android.solitaires.CardsLayout
import com.telsafen.android.solitaires.CloseRegion
import com.telsafen.android.solitaires.Condition
import com.telsafen.android.solitaires.CoordinateX
import com.telsafen.android.solitaires.CoordinateY
import com.telsafen.android.solitaires.Game
import com.telsafen.android.ui.BaseActivity
import com.telsafen.android.ui.RulesTextBuilder
import java.util.Vector

/**
 * Subclasses supply the layouts, conditions and abstract counts. This base supplies rule storage,
 * the editor fields and default pile behaviour, chosen by each group's base kind
 * (FOUNDATION_INDEX, TABLEAU_INDEX and so on).
 */
abstract class CustomGame(
    val activity: BaseActivity,
    val info: CustomGameInfo
) : FieldValues {

    /**
     * The initializer stores info.name unchanged. Only later assignments go through the setter,
     * which trims.
     */
    var name = info.name
        set(value) {
            // Removes leading and then trailing characters with a code at or below ' '. For
            // example, "  Spider \n" becomes "Spider". An all-blank value moves start past end, so
            // the result is "".
            var end = value.length - 1
            var start = 0
            var startFound = false
            while (start <= end) {
                val isBlank = value[if (startFound) end else start] <= ' '
                if (!startFound) {
                    if (!isBlank) startFound = true else start++
                } else {
                    if (!isBlank) break else end--
                }
            }
            field = value.substring(start, end + 1)
        }

    /**
     * Trimmed the same way as name. The initial value from info bypasses the setter.
     */
    var author = info.author
        set(value) {
            var end = value.length - 1
            var start = 0
            var startFound = false
            while (start <= end) {
                val isBlank = value[if (startFound) end else start] <= ' '
                if (!startFound) {
                    if (!isBlank) startFound = true else start++
                } else {
                    if (!isBlank) break else end--
                }
            }
            field = value.substring(start, end + 1)

            // An empty author never overwrites the remembered LAST_AUTHOR setting.
            if (field.isNotEmpty()) {
                settings.set(TextKey.LAST_AUTHOR, field)
            }
        }

    /**
     * Trimmed like name. An empty comment is later left out of the written document entirely.
     */
    var comment = info.comment
        set(value) {
            var end = value.length - 1
            var start = 0
            var startFound = false
            while (start <= end) {
                val isBlank = value[if (startFound) end else start] <= ' '
                if (!startFound) {
                    if (!isBlank) startFound = true else start++
                } else {
                    if (!isBlank) break else end--
                }
            }
            field = value.substring(start, end + 1)
        }

    /**
     * Read from the activity on every access; it is not cached here.
     */
    val settings: Settings
        get() = activity.settings

    /**
     * Holds one entry per pile group, and the entry's position is the group index that every
     * per-group query takes. An index outside the table makes Vector.get throw.
     */
    private val indexTable = Vector<Index>()
    /**
     * Display order for the editor. It is also the set of named rules that initFields, getChanges,
     * prepareWriter and save look at.
     */
    private val editorFields = Vector<EditorField>()
    /**
     * deckType and everything derived from it (deckCount, cardCount, jokerCount, deckSuitMask,
     * getFixedSuit) throw until createFields has assigned this field.
     */
    private lateinit var deckTypeField: EditorField

    /**
     * Puts the deck type selector first in editorFields. Overrides that add more fields depend on
     * this running for deckType to work.
     */
    open fun createFields() {
        deckTypeField = EditorField(this, "Desk", R.string.editor_deck_type, FieldValues.DESK_TYPE_VALUES)
        editorFields.add(deckTypeField)
    }

    /**
     * Clears the caller's vector, then refills it with the currently visible fields in editor
     * order. The result changes whenever a rule that controls visibility changes.
     */
    fun getAvailableFields(fields: Vector<EditorField>) {
        fields.clear()
        for (f in editorFields) {
            if (f.isAvailable) {
                fields.add(f)
            }
        }
    }

    abstract fun prepare()

    /**
     * Counts the entries added since the last resetIndex.
     */
    fun getPileGroupCount() = indexTable.size

    protected fun resetIndex() {
        indexTable.clear()
    }

    /**
     * Appends an entry, so the new group's index is the table size before the call.
     */
    protected fun addIndex(index: Int, label: Char) {
        indexTable.add(Index(index, label))
    }

    /**
     * Returns the base kind of the group, not its position.
     */
    fun getIndexType(index: Int): Int {
        return indexTable[index].index
    }

    fun getLabel(index: Int): Char {
        return indexTable[index].label
    }

    fun addField(field: EditorField) {
        editorFields.add(field)
    }

    fun addTitle(title: Int) {
        editorFields.add(EditorField(this, title))
    }

    fun addField(name: String, title: Int) {
        editorFields.add(EditorField(this, name, title))
    }

    fun addField(name: String, title: Int, min: Int, max: Int) {
        editorFields.add(EditorField(this, name, title, min, max))
    }

    fun addField(name: String, title: Int, valueTitles: IntArray) {
        editorFields.add(EditorField(this, name, title, valueTitles))
    }

    /**
     * Open so that subclasses can replace the redeal range or drop the field.
     */
    protected open fun addRedealField() {
        addField("Redeal", R.string.editor_redeal_count, FieldValues.REDEAL_COUNT_MIN, FieldValues.REDEAL_COUNT_MAX)
    }

    /**
     * The shuffle count is visible only while Shuffle is non-zero. Hidden fields are skipped by
     * getChanges, prepareWriter and save, so a hidden count is neither compared nor written.
     */
    fun addShuffleField() {
        addField("Shuffle", R.string.customize_shuffle_title)

        addField(
            object : EditorField(
                this@CustomGame, "NumberOfShuffles", R.string.editor_number_of_shuffles,
                FieldValues.SHUFFLE_VALUES
            ) {
                override val isAvailable: Boolean
                    get() = getGame().getField("Shuffle") != 0
            })
    }

    /**
     * Adds a stock heading and the Waste selector, followed by three dependent fields. PackDeal
     * shows for dealing to the waste or to the tableau. PackRedeal and WasteCount show only for
     * dealing to the waste, and WasteCount ranges from 1 to maxWaste.
     */
    fun addPackField(wasteTypeValues: IntArray, maxWaste: Int) {
        addTitle(RulesTextId.STOCK)
        addField("Waste", R.string.editor_pack_waste, wasteTypeValues)

        addField(object :
            EditorField(this@CustomGame, "PackDeal", R.string.editor_pack_open_count, FieldValues.PACK_DEAL_MIN, FieldValues.PACK_DEAL_MAX) {
            override val isAvailable: Boolean
                get() = getGame().getField("Waste").let { it == FieldValues.PACK_DEAL_TO_WASTE || it == FieldValues.PACK_DEAL_TO_TABLEAU }
        })

        addField(object : EditorField(
            this@CustomGame, "PackRedeal", R.string.editor_pack_round_count,
            FieldValues.PACK_REDEAL_VALUES
        ) {
            override val isAvailable: Boolean
                get() = getGame().getField("Waste") == FieldValues.PACK_DEAL_TO_WASTE
        })

        addField(object : EditorField(
            this@CustomGame, "WasteCount", R.string.editor_waste_count, 1, maxWaste
        ) {
            override val isAvailable: Boolean
                get() = getGame().getField("Waste") == FieldValues.PACK_DEAL_TO_WASTE
        })
    }

    /**
     * Total number of tableau cards. When no stock is used, this total is split across the piles.
     */
    protected abstract val maxTableauCardCount: Int

    /**
     * Falls back to 2 piles when the rule has never been set.
     */
    protected open fun getTableauCount() = getField("TableauCount", 2)

    /**
     * Every field added here hides itself when isTableauFigure is true. The start-size type offers
     * a different value list when Waste is 0 (no stock).
     */
    open fun addTableauSizeField() {
        addField(
            object : EditorField(
                this@CustomGame, "TableauCount", R.string.editor_tableau_count, 2, FieldValues.TABLEAU_MAX_COUNT
            ) {
                override val isAvailable: Boolean
                    get() = !getGame().isTableauFigure
            })

        addField(
            object : EditorField(
                this@CustomGame, "TableauStartSizeType", R.string.editor_tableau_start_size_type
            ) {
                // The value list is re-read on each access, so it follows the current Waste value.
                override val valueTitles get() = if (getGame().getField("Waste") == 0)
                    FieldValues.START_SIZE_TYPE_NO_PACK_VALUES
                else FieldValues.START_SIZE_TYPE_VALUES

                override val isAvailable: Boolean
                    get() = !getGame().isTableauFigure
            })

        addField(
            object : EditorField(
                this@CustomGame, "TableauClosed", R.string.editor_tableau_open_title,
                FieldValues.CARDS_OPENED_VALUES
            ) {
                override val isAvailable: Boolean
                    get() = !getGame().isTableauFigure
            })

        addField(
            object : EditorField(
                this@CustomGame, "TableauStartSize", R.string.editor_tableau_start_size, 0, FieldValues.START_SIZE_MAX
            ) {

                // The label switches between a plain size and the first pile's size, depending on
                // the start-size type.
                override fun getTitle() = getGame().activity.getString(
                    if (getGame().getField("TableauStartSizeType") == 0)
                        R.string.editor_tableau_start_size
                    else R.string.editor_tableau_start_size_first
                )

                // With type 0, one shared size is shown only when a stock exists, because without
                // a stock the sizes are computed from the card count. With any other type, the
                // shared size is hidden only for the personal per-pile mode.
                override val isAvailable: Boolean
                    get() = if (getGame().isTableauFigure)
                        false
                    else getGame().getField("TableauStartSizeType").let {
                        if (it == 0) getGame().getField("Waste") != 0 else it != FieldValues.START_SIZE_PERSONAL
                    }
            })

        // Per-pile fields are created for every possible pile. Their own isAvailable hides the
        // ones at or beyond the current TableauCount.
        for (i in 0 until FieldValues.TABLEAU_MAX_COUNT) {
            addField(PileSizeEditorField(this, i))
            addField(CloseCardsEditorField(this, i))
        }
    }

    open fun getGameType() = 0

    val rulesType: CustomGameType
        get() = info.type

    /**
     * Current rule values by name. A name with no entry reads as the default passed to getField.
     */
    private val fields = HashMap<String, Int>()

    fun setField(id: String, value: Int) {
        fields[id] = value
    }

    /**
     * Copies only rules that have a named editor field, so any other names in info.rules are
     * ignored. A field with no stored value keeps whatever it already had. This must run after all
     * the fields have been added.
     */
    fun initFields() {
        editorFields.forEach { field ->
            field.name?.let { name ->
                info.rules[name]?.let { value -> fields[name] = value }
            }
        }
    }

    /**
     * Missing rules read as defaultValue, which is 0 unless a caller passes something else.
     */
    fun getField(id: String, defaultValue: Int = 0) = fields[id] ?: defaultValue

    /**
     * Rule changes are checked first, so RULES wins over ATTRIBUTES.
     */
    enum class Changed {
        NONE, ATTRIBUTES, RULES
    }

    /**
     * A visible named field counts as changed when its value differs from info.rules or when info
     * has no value for it. Hidden fields are ignored even if they differ. For example, renaming
     * the game and changing Redeal from 1 to 2 gives RULES, while renaming alone gives ATTRIBUTES.
     */
    internal fun getChanges(): Changed {
        for (f in editorFields) {
            if (!f.isAvailable) continue
            val name = f.name ?: continue
            val value = f.value
            val intValue = info.rules[name]
            if (intValue == null || value != intValue) {
                return Changed.RULES
            }
        }

        return if (name == info.name && author == info.author && comment == info.comment)
            Changed.NONE
        else Changed.ATTRIBUTES
    }

    /**
     * An empty name becomes "My game", which is also assigned back to name. Otherwise '/' and '\'
     * become '-', and each listed character becomes '_'. If the file already exists in the app's
     * file directory, a counter starting at 2 is appended: "Spider.250sol" is followed by
     * "Spider2.250sol" and then "Spider3.250sol".
     */
    private fun createNewFilename(): String {
        var name = this.name.trim()
        var fileName: String
        if (name.isEmpty()) {
            name = "My game"
            this.name = name
            fileName = "my_game"
        } else {
            fileName = name.replace('/', '-').replace('\\', '-')
            for (c in "\"?!*$|<>,;:") {
                fileName = fileName.replace(c, '_')
            }
        }

        var result = fileName + GAME_EXTENSION
        var f = activity.getFileStreamPath(result)
        var index = 2
        while (f.exists()) {
            result = fileName + index++ + GAME_EXTENSION
            f = activity.getFileStreamPath(result)
        }

        return result
    }

    /**
     * Builds a Solitaire root element with attributes, then optional Comment, Rules, Demo and
     * DemoV2 children. The publish attributes are written only when publishId is not negative, and
     * the code only when it is positive.
     */
    internal fun prepareWriter(): CustomGameWriter {
        val writer = CustomGameWriter()
        writer.openTag(SOLITAIRE_TAG)
        writer.setAttribute(VERSION_ATTR, CURRENT_VERSION)
        writer.setAttribute(NAME_ATTR, name)
        writer.setAttribute(AUTHOR_ATTR, author)
        writer.setAttribute(TYPE_ATTR, rulesType.id)
        writer.setAttribute(REVISION_ATTR, info.revision)
        if (info.publishId >= 0) {
            writer.setAttribute(PUBLISH_ID_ATTR, info.publishId)
            if (info.publishCode > 0) {
                writer.setAttribute(PUBLISH_CODE_ATTR, info.publishCode.toString())
            }
            writer.setAttribute(PUBLISH_REVISION_ATTR, info.publishRevision)
        }

        if (comment.isNotEmpty()) {
            writer.openTag(COMMENT_TAG)
            writer.setData(comment)
            writer.closeTag()
        }

        writer.openTag(RULES_TAG)

        // Rule names are sorted alphabetically, so the attribute order does not depend on the
        // editor order. A visible field with no entry in fields writes nothing.
        val names = mutableListOf<String>()
        editorFields.forEach { field ->
            if (field.isAvailable) {
                field.name?.let { names.add(it) }
            }
        }
        names.sort()
        names.forEach { name ->
            fields[name]?.let { writer.setAttribute(name, it) }
        }

        // Closes Rules; the closeTag further down closes the Solitaire root. The open and close
        // calls must stay paired in this order.
        writer.closeTag()

        if (info.demoV1.isNotEmpty()) {
            writer.openTag("Demo")
            writer.setData(info.demoV1)
            writer.closeTag()
        }

        if (info.demoV2.isNotEmpty()) {
            writer.openTag("DemoV2")
            writer.setData(info.demoV2)
            writer.closeTag()
        }

        writer.closeTag()

        return writer
    }

    /**
     * A new game only gets a file name. For an existing game, any change to a game that has been
     * published raises revision past publishRevision if it is not already past it. For example,
     * publishRevision 3 with revision 3 gives 4, and revision 4 is left alone.
     */
    fun save(): Boolean {
        val isNewGame = info.fileName.isEmpty()
        if (isNewGame)
            info.fileName = createNewFilename()
        else {
            when (getChanges()) {
                Changed.ATTRIBUTES -> {
                    if (info.publishId > 0 && info.revision <= info.publishRevision) {
                        info.revision = info.publishRevision + 1
                    }
                }

                // A rule change also clears both recorded demos and removes the stored game data
                // for info.id.
                Changed.RULES -> {
                    info.demoV1 = ""
                    info.demoV2 = ""
                    activity.storage.deleteGameData(info.id)

                    if (info.publishId > 0 && info.revision <= info.publishRevision) {
                        info.revision = info.publishRevision + 1
                    }
                }

                Changed.NONE -> {}
            }
        }

        // On success, info takes the trimmed attributes and its rules are rebuilt from the visible
        // fields only, so values behind hidden fields are dropped. A new game is added to
        // activity.customGames only at this point.
        if (prepareWriter().commit(activity, info.fileName)) {
            info.name = name
            info.author = author
            info.comment = comment
            info.rules.clear()
            editorFields.forEach { field ->
                if (field.isAvailable) {
                    field.name?.let { name ->
                        info.rules[name] = field.value
                    }
                }
            }

            if (isNewGame) {
                activity.customGames.add(info)
            }

            return true
        }

        // Clearing the name lets the next save of a new game pick a file name again.
        if (isNewGame) {
            info.fileName = ""
        }
        return false
    }

    fun getRedealCount() = getField("Redeal")

    fun isEnableShuffle() = getField("Shuffle") != 0

    fun getNumberOfShuffles() = getField("NumberOfShuffles")

    open fun isNoWrap() = getField("Wrap") == 0

    val isPackUse: Boolean
        get() = getField("Waste") != 0

    /**
     * Defaults to dealing 1 card when PackDeal is unset.
     */
    val packOpen: Int
        get() = getField("PackDeal", 1)

    /**
     * Is 0 unless the stock deals to the waste.
     */
    val packRound: Int get() = if (getField("Waste") == FieldValues.PACK_DEAL_TO_WASTE)
        getField("PackRedeal")
    else
        0

    /**
     * The default returns an empty order; subclasses may supply trash rules.
     */
    open fun getTrashRules(game: Game): CardOrder {
        return CardOrder()
    }

    /**
     * Covers both foundation kinds.
     */
    fun isFoundationPile(index: Int) = indexTable[index].index.let {
        it == FOUNDATION_INDEX || it == FOUNDATION2_INDEX
    }

    /**
     * Tells whether the stock deals into this group. Foundations qualify only with
     * PACK_DEAL_TO_FOUNDATION, the tableau only with PACK_DEAL_TO_TABLEAU, and the waste always
     * does. Every other kind gives false.
     */
    fun isPackPile(index: Int) = indexTable[index].index.let { baseIndex ->
        if (baseIndex == FOUNDATION_INDEX || baseIndex == FOUNDATION2_INDEX)
            getField("Waste") == FieldValues.PACK_DEAL_TO_FOUNDATION
        else if (baseIndex == TABLEAU_INDEX)
            getField("Waste") == FieldValues.PACK_DEAL_TO_TABLEAU
        else
            baseIndex == WASTE_INDEX
    }

    /**
     * Foundations return 0 when FoundationRemove is 0 and 1 otherwise. Every other group returns
     * 1.
     */
    open fun getRemoveType(index: Int): Int {
        val i = indexTable[index].index

        return if (i == FOUNDATION_INDEX || i == FOUNDATION2_INDEX)
            if (getField("FoundationRemove") == 0) 0 else 1
        else 1
    }

    /**
     * Waste, reserve and secret groups return 0. All other groups return 1.
     */
    open fun getAddType(index: Int): Int {
        val i = indexTable[index].index

        return if (i == WASTE_INDEX || i == RESERVE_INDEX || i == SECRET_INDEX)
            0
        else
            1
    }

    /**
     * Joker and freecell groups get fixed orders. Every other kind gets a default CardOrder.
     */
    open fun getAddRules(game: Game, index: Int): CardOrder {
        return when (indexTable[index].index) {
            JOKERS_INDEX -> CardOrder(game, 1, 1, true)
            FREECELL_INDEX -> CardOrder(game, 0, 0, true)
            else -> CardOrder()
        }
    }

    /**
     * Only tableau groups read TableauSeriesType; all others return 0.
     */
    fun getAddSeriesType(index: Int): Int {
        if (indexTable[index].index == TABLEAU_INDEX) {
            return getField("TableauSeriesType")
        }
        return 0
    }

    /**
     * Pairs with getAddEmptyCard. For the tableau, TableauEmpty 0 maps to 1, 2 and 3 map to 2, and
     * 1 or any other value maps to 0. Foundations and jokers return 2, freecells return 1, and the
     * rest return 0.
     */
    open fun getAddEmptyType(index: Int): Int {
        return when (indexTable[index].index) {
            FOUNDATION_INDEX, FOUNDATION2_INDEX -> 2
            TABLEAU_INDEX -> when (getField("TableauEmpty")) {
                0 -> 1
                2, 3 -> 2
                else -> 0
            }

            JOKERS_INDEX -> 2
            FREECELL_INDEX -> 1
            else -> 0
        }
    }

    // Encoded card masks accepted on an empty pile
    open fun getAddEmptyCard(index: Int): Int {
        // The same TableauEmpty values that getAddEmptyType maps choose the mask here.
        // TableauEmpty 1 and unknown values give 0.
        return when (indexTable[index].index) {

            TABLEAU_INDEX -> when (getField("TableauEmpty")) {
                0 -> 999423
                2 -> 983042
                3 -> 991232
                else -> 0
            }

            JOKERS_INDEX -> 983041

            FREECELL_INDEX -> 999423

            else -> 0
        }
    }

    /**
     * Foundations are capped at 13 cards and freecells at 1. Every other group is unbounded.
     */
    open fun getMaxSize(index: Int): Int {
        return when (indexTable[index].index) {
            FOUNDATION_INDEX, FOUNDATION2_INDEX -> 13
            FREECELL_INDEX -> 1
            else -> Int.MAX_VALUE
        }
    }

    /**
     * Only reserve groups return true.
     */
    fun isEmptySource(index: Int): Boolean {
        return indexTable[index].index == RESERVE_INDEX
    }

    /**
     * True only for foundation groups, and only while FoundationFilled is non-zero.
     */
    open fun isFixedCard(index: Int): Boolean {
        val baseIndex = indexTable[index].index
        return (baseIndex == FOUNDATION_INDEX || baseIndex == FOUNDATION2_INDEX) && getField(
            "FoundationFilled"
        ) != 0
    }

    /**
     * For the spades-and-diamonds decks, piles alternate between suits 0 and 2: pile 0 is 0, pile
     * 1 is 2, pile 2 is 0. Those are the bits set in SPADES_DIAMONDS_MASK (5). Spades-only decks
     * give 0 for every pile. Other decks cycle through pileNumber % 4, so pile 5 is 1.
     */
    open fun getFixedSuit(index: Int, pileNumber: Int): Int {
        return when (deckType) {
            FieldValues.DECK_TWO_SPADES_DIAMONDS, FieldValues.DECK_FOUR_SPADES_DIAMONDS -> (pileNumber % 2) * 2
            FieldValues.DECK_FOUR_SPADES, FieldValues.DECK_EIGHT_SPADES -> 0
            else -> pileNumber % 4
        }
    }

    open fun getFixedRank(index: Int, pileNumber: Int): Int {
        return 0
    }

    /**
     * Returns 1 when a non-zero start-size type is chosen, or when there is no stock and the cards
     * do not divide evenly. For example, 52 cards over 7 piles leaves 52 % 7 = 3, which gives 1,
     * while 52 over 4 piles gives 0.
     */
    open fun getStartSizeType(index: Int): Int {
        return if (indexTable[index].index == TABLEAU_INDEX) {
            if (getField("TableauStartSizeType") != 0) {
                1
            } else if (getField("Waste") == 0 && (maxTableauCardCount % getField(
                    "TableauCount", 1
                )) != 0
            ) {
                1
            } else {
                0
            }
        } else {
            0
        }
    }

    /**
     * Type 0 with a stock gives every pile the shared size. Without a stock, the total is spread:
     * 52 cards over 7 piles gives oneSize 7 and remainder 3, so piles 0 to 2 get 8 and piles 3 to
     * 6 get 7. Type 1 grows by one per pile (size 3 gives 3, 4, 5). Type 2 shrinks and stops at 0
     * (size 2 gives 2, 1, 0, 0). Type 3 reads each pile's own field.
     */
    private fun getTableauStartSize(pileNumber: Int): Int {
        val size = getField("TableauStartSize")
        return when (getField("TableauStartSizeType")) {
            0 -> if (getField("Waste") != 0) size else {
                val total = maxTableauCardCount
                val count = getField("TableauCount", 1)
                val oneSize = total / count
                if (pileNumber < (total % count)) (oneSize + 1)
                else oneSize
            }

            1 -> size + pileNumber

            2 -> {
                val value = size - pileNumber
                if (value < 0) 0
                else value
            }

            3 -> getField("TableauStartSize$pileNumber")

            else -> size
        }
    }

    /**
     * A freecell starts with 1 card when FreecellFilled is set. A reserve starts with ReserveSize
     * cards, a secret pile with 1, and other non-tableau groups with none.
     */
    open fun getStartSize(index: Int, pileNumber: Int): Int {
        return when (indexTable[index].index) {
            TABLEAU_INDEX -> getTableauStartSize(pileNumber)
            FREECELL_INDEX -> if (getField("FreecellFilled") != 0) 1 else 0
            RESERVE_INDEX -> getField("ReserveSize")
            SECRET_INDEX -> 1
            else -> 0
        }
    }

    /**
     * For the tableau, TableauClosed 1 maps to 1, 2 maps to 4, and anything else to 0. A reserve
     * returns 1 while ReserveClosed is non-zero.
     */
    open fun getStartOpenState(index: Int): Int {
        return when (indexTable[index].index) {
            TABLEAU_INDEX -> when (getField("TableauClosed")) {
                1 -> 1
                2 -> 4
                else -> 0
            }

            RESERVE_INDEX -> {
                if (getField("ReserveClosed") != 0) 1
                else 0
            }

            else -> 0
        }
    }

    /**
     * Only tableau piles have closed regions, decoded from that pile's own mask rule.
     */
    fun getCloseRegion(index: Int, pileNumber: Int): Array<CloseRegion> {
        return if (indexTable[index].index == TABLEAU_INDEX)
            CloseRegion.fromMask(getField("TableauCloseCards$pileNumber"))
        else emptyArray()
    }

    /**
     * Foundation, freecell and secret groups return 1, tableau and reserve return 0, and every
     * remaining kind returns 2.
     */
    open fun getVisibleType(index: Int): Int {
        return when (indexTable[index].index) {
            FOUNDATION_INDEX, FOUNDATION2_INDEX, FREECELL_INDEX, SECRET_INDEX -> 1
            TABLEAU_INDEX, RESERVE_INDEX -> 0
            else -> 2
        }
    }

    /**
     * Reads the editor field directly instead of the fields map.
     */
    protected val deckType: Int
        get() = deckTypeField.value

    /**
     * For example, deck type 5 uses 4 decks and type 7 uses 8. Unlisted types use 1.
     */
    val deckCount: Int
        get() = when (deckType) {
            2, 3, 4 -> 2
            5, 6 -> 4
            7 -> 8
            else -> 1
        }

    open fun getFoundationCount() = when (deckType) {
        2, 3, 5, 7 -> 8 // 2 foundations
        else -> 4
    }

    /**
     * Types 1 and 3 include the jokers counted by jokerCount: 52 + 2 = 54 and 104 + 4 = 108.
     */
    val cardCount: Int
        get() = when (deckType) {
            1 -> 54
            2, 5, 7 -> 104
            3 -> 108
            else -> 52
        }

    val jokerCount: Int
        get() = when (deckType) {
            1 -> 2
            3 -> 4
            else -> 0
        }

    /**
     * Each mask has one bit per suit number that the deck contains.
     */
    val deckSuitMask: Int
        get() = when (deckType) {
            FieldValues.DECK_TWO_SPADES_DIAMONDS, FieldValues.DECK_FOUR_SPADES_DIAMONDS -> SPADES_DIAMONDS_MASK
            FieldValues.DECK_FOUR_SPADES, FieldValues.DECK_EIGHT_SPADES -> SPADES_MASK
            else -> ALL_SUITS_MASK
        }

    val hasDemo: Boolean
        get() = info.demoV1.isNotEmpty() || info.demoV2.isNotEmpty()

    /**
     * Built only from demoV1. When only demoV2 is present, hasDemo is true but this returns an
     * empty BitStack.
     */
    val demoStack: BitStack
        get() = if (info.demoV1.isNotEmpty()) BitStack(info.demoV1) else BitStack()

    abstract val maxColumnCount: Int

    abstract fun getRulesText(): Spanned

    abstract fun getPortraitLayout(index: Int): CardsLayout
    abstract fun getLandscapeLayout(index: Int): CardsLayout

    /**
     * null by default.
     */
    open fun getStartCondition(game: Game, index: Int): CardOrder? {
        return null
    }

    abstract fun getFinishCondition(
        game: Game, index: Int, emptyCondition: Condition
    ): Condition

    /**
     * This default and the three that follow return the condition passed in, unchanged.
     */
    open fun getAddCondition(
        game: Game, index: Int, emptyCondition: Condition
    ): Condition {
        return emptyCondition
    }

    open fun getAddEmptyCondition(
        game: Game, index: Int, emptyCondition: Condition
    ): Condition {
        return emptyCondition
    }

    open fun getRemoveCondition(
        game: Game, index: Int, emptyCondition: Condition
    ): Condition {
        return emptyCondition
    }

    open fun getOpenCondition(
        game: Game, index: Int, emptyCondition: Condition
    ): Condition {
        return emptyCondition
    }

    abstract fun getGamePurpose(): String?

    abstract fun getSeriesOrder(game: Game, index: Int): CardOrder?

    abstract fun getPileCount(index: Int): Int

    abstract val packX: CoordinateX

    abstract val packY: CoordinateY

    abstract fun getAutoplay(): Int

    open val isFinishPackNotEmpty = false

    open fun getSeriesSize(game: Game, index: Int) = 0

    open fun isDisableEmptyFirstPile(index: Int) = false

    open val isTableauFigure = false

    open fun isPutAnyCardOnJoker() = false

    open fun getStartLastCard(index: Int) = 0

    open fun isEmptyAutoAdd(index: Int) = false

    /**
     * Hook that receives the loaded document's version; it does nothing by default.
     */
    open fun onLoaded(version: Int) {}

    fun getFreecellsRulesText(
        builder: RulesTextBuilder, cellsCount: Int, line: Int, cellsPlay: Int
    ) {
        if (cellsCount > 0) {
            builder.startSection(
                RulesTextId.FREE_CELL[cellsCount - 1],
                if (line == 0) RulesTextId.TOP_LEFT else RulesTextId.SECOND_LINE
            )
            builder.addItem(
                if (cellsCount == 1) RulesTextId.ONLY_ONE_CARD_IN_PILE
                else RulesTextId.ONLY_ONE_CARD_IN_PILES
            )
            builder.addItem(cellsPlay)
            builder.addItem(RulesTextId.SPACES_FILLED_ANY)
            builder.endSection()
        }
    }

    /**
     * Writes nothing when wasteType is 0. PACK_AT_CENTER, like any other unlisted location, maps
     * to bottom center. A right-side stock sits top right only when rightPackY is 0.
     */
    fun getStockAndWasteRulesText(
        builder: RulesTextBuilder, wasteType: Int,
        packLocation: Int, rightPackY: Int,
        wastePlay: Int
    ) {
        if (wasteType != 0) {
            val packLocationId = when (packLocation) {
                PACK_AT_TOP -> RulesTextId.TOP_RIGHT
                PACK_AT_BOTTOM -> RulesTextId.BOTTOM_RIGHT
                PACK_AT_RIGHT -> if (rightPackY == 0)
                    RulesTextId.TOP_RIGHT
                else RulesTextId.SECOND_LINE_RIGHT

                else -> RulesTextId.BOTTOM_CENTER
            }
            // PackDeal 3 gives index 2. The stock section is skipped when the index falls outside
            // DEALS_TO_WASTE, and the same index is also used for DEALS_TO_EACH_WASTE and
            // DEALS_TO_TABLEAU.
            val dealCountId = packOpen - 1
            if ((dealCountId >= 0) && (dealCountId < RulesTextId.DEALS_TO_WASTE.size)) {
                builder.startSection(RulesTextId.STOCK, packLocationId)
                when (wasteType) {
                    FieldValues.PACK_DEAL_TO_WASTE -> {
                        builder.addItem(
                            if (getField("WasteCount", 1) == 1) RulesTextId.DEALS_TO_WASTE[dealCountId]
                            else RulesTextId.DEALS_TO_EACH_WASTE[dealCountId]
                        )

                        // packRound is 0 unless Waste is 1. The redeal line is skipped when the
                        // count falls outside STOCK_REDEALS.
                        val roundCountId = packRound
                        if ((roundCountId >= 0) && (roundCountId < RulesTextId.STOCK_REDEALS.size)) {
                            builder.addItem(RulesTextId.STOCK_REDEALS[roundCountId])
                        }
                    }

                    FieldValues.PACK_DEAL_TO_TABLEAU -> builder.addItem(RulesTextId.DEALS_TO_TABLEAU[dealCountId])

                    FieldValues.PACK_DEAL_TO_FOUNDATION -> builder.addItem(R.string.deals_to_foundation)
                }

                builder.endSection()
            }

            // The waste section does not depend on the stock section's range check. A single waste
            // under a bottom or center stock sits previous to the stock, several wastes sit at the
            // bottom, and the title is WASTE[wasteCount - 1].
            if (wasteType == FieldValues.PACK_DEAL_TO_WASTE) {
                val wasteCount = getField("WasteCount", 1)
                if (wasteCount > 0) {
                    val wastePosId: Int
                    wastePosId = when (packLocation) {
                        PACK_AT_TOP -> RulesTextId.PREVIOUS_TO_STOCK
                        PACK_AT_RIGHT -> RulesTextId.UNDER_STOCK
                        else -> if (wasteCount == 1)
                            RulesTextId.PREVIOUS_TO_STOCK
                        else RulesTextId.BOTTOM
                    }
                    builder.startSection(RulesTextId.WASTE[wasteCount - 1], wastePosId)
                    builder.addItem(wastePlay)
                    builder.endSection()
                }
            }
        }
    }

    /**
     * Always writes the same three items under the given location.
     */
    fun getJokerPileRulesText(builder: RulesTextBuilder, locationId: Int) {
        builder.startSection(RulesTextId.JOKER_PILE, locationId)
        builder.addItem(RulesTextId.BUILD_BY_JOKER)
        builder.addItem(RulesTextId.TOPMOST_JOKER)
        builder.addItem(RulesTextId.SPACE_JOKER)
        builder.endSection()
    }

    /**
     * index is the base kind constant and label is its letter.
     */
    private data class Index(val index: Int, val label: Char)

    /**
     * Each bit of the value marks one closed card, with bit 0 standing for card 1. The range 0 to
     * 0x7fff allows 15 cards.
     */
    private class CloseCardsEditorField(game: CustomGame, val index: Int) :
        EditorField(
            game, "TableauCloseCards" + index, R.string.editor_pile_i_closed_cards,
            0, 0x7fff
        ) {

        override val isCustom = true

        /**
         * Opens the selector only when the pile starts with at least one card.
         */
        override fun editCustomValue(adapter: CustomGameEditor) {
            val startSize = getGame().getTableauStartSize(index)
            if (startSize > 0) {
                ClosedCardSelect.show(adapter, this.name ?: "", startSize, getTitle())
            }
        }

        override fun getTitle() =
            getGame().activity.getString(R.string.editor_pile_i_closed_cards, index + 1)

        /**
         * Shown only when some tableau cards are closed, there is no figure, and this pile is
         * below TableauCount.
         */
        override val isAvailable
            get() = !getGame().isTableauFigure
                        && getGame().getField("TableauClosed") == FieldValues.SOME_CARDS_CLOSED
                    && index < getGame().getField("TableauCount")
        /**
         * Lists the set bits as 1-based runs, looking only at the first startSize cards. For
         * example, mask 11 (binary 1011) with startSize 5 gives "1-2, 4". A mask of 0 shows "-",
         * and a mask whose bits all lie beyond startSize shows "".
         */
        override val valueText: String get() {
            val bitMask = value
            if (bitMask == 0) return "-"
            var mask = 1
            var point = 0

            val startSize = getGame().getTableauStartSize(index)
            val out = StringBuilder()
            while (point < startSize) {
                if ((bitMask and mask) != 0) {
                    if (out.isNotEmpty())
                        out.append(", ")
                    val startPoint = ++point
                    var count = 1
                    mask = mask shl 1
                    while ((point < startSize) && ((bitMask and mask) != 0)) {
                        point++
                        count++
                        mask = mask shl 1
                    }
                    out.append(startPoint)
                    if (count > 1)
                        out.append('-').append(startPoint + count - 1)
                }
                // Steps past the bit that ended a run, or past an unset bit.
                mask = mask shl 1
                point++
            }

            return out.toString()
        }
    }

    /**
     * Provides the per-pile value that getTableauStartSize reads for type 3.
     */
    private class PileSizeEditorField(game: CustomGame, val mIndex: Int) :
        EditorField(
            game, "TableauStartSize$mIndex", R.string.editor_tableau_start_size, 0, FieldValues.START_SIZE_MAX
        ) {

        override fun getTitle() =
            getGame().activity.getString(R.string.editor_tableau_i_start_size, mIndex + 1)

        override val isAvailable
            get() = !getGame().isTableauFigure
                    && getGame().getField("TableauStartSizeType") == FieldValues.START_SIZE_PERSONAL
                    && mIndex < getGame().getField("TableauCount")
    }

    companion object {
        /**
         * Has ten letters, matching PYRAMID_INDEX_COUNT.
         */
        internal val PYRAMID_LABEL = charArrayOf('A', 'B', 'C', 'D', 'I', 'H', 'K', 'L', 'M', 'N')

        /**
         * The *_INDEX values are the base kinds stored in the index table and compared by every
         * per-group query.
         */
        const val FOUNDATION_INDEX = 0
        const val FOUNDATION_LABEL = 'F'

        const val FOUNDATION2_INDEX = 1
        const val FOUNDATION2_LABEL = 'G'

        const val TABLEAU_INDEX = 2
        const val TABLEAU_LABEL = 'T'

        const val WASTE_INDEX = 3
        const val WASTE_LABEL = 'W'

        const val JOKERS_INDEX = 4
        const val JOKERS_LABEL = 'J'

        const val FREECELL_INDEX = 5
        const val FREECELL_LABEL = 'O'

        const val RESERVE_INDEX = 6
        const val RESERVE_LABEL = 'R'

        const val SECRET_INDEX = 7
        const val SECRET_LABEL = 'S'

        const val PYRAMID_INDEX = 8
        const val PYRAMID_INDEX_COUNT = 10


        /**
         * The stock positions passed as packLocation to getStockAndWasteRulesText.
         */
        const val PACK_AT_TOP = 0
        const val PACK_AT_BOTTOM = 1
        const val PACK_AT_RIGHT = 2
        const val PACK_AT_CENTER = 3


        /**
         * One bit per suit number: 15 covers suits 0 to 3, 5 covers 0 and 2, and 1 covers only 0.
         */
        private const val ALL_SUITS_MASK = 15
        private const val SPADES_DIAMONDS_MASK = 5
        private const val SPADES_MASK = 1


        const val SOLITAIRE_TAG = "Solitaire"

        const val COMMENT_TAG = "Comment"

        const val RULES_TAG = "Rules"

        const val DEMO_V1_TAG = "Demo"

        const val DEMO_V2_TAG = "DemoV2"

        /**
         * Appended by createNewFilename, after the counter when one is added.
         */
        const val GAME_EXTENSION = ".250sol"

        const val VERSION_ATTR = "Version"

        const val NAME_ATTR = "Name"

        const val AUTHOR_ATTR = "Author"

        const val TYPE_ATTR = "Type"

        const val REVISION_ATTR = "Revision"

        const val PUBLISH_ID_ATTR = "PublishId"

        const val PUBLISH_CODE_ATTR = "PublishCode"

        const val PUBLISH_REVISION_ATTR = "PublishRevision"

        const val VERSION_6 = 6
        const val VERSION_8 = 8

        /**
         * Written as the Version attribute of every saved game.
         */
        const val CURRENT_VERSION = VERSION_8
    }
}
