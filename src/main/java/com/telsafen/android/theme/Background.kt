/*
 * Paints the screen background as a two-colour linear gradient or as a bitmap, either centred or
 * tiled. load reads the settings, converting a legacy string first. update builds the gradient
 * shaders and the bitmap for the current size, and draw repaints a clip rect, calling update when
 * the size has changed. Shaders and the image are cached for the last width and height, and the
 * image is recycled when the mode or size changes. Temporary Rects come from activity.rect and go
 * back through activity.free. The companion draws a preview gradient into any rect without
 * touching the cached state.
 */
package com.telsafen.android.theme

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import com.telsafen.android.settings.ColorKey
import com.telsafen.android.settings.Flag
import com.telsafen.android.settings.IntKey
import com.telsafen.android.settings.TextKey
import com.telsafen.android.solitaires.Utils
import com.telsafen.android.ui.BaseActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Scanner

class Background(private val activity: BaseActivity) {
    var isGradient = true
        private set
    var color1 = 0xFF007F00.toInt()
        private set
    private var color2 = Color.BLACK
    private var gradientType = 0
    private var tiledImage = false
    private var imagePath: String = ""
    /**
     * Last size accepted by update. It stays 0 until the first positive size, and setGradient and
     * setImage rebuild only after that.
     */
    private var width = 0
    private var height = 0
    private val paint = Paint()
    private var image: Bitmap? = null
    /**
     * Center gradients use all four slots, one per quadrant. Every other type uses slot 0 only.
     */
    private val shaders = arrayOfNulls<Shader>(4)

    /**
     * Legacy data wins over the settings keys, and setGradient or setImage has already stored the
     * converted values. The final update returns at once while the size is still 0.
     */
    fun load() {
        val settings = activity.settings
        if (!loadBackgroundV1()) {
            isGradient = settings[Flag.BACKGROUND_TYPE]
            gradientType = settings[IntKey.GRADIENT_TYPE]
            color1 = settings[ColorKey.BACKGROUND_COLOR1]
            color2 = settings[ColorKey.BACKGROUND_COLOR2]
            imagePath = settings[TextKey.BACKGROUND_IMAGE] ?: ""
            tiledImage = settings[Flag.TILED_IMAGE]
        }
        update(width, height)
    }

    /**
     * Dropping the bitmap makes update load it again from imagePath.
     */
    fun reload() {
        image?.recycle()
        image = null
        load()
    }

