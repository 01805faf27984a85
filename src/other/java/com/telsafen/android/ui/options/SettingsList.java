/*
 * Presents a page of settings as a list, acting as its own list adapter and click handler.
 * Subclasses register items as on/off flags, choice popups or custom entries, and each item reads
 * and writes its value in the activity's Settings under its key. Tapping a flag toggles the stored
 * boolean. Tapping a choice item opens a single-choice dialog whose pick stores the matching int,
 * and tapping a custom item calls onCustomItemClick. The changedBooleanKey and changedIntKey hooks
 * are called after each stored change.
 */
package com.telsafen.android.ui.options;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.solitaires.R;
import com.telsafen.android.solitaires.Settings;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.BaseActivityPage;
import com.telsafen.android.ui.LaunchActivity;
import com.telsafen.android.ui.popup.MenuPopupItem;

import java.util.Vector;

public class SettingsList extends BaseActivityPage implements ListAdapter, AdapterView.OnItemClickListener {

	/**
	 * Items in display order; the list position is the index into this vector and is also returned
	 * as the item id.
	 */
	private final Vector<SettingsListItem> mItems = new Vector<SettingsListItem>();
	protected final ListView mListView;
	/**
	 * Holds only the last registered observer; unregistering a different observer leaves it in
	 * place.
	 */
	private DataSetObserver mObserver = null;

	public SettingsList(LaunchActivity activity, int nameId) {
		super(activity, R.layout.list_page, nameId);

		mListView = (ListView) getPageView().findViewById(R.id.ListPage_List);
		mListView.setAdapter(this);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		SettingsListItem item = mItems.get(position);
		// Type 0 is a flag item with no choice names; type 1 covers choice and custom items, whose
		// names array is set even if empty. This keeps recycled views on the matching layout.
		return item.mItemNames == null ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SettingsListItem item = mItems.get(position);
		// A recycled view is reused as is; because view types split on the same test, it already
		// has the layout this item needs.
		if (convertView == null)
			convertView = LayoutInflater.from(mActivity).inflate(
					item.mItemNames != null ? R.layout.options_item
							: R.layout.options_flag_item, null);

		TextView text_view = (TextView) convertView
				.findViewById(R.id.OptionsItem_Name);
		if (text_view != null) {
			text_view.setText(item.mName);
			text_view.setTextColor(Theme.NORMAL_TEXT_COLOR.getColor());
		}
		
		// Each lookup is null-checked, so a layout without this text view is skipped; the second
		// line is hidden when the item has no secondary text.
		text_view = (TextView) convertView.findViewById(R.id.OptionsItem_SecondName);
		if (text_view != null) {
			text_view.setTextColor(Theme.NORMAL_TEXT_COLOR.getColor());
			if (item.mSecondText != null) {
				text_view.setVisibility(View.VISIBLE);
				text_view.setText(item.mSecondText);
			} else
				text_view.setVisibility(View.GONE);
		}
	
		if (item.mItemNames == null) {
			ImageView checkbox = (ImageView) convertView
					.findViewById(R.id.OptionsItem_Flag);

			if (checkbox != null) {
				Settings settings = mActivity.mSettings;
				// The checkbox image follows the stored boolean, read with the item's default
				// passed to getBoolean.
				checkbox.setImageResource(settings.getBoolean(item.mKey,
						item.mDefaultBool) ? R.drawable.btn_check_on
						: R.drawable.btn_check_off);
			}
		}

		return convertView;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mObserver = observer;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (mObserver == observer)
			mObserver = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		SettingsListItem item = mItems.get(position);
		Settings settings = mActivity.mSettings;

		if (item.mItemNames == null) {
			// Reads with the same default as getView, so the toggle flips what the user sees, then
			// redraws all rows so the checkbox updates.
			boolean flag = settings.getBoolean(item.mKey, item.mDefaultBool);
			settings.putBoolean(item.mKey, !flag);
			changedBooleanKey(item.mKey, !flag);
			mListView.invalidateViews();

		} else {
			if (item.mItemNames.length != 0) {
				// Converts the stored value into its position in mItemValues for the dialog's
				// checked row; with values {10, 20, 30} and a stored 20, the checked row is 1.
				int current = settings.getInt(item.mKey, item.mDefaultValue);
				for (int i = 0; i < item.mItemValues.length; i++)
					if (current == item.mItemValues[i]) {
						current = i;
						break;
					}

				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(item.mName);

				// The listener is made per dialog and bound to this item, so the pick is written
				// to this item's key.
				builder.setSingleChoiceItems(item.mItemNames, current,
						new ChoiceItemListener(item));
				builder.setCancelable(true);
				AlertDialog dialog = builder.show();
				dialog.setCanceledOnTouchOutside(true);
			} else {
				// An item with an empty names array, as added by addCustomItem, opens no popup and
				// is passed to the hook by key.
				onCustomItemClick(item.mKey);
			}
		}
		
	}

