package de.be10.carbcam.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Base64

import java.io.ByteArrayOutputStream

/**
 * Burns a marker ring directly into a base64 JPEG, so the marking is part of the
 * image data itself.
 *
 * The ring is drawn twice (a white halo, then a saturated ring) so it stays visible
 * regardless of background brightness.
 */
object ImageMarker {

    /** Saturated magenta. */
    private const val RING_COLOR = 0xFFFF00C8.toInt()

    /**
     * Draws a ring at normalized coordinates ([nx], [ny], both 0..1 of the image
     * size) and returns the re-encoded JPEG as base64. On any failure the
     * input is returned unchanged.
     */
    fun burnRing(base64: String, nx: Float, ny: Float, quality: Int = 90): String {
        return try {
            val bytes = Base64.decode(base64, Base64.NO_WRAP)
            // Undecodable bytes return the input unchanged.
            val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                ?: return base64
            // Canvas needs a mutable bitmap. An immutable decode is copied to ARGB_8888, which
            // doubles memory for that image.
            val bmp = if (src.isMutable) src else src.copy(Bitmap.Config.ARGB_8888, true)
            val w = bmp.width
            val h = bmp.height
            // Clamping keeps the centre inside the image, but the ring itself may still extend
            // past the edge.
            val cx = nx.coerceIn(0f, 1f) * w
            val cy = ny.coerceIn(0f, 1f) * h
            // ~9 % of the shorter side, at least 24 px.
            val radius = (minOf(w, h) * 0.09f).coerceAtLeast(24f)
            val canvas = Canvas(bmp)
            val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                color = Color.WHITE
                // Example: a 1000×800 image gives radius 72 px, halo stroke 14.4 px and ring
                // stroke 8.64 px.
                strokeWidth = radius * 0.20f
            }
            val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                color = RING_COLOR
                strokeWidth = radius * 0.12f
            }
            // Halo first. The thinner ring on top leaves a white border on both sides.
            canvas.drawCircle(cx, cy, radius, halo)
            canvas.drawCircle(cx, cy, radius, ring)
            val out = ByteArrayOutputStream()
            // Always re-encoded as JPEG, so any alpha is lost.
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        } catch (_: Throwable) {
            base64
        }
    }
}
