/*
 * Callback that receives the Uri of an image the user picked.
 */
package com.telsafen.android.ui.options

import android.net.Uri

interface ImageSelectListener {
    fun onImageSelected(imageUri: Uri)
}
