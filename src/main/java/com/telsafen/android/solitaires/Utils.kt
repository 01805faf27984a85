/*
 * Collects stateless helpers used across the app. They read display measurements from the
 * context's DisplayMetrics, create and decode bitmaps, build color-matrix filters and gradient
 * stops, read network data and assets into byte arrays or files, format text, and draw arrows and
 * card labels on a canvas. Bitmap helpers retry once after System.gc() on OutOfMemoryError and
 * report failure as null rather than throwing. Drawing helpers take sizes and colors from Theme,
 * scaled by the calling activity. drawCardLabel also borrows rectangle objects from that activity
 * and hands them back with free before it returns.
 */
package com.telsafen.android.solitaires

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.telsafen.android.theme.Theme
import com.telsafen.android.ui.BaseActivity

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Calendar
import java.util.Locale
import kotlin.math.sqrt

object Utils {
    /**
     * Density is the display's scale factor over the Android baseline; callers multiply dp-style
     * sizes by it.
     */
    fun getScale(context: Context): Float = context.resources.displayMetrics.density

    /**
     * The path of file below root, shown from root as "/"; a file outside root keeps its full path.
     */
    fun getPath(file: File, root: File): String =
        if (file.absolutePath == root.absolutePath || file.absolutePath.startsWith(root.absolutePath.trimEnd('/') + "/"))
            "/" + file.absolutePath.substring(root.absolutePath.length).trimStart('/')
        else
            file.absolutePath

    /**
     * Returns the physical diagonal in inches: each pixel count divided by its axis dpi gives a
     * side in inches, and the two are combined by Pythagoras. Example: 1080 and 1920 px at 400 dpi
     * give 2.7 and 4.8 inches, about 5.51 diagonal.
     */
    fun getDisplayDiagonal(context: Context): Float {
        with(context.resources.displayMetrics) {
            val w = widthPixels / xdpi
            val h = heightPixels / ydpi
            return sqrt(w * w + h * h)
        }
    }

    /**
     * Uses the larger of the horizontal and vertical dpi, so a display with unequal axes reports
     * its denser one.
     */
    fun getDisplayDensity(context: Context): Float =
        with(context.resources.displayMetrics) { Math.max(xdpi, ydpi) }


    // Snaps the shorter side to a known screen resolution when the display is in landscape
    @Suppress("unused")
    fun getMinDisplaySide(context: Context): Int {
        with(context.resources.displayMetrics) {
            // In portrait the width already is the shorter side and is returned unchanged.
            if (widthPixels < heightPixels) return widthPixels
            val h = heightPixels

            // For a listed width the height is raised to the smallest listed value at least as
            // large, and kept when it exceeds them all. Example: width 1280, height 752 passes
            // 720, stops at 768 and returns 768; an unlisted width returns the height as is.
            when (widthPixels) {
                320 -> if (h > 240) return h else return 240
                480 -> if (h > 320) return h else return 320
                800, 854 -> if (h > 480) return h else return 480
                960 -> {
                    if (h <= 540) return 540
                    if (h <= 640) return 640 else return h
                }
                1024 -> {
                    if (h <= 480) return 480
                    if (h <= 600) return 600
                    if (h <= 768) return 768 else return h
                }
                1280 -> {
                    if (h <= 720) return 720
                    if (h <= 768) return 768
                    if (h <= 800) return 800 else return h
                }
                1920 -> {
                    if (h <= 1080) return 1080
                    if (h <= 1200) return 1200 else return h
                }
                2560 -> {
                    if (h > 1600) return h else return 1600
                }
                else -> return h
            }
        }
    }

