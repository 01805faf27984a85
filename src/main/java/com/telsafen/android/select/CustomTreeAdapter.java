/*
 * Groups custom games for an expandable list. Group 0 holds the games flagged as the user's own,
 * and each later group holds the remaining games of one type. rebuildTree fills these groups from
 * the activity's game manager. It sorts the games inside each group and the type groups by name,
 * then notifies the registered observers. Every position-based getter maps group position 0 to the
 * own-games group and position n to catalog entry n-1. Child views show an icon and a title, and
 * outside group 0 they also show an author line.
 */
package com.telsafen.android.select;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsafen.android.custom.CustomGameInfo;
import com.telsafen.android.custom.CustomGameManager;
import com.telsafen.android.custom.CustomGameType;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.BaseActivity;

import java.util.Collections;
import java.util.Vector;

public class CustomTreeAdapter implements ExpandableListAdapter {
	private final BaseActivity mActivity;
	/**
	 * Always shown as group 0. It is kept outside mCatalog, so sorting the catalog never moves it.
	 * Its type is null.
	 */
	private final Group mMyGames;
	/**
	 * Type groups, in name order after a rebuild. List index i is group position i+1.
	 */
	private final Vector<Group> mCatalog = new Vector<Group>();
	/**
	 * Holds the observers the list view registers. All of them are notified at the end of each
	 * rebuild.
	 */
	private final DataSetObservable mObservers = new DataSetObservable();

	public CustomTreeAdapter(BaseActivity activity) {
		mActivity = activity;
		mMyGames = new Group(activity.getString(R.string.my_games), null);
		// Must run after mMyGames is assigned, because the rebuild fills it.
		rebuildTree();
	}

	/**
	 * The list is walked under its own lock, and sorting happens after the lock is released. A type
	 * group is created when the first game of that type is seen. Registered views are told that
	 * the tree changed.
	 */
	void rebuildTree() {
		// Both containers are emptied first, so calling rebuildTree again does not duplicate
		// games.
		mMyGames.mGames.clear();
		mCatalog.clear();

		CustomGameManager list = mActivity.getCustomGames();
		synchronized (list.getGames()) {
			// The label lets the inner search continue straight to the next game once the current
			// one has joined an existing group.
			gameLoop: for (CustomGameInfo game : list.getGames()) {
				if (game.getMyGame()) {
					mMyGames.mGames.add(game);
					continue;
				}

				CustomGameType type = game.getType();
				for (Group item : mCatalog) {
					// Types are matched by identity with a linear scan, so each type gets exactly
					// one group.
					if (item.mType == type) {
						item.mGames.add(game);
						continue gameLoop;
					}
				}

				Group item = new Group(mActivity.getString(type.getNameId()), type);
				item.mGames.add(game);
				mCatalog.add(item);
			}
		}

		Collections.sort(mMyGames.mGames);
		for (Group item : mCatalog) {
			Collections.sort(item.mGames);
		}
		// Groups are ordered by Group.compareTo, which compares display names.
		Collections.sort(mCatalog);
		mObservers.notifyChanged();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mObservers.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mObservers.unregisterObserver(observer);
	}

	@Override
	public int getGroupCount() {
		// One extra slot for the own-games group. With games of 3 types this returns 4, and with
		// no games at all it still returns 1.
		return mCatalog.size() + 1;
	}

	@Override
	public boolean isEmpty() {
		// Matches getGroupCount, which never returns less than 1.
		return false;
	}

	@Override
	public Object getGroup(int groupPosition) {
		if (groupPosition == 0)
			return mMyGames;
		else
			return mCatalog.get(groupPosition - 1);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group position p becomes id -(p+1): position 0 gives -1 and position 2 gives -3. Every
		// group id is therefore negative.
		return -(groupPosition + 1);
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mActivity);
			convertView = inflater.inflate(R.layout.tree_group, null);
		}

		// The cast requires the root of the tree_group layout to be a TextView.
		TextView title = (TextView) convertView;

		Group item = (groupPosition == 0) ? mMyGames : mCatalog.get(groupPosition - 1);
		if (item != null)
			title.setText(item.mName);

		title.setTextColor(mActivity.getUiTheme().getTextColor());
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Vector.get throws ArrayIndexOutOfBoundsException for a group position past the catalog.
		// That case is printed and reported as 0 children.
		try {
			Group item = (groupPosition == 0) ? mMyGames : mCatalog.get(groupPosition - 1);
			if (item != null)
				return item.mGames.size();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		return 0;
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		// The child id is passed through unchanged, so it stays the game id returned by
		// getChildId.
		return childId;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		CustomGameInfo customGame = (CustomGameInfo) getChild(groupPosition, childPosition);
		// Returns -1 when no game exists at that position.
		return (customGame != null) ? customGame.getId() : -1;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		try {
			// A bad group or child index is printed and yields null instead of throwing.
			Group item = (groupPosition == 0) ? mMyGames : mCatalog.get(groupPosition - 1);
			if (item != null)
				return item.mGames.get(childPosition);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mActivity);
			convertView = inflater.inflate(R.layout.custom_game_item_view, null);
		}

		CustomGameInfo customGame = (CustomGameInfo) getChild(groupPosition, childPosition);
		// With no game at the position, the recycled view is returned as it came in.
		if (customGame == null)
			return convertView;

		Drawable icon = customGame.getIcon(mActivity);
		// When the game has no icon, the image view keeps whatever drawable the recycled view
		// already had.
		if (icon != null) {
			ImageView image = (ImageView) convertView.findViewById(R.id.CustomGameItem_Icon);
			image.setImageDrawable(icon);
		}

		TextView title = (TextView) convertView.findViewById(R.id.CustomGameItem_Title);
		title.setText(customGame.getName());
		title.setTextColor(mActivity.getUiTheme().getTextColor());

		TextView author = (TextView) convertView.findViewById(R.id.CustomGameItem_Author);
		author.setTextColor(mActivity.getUiTheme().getTextColor());

		// Own games hide the author line. In other groups a blank or whitespace-only author is
		// shown as "-", giving the author label, ": " and "-".
		if (groupPosition == 0) {
			author.setVisibility(View.GONE);
		} else {
			author.setVisibility(View.VISIBLE);
			String text = customGame.getAuthor().trim();
			if (text.length() == 0) {
				text = "-";
			}
			author.setText(mActivity.getString(R.string.editor_author) + ": " + text);
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return groupId;
	}

	/**
	 * A named bucket of games. A type group carries its type, and the own-games group carries
	 * null.
	 */
	private static class Group implements Comparable<Group> {
		final String mName;
		final CustomGameType mType;
		final Vector<CustomGameInfo> mGames = new Vector<CustomGameInfo>();

		Group(String name, CustomGameType type) {
			mName = name;
			mType = type;
		}

		@Override
		public int compareTo(Group group) {
			// A case-sensitive comparison, so upper-case names sort before lower-case ones.
			return mName.compareTo(group.mName);
		}
	}
}
