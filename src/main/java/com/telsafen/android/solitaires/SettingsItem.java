/*
 * Declares the app's boolean settings, each with a preference key, a default value and optional
 * name and comment string resources; a resource id of 0 means that text is absent, and its getter
 * returns null.
 */
package com.telsafen.android.solitaires;

import android.content.Context;

import com.telsafen.android.solitairelib.R;

public enum SettingsItem {

	MIRROR_LAYOUT("MirrorLayout", R.string.pref_text_mirror, 0, false); 
	
	public final String mKey;
	public final boolean mDefaultBoolean;
	private final int mNameId;
	private final int mCommentId;
	
	private SettingsItem(String key, int name_id, int comment_id, boolean default_value) {
		mKey = key;
		mDefaultBoolean = default_value;
		mNameId = name_id;
		mCommentId = comment_id;
	}
	
	public String getName(Context context) {
		return (mNameId == 0) ? null : context.getString(mNameId);
	}
	
	public String getComment(Context context) {
		return (mCommentId == 0) ? null : context.getString(mCommentId);
	}
}
