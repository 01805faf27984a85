/*
 * Describes one editable setting of a CustomGame: a named integer field stored in the game, its
 * allowed range, and optional title resources for each value. Constructors that take a name write
 * a starting value into the game right away. The constructor without a name gives a field that
 * reads as 0 and ignores writes. Subclasses override the open members to supply a title, text,
 * titles, availability or custom editing.
 */
package com.telsafen.android.custom

open class EditorField {
    val game: CustomGame
    @JvmName("getGame_2") fun getGame() = game
    val name: String?
    val titleId: Int

    private val minValue: Int
    private val maxValue: Int
    private val titles: IntArray?

    constructor(game: CustomGame, titleId: Int) {
        this.game = game
        name = null
        this.titleId = titleId
        minValue = 0
        maxValue = 1
        titles = null
    }

    constructor(game: CustomGame, name: String, titleId: Int) {
        this.game = game
        this.name = name
        this.titleId = titleId
        minValue = 0
        maxValue = 1
        titles = null
        // This is a 0..1 field that starts at 0.
        game.setField(name, 0)
    }

    constructor(game: CustomGame, name: String, titleId: Int, min: Int, max: Int) {
        this.game = game
        this.name = name
        this.titleId = titleId
        minValue = min
        maxValue = max
        titles = null
        game.setField(name, minValue)
    }

    constructor(game: CustomGame, name: String, titleId: Int, valueTitles: IntArray) {
        this.game = game
        this.name = name
        this.titleId = titleId
        minValue = 0
        // There is one value per title, e.g. three titles give the values 0..2.
        maxValue = valueTitles.size - 1
        titles = valueTitles
        game.setField(name, 0)
    }

    open fun getTitle(): String? = null

    var value: Int
        get() {
            val fieldName = name ?: return 0
            return game.getField(fieldName)
        }
        set(value) {
            val fieldName = name
            if (fieldName != null) {
                val min = min
                val max = max
                // Values out of range are dropped without notice, e.g. setting 5 with max 2 leaves
                // the stored value unchanged.
                if (value in min..max)
                    game.setField(fieldName, value)
            }
        }

    open val valueTitles: IntArray?
        get() = titles

    val valueTitle: Int
        get() {
            val fieldName = name ?: return 0
            // Returns 0 when the field has no name, has no titles, or holds a value outside the
            // titles; otherwise returns the title for the stored value.
            val fieldTitles = valueTitles ?: return 0
            val value = game.getField(fieldName)
            return if (value < 0 || value >= fieldTitles.size)
                0
            else
                fieldTitles[value]
        }

    open val valueText: String
        get() = ""

    open fun editCustomValue(adapter: CustomGameEditor) {}

    /**
     * True only for a plain 0..1 field with no titles and no custom editing.
     */
    val isBoolField: Boolean
        get() = !isCustom && valueTitles == null && minValue == 0 && maxValue == 1

    val boolValue: Boolean
        get() = value != 0

    open val isAvailable: Boolean
        get() = true

    open val isCustom: Boolean
        get() = false

    /**
     * These getters use the overridable valueTitles, so a subclass that supplies titles gets the
     * range 0 to size - 1, whatever bounds the constructor set.
     */
    val min: Int
        get() = if (valueTitles != null) 0 else minValue

    val max: Int
        get() = valueTitles?.size?.let { it - 1 } ?: maxValue
}
