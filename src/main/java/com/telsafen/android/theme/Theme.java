/*
 * Holds the one global set of theme settings: each constant pairs a group and an attribute with a
 * current value and a fixed default. Colours and booleans live in intValue, sizes in floatValue
 * with an editing range, and a path in stringValue. Loaders call restoreDefault on every constant
 * and then overwrite the values, so all readers see whichever theme was loaded last. The OLD_THEME
 * flag, read through isHidden, decides which constants apply in the current mode.
 */
package com.telsafen.android.theme;

public enum Theme {

  //General
  OLD_THEME(null,ThemeAttribute.OLD_THEME,false),

  //Highlight
  HIGHLIGHT_COLOR(ThemeGroup.HIGHLIGHT,ThemeAttribute.COLOR,0,true),
  /**
   * Defaults are stored directly, not through setColor, so entries without alpha must already
   * carry 0xFF in their default; HIGHLIGHT_COLOR's default 0 with alpha allowed is fully
   * transparent.
   */
  HIGHLIGHT_BORDER_COLOR(ThemeGroup.HIGHLIGHT,ThemeAttribute.BORDER_COLOR,0xFF00FF00,true),
  /**
   * The int arguments widen to float and pick the size constructor: default 1, range 1 to 8, step
   * 0.2.
   */
  HIGHLIGHT_BORDER(ThemeGroup.HIGHLIGHT,ThemeAttribute.BORDER,1,1,8,0.2f),
  HIGHLIGHT_RADIUS(ThemeGroup.HIGHLIGHT,ThemeAttribute.RADIUS,3,0,16,0.2f),
  HIGHLIGHT_TEXT_COLOR(ThemeGroup.HIGHLIGHT,ThemeAttribute.TEXT_COLOR,0xFF00FF00,false),

  //Popup menu & dialog
  POPUP_COLOR(ThemeGroup.POPUP,ThemeAttribute.COLOR,0xD0202020,true),
  POPUP_TEXT_COLOR(ThemeGroup.POPUP,ThemeAttribute.TEXT_COLOR,0xFFF0F0F0,false),
  POPUP_TEXT_SIZE(ThemeGroup.POPUP,ThemeAttribute.TEXT_SIZE,18,8,32,1.0f),
  /**
   * The fifth argument limits the entry to one mode; isHidden tests it against OLD_THEME.
   */
  POPUP_ICON_COLOR(ThemeGroup.POPUP,ThemeAttribute.ICON_COLOR,0xFF10E010,false,Theme.NEW_THEME_ONLY),
  POPUP_DISABLED_TEXT_COLOR(ThemeGroup.POPUP,ThemeAttribute.DISABLED_COLOR,0xFF808080,false),
  POPUP_BORDER(ThemeGroup.POPUP,ThemeAttribute.BORDER,1,1,8,0.2f),
  POPUP_BORDER_COLOR(ThemeGroup.POPUP,ThemeAttribute.BORDER_COLOR,0xFFF0F0F0,true),
  POPUP_RADIUS(ThemeGroup.POPUP,ThemeAttribute.RADIUS,4,0,8,0.2f),
  POPUP_PADDING(ThemeGroup.POPUP,ThemeAttribute.PADDING,12,4,32,1.0f),
  POPUP_CALLOUT(ThemeGroup.POPUP,ThemeAttribute.CALLOUT,16,8,48,1.0f),
  POPUP_SEPARATOR(ThemeGroup.POPUP,ThemeAttribute.SEPARATOR,0xFF707070,false),

  //Toolbar
  TOOLBAR_COLOR(ThemeGroup.TOOLBAR,ThemeAttribute.COLOR,0xC0303030,true, Theme.NEW_THEME_ONLY),
  TOOLBAR_FIRST_COLOR(ThemeGroup.TOOLBAR,ThemeAttribute.FIRST_COLOR,0xC0808080,true, Theme.OLD_THEME_ONLY),
  TOOLBAR_SECOND_COLOR(ThemeGroup.TOOLBAR,ThemeAttribute.SECOND_COLOR,0xC0000000,true, Theme.OLD_THEME_ONLY),
  TOOLBAR_TEXT_COLOR(ThemeGroup.TOOLBAR,ThemeAttribute.TEXT_COLOR,0xFFF0F0F0,false),
  TOOLBAR_ICON_COLOR(ThemeGroup.TOOLBAR,ThemeAttribute.ICON_COLOR,0xFF10E010,false,Theme.NEW_THEME_ONLY),
  TOOLBAR_DISABLED_TEXT_COLOR(ThemeGroup.TOOLBAR,ThemeAttribute.DISABLED_COLOR,0xFF808080,false),
  TOOLBAR_TEXT_SIZE(ThemeGroup.TOOLBAR,ThemeAttribute.TEXT_SIZE,10,8,32,1.0f),

  //Cards
  CARDS_COLOR(ThemeGroup.CARDS,ThemeAttribute.COLOR,0xFFFFFFFF,false),
  CARDS_HIGHLIGHT(ThemeGroup.CARDS,ThemeAttribute.HIGHLIGHT_COLOR,0xFFFFF47F,true),
  CARDS_BORDER_COLOR(ThemeGroup.CARDS,ThemeAttribute.BORDER_COLOR,0xFF0000FF,true),
  CARDS_BORDER(ThemeGroup.CARDS,ThemeAttribute.BORDER,1,1,8,0.2f),

