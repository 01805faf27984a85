/*
 * Renders a row or column of command buttons and turns taps on them into commands for a listener.
 * setToolbarButtons measures the labels of several alternative button sets. setVerticalMode or
 * setHorizontalMode then picks the set with the most buttons that fits the available length, and
 * onDraw and the touch handling both work from that chosen set through getCurrentButtons. The
 * pressed state lives in pushedButton and isPushed: it is set on ACTION_DOWN, tracked on
 * ACTION_MOVE and cleared on ACTION_UP or cancel. Under the old theme, onSizeChanged builds two
 * half gradients that onDraw paints behind the buttons.
 */
package com.telsafen.android.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Shader
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent

import com.telsafen.android.solitaires.Command
import com.telsafen.android.solitaires.Utils
import com.telsafen.android.theme.HighlightDrawer
import com.telsafen.android.theme.Theme

import kotlin.math.max

class Toolbar : BaseView {
    var swipeGestureHandler: SwipeGestureHandler? = null
    var commandListener: Command.Listener? = null

    /**
     * When set and reporting false, touches are consumed without effect; when null, touches are
     * always handled.
     */
    private var touchEventEnabled: TouchEventEnabled? = null
    private var isVertical = false
    private var isPreviewMode = false
    private var isTwoLineText = false
    /**
     * Alternative button sets: each inner array is a complete toolbar, and only the one at
     * buttonSetNumber is shown.
     */
    private var buttons = arrayOf<Array<ToolbarButton>>()
    /**
     * Index into buttons of the set being shown; getCurrentButtons returns null when it is out of
     * range, for example before any buttons are set.
     */
    private var buttonSetNumber = 0
    /**
     * pushedButton is the index pressed on ACTION_DOWN, or -1; isPushed says whether the finger is
     * still over it, so the highlight can vanish while the press is kept for a later ACTION_UP.
     */
    private var isPushed = false
    private var pushedButton = -1

    private val paint: Paint = Paint()
    /**
     * Two halves of the old-theme background, filled by onSizeChanged; when both are null a flat
     * colour is drawn instead.
     */
    private val gradient: Array<LinearGradient?> = arrayOfNulls(2)

