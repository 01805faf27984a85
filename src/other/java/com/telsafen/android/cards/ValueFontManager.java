/*
 * Keeps the list of fonts offered for rank labels and the persisted choice. Ids 0 to 4 are the
 * built-in system typefaces; ids from 5 on are the .ttf files found in /system/fonts, sorted by
 * name. A system font is saved as its id. A file font is saved as the out-of-range id 5 plus its
 * path, so the choice is restored by path even if the sorted list shifts. Lookups by id outside
 * both ranges fall back to the default typeface or an empty name.
 */
package com.telsafen.android.cards;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;

import com.telsafen.android.solitaires.R;
import com.telsafen.android.solitaires.Settings;
import com.telsafen.android.ui.MainActivity;

import java.io.File;
import java.util.Collections;
import java.util.Vector;

public class ValueFontManager {
	public static final String VALUE_FONT_KEY = "VALUE_FONT";
	
	private static final String VALUE_FONT_PATH_KEY = "VALUE_FONT_PATH";
	
	/**
	 * Entries with a name resource of 0 show the fixed English name instead of a translated one.
	 */
	private enum SystemFont {
		DEFAULT(Typeface.DEFAULT,R.string.default_font,"Default"),
		DEFAULT_BOLD(Typeface.DEFAULT_BOLD,R.string.bold_font,"Bold"),
		MONOSPACE(Typeface.MONOSPACE,0,"Monospace"),
		SANS_SERIF(Typeface.SANS_SERIF,0,"Sans serif"),
		SERIF(Typeface.SERIF,0,"Serif");
		
		final Typeface mTypeface;
		private final int mNameId;
		private final String mName;
		
		private SystemFont(Typeface typeface, int nameId, String name) {
			mTypeface = typeface;
			mNameId = nameId;
			mName = name;
		}
		
		String getName(Context context) {
			return (mNameId != 0) ? context.getString(mNameId) : mName;
		}
	}
	
	private static class TtfFont implements Comparable<TtfFont> {
		final Typeface mFont;
		final String mName;
		final String mPath;
		
		TtfFont(File file) {
			mFont = Typeface.createFromFile(file);
			mPath = file.getAbsolutePath();
			String name = file.getName(); 
			// Drops the four-character extension.
			name = name.substring(0,name.length() - 4);
			mName = name.replace(' ', ' '); 
		}

		@Override
		public int compareTo(@NonNull TtfFont font) {
			return mName.compareTo(font.mName);
		}
	}
	
	private final MainActivity mActivity;
	private final TtfFont [] mTtfFonts;
	private Typeface mCurrent;
	private int mCurrentId;
	
	public ValueFontManager(MainActivity activity) {
		mActivity = activity;
		
		String ttfPath = null;
		int id = mActivity.mSettings.getInt(VALUE_FONT_KEY,0);
		SystemFont[] systemFontList = SystemFont.values();
		// An out-of-range stored id marks a file font, so the saved path is matched after
		// scanning; if it is not found, the default system font stays.
		if (id < 0 || id >= systemFontList.length) {
			mCurrent = systemFontList[0].mTypeface;
			mCurrentId = 0;
			ttfPath = mActivity.mSettings.getString(VALUE_FONT_PATH_KEY);
		}
		else {
			mCurrent = systemFontList[id].mTypeface;
			mCurrentId = id;
		}
				
		Vector<TtfFont> fonts = new Vector<>();
		for (File file: (new File("/system/fonts")).listFiles()) {
			String fileName = file.getName();
			// Files whose loading throws are skipped.
			if (!file.isDirectory() && fileName.substring(fileName.length() - 4).equalsIgnoreCase(".ttf"))
				try  {
					fonts.add(new TtfFont(file)); 
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		mTtfFonts = new TtfFont[fonts.size()];
		if (mTtfFonts.length > 0) {
			Collections.sort(fonts);
			fonts.toArray(mTtfFonts);
			if (ttfPath != null) {
				// File font ids continue after the system fonts, so the first file is id 5.
				int fontId = systemFontList.length;
				for (TtfFont font: mTtfFonts) {
					if (ttfPath.equals(font.mPath)) {
						mCurrent = font.mFont;
						mCurrentId = fontId;
						return;	
					}
					fontId++;
				}
			}
		}
	}
	
	public int getCount() {
		// Number of ids, system fonts first.
		return SystemFont.values().length + mTtfFonts.length;
	}
	
	public Typeface getCurrent() {
		return mCurrent;
	}
	
	public int getCurrentId(){
		return mCurrentId; 
	}
	
	public String getCurrentName() {
		return getNameById(mCurrentId);
	}
	
	public Typeface getFontById(int id) {
		SystemFont[] systemFontList = SystemFont.values();
		if (id >= 0 && id < systemFontList.length)
			return systemFontList[id].mTypeface;
		
		id -= systemFontList.length;
		if (id >= 0 && id < mTtfFonts.length)
			return mTtfFonts[id].mFont;
		
		return Typeface.DEFAULT;
	}
	
	public String [] getFontNames() {
		SystemFont[] systemFontList = SystemFont.values();
		String [] names = new String [systemFontList.length + mTtfFonts.length];
		int id = 0;
		for (SystemFont font: systemFontList) {
			names[id] = font.getName(mActivity);
			id++;
		}
		for (TtfFont font: mTtfFonts) {
			names[id] = font.mName;
			id++;
		}
		return names;
	}
	
	public String getNameById(int id) {
		SystemFont[] systemFontList = SystemFont.values();
		if (id >= 0 && id < systemFontList.length)
			return systemFontList[id].getName(mActivity); 
		
		id -= systemFontList.length;
		if (id >= 0 && id < mTtfFonts.length)
			return mTtfFonts[id].mName;

		return "";
	}
	
	/**
	 * Negative and too-large ids are ignored, leaving the current choice and settings untouched.
	 */
	public void setCurrentId(int id) {
		if (id < 0)
			return;

		Settings setting = mActivity.mSettings;
		SystemFont[] systemFontList = SystemFont.values();
		if (id < systemFontList.length) {
			mCurrent = systemFontList[id].mTypeface;
			mCurrentId = id;
			setting.putInt(VALUE_FONT_KEY,id);
			// Clearing the path stops a later start from restoring a file font.
			setting.remove(VALUE_FONT_PATH_KEY);
		}
		else {
			id -= systemFontList.length;
			if (id < mTtfFonts.length) {
				TtfFont ttfFont = mTtfFonts[id];
				mCurrent = ttfFont.mFont;
				mCurrentId = id + systemFontList.length;
				// Storing the system-font count makes the stored id out of range, which the
				// constructor reads as a cue to match the path.
				setting.putInt(VALUE_FONT_KEY,systemFontList.length);
				setting.putString(VALUE_FONT_PATH_KEY,ttfFont.mPath);
			}
		}
	}
}
