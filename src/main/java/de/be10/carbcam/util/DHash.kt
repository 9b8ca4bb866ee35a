package de.be10.carbcam.util

import android.graphics.Bitmap

import de.be10.carbcam.shared.util.SharedDHash

/**
 * Perceptual difference hash (dHash) of a bitmap.
 *
 * The bitmap is scaled to 9×8 pixels (ARGB) and the pixels are hashed by
 * [SharedDHash.computeFromArgbPixels].
 */
object DHash {

    fun compute(bitmap: Bitmap): String {
        // Scale to 9 wide × 8 tall
        val small = Bitmap.createScaledBitmap(bitmap, 9, 8, true)
        // 9 × 8 = 72 ARGB ints in row-major order with stride 9, the layout handed to
        // computeFromArgbPixels.
        val px = IntArray(9 * 8)
        small.getPixels(px, 0, 9, 0, 0, 9, 8)
        // createScaledBitmap may return the input itself when it is already 9×8. Recycling it then
        // would destroy the caller's bitmap.
        if (small !== bitmap) small.recycle()

        return SharedDHash.computeFromArgbPixels(px)
    }
}