    private val highlightDrawer: HighlightDrawer = HighlightDrawer()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Keep system back/edge gestures from stealing touches on the toolbar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The rectangle is in the view's own coordinates, so it starts at the origin and spans
            // the whole toolbar.
            val exclusionRect = Rect(0, 0, right - left, bottom - top)
            systemGestureExclusionRects = listOf(exclusionRect)
        }
    }

    /**
     * Resets the press state and the chosen set first, because old indexes may not exist in the
     * new sets.
     */
    fun setToolbarButtons(commands: Array<Array<Command>>) {
        isPushed = false
        pushedButton = -1
        isTwoLineText = false
        buttonSetNumber = 0

        val activity = activity
        // Label widths must be measured with the same text size used in onDraw, so the paint is
        // reset to the toolbar text settings first.
        initTextPaint()
        // The lambda parameter shadows the buttonSetNumber field; the field stays 0 until the mode
        // functions below choose a set.
        buttons = Array(commands.size) { buttonSetNumber ->
            val buttonSet = commands[buttonSetNumber]
            Array(buttonSet.size) { buttonNumber ->
                val button = ToolbarButton(activity, buttonSet[buttonNumber])
                button.line0Width = paint.measureText(button.line0).toInt()
                val text = button.line1
                if (text != null) {
                    button.line1Width = paint.measureText(text).toInt()
                    // One two-line label anywhere makes every button in every set reserve room for
                    // two lines, which keeps heights equal.
                    isTwoLineText = true
                }
                button
            }
        }

        // Reselects the shown set for the current view length, using the freshly measured widths.
        if (isVertical)
            setVerticalMode(height)
        else
            setHorizontalMode(width)
    }

    /**
     * Applies the state to every button in every set that holds this command. Returns true if any
     * of their setEnabled calls returned true; the results are combined with or so that a later
     * false cannot hide an earlier true.
     */
    fun setEnabled(command: Command, state: Boolean): Boolean {
        var result = false
        for (buttonSet in buttons) {
            for (button in buttonSet) {
                if (button.command === command) {
                    result = result or button.setEnabled(state)
                }
            }
        }
        return result
    }

    private fun initTextPaint() {
        paint.reset()
        paint.isAntiAlias = true
        paint.textSize = Theme.TOOLBAR_TEXT_SIZE.getSize() * scale
    }

    /**
     * Returns the widest button of one set: each label width plus the font's ascent height as a
     * margin, or 7/4 of the icon width, whichever is greater. For example, a 60 px label with
     * ascent -12 gives 72, while a 48 px icon gives 84, so 84 wins. An out-of-range set yields 0.
     */
    private fun getButtonMaxWidth(numberOfSet: Int): Int {
        if (numberOfSet >= buttons.size)
            return 0

        initTextPaint()
        val fm = paint.fontMetrics
        var result = 0
        for (button in buttons[numberOfSet]) {
            // ascent is negative, so subtracting it adds its magnitude.
            result = max(result, (button.line0Width - fm.ascent).toInt())
            result = max(result, (button.line1Width - fm.ascent).toInt())
            button.icon?.let {
                result = max(result, it.intrinsicWidth * 7 / 4)
            }
        }
        return result
    }

    /**
     * Height of the tallest icon in the set, plus one or two text lines, plus a gap above and
     * below that is at least 2 scaled pixels or the font leading.
     */
    private fun getButtonMaxHeight(numberOfSet: Int): Int {
        if (numberOfSet >= buttons.size)
            return 0

        var result = 0
        for (button in buttons[numberOfSet]) {
            button.icon?.let {
                result = max(result, it.intrinsicHeight)
            }
        }
        initTextPaint()
        val fm = paint.fontMetrics

        // For example, with scale 1.5, leading 0, ascent -12, descent 4 and two lines: max(0, 3) *
        // 2 + 16 * 2 = 38 is added to the icon height.
        result += (max(fm.leading, scale * MIN_ICON_SPACE) * 2 +
                if (isTwoLineText)
                    (fm.descent - fm.ascent) * 2
                else
                    fm.descent - fm.ascent).toInt()

        return result
    }

    private fun getPadding(): Int = (2 * activity.scale).toInt()

    /**
     * Width needed when the toolbar stands vertically, for the currently chosen set, with padding
     * on both sides.
     */
    fun getVerticalWidth(): Int = getButtonMaxWidth(buttonSetNumber) + getPadding() * 2

    fun getHorizontalHeight(): Int = getButtonMaxHeight(buttonSetNumber) + getPadding() * 2

    /**
     * Calls onSizeChanged so the gradient direction is rebuilt for the new orientation; it does
     * not choose a new button set.
     */
    fun setVertical(vertical: Boolean) {
        isVertical = vertical
        onSizeChanged(width, height, 0, 0)
    }

    /**
     * Picks the set to show in a column of the given height. It starts from the smallest set as a
     * fallback, then switches to any set with more buttons whose per-button height times count
     * still fits.
     */
    fun setVerticalMode(viewHeight: Int) {
        isVertical = true
        buttonSetNumber = 0

        if (buttons.size > 1) {
            var minPackSize = buttons[0].size

            // Minimal button height: twice the height of the first icon found
            var minButtonHeight = 0
            loop@ for (buttonSet in buttons) {
                for (button in buttonSet) {
                    // Icons are refreshed here so their intrinsic sizes reflect the current theme
                    // before they are measured.
                    button.updateIcon()
                    val icon = button.icon
                    if (icon != null) {
                        minButtonHeight = icon.intrinsicHeight * 2
                        break@loop
                    }
                }
            }

            // On a tie the earlier set is kept, because only a strictly smaller size replaces it.
            for (i in 1 until buttons.size) {
                if (buttons[i].size < minPackSize) {
                    minPackSize = buttons[i].size
                    buttonSetNumber = i
                }
            }

            // Choose the set with the most buttons that still fits
            var maxButtonsCount = minPackSize
            for (i in buttons.indices) {
                // For example, with a view height of 500, a button height of 90 and sets of 4 and
                // 6 buttons, 360 fits and 540 does not, so the 4-button set wins over any smaller
                // one.
                val buttonHeight = max(minButtonHeight, getButtonMaxHeight(i))
                if (buttonHeight * buttons[i].size <= viewHeight) {
                    if (buttons[i].size > maxButtonsCount) {
                        maxButtonsCount = buttons[i].size
                        buttonSetNumber = i
                    }
                }
            }
        }
    }

    /**
     * Same selection as setVerticalMode, but along the width, using twice the first non-zero icon
     * width as the minimum button width.
     */
    fun setHorizontalMode(viewWidth: Int) {
        isVertical = false
        buttonSetNumber = 0

        if (buttons.size > 1) {
            var minButtonWidth = 0
            loop@ for (buttonSet in buttons) {
                for (button in buttonSet) {
                    button.updateIcon()
                    // The value is overwritten for each button until one with an icon gives a
                    // non-zero width.
                    minButtonWidth = (button.icon?.intrinsicWidth ?: 0) * 2
                    if (minButtonWidth > 0)
                        break@loop
                }
            }

            var minPackSize = buttons[0].size
            for (i in 1 until buttons.size) {
                if (buttons[i].size < minPackSize) {
                    minPackSize = buttons[i].size
                    buttonSetNumber = i
                }
            }

            var maxButtonsCount = minPackSize
            for (i in buttons.indices) {
                val buttonWidth = max(minButtonWidth, getButtonMaxWidth(i))
                if (buttonWidth * buttons[i].size <= viewWidth) {
                    if (buttons[i].size > maxButtonsCount) {
                        maxButtonsCount = buttons[i].size
                        buttonSetNumber = i
                    }
                }
            }
        }
    }

    /**
     * Overrides the view callback and is also called directly by setVertical, onDraw and
     * onThemeChanged to rebuild the gradients. Only the old theme with two different colours
     * produces gradients; otherwise both stay null.
     */
    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        gradient[1] = null
        gradient[0] = gradient[1]

        if (Theme.OLD_THEME.getBoolean()) {
            var colorFrom = Theme.TOOLBAR_FIRST_COLOR.getColor()
            var colorTo = Theme.TOOLBAR_SECOND_COLOR.getColor()
            if (colorFrom != colorTo) {
                var dx = width
                var dy = height
                if (isVertical) {
                    // When the vertical toolbar sits at its parent's left edge, the colours are
                    // swapped so the gradient is mirrored compared with a bar at any other
                    // position.
                    if (left == 0) {
                        val swap = colorFrom
                        colorFrom = colorTo
                        colorTo = swap
                    }
                    // A vertical bar runs its gradient horizontally (dy is 0), and a horizontal
                    // bar runs it vertically (dx is 0).
                    dy = 0
                } else {
                    dx = 0
                }
                val colors = Utils.getGradientColors(colorFrom, colorTo)
                // The first gradient covers the first half and the second covers the rest;
                // getGradientColors supplies the four colours for the two ranges.
                gradient[0] = LinearGradient(0f, 0f, (dx / 2).toFloat(), (dy / 2).toFloat(),
                        colors[0], colors[1], Shader.TileMode.MIRROR)
                gradient[1] = LinearGradient((dx / 2).toFloat(), (dy / 2).toFloat(),
                        dx.toFloat(), dy.toFloat(), colors[2], colors[3], Shader.TileMode.MIRROR)
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        val width = width
        val height = height

        val activity = activity
        val rect = activity.rect

        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        if (!Theme.OLD_THEME.getBoolean()) {
            paint.color = Theme.TOOLBAR_COLOR.getColor()
            rect.set(0, 0, width, height)
        } else {
            // Gradients are rebuilt lazily if they are missing but the two colours now differ.
            if (gradient[0] == null && gradient[1] == null &&
                Theme.TOOLBAR_FIRST_COLOR.getColor() != Theme.TOOLBAR_SECOND_COLOR.getColor())
                onSizeChanged(width, height, width, height)

            val g0 = gradient[0]
            val g1 = gradient[1]

            if (g0 != null && g1 != null) {
                paint.shader = g0
                if (isVertical) {
                    val w = width / 2
                    rect.set(0, 0, w, height)
                    canvas.drawRect(rect, paint)
                    rect.set(w, 0, width, height)
                } else {
                    val h = height / 2
                    rect.set(0, 0, width, h)
                    canvas.drawRect(rect, paint)
                    rect.set(0, h, width, height)
                }

                // The second half rectangle is left in rect and filled by the shared drawRect
                // below.
                paint.shader = gradient[1]
            } else {
                paint.color = Theme.TOOLBAR_FIRST_COLOR.getColor()
                rect.set(0, 0, width, height)
            }
        }

        // Fills whichever rectangle the branches above left in rect, using the current colour or
        // shader.
        canvas.drawRect(rect, paint)

        val currentButtons = getCurrentButtons()
        if (currentButtons != null && currentButtons.isNotEmpty()) {
            var buttonLeft = 0
            var buttonTop = 0
            var dx = 0
            var dy = 0
            var buttonWidth = 0
            var buttonHeight = 0
            if (isVertical) {
                // Buttons split the length equally with integer division, so any remainder pixels
                // stay empty at the end; getButtonNumber and getButtonCenter use the same
                // division.
                buttonHeight = height / currentButtons.size
                buttonWidth = width - getPadding() * 2
                buttonLeft = getPadding()
                dy = buttonHeight
            } else {
                buttonWidth = width / currentButtons.size
                buttonHeight = height - getPadding() * 2
                buttonTop = getPadding()
                dx = buttonWidth
            }

            // Resets the paint, which drops the background shader, before the text is drawn.
            initTextPaint()

            for (i in currentButtons.indices) {
                val button = currentButtons[i]
                rect.set(buttonLeft, buttonTop, buttonLeft + buttonWidth, buttonTop + buttonHeight)
                val isButtonPushed = isPushed && pushedButton == i
                drawButton(canvas, button, rect, isButtonPushed, paint)
                buttonLeft += dx
                buttonTop += dy
            }
        }

        // rect was taken from activity and is handed back through activity.free once drawing is
        // done.
        activity.free(rect)
    }

    private fun getCurrentButtons(): Array<ToolbarButton>? =
            if (buttonSetNumber < buttons.size)
                buttons[buttonSetNumber]
            else
                null

    /**
     * Draws the highlight first, then the icon, then the labels, each centred horizontally within
     * rect.
     */
    private fun drawButton(canvas: Canvas, button: ToolbarButton, rect: Rect, isPushed: Boolean, textPaint: Paint) {
        if (isPushed) {
            highlightDrawer.draw(canvas, rect, scale)
        }

        val textColor = if (isPushed)
            Theme.HIGHLIGHT_TEXT_COLOR.getColor()
        else if (button.isEnabled)
            Theme.TOOLBAR_TEXT_COLOR.getColor()
        else
            Theme.TOOLBAR_DISABLED_TEXT_COLOR.getColor()

        val iconHeight = button.icon?.intrinsicHeight ?: 0

        val fm = textPaint.fontMetrics
        val space = max(fm.leading, scale * MIN_ICON_SPACE).toInt()
        val textHeight = (if (isTwoLineText)
            (fm.descent - fm.ascent) * 2
        else
            fm.descent - fm.ascent).toInt()

        // In a vertical toolbar the icon and text block is centred vertically; in a horizontal one
        // it starts one gap below the top.
        var top = rect.top + if (isVertical)
            (rect.height() - (iconHeight + space + textHeight)) / 2
        else
            space

        button.icon?.let {
            val left = rect.left + (rect.width() - it.intrinsicWidth) / 2
            Utils.drawIcon(canvas, it, left, top)
        }

        // Moves top to the baseline of the first text line: past the icon and the gap, plus the
        // ascent magnitude.
        top += iconHeight + space - fm.ascent.toInt()

        textPaint.color = textColor

        if (isTwoLineText) {
            // A single-line label is centred within the two-line text area
            var line0Top = top
            if (button.line1 == null)
                line0Top += (fm.descent - fm.ascent).toInt() / 2

            // When a second line exists it is drawn one line height lower, and the first line
            // keeps the upper baseline.
            button.line1?.let {
                top += (fm.descent - fm.ascent).toInt()
                val left = rect.left + (rect.width() - button.line1Width) / 2
                canvas.drawText(it, left.toFloat(), top.toFloat(), textPaint)
            }

            top = line0Top
        }

        val left = rect.left + (rect.width() - button.line0Width) / 2
        canvas.drawText(button.line0, left.toFloat(), top.toFloat(), textPaint)
    }

    /**
     * Maps a point to a button index using equal-size slots; points outside the view, or in the
     * leftover pixels past the last slot, give -1. For example, a width of 310 and 3 buttons give
     * 103-pixel slots, so x 309 gives 3, which is rejected.
     */
    private fun getButtonNumber(x: Int, y: Int): Int {
        val buttons = getCurrentButtons() ?: return -1
        if (buttons.isEmpty())
            return -1

        val width = width
        val height = height
        val number = if (x in 0 until width && y in 0 until height) {
            if (isVertical)
                y / (height / buttons.size)
            else
                x / (width / buttons.size)
        } else -1

        return if (number >= buttons.size) -1 else number
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isPreviewMode) {
            val eventEnabled = touchEventEnabled
            if (eventEnabled == null || eventEnabled.isTouchEventEnabled()) {
                // With no set shown, touches are still consumed.
                val buttons = getCurrentButtons() ?: return true

                swipeGestureHandler?.let {
                    // A swipe the handler accepts cancels any press, so no command fires on
                    // release.
                    if (it.onTouchEvent(event)) {
                        pushedButton = -1
                        if (isPushed) {
                            isPushed = false
                            invalidate()
                        }
                        return true
                    }
                }

                val newNumber = getButtonNumber(event.x.toInt(), event.y.toInt())
                when (event.action) {
                    MotionEvent.ACTION_DOWN ->
                        if (newNumber >= 0 && buttons[newNumber].isEnabled) {
                            pushedButton = newNumber
                            isPushed = true
                            invalidate()
                        }
                    MotionEvent.ACTION_MOVE ->
                        if (pushedButton >= 0)
                            // Sliding off the pressed button removes the highlight and sliding
                            // back restores it; moving onto another button never moves the press.
                            if (isPushed) {
                                if (newNumber != pushedButton) {
                                    isPushed = false
                                    invalidate()
                                }
                            } else
                                if (newNumber == pushedButton) {
                                    isPushed = true
                                    invalidate()
                                }
                    MotionEvent.ACTION_UP -> {
                        // The command fires only when the finger is released over the same button
                        // it went down on.
                        if (newNumber == pushedButton && newNumber >= 0) {
                            commandListener?.doCommand(buttons[newNumber].command, null)
                        }
                        pushedButton = -1
                        isPushed = false
                        invalidate()
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        pushedButton = -1
                        if (isPushed) {
                            isPushed = false
                            invalidate()
                        }
                    }
                }
            }
        }

        // Every event is reported as handled, even in preview mode or when touches are disabled,
        // so it never reaches views below.
        return true
    }

    interface TouchEventEnabled {
        fun isTouchEventEnabled(): Boolean
    }

    fun setTouchEventEnabled(enabled: TouchEventEnabled) {
        touchEventEnabled = enabled
    }

    /**
     * Writes into pos the centre of the given button in view coordinates, using the same equal
     * slots as onDraw.
     */
    fun getButtonCenter(buttonNumber: Int, pos: Point) {
        val buttons = getCurrentButtons() ?: return
        if (isVertical) {
            val dy = height / buttons.size
            pos.x = width / 2
            pos.y = buttonNumber * dy + dy / 2
        } else {
            val dx = width / buttons.size
            pos.x = buttonNumber * dx + dx / 2
            pos.y = height / 2
        }
    }

    val buttonCount: Int
        get() {
            val buttons = getCurrentButtons()
            return buttons?.size ?: 0
        }

    fun setPreviewMode(preview: Boolean) {
        isPreviewMode = preview
    }

    /**
     * Refreshes icons and gradients for the new theme, then redraws; the chosen set is not
     * recomputed.
     */
    fun onThemeChanged() {
        for (buttonSet in buttons) {
            for (button in buttonSet) {
                button.updateIcon()
            }
        }
        onSizeChanged(width, height, width, height)
        invalidate()
    }

    companion object {
        private const val MIN_ICON_SPACE = 2

        /**
         * Reads the alpha byte (bits 24 to 31) of both toolbar colours; any value below 255 means
         * the toolbar is partly transparent.
         */
        fun isTransparent(): Boolean {
            val firstColor = Theme.TOOLBAR_FIRST_COLOR.getColor()
            val secondColor = Theme.TOOLBAR_SECOND_COLOR.getColor()
            val firstAlpha = (firstColor ushr 24 and 0xFF)
            val secondAlpha = (secondColor ushr 24 and 0xFF)
            return firstAlpha < 255 || secondAlpha < 255
        }
    }
}
