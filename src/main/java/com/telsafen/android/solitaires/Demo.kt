/*
 * Plays back a card game's demo on a separate thread while the UI thread animates each move. The
 * demo thread calls delay, cardMoveStep, trashStep and afterStep: these mark cards, draw an arrow
 * or message overlay, and wait in DELAY_STEP slices. They then hand each move to the UI thread and
 * block on waitObject until an animation, deal or shuffle callback runs finishNotify. Setting
 * demoThread to null is the stop signal that these waits check, and isPause makes delay block
 * until resume notifies. The toolbar switches between pause, resume and completed button sets.
 */
package com.telsafen.android.solitaires

import android.graphics.Canvas
import android.graphics.Paint

import com.telsafen.android.custom.CustomGameInfo
import com.telsafen.android.select.BuiltinGameInfo
import com.telsafen.android.select.GameInfo
import com.telsafen.android.settings.IntKey
import com.telsafen.android.solitairelib.R
import com.telsafen.android.theme.Theme
import com.telsafen.android.ui.GameActivity
import com.telsafen.android.ui.SwipeGesture
import com.telsafen.android.ui.SwipeGestureHandler
import com.telsafen.android.ui.Toolbar

import java.io.IOException
import java.util.Vector

import kotlin.math.min

abstract class Demo : Game {
    /**
     * Owns the game view and toolbar; gameView returns the page's view.
     */
    val page = DemoPage(activity, this)
    private var swipeGestureHandler: SwipeGestureHandler? = null
    /**
     * Monitor for every wait and notify between the demo thread and the UI thread.
     */
    protected val waitObject = Object()
    /**
     * Null means the demo is stopped; delay, cardMoveStep and trashStep check it after waiting and
     * end early.
     */
    protected var demoThread: Thread? = null
    protected var isPause = false
    /**
     * The overlay shown before pausing, put back by resume.
     */
    protected var resumeDraw: AdditionalDraw? = null

    /**
     * Number of DELAY_STEP slices per move, so a larger value is slower; the setter saves it to
     * settings and refreshes the slower and faster buttons.
     */
    protected var speed = activity.settings.get(IntKey.DEMO_SPEED)
        set(value) {
            field = value
            activity.settings.set(IntKey.DEMO_SPEED, field)
            updateToolbarButtons()
        }

    constructor(activity: GameActivity, file: CustomGameInfo) : super(activity, file)
    constructor(activity: GameActivity, info: BuiltinGameInfo) : super(activity, info)
    
    override val gameView: GameView get() = page.gameView

    override fun getSwipeGestureHandler() = swipeGestureHandler

    override fun onSwipeGesture(gesture: SwipeGesture) {
    }

    override fun isEnableAnimation() = false

    /**
     * True only for a custom game whose rules enable shuffling; built-in games give false.
     */
    override fun isEnableShuffle() =
        ((gameInfo as? CustomGameInfo)?.game?.isEnableShuffle() ?: false)

    override fun isDealAnimation() = false

    /**
     * Blocks with no timeout until a notify on waitObject; an interrupt just returns.
     */
    protected fun waitNotify() {
        try {
            synchronized(waitObject) {
                (waitObject as Object).wait()
            }
        } catch (_: InterruptedException) {
        }
    }

    // Waits the given number of delay steps; stops when the demo ends and holds while paused
    protected fun delay(step: Int = speed) {
        // Example: speed 3 waits up to three 500 ms slices, 1.5 s in all; a notify on waitObject,
        // such as from terminate or a deal callback, ends the current slice early.
        for (i in 0 until step) {
            try {
                synchronized(waitObject) {
                    (waitObject as Object).wait(DELAY_STEP.toLong())
                }
            } catch (_: InterruptedException) {
                // An interrupt ends the whole delay at once.
                return
            }

            if (demoThread == null)
                break

            if (isPause)
                // While paused the thread stays here until resume or terminate notifies, then goes
                // on with the remaining slices.
                waitNotify()
        }
    }

