/*
 * Shows an overlay that dims the whole view and draws a centred rounded panel. The panel holds a
 * title, a two-column table of game or puzzle statistics, an optional mini banner on top and a bar
 * of three buttons at the bottom. showVictory and showStatistics set the shared state, build the
 * rows with updateTable, size everything in resize and then fade the view in. onDraw only reads
 * the sizes and panelRect that resize stored, so resize must run again whenever the rows, banner
 * or view size change. Touches are mapped to regions by getRegion, and a click fires on release
 * only when the finger ends in the region where it went down. After the victory animation ends, an
 * interstitial ad and a sound may follow, and hide stops that sound.
 */
package com.telsafen.android.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.ContentResolver
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.telsafen.android.ads.AdManager
import com.telsafen.android.ads.AdProvider
import com.telsafen.android.ads.MiniBanner
import com.telsafen.android.custom.CustomGameEditor
import com.telsafen.android.select.SelectPuzzleNumber
import com.telsafen.android.settings.ColorKey
import com.telsafen.android.settings.EnumKey
import com.telsafen.android.settings.Flag
import com.telsafen.android.settings.IntKey
import com.telsafen.android.settings.TextKey
import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Command
import com.telsafen.android.solitaires.GamePlay
import com.telsafen.android.solitaires.Utils
import com.telsafen.android.storage.LostGame
import com.telsafen.android.storage.Statistics
import com.telsafen.android.ui.options.VictoryStylePage

import java.util.Vector
import kotlin.concurrent.thread
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

/**
 * Receives menu picks through doCommand as a Command.Listener, and interstitial-ready callbacks
 * from AdManager once loadAds has registered it.
 */
class StatisticsView :View, Command.Listener, AdManager.ReadyListener  {

    constructor(context: Context) :super(context)
    constructor(context: Context, attrs: AttributeSet) :super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :super(context, attrs, defStyleAttr)

    /**
     * True after showVictory and false after showStatistics. It selects the button labels and
     * click actions, whether the game timer resumes on hide, and whether an ad and the sound
     * follow the show animation.
     */
    var isVictory:Boolean = false
        private set

    /**
     * Hit areas returned by getRegion. PUZZLE_NUMBER and PUZZLE_COUNT are returned only while a
     * puzzle is shown (puzzleNumber >= 0).
     */
    private enum class Region {
        OUTSIDE,
        INSIDE,
        LEFT_BUTTON,
        RIGHT_BUTTON,
        CENTER_BUTTON,
        BANNER,
        PUZZLE_NUMBER,
        PUZZLE_COUNT
    }

    /**
     * Set by showVictory or showStatistics. While it is null nothing is drawn, and any touch hides
     * the view.
     */
    private var game:GamePlay? = null

    //Interface
    private var title:String = ""
    private var leftButton:String = ""
    private var rightButton:String = ""

    /**
     * Pixel text sizes. resize resets them from activity.scale and then lowers them one pixel at a
     * time until the text fits the view width.
     */
    private var titleTextSize = 22
    private var buttonTextSize = 18
    private var tableTextSize = 18
    private var bannerTitleSize = 18
    private var bannerTextSize = 14

    /**
     * Loaded once, on the first resize that has a game. While it is null, the centre button draws
     * a fallback character instead.
     */
    private var menuIcon: Drawable? = null

    /**
     * Region under the finger at ACTION_DOWN. It stays set until ACTION_UP or ACTION_CANCEL, which
     * reset it to OUTSIDE.
     */
    private var capture:Region? = null
    /**
     * True while the captured button or banner should be drawn highlighted. onDraw highlights only
     * the three buttons.
     */
    private var isPushed = false

    /**
     * VictorySound currently scheduled or playing. VictorySound.stop clears it only when it still
     * points to that instance.
     */
    private var sound:VictorySound? = null

    /**
     * One table row. An empty value makes onDraw draw the title in bold as a heading. An empty
     * title together with an empty value is a spacer row that the left-to-right layout skips.
     */
    private class TableLine(val title:String, val value:String) {

        constructor(context:Context, titleId:Int, value:String) : this(context.getString(titleId), value)

    }

    /**
     * Rows rebuilt by updateTable. resize measures them to get the column widths and the table
     * height.
     */
    private var table:Array<TableLine> = emptyArray()
    /**
     * Lost games loaded on a background thread by showVictory. Reads and writes are guarded by
     * synchronizing on this vector.
     */
    private val lostGames:Vector<LostGame> = Vector()

    /**
     * -1 shows the overall game statistics. A value of 0 or more is the zero-based puzzle shown,
     * which is displayed as number + 1. The puzzle picker can change it to a puzzle other than the
     * one being played.
     */
    private var puzzleNumber = -1

    //Table configuration
    private var titleHeight = 0f
    /**
     * Layout sizes in pixels, all written by resize. buttonsHeight is also the width of the square
     * centre button.
     */
    private var buttonsHeight = 0f
    private var maxTableHeight = 0f
    private var leftColumnWidth = 0f
    private var rightColumnWidth = 0f
    private var belowTableSpace = 0f
    /**
     * Index of the first row after the spacer row; the separator line is drawn through the middle
     * of the spacer. -1, or any value that is not positive, means no separator.
     */
    private var separator = -1

    /**
     * A value of 0 means no banner is drawn or hit-tested. resize sets it only when the banner
     * fits in the view height.
     */
    private var bannerHeight = 0f

    //Graphics
    private val panelRect = RectF()
    /**
     * The paint and path are reused by every draw and every resize. Each caller resets the paint
     * or overwrites the attributes it needs first.
     */
    private val paint: Paint
    private val path:Path

    private var banner: MiniBanner? = null

    /**
     * Height left for the title and the table once the banner and the button bar are subtracted
     * from the panel.
     */
    private fun getContentHeight():Float
        = panelRect.height() - bannerHeight - buttonsHeight

    /**
     * Top of the title. When the content area is taller than the title plus the full table, the
     * leftover is split evenly above and below. Example: content 500, title 60 and table 300 give
     * an offset of round(140 / 2) = 70.
     */
    private fun getContentY():Float  = panelRect.top + bannerHeight + getContentHeight().let {
        if (it > titleHeight + maxTableHeight)
            round((it - titleHeight - maxTableHeight) / 2f)
        else
            0f
    }

    /**
     * Row height. With enough room it is maxTableHeight / rows, for example 300 / 10 = 30.
     * Otherwise it is whatever height is left after the banner, title, buttons and
     * belowTableSpace, shared evenly among the rows. getRegion uses the same value, so hit areas
     * follow the drawn rows.
     */
    private fun getLineHeight():Float = round(getContentHeight().let {
        if (it > titleHeight + maxTableHeight)
            maxTableHeight / table.size
        else
            (panelRect.height() - bannerHeight - titleHeight - buttonsHeight - belowTableSpace) /  table.size
    })

