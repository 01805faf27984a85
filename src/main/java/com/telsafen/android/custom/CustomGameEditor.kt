/*
 * Shows a custom game's settings as one list page and lets the user edit them in place. The page
 * is its own ListAdapter and item-click listener. The first three rows are the game name, author
 * and comment, and the rows after them come from the fields vector, which game.getAvailableFields
 * refills. Each edit writes into the game and then calls rebuildFieldList, so the set of rows can
 * change after any edit before the list redraws. Playing follows only a game.save() that returns
 * true, from both the title button and the SAVE_AND_TEST command.
 */
package com.telsafen.android.custom

import android.database.DataSetObserver
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView
import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Command
import com.telsafen.android.solitaires.Utils
import com.telsafen.android.ui.Dialog
import com.telsafen.android.ui.GameActivity
import com.telsafen.android.ui.GameActivityPage
import java.util.Vector

class CustomGameEditor(activity: GameActivity, val game: CustomGame) : GameActivityPage(activity, R.layout.list_page, R.string.rules), ListAdapter, AdapterView.OnItemClickListener {

	private val listView:ListView
	/**
	 * Editable fields shown after the fixed rows. It is refilled in place on every rebuild, so a
	 * list position maps to an entry here after subtracting FIRST_FIELD_INDEX.
	 */
	private val fields = Vector<EditorField>()

	override val menu: Array<Command> get() {
		return if (activity.is250Plus)
			arrayOf(Command.SAVE_AND_TEST, Command.OPTIONS, Command.ABOUT)
		else arrayOf(Command.SAVE_AND_TEST, Command.OPTIONS, Command.ABOUT)
	}

	/**
	 * Handles SAVE_AND_TEST here and passes every other command to the page's default handling.
	 */
	override fun doCommand(command: Command, data: Any?) {
		if (command === Command.SAVE_AND_TEST) {
			saveAndTest()
			return
		}
		super.doCommand(command, data)
	}

	override fun onBackKey(): Boolean {
		// With no changes, returning false lets the default back handling run. Otherwise a dialog
		// is shown: Yes saves and leaves, No drops the edited game and leaves, and Cancel (index 2)
		// stays on the page.
		if (game.getChanges() === CustomGame.Changed.NONE) return false
		Dialog(activity, true).apply {
			setTitle(R.string.editor_game_changed)
			setMessage(R.string.editor_save_question)
			setButtons(R.string.yes, R.string.no, R.string.cancel_button) { index -> when(index) {
				0 -> {
					game.save()
					activity.pageBack()
				}
				1 -> {
					game.info.resetGame()
					activity.pageBack()
				}
			}}
			show()
		}
		return true
	}

	override fun onVisible() {
		super.onVisible()
		listView.invalidateViews()
	}

	/**
	 * Starts the game by its file name only when save returns true, so a failed save leaves the
	 * user on the editor.
	 */
	private fun saveAndTest() {
		if (game.save())
			activity.customGames.play(activity, game.info.fileName)
	}

	/**
	 * Fields are filled before the adapter is set, because getCount and getView read them as soon
	 * as the list is attached.
	 */
	init {
		listView = pageView.findViewById<View>(R.id.ListPage_List) as ListView
		setTitleButton(R.drawable.icon_start) { saveAndTest() }
		rebuildFieldList()
		listView.adapter = this
		listView.onItemClickListener = this
	}

	override fun areAllItemsEnabled(): Boolean {
		return false
	}

	/**
	 * Section title rows cannot be clicked, while the three fixed rows and every other field row
	 * can.
	 */
	override fun isEnabled(position: Int): Boolean {
		return getItemViewType(position) != TITLE_VIEW_TYPE
	}

	/**
	 * For example, with 5 fields the list has 8 rows: rows 0 to 2 are name, author and comment,
	 * and row 3 is fields[0].
	 */
	override fun getCount(): Int {
		return fields.size + FIRST_FIELD_INDEX
	}

	/**
	 * The fixed rows have no backing item, so they return null.
	 */
	override fun getItem(position: Int): Any? {
		return if (position >= FIRST_FIELD_INDEX) fields[position - FIRST_FIELD_INDEX] else null
	}

	override fun getItemId(position: Int): Long {
		return position.toLong()
	}

	override fun hasStableIds(): Boolean {
		return true
	}

	/**
	 * A field with no name is a section title. A non-custom flag field gets a checkbox, and a
	 * non-custom field without value titles gets a number. The fixed rows, custom fields and
	 * fields with value titles all use the two-line layout.
	 */
	override fun getItemViewType(position: Int): Int {
		if (position >= FIRST_FIELD_INDEX) {
			val field = fields[position - FIRST_FIELD_INDEX]
			if (field.name == null) return TITLE_VIEW_TYPE
			if (!field.isCustom) {
				if (field.isBoolField) return FLAG_VIEW_TYPE
				if (field.valueTitles == null) return NUMBER_VIEW_TYPE
			}
		}
		return TWO_LINE_VIEW_TYPE
	}