    protected open fun pause() {
        // Saved before the pause message replaces it, so resume can restore the move arrow.
        resumeDraw = additionalDraw
        additionalDraw = MessageDraw(R.string.pause_button)
        isPause = true
        page.toolbar.setToolbarButtons(RESUME_BUTTONS)
        updateToolbarButtons()
        gameView.invalidate()
        activity.resetKeepScreenOn()
    }

    protected open fun resume() {
        additionalDraw = resumeDraw
        isPause = false
        page.toolbar.setToolbarButtons(PAUSE_BUTTONS)
        updateToolbarButtons()
        gameView.invalidate()
        // Wake the waiting thread so the demo goes on.
        finishNotify.run()
        activity.setKeepScreenOn(false)
    }

    override fun doCommand(command: Command, data: Any?) {
        when (command) {
            Command.DEMO_BACK -> {
                terminate()
                activity.pageBack()
            }

            Command.DEMO_PAUSE -> pause()
            Command.DEMO_RESUME -> resume()
            // A higher value means more slices per move, so slower; the value is kept between
            // MIN_SPEED and MAX_SPEED.
            Command.DEMO_SLOWLY -> if (speed < MAX_SPEED)
                speed++
            Command.DEMO_FAST -> if (speed > MIN_SPEED)
                speed--

            Command.DEMO_RESTART -> start()
            else -> {}
        }
    }

    override fun initToolbar(toolbar: Toolbar) {
        page.toolbar.setToolbarButtons(PAUSE_BUTTONS)
        updateToolbarButtons()
    }

    protected fun updateToolbarButtons() {
        // Uses or, not ||, so both buttons are always updated; the toolbar is redrawn only when
        // either call returns true.
        if (page.toolbar.setEnabled(Command.DEMO_SLOWLY, speed < MAX_SPEED) or
            page.toolbar.setEnabled(Command.DEMO_FAST, speed > MIN_SPEED)
        )
            page.toolbar.postInvalidate()
    }

    open fun start() {
        page.toolbar.setToolbarButtons(PAUSE_BUTTONS)
        updateToolbarButtons()
        // Clears trash, the redeal count, piles and the pack round, so a restart after
        // demoCompleted replays from a reset table.
        trash.clear()
        redealCurrent = 0

        for (pile in piles)
            pile.reset()

        isStarted = true
        pack.resetCurrentRound()
        activity.setKeepScreenOn(false)
    }

    fun terminate() {
        activity.resetKeepScreenOn()
        // demoThread is cleared before notifying, so the woken thread sees the stop signal.
        demoThread = null
        finishNotify.run()
    }

    open fun demoCompleted() {
        additionalDraw = MessageDraw(R.string.demo_completed)
        // The completed set offers restart where pause was.
        page.toolbar.setToolbarButtons(COMPLETED_BUTTONS)
        updateToolbarButtons()
        gameView.invalidate()
        activity.resetKeepScreenOn()
    }

    internal abstract val title: String

    // Wakes up the demo thread waiting on waitObject
    protected val finishNotify = object : GameAction {
        override fun run() {
            // notify wakes only one waiting thread and must be called while holding the lock.
            synchronized(waitObject) { (waitObject as Object).notify() }
        }

        override fun fastRun() = run()
    }

    override fun dealFinish(redeal: Boolean) {
        super.dealFinish(redeal)
        // Lets a demo thread blocked in waitNotify continue once the deal is done.
        finishNotify.run()
    }

    override fun shuffleCompleted() {
        finishNotify.run()
    }

    protected fun afterStep() {
        if (demoThread != null) {
            // Repaints only when updateLastCard returns true, then waits one 500 ms slice whatever
            // the speed.
            if (updateLastCard(null))
                gameView.postInvalidate()
            delay(1)
        }
    }

