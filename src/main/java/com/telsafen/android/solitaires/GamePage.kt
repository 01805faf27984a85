/*
 * Hosts a running game in a page built from the game_view layout, for subclasses to specialise.
 * The constructor looks up the title, toolbar and game area, but the game is wired in only when
 * init() is called later: toolbar buttons, the game view and toolbar commands routed to the game.
 * updateCards() only raises a flag, and the next onVisible() rebuilds card data once and clears
 * it. The page also computes its system bar colour, decides on fullscreen for small landscape
 * screens and shows the cards settings page at most once.
 */
package com.telsafen.android.solitaires

import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.view.KeyEvent
import android.view.View
import com.telsafen.android.settings.Flag
import com.telsafen.android.solitairelib.R
import com.telsafen.android.theme.Theme
import com.telsafen.android.ui.GameActivity
import com.telsafen.android.ui.GameActivityPage
import com.telsafen.android.ui.GameViewGroup
import com.telsafen.android.ui.StatisticsView
import com.telsafen.android.ui.Title
import com.telsafen.android.ui.Toolbar
import com.telsafen.android.ui.options.CardsPage
import kotlin.math.sqrt

abstract class GamePage(activity: GameActivity, game: Game) : GameActivityPage(activity, R.layout.game_view) {
    val game: Game
    val titleView: Title
    val toolbar: Toolbar
    val gameView: GameView
    val gameID: Int

    /**
     * Loaded from the CARDS_SETTINGS_SHOWN flag each time showCardsSettings() runs, so the stored
     * flag, not this field, decides whether the page appears.
     */
    private var isCardsSettingsShown = false

    init {
        this.game = game
        titleView = pageView.findViewById(R.id.GameTitle)
        toolbar = pageView.findViewById(R.id.GameToolbar)
        gameView = pageView.findViewById(R.id.GameArea)
        gameID = game.gameID
    }

    /**
     * Must run after construction, because the constructor only looks up views and does not attach
     * the game to them.
     */
    open fun init() {
        game.initToolbar(toolbar)
        gameView.setGame(game, true)
        toolbar.commandListener = game
        (pageView.findViewById(R.id.GameViewGroup) as GameViewGroup).requestLayout()
        // Deferred to the activity's queue so the safe rectangle is read later; when getSafeRect()
        // gives null, no extra layout is requested.
        activity.post {
            val safeRect = activity.getSafeRect()
            if (safeRect != null)
                updateSafeRect(pageView, safeRect)
        }
    }

    override fun updateSafeRect(pageView: View, rect: Rect) {
        (pageView.findViewById(R.id.GameViewGroup) as GameViewGroup).requestLayout()
    }

    override fun onVisible() {
        titleView.onThemeChanged()
        toolbar.onThemeChanged()
        // Set by updateCards(); the flag is cleared only after the redraw, so card data is rebuilt
        // at most once per request.
        if (isUpdateCards)
            game.updateCardData()
        game.correctAndRedrawIfNeed()
        isUpdateCards = false
        pageView.findViewById<View>(R.id.BackgroundView).invalidate()

        // The statistics view is optional in the layout; it is laid out again only when present
        // and visible.
        val statisticsView = pageView.findViewById(R.id.GameViewStatistics) as StatisticsView?
        if ((statisticsView != null) && (statisticsView.visibility == View.VISIBLE))
            statisticsView.requestLayout()
    }

    open fun resetBackKeyTime() {
    }

    /**
     * Only landscape screens under 7 inches diagonal count: for example, 1920x1080 pixels at 440
     * dpi gives about 4.36 by 2.45 inches, a diagonal near 5.0, so the result is true. Portrait or
     * square screens always give false.
     */
    override val isFullscreen: Boolean get() {
        val metrics = activity.resources.displayMetrics

        if (metrics.widthPixels > metrics.heightPixels) {
            val wInch = metrics.widthPixels / metrics.xdpi
            val hInch = metrics.heightPixels / metrics.ydpi
            val inch = sqrt((wInch * wInch + hInch * hInch).toDouble())
            if (inch < 7.0)
                return true
        }
        return false
    }

    open fun setFullscreen(fullscreen: Boolean) {
    }

    override val systemBarColor: Int get() {
        // On this SDK level and above the bar is always black and the toolbar colour is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
            return Color.BLACK

        var toolColor = Theme.TOOLBAR_COLOR.getColor()
        val alpha = Color.alpha(toolColor)
        if (alpha < 255) {
            // blend the translucent toolbar colour over the background colour
            val backColor = if (activity.getBackground().isGradient)
                activity.getBackground().color1
            else
                Color.BLACK
            // Integer alpha blend per channel: toolbar red 200 at alpha 128 over black gives
            // (200*128 + 0*127)/255 = 100.
            val r = (Color.red(toolColor) * alpha + Color.red(backColor) * (255 - alpha)) / 255
            val g = (Color.green(toolColor) * alpha + Color.green(backColor) * (255 - alpha)) / 255
            val b = (Color.blue(toolColor) * alpha + Color.blue(backColor) * (255 - alpha)) / 255
            toolColor = Color.argb(255, r, g, b)
        }
        // Each channel is darkened to four fifths, so a blended red of 100 becomes 80; the alpha
        // is always opaque.
        return Color.argb(255, Color.red(toolColor) * 4 / 5,
                Color.green(toolColor) * 4 / 5, Color.blue(toolColor) * 4 / 5)
    }

    private var isUpdateCards = false

    fun updateCards() {
        isUpdateCards = true
    }

    /**
     * Marks the layout for correction, applied by a later correctAndRedrawIfNeed(), and sets the
     * play toolbar's buttons again.
     */
    fun updateLayout() {
        game.needCorrect()
        if (game is GamePlay)
            game.updateToolbarButtons()
    }

    /**
     * Converts the toolbar-local centre to the parent's coordinates by adding the toolbar's left
     * and top offsets.
     */
    fun getToolbarButtonCenter(buttonNumber: Int, pos: Point) {
        toolbar.getButtonCenter(buttonNumber, pos)
        pos.x += toolbar.left
        pos.y += toolbar.top
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only keys other than back reset the back-key timing.
        if (keyCode != KeyEvent.KEYCODE_BACK)
            resetBackKeyTime()
        return super.onKeyDown(keyCode, event)
    }

    fun showCardsSettings() {
        val settings = activity.settings
        isCardsSettingsShown = settings.get(Flag.CARDS_SETTINGS_SHOWN)
        if (!isCardsSettingsShown) {
            isCardsSettingsShown = true

            // Stored before checking whether the page can be shown, so the prompt is spent even
            // when the page is disabled or the rank size has changed.
            settings.set(Flag.CARDS_SETTINGS_SHOWN, true)
            // Shown only while the card rank size is still at its default.
            if (CardsPage.isEnableCardsPage(activity) && (settings.cardRankSize == settings.defaultCardRankSize))
                activity.showPage(CardsPage(activity, null), true)
        }
    }
}