    init {
        path = Path()

        paint = Paint()
    }

    /**
     * Builds the rows for the overall statistics or for the puzzle in puzzleNumber, reading them
     * fresh from storage. It also sets separator, so resize and a redraw must follow any call.
     */
    private fun updateTable(game:GamePlay) {
        val activity = game.activity
        // game.currentTime is converted from milliseconds to whole seconds for
        // Utils.secondsToString.
        val currentTime = (game.currentTime  / 1000L).toInt()

        val lines = Vector<TableLine>()
        if (puzzleNumber < 0) {
            val statistics = game.getStorage().getStatistics(game.gameID)

            lines.add(activity, R.string.wins_text, statistics.winsText)
            lines.add(activity, R.string.losses_text, statistics.lossesText)
            lines.add(activity, R.string.total_text, statistics.totalText)
            lines.add(activity, R.string.current_series, statistics.currentSeriesText)
            lines.add(activity, R.string.best_series, statistics.bestSeriesText)
            // The time of the game just won is listed only on victory and only when it is
            // positive.
            if (isVictory && (currentTime > 0))
                lines.add(activity, R.string.current_time, Utils.secondsToString(currentTime))
            lines.add(activity, R.string.best_time, statistics.bestTimeText)
            lines.add(activity, R.string.average_time, statistics.averageTimeText)
            separator = -1
        } else {
            val statistics = game.getStorage().getPuzzleStatistics(game.gameID, puzzleNumber)

            // The header row has an empty value, so it is drawn bold. In the puzzle layout it lies
            // inside getRegion's PUZZLE_NUMBER band, which opens the puzzle picker.
            lines.add(TableLine("${activity.getString(R.string.solitaire_puzzle)} #${puzzleNumber + 1} \u25BC", ""))
            // The current time and move count appear only when the shown puzzle is the one just
            // won, not when the picker has moved to another puzzle.
            if (isVictory && (puzzleNumber == game.puzzleNumber)) {
                lines.add(activity, R.string.current_time, Utils.secondsToString(currentTime))
                lines.add(activity, R.string.moves_count, game.moves.stepCount.toString())
            }
            if (statistics.playedTimes != 0) {
                if (statistics.playedTimes == 1) {
                    // With a single recorded play that is the win already listed above, repeating
                    // the same numbers as best values is skipped.
                    if (!isVictory || (puzzleNumber != game.puzzleNumber)) {
                        lines.add(activity, R.string.played_times, "1")
                        lines.add(activity, R.string.best_time, Utils.secondsToString(statistics.bestTime))
                        lines.add(activity, R.string.best_moves, statistics.bestMoves.toString())
                    }
                } else {
                    lines.add(activity, R.string.played_times, statistics.playedTimes.toString())
                    lines.add(activity, R.string.best_time, Utils.secondsToString(statistics.bestTime))
                    // averageTime and averageMoves are divided by playedTimes here, so storage
                    // holds them as sums. This branch runs only when playedTimes >= 2.
                    lines.add(activity, R.string.average_time, Utils.secondsToString(statistics.averageTime / statistics.playedTimes))
                    lines.add(activity, R.string.best_moves, statistics.bestMoves.toString())
                    lines.add(activity, R.string.average_moves, (statistics.averageMoves / statistics.playedTimes).toString())
                }
            } else {
                lines.add(activity, R.string.not_solved, " ")
            }
            // Spacer row; the separator line is drawn through its middle. Example: five rows
            // before it make the spacer index 5 and separator 6.
            lines.add(TableLine("","")) // Add empty line
            // separator is the index of the "all played puzzles" heading that is added next.
            separator = lines.size
            lines.add(activity, R.string.all_played_puzzles, "")
            // The count is tagged with the same marker as the header only when it is positive.
            // getRegion's PUZZLE_COUNT band covers the spacer, this heading and this row.
            lines.add(activity, R.string.solved_puzzles, if (statistics.solvedCount > 0) "${statistics.solvedCount} \u25BC" else "0")

            lines.add(activity, R.string.average_time, Utils.secondsToString(statistics.totalTime))
            lines.add(activity, R.string.average_moves, statistics.totalMoves.toString())
        }

        table = lines.toTypedArray()
    }

    /**
     * Shorthand that resolves a string resource through the activity and appends the row.
     */
    private fun Vector<TableLine>.add(activity:GameActivity, titleId:Int, value: String) {
        add(TableLine(activity, titleId, value))
    }

    /**
     * Starts or shows an interstitial for non-premium users once AdManager is initialized. In
     * background mode, NONE starts a load and READY shows the ad after 250 ms. Otherwise NONE or
     * NO_ADS start a load, and that case and LOADING both register this view as ready listener and
     * show a loading indicator. onInterstitialAdReady later hides the indicator.
     */
    private fun loadAds(activity:GameActivity) {
        if (activity.isPremium)
            return
        val adManager = activity.adManager
        if (!adManager.isInitialized)
            return

        if (adManager.isLoadAdsInBackground) {
            when (adManager.state) {
                AdManager.State.NONE -> adManager.loadInterstitialAd()
                AdManager.State.READY -> activity.postDelayed( { adManager.showInterstitialAd() }, 250L)
                else -> {}
            }
        } else {
            when (adManager.state) {
                AdManager.State.NONE, AdManager.State.NO_ADS -> {
                    adManager.loadInterstitialAd()
                    adManager.setReadyListener(this)
                    activity.showAdsLoading()
                }
                AdManager.State.LOADING -> {
                    adManager.setReadyListener(this)
                    activity.showAdsLoading()
                }
                else -> {}
            }
        }
    }

    /**
     * Shows the victory panel. When restore is true, the panel is laid out and shown at once at
     * full opacity, with no ads, no fade and so no sound. Otherwise ads are requested and the
     * fade-in starts.
     */
    fun showVictory(game:GamePlay, restore:Boolean) {
        this.game = game
        puzzleNumber = game.puzzleNumber
        isVictory = true

        val activity = game.activity
        title = activity.getString(R.string.win_message)

        leftButton = getVictoryLeftButtonText(activity)
        rightButton = activity.getString(R.string.start_button)

        updateTable(game)

        if (restore) {
            // Uses the current view size. Before the first layout the size is 0, so resize returns
            // at once and onSizeChanged does the layout later.
            resize(width, height)
            alpha = 1f
            visibility = View.VISIBLE
        } else {
            loadAds(activity)
            showAnimated(game)
        }

        // Lost games are reloaded only for non-puzzle games. The loader holds the lock for the
        // whole load, so getMoreItemIds, which reads under the same lock, waits for a load that is
        // in progress.
        lostGames.clear()
        if (puzzleNumber < 0) {
            thread {
                synchronized(lostGames) {
                    val list = LostGame.loadAll(activity, game.gameID)
                    if (list.isNotEmpty())
                        lostGames.addAll(list)
                }
            }
        }
    }

