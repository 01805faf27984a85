/*
 * Home-screen shortcut widget built on ShortcutWidgetBase and given LaunchActivity's class.
 */
package com.telsafen.android.solitaires

import com.telsafen.android.ui.LaunchActivity
import com.telsafen.android.widget.ShortcutWidgetBase

class ShortcutWidget : ShortcutWidgetBase(LaunchActivity::class.java)
