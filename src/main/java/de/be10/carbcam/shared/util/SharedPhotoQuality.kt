package de.be10.carbcam.shared.util

import kotlin.math.sqrt

/**
 * Pure pixel-math photo-quality checks on decoded ARGB pixels
 * (`0xAARRGGBB`, alpha ignored).
 *
 * [checkArgbPixels] runs three checks (too dark → overexposed → blurry)
 * and returns the localized error string, or null when the photo passes.
 */
object SharedPhotoQuality {
    const val THUMBNAIL_MAX_PX = 100

    const val TOO_DARK_THRESHOLD = 30

    const val OVEREXPOSED_THRESHOLD = 240

    const val BLUR_STDDEV_THRESHOLD = 15

    /**
     * Computes average luminance and its standard deviation using the
     * BT.601 luma weights (`0.299r + 0.587g + 0.114b`).
     *
     * Returns null for zero-length input.
     */
    fun checkArgbPixels(pixels: IntArray): String? {
        val count = pixels.size
        if (count <= 0) return null

        var sumLum = 0.0
        for (p in pixels) {
            // shr is arithmetic, so an opaque pixel's alpha fills the high bits with ones; the
            // 0xFF mask drops them.
            val r = (p shr 16) and 0xFF
            val g = (p shr 8) and 0xFF
            val b = p and 0xFF
            sumLum += 0.299 * r + 0.587 * g + 0.114 * b
        }
        val avgLum = sumLum / count

        var sumDiffSq = 0.0
        for (p in pixels) {
            val r = (p shr 16) and 0xFF
            val g = (p shr 8) and 0xFF
            val b = p and 0xFF
            val lum = 0.299 * r + 0.587 * g + 0.114 * b
            val d = lum - avgLum
            sumDiffSq += d * d
        }
        // The luma spread stands in for sharpness: a flat grey frame has stdDev 0 and is reported
        // as blurry.
        val stdDev = sqrt(sumDiffSq / count)

        // Order matters: a dark frame also has little spread, so darkness is checked first and
        // reported instead of blur.
        return when {
            avgLum < TOO_DARK_THRESHOLD -> SharedI18n.photoTooDark
            avgLum > OVEREXPOSED_THRESHOLD -> SharedI18n.photoOverexposed
            stdDev < BLUR_STDDEV_THRESHOLD -> SharedI18n.photoBlurry
            else -> null
        }
    }
}
