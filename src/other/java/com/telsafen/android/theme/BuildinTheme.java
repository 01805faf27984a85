/*
 * Describes the two built-in, read-only themes by index; store and delete do nothing, and the file
 * name is '*' plus the index, such as "*1".
 */
package com.telsafen.android.theme;

import android.content.Context;

import com.telsafen.android.solitaires.R;

import java.io.IOException;
import java.io.InputStream;

public class BuildinTheme extends ThemeLoader implements ThemeData {
	
  public static final int DEFAULT_DARK_THEME = 0;
  public static final int LIGHT_THEME = 1;
  public static final int THEME_COUNT = 2;
  
  public static final char MARKER = '*';
  private final int mThemeIndex;
  private final Context mContext;
  
  public BuildinTheme(Context context, int index) {
    mContext = context;
    mThemeIndex = index;
  }

  @Override
  public String getName() {
		// An index other than the two themes gives null.
		switch (mThemeIndex) {
			case DEFAULT_DARK_THEME: return mContext.getString(R.string.theme_default);
			case LIGHT_THEME: return mContext.getString(R.string.theme_light);
		}
		
		return null;
	}

  @Override
  public String getFilename() {
    return MARKER + Integer.toString(mThemeIndex);
  }

  @Override
  public boolean isEditable() {
    return false;
  }

  @Override
  public boolean store() {
    return false;
  }

  @Override
  public void delete() { }

  @Override
  public boolean load() {
    switch (mThemeIndex) {

      // The default dark theme needs no file: every Theme value is restored to its default.
      case DEFAULT_DARK_THEME: {
        for (Theme theme: Theme.values())
          theme.restoreDefault();
        return true;
      }

      case LIGHT_THEME : {
        // The light theme is parsed from the light.theme asset by the inherited loader; a read
        // error is logged and load returns false, as it does for an unknown index.
        try {
          InputStream input = mContext.getAssets().open("light.theme");
          boolean res = load(input);
          input.close();
          return res;
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      } break;
    }

    return false;
  }

}
