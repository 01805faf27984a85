/*
 * Renders the back face of a card into a bitmap sized by CardData. A CardBack is built either from
 * the player's settings, which name an image file, or from a BuiltinCardBack entry chosen by
 * index. createBitmap loads the image, turns it into a repeating shader according to type, fills
 * an inner rounded rectangle with it, then strokes an optional frame and an outer border on top. A
 * custom file that cannot be loaded falls back to builtin back 0, and failed allocations return
 * null.
 */
package com.telsafen.android.cards

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader

import androidx.annotation.DrawableRes

import com.telsafen.android.settings.ColorKey
import com.telsafen.android.settings.EnumKey
import com.telsafen.android.settings.Flag
import com.telsafen.android.settings.TextKey
import com.telsafen.android.solitaires.Utils
import com.telsafen.android.ui.GameActivity

class CardBack {
    @DrawableRes private val imageId:Int
    private val imageFile:String?
    val type:Int
    private val borderColor:Int
    private val frameColor:Int
    private val hasFrame:Boolean

    /**
     * Marks the back as custom with the CUSTOM_BITMAP id, so createBitmap loads imageFile instead
     * of a resource.
     */
    constructor(activity: GameActivity) {
        val settings = activity.settings
        imageId = CUSTOM_BITMAP
        imageFile = settings[TextKey.CARDBACK_IMAGE]
        type = settings[EnumKey.CARDBACK_IMAGE_TYPE]
        borderColor = settings[ColorKey.CARDBACK_BORDER]
        hasFrame = settings[Flag.CARDBACK_FRAME]
        frameColor = settings[ColorKey.CARDBACK_FRAME]
    }

    constructor(builtinNumber:Int) {
        val builtins = BuiltinCardBack.values()
        // An out-of-range index such as -1 or 8 falls back to BACK0 instead of throwing.
        val back = builtins[if (builtinNumber < 0 || builtinNumber >= builtins.size) 0 else builtinNumber]
        imageId = back.imageId
        imageFile = null
        type = back.type
        borderColor = back.borderColor
        frameColor = back.frameColor
        hasFrame = back.hasFrame
    }

    fun createBitmap(activity: GameActivity, data: CardData):Bitmap? {
        val scale = activity.scale

        val bitmap: Bitmap = if (imageId == CUSTOM_BITMAP) {
            // The file is loaded 2 pixels smaller than the card; a null file name or a failed load
            // both reach the elvis branch and draw builtin back 0 instead.
            imageFile?.let { fileName -> Utils.loadBitmap(fileName, data.width - 2, data.height - 2)
             } ?: return CardBack(0).createBitmap(activity, data)
        } else {
            // On OutOfMemoryError the decode is retried once after requesting garbage collection;
            // a second failure gives no bitmap.
            try {
                BitmapFactory.decodeResource(activity.resources, imageId)
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
                System.gc()
                try {
                    BitmapFactory.decodeResource(activity.resources, imageId);
                } catch (e2: OutOfMemoryError) {
                    e2.printStackTrace()
                    return null
                }
            }
        }

        val result = Utils.createBitmap(data.width, data.height) ?: return null
        result.eraseColor(Color.TRANSPARENT)

        val canvas = Canvas(result)
        val paint = Paint()
        paint.reset()
        paint.isAntiAlias = true
        paint.isFilterBitmap = true
        paint.style = Paint.Style.FILL

        var radius = data.borderRadius

        // Inset by half the border stroke so the stroke drawn at the end lies wholly inside the
        // bitmap; with scale 2 the inset is 1 pixel.
        val bound = RectF(BORDER_WIDTH * scale / 2, BORDER_WIDTH * scale / 2, (data.width - BORDER_WIDTH * scale / 2), (data.height - BORDER_WIDTH * scale / 2))
        val bound2 = if (hasFrame) {
            paint.color = frameColor
            canvas.drawRoundRect(bound, radius, radius, paint)

            // The image area sits inside both the outer border and the frame, and its corner
            // radius shrinks by the frame width, clamped at 1: radius 8 with width 3 gives 5, and
            // with width 10 gives 1.
            val size = BORDER_WIDTH * scale + data.borderWidth
            radius -= ((data.borderWidth).toFloat())
            if (radius < 1f) radius = 1f
            RectF(size, size, data.width - size, data.height - size)
        } else {
            if (type == TILE) {
                bound
            } else {
                RectF(BORDER_WIDTH * scale, BORDER_WIDTH * scale, (data.width - BORDER_WIDTH * scale), (data.height - BORDER_WIDTH * scale))
            }
        }

        // The shader repeats from the canvas origin, so stretched images are first drawn into a
        // card-sized bitmap at bound2, which keeps them aligned with the filled rectangle.
        val shaderBitmap = when (type) {
            STRETCH -> {
                Utils.createBitmap(data.width, data.height)?.let { bitmap2 ->
                    Canvas(bitmap2).drawBitmap(bitmap, Rect(0, 0, bitmap.width, bitmap.height), bound2, paint)
                    bitmap2
                } ?: bitmap
            }
            STRETCH_AND_CUT -> {
                val height = bound2.height().toInt()
                val width = bound2.width().toInt()
                // A zero-sized target would divide by zero below, so the uncropped image is used
                // instead.
                if (height > 0 && width > 0) {
                    Utils.createBitmap(data.width, data.height)?.let {
                        // Crop the centre of the source to the aspect ratio of the target rectangle
                        var sourceWidth = bitmap.width
                        var sourceHeight = bitmap.height
                        // Worked example: a 400x300 source for a 200x100 target gives 400*100/200
                        // = 200, not above 300, so sourceHeight becomes 200 and rows 50 to 250 are
                        // kept.
                        if (sourceWidth * height / width > sourceHeight) {
                            sourceWidth = sourceHeight * width / height
                        } else {
                            sourceHeight = sourceWidth * height / width
                        }

                        val source = Rect((bitmap.width - sourceWidth) / 2, (bitmap.height - sourceHeight) / 2, (bitmap.width + sourceWidth) / 2, (bitmap.height + sourceHeight) / 2)
                        Canvas(it).drawBitmap(bitmap, source, bound2, paint)
                        it
                    } ?: bitmap
                } else bitmap
            }
            else -> bitmap
        }
        val shader = paint.setShader(BitmapShader(shaderBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT))

        canvas.drawRoundRect(bound2, radius, radius, paint)
        paint.setShader(shader)
        // Reset clears the shader so the strokes below use plain colours.
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        if (hasFrame) {
            // The frame stroke is centred so its outer edge sits 1 pixel inside the card: with
            // borderWidth 4, size is 3 and the stroke covers 1 to 5.
            val size = 1f + data.borderWidth / 2f
            bound2.set(size, size, data.width - size, data.height - size)
            paint.strokeWidth = data.borderWidth.toFloat()
            paint.color = frameColor
            val r = data.borderRadius - size
            canvas.drawRoundRect(bound2, r, r, paint)
        }
        // The outer border is drawn last so it covers the edges of the frame and the image.
        paint.strokeWidth = BORDER_WIDTH * scale
        paint.color = borderColor
        canvas.drawRoundRect(bound, data.borderRadius, data.borderRadius, paint)
        return result
    }

    companion object {
        /**
         * Given in unscaled units and multiplied by activity.scale wherever it is used.
         */
        private const val BORDER_WIDTH = 1f
        const val TILE = 0
        const val STRETCH = 1
        const val STRETCH_AND_CUT = 2

        /**
         * Sentinel id telling createBitmap to load imageFile rather than decode a resource.
         */
        @DrawableRes
        private const val CUSTOM_BITMAP = -2
    }
}
