/*
 * A tappable vertical menu shown in the activity's popup layer: each row shows a command's icon,
 * its text and, if a swipe gesture is mapped to that command, the gesture's icon at the opposite
 * edge. The caller adds items, then calls show(). resize() measures the rows and stores textOffset
 * and itemHeight, which draw() and the hit test then reuse. The touch methods track the row under
 * the finger in current and redraw when it changes. On release over an enabled row, the popup is
 * hidden and the row's command is passed to the listener.
 */
package com.telsafen.android.ui.popup

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface

import com.telsafen.android.solitaires.Command
import com.telsafen.android.solitaires.Utils
import com.telsafen.android.theme.HighlightDrawer
import com.telsafen.android.theme.Theme
import com.telsafen.android.ui.GameActivity
import com.telsafen.android.ui.SwipeGesture

import java.util.HashMap
import java.util.Vector

import kotlin.math.max

/**
 * listener receives the chosen command and may be null, in which case a selection only closes the
 * menu; gestures maps each swipe gesture to its command and is searched in reverse to find an
 * item's gesture icon.
 */
abstract class MenuPopup(activity: GameActivity, private val listener: Command.Listener?, private val gestures: HashMap<SwipeGesture, Command>?) : PopupContent(activity) {
    private val menuItems = Vector<MenuPopupItem>()
    /**
     * Index of the highlighted row, or -1 when the finger is over no row; subclasses can set it
     * but not callers.
     */
    var current = -1
        protected set
    private val paint = Paint()
    private val highlightDrawer = HighlightDrawer()
    /**
     * Width of the icon column measured from the popup's leading edge, which is also where the
     * text starts; the gesture icon is centred in a column of the same width at the trailing edge.
     */
    private var textOffset = 0
    private var itemHeight = 0
    fun show() {
        activity.popupLayer.show(this)
    }

    /**
     * Matches by identity, not equals, so an equal but separate Command object finds no gesture;
     * the first matching entry in the map's iteration order wins.
     */
    private fun getGesture(command: Command): SwipeGesture? {
        if (gestures != null) {
            for ((key, value) in gestures) {
                if (command === value) return key
            }
        }
        return null
    }

    fun addItem(command: Command) {
        menuItems.add(MenuPopupItem(command, getGesture(command), true))
    }

    fun addItem(command: Command, enabled: Boolean) {
        menuItems.add(MenuPopupItem(command, getGesture(command), enabled))
    }

    fun addItems(commands: Array<Command>) {
        for (command in commands) {
            menuItems.add(MenuPopupItem(command, getGesture(command), true))
        }
    }

    override fun hasVerticalPadding(): Boolean {
        return false
    }

    override fun resize(minWidth: Int, maxWidth: Int, maxHeight: Int) {
        initTextPaint(paint)
        val fontMetrics = paint.getFontMetrics()
        // The ascent is negative, so a 20 px ascent gives a padding of 10 px, used as the spacing
        // unit for widths and heights.
        val padding = (-fontMetrics.ascent / 2).toInt()
        var iconWidth = 0
        var iconHeight = 0
        var textWidth = 0
        for (item in menuItems) {
            // Width taken by the gesture icon next to the text
            var width = 0
            val icon = item.getIcon(activity)
            if (icon != null) {
                iconWidth = max(iconWidth, icon.intrinsicWidth)
                iconHeight = max(iconHeight, icon.intrinsicHeight)
            }
            val gestureIcon = item.getGestureIcon(activity)
            if (gestureIcon != null) {
                width += padding + gestureIcon.intrinsicWidth
                iconHeight = max(iconHeight, gestureIcon.intrinsicHeight)
            }
            val text = item.getText(activity)
            if (text.length > 0) {
                // textWidth is the widest text plus, for rows with a gesture icon, the padding and
                // icon width placed after it, so both fit right of textOffset.
                textWidth = max(textWidth, width + paint.measureText(text).toInt())
            }
        }
        // Example: padding 10 and a 48 px widest icon give textOffset 68, and with textWidth 200
        // the menu is 68 + 200 + 10 = 278 wide.
        textOffset = padding * 2 + iconWidth
        width = textOffset + textWidth + padding
        // When clamped to maxWidth, the icon column is narrowed so the text still ends at the
        // right edge, but it is kept at least one pixel wider than the widest icon.
        if (width < minWidth) width = minWidth else if (width > maxWidth) {
            width = maxWidth
            textOffset = width - textWidth
            if (textOffset <= iconWidth) {
                textOffset = iconWidth + 1
            }
        }
        // A row is tall enough for the tallest icon plus padding above and below, and at least
        // three ascents: a 20 px ascent, padding 10 and 48 px icons give max(68, 60) = 68.
        itemHeight = max(padding * 2 + iconHeight, -fontMetrics.ascent.toInt() * 3)
        height = menuItems.size * itemHeight
        // If the rows don't fit, the height is capped and shared equally, so rows can become
        // shorter than their icons.
        if (height > maxHeight) {
            height = maxHeight
            itemHeight = maxHeight / menuItems.size
        }
    }

