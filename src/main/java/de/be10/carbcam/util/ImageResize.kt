package de.be10.carbcam.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import de.be10.carbcam.shared.util.SharedPhotoQuality
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.roundToInt

/** Scales photos down and encodes them as base64 JPEG, and checks a photo's quality. */
object ImageResize {

    data class Result(val base64: String, val mimeType: String)

    /** Null when the image can't be read. */
    fun fromUri(context: Context, uri: Uri, maxDim: Int = 1280, jpegQuality: Int = 80): Result? = runCatching {
        val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
        fromBitmap(bitmap, maxDim, jpegQuality)
    }.getOrNull()

    /** The longer side ends at most [maxDim]; smaller images keep their size. */
    fun fromBitmap(bitmap: Bitmap, maxDim: Int = 1280, jpegQuality: Int = 80): Result {
        val scale = maxDim.toDouble() / max(bitmap.width, bitmap.height)
        val scaled = if (scale < 1.0) {
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).roundToInt().coerceAtLeast(1),
                (bitmap.height * scale).roundToInt().coerceAtLeast(1),
                true,
            )
        } else bitmap
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out)
        return Result(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP), "image/jpeg")
    }

    /** The hint for a too dark, overexposed or blurry photo, or null when it passes. */
    fun checkQuality(context: Context, uri: Uri): String? = runCatching {
        val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
        val scale = SharedPhotoQuality.THUMBNAIL_MAX_PX.toDouble() / max(bitmap.width, bitmap.height)
        val thumb = if (scale < 1.0) {
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).roundToInt().coerceAtLeast(1),
                (bitmap.height * scale).roundToInt().coerceAtLeast(1),
                true,
            )
        } else bitmap
        val pixels = IntArray(thumb.width * thumb.height)
        thumb.getPixels(pixels, 0, thumb.width, 0, 0, thumb.width, thumb.height)
        SharedPhotoQuality.checkArgbPixels(pixels)
    }.getOrNull()
}
