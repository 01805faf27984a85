/*
 * Shows a CustomGame in a ListView as three fixed text rows (name, author, comment) followed by
 * one row per EditorField the game reports, and handles taps on those rows. The constructor fills
 * the field list and then attaches itself as both adapter and click listener. Each row is typed as
 * two-line, checkbox, number or section title, and getView picks a layout for that type. Tapping a
 * fixed row opens a text dialog whose OK writes back to the game. Tapping a field toggles a flag,
 * hands off custom editing, or shows a single-choice list; flag and choice changes re-query the
 * field list through rebuildFieldList.
 */
package com.telsafen.android.custom;

import android.annotation.SuppressLint;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.Dialog;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.UiTheme;

import java.util.Vector;

public class CustomGameListAdapter implements ListAdapter , AdapterView.OnItemClickListener {
	private static final int TWO_LINE_VIEW_TYPE = 0;
	private static final int FLAG_VIEW_TYPE = 1;
	private static final int NUMBER_VIEW_TYPE = 2;
	private static final int TITLE_VIEW_TYPE = 3;
	private static final int VIEW_TYPE_COUNT = 4;

	/**
	 * The first three list positions are the fixed text rows, so list position p maps to mFields
	 * index p - FIRST_FIELD_INDEX for p of 3 or more.
	 */
	private static final int GAME_NAME_INDEX = 0;
	private static final int AUTHOR_INDEX = 1;
	private static final int COMMENT_INDEX = 2;
	private static final int FIRST_FIELD_INDEX = 3;

	/**
	 * Indexed directly by list position for the fixed rows; the same id serves as the row label
	 * and as the edit dialog title.
	 */
	private static final int TEXT_LABEL_IDS[] = new int[] {
	R.string.editor_game_name,		// GAME_NAME_INDEX
	R.string.editor_author,			// AUTHOR_INDEX
	R.string.editor_comment			// COMMENT_INDEX
	};

	final CustomGame mGame;
	/**
	 * Refilled in place by mGame.getAvailableFields; getView and onItemClick both index into it.
	 */
	private final Vector<EditorField> mFields = new Vector<EditorField>();
	final GameActivity mActivity;
	private final ListView mListView;
	private final DataSetObservable mDataSetObservable = new DataSetObservable();

	CustomGameListAdapter(GameActivity activity, ListView listView, CustomGame game) {
		mActivity = activity;
		mListView = listView;
		mGame = game;		 

		// Runs before setAdapter, so the ListView's first getCount already includes the game's
		// fields.
		rebuildFieldList();
		listView.setAdapter(this);
		listView.setOnItemClickListener(this);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Section title rows, which are fields with a null name, cannot be clicked.
		return getItemViewType(position) != TITLE_VIEW_TYPE;
	}

	@Override
	public int getCount() {
		return mFields.size() + FIRST_FIELD_INDEX;
	}

