/*
 * Holds every adjustable theme setting as a mutable enum entry, each tagged with a ThemeGroup and
 * a ThemeAttribute. Boolean and color entries keep their value in intValue, and size entries keep
 * theirs in size along with a min, max and step. Each entry keeps its constructor value as the
 * default that restoreDefault brings back. The entries are singletons, so their values are global
 * state read directly by drawing code such as HighlightDrawer.
 */
package com.telsafen.android.theme

enum class Theme {
	/**
	 * The only entry with no group; it is a boolean that defaults to false.
	 */
	OLD_THEME(null, ThemeAttribute.OLD_THEME, false),
	HIGHLIGHT_COLOR(ThemeGroup.HIGHLIGHT, ThemeAttribute.COLOR, 0, true),
	HIGHLIGHT_BORDER_COLOR(ThemeGroup.HIGHLIGHT, ThemeAttribute.BORDER_COLOR, 0xff00ff00.toInt(), true),
	HIGHLIGHT_BORDER(ThemeGroup.HIGHLIGHT, ThemeAttribute.BORDER, 1f, 1f, 8f, 0.2f),
	HIGHLIGHT_RADIUS(ThemeGroup.HIGHLIGHT, ThemeAttribute.RADIUS, 3f, 0f, 16f, 0.2f),
	HIGHLIGHT_TEXT_COLOR(ThemeGroup.HIGHLIGHT, ThemeAttribute.TEXT_COLOR, 0xff00ff00.toInt(), false),
	POPUP_COLOR(ThemeGroup.POPUP, ThemeAttribute.COLOR, 0xd0202020.toInt(), true),
	POPUP_TEXT_COLOR(ThemeGroup.POPUP, ThemeAttribute.TEXT_COLOR, 0xfff0f0f0.toInt(), false),
	POPUP_TEXT_SIZE(ThemeGroup.POPUP, ThemeAttribute.TEXT_SIZE, 18f, 8f, 32f, 1f),
	POPUP_ICON_COLOR(ThemeGroup.POPUP, ThemeAttribute.ICON_COLOR, 0xff10e010.toInt(), false, 1),
	POPUP_DISABLED_TEXT_COLOR(ThemeGroup.POPUP, ThemeAttribute.DISABLED_COLOR, 0xff808080.toInt(), false),
	POPUP_BORDER(ThemeGroup.POPUP, ThemeAttribute.BORDER, 1f, 1f, 8f, 0.2f),
	POPUP_BORDER_COLOR(ThemeGroup.POPUP, ThemeAttribute.BORDER_COLOR, 0xfff0f0f0.toInt(), true),
	POPUP_RADIUS(ThemeGroup.POPUP, ThemeAttribute.RADIUS, 4f, 0f, 8f, 0.2f),
	POPUP_PADDING(ThemeGroup.POPUP, ThemeAttribute.PADDING, 12f, 4f, 32f, 1f),
	POPUP_CALLOUT(ThemeGroup.POPUP, ThemeAttribute.CALLOUT, 16f, 8f, 48f, 1f),
	POPUP_SEPARATOR(ThemeGroup.POPUP, ThemeAttribute.SEPARATOR, 0xff707070.toInt(), false),
	TOOLBAR_COLOR(ThemeGroup.TOOLBAR, ThemeAttribute.COLOR, 0xc0303030.toInt(), true, 1),
	TOOLBAR_FIRST_COLOR(ThemeGroup.TOOLBAR, ThemeAttribute.FIRST_COLOR, 0xc0808080.toInt(), true, 2),
	TOOLBAR_SECOND_COLOR(ThemeGroup.TOOLBAR, ThemeAttribute.SECOND_COLOR, 0xc0000000.toInt(), true, 2),
	TOOLBAR_TEXT_COLOR(ThemeGroup.TOOLBAR, ThemeAttribute.TEXT_COLOR, 0xfff0f0f0.toInt(), false),
	TOOLBAR_ICON_COLOR(ThemeGroup.TOOLBAR, ThemeAttribute.ICON_COLOR, 0xff10e010.toInt(), false, 1),
	TOOLBAR_DISABLED_TEXT_COLOR(ThemeGroup.TOOLBAR, ThemeAttribute.DISABLED_COLOR, 0xff808080.toInt(), false),
	TOOLBAR_TEXT_SIZE(ThemeGroup.TOOLBAR, ThemeAttribute.TEXT_SIZE, 10f, 8f, 32f, 1f),
	CARDS_COLOR(ThemeGroup.CARDS, ThemeAttribute.COLOR, 0xffffffff.toInt(), false),
	CARDS_HIGHLIGHT(ThemeGroup.CARDS, ThemeAttribute.HIGHLIGHT_COLOR, 0xfffff47f.toInt(), true),
	CARDS_BORDER_COLOR(ThemeGroup.CARDS, ThemeAttribute.BORDER_COLOR, 0xff0000ff.toInt(), true),
	CARDS_BORDER(ThemeGroup.CARDS, ThemeAttribute.BORDER, 1f, 1f, 8f, 0.2f),
	ARROW_WIDTH(ThemeGroup.ARROW, ThemeAttribute.LINE_WIDTH, 3f, 1f, 8f, 0.2f),
	ARROW_SIZE(ThemeGroup.ARROW, ThemeAttribute.LINE_END, 24f, 16f, 64f, 1f),
	ARROW_PRIMARY_COLOR(ThemeGroup.ARROW, ThemeAttribute.FIRST_COLOR, 0xffff0000.toInt(), false),
	ARROW_SECONDARY_COLOR(ThemeGroup.ARROW, ThemeAttribute.SECOND_COLOR, 0xffff00ff.toInt(), false),
	PACK_LABEL_COLOR(ThemeGroup.PACK_LABEL, ThemeAttribute.COLOR, 0xffffffff.toInt(), true),
	PACK_LABEL_TEXT_COLOR(ThemeGroup.PACK_LABEL, ThemeAttribute.TEXT_COLOR, 0xff000000.toInt(), false),
	PACK_LABEL_TEXT_SIZE(ThemeGroup.PACK_LABEL, ThemeAttribute.TEXT_SIZE, 16f, 8f, 32f, 1f),
	PACK_LABEL_BORDER(ThemeGroup.PACK_LABEL, ThemeAttribute.BORDER, 2f, 1f, 8f, 0.2f),
	PACK_LABEL_BORDER_COLOR(ThemeGroup.PACK_LABEL, ThemeAttribute.BORDER_COLOR, 0xff0000ff.toInt(), true),
	PACK_LABEL_RADIUS(ThemeGroup.PACK_LABEL, ThemeAttribute.RADIUS, 6f, 0f, 16f, 0.2f),
	PACK_LABEL_PADDING(ThemeGroup.PACK_LABEL, ThemeAttribute.PADDING, 3f, 1f, 8f, 0.5f);