    /**
     * Label for the left victory button, picked from the VICTORY_LEFT_BUTTON setting. 1 gives
     * another solitaire. 2 gives a random solitaire when that is allowed and exit otherwise. Any
     * other value gives exit. onClickLeftButton makes the same choice.
     */
    private fun getVictoryLeftButtonText(activity:GameActivity):String
        = when(activity.settings.get(EnumKey.VICTORY_LEFT_BUTTON)) {
            1 -> activity.getString(R.string.another_solitaire)
            2 -> if (activity.allowRandomSolitaire)
                activity.getString(R.string.random_solitaire_button)
            else
                activity.getString(R.string.exit_button)
            else -> activity.getString(R.string.exit_button)
        }

    /**
     * Shows the statistics panel with clear and close buttons. No ads or sound follow, and hiding
     * it resumes the game timer.
     */
    fun showStatistics(game:GamePlay) {
        this.game = game
        puzzleNumber = game.puzzleNumber
        isVictory = false

        val activity = game.activity
        title = activity.getString(R.string.statistics)
        leftButton = activity.getString(R.string.clear_button)
        rightButton = activity.getString(R.string.close_button)

        updateTable(game)
        showAnimated(game)
    }

    /**
     * Returns a banner about old statistics only while the OLD_STATISTICS counter is below 3 and
     * the game has stored games (total > 0). Each banner returned increases the counter, so the
     * banner appears at most three times.
     */
    private fun oldStatisticsBanner(game:GamePlay):MiniBanner? {
        val count = game.activity.settings.get(IntKey.OLD_STATISTICS)
        if ((count >= 3) || (game.getStorage().getStatistics(game.gameID).total <= 0))
            return null

        game.activity.settings.set(IntKey.OLD_STATISTICS, count + 1)

        return MiniBanner(game.activity, null, R.string.old_statistics_title, R.string.old_statistics_info, "")
    }

    private fun showAnimated(game:GamePlay) {
        val activity = game.activity

        // The old-statistics banner comes first. Otherwise non-premium users get the activity's
        // mini banner, and premium users get none. The banner must be set before resize, which
        // sizes it.
        banner = oldStatisticsBanner(game) ?:
            if (activity.isPremium) null else activity.miniBanner

        resize(width, height)

        visibility = View.VISIBLE
        alpha = 0f

        // Fades from transparent to opaque over ANIMATION ms. showAnimationFinish runs when the
        // fade ends.
        animate().setDuration(ANIMATION)
            .alpha(1f)
            .setListener(showAnimationFinish)
    }

