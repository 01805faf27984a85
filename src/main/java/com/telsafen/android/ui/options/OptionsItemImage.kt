/*
 * Shows an options row for a user-picked image with a small thumbnail, and lets the user replace
 * the image from the gallery. updatePreview builds the thumbnail from the path stored under
 * textKey. For a background item with no stored path, it draws a gradient sample in the current
 * background colours instead. onItemClick hands this item to startGallery as the
 * ImageSelectListener. onImageSelected then decodes the chosen image scaled down toward display
 * size, saves it as a JPEG named after filename, replaces the stored path, and refreshes the
 * preview and the list.
 */
package com.telsafen.android.ui.options

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.telsafen.android.settings.ColorKey
import com.telsafen.android.settings.IntKey
import com.telsafen.android.settings.TextKey
import com.telsafen.android.solitairelib.R
import com.telsafen.android.solitaires.Utils
import com.telsafen.android.theme.Background

import java.io.File
import java.io.FileOutputStream

class OptionsItemImage(
    adapter: OptionsListAdapter,
    val textKey: TextKey,
    private val filename: String,
    nameId: Int,
    private val isBackground: Boolean
) : OptionsItem(adapter, textKey.key, nameId), ImageSelectListener {
    private val layoutId: Int
    private val nameViewId: Int
    /**
     * Kept between calls, so a failed thumbnail leaves the previous image in place.
     */
    private var preview: Bitmap? = null
    /**
     * The stored path the current preview was built from. It lets updatePreview skip rebuilding
     * the thumbnail when nothing changed.
     */
    private var path: String? = null

    init {
        layoutId = R.layout.options_item_image
        nameViewId = R.id.OptionsItem_Name
        updatePreview()
    }

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun getNameViewId(): Int {
        return nameViewId
    }

    override fun updateView(v: View) {
        super.updateView(v)
        updatePreview()
        val pathView = v.findViewById<TextView>(R.id.OptionsItem_Path)
        if (pathView != null) pathView.visibility = View.GONE
        val previewView = v.findViewById<ImageView>(R.id.OptionsItem_Preview)
        if (previewView != null) previewView.setImageBitmap(preview)
    }

    private fun updatePreview() {
        val settings = adapter.settings
        val scale = adapter.activity.scale
        var path = settings[textKey]
        // A thumbnail is rebuilt only when a path is stored and differs from the cached one. For
        // example, with scale 2.0 the size is 64 pixels square.
        if (path != null && (this@OptionsItemImage.path == null || this@OptionsItemImage.path != path)) {
            val size = (PREVIEW_SIZE * scale).toInt()
            preview =
                Utils.createThumbnail(path, size, size) ?: preview
            this@OptionsItemImage.path = path
        }
        // The cache always follows the setting, so a cleared setting resets path to null and
        // enables the gradient branch below.
        this@OptionsItemImage.path = path
        if (this@OptionsItemImage.path == null &&
            isBackground
        ) {
            // Reuses the existing preview bitmap as the canvas target and allocates one only if
            // none exists yet.
            if (preview == null) {
                val size = (PREVIEW_SIZE * scale).toInt()
                preview = Utils.createBitmap(size, size)
            }
            preview?.let { bmp ->
                Background.drawGradientSample(
                    Canvas(bmp),
                    Rect(0, 0, bmp.width, bmp.height),
                    settings[ColorKey.BACKGROUND_COLOR1],
                    settings[ColorKey.BACKGROUND_COLOR2],
                    settings[IntKey.GRADIENT_TYPE]
                )
            }
        }
    }

    override fun onItemClick() {
        activity.startGallery(this)
    }

    override fun onImageSelected(imageUri: Uri) {
        try {
            val activity = activity
            val options = BitmapFactory.Options()
            // The first pass reads only the image dimensions and does not allocate pixels.
            options.inJustDecodeBounds = true
            var stream = activity.contentResolver.openInputStream(imageUri)
            if (stream == null) return
            stream.use { input -> BitmapFactory.decodeStream(input, null, options) }
            val maxSide = Utils.getMaxDisplaySide(activity)
            // For example, a 4000x3000 image with a maxSide of 1000 gives min(4, 3) = 3. Any
            // result below 2 decodes the image at full size.
            val sampleSize = Math.min(options.outWidth / maxSide, options.outHeight / maxSide)
            // The first stream was consumed by the bounds pass, so the image is opened again for
            // the real decode.
            stream = activity.contentResolver.openInputStream(imageUri)
            if (stream == null) return
            val bitmap = stream.use { input ->
                if (sampleSize >= 2) {
                    options.inSampleSize = sampleSize
                    options.inJustDecodeBounds = false
                    BitmapFactory.decodeStream(input, null, options)
                } else BitmapFactory.decodeStream(input)
            } ?: return
            var dir: String? = null
            // From Android Q on, the app's external files directory is preferred. The app's data
            // directory is the fallback when that is unavailable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val file = activity.getExternalFilesDir(null)
                if (file != null) dir = file.absolutePath
            }
            if (dir == null) dir = activity.applicationInfo.dataDir
            val sb = StringBuilder(dir)
            if (sb[sb.length - 1] != '/') sb.append('/')
            val file = File(sb.append(filename).append(".jpg").toString())
            FileOutputStream(file, false).use { out ->
                bitmap.compress(
                    Bitmap.CompressFormat.JPEG, 90,
                    out
                )
            }
            val newFilename = file.absolutePath
            val oldFilename = activity.settings[textKey]
            // The old file is deleted only when its name differs from the new one and the new file
            // exists. A failed deletion is only logged.
            if (oldFilename != null && oldFilename != newFilename) {
                val old = File(oldFilename)
                if (file.exists() && !old.delete()) {
                    Log.e("OptionsItemImage", "\"" + old.name + "\" deletion error")
                }
            }
            // Settings are updated only after the JPEG is written. An exception before this line
            // leaves the stored path unchanged.
            activity.settings[textKey] = newFilename
            // Clearing the cached path forces updatePreview to rebuild the thumbnail, even though
            // the new path may equal the previous one when the same file is overwritten.
            this@OptionsItemImage.path = null
            updatePreview()
            adapter.onOptionKeyChanged(key, newFilename)
            adapter.updateListView()
            bitmap.recycle()
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val PREVIEW_SIZE = 32
    }
}
