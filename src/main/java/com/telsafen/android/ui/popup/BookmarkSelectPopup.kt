/*
 * A popup for browsing the game's bookmarks: it shows a rendered board preview for one bookmark,
 * with previous and next buttons at the sides, and tapping the preview returns the game to that
 * bookmark. The constructor clones the current game, and every bookmark is displayed by restoring
 * its snapshot into that clone rather than into the current game. resize fixes the button and
 * preview sizes, and draw paints either the static preview or, during a transition, a sliding
 * strip built by startAnimation. A touch acts only if it is released over the same area where it
 * started. The slide is driven by posting this Runnable on the popup layer every ANIMATION_STEP
 * milliseconds until ANIMATION_TIME has passed.
 */
package com.telsafen.android.ui.popup

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.GamePlay
import com.telsafen.android.solitaires.MoveMemory
import com.telsafen.android.solitaires.Utils
import com.telsafen.android.theme.Theme
import com.telsafen.android.ui.GameActivity
import java.util.Locale

/**
 * Built only through show(), which hands the instance to the popup layer.
 */
class BookmarkSelectPopup private constructor(activity: GameActivity, moves: MoveMemory) :
    PopupContent(activity, R.string.select_bookmark), Runnable {

    private val bookmarks = moves.bookmarks
    private val currentGame: GamePlay = moves.game
    /**
     * Stays null when there are no bookmarks; draw and the touch handlers check it before doing
     * anything.
     */
    private val previewGame: GamePlay?

    private val prevIcon = activity.loadIcon(R.drawable.icon_prev, Theme.POPUP_TEXT_COLOR.color)
    private val prevGrayIcon = activity.loadIcon(R.drawable.icon_prev, Theme.POPUP_DISABLED_TEXT_COLOR.color)
    private val nextIcon = activity.loadIcon(R.drawable.icon_next, Theme.POPUP_TEXT_COLOR.color)
    private val nextGrayIcon = activity.loadIcon(R.drawable.icon_next, Theme.POPUP_DISABLED_TEXT_COLOR.color)
    /**
     * Assigned in init after highlightColor is read, so the highlighted arrows match the highlight
     * outline.
     */
    private val prevHighlightIcon: Drawable?
    private val nextHighlightIcon: Drawable?

    private var buttonWidth: Int = 0
    private var previewWidth: Int = 0
    private var previewHeight: Int = 0
    private var bookmarkTitleHeight: Int = 0

    /**
     * Index into bookmarks of the bookmark on display.
     */
    private var current: Int = 0
    /**
     * capture is the CAPTURE_* area where the touch began; touchArea is the area currently drawn
     * highlighted.
     */
    private var capture: Int = 0
    private var touchArea: Int = 0

    /**
     * Full screen-sized render of previewGame, reused between frames until the screen size
     * changes.
     */
    private var preview: Bitmap? = null
    private var animationPreview: Bitmap? = null
    private var animation: Boolean = false
    /**
     * animationStart is a wall-clock millisecond time; the two offsets are x positions in
     * animationPreview at the start and end of the slide.
     */
    private var animationStart: Long = 0
    private var animationStartOff: Int = 0
    private var animationEndOff: Int = 0

    private val paint: Paint

    init {
        previewGame = if (bookmarks.isEmpty()) null else currentGame.cloneGame()

        if (bookmarks.size > 1) {
            val moveNumber = moves.moveNumber
            // select the last bookmark made before the current move
            var i = 1
            // Bookmarks[0] is never tested because current already defaults to 0. With bookmarks
            // at moves 3, 10 and 20 and moveNumber 15, i=1 gives 10<15 so current=1, then 20<15
            // fails and the loop stops at current=1.
            while (i < bookmarks.size && bookmarks[i].moveNumber < moveNumber) {
                current = i
                i++
            }
        }
        // Loads the chosen snapshot into the clone without animating; with no bookmarks the range
        // check in setCurrent returns at once.
        setCurrent(current, false)

        val highlightColor = highlightColor
        prevHighlightIcon = activity.loadIcon(R.drawable.icon_prev, highlightColor)
        nextHighlightIcon = activity.loadIcon(R.drawable.icon_next, highlightColor)

        paint = Paint()
    }

    /**
     * Ignores out-of-range numbers. The slide plays only for a step of exactly one.
     */
    private fun setCurrent(number: Int, animation: Boolean) {
        if (number < 0 || number >= bookmarks.size)
            return

        if (animation) {
            // The difference must be taken before current changes, because startAnimation reads
            // the old current to pick which two bookmarks to draw.
            when (number - current) {
                -1 -> startAnimation(true)
                1 -> startAnimation(false)
            }
        }

        if (previewGame != null)
            previewGame.restoreSnapshotV2(bookmarks[number].snapshot)
        current = number
    }

    /**
     * Gap between the buttons and the preview, 8 units times scale.
     */
    private val space: Int
        get() = (8.0f * scale).toInt()

    private fun initTitlePaint() {
        with(paint) {
            reset()
            isAntiAlias = true
            textSize = Theme.POPUP_TEXT_SIZE.size * textScale
            typeface = Typeface.DEFAULT
            color = Theme.POPUP_TEXT_COLOR.color
        }
    }

    /**
     * Example: maxWidth 600, buttonWidth 48, space 8 gives previewWidth 600-2*56=488. A 1000x800
     * screen gives previewHeight 390. If only 300 is available below the title, the height becomes
     * 300 and the width 300*1000/800=375.
     */
    override fun resize(minWidth: Int, maxWidth: Int, maxHeight: Int) {
        if (bookmarks.isEmpty())
            return

        initTitlePaint()
        val metrics = paint.fontMetrics
        // The title band is 1.2 times the font's full height.
        bookmarkTitleHeight = (1.2f * (metrics.bottom - metrics.top)).toInt()

        // Columns are 1.5 times the arrow icon width, so a 32-pixel icon (also the fallback) gives
        // 48.
        buttonWidth = ((prevIcon?.intrinsicWidth ?: 32) * 3) / 2
        val space = space

        val width = currentGame.screen.width()
        val height = currentGame.screen.height()

        previewWidth = maxWidth - (space + buttonWidth) * 2
        previewHeight = previewWidth * height / width
        // Too tall for the space: clamp the height and derive the width again so the screen's
        // aspect ratio is kept.
        if (previewHeight > maxHeight - bookmarkTitleHeight) {
            previewHeight = maxHeight - bookmarkTitleHeight
            previewWidth = previewHeight * width / height
        }

        this.width = previewWidth + (buttonWidth + space) * 2
        this.height = previewHeight + bookmarkTitleHeight
    }

    /**
     * Renders previewGame at the full game screen resolution. Scaling it down into the popup
     * happens later through drawBitmap's src and dst rectangles.
     */
    private fun drawPreview() {
        val game = previewGame ?: return

        val width = currentGame.screen.width()
        val height = currentGame.screen.height()

        val oldPreview = preview
        // A bitmap of the wrong size is recycled and replaced.
        if (oldPreview != null && (oldPreview.width != width || oldPreview.height != height)) {
            oldPreview.recycle()
            preview = null
        }

        if (preview == null)
            preview = Utils.createBitmap(width, height)

        val preview = preview ?: return
        game.setScreenSize(width, height)
        currentGame.updateToolbar()
        val canvas = Canvas(preview)
        activity.background.draw(canvas, game.screen, width, height)
        game.draw(canvas)
    }

    /**
     * Falls back to the border colour when the highlight fill colour is fully transparent, so
     * highlights stay visible.
     */
    private val highlightColor: Int
        get() {
            val color = Theme.HIGHLIGHT_COLOR.color
            return if (Color.alpha(color) == 0)
                Theme.HIGHLIGHT_BORDER_COLOR.color
            else
                color
        }

    /**
     * Every icon is centred using prevIcon's size, whichever icon is passed. The outline is inset
     * by half a pixel so the one-pixel stroke lands on whole pixels.
     */
    private fun drawButton(canvas: Canvas, x: Int, y: Int, color: Int, icon: Drawable?, paint: Paint) {
        val radius = Theme.POPUP_RADIUS.size

        if (icon != null) {
            val width = prevIcon?.intrinsicWidth ?: 32
            val height = prevIcon?.intrinsicHeight ?: 32
            Utils.drawIcon(canvas, icon,
                    x + (buttonWidth - width) / 2, y + (previewHeight - height) / 2)
        }

        paint.style = Paint.Style.STROKE
        paint.color = color
        paint.strokeWidth = 1.0f
        val rect = activity.getRectF(x + 0.5f, y + 0.5f, x + buttonWidth - 0.5f, y + previewHeight - 0.5f)
        canvas.drawRoundRect(rect, radius, radius, paint)
        activity.free(rect)
    }

    override fun draw(canvas: Canvas, x: Int, y: Int) {
        val previewGame = previewGame ?: return
        if (bookmarks.isEmpty()) return

        val width = width
        paint.reset()
        paint.isAntiAlias = true
        // Centres the preview between the two button columns.
        val left = x + (width - previewWidth) / 2

        if (animation) {
            val animationPreview = animationPreview
            if (animationPreview != null) {
                var time = System.currentTimeMillis() - animationStart
                // Clamps the elapsed time so the last frames sit exactly at the end offset, even
                // if run has not yet stopped the slide.
                if (time > ANIMATION_TIME)
                    time = ANIMATION_TIME

                // Example: previewWidth 375 and space 8 give a slide from 383 to 0. At 125 ms,
                // -383*125/250 truncates to -191, so offset = 192.
                val offset = animationStartOff + ((animationEndOff - animationStartOff) * time / ANIMATION_TIME).toInt()
                // The destination includes the title band, because the strip has the titles drawn
                // along its top.
                val dst = activity.getRect(left, y, previewWidth + left, previewHeight + y + bookmarkTitleHeight)
                val src = activity.getRect(offset, 0, previewWidth + offset, previewHeight + bookmarkTitleHeight)
                canvas.drawBitmap(animationPreview, src, dst, this.paint)
                activity.free(dst)
                activity.free(src)
            }
        } else {
            drawPreview()
            val preview = preview
            if (preview != null) {
                val dst = activity.getRect()
                this.paint.isFilterBitmap = true
                dst.set(left, y + bookmarkTitleHeight, left + previewWidth, y + previewHeight + bookmarkTitleHeight)
                // Using the game screen rect as the source scales the whole full-size preview into
                // dst.
                canvas.drawBitmap(preview, previewGame.screen, dst, this.paint)

                // Outlines the preview while a press on it is held.
                if (touchArea == CAPTURE_PREVIEW) {
                    this.paint.style = Paint.Style.STROKE
                    this.paint.color = highlightColor
                    this.paint.strokeWidth = 1.0f * scale
                    canvas.drawRect(dst, this.paint)
                }

                initTitlePaint()
                val metrics = paint.fontMetrics
                val title = String.format(Locale.getDefault(), "%s %d",
                        activity.getString(R.string.move), bookmarks[current].moveNumber)
                val titleWidth = paint.measureText(title).toInt()
                // metrics.top is negative, so y - metrics.top puts the top of the text at y.
                canvas.drawText(title, (left + (previewWidth - titleWidth) / 2).toFloat(), y - metrics.top, paint)
                activity.free(dst)
            }
            currentGame.updateToolbar()
        }

        val top = y + bookmarkTitleHeight
        // The arrows are greyed at either end of the list; touchDown rejects presses on them.
        if (current <= 0)
            drawButton(canvas, x, top, Theme.POPUP_DISABLED_TEXT_COLOR.color, prevGrayIcon, this.paint)
        else if (touchArea == CAPTURE_LEFT_BUTTON)
            drawButton(canvas, x, top, highlightColor, prevHighlightIcon, this.paint)
        else
            drawButton(canvas, x, top, Theme.POPUP_TEXT_COLOR.color, prevIcon, this.paint)

        val right = x + width - buttonWidth
        if (current >= bookmarks.size - 1) {
            drawButton(canvas, right, top, Theme.POPUP_DISABLED_TEXT_COLOR.color, nextGrayIcon, this.paint)
        } else if (touchArea == CAPTURE_RIGHT_BUTTON) {
            drawButton(canvas, right, top, highlightColor, nextHighlightIcon, this.paint)
        } else {
            drawButton(canvas, right, top, Theme.POPUP_TEXT_COLOR.color, nextIcon, this.paint)
        }
    }

    /**
     * Only x matters. The borders lie in the middle of the gap between each button and the
     * preview.
     */
    private fun getAreaId(x: Int): Int {
        val halfSpace = space / 2
        if (x < buttonWidth + halfSpace)
            return CAPTURE_LEFT_BUTTON
        if (x > width - buttonWidth - halfSpace) {
            return CAPTURE_RIGHT_BUTTON
        }
        return CAPTURE_PREVIEW
    }

    /**
     * A new press cancels any running slide. Returning true claims the touch sequence.
     */
    override fun touchDown(x: Int, y: Int): Boolean {
        if (animation)
            stopAnimation()
        if (bookmarks.isEmpty() && previewGame == null) {
            capture = CAPTURE_NONE
        } else {
            capture = getAreaId(x)
            when (capture) {
                // Pressing a disabled arrow captures nothing, so releasing it does nothing.
                CAPTURE_LEFT_BUTTON -> if (current == 0) capture = CAPTURE_NONE
                CAPTURE_RIGHT_BUTTON -> if (current == bookmarks.size - 1) capture = CAPTURE_NONE
            }
            activity.popupLayer.invalidate()
        }
        touchArea = capture
        return true
    }

    override fun touchUp(x: Int, y: Int) {
        if (!bookmarks.isEmpty() && previewGame != null) {
            val areaId = getAreaId(x)
            // Acts only when the finger is released over the same area where it went down.
            if (areaId == capture)
                when (capture) {
                    CAPTURE_LEFT_BUTTON -> if (current > 0) setCurrent(current - 1, true)
                    CAPTURE_RIGHT_BUTTON -> if (current < bookmarks.size - 1) setCurrent(current + 1, true)
                    CAPTURE_PREVIEW -> {
                        // The popup is hidden before going back to the bookmark. The return skips
                        // the state reset and the invalidate below.
                        activity.popupLayer.hide(this, false)
                        currentGame.moves.backToBookmark(bookmarks[current])
                        return
                    }
                }
        }
        capture = CAPTURE_NONE
        touchArea = CAPTURE_NONE
        activity.popupLayer.invalidate()
    }

    override fun touchMove(x: Int, y: Int) {
        if (!bookmarks.isEmpty() && previewGame != null) {
            val areaId = getAreaId(x)
            if (touchArea != areaId) {
                // Highlights only while the finger is back over the captured area; any other area
                // clears it.
                touchArea = if (areaId == capture) capture else CAPTURE_NONE
                activity.popupLayer.invalidate()
            }
        }
    }

    override fun touchCancel() {
        capture = CAPTURE_NONE
        touchArea = CAPTURE_NONE
        activity.popupLayer.invalidate()
    }

    /**
     * Going left, the strip holds [new, old] and scrolls from the second slot to 0. Going right,
     * it holds [old, new] and scrolls from 0 to the second slot. Both snapshots are restored into
     * previewGame here, and setCurrent then restores the new one.
     */
    private fun startAnimation(leftToRight: Boolean) {
        val space = space

        // Frees the bitmap of any earlier slide before a new one is allocated.
        animationPreview?.recycle()
        // two previews side by side, scrolled across in draw()
        animationPreview = Utils.createBitmap(2 * previewWidth + space, previewHeight + bookmarkTitleHeight)
        val bitmap = animationPreview ?: return

        var offset = 0
        val canvas = Canvas(bitmap)
        var index = current - if (leftToRight) 1 else 0
        initTitlePaint()
        for (i in 0..1) {

            // An index outside the list leaves that slot blank.
            if (index >= 0 && index < bookmarks.size) {
                previewGame?.restoreSnapshotV2(bookmarks[index].snapshot)
                drawPreview()

                paint.isFilterBitmap = true

                previewGame?.let { game ->
                    preview?.let { bitmap ->
                        val rect = activity.getRect(offset, bookmarkTitleHeight,
                                previewWidth + offset, previewHeight + bookmarkTitleHeight)
                        canvas.drawBitmap(bitmap, game.screen, rect, paint)
                        activity.free(rect)
                    }
                }
                val title = activity.getString(R.string.move) + " #" + bookmarks[index].moveNumber
                initTitlePaint()
                val fontMetrics = paint.fontMetrics
                val titleWidth = paint.measureText(title).toInt()
                // -fontMetrics.top sets the baseline so the title's top touches the top of the
                // strip.
                canvas.drawText(title, (offset + (previewWidth - titleWidth) / 2).toFloat(), -fontMetrics.top, paint)
            }
            // The second slot begins one preview width plus the gap further right.
            offset = previewWidth + space
            index++
        }

        currentGame.updateToolbar()
        animation = true
        animationStart = System.currentTimeMillis()
        if (leftToRight) {
            animationStartOff = previewWidth + space
            animationEndOff = 0
        } else {
            animationStartOff = 0
            animationEndOff = previewWidth + space
        }

        activity.popupLayer.invalidate()
        // Starts the frame loop handled by run().
        activity.popupLayer.postDelayed(this, ANIMATION_STEP)
    }

    /**
     * Clearing the flag returns draw to the static preview.
     */
    private fun stopAnimation() {
        animation = false
        animationPreview?.recycle()
        animationPreview = null
        activity.popupLayer.invalidate()
    }

    override fun run() {
        // Reschedules itself until ANIMATION_TIME has passed, so about five 50 ms frames play.
        if (System.currentTimeMillis() > animationStart + ANIMATION_TIME) {
            stopAnimation()
        } else {
            val layer = activity.popupLayer
            layer.invalidate()
            layer.postDelayed(this, ANIMATION_STEP)
        }
    }

    companion object {
        /**
         * Both values are in milliseconds.
         */
        private const val ANIMATION_STEP = 50L
        private const val ANIMATION_TIME = 250L

        private const val CAPTURE_NONE = 0
        private const val CAPTURE_LEFT_BUTTON = 1
        private const val CAPTURE_RIGHT_BUTTON = 2
        private const val CAPTURE_PREVIEW = 3

        /**
         * Takes the activity from the game that owns the move memory.
         */
        fun show(moves: MoveMemory) {
            val activity = moves.game.activity
            activity.popupLayer.show(BookmarkSelectPopup(activity, moves))
        }
    }
}
