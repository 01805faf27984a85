/*
 * Lets the user browse directories and pick one as the backup folder. One object is the list
 * adapter, the row click handler and the OK/Cancel listener. show inflates the layout and binds
 * this object to it. setFolder moves to a folder: it saves the folder and its parent, lists its
 * subfolders and redraws the list. When a parent exists, row 0 is an "up" row and the other rows
 * are subfolders shifted by one. Clicking a row only moves to that folder; OK reports the folder
 * shown at that moment.
 */
package com.telsafen.android.ui.options;

import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.Dialog;
import com.telsafen.android.ui.GameActivity;

import java.io.File;
import java.io.FileFilter;

class SelectFolderDialog implements ListAdapter, AdapterView.OnItemClickListener, Dialog.OnButtonClickListener {

    @SuppressWarnings({"WeakerAccess", "unused"})
    interface Listener {
        void onFolderSelected(@NonNull File folder);
    }

    private final GameActivity mActivity;
    private final Listener mListener;
    /**
     * Navigation stops here: at this folder no "up" row is offered.
     */
    private final File mStorageRoot;
    private final ListView mList;
    private final TextView mTextView;
    private final Drawable mUpIcon;
    private final Drawable mFolderIcon;

    private File mFolder;
    /**
     * Null when there is no up row, either at mStorageRoot or when getParentFile returns null at
     * the file system root.
     */
    private File mParentFolder;
    /**
     * Null when listFiles fails, for example when the folder cannot be read; every reader treats
     * null as no subfolders.
     */
    private File [] mElements;

    private SelectFolderDialog(@NonNull GameActivity activity, @NonNull Listener listener, @NonNull File folder, @NonNull View container) {
        mStorageRoot = Environment.getExternalStorageDirectory();
        mActivity = activity;
        mListener = listener;

        int textColor = mActivity.getUiTheme().getTextColor();

        mTextView = container.findViewById(R.id.FolderSelect_Text);
        mTextView.setTextColor(textColor);

        mList = container.findViewById(R.id.FolderSelect_List);
        mList.setAdapter(this);
        mList.setOnItemClickListener(this);

        mUpIcon = Utils.INSTANCE.loadIcon(activity, R.drawable.icon_up, textColor);
        mFolderIcon = Utils.INSTANCE.loadIcon(activity, R.drawable.tab_icon_tree, textColor);

        setFolder(folder);
    }

    static void show(@NonNull GameActivity activity, @NonNull Listener listener, @NonNull File backupRoot) {
        View view = LayoutInflater.from(activity).inflate(R.layout.folder_select, null);
        SelectFolderDialog selector = new SelectFolderDialog(activity, listener, backupRoot, view);
        Dialog dialog = new Dialog(activity, true);
        dialog.setTitle(R.string.select_backup_folder);
        dialog.setView(view);
        dialog.setButtons(android.R.string.ok, android.R.string.cancel, selector);
        dialog.show();
    }

    private void setFolder(@NonNull File folder) {
        mFolder = folder;
        mTextView.setText(Utils.INSTANCE.getPath(folder, mStorageRoot));

        if (folder.equals(mStorageRoot))
            mParentFolder = null;
        else
            mParentFolder = folder.getParentFile();

        // Only directories pass the filter; plain files never appear as rows.
        mElements = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (!file.isDirectory())
                    return false;

                String name = file.getName();
                return !name.equals(".") && !name.equals("..");
            }
        });

        // The data-set observer methods below are empty, so observers are never told of changes;
        // the list is redrawn directly here instead.
        mList.invalidateViews();
    }

    /**
     * Observers are ignored; setFolder refreshes the list with invalidateViews instead.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public int getCount() {
        int elmCount = mElements != null ? mElements.length : 0;
        // Example: with a parent and three subfolders this returns 4; at the storage root with
        // none it returns 0.
        return mParentFolder != null ? elmCount + 1 : elmCount;
    }

    @Override
    public Object getItem(int position) {
        if (position == 0 && mParentFolder != null)
            return mParentFolder;

        if (mElements == null)
            return null;

        // Moves past the up row. Example: with a parent, position 2 maps to mElements[1].
        if (mParentFolder != null)
            position--;

        return position >= 0 && position < mElements.length ? mElements[position] : null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are only positions; they are not stable because every move to a new folder
        // replaces the rows.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so the text colour and icon are set again on every call.
        if (convertView == null)
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.list_game_item_view, null);

        ImageView iconView = convertView.findViewById(R.id.SelectGameItem_Icon);
        TextView textView = convertView.findViewById(R.id.SelectGameItem_Text);
        textView.setTextColor(mActivity.getUiTheme().getTextColor());

        // Uses the same mapping as getItem: row 0 is the up row and the others are shifted by one.
        if (mParentFolder != null) {
            if (position == 0) {
                textView.setText(Utils.INSTANCE.getPath(mParentFolder, mStorageRoot));
                iconView.setImageDrawable(mUpIcon);
                return convertView;
            }
            position--;
        }
        iconView.setImageDrawable(mFolderIcon);

        if ((mElements != null) && (position >= 0) && (position < mElements.length))
            textView.setText(mElements[position].getName());
        return convertView;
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
        return getCount() == 0;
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A click only moves to another folder; nothing is reported to the listener until OK.
        if (mParentFolder != null) {
            if (position == 0) {
                setFolder(mParentFolder);
                return;
            }
            position--;
        }

        if ((mElements != null) && (position >= 0) && (position < mElements.length))
            setFolder(mElements[position]);
    }

    /**
     * mFolder is whichever folder was last shown, not the folder the dialog opened with.
     */
    @Override
    public void onDialogButtonClicked(int buttonNumber) {
        // button 0 is OK
        if ((buttonNumber == 0) && (mListener != null) && (mFolder != null))
            mListener.onFolderSelected(mFolder);
    }
}