    // Snaps the longer side to a known screen resolution when the display is in portrait
    @Suppress("unused")
    fun getMaxDisplaySide(context: Context): Int {
        with(context.resources.displayMetrics) {
            // In landscape the width already is the longer side. Otherwise the height is rounded
            // up per width below, e.g. width 480 with height 846 returns 854, while 1100 exceeds
            // 1024 and is kept.
            if (widthPixels > heightPixels) return widthPixels
            val h = heightPixels
            when (widthPixels) {
                240 -> if (h > 320) return h else return 320
                320 -> if (h > 480) return h else return 480
                480 -> {
                    if (h <= 800) return 800
                    if (h <= 854) return 854
                    if (h <= 1024) return 1024 else return h
                }
                540 -> if (h > 960) return h else return 960
                600 -> if (h > 1024) return h else return 1024
                720, 800 -> if (h > 1280) return h else return 1280
                768 -> {
                    if (h <= 1024) return 1024
                    if (h <= 1280) return 1280 else return h
                }
                1080, 1200 -> if (h > 1920) return h else return 1920
                1600 -> if (h > 2560) return h else return 2560
                else -> return h
            }
        }
    }

    /**
     * Returns null for a non-positive size, for a size Bitmap.createBitmap rejects with
     * IllegalArgumentException, or when allocation still fails after one System.gc() and retry.
     * The outer try also covers the retry, so an IllegalArgumentException there is caught too.
     */
    fun createBitmap(width: Int, height: Int): Bitmap? {
        if (width > 0 && height > 0) {
            try {
                try {
                    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                } catch (_: java.lang.OutOfMemoryError) {
                    System.gc()

                    try {
                        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    } catch (e: java.lang.OutOfMemoryError) {
                        e.printStackTrace()
                    }
                }
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * Same retry pattern as createBitmap; the true flag requests filtered scaling.
     */
    fun createScaledBitmap(srcImage: Bitmap, width: Int, height: Int): Bitmap? {
        if (width > 0 && height > 0) {
            try {
                try {
                    return Bitmap.createScaledBitmap(srcImage, width, height, true)
                } catch (_: OutOfMemoryError) {
                    System.gc()

                    try {
                        return Bitmap.createScaledBitmap(srcImage, width, height, true)
                    } catch (e: OutOfMemoryError) {
                        e.printStackTrace()
                    }
                }
            } catch (e: java.lang.IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * On OutOfMemoryError gets one retry after System.gc(), then null; a null from decodeResource
     * itself is passed through.
     */
    fun loadBitmap(resources: Resources, id: Int): Bitmap? {
        try {
            return BitmapFactory.decodeResource(resources, id)
        } catch (_: OutOfMemoryError) {
            System.gc()

            try {
                return BitmapFactory.decodeResource(resources, id)
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            }
        }
        return null
    }

    fun loadBitmap(filename: String, prefWidth: Int, prefHeight: Int): Bitmap? {
        val options = BitmapFactory.Options()
        // This first pass only fills outWidth and outHeight without allocating pixels; its retry
        // sits outside any catch, so a second error propagates.
        options.inJustDecodeBounds = true
        try {
            BitmapFactory.decodeFile(filename, options)
        } catch (_: OutOfMemoryError) {
            System.gc()
            BitmapFactory.decodeFile(filename, options)
        }

        options.inJustDecodeBounds = false

        if (prefWidth > 0 && prefHeight > 0) {
            // Sample size is the smaller of the two whole-number shrink ratios, at least 1, so
            // neither decoded side drops below its preferred size. Example: a 4000×3000 file with
            // prefs 400×300 gives ratios 10 and 10, so 10; prefs 1000×300 give 4 and 10, and 4 is
            // used.
            val heightRatio = Math.max(1, options.outHeight / prefHeight)
            val widthRatio = Math.max(1, options.outWidth / prefWidth)
            options.inSampleSize = Math.min(heightRatio, widthRatio)
        } else {
            // Zero or negative preferences decode at full size.
            options.inSampleSize = 1
        }

        try {
            return BitmapFactory.decodeFile(filename, options)
        } catch (_: OutOfMemoryError) {
            System.gc()

            try {
                return BitmapFactory.decodeFile(filename, options)
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * Full-size decode with no sampling; one retry after System.gc() on OutOfMemoryError, then
     * null.
     */
    fun loadBitmap(filename: String): Bitmap? {
        try {
            return BitmapFactory.decodeFile(filename)
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            System.gc()
            try {
                return BitmapFactory.decodeFile(filename)
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            }
        }
        return null
    }

    fun loadBitmap(url: URL): Bitmap? {
        val stream: InputStream?
        try {
            // Any failure to open, connect or get the stream returns null before decoding starts.
            val connection = url.openConnection()
            connection.connect()
            stream = connection.getInputStream()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        try {
            // use closes the buffered stream, and with it the connection stream, whether decoding
            // succeeds or throws; decodeStream gives null for data it cannot decode.
            BufferedInputStream(stream, 8192).use { bis ->
                return BitmapFactory.decodeStream(bis)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Builds a 4×5 color matrix that multiplies each channel by the matching channel of color
     * scaled to 0..1, with no offsets. Example: 0x80FF8000 keeps red, roughly halves green and
     * alpha, and zeroes blue. White is the identity, which is why loadIcon skips it.
     */
    fun createColorFilter(color: Int): ColorMatrixColorFilter {
        val matrix = floatArrayOf(
            ((color shr 16) and 0xFF) / 255f, 0f, 0f, 0f, 0f,
            0f, ((color shr 8) and 0xFF) / 255f, 0f, 0f, 0f,
            0f, 0f, (color and 0xFF) / 255f, 0f, 0f,
            0f, 0f, 0f, ((color shr 24) and 0xFF) / 255f, 0f
        )
        return ColorMatrixColorFilter(matrix)
    }

    /**
     * Every output color channel gets the same sum 0.3 R + 0.59 G + 0.11 B, so the image turns
     * gray while alpha passes through unchanged.
     */
    fun getGrayscaleFilter(): ColorFilter {
        val matrix = floatArrayOf(
            .3f, .59f, .11f, 0f, 0f,
            .3f, .59f, .11f, 0f, 0f,
            .3f, .59f, .11f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
        )
        return ColorMatrixColorFilter(matrix)
    }

    fun loadIcon(context: Context, iconId: Int, color: Int): Drawable? {
        val resources = context.resources
        // Returns null when VectorDrawableCompat.create cannot build the drawable.
        val icon = VectorDrawableCompat.create(resources, iconId, null) ?: return null
        icon.isFilterBitmap = true
        // White would be an identity tint, so no filter is set for it.
        if (color != Color.WHITE) {
            icon.colorFilter = createColorFilter(color)
        }

        return icon
    }

    fun drawIcon(canvas: Canvas, icon: Drawable, x: Int, y: Int) {
        // Draws at the icon's intrinsic size with its top-left corner at x, y; the bounds set here
        // stay on the drawable after the call.
        icon.setBounds(x, y, x + icon.intrinsicWidth, y + icon.intrinsicHeight)
        icon.draw(canvas)
    }

    /**
     * Produces four gradient stops: the two end colors and two inner colors blended 53/47 and
     * 47/53, both inner stops taking the mean alpha. Example: opaque black to white gives inner
     * channels 119 and 135.
     */
    fun getGradientColors(color1: Int, color2: Int): IntArray {
        val colors = IntArray(4)

        colors[0] = color1

        val r1 = Color.red(color1)
        val r2 = Color.red(color2)

        val g1 = Color.green(color1)
        val g2 = Color.green(color2)

        val b1 = Color.blue(color1)
        val b2 = Color.blue(color2)

        val alpha = (Color.alpha(color1) + Color.alpha(color2)) / 2

        colors[1] = Color.argb(alpha, (r1 * 0.53f + r2 * 0.47f).toInt(), (g1 * 0.53f + g2 * 0.47f).toInt(), (b1 * 0.53f + b2 * 0.47f).toInt())
        colors[2] = Color.argb(alpha, (r1 * 0.47f + r2 * 0.53f).toInt(), (g1 * 0.47f + g2 * 0.53f).toInt(), (b1 * 0.47f + b2 * 0.53f).toInt())

        colors[3] = color2

        return colors
    }

    /**
     * Integer form of the same weights as getGrayscaleFilter; alpha bits are ignored. Example:
     * 0x804020 gives (128·30 + 64·59 + 32·11)/100 = 79.
     */
    fun rgbToGrayscale(rgb: Int): Int {
        val r = (rgb shr 16) and 0xFF
        val g = (rgb shr 8) and 0xFF
        val b = rgb and 0xFF
        val gray = (r * 30 + g * 59 + b * 11) / 100
        return Math.min(gray, 255)
    }

    /**
     * Reads the calendar year but never reports one below MIN_YEAR, so a device clock set back
     * still yields that floor.
     */
    val currentYear: Int
        get() = Math.max(Calendar.getInstance().get(Calendar.YEAR), MIN_YEAR)

    /**
     * Fills a new thumbWidth×thumbHeight bitmap with a centered crop of the image at path,
     * matching the thumbnail's aspect ratio. If the image cannot be loaded, the blank bitmap is
     * still returned. Null comes only from a non-positive size or a failed allocation.
     */
    fun createThumbnail(path: String, thumbWidth: Int, thumbHeight: Int): Bitmap? {
        if (thumbWidth > 0 && thumbHeight > 0) {
            val bitmap = createBitmap(thumbWidth, thumbHeight) ?: return null

            val image = loadBitmap(path, thumbWidth, thumbHeight) ?: return bitmap

            val imageWidth = image.width
            val imageHeight = image.height


            var srcWidth = imageWidth
            // Starts from the full image width and the height that ratio needs; if that is taller
            // than the image, height is capped and width derived instead. Example: an 800×600
            // image into 100×100 first gives 800×800, too tall, so a 600×600 crop from left 100,
            // top 0.
            var srcHeight = imageWidth * thumbHeight / thumbWidth

            if (srcHeight > imageHeight) {
                srcHeight = imageHeight
                srcWidth = imageHeight * thumbWidth / thumbHeight
            }

            val paint = Paint()
            paint.isAntiAlias = true
            paint.isFilterBitmap = true

            val l = (imageWidth - srcWidth) / 2
            val t = (imageHeight - srcHeight) / 2

            val canvas = Canvas(bitmap)
            canvas.drawBitmap(image, Rect(l, t, srcWidth + l, srcHeight + t), Rect(0, 0, thumbWidth, thumbHeight), paint)

            return bitmap
        }
        return null
    }

    fun isAppInstalled(context: Context, packageName: String): Boolean {
        try {
            // getApplicationInfo throws NameNotFoundException when the package cannot be found,
            // which maps to false.
            context.packageManager.getApplicationInfo(packageName, 0)
            return true
        } catch (_: PackageManager.NameNotFoundException) {
            return false
        }
    }

    fun readURL(url: URL): ByteArray? {
        try {
            val connection = url.openConnection()
            connection.connect()

            connection.getInputStream().use { inputStream ->
                BufferedInputStream(inputStream, 65536).use { stream ->
                    val buf = ByteArray(65536)
                    // Reads in 64 KB chunks, appending each to result; an empty body returns null
                    // rather than an empty array. IOException and RuntimeException are logged and
                    // also give null.
                    var count = stream.read(buf)
                    if (count <= 0)
                        return null
                    var result = buf.copyOf(count)
                    count = stream.read(buf)
                    while (count > 0) {
                        // Each += allocates a new array holding everything read so far plus the
                        // new chunk.
                        result += buf.copyOf(count)
                        count = stream.read(buf)
                    }

                    return result
                }
            }
        } catch (e: IOException) {
            Log.d("readURL", url.path + " IOException: " + e.message)
        } catch (e: RuntimeException) {
            Log.d("readURL", url.path + " SocketTimeoutException: " + e.message)
        }

        return null
    }

    fun downloadURL(urlStr: String, toFile: File): Boolean {
        try {
            // Overwrites toFile (append false) with the whole body and returns true once it is
            // flushed and closed. An IOException, including a malformed URL, gives false and may
            // leave a partially written file.
            val url = URL(urlStr)

            val connection = url.openConnection()
            connection.connect()

            BufferedInputStream(connection.getInputStream(), 65536).use { inputStream ->
                FileOutputStream(toFile, false).use { outputStream ->
                    val buf = ByteArray(65536)
                    var count = inputStream.read(buf)

                    while (count > 0) {
                        outputStream.write(buf, 0, count)
                        count = inputStream.read(buf)
                    }
                    outputStream.flush()
                }
            }
            return true
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }

    fun utf8ToString(data: ByteArray): String {
        // Malformed byte sequences become the replacement character rather than throwing.
        return String(data, StandardCharsets.UTF_8)
    }

    fun secondsToString(time: Int): String {
        // Hours appear only when nonzero; minutes and seconds are zero-padded. Example: 3725 gives
        // 1:02:05 and 125 gives 2:05.
        val hours = time / 3600
        val minutes = (time % 3600) / 60
        val seconds = (time % 3600) % 60

        return if (hours > 0) String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds)
        else String.format(Locale.getDefault(), "%d:%02d", minutes, seconds)
    }

    /**
     * Formats with the default locale, so digits follow that locale's numbering system.
     */
    fun intToString(value: Int): String = String.format(Locale.getDefault(), "%d", value)

    fun htmlToSpanned(html: String): Spanned {
        // The overload with flags exists from API 24; older releases use the single-argument form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(html)
    }

    fun drawArrow(activity: BaseActivity, g: Canvas, startX: Int, startY: Int, endX: Int, endY: Int, primary: Boolean) {
        // Draws a filled dot at the start, a shaft to the end, and two barbs back to the end. All
        // use one stroke width taken from Theme and scaled by the activity.
        val radius = Theme.ARROW_WIDTH.getSize() * activity.scale
        val size = Theme.ARROW_SIZE.getSize() * activity.scale
        val arrowSize = size / 3
        val dx = endX - startX
        val dy = endY - startY
        val length = sqrt((dx * dx + dy * dy).toDouble()).toFloat()
        // (ax, ay) lies size pixels back from the end along the shaft, and the barb tips sit
        // arrowSize, a third of size, to either side of it at right angles. For a zero-length
        // arrow that point is the end itself and the barbs are offset by one pixel.
        val ax: Float = endX - if (length == 0f) 0f else dx * size / length
        val ay: Float = if (length == 0f) endY.toFloat() else endY - dy * size / length
        val bx1 = ax - if (length > 0) Math.abs(dy * arrowSize / length) else 1f
        val bx2 = ax + if (length > 0) Math.abs(dy * arrowSize / length) else 1f
        val by1: Float
        val by2: Float

        // Picks the sign pair for the vertical offsets so each barb lies on the perpendicular
        // through (ax, ay). Example: from (0,0) to (100,0) with size 30 gives ax 70, ay 0 and barb
        // tips at (70, 10) and (70, -10).
        if (endX < startX && endY < startY || endX >= startX && endY >= startY) {
            by1 = ay + if (length > 0) Math.abs(dx * arrowSize / length) else 1f
            by2 = ay - if (length > 0) Math.abs(dx * arrowSize / length) else 1f
        } else {
            by1 = ay - if (length > 0) Math.abs(dx * arrowSize / length) else 1f
            by2 = ay + if (length > 0) Math.abs(dx * arrowSize / length) else 1f
        }

        val paint = Paint()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = radius

        paint.color = if (primary) Theme.ARROW_PRIMARY_COLOR.getColor() else Theme.ARROW_SECONDARY_COLOR.getColor()

        g.drawCircle(startX.toFloat(), startY.toFloat(), radius, paint)

        g.drawLine(startX.toFloat(), startY.toFloat(), endX.toFloat(), endY.toFloat(), paint)

        g.drawLine(bx1, by1, endX.toFloat(), endY.toFloat(), paint)
        g.drawLine(bx2, by2, endX.toFloat(), endY.toFloat(), paint)
    }

    fun drawCardLabel(activity: BaseActivity, g: Canvas, text: String, cardX: Int, cardY: Int, cardWidth: Int, cardHeight: Int) {
        // Draws text centered on a card inside a filled, bordered label sized from Theme padding,
        // border and radius. The label is at least as wide as tall and at most card width. Text
        // that still does not fit is squeezed horizontally with textScaleX.
        val scale = activity.scale
        // rect, and the RectF from getRectF, belong to the activity and are returned with free at
        // the end, so neither may be kept after this call.
        val rect = activity.rect

        val paint = Paint()
        paint.isAntiAlias = true

        paint.textSize = Theme.PACK_LABEL_TEXT_SIZE.getSize() * activity.textScale
        paint.getTextBounds(text, 0, text.length, rect)

        val strokeWidth = Theme.PACK_LABEL_BORDER.getSize() * scale
        val padding = Theme.PACK_LABEL_PADDING.getSize() * scale
        val radius = Theme.PACK_LABEL_RADIUS.getSize() * scale

        var labelWidth = (padding + strokeWidth) * 2 + rect.width()
        val labelHeight = (padding + strokeWidth) * 2 + rect.height()

        if (labelWidth < labelHeight) {
            labelWidth = labelHeight
        } else if (labelWidth > cardWidth) {
            labelWidth = cardWidth.toFloat()
            // Leaves the border plus one pixel on each side; the bounds are measured again after
            // squeezing so centering uses the narrowed width.
            if (rect.width() > labelWidth - 2 * (strokeWidth + 1)) {
                paint.textScaleX = (labelWidth - 2 * (strokeWidth + 1)) / rect.width()
                paint.getTextBounds(text, 0, text.length, rect)
            }
        }

        val labelX = cardX + (cardWidth - labelWidth) / 2 - strokeWidth / 2f
        val labelY = cardY + (cardHeight - labelHeight) / 2 - strokeWidth / 2f

        val labelRect = activity.getRectF(labelX, labelY, labelX + labelWidth - strokeWidth, labelY + labelHeight - strokeWidth)

        val framePaint = Paint()
        framePaint.isAntiAlias = true
        framePaint.style = Paint.Style.FILL
        framePaint.color = Theme.PACK_LABEL_COLOR.getColor()

        // A radius of 1 or less draws square corners.
        if (radius > 1) g.drawRoundRect(labelRect, radius, radius, framePaint)
        else g.drawRect(labelRect, framePaint)

        framePaint.style = Paint.Style.STROKE
        framePaint.color = Theme.PACK_LABEL_BORDER_COLOR.getColor()
        framePaint.strokeWidth = strokeWidth

        if (radius > 1) g.drawRoundRect(labelRect, radius, radius, framePaint)
        else g.drawRect(labelRect, framePaint)

        // rect.top is negative for text above the baseline, so subtracting it turns vertical
        // centering into a baseline position; rect.left does the same horizontally.
        val textY = labelY + ((labelHeight - rect.height()) / 2f - rect.top)
        val textX = labelX + ((labelWidth - rect.width()) / 2f - rect.left)

        paint.color = Theme.PACK_LABEL_TEXT_COLOR.getColor()
        g.drawText(text, textX, textY, paint)

        activity.free(labelRect)
        activity.free(rect)
    }

    @Suppress("unused")
    fun setTextColor(rootView: View, viewIds: Array<Int>, color: Int) {
        viewIds.forEach {
            // Ids not found under rootView are skipped.
            rootView.findViewById<TextView?>(it)?.setTextColor(color)
        }
    }

    @Suppress("unused")
    fun setBackgroundColor(rootView: View, viewIds: Array<Int>, color: Int) {
        viewIds.forEach {
            // Ids not found under rootView are skipped.
            rootView.findViewById<View?>(it)?.setBackgroundColor(color)
        }
    }

    fun loadAssetsFile(context: Context, filename: String): ByteArray? {
        try {
            context.assets.open(filename).use { inputStream ->
                val len = inputStream.available()
                val buffer = ByteArray(len)
                if (inputStream.read(buffer) == len) return buffer
            }
        } catch (_: IOException) {
        }
        return null
    }

    fun hexCharToInt(ch: Char): Int {
        // Case-insensitive hex digit value; any other character maps to 0, the same as '0'.
        // Example: 'c' and 'C' both give 12.
        return when (ch) {
            in '0'..'9' -> ch - '0'
            in 'a'..'f' -> ch - 'a' + 10
            in 'A'..'F' -> ch - 'A' + 10
            else -> 0
        }
    }

    /**
     * Lower bound applied by currentYear.
     */
    private const val MIN_YEAR = 2016
}
