package de.be10.carbcam.util

import android.content.Context
import java.io.File

/** The app's disk caches. */
object StorageQuota {

    /** The image loader's disk cache of photo previews. */
    class PreviewCache(private val dir: File) {
        fun clear() {
            dir.listFiles()?.forEach { it.deleteRecursively() }
        }
    }

    fun getPreviewCache(context: Context): PreviewCache = PreviewCache(File(context.cacheDir, "image_cache"))
}
