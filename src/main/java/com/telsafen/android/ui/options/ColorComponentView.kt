/*
 * Draws a horizontal slider for one channel (red, green, blue or alpha) of an ARGB color and lets
 * the user drag it. init sets the channel, the starting color and the listener; onSizeChanged and
 * setColor rebuild the background gradient, and for alpha a tiled sample image sits under it so
 * transparency shows. onDraw paints the gradient and two triangle markers at the channel's value.
 * A touch maps the x position to 0..255, writes it into that channel and tells the listener only
 * when the color actually changes.
 */
package com.telsafen.android.ui.options

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Utils
import com.telsafen.android.ui.BaseView

class ColorComponentView : BaseView {
    interface OnColorListener {
        fun onColorChanged(color: Int)
    }

    private val paint = Paint()
    private val path = Path()
    private var bitmapShader: BitmapShader? = null
    private var gradient: LinearGradient? = null
    /**
     * Full ARGB color; this view edits only the byte selected by type and keeps the other three.
     */
    private var color = 0
    /**
     * One of RED, GREEN, BLUE or ALPHA; also the index into COMPONENT_SHIFT.
     */
    private var type = 0
    private var listener: OnColorListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    fun init(type: Int, color: Int, listener: OnColorListener?) {
        this.type = type
        this.color = color
        this.listener = listener
        // The sample image is drawn under the alpha gradient to show transparency
        if (type != ALPHA) {
            bitmapShader = null
        } else {
            val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.image_sample)
            bitmapShader = BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        }
    }

    fun setColor(color: Int) {
        if (color != this.color) {
            this.color = color
            if (type == ALPHA) {
                // Only the alpha gradient depends on the current RGB, so the fixed red, green and
                // blue gradients are not rebuilt here.
                updateGradient(width)
            }
            invalidate()
        }
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        updateGradient(width)
    }

    private fun updateGradient(width: Int) {
        // At zero width no gradient is built and the previous one, if any, stays.
        if (width > 0) {
            val padding = (PADDING * Utils.getScale(context)).toInt()
            val color2: Int
            val color1: Int
            when (type) {
                RED -> {
                    color1 = Color.BLACK
                    // For red, 0xFF shl 16 gives 0x00FF0000, and or-ing opaque black gives
                    // 0xFFFF0000, so the ramp runs black to pure red.
                    color2 = (0xFF shl COMPONENT_SHIFT[RED]) or color1
                }
                GREEN -> {
                    color1 = Color.BLACK
                    color2 = (0xFF shl COMPONENT_SHIFT[GREEN]) or color1
                }
                BLUE -> {
                    color1 = Color.BLACK
                    color2 = (0xFF shl COMPONENT_SHIFT[BLUE]) or color1
                }
                else -> {
                    // For alpha the ramp keeps the current RGB and goes from fully transparent to
                    // opaque, e.g. 0x80336699 gives 0x00336699 to 0xFF336699.
                    color1 = this.color and 0x00FFFFFF
                    color2 = this.color or -0x1000000
                }
            }

            // The ramp spans the inner frame from padding to width minus padding; MIRROR reflects
            // it beyond those ends.
            gradient = LinearGradient(padding.toFloat(), 0f,
                (width - padding).toFloat(), 0f,
                color1, color2, Shader.TileMode.MIRROR)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val activity = activity
        val scale = activity.scale
        val padding = (PADDING * scale).toInt()
        val height = this.height
        val width = this.width
        val lineWidth = scale
        val lineColor = Color.BLACK
        val pointColor = Color.WHITE

        // The rectangle from activity.getRect is handed back with activity.free at the end of this
        // method.
        val frame = activity.getRect(padding, padding, width - padding, height - padding)

        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        // The sample goes down first so the semi-transparent gradient drawn next blends over it.
        if (type == ALPHA && bitmapShader != null) {
            this.paint.shader = bitmapShader
            canvas.drawRect(frame, this.paint)
        }

        if (gradient != null) {
            this.paint.shader = gradient
            canvas.drawRect(frame, this.paint)
        }

        // Example: for GREEN the shift is 8, so 0xFF336699 yields 0x66, which is 102.
        val compValue = color shr COMPONENT_SHIFT[type] and 0xFF
        val markSize = padding
        // Adding markSize, which equals padding and so frame.left, offsets the marker into the
        // frame: width 300, padding 6 and value 128 give 288 * 128 / 256 + 6 = 150.
        val markPos = (frame.right - frame.left) * compValue / 256f + markSize

        val markDelta = lineWidth / 2f

        path.reset()
        // The top marker is a pentagon pointing down, from y = lineWidth to a tip at 2 * markSize;
        // its sides are inset by half the line width so the stroke stays inside the marker.
        path.moveTo(markPos - markSize + markDelta, lineWidth)
        path.lineTo(markPos + markSize - markDelta, lineWidth)
        path.lineTo(markPos + markSize - markDelta, markSize.toFloat())
        path.lineTo(markPos, 2 * markSize.toFloat())
        path.lineTo(markPos - markSize + markDelta, markSize.toFloat())
        path.close()
        // The shader is cleared so the marker gets a solid white fill and then a black outline.
        this.paint.shader = null
        this.paint.strokeWidth = lineWidth
        this.paint.style = Paint.Style.FILL
        this.paint.color = pointColor
        canvas.drawPath(path, this.paint)
        this.paint.style = Paint.Style.STROKE
        this.paint.color = lineColor
        canvas.drawPath(path, this.paint)

        path.reset()
        // The bottom marker mirrors the top one, pointing up from the bottom edge.
        path.moveTo(markPos - markSize + markDelta, height - 1 - lineWidth)
        path.lineTo(markPos + markSize - markDelta, height - 1 - lineWidth)
        path.lineTo(markPos + markSize - markDelta, (height - padding).toFloat())
        path.lineTo(markPos, (height - 2 * markSize).toFloat())
        path.lineTo(markPos - markSize + markDelta, (height - padding).toFloat())
        path.close()
        this.paint.style = Paint.Style.FILL
        this.paint.color = pointColor
        canvas.drawPath(path, this.paint)
        this.paint.style = Paint.Style.STROKE
        this.paint.color = lineColor
        canvas.drawPath(path, this.paint)
        activity.free(frame)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.action
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            val padding = (PADDING * Utils.getScale(context)).toInt()
            // Inverts the marker mapping: with width 300 and padding 6, x = 150 gives 144 * 256 /
            // 288 = 128; touches outside the frame clamp to 0 or 255.
            var pos = ((event.x - padding).toInt() * 256 / (width - padding * 2))
            if (pos < 0)
                pos = 0
            else if (pos > 255) pos = 255
            // Clears the channel's byte, then sets it to pos: for RED with pos 0x80, 0xFF336699
            // becomes 0xFF806699.
            val newColor = (color and (255 shl COMPONENT_SHIFT[type]).inv()) or (pos shl COMPONENT_SHIFT[type])
            if (color != newColor) {
                color = newColor
                invalidate()
                listener?.onColorChanged(color)
            }
            // Returning true for down and move events keeps the following move events of the
            // gesture coming to this view.
            return true
        } else
            return super.onTouchEvent(event)
    }

    companion object {
        const val RED = 0
        const val GREEN = 1
        const val BLUE = 2
        const val ALPHA = 3
        /**
         * Bit positions of each channel in an Android ARGB int, indexed by RED, GREEN, BLUE and
         * ALPHA.
         */
        private val COMPONENT_SHIFT = intArrayOf(16, 8, 0, 24)
        /**
         * Given in unscaled units and multiplied by the display scale before use.
         */
        private const val PADDING = 6
    }
}
