/*
 * Draws a rounded popup panel containing a title, a close cross, undo and redo icons, and a slider
 * between them, and lets the user step the attached GamePlay backward and forward through its
 * moves. Until `setGame` is called, `onDraw` draws nothing and touches are consumed without
 * effect. A touch records the area it started in as `downCapture`. `currentCapture` holds the area
 * to highlight, and it drops to none while the finger is outside the starting area. Buttons act on
 * release only when both values still match, while a drag that began on the slider moves through
 * moves continuously. `onMeasure`, `onDraw` and `getCaptureArea` share geometry through
 * `getSliderLeft`, `getTitleHeight` and the icon size helpers.
 */
package com.telsafen.android.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Command
import com.telsafen.android.solitaires.GamePlay
import com.telsafen.android.solitaires.Utils
import com.telsafen.android.theme.Theme

import kotlin.math.round

class QuickUndoRedoPanel : BaseView {

    companion object {
        /**
         * Unscaled spacing; every use multiplies it by the view scale.
         */
        private const val PADDING = 8
        private const val CAPTURE_NONE = 0
        private const val CAPTURE_UNDO_BUTTON = 1
        private const val CAPTURE_REDO_BUTTON = 2
        private const val CAPTURE_CLOSE_BUTTON = 3
        private const val CAPTURE_SLIDER = 4
    }

    private val paint = Paint()
    private var game: GamePlay? = null
    /**
     * Area to highlight now. It is reset to CAPTURE_NONE when the finger leaves the area where the
     * gesture started.
     */
    private var currentCapture = CAPTURE_NONE
    /**
     * Area where the current gesture went down. It stays fixed until ACTION_UP or ACTION_CANCEL.
     */
    private var downCapture = CAPTURE_NONE
    /**
     * Any of these icons may be null. Drawing then skips that icon, and the size helpers fall back
     * to 32 times the activity scale.
     */
    private var undoNormal: Drawable? = null
    private var undoGray: Drawable? = null
    private var redoNormal: Drawable? = null
    private var redoGray: Drawable? = null


