/*
 * Wraps the activity's default SharedPreferences in typed accessors indexed by TextKey, ColorKey,
 * EnumKey, IntKey and Flag, where each read swallows exceptions and returns a default, or null for
 * text. Construction first migrates values written by older settings versions and stamps the
 * current version, then parses the per-game autoplay string into an in-memory map that getAutoplay
 * reads and setAutoplay rewrites and persists. Most writers open their own editor and call
 * apply(), so new values are visible to reads at once while the disk write happens in the
 * background. Small structures such as gestures, last game modes and autoplay overrides are stored
 * as delimited strings under TextKeys.
 */
package com.telsafen.android.settings

import android.content.SharedPreferences
import android.graphics.Color
import androidx.preference.PreferenceManager
import com.telsafen.android.cards.CardData
import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Command
import com.telsafen.android.solitaires.Utils
import com.telsafen.android.theme.BuiltinTheme
import com.telsafen.android.theme.ThemeData
import com.telsafen.android.theme.ThemeFile
import com.telsafen.android.ui.BaseActivity
import com.telsafen.android.ui.GameActivity
import com.telsafen.android.ui.SwipeGesture
import java.util.Scanner

/**
 * The activity supplies default colors and flags, the display diagonal and the display density,
 * and is the context for the preferences.
 */
class Settings(val activity: BaseActivity) {