	protected void onCustomItemClick(String key) {
	}

	protected void addFlagItem(String key, int name_id, int second_name_id, boolean default_bool) {
		mItems.add(new SettingsListItem(mActivity, key, name_id, second_name_id, default_bool));
	}

	protected void addFlagItem(String key, int name_id, boolean default_bool) {
		mItems.add(new SettingsListItem(mActivity, key, name_id, 0, default_bool));
	}

	protected void addPopupItem(String key, int name_id, int second_name_id, int[] item_name_ids,
			int[] item_values, int default_value) {
		mItems.add(new SettingsListItem(mActivity, key, name_id, second_name_id,
				item_name_ids, item_values, default_value));
	}

	/**
	 * Without explicit values, each choice stores its own index: the first name stores 0, the
	 * second 1 and so on.
	 */
	protected void addPopupItem(String key, int name_id, int second_name_id, int[] item_name_ids,
			int default_value) {
		mItems.add(new SettingsListItem(mActivity, key, name_id, second_name_id, item_name_ids,
				default_value));
	}

	protected void addCustomItem(String key, int name_id, int second_name_id) {
		// A zero-length names array, not null, marks a custom item: it gets the choice layout but
		// opens no dialog.
		mItems.add(new SettingsListItem(mActivity, key, name_id, second_name_id, new int[0], 0));
	}

	protected void addCustomItem(String key, int name_id) {
		mItems.add(new SettingsListItem(mActivity, key, name_id, 0, new int[0], 0));
	}

	public void changedBooleanKey(String key, boolean new_value) {
	}

	public void changedIntKey(String key, int new_value) {
	}
	
	/**
	 * Only the first item with a matching key is changed; the new text appears the next time that
	 * row's view is built.
	 */
	public void setSecondText(String key, String text) {
		for (SettingsListItem item : mItems) 
			if (item.mKey.equals(key)) {
				item.mSecondText = text;			
				break;
			}
	}

	private class ChoiceItemListener implements DialogInterface.OnClickListener {
		private final SettingsListItem mItem;

		public ChoiceItemListener(SettingsListItem item) {
			mItem = item;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Indexes outside the values array are ignored; a valid pick is stored, reported
			// through changedIntKey and closes the dialog.
			if (which >= 0 && which < mItem.mItemValues.length) {
				mActivity.mSettings.putInt(mItem.mKey,
						mItem.mItemValues[which]);
				changedIntKey(mItem.mKey, mItem.mItemValues[which]);
				dialog.dismiss();
			}
		}
	}

	private static final class SettingsListItem {
		final String mKey;
		final String mName;
		String mSecondText;
		final boolean mDefaultBool;
		final String[] mItemNames;
		final int[] mItemValues;
		final int mDefaultValue;

		private SettingsListItem(Context context, String key, int name_id, int second_name_id, boolean default_bool,
				int[] item_name_ids, int[] item_values, int default_value) {
			super();
			mKey = key;
			mName = context.getString(name_id);
			// A second_name_id of zero means no secondary line, which getView then hides.
			mSecondText = (second_name_id != 0) ? context.getString(second_name_id) : null;
			mDefaultBool = default_bool;

			// Choice values default to each name's index and are then overwritten by item_values
			// up to the shorter length; three names with values {5, 7} give {5, 7, 2}.
			if (item_name_ids != null) {
				final int count = item_name_ids.length;
				mItemNames = new String[count];
				mItemValues = new int[count];
				for (int i = 0; i < count; i++) {
					mItemNames[i] = context.getString(item_name_ids[i]);
					mItemValues[i] = i;
				}

				if (item_values != null)
					for (int i = 0; i < count && i < item_values.length; i++)
						mItemValues[i] = item_values[i];
			} else {
				mItemNames = null;
				mItemValues = null;
			}

			mDefaultValue = default_value;
		}

		SettingsListItem(Context context, String key, int name_id, int second_name_id,
				boolean default_bool) {
			this(context, key, name_id, second_name_id, default_bool, null, null, 0);
		}

		SettingsListItem(Context context, String key, int name_id, int second_name_id,
				int[] item_name_ids, int[] item_values, int default_value) {
			this(context, key, name_id, second_name_id, false, item_name_ids, item_values,
					default_value);
		}

		SettingsListItem(Context context, String key, int name_id, int second_name_id, int[] item_name_ids, int default_value) {
			this(context, key, name_id, second_name_id, false, item_name_ids, null, default_value);
		}

	}
	
	@Override
	public void applyTheme() {
		super.applyTheme();
		mListView.setCacheColorHint(Theme.NORMAL_COLOR.getColor());
		mListView.invalidateViews();
		// The highlight selector is only set on Honeycomb and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			mListView.setSelector(new ColorDrawable(Theme.HIGHLIGHT_COLOR.getColor()));
	}
	
	@Override
	public MenuPopupItem[] getMenu() {
		return OptionsMainPage.MENU_ITEMS;
	}
}
