/*
 * Supplies the rows and click handling for the dialog shown when a game has no moves left,
 * offering a new game, a restart or an undo. show inflates the layout, attaches one instance as
 * both adapter and click listener, and keeps the dialog so a click can close it. Undo is offered
 * but drawn disabled when nothing can be undone.
 */
package com.telsafen.android.ui;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.GamePlay;

public class NoMovesLeftMenu implements ListAdapter, AdapterView.OnItemClickListener {
	private static final Command[] mCommands = {Command.START, Command.RESTART, Command.UNDO};

	private final GamePlay mGame;
	private Dialog mDialog;

	public static void show(GamePlay game) {

		final GameActivity activity = game.getActivity();

		NoMovesLeftMenu menu = new NoMovesLeftMenu(game);

		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.no_moves_left, null);
		ListView list = view.findViewById(R.id.noMovesLeftList);
		if (list != null) {
			list.setAdapter(menu);
			list.setOnItemClickListener(menu);
		}

		// Stored after the list is wired; onItemClick checks for null in case a click arrives
		// before this assignment.
		menu.mDialog = Dialog.showView(activity, null, view, null);
	}

	private NoMovesLeftMenu(GamePlay game) {
		mGame = game;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Undo can be disabled, so not every row is always enabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only the UNDO row depends on game state; START and RESTART are always enabled.
		return (mCommands[position] != Command.UNDO) || mGame.moves.isUndoAvailable();
	}

	/**
	 * The command list is fixed, so observers are never notified and registration is ignored.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {}

	@Override
	public int getCount() {
		return mCommands.length;
	}

	@Override
	public Object getItem(int position) {
		return mCommands[position];
	}

	@Override
	public long getItemId(int position) {
		// Each row id is its command's id; hasStableIds relies on this.
		return mCommands[position].id;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final GameActivity activity = mGame.getActivity();
		final UiTheme theme = activity.getUiTheme();
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(activity);
			view = inflater.inflate(R.layout.list_game_item_view, null);
		}

		boolean enabled = isEnabled(position);

		// Disabled rows use the disabled text color for both the label and the icon tint.
		int textColor = enabled?theme.getTextColor():theme.getDisabledTextColor();

		TextView text = view.findViewById(R.id.SelectGameItem_Text);
		if (text != null) {
			text.setText(mCommands[position].textId);
			text.setTextColor(textColor);
		}

		ImageView icon = view.findViewById(R.id.SelectGameItem_Icon);
		if (icon != null) {
			if (enabled) {
				icon.setImageDrawable(mCommands[position].getIcon(activity, theme.getIconColor()));
			} else {
				icon.setImageDrawable(mCommands[position].getIcon(activity, theme.getDisabledTextColor()));
			}
		}

		return view;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The dialog closes before the command runs, so any confirmation question opens on its
		// own.
		if (mDialog != null)
			mDialog.dismiss();

		final GameActivity activity = mGame.getActivity();
		switch (mCommands[position]) {
			case START:
				// Confirmation is asked only when the DEADEND_START_CONFIRMATION setting is true;
				// it defaults to false.
				if (activity.mSettings.getBoolean("DEADEND_START_CONFIRMATION", false)) {
					Dialog.showQuestion(activity, R.string.start_question, which -> {
						// Only answer 0 runs the action; any other answer leaves the game
						// unchanged.
						if (which == 0)
							mGame.startAfterDeadEnd();
					});
				} else {
					mGame.startAfterDeadEnd();
				}
				break;
			case RESTART:
				if (activity.mSettings.getBoolean("DEADEND_START_CONFIRMATION", false)) {
					Dialog.showQuestion(activity, R.string.restart_question, which -> {
						if (which == 0)
							mGame.restart();
					});
				} else {
					mGame.restart();
				}
				break;
			case UNDO:
				// Routed through the game's general command handler, unlike START and RESTART,
				// which call dedicated methods.
				mGame.doCommand(Command.UNDO, null);
				break;
		}
	}
}