    private fun initTextPaint(paint: Paint) {
        paint.reset()
        paint.isAntiAlias = true
        paint.textSize = Theme.POPUP_TEXT_SIZE.size * textScale
        paint.typeface = Typeface.DEFAULT
        paint.color = Theme.POPUP_TEXT_COLOR.color
    }

    override fun draw(canvas: Canvas, left: Int, top: Int) {
        initTextPaint(paint)
        val rtl = activity.isRTL
        val fontMetrics = paint.getFontMetrics()
        var itemTop = top
        // Text baseline centred in the first row: with itemHeight 68, ascent -20 and descent 5,
        // (68 - 5 + 20) / 2 = 41 px below the row top; each row then adds itemHeight.
        var textY = (top + (itemHeight - fontMetrics.descent - fontMetrics.ascent).toInt()
                / 2)
        var number = 0
        for (item in menuItems) {
            if (number == current) {
                val rect = activity.getRect(left, itemTop, left + width, itemTop + itemHeight)
                highlightDrawer.draw(canvas, rect, activity.scale)
                activity.free(rect)
            }
            var icon = item.getIcon(activity)
            if (icon != null) {
                // The icon is centred in the textOffset column, at the left edge for left-to-right
                // layouts and at the right edge when isRTL; the gesture icon below uses the
                // mirrored positions.
                val x = left + if (rtl) width - (textOffset + icon.intrinsicWidth) / 2 else (textOffset - icon.intrinsicWidth) / 2
                val y = itemTop + (itemHeight - icon.intrinsicHeight) / 2
                Utils.drawIcon(canvas, icon, x, y)
            }
            icon = item.getGestureIcon(activity)
            if (icon != null) {
                val x = left + if (rtl) (textOffset - icon.intrinsicWidth) / 2 else width - (textOffset + icon.intrinsicWidth) / 2
                val y = itemTop + (itemHeight - icon.intrinsicHeight) / 2
                Utils.drawIcon(canvas, icon, x, y)
            }
            // Separator line along the top edge of the item
            if (number < menuItems.size) {
                paint.reset()
                paint.isAntiAlias = true
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1f
                paint.color = Theme.POPUP_SEPARATOR.color
                // Drawing at itemTop - 0.5 with a 1 px stroke fills the pixel row just above the
                // item's top edge.
                val Y = itemTop - 0.5f
                canvas.drawLine(left.toFloat(), Y, (left + width).toFloat(), Y, paint)
            }
            val itemName = item.getText(activity)
            if (itemName.length > 0) {
                initTextPaint(paint)
                // The highlighted row always uses the highlight colour, even when disabled;
                // otherwise item.textColor greys out disabled items.
                paint.color = if (number == current) Theme.HIGHLIGHT_TEXT_COLOR.color else item.textColor
                val x = (left + if (rtl) width - textOffset - paint.measureText(itemName).toInt() else textOffset).toFloat()
                canvas.drawText(itemName, x, textY.toFloat(), paint)
            }
            itemTop += itemHeight
            textY += itemHeight
            ++number
        }
    }

    private fun getItemNumber(x: Int, y: Int): Int {
        if (x < 0 || x >= width || y < 0) return -1
        // Rows are equal in height, so the row is the integer quotient; a point below the last row
        // or outside the width gives -1.
        var number = y / itemHeight
        return if (number >= menuItems.size) -1 else number
    }

    override fun touchDown(x: Int, y: Int): Boolean {
        current = getItemNumber(x, y)
        if (current >= 0) {
            activity.popupLayer.postInvalidate()
        }
        // Returns true whether or not an item was hit.
        return true
    }

    override fun touchUp(x: Int, y: Int) {
        // Updating current from the release point first means the command chosen is the row under
        // the finger at lift, not where the touch began.
        touchMove(x, y)
        if (current >= 0) {
            val item = menuItems.get(current)
            if (item.isEnabled) {
                // The popup is hidden before the command runs; a disabled row instead just loses
                // its highlight and dispatches nothing.
                activity.popupLayer.hide(this, false)
                if (listener != null) listener.doCommand(item.command, null)
            } else {
                touchCancel()
            }
        }
    }

    override fun touchMove(x: Int, y: Int) {
        val number = getItemNumber(x, y)
        if (number != current) {
            current = number
            activity.popupLayer.postInvalidate()
        }
    }

    override fun touchCancel() {
        if (current >= 0) {
            current = -1
            activity.popupLayer.postInvalidate()
        }
    }
}