    val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)

    /**
     * Per-game autoplay overrides keyed by game ID, filled in init from TextKey.AUTOPLAY.
     * setAutoplay never keeps DEFAULT here, but init can load it if the stored code is 0.
     */
    private val autoplay: MutableMap<Int, Autoplay> = mutableMapOf()

    init {
        // A missing key reads as 1.x.x. A value of the wrong type throws and is also treated as
        // the oldest version, so the full migration runs.
        val version = try {
            preferences.getInt(SETTINGS_VERSION_KEY, SETTINGS_VERSION_1_X_X)
        } catch (e: Exception) {
            e.printStackTrace()
            SETTINGS_VERSION_1_X_X
        }

        // Migrate preferences written by older settings versions
        try {
            // The 1.x.x branch converts three string-typed keys to ints and folds MOVEMENT_SOUND
            // into SOUND_LEVEL. The 2.0.0 and 2.0.2 branches convert only ORIENTATION. Any other
            // stored version matches no branch and only gets the new version stamp.
            if (version != SETTINGS_VERSION) {

                val editor = preferences.edit()

                when (version) {
                    SETTINGS_VERSION_1_X_X -> {
                        convertStringKeyToInt(editor, EnumKey.LANDSCAPE_TOOLBAR.key, EnumKey.LANDSCAPE_TOOLBAR.defaultValue)
                        convertStringKeyToInt(editor, EnumKey.GAME_ITEM_CLICK.key, GAME_ITEM_CLICK_MENU)
                        // A stored false sets SOUND_LEVEL to 0. A stored true leaves the sound
                        // level untouched. The old key is removed in either case.
                        if (preferences.contains("MOVEMENT_SOUND")) {
                            try {
                                if (!preferences.getBoolean("MOVEMENT_SOUND", false))
                                    editor.putInt(IntKey.SOUND_LEVEL.key, 0)
                            } catch (e: ClassCastException) {
                                e.printStackTrace()
                            }
                            editor.remove("MOVEMENT_SOUND")
                        }

                        convertStringKeyToInt(editor, EnumKey.ORIENTATION.key, EnumKey.ORIENTATION.defaultValue)
                    }
                    SETTINGS_VERSION_2_0_0,
                    SETTINGS_VERSION_2_0_2 -> convertStringKeyToInt(editor, EnumKey.ORIENTATION.key, EnumKey.ORIENTATION.defaultValue)
                }

                // The stamp goes into the same editor as the conversions, so both are applied
                // together. If any step throws before apply(), nothing is written and the
                // migration runs again on the next construction.
                editor.putInt(SETTINGS_VERSION_KEY, SETTINGS_VERSION)
                editor.apply()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        get(TextKey.AUTOPLAY)?.let { text ->
            val parts = text.split(",")
            for (part in parts) {
                val p = part.split(":")
                if (p.size == 2) {
                    try {
                        val gameID = p[0].toInt()
                        val code = p[1].toInt()
                        Autoplay.byCode(code)?.let { autoplay[gameID] = it }
                    } catch (_: NumberFormatException) {
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the key is absent. A parsable string such as "2" becomes the int 2. An
     * unparsable string or a value of another type becomes defaultValue. A value already stored as
     * an int is left as it is.
     */
    private fun convertStringKeyToInt(editor: SharedPreferences.Editor, key: String, defaultValue: Int) {
        if (preferences.contains(key)) {
            var value = defaultValue
            try {
                preferences.getString(key, null)?.let {
                    try {
                        value = it.toInt()
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                }
            } catch (e: ClassCastException) {
                // Already stored as an int: nothing to convert
                try {
                    // The result is discarded, because the call only checks that the stored value
                    // really is an int.
                    preferences.getInt(key, defaultValue)
                    return
                } catch (e1: ClassCastException) {
                    e1.printStackTrace()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The remove and the put go into the caller's editor and take effect only when the
            // caller applies it.
            editor.remove(key)
            editor.putInt(key, value)
        }
    }

    operator fun get(key: TextKey): String? {
        return try {
            preferences.getString(key.key, null)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Null and empty both delete the key, so a later get returns null rather than "".
     */
    operator fun set(key: TextKey, value: String?) {
        val editor = preferences.edit()
        val v = value ?: ""
        if (v.isEmpty())
            editor.remove(key.key)
        else
            editor.putString(key.key, v)
        editor.apply()
    }

    /**
     * The default color is resolved through the activity on every call, even when a stored value
     * exists.
     */
    operator fun get(colorKey: ColorKey): Int {
        val defaultColor = colorKey.defaultColor.get(activity)
        return try {
            preferences.getInt(colorKey.key, defaultColor)
        } catch (_: Exception) {
            defaultColor
        }
    }

    operator fun set(colorKey: ColorKey, value: Int) {
        val editor = preferences.edit()
        editor.putInt(colorKey.key, value)
        editor.apply()
    }

    /**
     * The stored value is returned without a range check, so a caller may get an index outside
     * valueNameIds.
     */
    operator fun get(key: EnumKey): Int {
        return try {
            preferences.getInt(key.key, key.defaultValue)
        } catch (_: Exception) {
            key.defaultValue
        }
    }

    /**
     * Only valid indexes into valueNameIds are stored. For example, with three names, 0 to 2 are
     * written and 3 is silently ignored.
     */
    operator fun set(key: EnumKey, value: Int) {
        if (value >= 0 && value < key.valueNameIds.size) {
            val editor = preferences.edit()
            editor.putInt(key.key, value)
            editor.apply()
        }
    }

    /**
     * Int.MIN_VALUE is the sentinel for absence, so a key that really stores Int.MIN_VALUE reports
     * false, as does a value of the wrong type.
     */
    fun exists(key: IntKey): Boolean {
        return try {
            var value = preferences.getInt(key.key, Int.MIN_VALUE)
            value > Int.MIN_VALUE
        } catch (_: Exception) {
            false
        }
    }

    operator fun get(key: IntKey): Int {
        return try {
            preferences.getInt(key.key, key.defaultValue)
        } catch (_: Exception) {
            key.defaultValue
        }
    }

    /**
     * Both bounds are inclusive. Out-of-range values write nothing and return false, and the game
     * ID and counter setters below ignore that result.
     */
    operator fun set(key: IntKey, value: Int): Boolean {
        return if (value > key.max || key.min > value)
            false
        else {
            val editor = preferences.edit()
            editor.putInt(key.key, value)
            editor.apply()
            true
        }
    }

    /**
     * Takes a raw key string rather than a typed key, and falls back to the default on a type
     * mismatch.
     */
    fun getLong(key: String, defaultValue: Long): Long {
        return try {
            preferences.getLong(key, defaultValue)
        } catch (_: Exception) {
            defaultValue
        }
    }

    fun setLong(key: String, value: Long) {
        val editor = preferences.edit()
        editor.putLong(key, value)
        editor.apply()
    }

    /**
     * Like colors, the default is resolved through the activity on every read.
     */
    operator fun get(flag: Flag): Boolean {
        val defaultValue = flag.defaultValue.get(activity)
        return try {
            preferences.getBoolean(flag.key, defaultValue)
        } catch (_: Exception) {
            defaultValue
        }
    }

    operator fun set(flag: Flag, value: Boolean) {
        val editor = preferences.edit()
        editor.putBoolean(flag.key, value)
        editor.apply()
    }

    /**
     * All background fields are written in one editor, so one apply() commits them together. A
     * null imagePath leaves any previously stored image path in place.
     */
    fun setBackground(gradient: Boolean, gradientType: Int, color1: Int, color2: Int, imagePath: String?, tiledImage: Boolean) {
        val editor = preferences.edit()
        editor.putBoolean(Flag.BACKGROUND_TYPE.key, gradient)
        editor.putInt(IntKey.GRADIENT_TYPE.key, gradientType)
        editor.putInt(ColorKey.BACKGROUND_COLOR1.key, color1)
        editor.putInt(ColorKey.BACKGROUND_COLOR2.key, color2)
        imagePath?.let { editor.putString(TextKey.BACKGROUND_IMAGE.key, it) }
        editor.putBoolean(Flag.TILED_IMAGE.key, tiledImage)
        editor.apply()
    }

    fun remove(key: String) {
        val editor = preferences.edit()
        editor.remove(key)
        editor.apply()
    }

    /**
     * Null when the flag is off or no sound text is stored. Trimming drops spaces and control
     * characters, so whitespace-only text yields "".
     */
    val victorySound: String?
        get() {
            if (get(Flag.VICTORY_SOUND))
                get(TextKey.SELECT_VICTORY_SOUND)?.let { return it.trim { ch -> ch <= ' ' } }
            return null
        }

    /**
     * An index outside 0..3 gives black. Without custom colors, suits 0 and 1 are black and suits
     * 2 and 3 use the fixed color below. With custom colors, the suit index picks the matching
     * SUIT ColorKey.
     */
    fun getSuitColor(suit: Int): Int {
        return if (suit < 0 || suit >= 4)
            Color.BLACK
        else
            if (!get(Flag.CUSTOM_CARD_COLORS)) {
                if (suit < 2) Color.BLACK else 0xffe70000.toInt()
            } else
                get(arrayOf(ColorKey.SUIT0, ColorKey.SUIT1, ColorKey.SUIT2, ColorKey.SUIT3)[suit])
    }

    /**
     * Reads 0 when no backup time was ever stored or the value has the wrong type.
     */
    val lastBackupTime: Long
        get() = try {
            preferences.getLong(LAST_BACKUP_DATE, 0L)
        } catch (_: Exception) {
            0L
        }

    fun setLastBackupTime(time: Long) {
        val editor = preferences.edit()
        editor.putLong(LAST_BACKUP_DATE, time)
        editor.apply()
    }

    /**
     * Unlike set(TextKey), the setter stores an empty string instead of removing the key, and only
     * null removes it.
     */
    var customizationData: String?
        get() = get(TextKey.CUSTOMIZATION)
        set(data) {
            val editor = preferences.edit()
            if (data == null)
                editor.remove(TextKey.CUSTOMIZATION.key)
            else
                editor.putString(TextKey.CUSTOMIZATION.key, data)
            editor.apply()
        }

    /**
     * A trimmed value of "*0" or "*1" selects a built-in theme. Any other "*" suffix, numeric or
     * not, yields null. Any other value is treated as a theme file name.
     */
    fun getThemeFile(context: BaseActivity): ThemeData? {
        var result: ThemeData? = null
        this[TextKey.THEME_FILE]?.let {
            val filename = it.trim { ch -> ch <= ' ' }
            // "*N" selects built-in theme N
            if (filename[0] == '*') {
                try {
                    val index = filename.substring(1).toInt()
                    if (index in 0..1)
                        result = BuiltinTheme(context, index)
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            } else
                result = ThemeFile(context, filename)
        }
        return result
    }

    /**
     * Stores the theme's filename, which getThemeFile reads back and interprets.
     */
    fun setThemeFile(file: ThemeData?) {
        val editor = preferences.edit()
        if (file == null)
            editor.remove(TextKey.THEME_FILE.key)
        else
            editor.putString(TextKey.THEME_FILE.key, file.filename)
        editor.apply()
    }

    /**
     * After removal, currentGameID reads the IntKey default.
     */
    fun deleteCurrentGameID() {
        remove(IntKey.CURRENT_GAME_ID.key)
    }

    val currentGameID: Int
        get() = this[IntKey.CURRENT_GAME_ID]

    /**
     * Writes nothing when gameID lies outside the IntKey bounds.
     */
    fun setCurrentGameID(gameID: Int) {
        set(IntKey.CURRENT_GAME_ID, gameID)
    }

    val currentGamePuzzle: Int
        get() = this[IntKey.CURRENT_GAME_PUZZLE]

    fun setCurrentGamePuzzle(puzzle: Int) {
        set(IntKey.CURRENT_GAME_PUZZLE, puzzle)
    }

    val lastGameID: Int
        get() = this[IntKey.LAST_GAME_ID]

    fun setLastGameID(gameID: Int) {
        set(IntKey.LAST_GAME_ID, gameID)
    }

    fun deleteLastGameID() {
        remove(IntKey.LAST_GAME_ID.key)
    }

    val lastGameCounter: Int
        get() = this[IntKey.LAST_GAME_START_COUNTER]

    fun setLastGameCounter(count: Int) {
        set(IntKey.LAST_GAME_START_COUNTER, count)
    }

    /**
     * Gestures are written in SwipeGesture.entries order, taking assignments from the activity's
     * current gesture map.
     */
    fun saveGestures(activity: GameActivity) {
        // Format is "swipeId,commandId;" for each assigned gesture, always with a trailing ';'.
        // Unassigned gestures are omitted. With none assigned "" is stored, not removed, so the
        // player's choice is kept and the defaults are only for a player who never chose.
        val gestures = StringBuilder()
        for (key in SwipeGesture.entries) {
            activity.getGestures()[key]?.let { c ->
                gestures.run {
                    append(key.id)
                    append(',')
                    append(c.id)
                    append(';')
                }
            }
        }

        // set(TextKey) would delete an empty string, so the editor is used directly to keep an
        // explicit empty assignment.
        preferences.edit().putString(TextKey.GESTURES.key, gestures.toString()).apply()
    }

    /**
     * Returns false only when nothing is stored, leaving the activity's gestures untouched. A
     * stored value, even "", clears the map first and returns true. For example, "3,12;" yields
     * the single token "3,12" and assigns command 12 to swipe 3. Tokens with no comma or a leading
     * comma, unknown IDs and non-numeric parts are skipped.
     */
    fun loadGestures(activity: GameActivity): Boolean {
        this[TextKey.GESTURES]?.let {
            activity.getGestures().clear()

            val scanner = Scanner(it)
            scanner.useDelimiter(";")

            while (scanner.hasNext()) {
                val gesture = scanner.next()
                val index = gesture.indexOf(",")
                if (index > 0) {
                    try {
                        val key = gesture.substring(0, index).toInt()
                        val value = gesture.substring(index + 1).toInt()
                        SwipeGesture.getById(key)?.let { swipe->
                            Command.getById(value)?.let { command ->
                                activity.getGestures()[swipe] = command
                            }
                        }
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                }
            }

            return true
        }
        return false
    }

    /**
     * Inverts the stored flag, treating a missing value as the flag's default.
     */
    fun switchPortraitHeight() {
        set(Flag.PORTRAIT_HEIGHT_2_3, !get(Flag.PORTRAIT_HEIGHT_2_3))
    }

    /**
     * Displays with a diagonal above 7.5 get the smaller default size of 30.
     */
    val defaultCardRankSize: Int get() = if (activity.displayDiagonal > 7.5) 30 else 38

    /**
     * A stored 0 means "use the default". Values below CardData.MIN_CARD_RANK_SIZE act as codes: 1
     * gives 30, 3 gives 40, 4 gives 45, and anything else, such as 2, gives 35. Larger values are
     * used as sizes directly.
     */
    val cardRankSize: Int get() {
        val size = get(IntKey.CARD_RANK_SIZE)
        return when {
            size == 0 -> defaultCardRankSize
            size < CardData.MIN_CARD_RANK_SIZE -> when (size) {
                1    -> 30
                3    -> 40
                4    -> 45
                else -> 35
            }
            else -> size
        }
    }

    /**
     * A per-game override wins. Otherwise the global EnumKey index maps 0 to OFF, 2 to ALL and 3
     * to ONE, and 1 or any other index to DEFAULT. These indexes differ from Autoplay.code.
     */
    fun getAutoplay(gameID: Int): Autoplay {
        autoplay[gameID]?.let {
            return it
        }

        return when (get(EnumKey.AUTOPLAY)) {
            0       -> Autoplay.OFF
            2       -> Autoplay.ALL
            3       -> Autoplay.ONE
            else    -> Autoplay.DEFAULT
        }
    }

    /**
     * DEFAULT drops the override. The whole map is then re-serialized, and an empty map deletes
     * the stored key through set(TextKey, null).
     */
    fun setAutoplay(gameID: Int, value: Autoplay) {
        if (value == Autoplay.DEFAULT)
            autoplay.remove(gameID)
        else
            autoplay[gameID] = value

        if (autoplay.isEmpty())
            set(TextKey.AUTOPLAY, null)
        else {
            val builder = StringBuilder()
            for ((gameID, autoplay) in autoplay) {
                if (builder.isNotEmpty())
                    builder.append(',')
                builder.append(gameID)
                builder.append(':')
                builder.append(autoplay.code)
            }

            set(TextKey.AUTOPLAY, builder.toString())
        }
    }

    /**
     * Below a density of 320, the preview is off whatever the flag says.
     */
    fun isShowGameListPreview(): Boolean {
        if (Utils.getDisplayDensity(activity) < 320.0f)
            return false

        return get(Flag.SHOW_GAME_LIST_PREVIEW)
    }

    /**
     * code is the number persisted in the autoplay string, and nameID is the label resource.
     */
    enum class Autoplay(val code: Int, val nameID: Int) {
        DEFAULT(0, R.string.default_item),

        ALL(1, R.string.collect_all_item),

        ONE(2, R.string.collect_one_item),

        OFF(3, R.string.off_item);

        companion object {
            /**
             * Returns null for an unknown code, so the parser in init skips that entry.
             */
            fun byCode(code: Int): Autoplay? = when (code) {
                DEFAULT.code -> DEFAULT
                ALL.code     -> ALL
                ONE.code     -> ONE
                OFF.code     -> OFF
                else         -> null
            }
        }
    }

    /**
     * Parses "gameID:mode;gameID:mode" from preferences on every call, with no cache. Malformed
     * entries are skipped.
     */
    private fun loadLastGameMode(): MutableMap<Int, Int> {
        val result: MutableMap<Int, Int> = mutableMapOf()
        this[TextKey.LAST_GAME_MODE]?.let { text ->
            val parts = text.split(";")
            for (part in parts) {
                val p = part.split(":")
                if (p.size == 2) {
                    try {
                        val gameID = p[0].toInt()
                        val gameMode = p[1].toInt()
                        result[gameID] = gameMode
                    } catch (_: NumberFormatException) {
                    }
                }
            }
        }

        return result
    }

    fun getLastGameMode(gameId: Int): Int? = loadLastGameMode()[gameId]

    /**
     * Read-modify-write of the whole string. For example, a stored "5:1" with setLastGameMode(5,
     * 2) becomes "5:2", while a new ID is appended after the existing entries.
     */
    fun setLastGameMode(gameId: Int, mode: Int) {
        val map = loadLastGameMode()
        map[gameId] = mode

        val builder = StringBuilder()
        for ((gameID, gameMode) in map) {
            if (builder.isNotEmpty())
                builder.append(';')
            builder.append(gameID)
            builder.append(':')
            builder.append(gameMode)
        }

        set(TextKey.LAST_GAME_MODE, builder.toString())
    }

    /**
     * A new SuitOrder is built from the stored int on each access.
     */
    val suitOrder: SuitOrder
        get() = SuitOrder(this[IntKey.SUIT_ORDER])

    fun setSuitOrder(value: SuitOrder) {
        set(IntKey.SUIT_ORDER, value.value)
    }

    companion object {
        private const val SETTINGS_VERSION_KEY = "SETTINGS_VERSION"
        private const val SETTINGS_VERSION_1_X_X = 0
        private const val SETTINGS_VERSION_2_0_0 = 1
        private const val SETTINGS_VERSION_2_0_2 = 2
        private const val SETTINGS_VERSION_3_0_0 = 4
        /**
         * In init, any stored version different from this value triggers the migration and is then
         * overwritten with it.
         */
        private const val SETTINGS_VERSION = SETTINGS_VERSION_3_0_0

        private const val LAST_BACKUP_DATE = "LAST_BACKUP_DATE"

        const val VICTORY_LEFT_EXIT = 0
        const val VICTORY_LEFT_SELECT = 1
        const val VICTORY_LEFT_RANDOM = 2

        /**
         * Used as the fallback when converting a stored GAME_ITEM_CLICK string to an int during
         * migration.
         */
        const val GAME_ITEM_CLICK_MENU = 0
    }
}
