/*
 * Subclasses the AndroidX FileProvider without adding or overriding anything.
 */
package com.telsafen.android.ui

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider() {
}
