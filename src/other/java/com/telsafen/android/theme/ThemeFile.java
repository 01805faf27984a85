/*
 * Stores a user theme as an XML file in the app's private storage. store writes the current global
 * Theme values as one element per ThemeGroup, with one attribute per entry. load resets every
 * entry to its default and then parses the file through ThemeLoader. The display name is the
 * filename without its extension, and themes sort by that name.
 */
package com.telsafen.android.theme;

import android.content.Context;

import com.telsafen.android.ui.BaseGameActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ThemeFile extends ThemeLoader implements ThemeData, Comparable<ThemeFile> {
  final static String ROOT_TAG = "Theme";

  public final static String THEME_EXT = ".theme";

  private final BaseGameActivity activity;
  private final String filename;
  private final String name;

  public ThemeFile(BaseGameActivity activity, String filename) {
    this.activity = activity;
    this.filename = filename;
    int ext_pos = filename.lastIndexOf('.');
    // "dark.theme" gives "dark"; a leading dot (ext_pos 0) or no dot keeps the whole filename.
    name = (ext_pos > 0? filename.substring(0, ext_pos) : filename);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getFilename() {
    return filename;
  }

  /**
   * This overloads equals rather than overriding Object.equals, so collections and hash maps do
   * not use it.
   */
  public boolean equals(ThemeFile theme) {
    return filename.equals(theme.filename);
  }

  public boolean equals(File file) {
    return file.getName().equals(filename);
  }

  @Override
  public boolean isEditable() {
    return true;
  }

  @Override
  public int compareTo(ThemeFile theme) {
    return name.compareTo(theme.name);
  }

  @Override
  public void delete() {
    activity.deleteFile(filename);
  }


  /**
   * Writes the current global Theme values, not a re-read of this file, under the new name;
   * returns null on failure and leaves the old file in place.
   */
  public ThemeFile rename(String new_name) {
    ThemeFile dest = new ThemeFile(activity, new_name + THEME_EXT);

    if (dest.store()) {
      // The old file is removed only when the name actually changed, otherwise the file just
      // written would be deleted.
      if (!dest.equals(this))
        delete();
      return dest;
    }

    return null;
  }

  @Override
  public boolean store() {
    StringBuilder buffer = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<");
    buffer.append(ROOT_TAG);
    // The flag is written only when set; ThemeLoader treats a missing attribute as false.
    if (Theme.OLD_THEME.getBoolean()) {
      buffer.append(' ');
      buffer.append(Theme.OLD_THEME.attr.TAG);
      buffer.append("=\"1\"");
    }
    buffer.append('>');

    for (ThemeGroup group : ThemeGroup.values()) {
      buffer.append("\n\t<");
      buffer.append(group.TAG);

      for (Theme theme : Theme.values()) {
        if (theme.key == group) {
          buffer.append("\n\t\t");
          buffer.append(theme.attr.TAG);
          buffer.append("=\"");
          switch (theme.attr.TYPE) {
            case COLOR:
              buffer.append('#');
              // Hex is written without padding, e.g. 0xFF00FF00 becomes "#ff00ff00" and 0 becomes
              // "#0"; ThemeLoader accepts any number of digits.
              buffer.append(Integer.toHexString(theme.getColor()));
              break;
            case BOOLEAN:
              buffer.append((theme.getBoolean() ? '1' : '0'));
              break;
            case SIZE:
            case TEXT_SIZE:
              buffer.append(theme.getSize());
              break;
          }
          buffer.append("\"");
        }
      }
      buffer.append(" />");
    }

    buffer.append("\n</");
    buffer.append(ROOT_TAG);
    buffer.append('>');

    // The old file is removed before writing, and a failed write deletes any partial output.
    activity.deleteFile(filename);

    try (FileOutputStream output = activity.openFileOutput(filename,Context.MODE_PRIVATE)) {
      output.write(buffer.toString().getBytes(StandardCharsets.UTF_8));
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      activity.deleteFile(filename);
      return false;
    }
  }

  @Override
  public boolean load() {
    // Defaults come first so entries missing from the file do not keep values from the previous
    // theme.
    for (Theme theme : Theme.values())
      theme.restoreDefault();

    try (FileInputStream input = activity.openFileInput(filename)) {
      return load(input);
    } catch (IOException e) {
      e.printStackTrace();
    }

    return false;
  }
}