    /**
     * After a victory fade-in, shows an interstitial for non-premium users and schedules a new
     * VictorySound 200 ms later. The sound is kept in the sound field so that stopPlayer can stop
     * it.
     */
    private val showAnimationFinish = object:AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            if (isVictory) {
                game?.activity?.let {
                    if (!it.isPremium)
                        it.adManager.showInterstitialAd()

                    val sound = VictorySound()
                    this@StatisticsView.sound = sound
                    it.postDelayed(sound, 200L)
                }
            }
        }
    }

    /**
     * Hides the panel. The sound is stopped even when the view is already hidden. In statistics
     * mode, the game timer resumes once the view is invisible: at the end of the fade, or at once
     * when animated is false.
     */
    fun hide(animated:Boolean) {
        stopPlayer()

        if (visibility != View.VISIBLE)
            return

        if (animated) {
            animate().setDuration(ANIMATION)
                .alpha(0f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        visibility = View.INVISIBLE
                        // Opacity is restored after the fade so the next non-restore show starts
                        // from a known state.
                        alpha = 1f
                        if (!isVictory)
                            game?.resumeTimer(false);
                    }
                })
        } else {
            visibility = View.INVISIBLE
            if (!isVictory)
                game?.resumeTimer(false);
        }
    }

    /**
     * Bold title paint at titleTextSize, using the VICTORY_TEXT_FONT family when it is set and the
     * default bold typeface otherwise.
     */
    private fun setTitlePaint(activity: GameActivity, paint: Paint) {
        paint.textSize = titleTextSize.toFloat()

        val font = activity.settings.get(TextKey.VICTORY_TEXT_FONT)
        if (font == null) {
            paint.typeface = Typeface.DEFAULT_BOLD
        } else {
            paint.typeface = Typeface.create(font, Typeface.BOLD)
        }
    }

    /**
     * Table paint at tableTextSize in the same family, bold for heading rows.
     */
    private fun setTextPaint(activity: GameActivity, bold:Boolean, paint: Paint) {
        paint.textSize = tableTextSize.toFloat()

        val font = activity.settings.get(TextKey.VICTORY_TEXT_FONT)
        if (font == null) {
            paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        } else {
            paint.typeface = Typeface.create(font, if (bold) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    /**
     * Sets only the button typeface; callers set the text size.
     */
    private fun setButtonTypeface(activity: GameActivity, paint: Paint) {
        val font = activity.settings.get(TextKey.VICTORY_BUTTON_FONT)
        if (font == null) {
            paint.typeface = Typeface.DEFAULT
        } else {
            paint.typeface = Typeface.create(font, Typeface.NORMAL)
        }
    }

    /**
     * Draws in this order: a half-transparent black backdrop over the whole view, the panel, the
     * pressed-button highlight, the banner, the divider lines, the separator, the title, the table
     * rows and the button labels. It draws nothing until a game and rows exist.
     */
    override fun onDraw(canvas: Canvas) {
        val game = game ?: return
        if (table.isEmpty())
            return
        val activity = game.activity
        val theme = activity.uiTheme

        val scale = activity.scale
        val radius = RADIUS * scale

        paint.reset()
        paint.isAntiAlias = true

        paint.color = 0x80000000.toInt()
        paint.style = Paint.Style.FILL
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

        paint.color = activity.settings[ColorKey.VICTORY_BACKGROUND]
        canvas.drawRoundRect(panelRect, radius, radius, paint)

        if (isPushed) {
            // Each side button is half of what remains after the square centre button. Example:
            // panel 400 and buttonsHeight 48 give 176, so left spans 0–176, centre 176–224 and
            // right 224–400.
            val buttonWidth = round((panelRect.width() - buttonsHeight) / 2f)
            val topY = panelRect.bottom - buttonsHeight

            path.reset()
            when(capture) {
                Region.LEFT_BUTTON -> {
                    val x = panelRect.left + buttonWidth
                    // Oval for the panel's bottom-left corner. The arc from 90° through 180°
                    // rounds the highlight to match drawRoundRect. The RectF comes from the
                    // activity and is handed back with free.
                    val outOval = activity.getRectF(panelRect.left, panelRect.bottom - 2f * radius, panelRect.left + 2f * radius, panelRect.bottom)

                    path.apply {
                        moveTo(panelRect.left, topY)
                        lineTo(x, topY)
                        lineTo(x, panelRect.bottom)
                        lineTo(panelRect.left + radius, panelRect.bottom)
                        addArc(outOval, 90f, 90f)
                        lineTo(panelRect.left, topY)
                        close()
                    }
                    activity.free(outOval)
                    paint.color = if (theme.isDarkTheme) 0xFF808080.toInt() else 0xFFB0B0B0.toInt()
                    canvas.drawPath(path, paint)
                }
                Region.RIGHT_BUTTON -> {
                    val x = panelRect.right - buttonWidth
                    // Same idea for the bottom-right corner, with the arc running from 0° to 90°.
                    val outOval = activity.getRectF(panelRect.right - 2f * radius, panelRect.bottom - 2f * radius, panelRect.right, panelRect.bottom)

                    path.apply {
                        moveTo(x, panelRect.bottom)
                        lineTo(x, topY)
                        lineTo(panelRect.right, topY)
                        lineTo(panelRect.right, panelRect.bottom - radius)
                        addArc(outOval, 0f, 90f)
                        lineTo(x, panelRect.bottom)
                        close()
                    }
                    activity.free(outOval)
                    paint.color = if (theme.isDarkTheme) 0xFF808080.toInt() else 0xFFB0B0B0.toInt()
                    canvas.drawPath(path, paint)
                }
                Region.CENTER_BUTTON -> {
                    // The centre highlight is a plain rectangle because it touches no rounded
                    // corner.
                    val left = panelRect.left + buttonWidth
                    val right = panelRect.right - buttonWidth
                    path.apply {
                        moveTo(right, topY)
                        lineTo(left, topY)
                        lineTo(left, panelRect.bottom)
                        lineTo(right, panelRect.bottom)
                        close()
                    }
                    paint.color = if (theme.isDarkTheme) 0xFF808080.toInt() else 0xFFB0B0B0.toInt()
                    canvas.drawPath(path, paint)
                }
                else -> {}
            }
        }

        // The text colour is also used for every divider line below.
        paint.color = activity.settings[ColorKey.VICTORY_TEXT]
        paint.strokeWidth = 1f

        if (bannerHeight > 0f)
            drawBanner(canvas, paint, scale)

        // A line along the top of the button bar, plus two vertical lines around the centre
        // button, which is buttonsHeight wide.
        val bottomLineY = panelRect.bottom - buttonsHeight
        canvas.drawLine(panelRect.left, bottomLineY, panelRect.right, bottomLineY, paint)

        val buttonXLeft = ((panelRect.left + panelRect.right - buttonsHeight) / 2f)
        canvas.drawLine(buttonXLeft, bottomLineY, buttonXLeft, panelRect.bottom, paint)
        canvas.drawLine(buttonXLeft + buttonsHeight, bottomLineY, buttonXLeft + buttonsHeight, panelRect.bottom, paint)

        //Table
        val columnMargin = round((panelRect.width() - leftColumnWidth - rightColumnWidth) / 3f)
        val contentY = getContentY()
        val lineHeight = getLineHeight()

        if (separator > 0) {
            // Row i spans y0 + i·lineHeight to y0 + (i+1)·lineHeight, so this y is the middle of
            // the spacer row at index separator − 1.
            val separatorY = contentY + titleHeight + lineHeight * separator - lineHeight / 2f
            canvas.drawLine( panelRect.left + columnMargin, separatorY, panelRect.right - columnMargin, separatorY, paint)
        }

        val textBounds = activity.rect
        setTitlePaint(activity, paint)
        paint.getTextBounds(title, 0, title.length, textBounds)
        var font = paint.fontMetrics
        // The title is centred horizontally by its measured bounds and vertically inside
        // titleHeight. Subtracting the negative ascent turns the top of the text into a baseline.
        canvas.drawText(title, (panelRect.left + panelRect.right - textBounds.width()) / 2f, contentY + (titleHeight - textBounds.height()) / 2f - font.ascent,  paint)

        setTextPaint(activity, false, paint)
        font = paint.fontMetrics

        // Baseline that centres text in the first row. Example: lineHeight 30, ascent −17 and
        // descent 4 give round(43 / 2) = 22 below the row top.
        var y = contentY + titleHeight + round((lineHeight - font.ascent - font.descent) / 2f)
        // Right-to-left layout mirrors the columns. Titles end at the right margin, and values end
        // where the value column's slot ends on the left side.
        if (activity.isRTL) {
            val rightX = panelRect.right - columnMargin
            val leftX = panelRect.left + columnMargin + rightColumnWidth

            for (line in table) {
                if (line.value.isEmpty()) {
                    val backup = paint.typeface
                    // Heading rows switch to bold only for their own text; the previous typeface
                    // is restored afterwards.
                    setTextPaint(activity, true, paint)
                    canvas.drawText(line.title, rightX - paint.measureText(line.title), y, paint)
                    paint.typeface = backup
                } else {
                    canvas.drawText(line.title, rightX - paint.measureText(line.title), y, paint)
                    canvas.drawText(line.value, leftX - paint.measureText(line.value), y, paint)
                }
                y += lineHeight
            }
        } else {
            val leftX = panelRect.left + columnMargin
            val rightX = panelRect.right - columnMargin - rightColumnWidth

            for (line in table) {
                // Spacer rows draw nothing but still advance y by one row.
                if (line.title.isNotEmpty()) {
                    if (line.value.isEmpty()) {
                        val backup = paint.typeface
                        setTextPaint(activity, true, paint)
                        canvas.drawText(line.title, leftX, y, paint)
                        paint.typeface = backup
                    } else {
                        canvas.drawText(line.title, leftX, y, paint)
                        canvas.drawText(line.value, rightX, y, paint)
                    }
                }
                y += lineHeight
            }
        }

        paint.textSize = buttonTextSize.toFloat()
        setButtonTypeface(activity, paint)
        font = paint.fontMetrics
        // Baseline that centres button text in the bar, using the same ascent/descent formula as
        // the rows.
        y = panelRect.bottom - buttonsHeight + ((buttonsHeight - font.ascent - font.descent) / 2f)
        // Width of each side button, truncated to a whole pixel.
        val textXWidth = (panelRect.width() - buttonsHeight).toInt() / 2

        paint.color = activity.settings[ColorKey.VICTORY_BUTTON]
        // The centre button shows the menu icon centred in its square, or a text character when no
        // icon was loaded.
        menuIcon?.let {
            val iconY = (panelRect.bottom - (buttonsHeight + it.intrinsicHeight) / 2f).toInt()
            val iconX = round((panelRect.left + panelRect.right - it.intrinsicWidth) / 2f)
            Utils.drawIcon(canvas, it, iconX.toInt(), iconY)
        }?:run {
            paint.getTextBounds("\u205D", 0, 1, textBounds)
            canvas.drawText("\u205D", (panelRect.left + panelRect.right - textBounds.width()) / 2f, y, paint)
        }

        paint.getTextBounds(leftButton, 0, leftButton.length, textBounds)
        // Each label is centred in its side button.
        var x = panelRect.left + (textXWidth - textBounds.width()) / 2
        canvas.drawText(leftButton, x, y, paint)

        paint.getTextBounds(rightButton, 0, rightButton.length, textBounds)
        x = panelRect.right - textXWidth + (textXWidth - textBounds.width()) / 2
        canvas.drawText(rightButton, x, y, paint)

        // Hands the Rect obtained from activity.rect back to the activity.
        activity.free(textBounds)
    }

    /**
     * Draws the banner strip at the top of the panel. It relies on the caller having set the text
     * colour, and it overwrites the paint's size and typeface.
     */
    private fun drawBanner(canvas: Canvas, paint: Paint, scale: Float) {
        val banner = banner ?: return

        val bottomY = panelRect.top + bannerHeight
        canvas.drawLine(panelRect.left, bottomY, panelRect.right, bottomY, paint)

        var textLeft = panelRect.left +  PADDING * scale

        banner.icon?.let {
            // Icons taller than ICON_MAX_HEIGHT·scale are scaled down, keeping their aspect ratio;
            // smaller ones keep their own size. Example: a 64×48 icon at a limit of 32 becomes
            // 42×32, because the integer division truncates. resize uses the same rule.
            var iconHeight = (ICON_MAX_HEIGHT * scale).toInt()
            val intrinsicHeight = it.intrinsicHeight
            var iconWidth = it.intrinsicWidth
            if (intrinsicHeight > iconHeight) {
                iconWidth = iconWidth * iconHeight / intrinsicHeight
            } else {
                iconHeight = intrinsicHeight
            }
            val left = (panelRect.left + ICON_PADDING * scale).toInt()
            val top = (panelRect.top + round((bannerHeight - iconHeight) / 2f)).toInt()
            it.setBounds(left, top, left + iconWidth, top + iconHeight)
            it.draw(canvas)

            // Text starts after the icon, so the padding is counted once, plus the icon width.
            textLeft += iconWidth.toFloat()
        }

        val title = banner.title
        val info = banner.info
        paint.typeface = Typeface.DEFAULT

        if (title.isNotEmpty() && info.isNotEmpty()) {
            paint.textSize = bannerTextSize.toFloat()
            var font = paint.fontMetrics
            val smallHeight = font.descent - font.ascent

            paint.textSize = bannerTitleSize.toFloat()
            font = paint.fontMetrics
            val bigHeight = font.descent - font.ascent

            // The leftover height is split into three equal gaps: above the title, between the
            // lines and below the info. Example: banner 60, info 16 and title 20 give 8.
            val margin = round((bannerHeight - smallHeight - bigHeight) / 3f)
            canvas.drawText(title, textLeft, panelRect.top + margin - round(font.ascent), paint)

            paint.textSize = bannerTextSize.toFloat()
            font = paint.fontMetrics
            canvas.drawText(info, textLeft, round(panelRect.top + bigHeight + 2f * margin - round(font.ascent)), paint)
        } else if (title.isNotEmpty()) {
            paint.textSize = bannerTitleSize.toFloat()
            val font = paint.fontMetrics
            // A single line is centred vertically in the banner.
            canvas.drawText(title, textLeft, panelRect.top + round((bannerHeight - font.ascent - font.descent) / 2f), paint)
        } else if (info.isNotEmpty()) {
            paint.textSize = bannerTextSize.toFloat()
            val font = paint.fontMetrics
            canvas.drawText(info, textLeft, panelRect.top + round((bannerHeight - font.ascent - font.descent) / 2f), paint)
        }
    }

    /**
     * Re-lays out the panel whenever the view size changes.
     */
    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        resize(width, height)
    }

    /**
     * Computes every text size, layout height, column width and panelRect for the current rows,
     * buttons and banner. It does nothing while there are no rows, no size or no game.
     */
    private fun resize(width: Int, height: Int) {
        if (table.isEmpty() || (width <= 0) || (height <= 0))
            return

        val game = game ?: return
        val activity = game.activity
        if (menuIcon == null)
            menuIcon = activity.loadIcon(R.drawable.tab_icon_more, activity.settings[ColorKey.VICTORY_BUTTON])

        val scale = activity.scale
        val margins = PADDING * scale
        val doubleMargins = 2f * margins

        titleTextSize = (22f * scale).toInt()
        val normalTextSize = (18f * scale).toInt()
        buttonTextSize = normalTextSize
        tableTextSize = normalTextSize

        paint.apply {
            reset()
            isAntiAlias = true

            setTitlePaint(activity, this)
            var titleTextWidth = ceil((measureText(title) + doubleMargins).toDouble()).toFloat()
            // The title is shrunk by one pixel at a time until the title plus two margins fits the
            // view width.
            while (titleTextWidth > width) {
                titleTextSize--
                textSize = titleTextSize.toFloat()
                titleTextWidth = ceil((measureText(title) + doubleMargins).toDouble()).toFloat()
            }

            var font = fontMetrics
            titleHeight = ceil((font.descent - font.ascent + doubleMargins).toDouble()).toFloat()

            textSize = buttonTextSize.toFloat()
            setButtonTypeface(activity, this)
            buttonsHeight = ceil((BUTTON_HEIGHT * scale).toDouble()).toFloat()

            // Each side button may take at most half of the width left beside the square centre
            // button. Both labels share the one size that the longer label needs.
            val maxButtonWidth = ceil(((width - buttonsHeight) / 2).toDouble()).toFloat()
            var buttonWidth = ceil(( max(measureText(rightButton), measureText(leftButton)) + doubleMargins).toDouble()).toFloat()
            while (buttonWidth > maxButtonWidth) {
                buttonTextSize--;
                textSize = buttonTextSize.toFloat()
                buttonWidth = ceil(( max(measureText(rightButton), measureText(leftButton)) + doubleMargins).toDouble()).toFloat()
            }

            setTextPaint(activity, false, this)

            leftColumnWidth = 0f
            rightColumnWidth = 0f
            for(line in table) {
                leftColumnWidth = max(leftColumnWidth, measureText(line.title))
                rightColumnWidth = max(rightColumnWidth, measureText(line.value))
            }
            // The table needs both columns plus three margins, matching the three gaps onDraw
            // places.
            var tableWidth = ceil(leftColumnWidth.toDouble()).toFloat() +
                ceil(rightColumnWidth.toDouble()).toFloat() +
                ceil((3f * margins).toDouble()).toFloat()

            while (tableWidth > width) {
                tableTextSize--
                textSize = tableTextSize.toFloat()
                leftColumnWidth = 0f
                rightColumnWidth = 0f
                for (line in table) {
                    leftColumnWidth = max(leftColumnWidth, measureText(line.title))
                    rightColumnWidth = max(rightColumnWidth, measureText(line.value))
                }
                tableWidth = ceil(leftColumnWidth.toDouble()).toFloat() +
                    ceil(rightColumnWidth.toDouble()).toFloat() +
                    ceil((3f * margins).toDouble()).toFloat()
            }

            font = fontMetrics
            belowTableSpace = margins
            var needBanner = banner != null
            // Each row is 1.5 line heights, plus one margin. Example: line height 21 and 8 rows
            // give 21·1.5·8 + 16 = 268.
            var tableHeight = ceil((font.descent - font.ascent).toDouble()).toFloat() * 1.5f * table.size + margins
            // Keeps the natural height. When the table is later clamped, getLineHeight sees
            // content that is too short and shares the real space instead.
            maxTableHeight = tableHeight

            // Not enough room: drop the space below the table and use compact buttons
            if (tableHeight > height.toFloat() - titleHeight - buttonsHeight - belowTableSpace) {
                // The compact bar is COMPACT_BUTTON_HEIGHT instead of BUTTON_HEIGHT; the table
                // height is then checked again.
                belowTableSpace = 0f
                buttonsHeight = ceil((COMPACT_BUTTON_HEIGHT * scale).toDouble()).toFloat()
                tableHeight = ceil((font.descent - font.ascent).toDouble()).toFloat() * 1.5f * table.size + margins
                // If even that does not fit, the table takes all remaining height and the banner
                // is dropped.
                if (tableHeight > height.toFloat() - titleHeight - buttonsHeight) {
                    tableHeight = height.toFloat() - titleHeight - buttonsHeight
                    needBanner = false
                }
            }

            // In full-screen mode the panel covers the whole view. The method returns before any
            // banner sizing or centring.
            if (activity.settings[Flag.VICTORY_FULLSCREEN]) {
                panelRect.left = 0f
                panelRect.right = width.toFloat()
                panelRect.top = 0f
                panelRect.bottom = height.toFloat()
                return
            }

            // Width is the widest of the title, the table and the button bar (two side buttons
            // plus the centre square). Height stacks the title, table and buttons.
            var panelWidth = max(titleTextWidth, max(tableWidth, 2f * buttonWidth + buttonsHeight))
            var panelHeight = titleHeight + tableHeight + buttonsHeight

            bannerHeight = 0f
            if (needBanner) {
                banner?.let {
                    // Minimum banner width is two margins, plus the icon margin and icon width
                    // when there is an icon. The icon also sets a first banner height: icon plus a
                    // margin on each side.
                    var minWidth = doubleMargins.toInt()
                    it.icon?.let {
                        val margin = (ICON_PADDING * scale).toInt()
                        var iconHeight = (ICON_MAX_HEIGHT * scale).toInt()
                        val intrinsicHeight = it.intrinsicHeight
                        var iconWidth = it.intrinsicWidth
                        if (intrinsicHeight > iconHeight)
                            iconWidth = iconWidth * iconHeight / intrinsicHeight
                        else
                            iconHeight = intrinsicHeight

                        bannerHeight = (iconHeight + margin * 2).toFloat()
                        minWidth += margin + iconWidth
                    }

                    bannerTitleSize = normalTextSize
                    bannerTextSize = (14f * scale).toInt()

                    typeface = Typeface.DEFAULT

                    var requiredBannerWidth = minWidth
                    var requiredBannerHeight = 0
                    it.title.ifEmpty { null }?.let {title->
                        textSize = bannerTitleSize.toFloat()
                        var titleWidth = measureText(title)
                        // Banner title and info each shrink one pixel at a time until they fit
                        // beside the icon. Each line then needs 1.2 times its font height.
                        while (minWidth + titleWidth > width) {
                            bannerTitleSize--
                            textSize = bannerTitleSize.toFloat()
                            titleWidth = measureText(title)
                        }

                        val font = fontMetrics
                        requiredBannerHeight = (1.2 * (font.descent - font.ascent)).toInt()
                        requiredBannerWidth = minWidth + titleWidth.toInt()
                    }

                    it.info.ifEmpty { null }?.let {info->
                        textSize = bannerTextSize.toFloat()
                        var infoWidth = measureText(info)
                        while (minWidth + infoWidth > width) {
                            bannerTextSize--
                            textSize = bannerTextSize.toFloat()
                            infoWidth = measureText(info)
                        }

                        val font = fontMetrics
                        requiredBannerHeight += (1.2 * (font.descent - font.ascent)).toInt()
                        requiredBannerWidth = max(requiredBannerWidth, minWidth + infoWidth.toInt())
                    }

                    if (bannerHeight < requiredBannerHeight)
                        bannerHeight = requiredBannerHeight.toFloat()

                    if (panelWidth < requiredBannerWidth)
                        panelWidth = requiredBannerWidth.toFloat()

                    // The banner is kept only if the panel still fits in the view height with it;
                    // otherwise bannerHeight goes back to 0 and it is neither drawn nor
                    // hit-tested.
                    if (panelHeight + bannerHeight <= height.toFloat()) {
                        panelHeight += bannerHeight
                    } else
                        bannerHeight = 0f
                }
            }

            // Three extra margins are added to the width only when the result still fits inside
            // the view.
            val extendedWidth = panelWidth + ceil((3f * margins).toDouble()).toFloat()
            if (extendedWidth < width.toFloat())
                panelWidth = extendedWidth

            // The width is kept to at least three quarters of the height, capped at the view
            // width. Example: a panel 400 high becomes at least 300 wide.
            val minPanelWidth = panelHeight * 3f / 4f
            if (panelWidth < minPanelWidth)
                panelWidth = min(width.toFloat(), minPanelWidth)

            // The panel is centred in the view, rounded to whole pixels.
            panelRect.left = round((width - panelWidth) / 2f)
            panelRect.right = panelRect.left + panelWidth

            panelRect.top = round((height - panelHeight) / 2f)
            panelRect.bottom = panelRect.top + panelHeight
        }
    }

    /**
     * Maps a point to a region. The checks run in order: outside, banner, button bar, and then,
     * only while a puzzle is shown, the tappable row bands.
     */
    private fun getRegion(x:Float, y:Float):Region = when {
        !panelRect.contains(x, y) -> Region.OUTSIDE
        (bannerHeight > 0) && (y <= panelRect.top + bannerHeight) -> Region.BANNER
        y >= panelRect.bottom - buttonsHeight -> {
            // The split matches onDraw: each side button is (panel width − buttonsHeight) / 2
            // wide.
            val buttonsX = (panelRect.width() - buttonsHeight) / 2f
            when {
                x < panelRect.left + buttonsX -> Region.LEFT_BUTTON
                x > panelRect.right - buttonsX -> Region.RIGHT_BUTTON
                else -> Region.CENTER_BUTTON
            }
        }
        (puzzleNumber >= 0) && (game != null) -> {
            val contentY = getContentY()
            val lineHeight = getLineHeight()
            val y0 = contentY + titleHeight
            when {
                (y >= y0 - lineHeight) && (y < y0 + 2f * lineHeight) -> Region.PUZZLE_NUMBER
                (separator > 0) && (y >= y0 + lineHeight * separator - lineHeight) &&
                        (y < y0 + lineHeight * separator + 2f * lineHeight) -> Region.PUZZLE_COUNT
                else -> Region.INSIDE
            }
        }
        else -> Region.INSIDE
    }

    /**
     * Consumes every event. Without a game, the view just hides itself.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val game = game
        if (game == null) {
            if (visibility == View.VISIBLE)
                visibility = View.INVISIBLE
            return true
        }

        when(event.action) {
            MotionEvent.ACTION_DOWN -> {
                capture = getRegion(event.x, event.y)
                when(capture) {
                    // Only the buttons and the banner get pressed feedback. The puzzle row bands
                    // can still be clicked on release.
                    Region.LEFT_BUTTON, Region.RIGHT_BUTTON, Region.CENTER_BUTTON, Region.BANNER -> {
                        isPushed = true
                        invalidate()
                    }
                    else -> isPushed = false
                }
            }
            MotionEvent.ACTION_MOVE -> {
                capture?.let{
                    when(it) {
                        // While moving, the highlight turns off when the finger leaves the
                        // captured region and back on when it returns.
                        Region.LEFT_BUTTON, Region.RIGHT_BUTTON, Region.CENTER_BUTTON, Region.BANNER -> {
                            val region = getRegion(event.x, event.y)
                            if (it == region) {
                                if (!isPushed) {
                                    isPushed = true
                                    invalidate()
                                }
                            } else if (isPushed) {
                                isPushed = false
                                invalidate()
                            }
                        }
                        else -> {}
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                isPushed = false
                invalidate()

                // A click fires only when the finger lifts in the same region where it went down.
                // capture is then reset so no highlight remains.
                if (capture == getRegion(event.x, event.y)) {
                    when (capture) {
                        Region.LEFT_BUTTON -> onClickLeftButton(game)
                        Region.RIGHT_BUTTON -> onClickRightButton(game)
                        // The centre button opens a menu whose items come from getMoreItemIds. The
                        // picked item comes back to doCommand.
                        Region.CENTER_BUTTON -> StatisticsViewMenu.show(game.activity, getMoreItemIds(game), this)
                        Region.BANNER -> banner?.let {
                            // A banner with an empty url opens the puzzle picker; any other banner
                            // handles its own click.
                            if (it.url.isEmpty())
                                selectPuzzleNumber()
                            else
                                it.onClick(game.activity)
                        }
                        Region.PUZZLE_NUMBER -> selectPuzzleNumber()
                        Region.PUZZLE_COUNT -> game.activity.puzzles.showSolvedPuzzles(game.gameInfo)
                        else -> {}
                    }
                }
                capture = Region.OUTSIDE
            }
            MotionEvent.ACTION_CANCEL ->{
                if (isPushed) {
                    isPushed = false
                    invalidate()
                }
                capture = Region.OUTSIDE
            }
            else -> {}
        }
        return true
    }

    /**
     * In victory mode, applies the left-button setting in the same way as
     * getVictoryLeftButtonText; value 1 also clears the current game ID before returning to the
     * select page. In statistics mode, it asks for confirmation and then clears the stored results
     * asynchronously.
     */
    private fun onClickLeftButton(game:GamePlay) {
        val activity = game.activity

        if (isVictory) {
            when (activity.settings.get(EnumKey.VICTORY_LEFT_BUTTON)) {
                1 -> {
                    activity.settings.deleteCurrentGameID()
                    activity.backToSelectPage()
                }
                2 -> if (activity.allowRandomSolitaire)
                    activity.startRandomGame()
                else
                    doExit(activity)
                else -> doExit(activity)
            }
        } else {
            Dialog.showQuestion(activity, R.string.clear_question) {
                activity.async {
                    if (puzzleNumber < 0) {
                        // Non-puzzle games get a fresh Statistics object. Puzzle games clear the
                        // results of all puzzles of this game.
                        game.getStorage().storeSync(game.gameID, Statistics())
                    } else {
                        game.getStorage().clearPuzzleResults(game.gameID)
                    }

                    // Posts back to the view's UI thread to rebuild the rows, re-lay out and
                    // redraw.
                    post {
                        updateTable(game)
                        resize(width, height)
                        postInvalidate()
                    }
                }
            }
        }
    }

    /**
     * After a win, starts the next game: -1 for non-puzzle games, otherwise the number that
     * puzzles.getNextNumber returns for the current puzzle. In statistics mode, it closes the
     * panel.
     */
    private fun onClickRightButton(game:GamePlay) {
        if (isVictory) {
            game.start(if (game.puzzleNumber < 0)
                    -1
                else game.activity.puzzles.getNextNumber(game.gameInfo, game.puzzleNumber)
            )
        } else {
            hide(true)
        }
    }

    /**
     * Opens the puzzle picker at the shown number. Choosing a different puzzle changes only what
     * this view displays, not the game being played; the rows are then rebuilt, re-laid out and
     * redrawn.
     */
    private fun selectPuzzleNumber() {
        val game = game ?: return
        SelectPuzzleNumber.selectGame(game.activity, game.gameInfo, puzzleNumber, object:SelectPuzzleNumber.Result {
            override fun onPuzzleNumberSelected(number: Int) {
                if (number != puzzleNumber) {
                    puzzleNumber = number
                    updateTable(game)
                    resize(width, height)
                    invalidate()
                }
            }

        })
    }

    /**
     * Returns to CustomGameEditor when that was the previous page, and finishes the activity
     * otherwise.
     */
    private fun doExit(activity:GameActivity) {
        if (activity.getPreviousPage() is CustomGameEditor)
            activity.pageBack()
        else
            activity.finish()
    }

    /**
     * Builds the centre-menu items. Rate always comes first and customize always comes last. After
     * a win, the menu adds the actions that the left button does not already offer, a restart of a
     * lost game once one has loaded, and, for a puzzle with a stored solution, demo and share.
     */
    private fun getMoreItemIds(game:GamePlay):Array<Command> {
        val activity = game.activity

        val leftButtonAction = activity.settings.get(EnumKey.VICTORY_LEFT_BUTTON)
        val list = Vector<Command>()
        list.add(Command.RATE_APP)

        if (isVictory) {
            if (game.gameInfo.getPuzzleCount() > 0)
                list.add(Command.START_PUZZLE)

            if (activity.allowRandomSolitaire) {
                // Setting 0 (left = exit) offers random and select. Setting 2 (left = random)
                // offers select and exit. Setting 1 (left = select page) offers random and exit.
                when(leftButtonAction) {
                    0 -> {
                        list.add(Command.START_RANDOM)
                        list.add(Command.SELECT_GAME)
                    }
                    2 -> {
                        list.add(Command.SELECT_GAME)
                        list.add(Command.EXIT)
                    }
                    else -> {
                        list.add(Command.START_RANDOM)
                        list.add(Command.EXIT)
                    }
                }
            } else if (leftButtonAction != 1) {
                list.add(Command.SELECT_GAME)
            } else
                list.add(Command.EXIT)

            if (puzzleNumber < 0) {
                synchronized(lostGames) {
                    if (lostGames.isNotEmpty())
                        list.add(Command.RESTART_LOST)
                }
            }
        }

        // Checks the shown puzzle, which may not be the puzzle just played.
        if ((puzzleNumber >= 0) && game.getStorage().getPuzzleSolution(game.gameID, puzzleNumber).exists()) {
            list.add(Command.PUZZLE_DEMO)
            list.add(Command.SHARE_PUZZLE)
        }

        list.add(Command.CUSTOMIZE_POPUP)

        if (!isVictory)
            activity.isPremium

        return list.toTypedArray()
    }

    /**
     * Stops the victory sound if one exists; called from hide.
     */
    fun stopPlayer() {
        sound?.stop()
    }

    /**
     * Runs a command picked in the centre menu against the current game and its activity. It does
     * nothing when no game is set.
     */
    override fun doCommand(command: Command, data: Any?) {
        val game = game ?: return
        val activity = game.activity

        when(command) {
            Command.RATE_APP -> activity.rateApp()
            Command.START_PUZZLE -> return game.startPuzzleCommand()
            Command.START_RANDOM -> return activity.startRandomGame()
            Command.SELECT_GAME -> {
                game.prepareExit()
                activity.backToSelectPage()
                return
            }
            Command.EXIT -> return doExit(activity)
            Command.CUSTOMIZE_POPUP -> return activity.showPage(VictoryStylePage(activity), true)
            // Passes the vector that showVictory filled in the background.
            Command.RESTART_LOST -> SelectLostGame.show(game, lostGames)
            Command.PUZZLE_DEMO -> return activity.startPuzzleDemo(game.gameID, puzzleNumber)
            Command.SHARE_PUZZLE -> return activity.sendPuzzleDemo(game.gameID, puzzleNumber)
            Command.TEST_ADS -> game.testAds()
            else -> {}
        }
    }

    /**
     * Plays the victory sound once. It runs on the UI thread after the show animation, prepares a
     * MediaPlayer asynchronously, starts it when prepared and releases it on completion or error.
     */
    private inner class VictorySound :Runnable, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        private var player: MediaPlayer? = null

        /**
         * Synchronized on this sound object. It can be called from hide and from the player's
         * callbacks.
         */
        @Synchronized
        fun stop() {
            player?.let {
                // The field is cleared first, so any later stop finds no player and skips the
                // release.
                player = null
                try {
                    // stop throws IllegalStateException if the player is still preparing. The
                    // exception is caught so that reset and release still run.
                    it.stop()
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }

                it.reset()
                it.release()
            }

            // Clears the view's sound field only if a newer sound has not replaced this one.
            if (sound == this)
                sound = null
        }

        override fun onError(player: MediaPlayer, what: Int, extra: Int): Boolean {
            stop()
            // Returning false makes MediaPlayer call onCompletion as well. That second stop finds
            // no player and does nothing.
            return false
        }

        override fun onCompletion(player: MediaPlayer) = stop()

        override fun onPrepared(player: MediaPlayer) {
            player.start()
        }

        /**
         * Plays nothing when the view has no game, when no victory sound is configured, when the
         * VICTORY_SOUND flag is off, or when the ringer is not in normal mode.
         */
        override fun run() {
            val activity = game?.activity ?:return
            val sound = activity.settings.victorySound
            if ((sound == null) || !activity.settings[Flag.VICTORY_SOUND])
                return

            val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                val player = MediaPlayer()
                try {
                    // An empty setting plays the bundled R.raw.applause resource through an
                    // android.resource URI. Any other value is passed to setDataSource as is.
                    if (sound.isEmpty()) {
                        val uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                            + activity.packageName +  "/" + R.raw.applause)
                        player.setDataSource(activity, uri)
                    } else
                        player.setDataSource(sound)

                    player.setOnPreparedListener(this)
                    player.setOnCompletionListener(this)
                    player.setOnErrorListener(this)
                    player.prepareAsync()
                    // The player is kept only after every setup call has succeeded. On an
                    // exception it is released and never stored.
                    this.player = player
                } catch(e: java.lang.Exception) {
                    e.printStackTrace()
                    player.release()
                }
            }
        }
    }

    /**
     * Called once a foreground interstitial load finishes. It falls back to the view's context as
     * GameActivity when no game is set, hides the loading indicator, unregisters this listener and
     * shows the ad for non-premium users.
     */
    override fun onInterstitialAdReady(provider: AdProvider?) {
        val activity = game?.activity ?: (context as GameActivity)
        activity.hideAdsLoading()
        activity.adManager.resetReadyListener()
        if (!activity.isPremium)
            activity.adManager.showInterstitialAd()
    }

    companion object {
        /**
         * ANIMATION is the fade time in milliseconds. The other values are unscaled sizes that are
         * multiplied by activity.scale before use; BUTTON_HEIGHT is the compact height plus 8.
         */
        private const val ANIMATION = 300L
        private const val COMPACT_BUTTON_HEIGHT = 40f
        private const val BUTTON_HEIGHT = COMPACT_BUTTON_HEIGHT + 8f
        private const val PADDING = 16f
        private const val RADIUS = 8f
        private const val ICON_PADDING = 8f
        private const val ICON_MAX_HEIGHT = 32f
    }
}
