/*
 * Copies a photo into the shared MediaStore images on the IO dispatcher and reports the outcome as
 * a GallerySaveResult instead of throwing.
 */
package de.be10.carbcam.ui.scan

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copies the photo at [uri] into the device gallery (Pictures/CarbCam). */
internal suspend fun saveUriToGallery(context: Context, uri: Uri): GallerySaveResult = withContext(Dispatchers.IO) {
    // Any throw in this block becomes Err. That covers a failed insert, a null stream hitting a !!
    // and an I/O error. The message falls back to the exception's class name when it has none.
    runCatching {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "CarbCam_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/CarbCam")
        }
        val resolver = context.contentResolver
        // error() throws IllegalStateException, so a null insert ends up as Err("MediaStore insert
        // failed").
        val target = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: error("MediaStore insert failed")
        // The nested use blocks close both streams even when the copy throws.
        resolver.openInputStream(uri).use { input ->
            resolver.openOutputStream(target).use { out -> input!!.copyTo(out!!) }
        }
        GallerySaveResult.Ok(target)
    }.getOrElse { GallerySaveResult.Err(it.message ?: it.javaClass.simpleName, it) }
}
