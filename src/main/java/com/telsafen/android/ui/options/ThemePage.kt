/*
 * Builds the options page where the user picks the home-screen UI theme and the game theme, and
 * creates, renames or deletes editable game themes. The constructor fills the shared themes list
 * from the theme manager. It then wires the element tree, the more-menu button and the two row
 * click listeners, shows the current values and applies colors. After a create, delete or
 * successful rename, the new theme is made current and saved through setCurrentTheme, and themes
 * is refilled, so list indexes can shift. User-typed names pass through cleanName before any
 * duplicate check.
 */
package com.telsafen.android.ui.options

import android.view.View
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView

import com.telsafen.android.cards.CardDataImages
import com.telsafen.android.settings.EnumKey
import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Command
import com.telsafen.android.solitaires.Utils
import com.telsafen.android.theme.BuiltinTheme
import com.telsafen.android.theme.ThemeData
import com.telsafen.android.theme.ThemeFile
import com.telsafen.android.ui.Dialog
import com.telsafen.android.ui.GameActivity
import com.telsafen.android.ui.GameActivityPage
import com.telsafen.android.ui.OptionsMenu

import java.util.Vector

internal class ThemePage(
    activity: GameActivity,
    images: CardDataImages
) : GameActivityPage(activity, R.layout.options_theme, R.string.theme_title, R.drawable.icon_theme) {

    /**
     * Display names for the UI theme values, indexed by the integer held in
     * activity.uiTheme.theme.
     */
    private val UI_THEMES: Array<CharSequence>
    private val BUTTON: ImageView

    /**
     * Shared list that the dialogs index into by position; it is refilled from the theme manager
     * after each change, so positions from before a change may not match afterwards.
     */
    val themes = Vector<ThemeData>()
    val treeView: ExpandableListView

    init {
        val ids = EnumKey.UI_THEME.valueNameIds
        // Strings are resolved once so the label and the chooser dialog show identical text.
        UI_THEMES = Array(ids.size) { activity.getString(ids[it]) }
        val view = pageView
        activity.themeManager.getThemes(themes)

        treeView = view.findViewById<ExpandableListView>(R.id.OptionsTheme_Elements)
        val treeAdapter = ThemeTreeAdapter(this, images)
        treeView.setAdapter(treeAdapter)
        // The adapter also acts as the child click listener for the tree.
        treeView.setOnChildClickListener(treeAdapter)

        BUTTON = view.findViewById<ImageView>(R.id.OptionsTheme_Button)
        // The menu offers only rename and delete; doCommand handles both, and only while the
        // current theme is editable.
        BUTTON.setImageDrawable(Command.MORE_MENU.getOldIcon(activity, true))
        BUTTON.setOnClickListener {
            val commands = arrayOf<Command>(Command.RENAME_THEME, Command.DELETE_THEME)
            OptionsMenu.show(activity, commands)
        }

        updateUiThemeText()
        // save is false here: it only shows the current theme and sets tree and button state,
        // without writing the theme back to the manager.
        setCurrentTheme(activity.themeManager.getCurrentTheme(), false)
        view.findViewById<View>(R.id.OptionsTheme_HomeLayout).setOnClickListener(HomeThemeClickListener())
        view.findViewById<View>(R.id.OptionsTheme_GameLayout).setOnClickListener(GameThemeClickListener())
        // Runs last because it invalidates treeView, which is assigned only above.
        applyTheme()
    }

    private fun updateUiThemeText() {
        val theme = activity.uiTheme.theme
        // An out-of-range value leaves the label untouched instead of indexing past the array.
        if (theme < 0 || theme >= UI_THEMES.size) return

        // If the view is missing or is not a TextView, the label is skipped.
        val themeText = findViewById(R.id.OptionsTheme_Home) as? TextView ?: return
        themeText.text = UI_THEMES[theme]
    }

    override fun applyTheme() {
        super.applyTheme()
        val view = pageView
        val theme = activity.uiTheme

        view.setBackgroundColor(theme.backgroundColor)
        Utils.setTextColor(
            view, arrayOf<Int>(
                R.id.OptionsTheme_HomeLabel,
                R.id.OptionsTheme_Home,
                R.id.OptionsTheme_HomeMarker,
                R.id.OptionsTheme_GameLabel,
                R.id.OptionsTheme_Game,
                R.id.OptionsTheme_GameMarker
            ), theme.textColor
        )

        // Forces the tree rows to redraw after the colors change.
        treeView.invalidateViews()
    }

    override val menu: Array<Command>
        get() = OptionsMainPage.getOptionsPageMenu(activity)

    /**
     * Exact, case-sensitive match on display name; it returns on the first hit, and showDialog
     * names the clashing theme to the user.
     */
    fun isThemeExist(name: String, showDialog: Boolean): Boolean {
        for (theme in themes) {
            if (theme.name == name) {
                if (showDialog) Dialog.showMessage(
                    activity,
                    R.string.theme_exists,
                    name
                ) else Unit
                return true
            }
        }
        return false
    }

    /**
     * The name as a theme's file name: trimmed, and cleaned of path and wildcard characters.
     */
    private fun cleanName(name: String): String {
        // One loop trims both ends: until a non-space is seen it advances first, then it moves
        // last back. Any char <= ' ' counts as space. For "  My x " this gives first 2, last 5, so
        // "My x". For an all-blank name, first passes last and the result is empty.
        var first = 0
        var last = name.length - 1
        var started = false
        while (first <= last) {
            val c = if (started) name[last] else name[first]
            val space = (c <= ' ')
            if (!started) {
                if (space) first++
                else started = true
            } else if (space) last--
            else break
        }

        // Path separators become '-', and '?', '*' and '$' become '_', so "a/b*" becomes "a-b_".
        return name.substring(first, last + 1)
            .replace('/', '-')
            .replace('\\', '-')
            .replace('?', '_')
            .replace('*', '_')
            .replace('$', '_')
    }

    /**
     * position is an index into themes naming the base theme and must be in range.
     */
    fun createTheme(name: String, position: Int) {
        val themeName = cleanName(name)
        // A blank name returns silently, while a duplicate shows a message and returns.
        if (themeName.isEmpty()) return

        if (isThemeExist(themeName, true)) return

        val filename = themeName + ThemeFile.THEME_EXT

        themes[position].load()

        val theme = ThemeFile(activity, filename)
        theme.store()
        setCurrentTheme(theme, true)
        // Refills the list so it contains the new file.
        activity.themeManager.getThemes(themes)
    }

    private fun showNewThemeDialog() {

        val view = activity.inflateView(R.layout.new_theme)
        val nameEdit = view.findViewById(R.id.NewTheme_Name) as EditText
        val baseThemeName = view.findViewById(R.id.NewTheme_BaseThemeName) as TextView
        val sourceName = activity.getString(R.string.theme_my)
        // Captured by the chooser listener, which updates it, and read by the OK handler.
        var basePosition = 0
        val mainColor = activity.uiTheme.textColor

        var name = sourceName
        var counter = 1
        // The first suffix tried is 2, because counter is pre-incremented. If the base name and
        // base + " 2" both exist, the proposal is base + " 3".
        while (isThemeExist(name, false)) name = sourceName + " " + (++counter)

        nameEdit.setText(name)
        nameEdit.setTextColor(mainColor)
        baseThemeName.setText(themes[basePosition].name)
        var button = view.findViewById<View>(R.id.NewTheme_BaseTheme)
        if (button != null) {
            button.setOnClickListener {
                val names = Array<CharSequence>(themes.size) { themes[it].name }

                Dialog.showSingleChoiceItems(
                    activity, R.string.theme_based_on, names, basePosition,
                    object : Dialog.OnItemClickListener {

                        override fun onDialogItemClicked(which: Int) {
                            // Out-of-range indexes and re-picking the same entry are ignored.
                            if (which >= 0 && which < themes.size && basePosition != which) {
                                basePosition = which
                                baseThemeName.text = themes[basePosition].name
                            }
                        }
                    })
            }
        }
        Utils.setTextColor(
            view, arrayOf<Int>(
                R.id.NewTheme_NameLabel,
                R.id.NewTheme_BaseThemeLabel,
                R.id.NewTheme_BaseThemeName,
                R.id.NewTheme_BaseThemeMarker,
                R.id.NewTheme_Cancel,
                R.id.NewTheme_OK
            ), mainColor
        )

        val dialog = Dialog.showView(activity, R.string.theme_new, view)
        nameEdit.requestFocus()
        activity.showKeyboard(nameEdit)
        button = view.findViewById(R.id.NewTheme_Cancel)
        if (button != null) {
            button.setOnClickListener { dialog.dismiss() }
        }
        button = view.findViewById(R.id.NewTheme_OK)
        if (button != null) {
            button.setOnClickListener {
                dialog.dismiss()
                // The dialog closes before createTheme runs, so a blank or duplicate name is not
                // corrected in place; a duplicate only shows a message.
                createTheme(nameEdit.getText().toString(), basePosition)
            }
        }
    }

    private fun setCurrentTheme(theme: ThemeData?, save: Boolean) {
        // A null theme falls back to the built-in default.
        val currentTheme = theme ?: BuiltinTheme(activity, BuiltinTheme.DEFAULT_THEME)
        if (save) activity.themeManager.setCurrentTheme(currentTheme)
        val current = findViewById(R.id.OptionsTheme_Game) as TextView
        current.text = currentTheme.name
        // A non-editable theme hides the tree (INVISIBLE keeps its layout space) and disables the
        // rename/delete button.
        if (currentTheme.isEditable) {
            treeView.visibility = View.VISIBLE
            BUTTON.isEnabled = true
        } else {
            treeView.visibility = View.INVISIBLE
            BUTTON.isEnabled = false
        }
    }

    /**
     * Rename and delete act only when the current theme is editable. Otherwise, and for any other
     * command, handling passes to the superclass.
     */
    override fun doCommand(command: Command, arg: Any?) {
        val theme = activity.themeManager.getCurrentTheme()
        if (theme.isEditable) {
            when (command) {
                Command.RENAME_THEME -> return showRenameThemeDialog(theme as ThemeFile)
                Command.DELETE_THEME -> {
                    Dialog.showQuestion(
                        activity,
                        activity.getString(R.string.theme_delete_question, theme.name)
                    ) {
                        theme.delete()
                        // The first entry of the list as it stood before the refill becomes
                        // current, then the list is reloaded.
                        setCurrentTheme(themes[0], true)
                        activity.themeManager.getThemes(themes)
                    }
                    return
                }
                else -> Unit
            }
        }
        super.doCommand(command, arg)
    }

    private fun showRenameThemeDialog(theme: ThemeFile) {
        val view = activity.inflateView(R.layout.text_editor)
        val nameEdit = view.findViewById<EditText>(R.id.TextEditor)
        if (nameEdit != null) {
            val mainColor = activity.uiTheme.textColor
            nameEdit.setText(theme.name)
            nameEdit.setTextColor(mainColor)
            Utils.setTextColor(
                view, arrayOf<Int>(
                    R.id.TextEditor_Cancel,
                    R.id.TextEditor_OK
                ), mainColor
            )

            val dialog = Dialog.showView(activity, R.string.theme_rename, view)
            nameEdit.requestFocus()
            activity.showKeyboard(nameEdit)

            var button = view.findViewById<View>(R.id.TextEditor_Cancel)
            if (button != null) button.setOnClickListener { dialog.dismiss() }
            button = view.findViewById(R.id.TextEditor_OK)
            button?.setOnClickListener {
                // The typed name gets the same cleaning as a new theme's name before it is
                // compared or checked.
                val name = cleanName(nameEdit.text.toString())
                // An unchanged or blank name just closes. A duplicate returns before dismiss, so the
                // dialog stays open for editing.
                if (theme.name != name && name.isNotEmpty()) {
                    if (isThemeExist(name, true)) return@setOnClickListener

                    val newTheme = theme.rename(name)
                    // If rename returns null, nothing changes and the dialog still closes.
                    if (newTheme != null) {
                        setCurrentTheme(newTheme, true)
                        activity.themeManager.getThemes(themes)
                    }
                }
                dialog.dismiss()
            }
        }
    }

    /**
     * Lists every theme plus one trailing "new theme" entry, whose index equals themes.size.
     */
    private inner class GameThemeClickListener : View.OnClickListener, Dialog.OnItemClickListener {

        override fun onClick(v: View) {
            val selected = activity.themeManager.getCurrentTheme()
            var selectedPos = 0
            var pos = 0
            val names = Vector<CharSequence>()
            for (theme in themes) {
                // The current theme is matched by file name, not display name. If none matches,
                // entry 0 is preselected.
                if (theme.filename == selected.filename) {
                    selectedPos = pos
                }
                names.add(theme.name)
                pos++
            }

            names.add(Utils.htmlToSpanned("[<i>" + activity.getString(R.string.theme_new) + "</i>]"))
            Dialog.showSingleChoiceItems(
                activity,
                R.string.game_menu_item,
                names.toTypedArray<CharSequence>(), selectedPos, this
            )
        }

        override fun onDialogItemClicked(which: Int) {
            val size = themes.size
            if (which >= 0 && which < themes.size) setCurrentTheme(themes[which], true)
            else if (which == size) {
                val theme = activity.themeManager.getCurrentTheme()
                setCurrentTheme(theme, true)
                showNewThemeDialog()
            }
        }
    }

    /**
     * Chooses among the UI_THEMES names for the home-screen theme stored in activity.uiTheme.
     */
    private inner class HomeThemeClickListener : View.OnClickListener, Dialog.OnItemClickListener {

        override fun onClick(v: View) {
            Dialog.showSingleChoiceItems(
                activity, R.string.theme_group_normal,
                UI_THEMES, activity.uiTheme.theme, this
            )
        }

        override fun onDialogItemClicked(which: Int) {

            when (which) {
                // Only values 0 to 2 are stored. Each one updates the label and sets the
                // navigation and status bars to systemBarColor.
                0, 1, 2 -> {
                    activity.uiTheme.theme = which
                    updateUiThemeText()
                    val color = systemBarColor
                    activity.setNavigationBarColor(color)
                    activity.setStatusBarColor(color)
                }
            }
            // Runs for any choice, including ignored indexes.
            applyTheme()
        }
    }
}