	override fun getViewTypeCount(): Int {
		return VIEW_TYPE_COUNT
	}

	override fun isEmpty(): Boolean {
		return false
	}

	override fun registerDataSetObserver(observer: DataSetObserver) {}
	override fun unregisterDataSetObserver(observer: DataSetObserver) {}
	/**
	 * Inflates a layout only when no convertView is given. ListView hands back a recycled view
	 * only for the same view type, so a reused view already has the right layout.
	 */
	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		var convertView = convertView
		val viewType = getItemViewType(position)
		if (convertView == null) {
			val layoutId = when(viewType) {
				NUMBER_VIEW_TYPE -> R.layout.options_item_number
				FLAG_VIEW_TYPE -> R.layout.options_item_flag
				TITLE_VIEW_TYPE -> R.layout.options_title_item
				else -> R.layout.options_item
			}
			convertView = game.activity.inflateView(layoutId, parent)
		}
		val uiTheme = activity.uiTheme
		val headerColor = uiTheme.textColor
		var first:String? = null
		// Starts empty, so number and flag rows, which never set it, hide the second text view.
		var second:String? = ""
		var textView = convertView.findViewById<View>(R.id.OptionsItem_Name) as TextView?
		if (position < FIRST_FIELD_INDEX) {
			if (textView != null) {
				textView.setText(TEXT_LABEL_IDS[position])
				textView.setTextColor(headerColor)
			}
			when (position) {
				GAME_NAME_INDEX -> {
					second = game.name
					// An empty game name shows as a dash, so the row still has a second line.
					if (second.length == 0) second = "-"
				}
				AUTHOR_INDEX -> second = game.author
				COMMENT_INDEX -> second = game.comment
			}
		} else {
			val field = fields[position - FIRST_FIELD_INDEX]
			if (textView != null) {
				first = field.getTitle()
				// Falls back to the titleId string resource when the field has no title of its
				// own.
				if (first == null) first = game.activity.getString(field.titleId)
				textView.setText(first)
				textView.setTextColor(headerColor)
			}
			when (viewType) {
				// Custom fields show their own text, fields with value titles show the title of
				// the current value, and all others show the raw number.
				TWO_LINE_VIEW_TYPE -> if (field.isCustom)
					second = field.valueText
				else if (field.valueTitles != null)
					second = game.activity.getString(field.valueTitle)
				else
					second = field.value.toString()
				TITLE_VIEW_TYPE -> {
					if (textView != null) {
						textView.setTextColor(uiTheme.listHeaderTextColor)
						textView.setTextColor(headerColor)
					}
					convertView.setBackgroundColor(uiTheme.listHeaderBackgroundColor)
					// Title rows return early, so the second-line code below never touches them.
					return convertView
				}
				NUMBER_VIEW_TYPE -> {
					textView = convertView.findViewById<View>(R.id.OptionsItem_Number) as TextView?
					if (textView != null) {
						// For example, a value of 4 shows as "= 4".
						textView.text = "= " + field.value
						textView.setTextColor(headerColor)
					}
				}
				FLAG_VIEW_TYPE -> {
					// The checkbox image follows the field's boolValue.
					val imageView = convertView.findViewById<View>(R.id.OptionsItem_Flag) as ImageView?
					imageView?.setImageDrawable(uiTheme.getCheckboxImage(game.activity, field.boolValue))
				}
			}
		}
		textView = convertView.findViewById<View>(R.id.OptionsItem_SecondName) as TextView?
		if (textView != null) {
			textView.setTextColor(headerColor)
			if (second!!.isEmpty())
				textView.visibility = View.GONE
			else {
				textView.visibility = View.VISIBLE
				textView.text = second
			}
		}
		return convertView
	}

	/**
	 * Fixed rows open a text dialog. Field rows open the field's own editor, toggle a flag, or
	 * open a single-choice list.
	 */
	override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
		if (position < FIRST_FIELD_INDEX) {
			// A fresh editor view is inflated for each click.
			val dialogView = game.activity.inflateView(R.layout.text_editor, parent)
			val editor = dialogView.findViewById<View>(R.id.TextEditor) as EditText?
			if (editor != null) {
				val textColor = activity.uiTheme.textColor
				when (position) {
					GAME_NAME_INDEX -> {
						editor.setText(game.name)
						editor.setTextColor(textColor)
					}
					AUTHOR_INDEX -> {
						// The author and comment rows set their own input types, and the name row
						// keeps the layout's default.
						editor.setRawInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
						editor.setText(game.author)
						editor.setTextColor(textColor)
					}
					COMMENT_INDEX -> {
						editor.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE)
						editor.setText(game.comment)
						editor.setTextColor(textColor)
					}
					else -> return
				}
				Utils.setTextColor(dialogView, arrayOf(R.id.TextEditor_Cancel, R.id.TextEditor_OK), textColor)
				val dialog = Dialog.showView(activity, TEXT_LABEL_IDS[position], dialogView)
				editor.requestFocus()
				activity.showKeyboard(editor)
				var buttonView: View? = dialogView.findViewById(R.id.TextEditor_Cancel)
				// Cancel closes the dialog without writing anything back to the game.
				buttonView?.setOnClickListener { dialog.dismiss() }
				buttonView = dialogView.findViewById(R.id.TextEditor_OK)
				// OK trims the text, stores it in the property that matches the clicked fixed row,
				// closes the dialog and rebuilds the list.
				buttonView?.setOnClickListener {
					val s = editor.text.toString()
					// strip leading and trailing characters up to and including space
					var start = 0
					var end = s.lastIndex
					var no_space = false
					// For example, "  Ab c " gives start 2, end 5 and the text "Ab c". An input of
					// only spaces moves start past end and yields an empty text.
					while (start <= end) {
						val c = if (no_space) s[end] else s[start]
						if (no_space) {
							if (c <= ' ')
								--end
							else
								break
						} else if (c > ' ')
							no_space = true
						else
							++start
					}
					val text = s.substring(start, end + 1)
					when (position) {
						GAME_NAME_INDEX -> game.name = text
						AUTHOR_INDEX -> game.author = text
						COMMENT_INDEX -> game.comment = text
					}
					dialog.dismiss()
					rebuildFieldList()
				}
			}
		} else {
			val field = fields[position - FIRST_FIELD_INDEX]
			// Section title rows do nothing when clicked.
			if (field.name == null) return
			if (field.isCustom) {
				field.editCustomValue(this)
				return
			} else if (field.isBoolField) {
				// Toggles a flag by writing 0 when it was set and 1 when it was clear.
				field.value = if (field.boolValue) 0 else 1
				rebuildFieldList()
				return
			}
			var title = field.getTitle()
			if (title == null) title = game.activity.getString(field.titleId)
			val min = field.min
			val valueTitles = field.valueTitles
			if (valueTitles == null) {
				// For example, min 2 and max 5 give the choices 2, 3, 4 and 5, and a value of 4
				// preselects index 2.
				val items = Array<CharSequence>(field.max - min + 1) { index -> (index + min).toString() }
				Dialog.showSingleChoiceItems(activity, title, items, field.value - min, FieldChangeListener(field))
			} else {
				val items = Array<CharSequence>(valueTitles.size) { index -> game.activity.getString(valueTitles[index]) }
				Dialog.showSingleChoiceItems(activity, title, items, field.value - min, FieldChangeListener(field))
			}
		}
	}

	/**
	 * Turns the chosen dialog index back into a field value by adding field.min, which reverses
	 * the offset used for the preselected index, and then rebuilds the list.
	 */
	private inner class FieldChangeListener(private val field: EditorField): Dialog.OnItemClickListener {

		override fun onDialogItemClicked(index: Int) {
			field.value = index + field.min
			rebuildFieldList()
		}
	}

	/**
	 * Refills fields from the game before redrawing, so the rows follow whatever
	 * getAvailableFields returns after the latest edit.
	 */
	fun rebuildFieldList() {
		game.getAvailableFields(fields)
		listView.invalidateViews()
	}

	companion object {
		/**
		 * FIRST_FIELD_INDEX is both the number of fixed rows and the offset into fields.
		 */
		private const val GAME_NAME_INDEX = 0
		private const val AUTHOR_INDEX = 1
		private const val COMMENT_INDEX = 2
		private const val FIRST_FIELD_INDEX = 3

		/**
		 * Indexed by fixed row position, so its order must match the three index constants above.
		 */
		private val TEXT_LABEL_IDS = intArrayOf(
			R.string.editor_game_name,
			R.string.editor_author,
			R.string.editor_comment)

		/**
		 * View types must stay between 0 and VIEW_TYPE_COUNT - 1, because ListView uses them as
		 * indexes for recycling.
		 */
		private const val TWO_LINE_VIEW_TYPE = 0
		private const val FLAG_VIEW_TYPE = 1
		private const val NUMBER_VIEW_TYPE = 2
		private const val TITLE_VIEW_TYPE = 3

		private const val VIEW_TYPE_COUNT = TITLE_VIEW_TYPE + 1
	}
}