    constructor(context: Context): super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        init(context)
    }

    private fun init(context: Context) {
        // The old theme uses separate enabled and disabled icons; otherwise the same icon is
        // tinted with the toolbar icon colour or the disabled text colour.
        if (Theme.OLD_THEME.boolean) {
            undoNormal = Command.UNDO.getOldIcon(context, true)
            undoGray = Command.UNDO.getOldIcon(context, false)
            redoNormal = Command.REDO.getOldIcon(context, true)
            redoGray = Command.REDO.getOldIcon(context, false)
        } else {
            undoNormal = Command.UNDO.getIcon(context, Theme.TOOLBAR_ICON_COLOR.color)
            undoGray = Command.UNDO.getIcon(context, Theme.TOOLBAR_DISABLED_TEXT_COLOR.color)
            redoNormal = Command.REDO.getIcon(context, Theme.TOOLBAR_ICON_COLOR.color)
            redoGray = Command.REDO.getIcon(context, Theme.TOOLBAR_DISABLED_TEXT_COLOR.color)
        }
    }

    fun setGame(game: GamePlay) {
        this.game = game
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Three paddings (top, between the title and the icons, bottom) plus two borders, all
        // scaled. For example, with PADDING 8, a border of 1 and a scale of 2, this gives (24 + 2)
        // × 2 = 52, to which the icon and title heights are added.
        val padding = (PADDING * 3 + Theme.POPUP_BORDER.size * 2) * scale
        val height = (padding + getIconHeight() + getTitleHeight()).toInt()
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(Utils.getMinDisplaySide(activity), MeasureSpec.UNSPECIFIED),
                             MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED))
    }

    private fun getTitleHeight(): Int {
        // This resets the shared paint, so any paint settings made before calling `getTitleHeight`
        // are lost.
        initTitlePaint()
        val metrics = paint.fontMetrics
        // The ascent is negative, so the result is the descent plus twice the ascent's size, which
        // leaves extra room around one line. For example, ascent −20 and descent 5 give 45.
        return (metrics.descent - metrics.ascent * 2).toInt()
    }


    private fun getSliderLeft(scale: Float): Int {
        // The slider starts past one icon, three paddings and one border. The end is mirrored as
        // width minus this value, so the track is centred.
        val border = Theme.POPUP_BORDER.size *  scale
        return (getIconWidth() + PADDING * 3 * scale + border).toInt()
    }

    override fun onDraw(canvas: Canvas) {
        val game = game ?: return
        val activity = game.activity
        val scale = activity.scale
        val radius = Theme.POPUP_RADIUS.size * scale
        val padding = PADDING * scale
        val border = Theme.POPUP_BORDER.size * scale
        val width = width
        val height = height
        val titleHeight = getTitleHeight()

        // When the highlight colour is fully transparent, this falls back to the highlight border
        // colour, then to the highlight text colour.
        var highlight = Theme.HIGHLIGHT_COLOR.color
        if (Color.alpha(highlight) == 0) {
            highlight = Theme.HIGHLIGHT_BORDER_COLOR.color
            if (Color.alpha(highlight) == 0)
                highlight = Theme.HIGHLIGHT_TEXT_COLOR.color
        }

        val inset = border / 2.0f
        // The rect comes from the activity and is handed back with `free` at the end of `onDraw`.
        val rect = activity.getRectF(inset, inset, width - inset, height - inset)
        paint.reset()
        paint.isAntiAlias = true

        //Paint shadow
        paint.color = 0x80000000.toInt()
        paint.style = Paint.Style.FILL
        canvas.drawRoundRect(rect, radius, radius, paint)

        //Paint panel
        paint.color = Theme.POPUP_COLOR.color
        paint.style = Paint.Style.FILL
        // The fill ignores the stroke width; it takes effect for the border stroke drawn next.
        paint.strokeWidth = border
        canvas.drawRoundRect(rect, radius, radius, paint)

        paint.color = Theme.POPUP_BORDER_COLOR.color
        paint.style = Paint.Style.STROKE
        canvas.drawRoundRect(rect, radius, radius, paint)

        //Title
        var title = activity.getString(R.string.quick_undo_redo_menu_item)
        initTitlePaint()
        var left = padding + border
        // The title's available width excludes both side insets and one title height, which keeps
        // room for the close cross (its size is capped at the title height).
        var titleMaxWidth = width - (2 * left).toInt() - titleHeight
        if (paint.measureText(title) > titleMaxWidth) {
            titleMaxWidth -= paint.measureText("…").toInt()
            // This shrinks the prefix until it fits beside the ellipsis, stopping at one
            // character. A trailing space is then dropped so the ellipsis follows a letter.
            var length = title.length - 1
            while (length > 1 && paint.measureText(title, 0, length) > titleMaxWidth)
                --length
            length = if (title[length - 1] == ' ') length - 1 else length
            title = title.substring(0, length) + "…"
        }

        if (activity.isRTL)
            // In RTL layouts the title is right-aligned, using the same inset from the right edge.
            left = width - left - paint.measureText(title).toInt()
        val metrics = paint.fontMetrics
        // This centres the text's full top-to-bottom box inside the title band. Subtracting
        // `metrics.top`, which is negative, turns that box's top into a baseline.
        val textTop = (titleHeight - (metrics.bottom - metrics.top).toInt()) / 2 + padding + border - metrics.top
        canvas.drawText(title, left, textTop, paint)

        // The cross is 80% of the icon height but never taller than the title. For example, an
        // icon height of 64 gives 51, which a title height of 45 caps to 45.
        var closeSize = getIconHeight() * 8 / 10
        if (closeSize > titleHeight)
            closeSize = titleHeight
        val closeMargin = (padding + border).toInt()
        // Close button
        paint.strokeWidth = scale * 2
        // The same offset is used from the top and from the side edge, so the cross sits square in
        // its corner.
        var top = (titleHeight - closeSize) / 2 + closeMargin
        val closeLeft = if (activity.isRTL) top
        else width - top - closeSize

        // Unless the close button is pressed, the cross keeps the title text colour left in the
        // paint.
        if (currentCapture == CAPTURE_CLOSE_BUTTON)
            paint.color = highlight
        canvas.drawLine(closeLeft.toFloat(), top.toFloat(),
                (closeLeft + closeSize).toFloat(), (top + closeSize).toFloat(), paint)
        canvas.drawLine((closeLeft + closeSize).toFloat(), top.toFloat(),
                closeLeft.toFloat(), (top + closeSize).toFloat(), paint)

        // Undo is drawn as enabled while `moveNumber` is above zero, and redo while
        // `quickRedoCount` is above zero.
        val premoveCount = game.moves.moveNumber
        val premoveRedoCount = game.moves.quickRedoCount

        // The icons sit at the bottom, inset by the same margin as the cross.
        top = height - getIconHeight() - closeMargin
        // Undo button
        val undo = if (premoveCount > 0) undoNormal else undoGray
        if (undo != null)
            Utils.drawIcon(canvas, undo, closeMargin, top)

        // Redo button
        val redo = if (premoveRedoCount > 0) redoNormal else redoGray
        if (redo != null)
            // The redo icon is right-aligned using its own intrinsic width.
            Utils.drawIcon(canvas, redo, width - closeMargin - redo.intrinsicWidth, top)

        // Slider
        val sliderTop = top + getIconHeight() / 2

        val startPos = getSliderLeft(scale)
        val endPos = width - startPos
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = scale * 4
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = Theme.POPUP_DISABLED_TEXT_COLOR.color
        canvas.drawLine(startPos.toFloat(), sliderTop.toFloat(), endPos.toFloat(), sliderTop.toFloat(), paint)

        // The knob sits at `premoveCount` / total along the track. For example, start 100, end
        // 500, 3 undoable and 1 redoable moves give 100 + 400 × 3 / 4 = 400. Multiplying before
        // the integer division keeps the precision.
        val totalMoveCount = premoveCount + premoveRedoCount
        if (totalMoveCount > 0) {
            val circleSize = scale * 6

            var coordinate = endPos.toFloat()
            if (premoveRedoCount != 0) {
                coordinate = if (premoveCount > 0)
                    (startPos + (endPos - startPos) * premoveCount / totalMoveCount).toFloat()
                else startPos.toFloat()
            }
            paint.color = highlight
            // The part of the track from its start to the knob is drawn in the highlight colour.
            if (coordinate > startPos) {
                canvas.drawLine(startPos.toFloat(), sliderTop.toFloat(), coordinate,
                        sliderTop.toFloat(), paint)
            }

            paint.style = Paint.Style.FILL_AND_STROKE
            paint.strokeWidth = 1.0f
            canvas.drawCircle(coordinate, sliderTop.toFloat(), circleSize, paint)
        }
        activity.free(rect)
    }

    private fun initTitlePaint() {
        paint.reset()
        paint.isAntiAlias = true
        paint.textSize = Theme.POPUP_TEXT_SIZE.size * textScale
        paint.typeface = Typeface.DEFAULT
        paint.color = Theme.POPUP_TEXT_COLOR.color
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without a game, touches are still consumed, so nothing beneath the panel receives them.
        val game = game ?: return true
        when (event.action) {
            MotionEvent.ACTION_DOWN    -> {
                        downCapture = getCaptureArea(event.x.toInt(), event.y.toInt())
                        currentCapture = downCapture
                        invalidate()
                   }

            MotionEvent.ACTION_CANCEL  -> {
                        currentCapture = CAPTURE_NONE
                        downCapture = CAPTURE_NONE
                        invalidate()
                   }

            MotionEvent.ACTION_MOVE    -> {
                       // This maps x to a target move count. For example, start 100, end 500 and 4
                       // moves give segments of 100, so x = 260 rounds 1.6 to 2. With zero moves
                       // the segment length is infinite, the target becomes 0, and nothing
                       // changes.
                       if (downCapture == CAPTURE_SLIDER) {
                           val premove = game.moves.moveNumber
                           var totalMoveCount = premove + game.moves.quickRedoCount

                           val startPos = getSliderLeft(scale)
                           val endPos = width - startPos
                           val x = event.x.toInt()
                           if (x <= startPos)
                               totalMoveCount = 0
                           else if (x < endPos) {
                               val segmentLength = (endPos - startPos).toFloat() / totalMoveCount
                               totalMoveCount = round((x - startPos) / segmentLength).toInt()
                           }

                           // Steps one move at a time until the target is reached, then updates
                           // the toolbar and redraws once.
                           if (totalMoveCount < premove) {
                               for (i in 0 until (premove - totalMoveCount))
                                   game.moves.quickUndo()
                               game.updateToolbar()
                               game.correctAndRedrawIfNeed()
                               invalidate()
                           } else if (totalMoveCount > premove) {
                               for (i in 0 until (totalMoveCount - premove))
                                   game.moves.quickRedo()
                               game.updateToolbar()
                               game.correctAndRedrawIfNeed()
                               invalidate()
                           }

                       } else {
                           // The highlight clears when the finger leaves the starting area and
                           // returns when the finger comes back.
                           var capture = getCaptureArea(event.x.toInt(), event.y.toInt())
                           if (capture != downCapture)
                               capture = CAPTURE_NONE
                           if (capture != currentCapture) {
                               currentCapture = capture
                               invalidate()
                           }
                       }
                   }

            MotionEvent.ACTION_UP      -> {
                       // Acts only when released in the area where the press began. A slider
                       // gesture matches no branch here.
                       if (currentCapture == downCapture)
                           when (currentCapture) {
                               CAPTURE_UNDO_BUTTON   ->
                                   if (game.moves.moveNumber > 0) {
                                       game.moves.quickUndo()
                                       game.updateToolbar()
                                       game.correctAndRedrawIfNeed()
                                       invalidate()
                                   }
                               CAPTURE_REDO_BUTTON  ->
                                   if (game.moves.quickRedoCount > 0) {
                                       game.moves.quickRedo()
                                       game.updateToolbar()
                                       game.correctAndRedrawIfNeed()
                                       invalidate()
                                   }
                               // INVISIBLE hides the page but keeps its layout space.
                               CAPTURE_CLOSE_BUTTON ->
                                   game.activity.findViewById<View>(R.id.QuickMovesPage).visibility = View.INVISIBLE
                           }

                       // Every release clears both captures, so the next gesture starts fresh.
                       currentCapture = CAPTURE_NONE
                       downCapture = CAPTURE_NONE
                       invalidate()
                   }
        }
        return true
    }

    private fun getCaptureArea(x: Int, y:Int): Int {
        val padding = ((PADDING + Theme.POPUP_BORDER.size) * scale).toInt()
        val titleHeight = getTitleHeight()

        // Within the title band, only the square at the cross's corner hits the close button; that
        // is the left corner when `isRTL` is true.
        if (y < padding + titleHeight) {
            if (game?.activity?.isRTL == true)
                return if (x < padding + titleHeight) CAPTURE_CLOSE_BUTTON else CAPTURE_NONE
            return if (x >= width - padding - titleHeight)
                CAPTURE_CLOSE_BUTTON
            else CAPTURE_NONE
        }

        val iconWidth = getIconWidth()
        // Below the title, the left icon strip is undo, the right strip is redo, and everything
        // between them is the slider.
        return if (x <= padding + iconWidth) {
            CAPTURE_UNDO_BUTTON
        } else if (x >= (this.width - padding - iconWidth))
            CAPTURE_REDO_BUTTON
        else CAPTURE_SLIDER
    }

    /**
     * Both size helpers measure the undo icon, so redo is assumed to be the same size.
     */
    private fun getIconHeight(): Int =
        undoNormal?.intrinsicHeight ?: (32f * activity.scale).toInt()

    private fun getIconWidth(): Int =
        undoNormal?.intrinsicWidth ?: (32f * activity.scale).toInt()
}