	/**
	 * Cleared to null by restoreDefault; nothing in this enum sets it otherwise.
	 */
	var path:String? = null

	val key: ThemeGroup?
	val attr: ThemeAttribute

	private var intValue: Int
	private val defaultInt: Int

	/**
	 * A plain var, so min, max and step are not enforced when it is assigned.
	 */
	var size: Float
	private val defaultFloat: Float

	val min: Float
	val max: Float
	val step: Float

	/**
	 * Tells setColor whether to keep the caller's alpha byte.
	 */
	val isHasAlpha: Boolean
	/**
	 * A bit mask (1, 2, or 3 for both) tested by isHidden; the shorter constructors set it to 3.
	 */
	private val themeType: Int

	/**
	 * Boolean entry: true is stored as 1 and false as 0 in intValue, and the size fields are left
	 * at zero.
	 */
	constructor(key: ThemeGroup?, attr: ThemeAttribute, value: Boolean) {
		this.key = key
		this.attr = attr
		intValue = if (value) 1 else 0
		defaultInt = if (value) 1 else 0
		size = 0f
		defaultFloat = 0f
		max = 0f
		min = 0f
		step = 1f
		isHasAlpha = false
		themeType = 3
	}

	constructor(key: ThemeGroup?, attr: ThemeAttribute, color: Int, hasAlpha: Boolean) {
		this.key = key
		this.attr = attr
		intValue = color
		defaultInt = color
		size = 0f
		defaultFloat = 0f
		max = 0f
		min = 0f
		step = 1f
		isHasAlpha = hasAlpha
		themeType = 3
	}

	constructor(key: ThemeGroup?, attr: ThemeAttribute, color: Int, hasAlpha: Boolean, themeType: Int) {
		this.key = key
		this.attr = attr
		intValue = color
		defaultInt = color
		size = 0f
		defaultFloat = 0f
		max = 0f
		min = 0f
		step = 1f
		isHasAlpha = hasAlpha
		this.themeType = themeType
	}

	/**
	 * Size entry: intValue stays 0, so getColor returns 0 and getBoolean returns false.
	 */
	constructor(key: ThemeGroup?, attr: ThemeAttribute, value: Float, min: Float, max: Float, step: Float) {
		this.key = key
		this.attr = attr
		intValue = 0
		defaultInt = 0
		size = value
		defaultFloat = value
		this.min = min
		this.max = max
		this.step = step
		isHasAlpha = false
		themeType = 3
	}

	fun getColor(): Int {
		return intValue
	}

	fun setColor(color: Int) {
		// Without alpha the top byte is forced to ff, so 0x00123456 is stored as 0xff123456 and is
		// fully opaque.
		intValue = if (isHasAlpha) color else color or -0x1000000
	}

	fun getBoolean(): Boolean {
		return intValue != 0
	}

	fun setBoolean(value: Boolean) {
		intValue = if (value) 1 else 0
	}

	fun setBoolean(value: Int) {
		// Any nonzero int counts as true and is stored as 1.
		intValue = if (value != 0) 1 else 0
	}

	val isHidden: Boolean
		get() {
			// The bit to test is 2 when OLD_THEME is on and 1 when it is off. With themeType 3
			// the entry is never hidden; with themeType 1 it is hidden while OLD_THEME is on.
			val type = if (OLD_THEME.getBoolean()) 2 else 1
			return themeType and type == 0
		}

	fun restoreDefault() {
		// Resets both intValue and size and clears path, whatever kind of entry this is.
		intValue = defaultInt
		size = defaultFloat
		path = null
	}

}