    /**
     * Marks count cards from index number of fromPile, points an arrow at toPile and waits the
     * speed delay. It then runs the move on the UI thread and blocks until finishNotify is called.
     * Returns false if the demo was stopped during the delay or the move was refused.
     */
    protected fun cardMoveStep(fromPile: Pile, toPile: Pile, number: Int, count: Int): Boolean {
        for (i in 0 until count) {
            fromPile[number + i]?.isMarked = true
        }

        additionalDraw = ArrowDraw(fromPile, number, toPile)
        gameView.postInvalidate()

        delay()

        if (demoThread == null)
            return false

        var result = false

        // The lock is held until the wait starts, so the notify from the UI thread cannot come first.
        synchronized(waitObject) {
            post {
                additionalDraw = null
                needRedraw()

                // result is written on the UI thread and read here only after the wait ends.
                result = if (count == 1)
                    // A single card goes onto the end of toPile, at index toPile.size.
                    moveCard(fromPile, number, toPile, toPile.size, finishNotify)
                else
                    moveCards(fromPile, toPile, count, finishNotify)

                if (!result) {
                    // A refused move starts no animation, so notify here or the demo thread could
                    // wait indefinitely.
                    finishNotify.run()
                }
            }

            waitNotify()
        }

        return result
    }

    /**
     * Marks the listed cards and waits the speed delay. It then moves the last card of each listed
     * pile to trash on the calling thread and empties the caller's vector.
     */
    protected fun trashStep(trashPiles: Vector<PileCard>) {
        for (pileCard in trashPiles) {
            pileCard.card?.isMarked = true
        }

        gameView.postInvalidate()

        delay()

        if (demoThread == null)
            return

        for (pileCard in trashPiles)
            if (pileCard.pile.moveLastTo(trash) != null)
                // correct runs only when a card was actually moved.
                pileCard.pile.correct()

        trashPiles.clear()

        gameView.postInvalidate()
    }

    protected inner class PackOpenArrowDraw : AdditionalDraw {
        /**
         * Arrows go from the pack's center to the last card of each pack pile; nothing is drawn
         * while cardData is null.
         */
        override fun additionalDraw(g: Canvas) {
            cardData?.let { cd ->
                val cX = (pack.bounds.left + pack.bounds.right) / 2
                val cY = (pack.bounds.top + pack.bounds.bottom) / 2

                for (pile in packPiles) {
                    Utils.drawArrow(
                        activity,
                        g, cX, cY,
                        pile.getLastCardCenterX(cd), pile.getLastCardCenterY(cd),
                        true
                    )
                }
            }
        }
    }

    protected inner class ToPackArrowDraw : AdditionalDraw {
        /**
         * The same arrows reversed, from each pack pile toward the pack.
         */
        override fun additionalDraw(g: Canvas) {
            cardData?.let { cd ->
                val cX = (pack.bounds.left + pack.bounds.right) / 2
                val cY = (pack.bounds.top + pack.bounds.bottom) / 2

                for (pile in packPiles) {
                    Utils.drawArrow(
                        activity,
                        g,
                        pile.getLastCardCenterX(cd), pile.getLastCardCenterY(cd),
                        cX, cY,
                        true
                    )
                }
            }
        }
    }

    protected inner class ArrowDraw(
        val fromPile: Pile,
        val number: Int,
        val toPile: Pile
    ) : AdditionalDraw {
        /**
         * Draws nothing if fromPile has no card at number.
         */
        override fun additionalDraw(g: Canvas) {
            cardData?.let { cd ->
                fromPile[number]?.let { card ->
                    Utils.drawArrow(
                        activity,
                        g,
                        card.getVisibleCenterX(cd), card.getVisibleCenterY(cd),
                        toPile.getLastCardCenterX(cd), toPile.getLastCardCenterY(cd),
                        true
                    )
                }
            }
        }
    }