	@Override
	public Object getItem(int position) {
		if (position < FIRST_FIELD_INDEX)
			return null;
		else
			return mFields.get(position - FIRST_FIELD_INDEX);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// The checks are ordered: a null-name field is a title even if it is custom, a custom
		// field is two-line even if it is a flag, and a non-flag field with value titles is
		// two-line. Any other field is shown as a number.
		if (position < FIRST_FIELD_INDEX)
			return TWO_LINE_VIEW_TYPE;

		EditorField field = mFields.get(position - FIRST_FIELD_INDEX);
		String title = field.getName();
		if (title == null)
			return TITLE_VIEW_TYPE;

		if (field.isCustom()) 
			return TWO_LINE_VIEW_TYPE;

		if (field.isBoolField())
			return FLAG_VIEW_TYPE;

		if (field.getValueTitles() != null)
			return TWO_LINE_VIEW_TYPE;

		return NUMBER_VIEW_TYPE;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		// A layout is inflated only when there is no recycled view; with four view types, ListView
		// only hands back a view of the same type.
		if (convertView == null) {
			int layout;
			if (type == FLAG_VIEW_TYPE)
				layout = R.layout.options_item_flag;
			else if (type == NUMBER_VIEW_TYPE)
				layout = R.layout.options_item_number;
			else if (type == TITLE_VIEW_TYPE)
				layout = R.layout.options_title_item;
			else
				layout = R.layout.options_item;

			LayoutInflater inflater = LayoutInflater.from(mGame.mActivity);
            convertView = inflater.inflate(layout, null);
			if (convertView == null)
				return null;
		}

		UiTheme theme = mActivity.getUiTheme();
		int textColor = theme.getTextColor();
		String subtitle = null;
		TextView textView = (TextView)convertView.findViewById(R.id.OptionsItem_Name);
		if (position < FIRST_FIELD_INDEX) {
			if (textView != null) {
				textView.setText(TEXT_LABEL_IDS[position]);
				textView.setTextColor(textColor);
			}

			switch (position) {
			case GAME_NAME_INDEX :
				subtitle = mGame.getName();
				// An empty game name shows as "-", whereas other empty subtitles hide the second
				// line further down.
				if (subtitle.length() == 0)
					subtitle = "-";
				break;

			case AUTHOR_INDEX :
				subtitle = mGame.getAuthor();
				break;

			case COMMENT_INDEX :
				subtitle = mGame.getComment();
				break;
			}

		} else {
			EditorField field = mFields.get(position - FIRST_FIELD_INDEX);
			if (textView != null) {
				String text = field.getTitle();
				// A field supplies either a literal title or a string resource id.
				if (text == null)
					text = mGame.mActivity.getString(field.getTitleId());
				
				textView.setText(text);
				textView.setTextColor(textColor);
			}

			switch (type) {
			case FLAG_VIEW_TYPE : {
				ImageView imageView = (ImageView)convertView.findViewById(R.id.OptionsItem_Flag);
				if (imageView != null) {
					Drawable image = theme.getCheckboxImage(mGame.mActivity, field.getBoolValue());
					imageView.setImageDrawable(image);
				}
				}
				break;

			case NUMBER_VIEW_TYPE : {
				textView = (TextView)convertView.findViewById(R.id.OptionsItem_Number);
				if (textView != null) {
					textView.setText("= " + field.getValue());
					textView.setTextColor(textColor);
				}
				}
				break;

			// Title rows return early and never touch the second line.
			case TITLE_VIEW_TYPE : 
				if (textView != null) {
					textView.setTextColor(textColor);
					textView.setTextColor(theme.getListHeaderTextColor());
				}
				convertView.setBackgroundColor(theme.getListHeaderBackgroundColor());
				return convertView;

			default :
				// Covers two-line field rows: custom fields show their own text, titled fields
				// show the title of the current value, and the rest show the raw integer.
				int titleIds[] = field.getValueTitles();
				if (field.isCustom()) {
					subtitle = field.getValueText();

				} else if (titleIds != null)
					subtitle = mGame.mActivity.getString(field.getValueTitle());
				else
					subtitle = Integer.toString(field.getValue());
				break;
			}
		}

		// A null or empty subtitle, such as a blank author, collapses the second line with GONE so
		// no empty line is drawn.
		textView = (TextView)convertView.findViewById(R.id.OptionsItem_SecondName);
		if (textView != null) {
			textView.setTextColor(textColor);
			if ((subtitle == null) || (subtitle.length() == 0))
				textView.setVisibility(View.GONE);
			else {
				textView.setVisibility(View.VISIBLE);
				textView.setText(subtitle);
			}
		}

		return convertView;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.unregisterObserver(observer);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowID) {
		// The fixed rows are edited as free text in an OK/Cancel dialog; each case installs a
		// listener that writes to the matching game property.
		if (position < FIRST_FIELD_INDEX) {
			LayoutInflater inflater = LayoutInflater.from(mGame.mActivity);
			View editView = inflater.inflate(R.layout.text_editor, null);
			EditText textEditor = (EditText)editView.findViewById(R.id.TextEditor);
			if (textEditor == null)
				return;

			textEditor.setTextColor(mActivity.getUiTheme().getTextColor());

			EditorOkListener listener = null;

			switch (position) {
			case GAME_NAME_INDEX : 
				listener = new EditorOkListener(textEditor) {
					@Override
					protected void setText(String text) {
						mGame.setName(text);
					}
				};
				textEditor.setText(mGame.getName());
				break;

			case AUTHOR_INDEX :
				listener = new EditorOkListener(textEditor) {
					@Override
					protected void setText(String text) {
						mGame.setAuthor(text);
					}
				};
				// Input type hints only shape the keyboard; the text is not validated here.
				textEditor.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
				textEditor.setText(mGame.getAuthor());
				break;

			case COMMENT_INDEX :
				listener = new EditorOkListener(textEditor) {
					@Override
					protected void setText(String text) {
						mGame.setComment(text);
					}
				};
				textEditor.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				textEditor.setText(mGame.getComment());
				break;
			}

			// Positions below FIRST_FIELD_INDEX always hit one of the three cases, so listener is
			// set by this point.
			Dialog.showViewWithOkCancel(mActivity, TEXT_LABEL_IDS[position], editView, listener);
			return;
		}

		final EditorField field = mFields.get(position - FIRST_FIELD_INDEX);
		// Title rows are also disabled, so this only guards stray clicks.
		if (field.getName() == null)
			return;

		if (field.isCustom()) {
			field.editCustomValue(this);
			return;
		}

		if (field.isBoolField()) {
			// Flips 0/1, then re-queries the game's fields, because the set of available fields is
			// rebuilt from the game after the change.
			field.setValue(field.getBoolValue() ? 0 : 1);
			rebuildFieldList();
			return;
		}

		// Choices are either the value titles or every integer from min to max.
		int titleIds[] = field.getValueTitles();
		final int first = field.getMin();

		String fieldItems[];
		if (titleIds != null) {
			final int n = titleIds.length;

			fieldItems = new String[n];
			for (int i = 0; i < n; i++)
				fieldItems[i] = mGame.mActivity.getString(titleIds[i]);

		} else {
			// For example, min 1 and max 4 give n = 4 items: "1", "2", "3", "4".
			final int n = field.getMax() - first + 1;
			fieldItems = new String[n];
			for (int i = 0; i < n; i++)
				fieldItems[i] = Integer.toString(first + i);
		}

		String title = field.getTitle();
		if (title == null)
			title = mGame.mActivity.getString(field.getTitleId());

		// The checked index is value minus min; value 3 with min 1 checks index 2, and
		// FieldChangeListener adds min back.
		Dialog.showSingleChoiceItems(mActivity, title, fieldItems, field.getValue() - first, new FieldChangeListener(field));
	}

