/*
 * Tracks an activity's current theme and lists the available ones: built-ins first, then files in
 * the app's files directory ending in ".theme", sorted by name. loadThemeFile restores the choice
 * saved in settings. setCurrentTheme loads a theme, falls back to the default built-in on failure,
 * and saves the choice. store writes the current theme back.
 */
package com.telsafen.android.theme;

import com.telsafen.android.ui.GameActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.Locale;
import java.util.Vector;

public class ThemeManager {

	  private final GameActivity activity;
	  private ThemeData currentTheme;

    public ThemeManager(GameActivity dActivity) {
      activity = dActivity;
    }

    public void loadThemeFile() {
			currentTheme = activity.mSettings.getThemeFile(activity);
			if (currentTheme != null)
				currentTheme.load();
		}

    public void getThemes(Vector<ThemeData> themes) {
      themes.clear();
      for (int i = 0; i < BuiltinTheme.THEME_COUNT; i++)
        themes.add(new BuiltinTheme(activity, i));
      themes.addAll(getAllFiles());
    }

    /**
     * Only regular Theme files are listed; BuiltinTheme entries are added separately by getThemes.
     */
    private Vector<ThemeFile> getAllFiles() {
      Vector<ThemeFile> files = new Vector<>();
      ThemeFilenameFilter filter = new ThemeFilenameFilter();
      File dir = activity.getFilesDir();
      
      if (dir != null) {
        File[] themes = dir.listFiles(filter);
        if (themes != null)
          for (File file : themes)
            files.add(new ThemeFile(activity, file.getName()));
      }
        
      Collections.sort(files);
      
      return files;
    }

    public ThemeData getCurrentTheme() {
      // The default is created lazily, without calling load.
      if (currentTheme == null)
        currentTheme = new BuiltinTheme(activity, BuiltinTheme.DEFAULT_THEME);
      return currentTheme;
    }

    public void setCurrentTheme(ThemeData theme) {
      // A failed load may have changed some values already, so loading the default resets every
      // entry before the choice is saved.
      if (theme != null && theme.load())
        currentTheme = theme;
      else {
        currentTheme = new BuiltinTheme(activity, BuiltinTheme.DEFAULT_THEME);
        currentTheme.load();
      }
      activity.mSettings.setThemeFile(currentTheme);
    }
    
    private final static class ThemeFilenameFilter implements FilenameFilter {
    	
    	private final Locale locale = Locale.getDefault();

			@Override
			public boolean accept(File dir, String filename) {
	        // ".theme" alone is 6 characters, so at least one character must come before the
	        // extension; lowercasing lets ".THEME" match too.
	        if (filename.length() <= 6)
	            return false;
	        filename = filename.toLowerCase(locale);
	        return filename.endsWith(ThemeFile.THEME_EXT);
			}
    }

	/**
	 * For built-in themes store returns false; the result is ignored either way.
	 */
	public void store() {
		if (currentTheme != null)
      currentTheme.store();
	}

}