    /**
     * Centered popup with one localized string, drawn as a filled rounded box, then its border,
     * then the text.
     */
    protected inner class MessageDraw(messageId: Int) : AdditionalDraw {
        private val message = activity.getString(messageId)
        private val paint = Paint()

        private fun initTextPaint() {
            with(paint) {
                textSize = activity.textScale * Theme.POPUP_TEXT_SIZE.size
                isAntiAlias = true
                color = Theme.POPUP_TEXT_COLOR.color
            }
        }

        override fun additionalDraw(g: Canvas) {
            with(activity) {
                val rect = getRect()
                initTextPaint()
                paint.getTextBounds(message, 0, message.length, rect)
                val h = rect.height()
                // Example: on a 1000×600 screen with text bounds 200×20, w = min(1000, 240) = 240,
                // x = 380, and the box is 3h = 60 tall at y = 270.
                val w = min(this@Demo.screen.width(), rect.width() + h * 2)
                val x = (this@Demo.screen.width() - w) / 2
                val y = (this@Demo.screen.height() - h * 3) / 2

                val r = getSize(Theme.POPUP_RADIUS)
                val rectF = getRectF(x, y, x + w, y + h * 3)
                with(paint) {
                    // reset clears the text settings so the fill uses only the popup color.
                    reset()
                    isAntiAlias = true
                    style = Paint.Style.FILL
                    color = Theme.POPUP_COLOR.color
                }
                g.drawRoundRect(rectF, r, r, paint)

                with(paint) {
                    color = Theme.POPUP_BORDER_COLOR.color
                    strokeWidth = getSize(Theme.POPUP_BORDER)
                    style = Paint.Style.STROKE
                }
                g.drawRoundRect(rectF, r, r, paint)

                // Re-applies text size and color after the stroke settings.
                paint.reset()
                initTextPaint()
                // In the example the text starts at x = 380 + 20 = 400; subtracting rect.top,
                // which is negative above the baseline, puts the text top at y + h, one h below
                // the box edge.
                g.drawText(
                    message,
                    (x + (w - rect.width()) / 2).toFloat(),
                    (y + h - rect.top).toFloat(),
                    paint
                )

                // The rect and rectF taken from the activity are handed back with free after
                // drawing.
                free(rectF)
                free(rect)
            }
        }
    }

    companion object {
        /**
         * The game's own demo, as DEMO on the play page shows it: a custom game's V2 demo when it
         * has one, otherwise the V1 demo of the game's data. The page is set up and ready to show.
         * Null for a game whose rules cannot be read.
         */
        fun create(activity: GameActivity, info: GameInfo): Demo? {
            // Any other GameInfo type gives null, as does an IOException while building the demo.
            val demo = try {
                when (info) {
                    is CustomGameInfo -> if (info.demoV2.isNotEmpty())
                        DemoV2(activity, info, info.demoV2)
                    else
                        DemoV1(activity, info)
                    is BuiltinGameInfo -> DemoV1(activity, info)
                    else -> null
                }
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }

            // init runs only when a demo was built.
            demo?.page?.init()
            return demo
        }

        /**
         * A puzzle's recorded solution, titled with the puzzle's number.
         */
        fun create(activity: GameActivity, info: BuiltinGameInfo, demo: String, puzzleNumber: Int): Demo =
            DemoV2(activity, info, demo, puzzleNumber).also { it.page.init() }

        const val MIN_SPEED = 1
        const val MAX_SPEED = 10
        /**
         * Milliseconds per delay slice, so speeds 1 to 10 give 0.5 s to 5 s per move.
         */
        protected const val DELAY_STEP = 500

        /**
         * A single toolbar row; the second button is pause here, resume in RESUME_BUTTONS and
         * restart in COMPLETED_BUTTONS.
         */
        val PAUSE_BUTTONS = arrayOf(
            arrayOf(
                Command.DEMO_BACK,
                Command.DEMO_PAUSE,
                Command.DEMO_SLOWLY,
                Command.DEMO_FAST
            )
        )

        val RESUME_BUTTONS = arrayOf(
            arrayOf(
                Command.DEMO_BACK,
                Command.DEMO_RESUME,
                Command.DEMO_SLOWLY,
                Command.DEMO_FAST
            )
        )

        private val COMPLETED_BUTTONS = arrayOf(
            arrayOf(
                Command.DEMO_BACK,
                Command.DEMO_RESTART,
                Command.DEMO_SLOWLY,
                Command.DEMO_FAST
            )
        )
    }
}