  //Arrow
  ARROW_WIDTH(ThemeGroup.ARROW,ThemeAttribute.LINE_WIDTH,3,1,8,0.2f),
  ARROW_SIZE(ThemeGroup.ARROW,ThemeAttribute.LINE_END,24,16,64,1.0f),
  ARROW_PRIMARY_COLOR(ThemeGroup.ARROW,ThemeAttribute.FIRST_COLOR,0xFFFF0000,false),
  ARROW_SECONDARY_COLOR(ThemeGroup.ARROW,ThemeAttribute.SECOND_COLOR,0xFFFF00FF,false),

  //Pack label
  PACK_LABEL_COLOR(ThemeGroup.PACK_LABEL,ThemeAttribute.COLOR,0xFFFFFFFF,true),
  PACK_LABEL_TEXT_COLOR(ThemeGroup.PACK_LABEL,ThemeAttribute.TEXT_COLOR,0xFF000000,false),
  PACK_LABEL_TEXT_SIZE(ThemeGroup.PACK_LABEL,ThemeAttribute.TEXT_SIZE,16,8,32,1.0f),
  PACK_LABEL_BORDER(ThemeGroup.PACK_LABEL,ThemeAttribute.BORDER,2,1,8,0.2f),
  PACK_LABEL_BORDER_COLOR(ThemeGroup.PACK_LABEL,ThemeAttribute.BORDER_COLOR,0xFF0000FF,true),
  PACK_LABEL_RADIUS(ThemeGroup.PACK_LABEL,ThemeAttribute.RADIUS,6,0,16,0.2f),
  PACK_LABEL_PADDING(ThemeGroup.PACK_LABEL,ThemeAttribute.PADDING,3,1,8,0.5f);


  public final static float TEXT_SIZE = 18.0f;
  /**
   * These are bit flags: ALL_THEMES is NEW_THEME_ONLY | OLD_THEME_ONLY (1 | 2 = 3), so an entry
   * with it matches both modes.
   */
  public final static int ALL_THEMES = 3;
  public final static int NEW_THEME_ONLY = 1;
  public final static int OLD_THEME_ONLY = 2;

  public final ThemeGroup key;
  public final ThemeAttribute attr;

  /**
   * Holds an ARGB colour for colour entries or 0/1 for boolean entries, depending on which
   * constructor built the constant.
   */
  private int intValue;
  private final int defaultInt;
  private String stringValue;
  private float floatValue;
  private final float defaultFloat;

  private final float min;
  private final float max;
  private final float step;
  private final boolean hasAlpha;
  private final int themeType;

  /**
   * Only OLD_THEME uses this constructor; true becomes 1 and false becomes 0 in the int slot.
   */
  Theme(ThemeGroup key, ThemeAttribute attr, boolean defValue) {
    this.key = key;
    this.attr = attr;
    intValue = defaultInt = (defValue? 1 : 0);
    floatValue = defaultFloat = 0;
    min = max = 0;
    step = 1;
    hasAlpha = false;
    themeType = ALL_THEMES;
  }

  Theme(ThemeGroup key, ThemeAttribute attr, int defValue, boolean hasAlpha) {
    this.key = key;
    this.attr = attr;
    intValue = defaultInt = defValue;
    floatValue = defaultFloat = 0;
    min = max = 0;
    step = 1;
    this.hasAlpha = hasAlpha;
    themeType = ALL_THEMES;
  }

  Theme(ThemeGroup key, ThemeAttribute attr, int defValue, boolean hasAlpha, int themeType) {
    this.key = key;
    this.attr = attr;
    intValue = defaultInt = defValue;
    floatValue = defaultFloat = 0;
    min = max = 0;
    step = 1;
    this.hasAlpha = hasAlpha;
    this.themeType = themeType;
  }

  /**
   * min, max and step describe the editing range only; setSize does not clamp to them.
   */
  Theme(ThemeGroup key, ThemeAttribute attr, float defValue, float min, float max, float step) {
    this.key = key;
    this.attr = attr;
    intValue = defaultInt = 0;
    floatValue = defaultFloat = defValue;
    this.min = min;
    this.max = max;
    this.step = step;
    hasAlpha = false;
    themeType = ALL_THEMES;
  }

  /**
   * There is no default path, so the path is always cleared to null.
   */
  public void restoreDefault() {
    intValue = defaultInt;
    floatValue = defaultFloat;
    stringValue = null;
  }

  public int getColor() {
    return intValue;
  }

  public boolean getBoolean() {
    return intValue != 0;
  }

  /**
   * Without alpha the top byte is forced opaque, e.g. 0x00102030 becomes 0xFF102030; entries with
   * alpha keep the value as given.
   */
  public void setColor(int value) {
    intValue = (hasAlpha? value : (value | 0xFF000000));
  }

  /**
   * Any non-zero value counts as true, e.g. 5 is stored as 1.
   */
  public void setBoolean(int value) {
    intValue = (value == 0? 0 : 1);
  }

  public void setBoolean(boolean value) {
    intValue = (value? 1 : 0);
  }

  public String getPath() {
    return stringValue;
  }

  public void setPath(String value) {
    stringValue = value;
  }

  public float getSize() {
    return floatValue;
  }

  public void setSize(float value) {
    floatValue = value;
  }

  public float getMin() {
    return min;
  }

  public float getMax() {
    return max;
  }

  public float getStep() {
    return step;
  }

  public boolean isHasAlpha() {
    return hasAlpha;
  }

  /**
   * Example: with OLD_THEME true the mode is 2; TOOLBAR_COLOR has type 1, so 2 & 1 = 0 and it is
   * hidden, while an ALL_THEMES entry (3) is never hidden.
   */
  public boolean isHidden() {
    int theme_type = (OLD_THEME.getBoolean()? OLD_THEME_ONLY : NEW_THEME_ONLY);
    return (theme_type & themeType) == 0;
  }
}