    // Converts the legacy ";"-separated background setting, if present, and removes it
    private fun loadBackgroundV1(): Boolean {
        val settings = activity.settings

        val data = settings[TextKey.BACKGROUND_V1]
        if (data == null) {
            return false
        }

        // Removed before parsing, so a malformed value is dropped once rather than tried on every
        // load. A parse failure still returns true, which skips the settings keys.
        settings[TextKey.BACKGROUND_V1] = null
        try {
            val scanner = Scanner(data)
            scanner.useDelimiter(";")
            if (!scanner.hasNext()) {
                return true
            }
            val type = Integer.parseInt(scanner.next())
            if (!scanner.hasNext()) {
                return true
            }

            // Type 0 expects three more fields: gradient type, color1 and color2. Type 3 expects
            // an image path, which is applied untiled. Any other type changes nothing, and a
            // missing field returns before anything is applied.
            when (type) {
                0 -> {
                    val flag = Integer.parseInt(scanner.next())
                    if (!scanner.hasNext()) {
                        return true
                    }
                    val color1 = Integer.parseInt(scanner.next())
                    if (!scanner.hasNext()) {
                        return true
                    }
                    setGradient(flag, color1, Integer.parseInt(scanner.next()))
                }
                3 -> {
                    val path = scanner.next()
                    setImage(path, false)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return true
    }

    private fun setGradient(type: Int, color1: Int, color2: Int) {
        isGradient = true
        gradientType = type
        this.color1 = color1
        this.color2 = color2
        image?.let {
            it.recycle()
            image = null
        }
        store()
        if (width > 0 && height > 0) {
            update(width, height)
        }
    }

    /**
     * An untiled image is scaled to the largest display side and saved as background.jpg at
     * quality 95, and imagePath then points to that copy. If saving throws, the given path is
     * kept.
     */
    private fun setImage(path: String, tiled: Boolean) {
        isGradient = false
        imagePath = path
        tiledImage = tiled
        image?.let {
            it.recycle()
            image = null
        }

        if (!tiled) {
            val size = Utils.getMaxDisplaySide(activity)
            val sourceImage = Utils.loadBitmap(path, size, size)
            if (sourceImage != null) {
                try {
                    val file = File(activity.getExternalFilesDir(null), "background.jpg")
                    FileOutputStream(file, false).use { out ->
                        sourceImage.compress(Bitmap.CompressFormat.JPEG, 95, out)
                    }
                    imagePath = file.absolutePath
                } catch (ex: IOException) {
                    ex.printStackTrace()
                }
                sourceImage.recycle()
            }
        }

        store()
        if (width > 0 && height > 0) {
            update(width, height)
        }
    }

    /**
     * All six fields are persisted together in one settings call.
     */
    fun store() {
        activity.settings.setBackground(isGradient, gradientType, color1, color2, imagePath, tiledImage)
    }

    /**
     * Non-positive sizes are ignored. Shaders are built even in image mode, because draw falls
     * back to drawGradient when no image exists or drawing fails. Equal colours build no shader,
     * since drawGradient then fills with a solid colour.
     */
    fun update(width: Int, height: Int) {
        if (width <= 0 || height <= 0) {
            return
        }

        this.width = width
        this.height = height

        // Cleared first so that quadrant shaders from an earlier center gradient do not survive a
        // change of type.
        shaders.fill(null)
        if (color1 != color2) {
            when (gradientType) {
                GRADIENT_VERTICAL -> shaders[0] = LinearGradient(
                    0f, 0f, 0f, height.toFloat(), color1, color2, Shader.TileMode.CLAMP
                )
                GRADIENT_HORIZONTAL -> shaders[0] = LinearGradient(
                    0f, 0f, width.toFloat(), 0f, color1, color2, Shader.TileMode.CLAMP
                )
                GRADIENT_DIAGONAL -> shaders[0] = LinearGradient(
                    0f, 0f, width.toFloat(), height.toFloat(), color1, color2, Shader.TileMode.CLAMP
                )
                GRADIENT_DIAGONAL2 -> shaders[0] = LinearGradient(
                    width.toFloat(), 0f, 0f, height.toFloat(), color1, color2, Shader.TileMode.CLAMP
                )
                // Each quadrant runs from color2 at its corner to color1 at the centre point.
                GRADIENT_CENTER -> {
                    val centerX = (width / 2).toFloat()
                    val centerY = (height / 2).toFloat()
                    shaders[0] = LinearGradient(0f, 0f, centerX, centerY, color2, color1, Shader.TileMode.CLAMP)
                    shaders[1] = LinearGradient(
                        width.toFloat(), 0f, centerX, centerY, color2, color1, Shader.TileMode.CLAMP
                    )
                    shaders[2] = LinearGradient(
                        0f, height.toFloat(), centerX, centerY, color2, color1, Shader.TileMode.CLAMP
                    )
                    shaders[3] = LinearGradient(
                        width.toFloat(), height.toFloat(), centerX, centerY, color2, color1, Shader.TileMode.CLAMP
                    )
                }
                else -> shaders[0] = LinearGradient(
                    0f, 0f, 0f, height.toFloat(), color1, color2, Shader.TileMode.CLAMP
                )
            }
        }

        if (isGradient) {
            image?.recycle()
            image = null
            return
        }

        try {
            // A bitmap already at screen size is kept, and so is any tiled bitmap, whose tile size
            // does not depend on the screen.
            image?.let { img ->
                if (img.width == width && img.height == height || tiledImage) {
                    return
                }
                img.recycle()
                image = null
            }

            Utils.loadBitmap(imagePath)?.let { sourceImage ->
                image = sourceImage
                // The source is used unchanged when one side equals the screen's and the other is
                // no smaller. In every other case it is cropped to the screen's aspect and scaled
                // into a new screen-sized bitmap. If createBitmap returns null, the unscaled
                // source stays in use.
                if (!tiledImage && (width != sourceImage.width || height > sourceImage.height)) {
                    if (width > sourceImage.width || height != sourceImage.height) {
                        Utils.createBitmap(width, height)?.let { targetImage ->
                            image = targetImage
                            val destRect = activity.getRect(0, 0, width, height)
                            val sourceRect = activity.rect
                            val sourceWidth = sourceImage.width
                            val sourceHeight = sourceImage.height
                            // h is the source height that matches the screen aspect at full source
                            // width. For a 1000x1000 source and a 500x800 screen, h = 1600, which
                            // is above 1000. So w = 625 and x = 187, and a centred 625x1000 strip
                            // is scaled to 500x800.
                            val h = sourceWidth * height / width
                            when {
                                h < sourceHeight -> {
                                    val y = (sourceHeight - h) / 2
                                    sourceRect[0, y, sourceWidth] = y + h
                                }
                                h > sourceHeight -> {
                                    val w = width * sourceHeight / height
                                    val x = (sourceWidth - w) / 2
                                    sourceRect[x, 0, x + w] = sourceHeight
                                }
                                else -> {
                                    sourceRect[0, 0, sourceWidth] = sourceHeight
                                }
                            }

                            val p = Paint()
                            p.isAntiAlias = true
                            p.isFilterBitmap = true

                            Canvas(targetImage).drawBitmap(sourceImage, sourceRect, destRect, p)

                            activity.free(sourceRect)
                            activity.free(destRect)
                            // Recycled only after it has been drawn into the target, which now
                            // replaces it as image.
                            sourceImage.recycle()
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Rebuilds cached state when the size differs from the last update. The gradient is used as a
     * fallback when the bitmap is missing or drawing it throws.
     */
    fun draw(canvas: Canvas, clipRect: Rect, width: Int, height: Int) {
        if (this.width != width || this.height != height) {
            update(width, height)
        }

        paint.reset()
        if (isGradient) {
           drawGradient(canvas, clipRect)
        } else {
            image?.let { img ->
                val src = activity.rect
                try {
                    if (tiledImage) {
                        val w = img.width
                        val h = img.height
                        val leftTop = activity.rect
                        // Rounds down to the tile grid, so tiles line up with the origin. With w =
                        // 64 and clipRect.left = 150, x starts at 128.
                        val x = clipRect.left / w * w
                        var y = clipRect.top / h * h
                        while (y < clipRect.bottom) {
                            var x1 = x
                            while (x1 < clipRect.right) {
                                val x2 = x1 + w
                                leftTop[x1, y, x2] = y + h
                                // intersect trims leftTop to the visible part of this tile, and
                                // src is the same area moved into tile coordinates.
                                if (leftTop.intersect(clipRect)) {
                                    src.left = leftTop.left - x1
                                    src.right = leftTop.right - x1
                                    src.top = leftTop.top - y
                                    src.bottom = leftTop.bottom - y
                                    canvas.drawBitmap(img, src, leftTop, paint)
                                }
                                x1 = x2
                            }
                            y += h
                        }
                        activity.free(leftTop)
                    } else {
                        src.set(clipRect)
                        // Shifts the clip rect by half of the image's excess over the screen,
                        // which centres the image. A 1200-wide image on a 1080-wide screen gives
                        // an offset of 60.
                        src.offset((img.width - this.width) / 2, (img.height - this.height) / 2)
                        canvas.drawBitmap(img, src, clipRect, paint)
                    }
                } catch (ex: RuntimeException) {
                    ex.printStackTrace()
                    drawGradient(canvas, clipRect)
                }
                activity.free(src)
            }

            // Covers a failed or missing bitmap load, where nothing has been painted yet.
            if (image == null) {
                drawGradient(canvas, clipRect)
            }
        }
    }

    /**
     * Uses the shaders cached by update. A center gradient draws each quadrant clipped to
     * clipRect, and the shader is cleared afterwards so later fills through the shared paint stay
     * plain.
     */
    private fun drawGradient(canvas: Canvas, clipRect: Rect) {
        paint.style = Paint.Style.FILL
        if (color1 == color2) {
            paint.color = color1
            canvas.drawRect(clipRect, paint)
        } else {
            if (gradientType == GRADIENT_CENTER) {
                val x = width shr 1
                val y = height shr 1
                var r = activity.rect
                r[0, 0, x] = y
                if (r.intersect(clipRect)) {
                    paint.shader = shaders[0]
                    canvas.drawRect(r, paint)
                }
                r[x, 0, width] = y
                if (r.intersect(clipRect)) {
                    paint.shader = shaders[1]
                    canvas.drawRect(r, paint)
                }
                r[0, y, x] = height
                if (r.intersect(clipRect)) {
                    paint.shader = shaders[2]
                    canvas.drawRect(r, paint)
                }
                r[x, y, width] = height
                if (r.intersect(clipRect)) {
                    paint.shader = shaders[3]
                    canvas.drawRect(r, paint)
                }
                paint.shader = null
                activity.free(r)
            } else {
                paint.shader = shaders[0]
                canvas.drawRect(clipRect, paint)
                paint.shader = null
            }
        }
    }

    companion object {
        const val GRADIENT_VERTICAL = 0
        private const val GRADIENT_HORIZONTAL = 1
        private const val GRADIENT_DIAGONAL = 2
        private const val GRADIENT_DIAGONAL2 = 3
        const val GRADIENT_CENTER = 4

        /**
         * Creates a new Paint and Rect for each call.
         */
        fun drawGradientSample(canvas: Canvas, drawRect: Rect, color1: Int, color2: Int, gradientType: Int) =
            drawGradientSample(canvas, drawRect, color1, color2, gradientType, Paint(), Rect())

        /**
         * Builds shaders from drawRect rather than the screen, so a preview in any rect follows
         * the same layout as update. paint is reset first and keeps its last shader afterwards,
         * and rect is overwritten. Unknown types fall back to vertical.
         */
        fun drawGradientSample(
            canvas: Canvas, drawRect: Rect, color1: Int, color2: Int, gradientType: Int,
            paint: Paint, rect: Rect
        ) {
            paint.reset()
            if (color1 == color2) {
                paint.color = color1
                paint.style = Paint.Style.FILL
                canvas.drawRect(drawRect, paint)
            } else if (gradientType == GRADIENT_CENTER) {
                val x = (drawRect.left + drawRect.right) / 2
                val y = (drawRect.top + drawRect.bottom) / 2
                val r = rect
                r[drawRect.left, drawRect.top, x] = y
                val cx = x.toFloat()
                val cy = y.toFloat()
                paint.shader = LinearGradient(
                    drawRect.left.toFloat(), drawRect.top.toFloat(), cx, cy, color2, color1, Shader.TileMode.CLAMP
                )
                canvas.drawRect(r, paint)
                r[x, drawRect.top, drawRect.right] = y
                paint.shader = LinearGradient(
                    drawRect.right.toFloat(), drawRect.top.toFloat(), cx, cy, color2, color1, Shader.TileMode.CLAMP
                )
                canvas.drawRect(r, paint)
                r[drawRect.left, y, x] = drawRect.bottom
                paint.shader = LinearGradient(
                    drawRect.left.toFloat(), drawRect.bottom.toFloat(), cx, cy, color2, color1, Shader.TileMode.CLAMP
                )
                canvas.drawRect(r, paint)
                r[x, y, drawRect.right] = drawRect.bottom
                paint.shader = LinearGradient(
                    drawRect.right.toFloat(), drawRect.bottom.toFloat(), cx, cy, color2, color1, Shader.TileMode.CLAMP
                )
                canvas.drawRect(r, paint)
            } else {
                val shader = when (gradientType) {
                    GRADIENT_HORIZONTAL -> LinearGradient(
                        drawRect.left.toFloat(), drawRect.top.toFloat(),
                        drawRect.right.toFloat(), drawRect.top.toFloat(), color1, color2, Shader.TileMode.CLAMP
                    )
                    GRADIENT_DIAGONAL -> LinearGradient(
                        drawRect.left.toFloat(), drawRect.top.toFloat(),
                        drawRect.right.toFloat(), drawRect.bottom.toFloat(), color1, color2, Shader.TileMode.CLAMP
                    )
                    GRADIENT_DIAGONAL2 -> LinearGradient(
                        drawRect.right.toFloat(), drawRect.top.toFloat(),
                        drawRect.left.toFloat(), drawRect.bottom.toFloat(), color1, color2, Shader.TileMode.CLAMP
                    )
                    else -> LinearGradient(
                        drawRect.left.toFloat(), drawRect.top.toFloat(),
                        drawRect.left.toFloat(), drawRect.bottom.toFloat(), color1, color2, Shader.TileMode.CLAMP
                    )
                }
                paint.shader = shader
                canvas.drawRect(drawRect, paint)
            }
        }
    }
}