	/**
	 * Refills mFields from the game, then notifies observers and redraws visible rows so changed
	 * values and added or removed fields appear.
	 */
	void rebuildFieldList() {
		mGame.getAvailableFields(mFields);
		mDataSetObservable.notifyChanged();
		mListView.invalidateViews();
	}

	/**
	 * Holds the dialog's EditText so the OK handler can read the typed text; subclasses decide
	 * which game property receives it.
	 */
	private abstract static class EditorOkListener implements Dialog.OnButtonClickListener {
		private final EditText mEditor;

		EditorOkListener(EditText editor) {
			mEditor = editor;
		}

		/**
		 * Only button 0 applies the text. The text is trimmed, so whitespace-only input is stored
		 * as an empty string.
		 */
		@Override
		public void onDialogButtonClicked(int item) {
			// 0 is the OK button
			if (item == 0) 
				setText(mEditor.getText().toString().trim());
		}

		protected abstract void setText(String text);
	}

	private class FieldChangeListener implements Dialog.OnItemClickListener {
		private final EditorField	mField;

		FieldChangeListener(EditorField field) {
			mField = field;
		}

		@Override
		public void onDialogItemClicked(int item) {
			// Converts the dialog index back to a field value, the inverse of the offset used when
			// showing the list; e.g. index 2 with min 1 stores 3.
			mField.setValue(item + mField.getMin());
			rebuildFieldList();
		}
	}
}
